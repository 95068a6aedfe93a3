/*
 * Tests a URL by compiling a regular expression from a match string and three flags, then applying
 * it to one chosen part of the URL. setMatch, setMatchCase, setMatchStart and setMatchEnd each
 * recompile the shared pattern, so it always follows the current flags. setUrlProperty does not
 * recompile, because the property only selects which string the pattern is applied to when isMet
 * runs. isMet gets that string from getPropertyValue, and toString hands the whole condition to
 * URLPatternFormatter.
 */
package com.bellelor.urlrule;

import com.bellelor.log.Factory;
import com.bellelor.regex.Util;

import java.io.Serializable;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Encapsulates a pattern to be used to filter URLs.
 */
public class URLPatternCondition implements Condition, Serializable {
    private static Log LOG = Factory.getJCLog(URLPatternCondition.class);

    /**
     * Returns true if the supplied URL matches this object's description
     */
    public boolean isMet(URL url) {
        // A null match leaves the pattern null, so an unset condition accepts every URL, even a
        // null one.
        if (pattern == null) return true;
        if (url == null) return false;
        // The Port property skips the pattern and is decided by isPortMatched, which returns false
        // in this class, so here a Port condition rejects every URL.
        return !URL_PROPERTY_PORT.equals(getUrlProperty()) ? pattern.matcher(getPropertyValue(url)).matches() : isPortMatched(url);
    }

    protected boolean isPortMatched(URL url) {
        return false;
    }

    /**
     * Returns the value of the URL Property in question.
     */
    protected String getPropertyValue(URL url) {
        if (url == null) return null;
        String name = getUrlProperty();
        // A null property or the URL property tests the full external form. Protocol and host are
        // lowercased, while the path from getFile keeps its case, so matchCase only matters there
        // and for full URLs.
        if (name != null && !name.equals(URL_PROPERTY_ADDRESS)) {
            if (name.equals(URL_PROPERTY_SCHEMA)) {
                return toLower(url.getProtocol());
            } else if (name.equals(URL_PROPERTY_HOST)) {
                return toLower(url.getHost());
            } else if (name.equals(URL_PROPERTY_PATH)) {
                return url.getFile();
            } else {
                LOG.warn("Unrecognized URL Property [" + name + "]");
                return null;
            }
        } else return url.toExternalForm();
    }

    protected String toLower(String s) {
        if (s != null) return s.toLowerCase();
        else return s;
    }

    public static final String
        URL_PROPERTY_ADDRESS = "URL",
        URL_PROPERTY_SCHEMA = "Protocol",
        URL_PROPERTY_HOST = "Host Name",
        URL_PROPERTY_PORT = "Port",
        URL_PROPERTY_PATH = "Path";

    /**
     * The URL string to match.
     */
    private String match;
    public String getMatch() {
        return match;
    }
    public void setMatch(String match) {
        this.match = match;
        updatePattern();
    }

    /**
     * Update the internal pattern.
     */
    protected void updatePattern() {
        if (match != null) {
            // matches() must cover the whole string, so a side without its anchor gets .* instead.
            // For example, match foo with matchStart true and matchEnd false compiles to ^, then
            // Util.quote of foo, then .*, which accepts foobar but not barfoo. Matching ignores
            // case by default because matchCase starts false.
            pattern = Pattern.compile(
                (isMatchStart() ? "^" : ".*") + Util.quote(match) + (isMatchEnd() ? "$" : ".*"),
                isMatchCase() ? 0 : Pattern.CASE_INSENSITIVE);
        } else {
            pattern = null;
        }
    }
    private Pattern pattern = null;

    private boolean matchCase = false;
    public boolean isMatchCase() {
        return matchCase;
    }
    public void setMatchCase(boolean matchCase) {
        this.matchCase = matchCase;
        updatePattern();
    }

    private boolean matchStart = false;
    public boolean isMatchStart() {
        return matchStart;
    }
    public void setMatchStart(boolean matchStart) {
        this.matchStart = matchStart;
        updatePattern();
    }

    private boolean matchEnd = false;
    private String urlProperty;

    public boolean isMatchEnd() {
        return matchEnd;
    }
    public void setMatchEnd(boolean matchEnd) {
        this.matchEnd = matchEnd;
        updatePattern();
    }

    /**
     * Output the pattern's representation using {@link URLPatternFormatter}.
     */
    public String toString() {
        return URLPatternFormatter.getInstance().toString(this);
    }

    public String getUrlProperty() {
        return urlProperty;
    }

    public void setUrlProperty(String urlProperty) {
        this.urlProperty = urlProperty;
    }
}
