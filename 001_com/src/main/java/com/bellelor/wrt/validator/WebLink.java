package com.bellelor.wrt.validator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A link from a document to a resource: where it was found (source, line and character) and
 * what it refers to (href relative to the base URL, or an URL already resolved).
 * Equality is identity, so equal links found twice stay two links.
 */
public class WebLink {

    private URL url;
    private URL baseURL;
    private String href;
    private boolean inline;
    private String source;
    private Integer lineNumber;
    private Integer characterNumber;
    private String rel;
    private String type;
    private Map<String, String> attributes = new HashMap<String, String>();

    public void setURL(URL url) {
        this.url = url;
    }

    /**
     * @param factory makes the URL from href and the base URL when no URL was set
     * @return the URL the link refers to
     * @throws MalformedURLException when href is missing or not a supported URL
     */
    public URL getURL(URLFactory factory) throws MalformedURLException {
        if (url != null)
            return url;
        if (href == null)
            throw new MalformedURLException("Link without href");
        if (baseURL == null)
            return factory.getURL(href);
        return factory.getURL(baseURL, href);
    }

    public void setBaseURL(URL baseURL) {
        this.baseURL = baseURL;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * @return true for a resource that is embedded in the document, like an image or a style
     * sheet, false for a link the reader follows
     */
    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    /**
     * @return the system id (URL) of the document containing the link
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * @return the line of the link in its source, null when unknown
     */
    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * @return the column of the link in its line, null when unknown
     */
    public Integer getCharacterNumber() {
        return characterNumber;
    }

    public void setCharacterNumber(Integer characterNumber) {
        this.characterNumber = characterNumber;
    }

    /**
     * @return the space separated link types, like "nofollow", or null
     */
    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    /**
     * @return the content type the target is to be handled as, or null to use its own
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return properties of the target given by the link, like the sitemap changefreq; never
     * null
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return (href != null ? href : String.valueOf(url)) + " at " + source + ":" + lineNumber
            + ":" + characterNumber;
    }
}
