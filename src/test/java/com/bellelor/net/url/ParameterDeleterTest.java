/*
 * Checks that deleteParameters removes only the query pairs whose name equals a configured name,
 * with or without a value, and leaves the other pairs as they stand. With no names set, the query
 * is returned unchanged.
 */
package com.bellelor.net.url;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Removing excluded parameters from the query of a sitemap URL.
 */
public class ParameterDeleterTest {

    @Test
    public void namedParametersAreDeletedAndOthersKeptAsTheyAre() {
        ParameterDeleter deleter = new ParameterDeleter();
        assertEquals("a=1&sid=2", deleter.deleteParameters("a=1&sid=2"));
        deleter.setParameterName(new String[] { "sid", "x" });
        assertEquals("a=1&b", deleter.deleteParameters("sid=9&a=1&x&b"));
        assertEquals("", deleter.deleteParameters("sid=9"));
        // An empty pair and a name that only begins with sid are both kept.
        assertEquals("a=1&&sidx=2", deleter.deleteParameters("a=1&&sidx=2"));
    }
}
