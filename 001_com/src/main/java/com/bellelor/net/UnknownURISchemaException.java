package com.bellelor.net;

import java.net.UnknownServiceException;

/**
 * Thrown when a URL's scheme has no protocol handler, so the URL cannot be checked.
 * Metadata records it as response code -3.
 */
public class UnknownURISchemaException extends UnknownServiceException {

    public UnknownURISchemaException() {
        super();
    }

    public UnknownURISchemaException(String message) {
        super(message);
    }
}
