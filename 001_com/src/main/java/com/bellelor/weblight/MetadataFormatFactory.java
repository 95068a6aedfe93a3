/*
 * Supplies the number format that MetadataFormat uses for sizes: grouped whole numbers with the
 * pattern "#,##0", left blank for anything that is not positive. It also provides a shared
 * FieldPosition for the integer field.
 */
package com.bellelor.weblight;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;

/**
 * Local formatting style
 */
public class MetadataFormatFactory 
{
    public static NumberFormat createSizeFormat()
    {
        DecimalFormat returns =
            new OmitZeroDecimalFormat( "#,##0");
        return returns;
    }

    public final static FieldPosition INTEGER_FIELD_POSITION =
        new FieldPosition( NumberFormat.INTEGER_FIELD);
        
    /**
     * Unconventional number format with blanks in place of zero or
     * negative values.
     */
    public static class OmitZeroDecimalFormat
        extends DecimalFormat
    {
        public OmitZeroDecimalFormat( String pattern)
        {
            super( pattern);
        }        
        public StringBuffer format( long number, 
            StringBuffer stringBuffer, 
            FieldPosition fieldPosition)
        {
            // A length of 0, or a negative unknown value, adds nothing and returns the buffer as
            // given. Otherwise, with comma grouping, 1234567 is appended as 1,234,567.
            if (number <= 0)
            {
                return stringBuffer;
            }
            else
            {
                StringBuffer retValue = 
                    super.format( number, stringBuffer, fieldPosition);
                return retValue;
            }
        }
        public StringBuffer format( double number, 
            StringBuffer stringBuffer, 
            FieldPosition fieldPosition)
        {
            // The double overload applies the same rule, so 0.0 or -1.5 also leave the buffer
            // unchanged.
            if (number <= 0)
            {
                return stringBuffer;
            }
            else
            {
                StringBuffer retValue =
                    super.format( number, stringBuffer, fieldPosition);
                return retValue;
            }
        }
    }    
                
    protected MetadataFormatFactory()
    {
    }

}
