package com.bellelor.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;

/**
 * Finds the window that should own a dialog, and makes dialogs owned by it.
 */
public class WindowUtilities {

    /**
     * @return the window of the event's source, or the active window when the source is not a
     *         component in a window; may be null
     */
    public static Window getParentForDialog(ActionEvent e) {
        Object source = e != null ? e.getSource() : null;
        if (source instanceof Component) {
            return getParentForDialog((Component) source);
        }
        return getActiveWindow();
    }

    /**
     * A component in a popup menu, such as a menu item, belongs to the window of the popup's
     * invoker.
     *
     * @return the component itself if it is a window, else the window it is in, else the active
     *         window; may be null
     */
    public static Window getParentForDialog(Component c) {
        Component comp = c;
        while (comp != null && !(comp instanceof Window)) {
            if (comp instanceof JPopupMenu) {
                comp = ((JPopupMenu) comp).getInvoker();
            } else {
                comp = comp.getParent();
            }
        }
        return comp != null ? (Window) comp : getActiveWindow();
    }

    /**
     * @param parent a window, or a component in one, that owns the dialog; null or a component
     *               not in a window gives a dialog owned by the active window, if any
     */
    public static JDialog createDialog(Component parent, String title, boolean modal) {
        Window owner = getParentForDialog(parent);
        return new JDialog(owner, title,
                modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
    }

    private static Window getActiveWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
