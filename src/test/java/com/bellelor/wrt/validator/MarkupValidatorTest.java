/*
 * Drives MarkupValidator over an HTML page, sitemap XML and a style sheet, reading the links that
 * LinkHandler collects and the content errors that one HTMLErrorHandler gathers for both. Each
 * parse call makes a fresh error handler and wires it in before parsing, so each parse's errors
 * are counted alone. Settings made earlier in a test on the validator and link handler carry over
 * to later parses in that test, such as turning validation off or adding a MetaHandler.
 */
package com.bellelor.wrt.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellelor.weblight.HTMLErrorHandler;
import com.bellelor.wrt.validator.css.WarningLevel;
import com.bellelor.wrt.validator.html.MetaHandler;
import com.nortedor.nortedor.ContentError;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The validator and link handler wired as MetadataUpdater wires them: one error handler for
 * both, the link handler as content handler.
 */
public class MarkupValidatorTest {

    private static final String NS = "http://www.sitemaps.org/schemas/sitemap/0.9";

    /**
     * Resolves with java.net.URL alone, a relative URI against its base.
     */
    private static final URLFactory URLS = new URLFactory() {
        public URL getURL(String uri) throws MalformedURLException {
            return new URL(uri);
        }

        public URL getURL(URL base, String uri) throws MalformedURLException {
            return new URL(base, uri);
        }
    };

    private final MarkupValidator validator = new MarkupValidator();
    private final LinkHandler linkHandler = new LinkHandler();
    private HTMLErrorHandler errors;

    private List<WebLink> parse(String text, boolean html) throws Exception {
        errors = new HTMLErrorHandler();
        linkHandler.setErrorHandler(errors);
        validator.setErrorHandler(errors);
        validator.setContentHandler(linkHandler);
        validator.setHtmlCompatible(html);
        InputSource source = new InputSource(new StringReader(text));
        // The system id is the base for relative links unless the page sets its own base, and it
        // is the value that links report as their source.
        source.setSystemId("http://127.0.0.1/dir/page");
        source.setEncoding("UTF-8");
        validator.parse(source);
        return new ArrayList<WebLink>(linkHandler.getLinks());
    }

    /**
     * Writes one line per link with its resolved URL, line number and inline mark, so the order
     * and all three values are checked in a single assertion.
     */
    private static String describe(List<? extends WebLink> links) throws Exception {
        StringBuilder text = new StringBuilder();
        for (WebLink link : links)
            text.append(link.getURL(URLS)).append(" line ").append(link.getLineNumber())
                .append(link.isInline() ? " inline" : "").append('\n');
        return text.toString();
    }

    @Test
    public void htmlPageGivesItsLinksInOrderAndItsErrors() throws Exception {
        List<WebLink> links = parse("<!DOCTYPE html>\n"
            + "<html><head><base href=\"http://127.0.0.1/base/\">\n"
            + "<link rel=\"stylesheet\" href=\"site.css\"></head>\n"
            + "<body style=\"background: url(bg.png)\">\n"
            + "<p><a href=\"page.html\">good</a> <img src=\"logo.png\">\n"
            + "<a rel=\"nofollow\" href=\"ads.html\">ad</a></div>\n"
            + "</body></html>\n", true);
        // Every reference resolves against the base element, not the system id; the style sheet
        // link and the image are inline, and the anchors are not.
        assertEquals("http://127.0.0.1/base/site.css line 3 inline\n"
            + "http://127.0.0.1/base/page.html line 5\n"
            + "http://127.0.0.1/base/logo.png line 5 inline\n"
            + "http://127.0.0.1/base/ads.html line 6\n", describe(links));
        assertEquals("http://127.0.0.1/dir/page", links.get(0).getSource());
        assertEquals("nofollow", links.get(3).getRel());
        assertEquals("http://127.0.0.1/base/bg.png line 4 inline\n",
            describe(Arrays.asList(validator.getStyleSheetRefs())));
        ContentError[] found = errors.getContentErrors();
        assertEquals(1, found.length);
        assertEquals(6, found[0].getLineNumber());

        // Without validation no error is reported, not even the missing DOCTYPE; a robots meta
        // element makes the links nofollow.
        validator.setValidation(false);
        // The handler added here stays on the link handler for the parse that follows in this
        // test.
        linkHandler.addContentHandler(new MetaHandler());
        links = parse("<meta name=\"robots\" content=\"noindex, nofollow\">"
            + "<a href=\"x.html\">x</a></div>", true);
        // Not even the unmatched closing div is reported.
        assertEquals(0, errors.getContentErrors().length);
        assertEquals("nofollow", links.get(0).getRel());
    }

    @Test
    public void sitemapAndSitemapIndexGiveTheirEntries() throws Exception {
        List<WebLink> links = parse("<?xml version=\"1.0\"?>\n"
            + "<urlset xmlns=\"" + NS + "\">\n"
            + "<url><loc>http://127.0.0.1/a.html</loc><lastmod>2024-05-01</lastmod>"
            + "<changefreq>weekly</changefreq><priority>0.8</priority></url>\n"
            + "<url><loc>http://127.0.0.1/b.html</loc><changefreq>often</changefreq></url>\n"
            + "</urlset>", false);
        assertEquals("http://127.0.0.1/a.html line 3\nhttp://127.0.0.1/b.html line 4\n",
            describe(links));
        // Entry fields are keyed by namespace, a dot and the local name; loc becomes the link
        // itself, so three fields remain.
        assertEquals("2024-05-01", links.get(0).getAttributes().get(NS + ".lastmod"));
        assertEquals("weekly", links.get(0).getAttributes().get(NS + ".changefreq"));
        assertEquals("0.8", links.get(0).getAttributes().get(NS + ".priority"));
        assertEquals(3, links.get(0).getAttributes().size());
        ContentError[] found = errors.getContentErrors();
        assertEquals(1, found.length);
        assertEquals(4, found[0].getLineNumber());
        // Its description names the field at fault.
        assertTrue(found[0].getDescription().contains("changefreq"));

        links = parse("<sitemapindex xmlns=\"" + NS + "\">"
            + "<sitemap><loc>http://127.0.0.1/s1.xml</loc></sitemap></sitemapindex>", false);
        assertEquals(1, links.size());
        assertEquals("http://127.0.0.1/s1.xml", links.get(0).getHref());
        // An index entry is typed sitemap.
        assertEquals("sitemap", links.get(0).getType());

        // A fatal XML error is reported once, and ends the parse.
        parse("<urlset xmlns=\"" + NS + "\"><url><loc>x</url></urlset>", false);
        // The loc element is closed by url, which is a mismatched tag.
        assertEquals(1, errors.getContentErrors().length);
    }

    @Test
    public void styleSheetGivesItsRefsAndProblems() throws Exception {
        // The bare 5px in the last rule is the error that the assertions below expect.
        byte[] css = ("@import \"base.css\";\n"
            + "body { background: url(img/bg.png) }\n"
            + "a { color: red; 5px; margin: 0 }\n").getBytes(StandardCharsets.UTF_8);
        URL url = new URL("http://127.0.0.1/css/site.css");
        errors = new HTMLErrorHandler();
        validator.setErrorHandler(errors);
        validator.parseStyleSheet(new ByteArrayInputStream(css), url, url.toExternalForm(),
            null);
        StyleSheetRef[] refs = validator.getStyleSheetRefs();
        // Both the @import and the url() resolve against the sheet's own directory and count as
        // inline.
        assertEquals("http://127.0.0.1/css/base.css line 1 inline\n"
            + "http://127.0.0.1/css/img/bg.png line 2 inline\n",
            describe(Arrays.asList(refs)));
        assertEquals("text/css", refs[0].getType());
        // An error and the warning that the rest of the rule is skipped.
        assertEquals(2, errors.getContentErrors().length);
        assertEquals(3, errors.getContentErrors()[0].getLineNumber());

        // With CSS warnings off and the same handler cleared, only the error is left.
        validator.setCssWarningLevel(WarningLevel.None);
        errors.clear();
        validator.parseStyleSheet(new ByteArrayInputStream(css), url, url.toExternalForm(),
            null);
        assertEquals(1, errors.getContentErrors().length);
    }
}
