package com.bellelor.swing;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Makes the menu items and toolbar buttons for actions, and the accelerator keystrokes that use
 * the platform's menu-shortcut key (Command on Mac OS X, Control elsewhere).
 */
public class ActionComponentFactory {

    public ActionComponentFactory() {
    }

    public JMenuItem createMenuItem(Action a) {
        return new JMenuItem(a);
    }

    /**
     * An action with an icon shows only the icon; its short description is the tooltip. The
     * button takes no focus, so a click leaves the focused component, and the proxies that follow
     * it, unchanged.
     */
    public JComponent createToolBarButton(Action a) {
        JButton returns = new JButton(a);
        if (a != null && a.getValue(Action.SMALL_ICON) != null) {
            returns.setHideActionText(true);
        }
        returns.setFocusable(false);
        return returns;
    }

    /**
     * @param keyCode a KeyEvent VK_ code; an upper case letter is its own code
     * @return the key together with the menu-shortcut modifier
     */
    public static KeyStroke getMenuAcceleratorKeystroke(int keyCode) {
        return getMenuAcceleratorKeystroke(keyCode, false, false);
    }

    /**
     * @param shift whether Shift is held as well
     * @param alt whether Alt (Option on Mac OS X) is held as well
     */
    public static KeyStroke getMenuAcceleratorKeystroke(int keyCode, boolean shift, boolean alt) {
        int modifiers = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        if (shift) {
            modifiers |= InputEvent.SHIFT_DOWN_MASK;
        }
        if (alt) {
            modifiers |= InputEvent.ALT_DOWN_MASK;
        }
        return KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    /**
     * The keystroke that closes a window: menu-shortcut + W.
     */
    public static KeyStroke getMenuAcceleratorKeystrokeClose() {
        return getMenuAcceleratorKeystroke(KeyEvent.VK_W);
    }
}
