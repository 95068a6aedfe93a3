/*
 * Selects all the text of a text component each time it gains focus; losing focus changes nothing.
 */
package com.bellelor.swing.text;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.text.JTextComponent;

/**
 * When focus is gained, selects the entire text.
 */
public class SelectAllFocusListener implements FocusListener {

    public void focusGained(FocusEvent focusEvent) {
        try {
            // On any other component this cast fails; the failure is printed and nothing is
            // selected.
            JTextComponent text = (JTextComponent) focusEvent.getComponent();
            text.selectAll();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    public void focusLost(FocusEvent focusEvent) {
    }
}
