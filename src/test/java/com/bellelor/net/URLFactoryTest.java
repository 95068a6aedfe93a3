/*
 * Checks URLFactory's static and instance URL rules against literal URLs, after a setup that runs
 * once installs the stream handlers. Malformed cases go through assertMalformed or an inline try
 * and fail, and both pass only when MalformedURLException is thrown.
 */
package com.bellelor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.MalformedURLException;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The URL rules of URLFactory: which text makes a URL, and the normalized form URLs are stored in.
 */
public class URLFactoryTest {

    private static final URLFactory factory = URLFactory.getInstance();

    /**
     * Runs once before the tests, so every URL built here, the javascript: one included, uses the
     * handlers DefaultURLStreamHandlerFactory installs.
     */
    @BeforeClass
    public static void installHandlers() {
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
    }

    /**
     * A null context makes spec resolve as an absolute URI; reaching fail means the factory
     * accepted spec.
     */
    private static void assertMalformed(String context, String spec) throws MalformedURLException {
        try {
            factory.getURL(context == null ? null : new URL(context), spec);
            fail(spec + " accepted");
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void onlyValidURIsMakeURLs() throws MalformedURLException {
        assertEquals("http://x.com/a/b%20c", factory.getURL(new URL("http://x.com/a/"), "b%20c").toString());
        assertEquals("javascript:void(0)", factory.getURL("javascript:void(0)").toString());
        // An unescaped space is refused, while the escaped %20 above is kept as written; a path
        // with no scheme needs a base URL.
        assertMalformed("http://x.com/a/", "b c");
        assertMalformed(null, "/relative");
    }

    @Test
    public void normalizeKeepsRepeatedSlashesQueryAndReference() throws MalformedURLException {
        // Normalizing lower-cases the scheme and host, drops the default port and resolves . and
        // .. segments, but keeps the double slash, the query and the fragment, so /a/./b/../c//d
        // becomes /a/c//d.
        assertEquals("http://www.example.com/a/c//d?x=1#top",
            factory.normalize(new URL("HTTP://WWW.Example.COM:80/a/./b/../c//d?x=1#top")).toString());
        // An empty path becomes /. User info and a non-default port such as 8080 are kept while
        // /../x collapses to /x, and a mailto URL stays as written, case included.
        assertEquals("https://example.com/", factory.normalize(new URL("https://Example.com:443")).toString());
        assertEquals("http://u:p@example.com:8080/x", factory.normalize(new URL("http://u:p@Example.com:8080/../x")).toString());
        assertEquals("mailto:A@B.com", factory.normalize(new URL("mailto:A@B.com")).toString());
    }

    @Test
    public void supportedURLsNeedAnHttpSchemeAndHost() throws MalformedURLException {
        assertEquals("http://x.com/", factory.getSupportedURL("HTTP://X.com").toString());
        for (String spec : new String[] { "mailto:a@x.com", "www.x.com", "http:///a" }) {
            try {
                factory.getSupportedURL(spec);
                fail(spec + " accepted");
            } catch (MalformedURLException expected) {
            }
        }
        // StartingURLsPanel prefixes "http://" to text without a scheme.
        assertNull(URLFactory.getSchema("www.x.com"));
        // Host and port text such as localhost:8080 is not read as a scheme named localhost.
        assertNull(URLFactory.getSchema("localhost:8080/a"));
        assertEquals("https", URLFactory.getSchema("https://x.com"));
        assertTrue(URLFactory.isHostValid("[::1]") && URLFactory.isHostValid("10.0.0.1"));
        // Host names may not contain an underscore or carry a port, while bracketed IPv6 and
        // dotted IPv4 literals pass; protocol names may contain a plus but may not start with a
        // digit.
        assertFalse(URLFactory.isHostValid("a_b.com") || URLFactory.isHostValid("a.com:80"));
        assertTrue(URLFactory.isProtocolValid("svn+ssh"));
        assertFalse(URLFactory.isProtocolValid("1http"));
    }
}
