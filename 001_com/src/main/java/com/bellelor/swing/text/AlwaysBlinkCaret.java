package com.bellelor.swing.text;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;

import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * A caret which shows and blinks whenever it is set visible, even in a component which is not
 * editable or has no focus. <code>DefaultCaret</code> shows no blinking caret in a read-only
 * component and hides it on focus loss; this one is shown or hidden only by
 * <code>setVisible</code>, so it can mark a position in a read-only text.
 */
public class AlwaysBlinkCaret extends DefaultCaret {

    public AlwaysBlinkCaret() {
        int rate = UIManager.getInt("TextArea.caretBlinkRate");
        blinker = new Timer(rate > 0 ? rate : 500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                blink();
            }
        });
    }

    /**
     * Shows or hides the caret. While shown it blinks.
     */
    public void setVisible(boolean visible) {
        wanted = visible;
        super.setVisible(visible);
        if (visible && getComponent() != null) {
            blinker.restart();
        } else {
            blinker.stop();
        }
    }

    /**
     * Keeps the visibility set by <code>setVisible</code>; the selection is handled as usual.
     */
    public void focusGained(FocusEvent e) {
        boolean was = wanted;
        super.focusGained(e);
        setVisible(was);
    }

    /**
     * Keeps the visibility set by <code>setVisible</code>; the selection is handled as usual.
     */
    public void focusLost(FocusEvent e) {
        boolean was = wanted;
        super.focusLost(e);
        setVisible(was);
    }

    public void deinstall(JTextComponent c) {
        blinker.stop();
        super.deinstall(c);
    }

    private void blink() {
        if (wanted) {
            super.setVisible(!isVisible());
        }
    }

    /** The visibility asked for by the caller. */
    private boolean wanted;
    private Timer blinker;
}
