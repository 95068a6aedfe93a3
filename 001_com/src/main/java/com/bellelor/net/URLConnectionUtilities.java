package com.bellelor.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Request header values and response code tests shared by the code that opens URL connections.
 */
public class URLConnectionUtilities {

    protected URLConnectionUtilities() {}

    /**
     * User-Agent values offered in the header editors. The first is the default; the one with
     * "Mobile" is chosen for mobile projects.
     */
    public static final String[] userAgents = {
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko)"
            + " Version/17.5 Safari/605.1.15",
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko)"
            + " Version/17.5 Mobile/15E148 Safari/604.1"
    };

    private static final String ACCEPT_DEFAULT =
        "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    private static final String ACCEPT_MOBILE =
        "application/xhtml+xml,text/html;q=0.1,application/vnd.wap.xhtml+xml;q=0.1,text/css,image/jpeg,image/gif";
    private static final String ACCEPT_WEBKIT =
        "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5";

    /**
     * The Accept-Language value of the default locale, e.g. "en-us,en;q=0.5", or "en" when the
     * locale has no country.
     */
    public static String getDefaultLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (country.length() == 0) {
            return language;
        }
        return language + "-" + country.toLowerCase(Locale.ROOT) + "," + language + ";q=0.5";
    }

    /**
     * The Accept value such a browser sends: mobile agents, then WebKit ones, then all others.
     */
    public static String getUserAgentAccept(String userAgent) {
        if (userAgent == null) {
            return ACCEPT_DEFAULT;
        } else if (userAgent.indexOf("Mobile") >= 0) {
            return ACCEPT_MOBILE;
        } else if (userAgent.indexOf("AppleWebKit") >= 0) {
            return ACCEPT_WEBKIT;
        }
        return ACCEPT_DEFAULT;
    }

    /** True for 401 and 407. */
    public static boolean isAuthenticationRequired(int code) {
        return isWWWAuthRequired(code) || isProxyAuthRequired(code);
    }

    public static boolean isProxyAuthRequired(int code) {
        return code == HttpURLConnection.HTTP_PROXY_AUTH;
    }

    public static boolean isWWWAuthRequired(int code) {
        return code == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /**
     * False only when an HTTP connection answers 304 Not Modified.
     */
    public static boolean isModified(URLConnection connection) throws IOException {
        return !(connection instanceof HttpURLConnection)
            || ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED;
    }
}
