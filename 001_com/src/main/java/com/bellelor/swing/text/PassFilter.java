package com.bellelor.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * The filter of a <code>FilteredDocument</code> which lets every change through unchanged.
 * Subclasses override the methods to filter what is inserted, removed or replaced, and hand what
 * they accept on to these methods.
 *
 * @see FilteredDocument
 * @see DocumentManipulator
 */
public class PassFilter {

    public PassFilter() {
    }

    /**
     * Inserts the string unchanged.
     */
    public void insertString(DocumentManipulator fb, int offset, String string, AttributeSet attr)
            throws BadLocationException {
        fb.insertString(offset, string, attr);
    }

    /**
     * Removes the region unchanged.
     */
    public void remove(DocumentManipulator fb, int offset, int length) throws BadLocationException {
        fb.remove(offset, length);
    }

    /**
     * Replaces the region with the text unchanged.
     */
    public void replace(DocumentManipulator fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        fb.replace(offset, length, text, attrs);
    }
}
