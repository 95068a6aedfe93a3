/*
 * Checks the default message for a status code: a listed HTTP code, one of the program's negative
 * codes, and unlisted codes, where 418 falls back to the text of its class but 299 and -99 give
 * Unknown.
 */
package com.bellelor.net.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The text shown for response codes, the program's own codes included.
 */
public class ResponseCodeMessageFactoryTest {

    @Test
    public void everyCodeHasText() {
        assertEquals("Temporary Redirect", ResponseCodeMessageFactory.getDefaultMessage(307));
        assertEquals("Unknown Scheme", ResponseCodeMessageFactory.getDefaultMessage(-3));
        assertEquals("Unknown", ResponseCodeMessageFactory.getDefaultMessage(299));
        assertEquals("Client Error", ResponseCodeMessageFactory.getDefaultMessage(418));
        assertEquals("Unknown", ResponseCodeMessageFactory.getDefaultMessage(-99));
    }
}
