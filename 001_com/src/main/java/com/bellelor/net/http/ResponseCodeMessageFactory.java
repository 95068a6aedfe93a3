package com.bellelor.net.http;

import org.apache.commons.httpclient.HttpStatus;

/**
 * The text shown for a response code: the HTTP reason phrase, or the meaning of the program's
 * own codes (0 and below, and 299).
 */
public class ResponseCodeMessageFactory {

    protected ResponseCodeMessageFactory() {}

    /**
     * Never null: a code without a reason phrase gets the name of its class, e.g. "Client Error"
     * for 418, or "Unknown".
     */
    public static String getDefaultMessage(int code) {
        switch (code) {
        case 0: return "Not Checked";
        case -1: return "Server or Network Error";
        case -2: return "Cancelled";
        case -3: return "Unknown Scheme";
        case -4: return "Unsupported Scheme";
        case -5: return "Unnecessary Slashes";
        case -6: return "License Limit Exceeded";
        case -7: return "Malformed URL";
        case 299: return "Unknown";
        default:
            break;
        }
        String text = code > 0 ? HttpStatus.getStatusText(code) : null;
        if (text != null) {
            return text;
        }
        switch (code / 100) {
        case 1: return "Informational";
        case 2: return "Success";
        case 3: return "Redirection";
        case 4: return "Client Error";
        case 5: return "Server Error";
        default: return "Unknown";
        }
    }
}
