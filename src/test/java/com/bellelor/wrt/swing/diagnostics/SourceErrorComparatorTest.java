/*
 * Checks that SourceErrorComparator orders source errors by page URI, then line, then character,
 * then message, that link errors differing only in their target stay distinct, and that null sorts
 * before any error.
 */
package com.bellelor.wrt.swing.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class SourceErrorComparatorTest {

    /**
     * Unknown values sort first, so a page's summary error precedes its errors; errors differing
     * only in a link's target are kept apart.
     */
    @Test
    public void ordersByUriLineCharacterMessage() {
        SourceErrorComparator comparator = SourceErrorComparator.getSourceErrorComparator();
        SourceError summary = new SourceError("http://127.0.0.1/a", "");
        SourceError noLine = new SourceError("http://127.0.0.1/a", "x");
        SourceError line2 = new SourceError("http://127.0.0.1/a", 2, 0, "x");
        SourceError line2char3 = new SourceError("http://127.0.0.1/a", 2, 3, "a");
        SourceError line2char3b = new SourceError("http://127.0.0.1/a", 2, 3, "b");
        SourceError otherPage = new SourceError("http://127.0.0.1/b", 1, 1, "a");
        LinkError toC = new LinkError("http://127.0.0.1/b", "Not Found", "http://127.0.0.1/c", 404);
        LinkError toD = new LinkError("http://127.0.0.1/b", "Not Found", "http://127.0.0.1/d", 404);

        TreeSet<SourceError> sorted = new TreeSet<SourceError>(comparator);
        // The errors are added out of order; a TreeSet drops any element that compares equal to
        // one it already holds, so getting all eight back shows that no two of them compare as 0.
        sorted.addAll(Arrays.asList(otherPage, toD, line2char3b, toC, line2, noLine, line2char3, summary));

        // Page b's link errors have no line, so they come before its line-1 error because an
        // unknown line sorts first.
        assertEquals(Arrays.asList(summary, noLine, line2, line2char3, line2char3b, toC, toD, otherPage),
                Arrays.asList(sorted.toArray()));
        assertTrue(comparator.compare(null, summary) < 0);
        assertEquals(0, comparator.compare(null, null));
        assertTrue(comparator.compareUri(null, "http://127.0.0.1/a") < 0);
        // Distinct objects with equal fields compare as 0.
        assertEquals(0, comparator.compare(line2, new SourceError("http://127.0.0.1/a", 2, 0, "x")));
    }
}
