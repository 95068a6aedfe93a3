/*
 * Writes sitemap XML by feeding SAX events into an identity TransformerHandler whose StreamResult
 * wraps the output stream. The intended order is: set the stream, register extension URIs, write
 * urls, then close. The first write runs startSitemap, which builds the handler, declares the
 * default namespace and each registered extension prefix, and opens the root element. Each write
 * then emits one url element, and close ends the root and the document without closing the stream.
 * Static helpers format and parse lastmod values in GMT. Extensions write their own elements back
 * through this class's startTag and endTag, using prefixes assigned at registration.
 */
package com.bellelor.xmlsitemap;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>
 * Writes a specification compliant XML sitemap.
 * </p>
 * <p>
 * A sitemap file is an XML text as follows:
 * 
 * <pre>
 *   &lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
 *   &lt;urlset xmlns=&quot;http://www.sitemaps.org/schemas/sitemap/0.9&quot;&gt;  
 *      &lt;url&gt;
 *         &lt;loc&gt;http://example.com/&lt;/loc&gt;
 *         &lt;lastmod&gt;2005-07-01&lt;/lastmod&gt;
 *         &lt;changefreq&gt;monthly&lt;/changefreq&gt;
 *         &lt;priority&gt;0.7&lt;/priority&gt;
 *      &lt;/url&gt; 
 *   &lt;/urlset&gt; 
 *   
 * </pre>
 * 
 * </p>
 * 
 * 
 */
public class SitemapOutputStreamWriter implements SitemapWriter, ExtensionWriter {

    private final static Logger logger = Logger
            .getLogger(SitemapOutputStreamWriter.class.getName());

    /**
     * If the lookup throws this stays null, and the formats keep the JVM default time zone.
     */
    private static TimeZone gmt = null;

    static {
        try {
            gmt = TimeZone.getTimeZone("GMT");
        } catch (Throwable thrown) {
            logger.log(Level.WARNING, "Cannot find GMT", thrown);
        }
    }

    /**
     * The sitemap name space URI.
     */
    protected final static String namespaceUri = "http://www.sitemaps.org/schemas/sitemap/0.9";

    // LAST MOD FORMAT

    protected static final String FORMAT_DATE_ONLY = "yyyy-MM-dd";
    /**
     * Equals 10, the length of "yyyy-MM-dd". Parsers use it to tell a date-only string from a
     * date-time one.
     */
    public static final int DATE_ONLY_LENGTH = FORMAT_DATE_ONLY.length();
    protected static SimpleDateFormat w3cDateOnlyFormat = new SimpleDateFormat(
            FORMAT_DATE_ONLY, Locale.US);

    static {
        // Sets GMT once at class load. Each helper also sets it again before use.
        updateTimeZone(w3cDateOnlyFormat);
    };

    protected static SimpleDateFormat w3cDateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        updateTimeZone(w3cDateTimeFormat);
    };

    private static void updateTimeZone(DateFormat format) {
        if (gmt != null)
            format.setTimeZone(gmt);
    }

    /**
     * Formats in GMT with a literal Z. For example, new Date(0) gives "1970-01-01T00:00:00Z". Null
     * returns null.
     */
    public static String formatLastmodDateTime(Date date) {
        if (date == null)
            return null;
        updateTimeZone(w3cDateTimeFormat);
        return w3cDateTimeFormat.format(date);
    }

    /**
     * For example, new Date(0) gives "1970-01-01". Null returns null.
     */
    public static String formatLastmodDateOnly(Date date) {
        if (date == null)
            return null;
        updateTimeZone(w3cDateOnlyFormat);
        return w3cDateOnlyFormat.format(date);
    }

    /**
     * Trimmed text longer than 10 characters is parsed as date-time, e.g. "2005-07-01T12:00:00Z".
     * Text of 1 to 10 characters is parsed as date only. Null or blank text returns null.
     */
    public static Date parseLastmod(String date) throws ParseException {
        Date returns;
        if (date != null) {
            date = date.trim();
            if (date.length() > SitemapOutputStreamWriter.DATE_ONLY_LENGTH) {
                updateTimeZone(w3cDateTimeFormat);
                returns = w3cDateTimeFormat.parse(date);
            } else if (date.length() > 0) {
                updateTimeZone(w3cDateOnlyFormat);
                returns = w3cDateOnlyFormat.parse(date);
            } else {
                returns = null;
            }
        } else {
            returns = null;
        }

        return returns;
    }

    // CTOR AND PROPERTIES
    public SitemapOutputStreamWriter() {
    }

    /**
     * Only stores the stream. Nothing is written until the first write call.
     */
    public SitemapOutputStreamWriter(OutputStream stream) throws IOException {
        this();
        setOutputStream(stream);
    }

    // COUNT
    protected long writtenCount = 0;

    /**
     * A count of zero is what makes the next write start the document, so the count is raised only
     * after a complete entry.
     */
    public long getWrittenCount() {
        return writtenCount;
    }

    // STOPPED
    public boolean isStopped() {
        // True before a stream is set, or after startSitemap or a SAX failure in write has
        // recorded an exception.
        return outputStream == null || thrown != null;
    }

    // THROWN
    public Throwable getThrown() {
        return this.thrown;
    }

    private Throwable thrown = null;

    // OUTPUT STREAM
    private OutputStream outputStream;

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Registered URIs get their mapped prefix, such as n0, and are declared on the root. An
     * unregistered URI uses the local name as its prefix and declares it on this element. For
     * example, unregistered mobile becomes mobile:mobile with xmlns:mobile set to the URI.
     */
    public void startTag(String namespaceUri, String localName)
            throws IOException {
        Attributes attrs = emptyAttributes;

        String prefix = getExtensionMapping(namespaceUri);
        if (prefix == null) {
            prefix = localName;

            AttributesImpl localAttributes = new AttributesImpl();
            attrs = localAttributes;
            localAttributes.addAttribute("xmlns", prefix, "xmlns:" + prefix,
                    "CDATA", namespaceUri);
        }

        String qName = prefix + ":" + localName;

        try {
            handler.startElement(namespaceUri, localName, qName, attrs);
        } catch (SAXException ex) {
            throw new IOException("Cannot start tag " + localName
                    + " in namespace", ex);
        }
    }

    /**
     * Must pick the same prefix as startTag so the qualified names of the start and end tags
     * match.
     */
    public void endTag(String namespaceUri, String localName)
            throws IOException {
        String prefix = getExtensionMapping(namespaceUri);
        if (prefix == null)
            prefix = localName;

        String qName;
        if (prefix.length() > 0)
            qName = prefix + ":" + localName;
        else
            qName = localName;

        try {
            handler.endElement(namespaceUri, localName, qName);
        } catch (SAXException ex) {
            throw new IOException("Cannot end tag " + localName + " in namespace", ex);
        }
    }

    // SAX
    private AttributesImpl emptyAttributes = new AttributesImpl();
    protected static final String TAG_URL = "url";
    protected static final String TAG_LOC = "loc";
    protected static final String TAG_LASTMOD = "lastmod";
    private final static Collection<SitemapExtension> defaultExtensions = Collections
            .emptyList();

    /**
     * Returns the name unchanged, because sitemap elements use the default namespace and need no
     * prefix.
     */
    protected String qualify(String localName) {
        return localName;
    }

    protected void startElement(String localName, Attributes attributes)
            throws SAXException {
        String qName = qualify(localName);
        handler.startElement(namespaceUri, localName, qName, attributes);
    }

    protected void startElement(String localName) throws SAXException {
        this.startElement(localName, emptyAttributes);
    }

    protected void endElement(String localName) throws SAXException {
        String qName = qualify(localName);
        handler.endElement(namespaceUri, localName, qName);
    }

    /**
     * Declares the sitemap namespace as the default, plus one xmlns:prefix attribute per
     * registered extension. The extension order follows HashMap iteration.
     */
    protected Attributes createNamespaceAttributes() {
        // Create the attributes
        AttributesImpl urlsetAttributes = new AttributesImpl();
        urlsetAttributes.addAttribute("", "xmlns", "xmlns", "CDATA",
                namespaceUri);
        for (Map.Entry<String, String> uriToPrefix : this.extensions
                .entrySet()) {
            String prefix = uriToPrefix.getValue();
            urlsetAttributes.addAttribute("xmlns", prefix, "xmlns:" + prefix,
                    "CDATA", uriToPrefix.getKey());
        }
        return urlsetAttributes;
    }

    protected String getRootTag() {
        return "urlset";
    }

    protected void startRootElement() throws SAXException {

        // Root element
        startElement(getRootTag(), createNamespaceAttributes());

    }

    /**
     * Only stores the stream. It is wrapped when startSitemap creates the handler, so the handler
     * does not see a stream set after the first write.
     */
    public void setOutputStream(OutputStream outputStream) throws IOException {
        this.outputStream = outputStream;

    }

    /**
     * Both startPrefixMapping and the root's xmlns attributes declare the namespaces. Only
     * extensions registered before this point are declared on the root. Any failure is wrapped and
     * stored in thrown, which makes isStopped true.
     */
    protected void startSitemap() throws IOException {

        try {
            // Create the transfromer
            createTransformerHandler();

            // Start document
            handler.startDocument();
            handler.startPrefixMapping("", namespaceUri);
            for (Map.Entry<String, String> uriToPrefix : this.extensions
                    .entrySet()) {
                String prefix = uriToPrefix.getValue();
                handler.startPrefixMapping(prefix, uriToPrefix.getKey());
            }

            // Root element
            startRootElement();

        } catch (Exception ex) {
            IOException toThrow = new IOException("Software Error");
            toThrow.initCause(ex);
            this.thrown = toThrow;
            throw toThrow;
        }
    }

    /**
     * The serializer escapes markup characters in the text, so callers pass raw strings.
     */
    protected void characters(String text) throws SAXException {
        handler.characters(text.toCharArray(), 0, text.length());
    }

    /**
     * Returns the URL unchanged. Escaping happens when the text is serialized.
     */
    protected String encodeURL(String url) {
        return url;
    }

    public void write(String url, String lastmod, String priority,
            String changefreq) throws IOException {
        write(url, lastmod, priority, changefreq, defaultExtensions);
    }

    /**
     * Writes a <code>&lt;url&gt;</code> element.
     * 
     * @param url the <code>&lt;loc&gt;</code>
     * @param lastmod the <code>&lt;lastmod&gt;</code>
     * @param priority the <code>&lt;priority&gt;</code>
     * @param changefreq the <code>&lt;changefreq&gt;</code>
     * @param extensions The extensions for this url element
     */
    public void write(String url, String lastmod, String priority,
            String changefreq, Collection<SitemapExtension> extensions)
            throws IOException {
        // A null collection is treated as no extensions.
        if (extensions == null)
            extensions = defaultExtensions;
        // The first url starts the document, so extensions must be registered before this call to
        // be declared on the root.
        if (writtenCount == 0) {
            startSitemap();
        }
        try {
            // A newline and two spaces before each entry put every url element on its own line.
            characters("\n  ");
            startElement(TAG_URL);

            startElement(TAG_LOC);
            characters(encodeURL(url));
            endElement(TAG_LOC);

            // Elements follow in this order: loc, lastmod, changefreq, priority, then extensions.
            // lastmod is written as given, without being parsed or reformatted.
            writeTag(TAG_LASTMOD, lastmod);
            writeTag("changefreq", changefreq);
            writeTag("priority", priority);

            // Each extension writes its elements through this writer's startTag and endTag, nested
            // inside the current url element.
            for (SitemapExtension ext : extensions)
                ext.writeExtension(this);

            endElement(TAG_URL);

            // Increment the count
            writtenCount++;
        } catch (SAXException sae) {
            // Only SAX failures are recorded in thrown. An IOException raised by an extension
            // passes through unchanged.
            IOException ioe = new IOException("Cannot write url " + url
                    + " modified " + lastmod + " priority " + priority
                    + " changefreq " + changefreq);
            ioe.initCause(sae);
            this.thrown = ioe;
            throw ioe;
        }
    }

    // LAST MOD OUTPUT
    private boolean lastModDateOnly = false;

    public boolean isLastModDateOnly() {
        return this.lastModDateOnly;
    }

    /**
     * Chooses date-only or date-time by the lastModDateOnly flag, returning null for null. The
     * string write path does not call this, so callers format lastmod themselves.
     */
    public String formatLastMod(Date lastModified) {
        if (lastModified != null) {
            if (isLastModDateOnly()) {
                return formatLastmodDateOnly(lastModified);
            } else {
                return formatLastmodDateTime(lastModified);
            }
        } else {
            return null;
        }
    }

    public void setLastModDateOnly(boolean lastModDateOnly) {
        this.lastModDateOnly = lastModDateOnly;
    }

    /**
     * Always formats as date-time, whatever lastModDateOnly is set to. A null date writes nothing.
     */
    protected void writeLastMod(Date lastModified) throws SAXException {
        if (lastModified != null) {
            writeLastMod(formatLastmodDateTime(lastModified));
        }
    }

    protected void writeLastMod(String lastModified) throws SAXException {
        writeTag(TAG_LASTMOD, lastModified);
    }

    /**
     * A null or empty value leaves out the whole element, not just its text.
     */
    protected void writeTag(String tag, String value) throws SAXException {
        if (value != null && value.length() > 0) {
            startElement(tag);
            characters(value);
            endElement(tag);
        }
    }

    /**
     * Depends on the handler that the first write creates. endDocument flushes the serializer's
     * output, while the underlying stream stays open for its owner to close.
     */
    public void close() throws IOException {
        try {
            // End the root element
            characters("\n");
            endElement(this.getRootTag());
            characters("\n");
            // End the document
            handler.endDocument();
        } catch (SAXException ex) {
            IOException ioe = new IOException("Error closing sitemap writer: "
                    + ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        }
    }

    // TRANSFORM INTO STREAM
    private TransformerHandler handler;

    /**
     * A handler made without a stylesheet performs the identity transform, copying the SAX events
     * unchanged into the result.
     */
    private void createTransformerHandler()
            throws TransformerConfigurationException {
        SAXTransformerFactory transformerFactory = (javax.xml.transform.sax.SAXTransformerFactory) SAXTransformerFactory
                .newInstance();
        handler = transformerFactory.newTransformerHandler();
        handler.setResult(createResult());
    }

    /**
     * Wraps whatever stream is set at the moment the handler is created.
     */
    private Result createResult() {
        return new StreamResult(outputStream);
    }

    // EXTENSIONS
    private final HashMap<String, String> extensions = new HashMap<String, String>();

    /**
     * Maps each extension URI to its prefix. Later startTag and endTag calls look up prefixes
     * here.
     */
    private void addExtensionMap(String uri, String mapping) {
        extensions.put(uri, mapping);
    }

    private String getExtensionMapping(String uri) {
        return extensions.get(uri);
    }

    /**
     * Prefixes come from the map size at registration: the first URI gets n0 and the second n1.
     * Registering a URI again keeps its existing prefix. The lock on the map keeps the size check
     * and the insert together.
     */
    public void registerExtension(String uri) {
        synchronized (extensions) {
            if (extensions.containsKey(uri))
                return;
            String mapping = "n" + extensions.size();
            addExtensionMap(uri, mapping);
        }
    }

}
