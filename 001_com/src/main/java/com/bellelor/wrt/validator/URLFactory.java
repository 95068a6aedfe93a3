package com.bellelor.wrt.validator;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes the URLs that links refer to, so the caller decides which schemes and stream handlers
 * are supported.
 */
public interface URLFactory {

    /**
     * @param uri an absolute URI
     */
    URL getURL(String uri) throws MalformedURLException;

    /**
     * @param base the URL that a relative uri is resolved against
     */
    URL getURL(URL base, String uri) throws MalformedURLException;
}
