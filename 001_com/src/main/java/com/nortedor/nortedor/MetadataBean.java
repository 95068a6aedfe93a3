/*
 * Holds a plain copy of the stored attributes of a Metadata as JavaBean properties, filled in one
 * step by copyAttributes and read or set one by one through the getters and setters. It has no
 * behaviour beyond holding values, so each property is exactly what was last set or copied. Fields
 * never set keep the Java defaults: null for the URL and strings, zero for the numbers.
 */
package com.nortedor.nortedor;

import java.net.URL;

/**
 * The stored attributes of a Metadata, kept apart from it, e.g. in a cache.
 * A bean whose lastRequested is 0 stands for a URL that has not been stored.
 */
public class MetadataBean {
    /**
     * The getter and setter are spelled getUrl and setUrl, so the bean property is named url even
     * though Metadata's getter is getURL.
     */
    private URL url;
    private int contentLength;
    private String contentType;
    private long expiration;
    private long lastModified;
    /**
     * Zero until set or copied, so copying from a Metadata whose lastRequested is 0 gives a bean
     * that stands for a URL not stored.
     */
    private long lastRequested;
    private String protocolError;
    private int responseCode;
    private String responseMessage;

    /**
     * Leaves every field at its default, so a new bean has lastRequested 0 until something is
     * copied or set.
     */
    public MetadataBean() {
    }

    /**
     * Copy the URL and the stored attributes of a Metadata.
     */
    public void copyAttributes(Metadata from) {
        // All nine fields are overwritten, null and zero values included, so a reused bean keeps
        // nothing from an earlier copy; the values are read through the Metadata's getters.
        setUrl(from.getURL());
        setContentLength(from.getContentLength());
        setContentType(from.getContentType());
        setExpiration(from.getExpiration());
        setLastModified(from.getLastModified());
        setLastRequested(from.getLastRequested());
        setProtocolError(from.getProtocolError());
        setResponseCode(from.getResponseCode());
        setResponseMessage(from.getResponseMessage());
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLastRequested() {
        return lastRequested;
    }

    public void setLastRequested(long lastRequested) {
        this.lastRequested = lastRequested;
    }

    public String getProtocolError() {
        return protocolError;
    }

    public void setProtocolError(String protocolError) {
        this.protocolError = protocolError;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
