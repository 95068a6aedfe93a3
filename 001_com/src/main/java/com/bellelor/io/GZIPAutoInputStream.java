package com.bellelor.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a stream that may be gzip compressed, as a compressed sitemap is. Data that starts with
 * the gzip magic number is uncompressed; any other data passes through unchanged.
 */
public class GZIPAutoInputStream extends FilterInputStream {

    public GZIPAutoInputStream(InputStream in) throws IOException {
        super(open(in));
    }

    private static InputStream open(InputStream in) throws IOException {
        PushbackInputStream pushback = new PushbackInputStream(in, 2);
        byte[] magic = new byte[2];
        int count = pushback.readNBytes(magic, 0, 2);
        pushback.unread(magic, 0, count);
        if (count == 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b) {
            return new GZIPInputStream(pushback);
        }
        return pushback;
    }
}
