/*
 * Tests how a URLPatternCondition decides whether a URL meets it, and how an AndCondition combines
 * several. The static factory sets which URL property is compared, the match text, and whether the
 * match is anchored at the start and at the end. Each test then reads as pairs of URLs with the
 * answers the condition must give. One test also sets case matching on top of the factory's
 * settings.
 */
package com.bellelor.urlrule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

/**
 * The conditions that URL rules test each crawled URL against.
 */
public class URLPatternConditionTest {

    /**
     * Match-case is left at its default. The tests expect that default to ignore case: a path
     * ending in ".PDF" meets the text ".pdf".
     */
    private static URLPatternCondition condition(String property, String match, boolean start, boolean end) {
        URLPatternCondition c = new URLPatternCondition();
        c.setUrlProperty(property);
        c.setMatch(match);
        c.setMatchStart(start);
        c.setMatchEnd(end);
        return c;
    }

    @Test
    public void startsWithAndEndsWithAnchorTheMatch() throws Exception {
        URLPatternCondition startsWith = condition(URLPatternCondition.URL_PROPERTY_ADDRESS, "http://site.test/docs/", true, false);
        assertTrue(startsWith.isMet(new URL("http://site.test/docs/a.html")));
        // Because only the start is anchored, the prefix appearing later in the address does not
        // count as a match.
        assertFalse(startsWith.isMet(new URL("http://site.test/other/docs/a.html")));

        URLPatternCondition endsWith = condition(URLPatternCondition.URL_PROPERTY_PATH, ".pdf", false, true);
        assertTrue(endsWith.isMet(new URL("http://site.test/files/report.PDF")));
        // Because the end is anchored, ".pdf" followed by more text fails.
        assertFalse(endsWith.isMet(new URL("http://site.test/files/report.pdf.html")));
    }

    @Test
    public void caseAndPropertyDecideWhatIsCompared() throws Exception {
        URLPatternCondition exact = condition(URLPatternCondition.URL_PROPERTY_PATH, "/Private", false, false);
        exact.setMatchCase(true);
        assertTrue(exact.isMet(new URL("http://site.test/Private/x")));
        assertFalse(exact.isMet(new URL("http://site.test/private/x")));

        // The host is compared lower-cased, and the regex characters of the match text are literal.
        URLPatternCondition host = condition(URLPatternCondition.URL_PROPERTY_HOST, "www.site.test", true, true);
        assertTrue(host.isMet(new URL("http://WWW.Site.Test/")));
        // If the dots in the match text acted as regex wildcards, "wwwxsite.test" would match; the
        // test expects it not to.
        assertFalse(host.isMet(new URL("http://wwwxsite.test/")));
    }

    @Test
    public void noMatchTextMeetsEveryUrlAndAndConditionNeedsAll() throws Exception {
        // A condition with no match text must be met even when given a null URL, so isMet cannot
        // read the URL in that case.
        assertTrue(new URLPatternCondition().isMet(null));
        AndCondition and = new AndCondition();
        and.addCondition(condition(URLPatternCondition.URL_PROPERTY_SCHEMA, "https", true, true));
        and.addCondition(condition(URLPatternCondition.URL_PROPERTY_PATH, "/shop/", true, false));
        assertTrue(and.isMet(new URL("https://site.test/shop/item")));
        // Only the schema condition fails here, and that alone makes the AND fail.
        assertFalse(and.isMet(new URL("http://site.test/shop/item")));
    }
}
