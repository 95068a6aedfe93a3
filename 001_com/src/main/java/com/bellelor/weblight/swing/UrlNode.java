package com.bellelor.weblight.swing;

/**
 * URL node that has a {@link UrlNodeUpdater UrlNodeUpdater} that knows the node placement logic for event updating.
 */
public interface UrlNode {
    public abstract UrlNodeUpdater getUrlNodeUpdater();
}
