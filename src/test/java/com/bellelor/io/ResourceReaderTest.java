/*
 * Feeds raw bytes and a content type to ResourceReader and checks both the charset it reports and
 * the text it decodes. Each read returns the encoding, a colon and the text, so one string
 * comparison checks both.
 */
package com.bellelor.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Where ResourceReader takes the charset from, in order of precedence.
 */
public class ResourceReaderTest {

    /**
     * Takes the bytes as ints so that literals above 0x7f need no cast at each call; each is
     * narrowed to a byte, so 0xe9 becomes -23.
     */
    private static String read(String contentType, int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return read(contentType, data);
    }

    private static String read(String contentType, byte[] data) throws IOException {
        StringWriter text = new StringWriter();
        // getEncoding is called only after transferTo has read all the input, and
        // try-with-resources closes the reader.
        try (ResourceReader reader = new ResourceReader(new ByteArrayInputStream(data), contentType)) {
            reader.transferTo(text);
            return reader.getEncoding() + ":" + text;
        }
    }

    /**
     * Builds ASCII markup followed by raw bytes, e.g. an XML declaration and then 0xe9; the cast
     * keeps the low eight bits of each character.
     */
    private static byte[] bytes(String ascii, int... more) {
        byte[] data = new byte[ascii.length() + more.length];
        for (int i = 0; i < ascii.length(); i++) {
            data[i] = (byte) ascii.charAt(i);
        }
        for (int i = 0; i < more.length; i++) {
            data[ascii.length() + i] = (byte) more[i];
        }
        return data;
    }

    @Test
    public void charsetComesFromBomThenContentTypeThenDocument() throws IOException {
        // A byte order mark wins over the content type, and is not part of the text.
        assertEquals("UTF-8:\u00e9", read("text/html; charset=ISO-8859-1", 0xef, 0xbb, 0xbf, 0xc3, 0xa9));
        // A meta charset in the document loses to the content type's charset, which is matched
        // here despite the capital C and the quotes.
        assertEquals("UTF-8:<meta charset=iso-8859-1>\u00e9",
            read("text/html;Charset=\"utf-8\"", bytes("<meta charset=iso-8859-1>", 0xc3, 0xa9)));
        assertEquals("UTF-8:<meta charset=\"utf-8\">\u00e9", read("text/html", bytes("<meta charset=\"utf-8\">", 0xc3, 0xa9)));
        String declaration = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
        assertEquals("ISO-8859-1:" + declaration + "\u00e9", read("application/xml", bytes(declaration, 0xe9)));
    }

    @Test
    public void withoutDeclarationHtmlIsWindows1252AndTheRestUtf8() throws IOException {
        // With no byte order mark, header charset or declaration, HTML falls back to windows-1252,
        // where 0x80 reads as the euro sign, and other types fall back to UTF-8.
        assertEquals("windows-1252:\u20ac", read("text/html", 0x80));
        assertEquals("UTF-8:\u00e9", read("unknown/unknown", 0xc3, 0xa9));
    }
}
