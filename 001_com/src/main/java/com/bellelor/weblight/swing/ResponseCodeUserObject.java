/*
 * Wraps an HTTP response code as a tree node user object, labelled with the code's default message
 * and compared by the numeric code.
 */
package com.bellelor.weblight.swing;

import com.bellelor.net.http.ResponseCodeMessageFactory;

import java.io.Serializable;

/**
 * Keep track of http response codes as user objects of tree nodes.
 */
public class ResponseCodeUserObject implements Serializable, Comparable {
    private int responseCode = 0;

    public ResponseCodeUserObject(int responseCode) {
        this();
        this.responseCode = responseCode;
    }

    protected ResponseCodeUserObject() {
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String toString() {
        return ResponseCodeMessageFactory.getDefaultMessage(responseCode);
    }

    // comparable
    public int compareTo(Object obj) {
        // A non-null argument of another type throws ClassCastException from this cast.
        return compareTo((ResponseCodeUserObject)obj);
    }

    public int compareTo(ResponseCodeUserObject other) {
        if (other != null) {
            int otherCode = other.getResponseCode();
            return responseCode < otherCode
                    ? -1
                    : responseCode == otherCode ? 0 : 1;
        }
        // A null argument sorts after this object.
        return -1;
    }

    public boolean equals(Object other) {
        // Requires the exact same class, so a subclass never equals a base instance with the same
        // code.
        return other != null
                && getClass().equals(other.getClass())
                && responseCode == ((ResponseCodeUserObject)other).getResponseCode();
    }

    public int hashCode() {
        return responseCode;
    }
}
