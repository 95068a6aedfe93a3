/*
 * Checks HTTP fetching through the URL handlers the program installs, against a LoopbackSite on
 * loopback. The handlers are registered once before any test, and the single site is shared by all
 * tests. Each test registers its own pages, opens connections with open, and then checks both
 * sides: the connection's answer, and the request the site recorded, which lastRequest finds. It
 * also checks that a foo: URL and a mailto: URL fail with the program's own exceptions rather than
 * connecting.
 */
package com.bellelor.net.http.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellelor.io.GZIPAutoInputStream;
import com.bellelor.io.ResourceReader;
import com.bellelor.net.DefaultURLStreamHandlerFactory;
import com.bellelor.net.URLConnectionUtilities;
import com.bellelor.net.UnknownURISchemaException;
import com.bellelor.net.UnsupportedURISchemaException;
import com.bellelor.net.mailto.Handler;
import com.bellelor.test.LoopbackSite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fetching through the URL handlers installed the way the program installs them.
 */
public class HttpClientURLStreamHandlerTest {

    /**
     * Shared by every test, so pages registered by one test stay served and the recorded requests
     * keep growing across tests.
     */
    private static LoopbackSite site;

    /**
     * Runs once, before any test, so the http handler registered here is the one the connections
     * opened below are expected to use.
     */
    @BeforeClass
    public static void installHandlers() throws IOException {
        // As WebLightApplication.main and WebLight's static initializer do.
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        DefaultURLStreamHandlerFactory.registerHandler("mailto", new Handler());
        DefaultURLStreamHandlerFactory.registerHandler("http", new HttpClientURLStreamHandler());
        site = new LoopbackSite();
    }

    @AfterClass
    public static void stopSite() {
        site.close();
    }

    /**
     * The cast expects the http handler to hand back an HttpURLConnection; any other connection
     * type fails the test with a ClassCastException.
     */
    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(site.url(path)).openConnection();
    }

    /**
     * The site records every request in order, so the last match is the one from the most recent
     * fetch of that path; null means the path was never requested.
     */
    private static LoopbackSite.Request lastRequest(String path) {
        LoopbackSite.Request last = null;
        for (LoopbackSite.Request request : site.requests) {
            if (request.path.equals(path)) {
                last = request;
            }
        }
        return last;
    }

    @Test
    public void headAndGetSendTheRequestProperties() throws IOException {
        site.page("/page.html", "text/html; charset=UTF-8", "<p>caf\u00e9</p>");

        // The HEAD request checks that headers still come back and that the set request method and
        // User-Agent reach the site.
        HttpURLConnection head = open("/page.html");
        head.setRequestProperty("User-Agent", URLConnectionUtilities.userAgents[0]);
        head.setRequestMethod("HEAD");
        assertEquals(200, head.getResponseCode());
        assertEquals("text/html; charset=UTF-8", head.getContentType());
        assertEquals("HEAD", lastRequest("/page.html").method);
        assertEquals(URLConnectionUtilities.userAgents[0], lastRequest("/page.html").headers.getFirst("User-Agent"));

        HttpURLConnection get = open("/page.html");
        get.setRequestProperty("Accept-Language", "de");
        // The milliseconds must reach the site as an HTTP date in GMT, the text asserted below.
        get.setIfModifiedSince(784111777000L);
        try (InputStream in = get.getInputStream()) {
            assertEquals("<p>caf\u00e9</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        LoopbackSite.Request request = lastRequest("/page.html");
        assertEquals("GET", request.method);
        assertEquals("de", request.headers.getFirst("Accept-Language"));
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", request.headers.getFirst("If-Modified-Since"));
    }

    @Test
    public void redirectIsAnsweredWithItsLocationAndNotFollowed() throws IOException {
        site.redirect("/old.html", 301, site.url("/new.html"));
        site.page("/new.html", "text/html", "new");
        HttpURLConnection connection = open("/old.html");
        // With redirects not followed, the 301 itself must be the answer, and the target page must
        // never be requested.
        connection.setInstanceFollowRedirects(false);

        assertEquals(301, connection.getResponseCode());
        assertEquals(site.url("/new.html"), connection.getHeaderField("Location"));
        assertNull(lastRequest("/new.html"));
        // The headers by index, as Metadata.mapHeaderFields reads them: 0 is the status line.
        assertNull(connection.getHeaderFieldKey(0));
        assertEquals("HTTP/1.1 301 Moved Permanently", connection.getHeaderField(0));
        boolean location = false;
        // A key lookup past the last header returns null, which ends the loop; it starts at 1
        // because index 0 is the status line.
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            location |= connection.getHeaderFieldKey(i).equalsIgnoreCase("Location");
        }
        assertTrue(location);
    }

    @Test
    public void errorAndNotModifiedStatusesAreAnswered() throws IOException {
        HttpURLConnection missing = open("/missing.html");
        assertEquals(404, missing.getResponseCode());
        assertEquals("Not Found", missing.getResponseMessage());
        // A 404 counts as modified, whereas the 304 below does not.
        assertTrue(URLConnectionUtilities.isModified(missing));
        // getInputStream on the 404 is expected to return a stream here rather than throw; an
        // IOException would fail the test.
        missing.getInputStream().close();

        // With a null content type and an empty body, the site sends no Content-Type header and no
        // body, only the 304 status.
        site.page("/same.html", 304, null, new byte[0]);
        HttpURLConnection same = open("/same.html");
        assertFalse(URLConnectionUtilities.isModified(same));
    }

    @Test
    public void gzipBodyIsReadBackAsText() throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><urlset>caf\u00e9</urlset>";
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // The content type names no charset, yet the reader must report UTF-8 and return the
        // unzipped text unchanged.
        site.page("/sitemap.xml.gz", 200, "application/x-gzip", gzip.toByteArray());
        HttpURLConnection connection = open("/sitemap.xml.gz");

        // As Nortedor reads the body and MetadataUpdater then reads the text.
        StringWriter text = new StringWriter();
        try (ResourceReader reader = new ResourceReader(new GZIPAutoInputStream(connection.getInputStream()),
                connection.getContentType())) {
            reader.transferTo(text);
            assertEquals("UTF-8", reader.getEncoding());
        }
        assertEquals(xml, text.toString());
    }

    @Test
    public void unknownAndMailtoSchemesDoNotConnect() throws IOException {
        try {
            // new URL accepts foo: only because the installed factory supplies a handler for it;
            // the failure is expected at connect.
            new URL("foo:bar").openConnection().connect();
            fail("foo: connected");
        } catch (UnknownURISchemaException expected) {
            assertNotNull(expected.getMessage());
        }
        try {
            // The mailto handler opens a connection, and reading from it must throw instead of
            // returning data.
            new URL("mailto:someone@example.com").openConnection().getInputStream();
            fail("mailto: connected");
        } catch (UnsupportedURISchemaException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
