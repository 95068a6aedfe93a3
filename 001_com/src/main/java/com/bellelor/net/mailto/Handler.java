package com.bellelor.net.mailto;

import com.bellelor.net.UnsupportedURISchemaException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Replaces the JDK's mailto handler, which sends mail. A mailto link is recognised, but its
 * connection never connects: it throws UnsupportedURISchemaException, so the link is recorded
 * as not checked.
 */
public class Handler extends URLStreamHandler {

    public Handler() {
    }

    @Override
    protected URLConnection openConnection(URL u) {
        return new URLConnection(u) {
            @Override
            public void connect() throws IOException {
                throw new UnsupportedURISchemaException("mailto links are not checked");
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                return null;
            }
        };
    }
}
