package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;

public class InternetDateCellRenderer extends DefaultTableCellRenderer {
    private static final Log LOG = Factory.getJCLog( InternetDateCellRenderer.class );

    private String zeroText = "Unknown";

    /**
     * Set's the value of a cell.
     * Converts Date to string with time (if date is 12 hours old or less)
     * or with date (if date is older than 12 hours).
     */
    protected void setValue( Object obj ) {
        LOG.trace( "setValue" );
        if ( obj instanceof Date ) {
            try {
                Date date = ( Date ) obj;
                // Only an exact time of 0 shows zeroText. A null zeroText turns this off.
                if ( zeroText != null && date.getTime() == 0 ) {
                    setText( zeroText );
                }
                else {
                    // Future dates give a negative delta and so always show the time only.
                    long deltaTime = System.currentTimeMillis() - date.getTime();
                    if ( LOG.isTraceEnabled() ) {
                        LOG.trace( "setValue deltaTime="+deltaTime+" minDateDelta="+minDateMilliDiff );
                    }
                    // Example: a 13-hour-old date has a delta of 46,800,000, which is above
                    // 43,200,000, so it shows as a date. A date exactly 12 hours old still shows
                    // the time.
                    if ( deltaTime > minDateMilliDiff ) {
                        // dateTimeFormat is a date-only MEDIUM format, so no time is shown here.
                        setText( dateTimeFormat.format( date ) );
                    }
                    else {
                        setText( timeFormat.format( date ) );
                    }
                }
                // Skips super.setValue. If an exception is thrown, control falls through to the
                // default rendering instead.
                return;
            }
            catch( Exception ex ) {
                LOG.warn( "setValue("+obj+")", ex );
            }
        }
        // Values that are not Dates, including null, use the default toString rendering.
        super.setValue( obj );
    }

    /**
     * Gets the text to display for date == 0
     * (See setZeroText)
     */
    public String getZeroText() {
        return zeroText;
    }

    /**
     * Sets the text to display for date == 0.
     * A null value means the normal date will be displayed.
     * A default of "Unknown" is provided.
     */
    public void setZeroText( String zeroText ) {
        this.zeroText = zeroText;
    }

    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private DateFormat dateTimeFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * 12*60*60*1000 = 43,200,000 ms, which fits in an int before widening.
     */
    private long minDateMilliDiff = 12*60*60*1000;  // 12 hours
}
