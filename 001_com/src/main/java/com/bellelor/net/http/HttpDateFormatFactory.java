/*
 * Parses an HTTP date with commons-httpclient's DateUtil and rethrows its DateParseException as
 * java.text.ParseException.
 */
package com.bellelor.net.http;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;

/**
 * Parses HTTP dates: RFC 1123 ("Sun, 06 Nov 1994 08:49:37 GMT"), RFC 1036 and asctime.
 */
public class HttpDateFormatFactory {

    protected HttpDateFormatFactory() {}

    public static Date parse(String date) throws ParseException {
        try {
            return DateUtil.parseDate(date);
        } catch (DateParseException dpe) {
            // Only the message is carried over, and the error offset is 0.
            throw new ParseException(dpe.getMessage(), 0);
        }
    }
}
