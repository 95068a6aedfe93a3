/*
 * Rebuilds and compares java.net.URL values. normalize recreates a URL from its parts through
 * URLFactory, normalizeFile strips "." and ".." components from a path, and urlToString writes a
 * URL with lowercase protocol and host and without an explicit port 80 on http. equalsURL and
 * areStringsEqual compare URL parts, treating two nulls as equal. main prints each argument, its
 * hashCode and its normalized form.
 */
package com.nortedor.nortedor;

import com.bellelor.net.URLFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

class URLNormalizer {
    protected URL LastURL;

    protected URL PreviousURL;

    public URLNormalizer() {
    }

    protected int URLSCreated = 0;

    public int getURLsCreated() {
        return URLSCreated;
    }

    /**
     * A null input is returned unchanged. File and reference are rejoined with "#" so the
     * reference survives the rebuild; if URLFactory rejects the parts, the exception is printed
     * and the input URL is returned as it is.
     */
    public synchronized URL normalize(URL url) {
        if (url == null)
            return url;
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        String file = url.getFile();
        String ref = url.getRef();
        String fileRef;
        if (ref == null) {
            fileRef = file;
        } else {
            fileRef = file + "#" + ref;
        }
        try {
            URLFactory urlFactory = URLFactory.getInstance();
            return urlFactory.getURL(protocol, host, port, fileRef);
        } catch (MalformedURLException mue) {
            warn(mue);
            return url;
        }
    }

    protected void warn(Exception ex) {
        ex.printStackTrace();
    }

    protected static String PathComponentSeparator = "/";

    protected static final int DefaultURLPort = -1;

    /** Removes "." and ".." path components. */
    public static String normalizeFile(String file) {
        return normalizeFile(file, PathComponentSeparator);
    }

    /** Removes "." and ".." path components of the URL's file. */
    protected static String normalizeFile(URL url) {
        if (url == null)
            return null;
        String returns = url.getFile();
        if ("http".equalsIgnoreCase(url.getProtocol())) {
            if (returns == null)
                returns = PathComponentSeparator;
            else if (returns.trim().length() == 0)
                returns = PathComponentSeparator;
        }
        return normalizeFile(returns);
    }

    /** Removes "." and ".." path components. */
    public static String normalizeFile(String file, String sep) {
        if (file == null)
            return file;
        // The tokenizer returns separators as tokens too, so parts holds components and separators
        // alternately. "." is dropped, while ".." steps compIndex back twice, never below zero,
        // discarding the previous separator and the component before it. Example: "a/.." gives
        // tokens "a", "/", "..", and compIndex goes to 2 and then back to 0, so the result is the
        // empty string.
        StringTokenizer comps = new StringTokenizer(file, sep, true);
        int numComps = comps.countTokens();
        String[] parts = new String[numComps];
        int compIndex = 0;
        while (comps.hasMoreTokens()) {
            String comp = comps.nextToken();
            if (comp.equals("."))
                continue;
            if (comp.equals("..")) {
                if (compIndex > 0)
                    compIndex--;
                if (compIndex > 0)
                    compIndex--;
            } else {
                parts[compIndex++] = comp;
            }
        }
        StringBuffer returns = new StringBuffer();
        for (int i = 0; i < compIndex; i++) {
            returns.append(parts[i]);
        }
        return returns.toString();
    }

    public static boolean equalsURL(URL url, String protocol, String host,
            int port, String file, String ref) {
        if (url == null)
            return false;
        // Compares the raw parts without normalizing, so a case difference in host or protocol, or
        // an explicit port against -1, makes the URLs unequal.
        return port == url.getPort()
                && areStringsEqual(protocol, url.getProtocol())
                && areStringsEqual(host, url.getHost())
                && areStringsEqual(file, url.getFile())
                && areStringsEqual(ref, url.getRef());
    }

    public static boolean areStringsEqual(String s1, String s2) {
        if (s1 == null)
            return s2 == null;
        return s1.equals(s2);
    }

    protected static String getURLHost(URL url) {
        String host = url.getHost();
        if (host != null) {
            return host.toLowerCase();
        }
        return host;
    }

    protected static String getURLProtocol(URL url) {
        return url.getProtocol().toString().toLowerCase();
    }

    protected static int getURLPort(URL url) {
        int returns = url.getPort();
        if (returns == -1) {
            return returns;
        } else if (!"http".equalsIgnoreCase(url.getProtocol())) {
            return returns;
        } else if (returns != 80) {
            return returns;
        } else {
            return -1;
        }
    }

    public static String urlToString(URL url) {
        String fileRef = url.getFile();
        String ref = url.getRef();
        if (ref != null) {
            System.err.println("Ref=" + ref);
            fileRef += "#" + ref;
        }
        try {
            URL rurl = new URL(getURLProtocol(url), getURLHost(url),
                    getURLPort(url), fileRef);
            return rurl.toString();
        } catch (MalformedURLException badurl) {
            // If the rebuilt URL is rejected, the original's own text is returned.
            return url.toString();
        }
    }

    public static void main(String[] args) {
        URLNormalizer norm = new URLNormalizer();
        for (int i = 0; i < args.length; i++) {
            try {
                URL url = new URL(args[i]);
                System.err.println("hashCode(" + url + ")=" + url.hashCode());
                System.out.println(args[i] + "=" + url + "=?"
                                   + norm.normalize(url));
            } catch (MalformedURLException badurl) {
                System.err.println("Bad url " + badurl);
            }
        }
        System.out.println(norm.getURLsCreated() + " URLs created");
    }
}
