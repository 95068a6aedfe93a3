package com.bellelor.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * A document which takes only the digits 0-9, so its text can be read with
 * <code>Integer.parseInt</code> once it is not empty. Other characters are dropped.
 */
public class IntegerDocument extends FilteredDocument {

    public IntegerDocument() {
        setFilter(new DigitFilter());
    }

    /**
     * Passes on only the digits of the inserted text. Replacing goes through the document's
     * remove and insertString, so it is filtered here too.
     */
    private static class DigitFilter extends PassFilter {
        public void insertString(DocumentManipulator fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; string != null && i < string.length(); i++) {
                char ch = string.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    digits.append(ch);
                }
            }
            if (digits.length() > 0) {
                super.insertString(fb, offset, digits.toString(), attr);
            }
        }
    }
}
