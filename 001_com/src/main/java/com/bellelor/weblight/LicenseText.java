package com.bellelor.weblight;

import com.bellelor.net.http.HttpDateFormatFactory;
import com.nortedor.nortedor.Metadata;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseText
{
    private static final Logger logger = 
        Logger.getLogger( LicenseText.class.getName());
    
    /**
     * Uninstantiable
     */
    protected LicenseText()
    {
    }

    /**
     * Well-known license property names.
     */
    public static class PropertyNames
    {
        /** Name of registered user */
        public static final String LICENSED_TO = "licensed-to";
        
        /** Purchase serial number */
        public static final String SERIAL_NUMBER = "serial-no";
        
        /** 
         * Date that this license expires.
         */
        public static final String EXPIRES = "expires";
        
        /**
         * Resource limit of this license.
         */
        public static final String URL_LIMIT = "url-limit";
        
        /**
         * License version.
         */
        public static final String VERSION = "version";
        
        /**
         * Error message, if license invalid, otherwise null.
         */
        public static final String ERROR = "status";
    }
    
    /**
     * Get the appropriate user text string according to the given user and 
     * serial number.
     * @return The appropriate user text string according to the given user and 
     * serial number.
     */
    public static String getLicenseText()
    {
        // Reads the license properties supplied by Metadata.
        return getLicenseText( Metadata.getLicenseProperties());
    }
    
    /**
     * Get the date that the license expires, or null if it never expires.
     * @param licenseProperties Source of info.
     * @return the date that the license expires, or null if it never expires.
     *
     * @throws ParseException if the date is not in a recognizable format. 
     */
    public static Date getExpiresDate( Properties licenseProperties)
        throws ParseException
    {
        String expires = 
            licenseProperties.getProperty( PropertyNames.EXPIRES);
        // A missing expires property means the license never expires, and the result is null.
        if (expires != null)
        {
            return HttpDateFormatFactory.parse( expires);
        }
        return null;
    }
    
    /**
     * Return the license text described by the given license properties.
     * @param lp License properties.
     * @return The license text described by the given license properties.
     */
    public static String getLicenseText( Properties lp)
    {
        StringBuffer text = new StringBuffer();
        String errorMessage = lp.getProperty( PropertyNames.ERROR);
        if (errorMessage != null)
        {
            text.append( errorMessage);
            // An error message comes first, set off from the details by a blank line.
            text.append( "\n\n");
        }
        String version = lp.getProperty( PropertyNames.VERSION);
        if (version != null)
        {
            text.append( "License Version ").append( version).append( "\n");
        }
        String to = 
            lp.getProperty( PropertyNames.LICENSED_TO);
        // A missing licensed-to, or one equal ignoring case to the fixed address shown, is
        // reported as unregistered with no serial number.
        if (to == null || "support@vendor.example".equalsIgnoreCase( to))
        {
            text.append( "Unregistered\n");
        }
        else
        {
            text.append( "Registered to: ").append( to).append( "\n");
            text.append( "Serial Number: ");
            text.append( lp.getProperty( PropertyNames.SERIAL_NUMBER)).
                append( "\n");
        }
        to = 
            lp.getProperty( PropertyNames.EXPIRES);
        boolean isExpired;
        if (to != null)
        {
            // Starts as expired, so a date that fails to parse or parses to null is treated as
            // expired.
            isExpired = true;
            try
            {
                Date date = HttpDateFormatFactory.parse( to);
                if (date != null)
                {
                    // Shown in the locale's short date style.
                    to = 
                        DateFormat.getDateInstance( 
                            DateFormat.SHORT).format( date);
                    isExpired =   
                        date.getTime() < System.currentTimeMillis();
                }
            }
            catch (ParseException ex)
            {
                logger.log( Level.SEVERE, null, ex);
                // The raw text is kept with a trailing " ?" to mark it unparsed.
                to = to + " ?";
            }
            text.append( isExpired ? "Expired: " : "Expires: ").append( to).append( "\n");
        }
        else 
        {
            isExpired = false;
        }
        String limit;
        if (!isExpired)
        {
            limit = 
                lp.getProperty( PropertyNames.URL_LIMIT);
        }
        else
        {
            // An expired license reports this fixed limit in place of url-limit.
            limit = Long.toString( 10L);
        }
        // An empty url-limit is reported the same as a missing one.
        if (limit != null && limit.length() > 0)
        {
            text.append( "Resource Limit: ").append( limit);
        }
        else
        {
            text.append( "No Resource Limit\n");
        }
        return text.toString();
    }

}
