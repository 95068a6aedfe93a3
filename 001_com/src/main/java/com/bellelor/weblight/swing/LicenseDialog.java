/*
 * Dialog that shows the license panel above a right-aligned row holding Help and Close buttons,
 * wired to the shared help system. The constructor builds the components, then registers the help
 * key and makes Close the default button; setWebLight passes the data on to the panel and repacks.
 * The close box and the Close button's listener both end in hiding and disposing the dialog, and
 * the same close action is shared with the panel. The nested LicenseAction opens a modal instance
 * over the frame that holds the event's source component.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.action.CloseWindowAction;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.jdesktop.layout.GroupLayout;

/**
 * Displays WebLight Licensing information.
 *
 */
public class LicenseDialog extends JDialog {
    private static final Log LOG = Factory.getJCLog( LicenseDialog.class );

    /** Creates new form LicenseDialog */
    public LicenseDialog( Frame parent, boolean modal ) {
        super( parent, modal );
        initComponents();
        // The helpID field is already set here because instance field initializers run before the
        // constructor body.
        Help.enableHelpKey( getRootPane(), getHelpID() );
        // Pressing Enter in the dialog triggers Close.
        getRootPane().setDefaultButton( okButton );
    }

    /**
     * Initialized before initComponents runs, so the Close button and the license panel can both
     * be handed this action.
     */
    private CloseWindowAction closeWindowAction = CloseWindowAction.createCloseWindowAction( this );

    private void initComponents() {//GEN-BEGIN:initComponents
        JPanel controlsPanel = new JPanel();
        helpButton = new JButton();
        okButton = new JButton();
        licensePanel1 = new LicensePanel();

        // The closing listener below also hides and disposes, so the window is released either
        // way.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("License - WebLight");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        controlsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 5));

        helpButton.setText("Help");
        helpButton.setToolTipText("Display licensing help");
        Help.setHelpIDString(helpButton, License_HELP_ID);
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });

        controlsPanel.add(helpButton);

        // setAction replaces the button text with the action's name, so the label is set
        // afterwards; the extra listener also closes the dialog when the button fires.
        okButton.setAction(closeWindowAction);
        okButton.setText("Close");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        controlsPanel.add(okButton);

        // The panel gets the same action so it can close this dialog too.
        licensePanel1.setCloseWindowAction(closeWindowAction);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel sits at its preferred width; the controls row is pushed right by a leading gap
        // that prefers 403 pixels and is free to grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(licensePanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(403, Short.MAX_VALUE)
                .add(controlsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Vertically the panel sits on top, then an 18 pixel gap that can stretch, then the
        // buttons; extra height goes into that gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(licensePanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(18, 18, Short.MAX_VALUE)
                .add(controlsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

    private void helpButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_helpButtonActionPerformed
        // Delegates to the shared CSH listener, which shows the help ID attached to the button by
        // the setHelpIDString call above.
        com.bellelor.weblight.swing.Help.getDefaultSourceActionListener().actionPerformed( evt );
    }//GEN-LAST:event_helpButtonActionPerformed

    private void okButtonActionPerformed( ActionEvent evt ) {//GEN-FIRST:event_okButtonActionPerformed
        closeDialog();
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * Closes the dialog
     */
    private void closeDialog( WindowEvent evt ) {//GEN-FIRST:event_closeDialog
        closeDialog();
    }

    /**
     * Closes the dialog and disposes.
     */
    private void closeDialog() {
        // Hides first, then releases the native window resources; called from both the
        // window-closing listener and the button listener.
        setVisible( false );
        dispose();
    }//GEN-LAST:event_closeDialog

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton helpButton;
    private LicensePanel licensePanel1;
    private JButton okButton;
    // End of variables declaration//GEN-END:variables

    /**
     * @param args the command line arguments
     */
    public static void main( String args[] ) {
        // Standalone launch with a throwaway frame; because the dialog is modal, setVisible blocks
        // until it closes.
        LicenseDialog user = new LicenseDialog( new JFrame(), true );
        user.setWebLight( new WebLight() );
        user.setVisible( true );
    }

    public String getHelpID() {
        return helpID;
    }
    private String helpID = License_HELP_ID;
    private final static String License_HELP_ID = "licenseDialog";

    public WebLight getWebLight() {
        return webLight;
    }

    /**
     * Repacks because new data in the panel can change its preferred size.
     */
    public void setWebLight( WebLight webLight ) {
        this.webLight = webLight;
        licensePanel1.setWebLight( webLight );
        pack();
    }

    private WebLight webLight;

    /**
     * Action that opens a modal license dialog for the WebLight set on this action, which stays
     * null until setWebLight is called.
     */
    public static class LicenseAction extends AbstractAction {
        public LicenseAction() {
            putValue(AbstractAction.LONG_DESCRIPTION, "Display WebLight Licensing Information");
            putValue(AbstractAction.SHORT_DESCRIPTION, "WebLight Licensing");
            putValue(AbstractAction.NAME, "License...");
        }

        public void actionPerformed(ActionEvent actionEvent) {
            Frame parent = getParent( actionEvent );
            LOG.debug( "actionPerformed parent="+parent+" source="+actionEvent.getSource() );
            LicenseDialog dlg = new LicenseDialog( parent, true );
            dlg.setWebLight( webLight );
            // With a known frame the dialog is centered on it; otherwise the platform picks the
            // position.
            if ( parent != null ) {
                dlg.setLocationRelativeTo( parent );
            }
            else {
                dlg.setLocationByPlatform( true );
            }
            // Blocks until the user closes the modal dialog.
            dlg.setVisible( true );
        }

        protected Frame getParent( ActionEvent actionEvent ) {
            try {
                // Example: a button inside a JDialog has a Dialog ancestor, the Frame cast fails,
                // and null is returned; a source that is not a Component fails the same way, and a
                // null source ends in the NullPointerException branch.
                Frame parent = ( Frame ) SwingUtilities.getWindowAncestor( ( Component ) actionEvent.getSource() );
                if ( parent == null ) {
                    LOG.debug( "Parent not found" );
                }
                LOG.debug( "Parent="+parent );
                return parent;
            }
            catch( ClassCastException cce ) {
                LOG.debug( "Parent isn't Frame", cce );
            }
            catch( NullPointerException npe ) {
                LOG.debug( "Event had no source "+actionEvent );
            }
            return null;
        }

        /**
         * Gets the Identifying name of this action.
         * Returns the value of the <code>Action.NAME</code> property,
         * or <code>null</code>.
         * <br>
         * This property is typically used as the label for an item
         * in a component such as a menu or button.
         *
         * @return value of the <code>Action.NAME</code> property, or <code>null</code>
         * @see Action#NAME
         */
        public String getName() {
            Object v = getValue( Action.NAME );
            return ( v != null ) ? v.toString() : null;
        }

        /**
         * Sets the name of this action.
         * Calls <code>putValue(Action.NAME, name)</code>.
         *
         * @param name name of action
         */
        public void setName( String name ) {
            putValue( Action.NAME, name );
        }

        public WebLight getWebLight() {
            return webLight;
        }

        public void setWebLight( WebLight webLight ) {
            this.webLight = webLight;
        }

        private WebLight webLight;
    }
}
