/*
 * Action that opens the New Category dialog and keeps at most one instance alive. The first use
 * creates the dialog, parented to the window that fired the event. Later uses while it is open
 * pack, re-centre and show the same instance again. A listener clears the reference once the
 * window is closed, so the next use builds a new dialog.
 */
package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.swing.WindowUtilities;
import com.bellelor.swing.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class NewCategoryAction extends BaseAction{
    private static final Logger logger = Logger.getLogger(NewCategoryAction.class.getName());
    public NewCategoryAction(){
        super("New Category");
        setEnabled(true);
        
    }
    
    @Override
    public void actionPerformed(ActionEvent e){
        Window window = WindowUtilities.getParentForDialog(e);
        
        // The dialog is created only when none is alive. A reused dialog keeps its first parent
        // even if the event now comes from another window.
        if(dialog == null){
            
            dialog = NewCategoryDialog.createNewCategoryDialog(window);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(windowCloser);
            dialog.addWindowStateListener(windowCloser);
        }
        dialog.setAlwaysOnTop(true);
        dialog.pack();
        dialog.setLocationRelativeTo(window);
        dialog.setVisible(true);
    }

    
    private NewCategoryDialog dialog;
    private WindowCloser windowCloser = new WindowCloser();
    
    private class WindowCloser extends WindowAdapter {
        @Override
        public void windowClosed(WindowEvent e){
            // Runs after dispose. Dropping the reference makes the next actionPerformed create a
            // new dialog.
            dialog = null;
        }
        
        @Override
        public void windowClosing(WindowEvent e){
            // Disposing here makes the window fire windowClosed, which clears the stored dialog.
            e.getWindow().dispose();
        }

        @Override
        public void windowOpened(WindowEvent e){
        }
        
        @Override
        public void windowStateChanged(WindowEvent e){
        }
    }
}
