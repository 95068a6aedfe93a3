package com.bellelor.net;

import java.util.Locale;

/**
 * Tests on content type values such as "text/html; charset=UTF-8". Case and parameters are
 * ignored, and a null content type matches nothing.
 */
public class ContentType {

    protected ContentType() {}

    public static boolean isHtml(String contentType) {
        return isContentType(contentType, "text/html");
    }

    /**
     * text/xml, application/xml and any type whose subtype ends with "+xml", such as
     * application/rss+xml.
     */
    public static boolean isXml(String contentType) {
        String mime = getMimeType(contentType);
        return mime != null
            && (mime.equals("text/xml") || mime.equals("application/xml") || mime.endsWith("+xml"));
    }

    public static boolean isCss(String contentType) {
        return isContentType(contentType, "text/css");
    }

    /**
     * True if the content type is the given type. A type without "/" is a major type, so "image"
     * matches "image/png".
     */
    public static boolean isContentType(String contentType, String type) {
        String mime = getMimeType(contentType);
        if (mime == null) {
            return false;
        }
        type = type.toLowerCase(Locale.ROOT);
        if (type.indexOf('/') >= 0) {
            return mime.equals(type);
        }
        return mime.startsWith(type + "/");
    }

    /** The lower-case type without parameters, or null for a null content type. */
    private static String getMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.ROOT);
    }
}
