/*
 * Renders Metadata as one tab-separated line, and getHeader gives the column titles in the same
 * order that format writes the fields. Sizes go through the factory's number format, which leaves
 * zero or negative lengths blank. Dates use a long locale date format and are left blank when not
 * positive, so every line keeps seven columns even when values are missing.
 */
package com.bellelor.weblight;

import com.nortedor.nortedor.Metadata;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Date;

public class MetadataFormat
{

    private NumberFormat sizeFormat;
    
    public MetadataFormat()
    {
        sizeFormat = MetadataFormatFactory.createSizeFormat();
        dateFormat = DateFormat.getDateInstance( DateFormat.LONG);
    }
    
    public String getHeader()
    {
        StringBuffer line = new StringBuffer();
        line.append( "URL");
        line.append( "\t").append( "Content Type");
        line.append( "\t").append( "Response Code");
        line.append( "\t").append( "Response Message");
        line.append( "\t").append( "Content Length");
        line.append( "\t").append( "Last Modified");
        line.append( "\t").append( "Last Checked");
        return line.toString();
    }
    
    public void format( Metadata data, StringBuffer line)
    {
        line.append( data.getURL());
        line.append( "\t").append( data.getContentType());
        line.append( "\t").append( String.valueOf( data.getResponseCode()));
        // A null content type or message is appended by StringBuffer as the text "null".
        line.append( "\t").append( data.getResponseMessage());
        line.append( "\t");
        sizeFormat.format( 
            data.getContentLength(), 
            line, 
            MetadataFormatFactory.INTEGER_FIELD_POSITION);
        line.append( "\t");
        formatDateInMillis( data.getLastModified(), line);
        line.append( "\t");
        formatDateInMillis( data.getLastRequested(), line);
    }
        
    private FieldPosition datePosition = new FieldPosition( DateFormat.DATE_FIELD);
    private DateFormat dateFormat;
        
    protected void formatDateInMillis( long dateInMillis, StringBuffer buffer)
    {
        // Zero or a negative value means no date was recorded. The field stays empty, but the tabs
        // written around it keep the column count.
        if (dateInMillis > 0)
        {
            Date date = new Date( dateInMillis);
            dateFormat.format( date, buffer, datePosition);
        }
    }
}
