package com.bellelor.net;

import java.net.UnknownServiceException;

/**
 * Thrown when a URL's scheme is known but its URLs are not checked, as for mailto.
 * Metadata records it as response code -4.
 */
public class UnsupportedURISchemaException extends UnknownServiceException {

    public UnsupportedURISchemaException() {
        super();
    }

    public UnsupportedURISchemaException(String message) {
        super(message);
    }
}
