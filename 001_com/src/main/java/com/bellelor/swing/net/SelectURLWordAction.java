package com.bellelor.swing.net;

import java.awt.event.ActionEvent;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Selects the part of a URL around the caret, such as one host name label or one path segment:
 * the separators of a URL end the selection. Installed as a text component's select-word action,
 * it is what a double click selects.
 */
public class SelectURLWordAction extends TextAction {

    /**
     * Makes a double click in the text component select a part of a URL instead of a word.
     */
    public static void install(JTextComponent c) {
        c.getActionMap().put(DefaultEditorKit.selectWordAction, new SelectURLWordAction());
    }

    public SelectURLWordAction() {
        super(DefaultEditorKit.selectWordAction);
    }

    public void actionPerformed(ActionEvent e) {
        JTextComponent target = getTextComponent(e);
        if (target == null) {
            return;
        }
        String text = target.getText();
        int dot = Math.min(target.getCaretPosition(), text.length());
        int start = dot;
        while (start > 0 && !isSeparator(text.charAt(start - 1))) {
            start--;
        }
        int end = dot;
        while (end < text.length() && !isSeparator(text.charAt(end))) {
            end++;
        }
        // Between two separators, as in "//", the separator after the caret is selected.
        if (start == end && end < text.length()) {
            end++;
        }
        target.setCaretPosition(start);
        target.moveCaretPosition(end);
    }

    /**
     * Tells whether the character separates parts of a URL.
     */
    protected boolean isSeparator(char ch) {
        return SEPARATORS.indexOf(ch) >= 0 || Character.isWhitespace(ch);
    }

    private static final String SEPARATORS = "/.:?&=#";
}
