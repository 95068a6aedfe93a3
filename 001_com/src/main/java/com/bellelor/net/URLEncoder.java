package com.bellelor.net;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for a query value, in UTF-8.
 */
public class URLEncoder {

    protected URLEncoder() {}

    /**
     * Encodes the text as application/x-www-form-urlencoded UTF-8, for example "a b&c" becomes
     * "a+b%26c".
     */
    public static String urlEncode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
