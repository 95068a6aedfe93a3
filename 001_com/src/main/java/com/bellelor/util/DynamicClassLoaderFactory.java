package com.bellelor.util;

import com.bellelor.log.Factory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * Return a dynamic class loader to the caller.
 *
 * A "dynamic" class loader is one in which you can add URLs
 * to get classes from after the class loader has been used.
 *
 * This class provides named class loaders which read the URLs
 * to load from the system property with the loader's name, so
 * URLs added to that property are picked up by the same loader
 * on its next lookup.
 */
public class DynamicClassLoaderFactory {
    private static Log LOG = Factory.getJCLog(DynamicClassLoaderFactory.class);

    public static DynamicClassLoader getDynamicClassLoader() {
        return getDynamicClassLoader(null);
    }
    public static DynamicClassLoader getDynamicClassLoader(String name) {
        LOG.trace("getDynamicClassLoader(" + name + ")");
        return getInstance().getClassLoader(name);
    }
    /**
     * Shared by the static accessors, so each loader name maps to one loader across callers.
     */
    private static final DynamicClassLoaderFactory factory = new DynamicClassLoaderFactory();
    public static DynamicClassLoaderFactory getInstance() {
        return factory;
    }
    private DynamicClassLoaderFactory() {}

    /**
     * Holds one loader per name, created on first request and kept for the factory's life.
     */
    private Map loaders = new HashMap();
    public DynamicClassLoader getClassLoader(String name) {
        if (name == null) {
            // A null name uses this factory's class name. Both no-name accessors therefore share
            // one loader and one system property.
            name = getClass().getName();
        }
        LOG.trace("getClassLoader(" + name + ")");
        DynamicClassLoader returns = (DynamicClassLoader)loaders.get(name);
        if (returns == null) {
            returns = createDynamicClassLoader(name);
            loaders.put(name, returns);
        }
        return returns;
    }
    protected DynamicClassLoader createDynamicClassLoader(String name) {
        return new DynamicClassLoader(name);
    }

    /**
     * A "dynamic" class loader is one which looks up the system property
     * named by {@link #getName} whenever objects are loaded to detect URLs
     * to add to its own internal URLClassLoader. The property lists the
     * URLs separated by <code>;</code> and any new ones are appended to
     * the URLClassLoader.
     */
    public class DynamicClassLoader extends URLClassLoader {
        private String urlPath;
        private String name;

        public DynamicClassLoader(String name) {
            // Starts with no URLs. All of them come from the system property or from addURL.
            super(new URL[0]);
            this.name = name;
        }
        public String getName() {
            if (name == null) {
                return getClass().getName();
            }
            return name;
        }
        /**
         * Parses the property's value listing the URLs appended
         * so far and adds the ones not yet known, so that classes
         * are searched in the order their URLs were added.
         */
        protected synchronized void refreshURLs() {
            // The property is read on every refresh, so values set by any code are picked up.
            String path = System.getProperties().getProperty(getName());
            LOG.trace("refreshURLs name=" + getName() + " path=" + path);
            /**
             *
             * have no path to add.
             *
             */
            if (path == null) {
                // When the property is removed, only the cached text is forgotten. URLs already
                // added stay in the loader.
                if (urlPath != null) {
                    // How to cleanup when the property
                    // is removed? Adding a close() method
                    // might be one way to do it.
                    urlPath = null;
                }
            } else if (!path.equals(urlPath)) {
                // The value differs from the last one parsed, so it is parsed again. An unchanged
                // value skips parsing entirely.
                LOG.debug("refreshURLs " + path);
                // Calling super.getURLs avoids the overriding getURLs, which would call
                // refreshURLs again without end. The snapshot keeps already known URLs from being
                // added twice.
                List old = Arrays.asList(super.getURLs());
                // Entries are separated by ';', and empty entries are skipped.
                // "file:/a.jar;file:/b/" adds a.jar and then b/, keeping search order.
                StringTokenizer toks = new StringTokenizer(path, ";");
                while (toks.hasMoreTokens()) {
                    String tok = toks.nextToken();
                    try {
                        URL url = new URL(tok);
                        if (!old.contains(url)) {
                            super.addURL(url);
                        }
                    } catch (MalformedURLException mue) {
                        // A malformed entry is logged and skipped while the rest still load. The
                        // value is still recorded, so that entry is not retried until the property
                        // changes.
                        LOG.warn("Ignored " + tok, mue);
                    }
                }
                urlPath = path;
            }
        }
        /**
         * Refreshes first so callers see URLs listed in the property.
         */
        public URL [] getURLs() {
            refreshURLs();
            URL [] retValue = super.getURLs();
            return retValue;
        }
        public Enumeration findResources(String resourceName) throws IOException {
            refreshURLs();
            Enumeration retValue = super.findResources(resourceName);
            return retValue;
        }

        /**
         * If the super class fails to find the resource we check
         * if there are new URLs in the property that we need to add
         * to the set of URLs used by the URLClassLoader and search again.
         */
        public URL findResource(String resourceName) {
            // Tries the known URLs first. The property is consulted only on a miss.
            URL retValue = super.findResource(resourceName);
            if (retValue == null) {
                refreshURLs();
                retValue = super.findResource(resourceName);
            }
            return retValue;
        }
        /**
         * If the super class fails to find the class we add any new URLs
         * from the property specified by {@link #getName} and search again.
         * If the class is still not found a ClassNotFoundException is thrown.
         */
        protected Class findClass(String name) throws ClassNotFoundException {
            try {
                // A second failure after the refresh propagates ClassNotFoundException.
                return super.findClass(name);
            }catch (ClassNotFoundException cnfe) {
                refreshURLs();
                return super.findClass(name);
            }
        }
        /**
         * A null url is ignored.
         */
        public synchronized void addURL(URL url) {
            if (url != null) {
                // Refreshing first brings urlPath up to date, so appending to it keeps entries
                // others put in the property.
                refreshURLs();
                List old = java.util.Arrays.asList(super.getURLs());
                if (!old.contains(url)) {
                    urlPath = urlPath != null ? (urlPath + ";" + url.toExternalForm()) : url.toExternalForm();
                    // The property is written before super.addURL. The next refresh then finds the
                    // value equal to urlPath and skips parsing.
                    System.getProperties().setProperty(getName(), urlPath);

                    super.addURL(url);
                }
            }
        }
    }
}
