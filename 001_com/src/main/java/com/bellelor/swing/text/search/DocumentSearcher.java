package com.bellelor.swing.text.search;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;

/**
 * Finds a text in a document, forward or backward from an offset. Callers wrap round by
 * searching again from the start or the end.
 */
public class DocumentSearcher {

    private static Log LOG = com.bellelor.log.Factory.getJCLog(DocumentSearcher.class);

    private Document document;
    private String findText;
    private boolean ignoreCase;

    public DocumentSearcher() {
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setFindText(String findText, boolean ignoreCase) {
        this.findText = findText;
        this.ignoreCase = ignoreCase;
    }

    /**
     * @return the offset of the first match starting at or after fromOffset, or -1
     */
    public int findNext(int fromOffset) {
        String text = getText();
        if (text != null) {
            int last = text.length() - findText.length();
            for (int i = Math.max(fromOffset, 0); i <= last; i++) {
                if (text.regionMatches(ignoreCase, i, findText, 0, findText.length())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the offset of the last match starting before fromOffset, or -1
     */
    public int findPrevious(int fromOffset) {
        String text = getText();
        if (text != null) {
            int first = Math.min(fromOffset - 1, text.length() - findText.length());
            for (int i = first; i >= 0; i--) {
                if (text.regionMatches(ignoreCase, i, findText, 0, findText.length())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the document's text, or null when there is nothing to search for or in
     */
    private String getText() {
        if (document == null || findText == null || findText.length() == 0) {
            return null;
        }
        try {
            return document.getText(0, document.getLength());
        } catch (BadLocationException e) {
            LOG.warn("Cannot read document", e);
            return null;
        }
    }
}
