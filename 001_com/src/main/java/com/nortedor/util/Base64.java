package com.nortedor.util;

/**
 * Base64 encoding and decoding, handed on to java.util.Base64.
 */
public class Base64 {

    protected Base64() {
    }

    /**
     * Encode bytes as Base64 text without line breaks.
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decode Base64 text; line breaks and other characters outside the Base64 alphabet are skipped.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
