/*
 * Checks that Util.quote turns text into a regular expression matching exactly that text, with
 * dots, question marks, stars and backslashes taken literally, and that null stays null.
 */
package com.bellelor.regex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The quoting that turns a URL rule's match text into a literal regular expression.
 */
public class UtilTest {

    /**
     * Uses matches, so the whole input must equal the quoted text.
     */
    private static boolean matches(String text, String against) {
        return Pattern.compile(Util.quote(text)).matcher(against).matches();
    }

    @Test
    public void quotedTextMatchesOnlyItselfBackslashesIncluded() {
        assertTrue(matches("a\\b", "a\\b"));
        // One backslash in the text must not match two.
        assertFalse(matches("a\\b", "a\\\\b"));
        assertTrue(matches("/a.b?x=*", "/a.b?x=*"));
        assertFalse(matches("/a.b", "/axb"));
        assertNull(Util.quote(null));
    }
}
