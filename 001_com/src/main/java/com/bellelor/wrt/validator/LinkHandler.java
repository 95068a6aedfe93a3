package com.bellelor.wrt.validator;

import com.bellelor.wrt.validator.html.MetaHandler;
import com.bellelor.wrt.validator.html.SpaceSeparatedList;
import com.bellelor.wrt.validator.sitemap.ChangeFreq;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the links of an HTML page, a sitemap or a sitemap index from the SAX events of its
 * parse, in document order, and forwards every event to the content handlers added to it.
 * Elements are matched on their local name, so HTML and XHTML are handled alike; sitemap
 * elements only in the sitemap name space.
 */
public class LinkHandler extends DefaultHandler {

    /**
     * The sitemap name space. A sitemap entry's lastmod, changefreq and priority are given to
     * its link as attributes keyed by this name space, a dot and the element name.
     */
    private static final String SITEMAP_NS = "http://www.sitemaps.org/schemas/sitemap/0.9";

    /**
     * The type of the links of a sitemap index, so that the sitemaps it lists are parsed as
     * such. Equals MetadataUpdater.CONTENT_TYPE_SITEMAP.
     */
    private static final String TYPE_SITEMAP = "sitemap";

    private static final String[] SITEMAP_ATTRIBUTES = {"lastmod", "changefreq", "priority"};

    /**
     * The URL of &lt;meta http-equiv="refresh" content="5; url=next.html"&gt;; "url=" may be
     * left out.
     */
    private static final Pattern REFRESH_URL =
        Pattern.compile("(?is)[^;,]*[;,]\\s*(?:url\\s*=\\s*)?['\"]?([^'\"]+)['\"]?\\s*");

    private static final Pattern ABSOLUTE_URL = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*:.+");

    private static final Pattern W3C_DATETIME = Pattern.compile(
        "\\d{4}(-\\d\\d(-\\d\\d(T\\d\\d:\\d\\d(:\\d\\d(\\.\\d+)?)?(Z|[+-]\\d\\d:\\d\\d))?)?)?");

    private List<ContentHandler> contentHandlers = new ArrayList<ContentHandler>();
    private ErrorHandler errorHandler;
    private Locator locator;
    private List<WebLink> links = new ArrayList<WebLink>();
    private URL documentURL;
    private URL baseURL;
    /**
     * The texts of the child elements of the sitemap entry being read; null outside an entry.
     */
    private Map<String, String> entry;
    /**
     * The link of the sitemap entry being read, made at its &lt;loc&gt;; it is given the
     * entry's attributes at the end of the entry.
     */
    private WebLink entryLink;
    /**
     * The text of the sitemap entry child being read; null outside one.
     */
    private StringBuilder text;

    /**
     * @param errorHandler receives the problems found in links, like a bad base URL or sitemap
     * entry
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * @return the links of the last document parsed, in document order
     */
    public Collection<WebLink> getLinks() {
        return links;
    }

    /**
     * @param handler is given every event this handler receives, after this handler
     */
    public void addContentHandler(ContentHandler handler) {
        contentHandlers.add(handler);
    }

    public void removeContentHandler(ContentHandler handler) {
        contentHandlers.remove(handler);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        for (ContentHandler handler : contentHandlers)
            handler.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        links = new ArrayList<WebLink>();
        entry = null;
        entryLink = null;
        text = null;
        documentURL = null;
        String systemId = locator == null ? null : locator.getSystemId();
        if (systemId != null) {
            try {
                documentURL = new URL(systemId);
            } catch (MalformedURLException ex) {
                // Links are then resolved without a base.
            }
        }
        baseURL = documentURL;
        for (ContentHandler handler : contentHandlers)
            handler.startDocument();
    }

    /**
     * When a chained MetaHandler found that the page's links are not to be followed, every
     * link that is not inline is given the rel nofollow.
     */
    @Override
    public void endDocument() throws SAXException {
        for (ContentHandler handler : contentHandlers) {
            handler.endDocument();
            if (handler instanceof MetaHandler && ((MetaHandler) handler).isNofollow()) {
                for (WebLink link : links) {
                    if (!link.isInline())
                        link.setRel(link.getRel() == null ? "nofollow" : link.getRel() + " nofollow");
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
        if (SITEMAP_NS.equals(uri)) {
            if (localName.equals("url") || localName.equals("sitemap")) {
                entry = new HashMap<String, String>();
            } else if (entry != null) {
                text = new StringBuilder();
                if (localName.equals("loc"))
                    entryLink = createLink(false);
            }
        } else {
            startHtmlElement(localName, atts);
        }
        for (ContentHandler handler : contentHandlers)
            handler.startElement(uri, localName, qName, atts);
    }

    private void startHtmlElement(String localName, Attributes atts) throws SAXException {
        switch (localName) {
        case "a":
        case "area":
            addLink(atts, "href", false);
            break;
        case "link":
            String rel = atts.getValue("rel");
            addLink(atts, "href", SpaceSeparatedList.contains(rel, "stylesheet", true)
                || SpaceSeparatedList.contains(rel, "icon", true));
            break;
        case "q":
        case "blockquote":
        case "del":
        case "ins":
            addLink(atts, "cite", false);
            break;
        case "img":
            addLink(atts, "src", true);
            addLink(atts, "longdesc", false);
            break;
        case "video":
            addLink(atts, "src", true);
            addLink(atts, "poster", true);
            break;
        case "script":
        case "iframe":
        case "frame":
        case "embed":
        case "audio":
        case "source":
        case "track":
            addLink(atts, "src", true);
            break;
        case "input":
            if ("image".equalsIgnoreCase(atts.getValue("type")))
                addLink(atts, "src", true);
            break;
        case "object":
            addLink(atts, "data", true);
            break;
        case "body":
        case "td":
            addLink(atts, "background", true);
            break;
        case "meta":
            String content = atts.getValue("content");
            if ("refresh".equalsIgnoreCase(atts.getValue("http-equiv")) && content != null) {
                Matcher matcher = REFRESH_URL.matcher(content);
                if (matcher.matches())
                    addLink(matcher.group(1), false, atts);
            }
            break;
        case "base":
            String href = atts.getValue("href");
            if (href != null) {
                try {
                    baseURL = documentURL == null ? new URL(href.trim())
                        : new URL(documentURL, href.trim());
                } catch (MalformedURLException ex) {
                    error("Unsupported base URL");
                }
            }
            break;
        default:
            break;
        }
    }

    private void addLink(Attributes atts, String attribute, boolean inline) {
        String href = atts.getValue(attribute);
        if (href != null)
            addLink(href, inline, atts);
    }

    private void addLink(String href, boolean inline, Attributes atts) {
        WebLink link = createLink(inline);
        link.setHref(href.trim());
        link.setRel(atts.getValue("rel"));
        // Only a content type is kept: type="image" of an input or "module" of a script is none.
        String type = atts.getValue("type");
        if (type != null && type.indexOf('/') > 0)
            link.setType(type.trim());
        links.add(link);
    }

    private WebLink createLink(boolean inline) {
        WebLink link = new WebLink();
        link.setInline(inline);
        link.setBaseURL(baseURL);
        if (locator != null) {
            link.setSource(locator.getSystemId());
            link.setLineNumber(locator.getLineNumber());
            link.setCharacterNumber(locator.getColumnNumber());
        }
        return link;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (SITEMAP_NS.equals(uri) && entry != null) {
            if (text != null) {
                String value = text.toString().trim();
                text = null;
                entry.put(localName, value);
                if (localName.equals("loc")) {
                    entryLink.setHref(value);
                    links.add(entryLink);
                }
                checkSitemapValue(localName, value);
            } else if (localName.equals("url") || localName.equals("sitemap")) {
                endSitemapEntry(localName.equals("sitemap"));
            }
        }
        for (ContentHandler handler : contentHandlers)
            handler.endElement(uri, localName, qName);
    }

    private void endSitemapEntry(boolean isSitemapIndexEntry) throws SAXException {
        if (entryLink == null) {
            error("Sitemap entry without <loc>");
        } else {
            if (isSitemapIndexEntry) {
                entryLink.setType(TYPE_SITEMAP);
            } else {
                for (String name : SITEMAP_ATTRIBUTES) {
                    String value = entry.get(name);
                    if (value != null)
                        entryLink.getAttributes().put(SITEMAP_NS + "." + name, value);
                }
            }
        }
        entry = null;
        entryLink = null;
    }

    private void checkSitemapValue(String name, String value) throws SAXException {
        if (name.equals("loc") && !ABSOLUTE_URL.matcher(value).matches())
            error("Sitemap <loc> is not an absolute URL");
        else if (name.equals("lastmod") && !W3C_DATETIME.matcher(value).matches())
            error("Sitemap <lastmod> is not a W3C date or datetime");
        else if (name.equals("changefreq")
            && !Arrays.asList(ChangeFreq.getChangeFreqs()).contains(value))
            error("Sitemap <changefreq> is not one of "
                + String.join(", ", ChangeFreq.getChangeFreqs()));
        else if (name.equals("priority") && !isPriority(value))
            error("Sitemap <priority> is not a number from 0.0 to 1.0");
    }

    private static boolean isPriority(String value) {
        try {
            BigDecimal priority = new BigDecimal(value);
            return priority.signum() >= 0 && priority.compareTo(BigDecimal.ONE) <= 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private void error(String message) throws SAXException {
        if (errorHandler != null)
            errorHandler.error(new SAXParseException(message, locator));
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (text != null)
            text.append(ch, start, length);
        for (ContentHandler handler : contentHandlers)
            handler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        for (ContentHandler handler : contentHandlers)
            handler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        for (ContentHandler handler : contentHandlers)
            handler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        for (ContentHandler handler : contentHandlers)
            handler.endPrefixMapping(prefix);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        for (ContentHandler handler : contentHandlers)
            handler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        for (ContentHandler handler : contentHandlers)
            handler.skippedEntity(name);
    }
}
