package com.bellelor.net;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Makes the URLs the program stores and checks. Unlike java.net.URL it accepts only text that
 * is a valid URI, so for example a space in a link makes it malformed. URLs of any scheme can be
 * made once DefaultURLStreamHandlerFactory is installed.
 */
public class URLFactory {

    private static final URLFactory instance = new URLFactory();

    /** The schemes a starting URL may have: the ones the checker fetches. */
    private static final Set<String> SUPPORTED_SCHEMAS = new HashSet<>(Arrays.asList("http", "https"));

    private static final Pattern SCHEMA = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*");

    /** What follows the colon of "host:port" or "host:port/path". */
    private static final Pattern PORT_AND_PATH = Pattern.compile("[0-9]+(/.*)?");

    protected URLFactory() {
    }

    public static URLFactory getInstance() {
        return instance;
    }

    /**
     * @param spec an absolute URL
     */
    public URL getURL(String spec) throws MalformedURLException {
        return check(new URL(spec));
    }

    /**
     * Resolves spec against context, which may be null when spec is absolute.
     */
    public URL getURL(URL context, String spec) throws MalformedURLException {
        return check(new URL(context, spec));
    }

    /**
     * @param file path and query, optionally followed by "#" and a reference
     */
    public URL getURL(String protocol, String host, int port, String file) throws MalformedURLException {
        return check(new URL(protocol, host, port, file));
    }

    /**
     * The normalized URL of text a user entered. It must have a scheme the checker fetches and a
     * host.
     */
    public URL getSupportedURL(String spec) throws MalformedURLException {
        URL url = getURL(spec);
        if (!SUPPORTED_SCHEMAS.contains(url.getProtocol())) {
            throw new MalformedURLException("Unsupported scheme " + url.getProtocol() + ": " + spec);
        }
        if (url.getHost().length() == 0) {
            throw new MalformedURLException("No host: " + spec);
        }
        return normalize(url);
    }

    /**
     * The form in which URLs are stored and compared: scheme and host in lower case, no default
     * port, no "." or ".." path segments, "/" for an empty http path. Repeated slashes, the query
     * and the reference are kept. A URL that cannot be rebuilt is returned as it is.
     */
    public URL normalize(URL url) {
        if (url == null) {
            return null;
        }
        String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
        StringBuilder spec = new StringBuilder(protocol).append(':');
        String authority = url.getAuthority();
        if (authority != null && authority.length() > 0) {
            spec.append("//");
            if (url.getUserInfo() != null) {
                spec.append(url.getUserInfo()).append('@');
            }
            spec.append(url.getHost().toLowerCase(Locale.ROOT));
            if (url.getPort() != -1 && url.getPort() != url.getDefaultPort()) {
                spec.append(':').append(url.getPort());
            }
        }
        String path = url.getPath();
        if (path.startsWith("/")) {
            path = removeDotSegments(path);
        } else if (path.length() == 0 && url.getHost().length() > 0 && SUPPORTED_SCHEMAS.contains(protocol)) {
            path = "/";
        }
        spec.append(path);
        if (url.getQuery() != null) {
            spec.append('?').append(url.getQuery());
        }
        if (url.getRef() != null) {
            spec.append('#').append(url.getRef());
        }
        try {
            return new URL(spec.toString());
        } catch (MalformedURLException mue) {
            return url;
        }
    }

    /**
     * The scheme of a URL, or null when the text has none. "www.example.com:8080/a" has none: a
     * number after the colon is taken as a port.
     */
    public static String getSchema(String spec) {
        if (spec == null) {
            return null;
        }
        int colon = spec.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String schema = spec.substring(0, colon);
        if (!isProtocolValid(schema) || PORT_AND_PATH.matcher(spec.substring(colon + 1)).matches()) {
            return null;
        }
        return schema;
    }

    /**
     * True for a DNS name, an IPv4 address or a bracketed IPv6 address.
     */
    public static boolean isHostValid(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        try {
            return host.equalsIgnoreCase(new java.net.URI("http://" + host + "/").getHost());
        } catch (URISyntaxException use) {
            return false;
        }
    }

    /**
     * True for text with the syntax of a URI scheme, e.g. "http" or "svn+ssh".
     */
    public static boolean isProtocolValid(String protocol) {
        return protocol != null && SCHEMA.matcher(protocol).matches();
    }

    /** Rejects a URL that is not a valid URI. */
    private static URL check(URL url) throws MalformedURLException {
        try {
            url.toURI();
        } catch (URISyntaxException use) {
            throw new MalformedURLException(use.getMessage());
        }
        return url;
    }

    /** RFC 3986 section 5.2.4, for an absolute path. */
    private static String removeDotSegments(String path) {
        String[] segments = path.substring(1).split("/", -1);
        String[] output = new String[segments.length];
        int count = 0;
        for (int i = 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            if (segments[i].equals(".")) {
                if (last) {
                    output[count++] = "";
                }
            } else if (segments[i].equals("..")) {
                if (count > 0) {
                    count--;
                }
                if (last) {
                    output[count++] = "";
                }
            } else {
                output[count++] = segments[i];
            }
        }
        return "/" + String.join("/", Arrays.asList(output).subList(0, count));
    }
}
