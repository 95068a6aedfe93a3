package com.bellelor.io;

import com.bellelor.net.ContentType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of a fetched resource in the charset it was written in, so that line and
 * column numbers match the source. The charset comes from, in order: a byte order mark; the
 * charset parameter of the content type; the encoding of the XML declaration, or for HTML the
 * charset of a meta element, within the first 1024 bytes; else UTF-8, or windows-1252 for HTML.
 */
public class ResourceReader extends Reader {

    private static final int HEAD_LENGTH = 1024;

    private static final Pattern CHARSET_PARAMETER =
        Pattern.compile("charset\\s*=\\s*[\"']?([^\"';\\s]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern XML_ENCODING =
        Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    /** Matches both &lt;meta charset="x"&gt; and the charset in a http-equiv content value. */
    private static final Pattern META_CHARSET =
        Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?([^\"'>;\\s/]+)", Pattern.CASE_INSENSITIVE);

    private final Reader reader;

    private final String encoding;

    /**
     * @param in the resource's bytes; closing this reader closes it
     * @param contentType the resource's content type, any string or null
     */
    public ResourceReader(InputStream in, String contentType) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        Charset charset = getCharset(buffered, contentType);
        encoding = charset.name();
        reader = new InputStreamReader(buffered, charset);
    }

    /**
     * @return the name of the charset the text is read in, e.g. "UTF-8"
     */
    public String getEncoding() {
        return encoding;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return reader.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Finds the charset, leaving the stream after any byte order mark.
     */
    private static Charset getCharset(BufferedInputStream in, String contentType) throws IOException {
        in.mark(HEAD_LENGTH);
        byte[] head = in.readNBytes(HEAD_LENGTH);
        in.reset();
        if (startsWith(head, 0xef, 0xbb, 0xbf)) {
            in.skip(3);
            return StandardCharsets.UTF_8;
        } else if (startsWith(head, 0xfe, 0xff)) {
            in.skip(2);
            return StandardCharsets.UTF_16BE;
        } else if (startsWith(head, 0xff, 0xfe)) {
            in.skip(2);
            return StandardCharsets.UTF_16LE;
        }
        Charset charset = contentType != null ? find(CHARSET_PARAMETER, contentType) : null;
        if (charset != null) {
            return charset;
        }
        String text = new String(head, StandardCharsets.ISO_8859_1);
        if (ContentType.isHtml(contentType)) {
            charset = find(META_CHARSET, text);
            return charset != null ? charset : Charset.forName("windows-1252");
        }
        charset = find(XML_ENCODING, text);
        return charset != null ? charset : StandardCharsets.UTF_8;
    }

    private static boolean startsWith(byte[] head, int... bytes) {
        if (head.length < bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if ((head[i] & 0xff) != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    /** The supported charset named by the pattern's group in the text, or null. */
    private static Charset find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String name = matcher.group(1).toLowerCase(Locale.ROOT);
            try {
                if (Charset.isSupported(name)) {
                    return Charset.forName(name);
                }
            } catch (IllegalCharsetNameException icne) {
                return null;
            }
        }
        return null;
    }
}
