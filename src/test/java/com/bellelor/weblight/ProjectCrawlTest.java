/*
 * Runs a crawl of a loopback HTTP site as the program would, then checks what the project stored
 * and what is built from the stored results. Class setup creates a project and saves and reloads a
 * rule set that avoids /private/ and checks from the start URL. It then runs an updater to
 * completion, so the tests share one crawl through the static project, site and temp directory.
 * One test closes and reopens the project and reassigns the shared field, so later tests use
 * whichever instance is current. The free-limit test crawls its own site into its own project. The
 * sitemap and report tests read the shared results.
 */
package com.bellelor.weblight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bellelor.net.DefaultURLStreamHandlerFactory;
import com.bellelor.net.http.commons.HttpClientURLStreamHandler;
import com.bellelor.test.LoopbackSite;
import com.bellelor.urlrule.URLPatternCondition;
import com.bellelor.urlrule.URLRule;
import com.bellelor.urlrule.URLRuleSet;
import com.bellelor.weblight.report.HtmlReportWriter;
import com.bellelor.weblight.swing.project.hsqldb.ProjectCreator;
import com.bellelor.xmlsitemap.SitemapDirectoryWriter;
import com.bellelor.xmlsitemap.SitemapOutputStreamWriter;
import com.bellelor.xmlsitemap.SitemapWriter;
import com.nortedor.nortedor.ContentError;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.URLEnumeration;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A project created and opened as the program does it, crawled from a starting URL on a loopback
 * site, and what is made from the stored results: sitemap files and the HTML report.
 */
public class ProjectCrawlTest {

    private static final String PAGE = "<!DOCTYPE html>\n<html><head><title>%s</title>%s</head>\n<body>\n<p>%s</p>\n</body></html>\n";

    /**
     * This is the root for the data directory, the licence path, the project directories and the
     * sitemap output.
     */
    private static File tmp;
    private static LoopbackSite site;
    /**
     * This field is replaced when a test reopens the project, and it is closed after all tests.
     */
    private static Nortedor project;

    @BeforeClass
    public static void crawlSite() throws Exception {
        tmp = Files.createTempDirectory("crawl").toFile();
        File dataDir = new File(tmp, "data");
        dataDir.mkdirs();
        // This property is set before any project is created, so the program's data directory lies
        // inside the temp directory.
        System.setProperty("com.bellelor.weblight.DataDir", dataDir.getPath());
        // No licence is installed: the free limit applies.
        System.setProperty("com.bellelor.WebLight.license", new File(tmp, "none.ilf").getPath());
        // The factory is installed and an HttpClient-based handler is registered for "http". This
        // must happen before the crawl so that its http URLs are opened through that handler.
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        DefaultURLStreamHandlerFactory.registerHandler("http", new HttpClientURLStreamHandler());

        site = new LoopbackSite();
        // The home page links to each kind of target: a good page, a 404, a 301 redirect, a page
        // with broken markup, the stylesheet in the head, and a path under /private/. Its
        // Last-Modified header is the value the sitemap test expects as lastmod.
        site.page("/index.html", "text/html", page("Home", "<link rel=\"stylesheet\" href=\"style.css\">",
                "<a href=\"good.html\">good</a> <a href=\"missing.html\">missing</a> <a href=\"moved\">moved</a>"
                + " <a href=\"bad.html\">bad</a> <a href=\"private/secret.html\">secret</a>"))
            .header("Last-Modified", "Tue, 01 Jul 2008 12:00:00 GMT");
        site.page("/good.html", "text/html", page("Good", "", "<a href=\"index.html\">home</a>"));
        // The redirect points to good2.html. The test expects the redirect and its target to be
        // stored as separate URLs.
        site.redirect("/moved", 301, site.url("/good2.html"));
        site.page("/good2.html", "text/html", page("Good too", "", "moved here"));
        site.page("/style.css", "text/css", "body { color: black; }\n");
        // The unclosed and mismatched tags are what should produce content errors for this page.
        site.page("/bad.html", "text/html", page("Bad", "", "<b>bold</p></div>"));
        site.page("/private/secret.html", "text/html", page("Secret", "", "secret"));

        project = createProject("Crawl " + tmp.getName());
        // The avoid rule comes first. saveAndLoadRules compares only the first rule's description
        // after the round trip.
        URLRuleSet rules = saveAndLoadRules(project, avoidRule("/private/"), checkRule(new URL(site.url("/index.html"))));
        crawl(project, rules, new URL(site.url("/index.html")));
    }

    @AfterClass
    public static void closeAll() throws Exception {
        // Null checks let cleanup run even when setup failed part way.
        if (project != null) project.close();
        if (site != null) site.close();
    }

    @Test
    public void crawlStoresUrlsLinksBrokenLinksAndContentErrors() throws Exception {
        // Closed and opened again through the project registry, so what follows was stored.
        project.close();
        // The project is reopened by the same name that createProject registered.
        project = ProjectManager.getProjectManager().openProject("Crawl " + tmp.getName());

        assertEquals(200, code("/index.html"));
        assertEquals(200, code("/good.html"));
        assertEquals(404, code("/missing.html"));
        // The redirect keeps its own 301 code rather than its target's 200.
        assertEquals(301, code("/moved"));
        assertEquals(200, code("/good2.html"));
        assertEquals(200, code("/style.css"));
        assertEquals(200, code("/bad.html"));

        List<String> links = new ArrayList<>();
        // The paths of every reference found on the home page are collected.
        URLEnumeration refs = project.getMetadata(url("/index.html")).listReferences();
        while (refs.hasMoreElements()) links.add(refs.nextURL().getPath());
        // containsAll allows extra references and any order. The avoided /private/ link must still
        // be listed as a reference.
        assertTrue(links.toString(), links.containsAll(Arrays.asList("/good.html", "/missing.html", "/moved",
                "/bad.html", "/style.css", "/private/secret.html")));

        List<String> broken = new ArrayList<>();
        // Only targets that answered 404 are kept, each as "source -> target @line".
        project.foreachBrokenLink((link, target) -> {
            if (target.getResponseCode() == 404) broken.add(link.getSource() + " -> " + target.getURL() + " @" + link.getLineNumber());
        });
        // The line is 4 because the PAGE template puts the body paragraph there.
        assertEquals(Arrays.asList(site.url("/index.html") + " -> " + site.url("/missing.html") + " @4"), broken);

        // bad.html must have content errors, and good.html, with well-formed markup, must have
        // none.
        assertTrue(project.getContentErrors(url("/bad.html")).length > 0);
        assertEquals(0, project.getContentErrors(url("/good.html")).length);

        // The avoided path is linked but never checked.
        assertEquals(0, project.getMetadata(url("/private/secret.html")).getLastRequested());
        // The site's request log proves that no request was made, not only that no result was
        // stored.
        assertFalse(requested(site, "/private/secret.html"));
    }

    @Test
    public void freeLicenceLimitStopsTheCrawlPastItsUrlCount() throws Exception {
        // The site has 25 pages: the index, p1 to p12 linked from it, and q1 to q12, each linked
        // from its p page. The test expects this count to exceed the free limit.
        try (LoopbackSite big = new LoopbackSite()) {
            StringBuilder index = new StringBuilder();
            for (int i = 1; i <= 12; i++) {
                index.append("<a href=\"p").append(i).append(".html\">p</a> ");
                big.page("/p" + i + ".html", "text/html", page("P", "", "<a href=\"q" + i + ".html\">q</a>"));
                big.page("/q" + i + ".html", "text/html", page("Q", "", "q"));
            }
            big.page("/index.html", "text/html", page("Home", "", index.toString()));
            // A separate project keeps the shared crawl's results untouched.
            Nortedor limited = createProject("Limited " + tmp.getName());
            try {
                URL start = new URL(big.url("/index.html"));
                crawl(limited, saveAndLoadRules(limited, checkRule(start)), start);

                int unchecked = 0;
                URLEnumeration urls = limited.getMetadataCache().getOrderedURLs();
                while (urls.hasMoreElements()) {
                    Metadata m = limited.getMetadata(urls.nextURL());
                    // URLs stored with response code -6 are counted, and none of them may ever
                    // have been requested from the site.
                    if (m.getResponseCode() == -6) {
                        unchecked++;
                        assertFalse(requested(big, m.getURL().getPath()));
                    }
                }
                // At least one URL must have been stopped by the limit, or the limit was never
                // reached.
                assertTrue("URLs past the limit: " + unchecked, unchecked > 0);
            } finally {
                // Closing in finally releases the project even when an assertion fails.
                limited.close();
            }
        }
    }

    @Test
    public void sitemapWritersTurnStoredUrlsIntoValidSitemapsAndAnIndex() throws Exception {
        XMLSitemapFilter filter = new XMLSitemapFilter();
        // The prefix restricts accepted URLs to the loopback site's root.
        filter.setUrlPrefix(site.url("/"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SitemapOutputStreamWriter writer = new SitemapOutputStreamWriter(out);
        URLEnumeration urls = project.getMetadataCache().getOrderedURLs();
        while (urls.hasMoreElements()) {
            URL u = urls.nextURL();
            Metadata m = project.getMetadata(u);
            // A URL is written only if it passes the filter prefix, returned 200, and has an
            // acceptable content type. This leaves out the 404, the 301, the never-requested
            // private page and the stylesheet.
            if (filter.acceptURL(u) && m.getResponseCode() == 200 && filter.isContentTypeAcceptable(m.getContentType())) {
                // The lastmod value is formatted from the stored Last-Modified date. The assertion
                // below expects the header's GMT time in W3C datetime form with a "Z" suffix.
                writer.write(filter.rewriteURL(u).toExternalForm(), writer.formatLastMod(m.getLastModifiedDate()), "0.5", "weekly");
            }
        }
        // The writer is closed before reading the bytes, so the closing urlset element is written.
        writer.close();
        String sitemap = out.toString("UTF-8");
        validate(sitemap);
        assertTrue(sitemap, sitemap.contains("<loc>" + site.url("/index.html") + "</loc><lastmod>2008-07-01T12:00:00Z</lastmod>"
                + "<changefreq>weekly</changefreq><priority>0.5</priority>"));
        // The four written URLs are index, good, good2 and bad. The redirect, the 404, the private
        // page and the stylesheet fail the checks above.
        assertEquals(4, writer.getWrittenCount());   // index, good, good2, bad; not the stylesheet or 404
        assertFalse(sitemap.contains("style.css"));

        // Past the per-file limit the directory writer starts a second file and writes an index.
        File dir = new File(tmp, "sitemaps");
        dir.mkdirs();
        SitemapDirectoryWriter directoryWriter = new SitemapDirectoryWriter(dir, site.url("/"));
        // The loop runs from 0 through the limit inclusive, so it writes one URL more than a
        // single file may hold. That forces the writer to start a second file.
        for (int i = 0; i <= SitemapWriter.SITEMAP_URL_LIMIT; i++) {
            // Passing null for lastmod and priority still has to produce files that pass the
            // schema below.
            directoryWriter.write(site.url("/p" + i + ".html"), null, null, "daily");
        }
        directoryWriter.close();
        // The index file name comes first, followed by the numbered sitemap files in order.
        assertEquals(Arrays.asList("sitemap-index.xml", "sitemap-1.xml", "sitemap-2.xml"), Arrays.asList(directoryWriter.getFileNames()));
        for (String name : directoryWriter.getFileNames()) {
            validate(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
        }
        String index = new String(Files.readAllBytes(new File(dir, "sitemap-index.xml").toPath()), StandardCharsets.UTF_8);
        // The index entries are built from the base URL given to the constructor plus each file
        // name.
        assertTrue(index, index.contains("<loc>" + site.url("/sitemap-2.xml") + "</loc>"));
    }

    @Test
    public void htmlReportOfACategoryIsWrittenWithItsStylesheet() throws Exception {
        // The first error's description is used as the category. This relies on bad.html having at
        // least one error, which the crawl test also asserts.
        ContentError[] errors = project.getContentErrors(url("/bad.html"));
        String category = errors[0].getDescription();
        HtmlReportWriter writer = new HtmlReportWriter();
        writer.setTitle(category + " Diagnostics");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.setOutputStream(out);
        List<String> written = new ArrayList<>();
        // Every stored content error in the project is visited, and only those with the chosen
        // description are kept. An IOException from the writer is rethrown unchecked.
        project.foreachContentError((uri, line, col, description) -> {
            if (description.equals(category)) {
                try {
                    writer.addDiagnostic(uri, description, line, col);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
                written.add(uri);
            }
        });
        // The writer is closed before the output is read, so the report is complete.
        writer.close();
        String html = out.toString("UTF-8");
        DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
        // Loading the external DTD is switched off, so parsing needs only the report itself. The
        // parse checks only that the report is well-formed.
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));   // well-formed
        assertFalse(written.isEmpty());
        // The stylesheet written into the report is expected to contain a ".Numeric" rule.
        assertTrue(html, html.contains(".Numeric"));
        assertTrue(html, html.contains(">" + site.url("/bad.html") + "</a></h2>"));
    }

    private static String page(String title, String head, String body) {
        return String.format(PAGE, title, head, body);
    }

    private static URL url(String path) throws Exception {
        return new URL(site.url(path));
    }

    private static int code(String path) throws Exception {
        return project.getMetadata(url(path)).getResponseCode();
    }

    /**
     * Requests are matched by path only, ignoring everything else in each recorded request.
     */
    private static boolean requested(LoopbackSite s, String path) {
        return s.requests.stream().anyMatch(r -> r.path.equals(path));
    }

    /** Creates and opens a project as the New Project dialog does. */
    private static Nortedor createProject(String name) throws Exception {
        // The creator makes the project's database in a directory named after the project under
        // tmp. Its URL, driver and connection properties are then passed to the project manager.
        ProjectCreator creator = new ProjectCreator();
        creator.setDirectory(new File(tmp, name));
        creator.createProject();
        return ProjectManager.getProjectManager().createJDBCProject(name, creator.getURL(),
                creator.getDriverName(), creator.getConnectionProperties());
    }

    private static URLRule avoidRule(String path) {
        // The path must start with the given prefix; the end is not anchored, so everything below
        // it matches.
        URLPatternCondition condition = new URLPatternCondition();
        condition.setUrlProperty(URLPatternCondition.URL_PROPERTY_PATH);
        condition.setMatch(path);
        condition.setMatchStart(true);
        URLRule rule = new URLRule();
        rule.setCondition(condition);
        // The rule has a single action, Don't Check. The description is built from the finished
        // rule so that it can be compared after reloading.
        rule.setActions(new Object[] {URLAction.getDontCheck()});
        rule.setDescription(URLAction.toString(rule));
        return rule;
    }

    /** The rule the Starting URLs panel adds for a starting URL. */
    private static URLRule checkRule(URL start) {
        URLRule rule = new URLRule();
        // The condition comes from the factory's default for the start URL, with two actions:
        // check HTML and check links.
        rule.setCondition(URLConditionFactory.getDefaultCondition(start));
        rule.setActions(new Object[] {URLAction.getCheckHtml(), URLAction.getCheckLinks()});
        rule.setDescription(URLAction.toString(rule));
        return rule;
    }

    /** Stores the rules as the project's url_rules document and reads them back, as WebLight does. */
    private static URLRuleSet saveAndLoadRules(Nortedor nortedor, URLRule... rules) throws Exception {
        URLRuleSet set = new URLRuleSet();
        set.setRules(rules);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the encoder finishes the XML before the bytes are read.
        try (XMLEncoder encoder = new XMLEncoder(bytes)) {
            encoder.writeObject(set);
        }
        // The stored text uses the platform default charset, and getBytes below uses the same
        // charset, so the round trip matches.
        nortedor.putDocument("url_rules", bytes.toString());
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(nortedor.getDocument("url_rules").getBytes()))) {
            URLRuleSet loaded = (URLRuleSet) decoder.readObject();
            assertEquals(rules.length, loaded.getRules().length);
            // A reloaded rule's toString must equal the description saved with it.
            assertEquals(rules[0].getDescription(), loaded.getRules()[0].toString());
            return loaded;
        }
    }

    /** Sets the project's policies and runs an update from the starting URL, as a check does. */
    private static void crawl(Nortedor nortedor, URLRuleSet rules, URL start) {
        ContentErrorPolicy contentErrorPolicy = new ContentErrorPolicy();
        // Both policies and the updater share the same reloaded rule set, so the avoid rule
        // applies to checking and to references alike.
        contentErrorPolicy.setRuleSet(rules);
        CheckReferencePolicy checkReferencePolicy = new CheckReferencePolicy();
        checkReferencePolicy.setRuleSet(rules);
        nortedor.setContentErrorPolicy(contentErrorPolicy);
        nortedor.setReferencePolicy(checkReferencePolicy);
        NortedorUpdater updater = new NortedorUpdater(2);
        updater.setNortedor(nortedor);
        updater.setUrlRuleSet(rules);
        updater.add(start);
        updater.setMinRequested(System.currentTimeMillis());
        // run is called directly, so the whole crawl finishes on this thread before the
        // assertions.
        updater.run();
        // A finished date shows that the update ran to its end.
        assertNotNull(updater.getFinishedDate());
    }

    /**
     * The inline schema covers both urlset and sitemapindex, so validation needs no network.
     * lastmod is typed as a string, so the check covers structure and element order, not date
     * format. The xsd:any element allows extension elements after priority.
     */
    private static final String SITEMAP_XSD =
        "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'"
        + " targetNamespace='http://www.sitemaps.org/schemas/sitemap/0.9' elementFormDefault='qualified'>"
        + "<xsd:element name='urlset'><xsd:complexType><xsd:sequence><xsd:element ref='url' maxOccurs='unbounded'/>"
        + "</xsd:sequence></xsd:complexType></xsd:element>"
        + "<xsd:element name='url'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='loc' type='xsd:anyURI'/>"
        + "<xsd:element name='lastmod' type='xsd:string' minOccurs='0'/>"
        + "<xsd:element name='changefreq' minOccurs='0'><xsd:simpleType><xsd:restriction base='xsd:string'>"
        + "<xsd:enumeration value='always'/><xsd:enumeration value='hourly'/><xsd:enumeration value='daily'/>"
        + "<xsd:enumeration value='weekly'/><xsd:enumeration value='monthly'/><xsd:enumeration value='yearly'/>"
        + "<xsd:enumeration value='never'/></xsd:restriction></xsd:simpleType></xsd:element>"
        + "<xsd:element name='priority' type='xsd:decimal' minOccurs='0'/>"
        + "<xsd:any namespace='##other' processContents='lax' minOccurs='0' maxOccurs='unbounded'/>"
        + "</xsd:sequence></xsd:complexType></xsd:element>"
        + "<xsd:element name='sitemapindex'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='sitemap' maxOccurs='unbounded'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='loc' type='xsd:anyURI'/><xsd:element name='lastmod' type='xsd:string' minOccurs='0'/>"
        + "</xsd:sequence></xsd:complexType></xsd:element></xsd:sequence></xsd:complexType></xsd:element>"
        + "</xsd:schema>";

    /** Validates against the element order of the sitemaps.org 0.9 schema. */
    private static void validate(String xml) throws Exception {
        // The schema is compiled again on each call; each validator is used once.
        Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(new StreamSource(new StringReader(SITEMAP_XSD)));
        schema.newValidator().validate(new StreamSource(new StringReader(xml)));
    }
}
