/*
 * Declares the steps for placing URL nodes into a tree model: reset, retain each URL, then close.
 */
package com.bellelor.weblight.swing;

import java.net.URL;

import javax.swing.tree.DefaultTreeModel;

public interface UrlNodeUpdater {
    public abstract void reset();
    public abstract void retain(URL url, DefaultTreeModel model);
    public abstract void close(DefaultTreeModel model);
}
