package com.bellelor.xmlsitemap.ping;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A search engine that is told where a sitemap is by an HTTP GET of a ping URL.
 * The ping URL is made from the URL format, whose {0} is replaced by the URL-encoded sitemap
 * location, e.g. "https://search.example/ping?sitemap={0}".
 */
public class SitemapPingTarget {
    /**
     * The state of the last ping.
     */
    public enum Status { Ready, Busy, Succeeded, Failed }

    private static final String LOCATION_PLACE = "{0}";

    private Status status = Status.Ready;
    private String statusMessage;
    private String label;
    private String urlFormat;
    private boolean enabled = true;

    public SitemapPingTarget() {
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrlFormat() {
        return urlFormat;
    }

    public void setUrlFormat(String urlFormat) {
        this.urlFormat = urlFormat;
    }

    /**
     * Returns the ping URL for the sitemap at sitemapLocation.
     */
    public String getURL(String sitemapLocation) {
        String location = URLEncoder.encode(sitemapLocation == null ? "" : sitemapLocation, StandardCharsets.UTF_8);
        return urlFormat == null ? null : urlFormat.replace(LOCATION_PLACE, location);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String toString() {
        return label + " " + urlFormat;
    }
}
