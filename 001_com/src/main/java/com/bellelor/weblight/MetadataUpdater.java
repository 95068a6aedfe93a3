/*
 * MetadataUpdater parses fetched content with one reused MarkupValidator and turns what it finds
 * into a ContentsMetadata of links, stylesheet references and content errors. getContentsMetadata
 * first picks the validator's content handler from the collectLinks and ignoreNofollow flags. It
 * then chooses a CSS or markup parse by content type. After the parse it reads the results back
 * from the shared validator, LinkHandler and HTMLErrorHandler. Because that state belongs to the
 * instance, calls on one object follow one another, and each result is built from whatever the
 * handlers hold after the parse.
 */
package com.bellelor.weblight;

import com.bellelor.io.InputStreamSource;
import com.bellelor.io.ResourceReader;
import com.bellelor.net.ContentType;
import com.bellelor.weblight.swing.preferences.WebLightPreferences;
import com.bellelor.wrt.validator.LinkHandler;
import com.bellelor.wrt.validator.MarkupValidator;
import com.bellelor.wrt.validator.StyleSheetRef;
import com.bellelor.wrt.validator.URLFactory;
import com.bellelor.wrt.validator.WebLink;
import com.bellelor.wrt.validator.css.WarningLevel;
import com.bellelor.wrt.validator.html.MetaHandler;
import com.bellelor.wrt.validator.html.SpaceSeparatedList;
import com.nortedor.nortedor.ContentError;
import com.nortedor.nortedor.ContentsMetadata;
import com.nortedor.nortedor.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MetadataUpdater {

    public static final String CONTENT_TYPE_SITEMAP = "sitemap";
    /**
     * Defaults to false, so nofollow links are kept until setIgnoreNofollow(true) is called.
     */
    private boolean ignoreNofollow;

    public MetadataUpdater() {
        // The errorHandler and linkHandler field initializers below run before this constructor
        // body, so both are already non-null here.
        linkHandler.setErrorHandler(errorHandler);
        markupValidator = new MarkupValidator();
        markupValidator.setErrorHandler(errorHandler);
        markupValidator.setContentHandler(linkHandler);
        markupValidator.setUrlFactory(urlFactoryBridge);
        markupValidator.setCssVersion(WebLightPreferences.getCssVersion());
        // If the validator rejects the preferred doctype, the failure is only logged and
        // construction goes on with the validator's own default schema.
        try {
            markupValidator.setProperty(MarkupValidator.PROPERTY_DEFAULT_SCHEMA_HTML,
                WebLightPreferences.getHtmlDoctype());
        } catch (SAXNotRecognizedException ex) {
            Logger.getLogger(MetadataUpdater.class.getName()).log(Level.SEVERE,
                MarkupValidator.PROPERTY_DEFAULT_SCHEMA_HTML + " cannot be set to " +
                WebLightPreferences.getHtmlDoctype(), ex);
        } catch (SAXNotSupportedException ex) {
            Logger.getLogger(MetadataUpdater.class.getName()).log(Level.SEVERE,
                MarkupValidator.PROPERTY_DEFAULT_SCHEMA_HTML + " cannot be set to " +
                WebLightPreferences.getHtmlDoctype(), ex);
        }
        // The preference is all-or-nothing: CSS warnings are reported at level All or not at all.
        WarningLevel warningLevel;
        if (WebLightPreferences.isCssWarningEnabled())
            warningLevel = WarningLevel.All;
        else
            warningLevel = WarningLevel.None;
        markupValidator.setCssWarningLevel(warningLevel);
        // The fields are assigned directly, so the setters' side effects do not happen here:
        // setValidation is not called on the validator.
        collectContentErrors = true;
        collectLinks = true;
    }
    private HTMLErrorHandler errorHandler = new HTMLErrorHandler();
    private LinkHandler linkHandler = new LinkHandler();
    private MetaHandler metaHandler;
    private MarkupValidator markupValidator;

    public ContentsMetadata getContentsMetadata(Metadata md, String contentType,
        InputStreamSource contents)
        throws IOException {
        // This runs on every call, so changes to collectLinks or ignoreNofollow since the last
        // parse take effect, overriding any handler set by setCollectLinks.
        setMarkupValidatorContentHandler();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("getContentsMetadata(" + md.getURL() + ")" +
                " contentType=" + contentType);
        }

        // The first matching test wins, in the order CSS, HTML, XML, sitemap. Any other type
        // returns an empty ContentsMetadata without opening the contents.
        if (isCss(contentType))
            return getCSSMetadata(md, contents);
        else if (isHTML(contentType))
            return getHTMLMetadata(md, contents);
        else if (isXML(contentType))
            return getXMLMetadata(md, contents);
        else if (isSitemap(contentType))
            return getSitemap(md,  contents);
        else
            return new ContentsMetadata();
    }

    /**
     * Uses the same four tests as the dispatch in getContentsMetadata, so it is true exactly for
     * the types that get a real parse.
     */
    public static boolean isContentTypeHandled(String contentType) {
        return isHTML(contentType) || isCss(contentType) ||
            isXML(contentType) || isSitemap(contentType);
    }

    protected static boolean isHTML(String contentType) {
        return ContentType.isHtml(contentType);
    }

    protected static boolean isXML(String contentType) {
        return ContentType.isXml(contentType);
    }

    protected static boolean isCss(String contentType) {
        return ContentType.isCss(contentType);
    }

    /**
     * Exact, case-sensitive match on "sitemap". Because the constant is the receiver, a null
     * contentType gives false instead of throwing.
     */
    protected static boolean isSitemap(String contentType) {
        return CONTENT_TYPE_SITEMAP.equals(contentType);
    }

    /**
     * On success the returned reader wraps the stream and the caller must close the reader. The
     * stream is closed here only when the ResourceReader constructor fails, and then the original
     * IOException is rethrown.
     */
    protected ResourceReader createReader(InputStreamSource contents, String contentType)
        throws IOException {
        InputStream sourceStream = contents.getInputStream();
        try {
            ResourceReader inputReader = new ResourceReader(sourceStream, contentType);
            return inputReader;
        } catch (IOException ioe) {
            try {
            sourceStream.close();
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cannot close sourceStream", ex);
            }
            throw ioe;
        }
    }

    /**
     * A SAXException from the stylesheet parse is recorded as a content error rather than thrown.
     * The finally block closes the stream even when an IOException escapes. References and errors
     * are collected only after the stream is closed.
     */
    private ContentsMetadata getCSSMetadata(Metadata md, InputStreamSource contents)
        throws IOException {
        ContentsMetadata returns = new ContentsMetadata();
        InputStream inputStream = contents.getInputStream();
        try {
            markupValidator.parseStyleSheet(inputStream, md.getURL(),
                md.getURL().toExternalForm(), null);
        } catch (SAXException ex) {
            handleException(md, ex);
        } finally {
            inputStream.close();
        }
        addStyleSheetRefs(md, returns);
        if (isCollectContentErrors())
            setContentErrors(md, contents, returns);
        return returns;
    }

    private void addStyleSheetRefs(Metadata md, ContentsMetadata dest) {
        if (isCollectLinks()) {
            // These are read from the validator after the parse, so they reflect the most recent
            // parse by this instance.
            StyleSheetRef[] refs = markupValidator.getStyleSheetRefs();
            dest.addLinks(refs);
        }
    }

    private ContentsMetadata getHTMLMetadata(Metadata md, InputStreamSource contents)
        throws IOException {
        return getMarkupMetadata(md, contents, true);
    }

    private ContentsMetadata getXMLMetadata(Metadata md, InputStreamSource contents)
        throws IOException {
        return getMarkupMetadata(md, contents, false);
    }

    /**
     * A sitemap is handled exactly like generic XML, with HTML compatibility off.
     */
    private ContentsMetadata getSitemap(Metadata md, InputStreamSource contents)
        throws IOException {
        return getXMLMetadata(md, contents);
    }

    /**
     * The isHTML flag switches the validator between HTML-compatible and plain XML parsing. A
     * parse error becomes a content error, and a failure to close the reader is only logged. Links
     * and errors are then gathered in the same way for every markup type.
     */
    private ContentsMetadata getMarkupMetadata(Metadata md, InputStreamSource contents,
        boolean isHTML)
        throws IOException {
        ResourceReader reader = createReader(contents, md.getContentType());
        InputSource source = new InputSource(reader);
        // Setting the URL as system id gives the parser a base for relative references and a
        // location for reported errors. The encoding the reader detected is passed along too.
        source.setSystemId(md.getURL().toExternalForm());
        source.setEncoding(reader.getEncoding());

        markupValidator.setHtmlCompatible(isHTML);
        ContentsMetadata returns = new ContentsMetadata();
        try {
            markupValidator.parse(source);
        }
        catch (SAXException ex) {
            handleException(md, ex);
        }
        try {
            reader.close();
        }
        catch (IOException ioe) {
            logger.log(Level.WARNING, "Error closing reader", ioe);
        }
        addStyleSheetRefs(md, returns);
        addLinks(md, returns);
        // Unlike the CSS path, there is no collectContentErrors check here; setContentErrors
        // performs that check itself.
        setContentErrors(md, contents, returns);
        return returns;
    }

    /**
     * The exception is wrapped as a SAXParseException with public id null, the document URL as
     * system id, line and column -1 for an unknown position, and the original exception as the
     * cause.
     */
    private void handleException(Metadata md, Exception exception) {
        errorHandler.addContentError(new SAXParseException(exception.getMessage(),
            null,
            md.getURL().toExternalForm(),
            -1,
            -1,
            exception));
    }

    /**
     * Not final, so subclasses or other code in the package can change the per-description cap at
     * runtime.
     */
    protected static int ERROR_DESCRIPTION_LIMIT = 5;

    /**
     * Returns an empty array when collection is off or the handler reports null. A list of 20 or
     * fewer errors is passed through unchanged.
     */
    protected void setContentErrors(Metadata metadata, InputStreamSource contents,
        ContentsMetadata returns)
        throws IOException {
        if (!isCollectContentErrors()) {
            returns.setContentErrors(new ContentError[0]);
            return;
        }
        ContentError[] errors = errorHandler.getContentErrors();

        if (errors != null) {
            // The fixed threshold of 20 does not depend on ERROR_DESCRIPTION_LIMIT.
            if (errors.length > 20) {
                // Keep at most ERROR_DESCRIPTION_LIMIT errors per description and
                // append one summary error for each description that was cut off
                HashMap errorCounts = new HashMap();
                LinkedList filteredErrors = new LinkedList();
                int errorsIndex;
                // Tracks the highest line number seen, starting at 1, so the summary errors can be
                // placed one line past every real error.
                int lastLineNumber = 1;
                boolean isFiltered = false;
                for (errorsIndex = 0; errorsIndex < errors.length; errorsIndex++) {
                    ContentError error = errors[errorsIndex];
                    int errorLineNumber = error.getLineNumber();
                    if (errorLineNumber > lastLineNumber)
                        lastLineNumber = errorLineNumber;
                    String desc = error.getDescription();
                    int current = 0;

                    Integer count = (Integer)errorCounts.get(desc);
                    if (count == null)
                        ;
                    else
                        current = count.intValue();

                    if (current < ERROR_DESCRIPTION_LIMIT) {
                        count = new Integer(current + 1);
                        errorCounts.put(desc, count);
                        filteredErrors.add(error);
                    } else {
                        isFiltered = true;
                        if (current == ERROR_DESCRIPTION_LIMIT) {
                            count = new Integer(current + 1);
                            errorCounts.put(desc, count);
                        }
                    }
                }
                // The array is rebuilt only if something was dropped. Otherwise the original array
                // is kept even though the map was filled.
                if (isFiltered) {
                    int lineNumber = lastLineNumber + 1;
                    // HashMap iteration order is unspecified, so the order of the appended summary
                    // errors is not fixed.
                    for (Iterator iCounts = errorCounts.entrySet().iterator();
                        iCounts.hasNext(); ) {
                        Map.Entry entry = (Map.Entry)iCounts.next();
                        int count = ((Integer)entry.getValue()).intValue();
                        if (count > ERROR_DESCRIPTION_LIMIT) {
                            ContentError error =
                                new ContentError(entry.getKey().toString(), lineNumber);
                            filteredErrors.add(error);
                        }
                    }
                    errors = new ContentError[filteredErrors.size()];
                    errors = (ContentError[])filteredErrors.toArray(errors);
                }
            }
            returns.setContentErrors(errors);
        }
        else
            returns.setContentErrors(new ContentError[0]);
    }

    /**
     * When the flag is off or no link has a nofollow rel, the same collection is returned.
     * Otherwise a new list without those links is returned. removeAll relies on equals, so a link
     * equal to a nofollow link is dropped as well.
     */
    private Collection<WebLink> filterLinks(Collection<WebLink> links) {
        Collection<WebLink> returns = null;
        if (isIgnoreNofollow()) {
            Collection<WebLink> ignored = null;
            for (WebLink webLink: links) {
                String rel = webLink.getRel();
                if (SpaceSeparatedList.contains(rel, "nofollow", true)) {
                    if (ignored == null)
                        ignored = new LinkedList<WebLink>();
                    ignored.add(webLink);
                }
            }
            if (ignored != null) {
                returns = new LinkedList<WebLink>();
                returns.addAll(links);
                returns.removeAll(ignored);
            }
            else
                returns = links;
        }
        else
            returns = links;
        return returns;
    }

    private void addLinks(Metadata md, ContentsMetadata returns) {
        if (isCollectLinks()) {
            // Read from the shared LinkHandler, so these are the links found during the most
            // recent parse.
            Collection<WebLink> links = linkHandler.getLinks();
            if (logger.isLoggable(Level.FINER))
                logger.log(Level.FINE, "Filtering {0} links from {1}",
                    new Object[]{links.size(), md.getURL()});
            links = filterLinks(links);
            if (logger.isLoggable(Level.FINER))
                logger.log(Level.FINE, "Adding {0} links from {1}",
                    new Object[]{links.size(), md.getURL()});
            returns.addLinks(links);
        }
        else if (logger.isLoggable(Level.FINER))
            logger.fine("Links from " + md.getURL() + " are not collected");
    }

    private static final Logger logger = Logger.getLogger(MetadataUpdater.class.getName());
    /**
     * One static bridge is shared by every instance, since it holds no state of its own.
     */
    private static URLFactoryBridge urlFactoryBridge = new URLFactoryBridge();


    /**
     * Adapts the validator's URLFactory interface by delegating both lookups to the
     * com.bellelor.net.URLFactory singleton.
     */
    private static class URLFactoryBridge implements URLFactory {
        public URL getURL(String uri)
            throws MalformedURLException {
            return com.bellelor.net.URLFactory.getInstance().getURL(uri);
        }

        public URL getURL(URL base, String uri)
            throws MalformedURLException {
            return com.bellelor.net.URLFactory.getInstance().getURL(base, uri);
        }
    }

    private boolean collectContentErrors;
    private boolean collectLinks;

    /**
     * @return the collectContentErrors
     */
    public boolean isCollectContentErrors() {
        return collectContentErrors;
    }

    /**
     * @param collectContentErrors the collectContentErrors to set
     */
    public void setCollectContentErrors(boolean collectContentErrors) {
        this.collectContentErrors = collectContentErrors;
        // Also turns validation on or off in the validator, so disabling error collection changes
        // how content is parsed, not only what is reported.
        markupValidator.setValidation(collectContentErrors);
    }

    /**
     * @return the collectLinks
     */
    public boolean isCollectLinks() {
        return collectLinks;
    }

    /**
     * @param collectLinks the collectLinks to set
     */
    public void setCollectLinks(boolean collectLinks) {
        this.collectLinks = collectLinks;
        // getContentsMetadata replaces this handler again before each parse, so this choice lasts
        // only until the next parse starts.
        if (collectLinks)
            markupValidator.setContentHandler(linkHandler);
        else
            markupValidator.setContentHandler(new DefaultHandler());
    }

    /**
     * @return the ignoreNofollow
     */
    public boolean isIgnoreNofollow() {
        return ignoreNofollow;
    }

    /**
     * @param ignoreNofollow the ignoreNofollow to set
     */
    public void setIgnoreNofollow(boolean ignoreNofollow) {
        this.ignoreNofollow = ignoreNofollow;
    }

    /**
     * There are four cases. Links with nofollow add a new MetaHandler behind linkHandler. Links
     * without nofollow remove the last stored MetaHandler, if any. Nofollow without links uses a
     * new MetaHandler alone. Neither uses a DefaultHandler that ignores events.
     */
    private void setMarkupValidatorContentHandler() {
        ContentHandler handler;
        if (isCollectLinks()) {
            handler = linkHandler;
            if (isIgnoreNofollow()) {
                // A new MetaHandler is created on each call in this case, and the field keeps only
                // the latest one, so only that one can be removed later.
                metaHandler = new MetaHandler();
                linkHandler.addContentHandler(metaHandler);
            } else if (metaHandler != null) {
                linkHandler.removeContentHandler(metaHandler);
            }
        } else {
            if (isIgnoreNofollow()) {
                metaHandler = new MetaHandler();
                handler = metaHandler;
            } else {
                handler = new DefaultHandler();
            }
        }
        markupValidator.setContentHandler(handler);
    }
}
