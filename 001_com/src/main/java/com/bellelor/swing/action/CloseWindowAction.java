package com.bellelor.swing.action;

import com.bellelor.swing.ActionComponentFactory;
import com.bellelor.swing.WindowUtilities;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * Closes a window as its close box would: the window gets a WINDOW_CLOSING event, so its
 * listeners and default close operation decide what happens. Without a window set, the window
 * of the event's source is closed.
 */
public class CloseWindowAction extends BaseAction {

    private transient Window window;

    public CloseWindowAction() {
        this("Close");
    }

    public CloseWindowAction(String name) {
        super(name);
        if (name != null && name.length() > 0) {
            putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(name.charAt(0))));
        }
        putValue(ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystrokeClose());
    }

    public static CloseWindowAction createCloseWindowAction(Window window) {
        return createCloseWindowAction(window, "Close");
    }

    /**
     * The keys are bound here, so the window closes with them even when the result is not used.
     */
    public static CloseWindowAction createCloseWindowAction(Window window, String name) {
        CloseWindowAction returns = new CloseWindowAction(name);
        returns.setWindow(window);
        if (window instanceof RootPaneContainer) {
            returns.installAccelleratorKeyStroke((RootPaneContainer) window);
        }
        return returns;
    }

    public Window getWindow() {
        return window;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    /**
     * Escape closes the window as well as the accelerator.
     */
    public void installAccelleratorKeyStroke(RootPaneContainer window) {
        super.installAccelleratorKeyStroke(window);
        installKeyStroke(window, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
    }

    public void actionPerformed(ActionEvent e) {
        Window w = this.window != null ? this.window : WindowUtilities.getParentForDialog(e);
        if (w != null) {
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        }
    }
}
