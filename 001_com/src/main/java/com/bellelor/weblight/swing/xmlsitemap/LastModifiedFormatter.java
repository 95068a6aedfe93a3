/*
 * DateFormatter that switches between a short date format and a short date with medium time format
 * through setDateOnly, which defaults to date-only, and compares dates at day or second precision
 * to match. Before each parse or format it sets the format's time zone to the current JVM default,
 * so a later change of default zone is picked up. Blank text parses to null, while null and
 * Strings format to themselves.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import com.bellelor.util.DateUtilities;

import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LastModifiedFormatter extends javax.swing.text.DateFormatter {
     
     private static final Logger logger = Logger.getLogger(LastModifiedFormatter.class.getName());
    
    /** Creates a new instance of LastModifiedFormatter */
    public LastModifiedFormatter() {
        super(getDateFormat(true));
    }
    
    /**
     * Starts true to match the date-only format passed to super in the constructor.
     */
    private boolean dateOnly = true;
    
    public void setDateOnly(boolean dateOnly) {
        this.dateOnly = dateOnly;
        
        updateDateFormat();
    }
    
    public boolean isDateOnly() {
        return dateOnly;
    }
    
    /**
     * Day or second precision follows the current mode, so two values from the same day compare
     * equal only in date-only mode.
     */
    public boolean equals(Date d1, Date d2) {
        
        boolean returns;
        
        if ( isDateOnly() ) {
            returns = DateUtilities.isSameDay(d1, d2);
        }
        else {
            returns = DateUtilities.isSameSecond(d1, d2);
        }
        
        return returns;
    }
    
    private void updateDateFormat() {
        setFormat(getDateFormat(dateOnly));
    }
    
    /**
     * Static so the constructor can use it in its super call, before instance fields are set.
     */
    protected static java.text.DateFormat getDateFormat(boolean dateOnly) {
        
        java.text.DateFormat    dateFormat;
        
        if ( dateOnly ) {
            dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        }
        else {
            dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM);
        }
        
        dateFormat.setTimeZone(TimeZone.getDefault());
        
        return dateFormat;
    }
    
    /**
     * Any failure, such as a format that is not a DateFormat, is logged and the format's current
     * zone is left in place.
     */
    private void updateTimeZone() {
        try {
            ((java.text.DateFormat)getFormat()).setTimeZone(TimeZone.getDefault());
        }
        catch (Throwable thrown) {
            logger.log(Level.WARNING, "Cannot set timezone to " + TimeZone.getDefault(), thrown);
        }
    }
    
    /**
     * Trimming means text of only spaces returns null instead of raising a ParseException.
     */
    public Object stringToValue(String value) throws java.text.ParseException {
        
        updateTimeZone();
        
        if ( value != null ) {
            value = value.trim();
        }
        
        if ( value != null && value.length() > 0 ) {
            return super.stringToValue(value);
        }
        else {
            return null;
        }
    }
    
    /**
     * Strings are returned unchanged rather than formatted, and null stays null.
     */
    public String valueToString(Object value) throws java.text.ParseException {
        
        updateTimeZone();
        
        if ( value == null || value instanceof String )
            return (String)value;
        else
            return super.valueToString(value);
    }
    
}
