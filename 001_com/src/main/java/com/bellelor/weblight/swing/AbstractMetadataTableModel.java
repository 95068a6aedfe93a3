/*
 * Serves a Swing table with one row per Metadata object and seven fixed columns. Subclasses supply
 * the row count and the Metadata for each row; getValueAt calls the Metadata getter that matches
 * the column. Negative sizes and non-positive status codes come back as null, so the table shows
 * those cells blank. A null Metadata or an unknown column also yields null, and the unknown column
 * is logged.
 */
package com.bellelor.weblight.swing;

import com.nortedor.nortedor.Metadata;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * Basic table model to contain the metadata for the linkcheck report.
 */
public abstract class AbstractMetadataTableModel extends AbstractTableModel
{
    private static final Logger logger = Logger.getLogger(AbstractMetadataTableModel.class.getName());

// Column constants
    public final static String COLUMN_NAME_URI = "Resource";
    public final static String COLUMN_NAME_LAST_MODIFIED = "Modified";
    public final static String COLUMN_NAME_LAST_CHECKED = "Checked";
    public final static String COLUMN_NAME_SIZE = "Size";
    
    
    /**
     * Order must match the COLUMN_INDEX constants and the entries of columnClasses, since all
     * three are indexed by the same column number.
     */
    protected static String[] columnNames =
    {
        COLUMN_NAME_URI, COLUMN_NAME_LAST_MODIFIED, COLUMN_NAME_LAST_CHECKED,
        COLUMN_NAME_SIZE, "Type", "Status", "Message"
    };
    
    public final static int COLUMN_INDEX_URI = 0;
    public final static int COLUMN_INDEX_LAST_MODIFIED = 1;
    public final static int COLUMN_INDEX_LAST_CHECKED = 2;
    public final static int COLUMN_INDEX_SIZE = 3;
    public final static int COLUMN_INDEX_TYPE = 4;
    public final static int COLUMN_INDEX_STATUS = 5;
    public final static int COLUMN_INDEX_MESSAGE = 6;

    public String getColumnName(int columnIndex)
    {
        // Has no range check, so an index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        return columnNames[columnIndex];
    }

    /**
     * Its length, seven, is also the column count reported by getColumnCount.
     */
    protected static Class[] columnClasses =
    {
        String.class, Date.class, Date.class, Integer.class,
        String.class, Integer.class, String.class
    };

    public Class getColumnClass(int columnIndex)
    {
        return columnClasses[columnIndex];
    }

    /**
     * Get the number of rows of metadata in the report.
     */
    public abstract int getRowCount();
    /**
     * Get the actual metadata object.
     */
    protected abstract Metadata getMetadata(int rowIndex);

    public int getColumnCount()
    {
        return columnClasses.length;
    }
    
    /**
     * Return value is sometimes a String, a Date, a Long, an Integer or null.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object value;
        // A row without metadata yields null in every column.
        Metadata data = getMetadata(rowIndex);
        if (data != null)
        {
            switch (columnIndex)
            {
            case COLUMN_INDEX_URI :
                // The resource URL is shown as its external-form string.
                value = data.getURL().toExternalForm();
                break;
            case COLUMN_INDEX_LAST_MODIFIED :
                value = data.getLastModifiedDate();
                break;
            case COLUMN_INDEX_LAST_CHECKED :
                value = data.getLastRequestedDate();
                break;
            case COLUMN_INDEX_TYPE :
                value = data.getContentType();
                break;
            case COLUMN_INDEX_SIZE :
                {
                    // A negative length counts as unknown and gives null; for example -1 gives
                    // null, while 0 gives a Long of 0.
                    long contentLength = data.getContentLength();
                    if (contentLength >= 0)
                    {
                        value= new Long(contentLength);
                    }
                    else
                    {
                        value = null;
                    }
                }
                break;
            case COLUMN_INDEX_STATUS :
                {
                    int code = data.getResponseCode();
                    // Only positive codes are shown, so 200 gives the Integer 200, while 0 or a
                    // negative value gives null.
                    if (code > 0)
                    {
                        value = new Integer(code);
                    }
                    else
                    {
                        value = null;
                    }
                }
                break;
            case COLUMN_INDEX_MESSAGE :
                value = data.getResponseMessage();
                break;
            // Any index outside 0 to 6 logs a warning and yields null instead of throwing.
            default :
                value = null;
                logger.log(Level.WARNING, "Undefined column {0}", new Integer(columnIndex));
            }
        }
        else
        {
            value = null;
        }
        return value;
    }
}
