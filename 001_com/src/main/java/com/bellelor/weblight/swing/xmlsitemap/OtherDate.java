package com.bellelor.weblight.swing.xmlsitemap;

/**
 * Marker for the "Other" combo entry. Date's no-arg constructor gives it the current time.
 */
public class OtherDate extends java.util.Date {

    /** Creates a new instance of OtherDate */
    public OtherDate() {
    }
    
}
