/*
 * Asserts ContentType's matching against literal type strings, one case per line.
 */
package com.bellelor.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How content types are recognised when deciding how a fetched resource is parsed.
 */
public class ContentTypeTest {

    @Test
    public void typesMatchIgnoringCaseAndParameters() {
        assertTrue(ContentType.isHtml("Text/HTML; charset=UTF-8"));
        assertTrue(ContentType.isXml("application/rss+xml") && ContentType.isXml("text/xml"));
        assertTrue(ContentType.isCss("text/css;charset=utf-8"));
        assertTrue(ContentType.isContentType("image/png", "image"));
        // The major type must match as a whole: imagex/png is not an image type and
        // text/javascript is not text/java, so a plain prefix test would fail these cases.
        assertFalse(ContentType.isContentType("imagex/png", "image"));
        assertFalse(ContentType.isContentType("text/javascript", "text/java"));
        // Null and unknown types match nothing and do not throw.
        assertFalse(ContentType.isHtml(null) || ContentType.isXml(null) || ContentType.isContentType(null, "image"));
        assertFalse(ContentType.isHtml("unknown/unknown") || ContentType.isXml("unknown/unknown"));
    }
}
