package com.bellelor.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A <code>Document</code> object which uses a <code>PassFilter</code>
 * for inserting, removing and replacing text.
 *
 * This class should be very transparent to the client, providing nonintrusive
 * filtering in place of the Document's usual abilities.
 *
 * @see PassFilter
 */
public class FilteredDocument extends PlainDocument {
    public FilteredDocument() {

    }

    /**
     * Inserts the text after filtering it.
     */
    public void insertString(int offs, String str, AttributeSet attributeSet) throws BadLocationException {
        // Every insert, including typed text, goes through the filter. The filter writes back
        // through the manipulator, because calling this method again would re-enter the filter.
        filter.insertString(manipulator, offs, str, attributeSet);
    }

    /**
     * Removes the desired text after filtering it.
     */
    public void remove(int offset, int length) throws BadLocationException {
        // Removal is routed through the filter in the same way.
        filter.remove(manipulator, offset, length);
    }

    /**
     * Provides Document's std. insertString method.  This method is intended
     * to be called only by FilteredDocument.
     */
    public void superInsertString(int offset, String string, AttributeSet attr)
                throws BadLocationException {
        // Bypasses the filter; calling insertString here would recurse back into it.
        super.insertString(offset, string, attr);
    }

    /**
     * Causes Document's std. remove method to be called.  This method is intended
     * to be called only by FilteredDocument.
     */
    public void superRemove(int offset, int length)
                throws BadLocationException {
        super.remove(offset, length);
    }

    public void superReplace(int offset, int length, String text, AttributeSet attr)
                throws BadLocationException {
        // Replace is a remove followed by an insert, both unfiltered.
        superRemove(offset, length);
        superInsertString(offset, text, attr);
    }

    public PassFilter getFilter() {
        return filter;
    }

    public void setFilter(PassFilter filter) {
        // Must not be null, because insertString and remove call it directly.
        this.filter = filter;
    }


    private PassFilter filter = new PassFilter();
    /**
     * Created once per document and bound to this instance, so every filter call sees the same
     * manipulator.
     */
    private Manipulator manipulator = this.new Manipulator();

    public class Manipulator implements DocumentManipulator {
        public Document getDocument() {
            return FilteredDocument.this;
        }

        public void insertString(int offset, String string, AttributeSet attr)
                    throws BadLocationException {
            FilteredDocument.this.superInsertString(offset, string, attr);
        }

        public void remove(int offset, int length) throws BadLocationException {
            FilteredDocument.this.superRemove(offset, length);
        }

        public void replace(int offset, int length, String string, AttributeSet attr) throws BadLocationException {
            FilteredDocument.this.superReplace(offset, length, string, attr);
        }
    }
}
