package com.nortedor.nortedor.swing;

import java.io.IOException;

// So you know which URL needs Authentication!
public class WWWAuthenticationException extends IOException {
    /**
     * The message is the URL text, so the caller can tell which URL needs credentials.
     */
    public WWWAuthenticationException(java.net.URL url) {
        super(url.toString());
    }
    public WWWAuthenticationException() { super(); }
}
