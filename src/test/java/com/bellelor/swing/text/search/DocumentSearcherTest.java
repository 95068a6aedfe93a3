/*
 * Checks DocumentSearcher's forward and backward search over a PlainDocument, with and without
 * case counting. It also checks that an empty search text finds nothing in either direction.
 */
package com.bellelor.swing.text.search;

import static org.junit.Assert.assertEquals;

import javax.swing.text.PlainDocument;

import org.junit.Test;

public class DocumentSearcherTest {

    /**
     * DiagnosticsPanel searches next from caret + 1 and previous from the caret, and wraps by
     * searching again from 0 or from the document length.
     */
    @Test
    public void findsNextAndPreviousWithWrap() throws Exception {
        PlainDocument document = new PlainDocument();
        document.insertString(0, "abc ABC abc", null);
        DocumentSearcher searcher = new DocumentSearcher();
        searcher.setDocument(document);
        searcher.setFindText("abc", true);

        assertEquals(0, searcher.findNext(0));
        assertEquals(4, searcher.findNext(1));
        assertEquals(8, searcher.findNext(5));
        // findNext returns the first match starting at or after the offset; from 9 the last match,
        // at 8, is already passed, so -1.
        assertEquals(-1, searcher.findNext(9));
        assertEquals(-1, searcher.findNext(12));

        // findPrevious returns the last match starting before the offset: from 8 that is 4, and
        // from 0 there is none.
        assertEquals(4, searcher.findPrevious(8));
        assertEquals(0, searcher.findPrevious(4));
        assertEquals(-1, searcher.findPrevious(0));
        assertEquals(8, searcher.findPrevious(document.getLength()));

        searcher.setFindText("abc", false);
        // With false, case counts, so ABC at 4 is skipped: forward from 1 the next match is at 8,
        // and backward from 8 it is at 0.
        assertEquals(8, searcher.findNext(1));
        assertEquals(0, searcher.findPrevious(8));

        searcher.setFindText("", true);
        assertEquals(-1, searcher.findNext(0));
        assertEquals(-1, searcher.findPrevious(document.getLength()));
    }
}
