package com.bellelor.swing.table;

import com.bellelor.log.Factory;

import java.text.Format;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;

/**
 * A <code>TableCellRenderer</code> which uses a <code>java.text.Format</code>
 * to render the value.
 *
 * If there is no <code>Format</code> instance set, or an exception occurs
 * during its use, the <code>DefaultTableCellRenderer</code> will be used to
 * render the value.
 *
 */
public class FormatTableCellRenderer extends DefaultTableCellRenderer {
    private static final Log LOG = Factory.getJCLog(FormatTableCellRenderer.class);

    public FormatTableCellRenderer() {
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * Called by the superclass for every cell.
     */
    protected void setValue(Object obj) {
        boolean formatted = false;
        
        if (format != null) {
            try {
                // The guard avoids building the message string when tracing is off.
                if (LOG.isTraceEnabled())
                    LOG.trace("formatting " + obj + " using " + format);

                // Null is never handed to the Format; nullValue, "" by default, is shown instead.
                if (obj != null) {
                    setText(format.format(obj));
                } else {
                    setText(getNullValue());
                }

                formatted = true;
            } catch (Exception ex) {
                // Any failure, such as IllegalArgumentException for a type the Format does not
                // handle, is logged. The cell then falls back to the superclass text.
                LOG.warn("setValue " + obj, ex);
            }
        }
        
        if (!formatted)
            super.setValue(obj);
    }

    private String nullValue = "";

    public String getNullValue() {
        return nullValue;
    }

    public void setNullValue(String nullValue) {
        this.nullValue = nullValue;
    }
    
    private Format format;
}
