/*
 * Renders table cells that hold a Date through its own LastModifiedFormatterFactory's display
 * formatter, in date-only or date-and-time form as set by setDateOnly; other values render
 * unchanged.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LastModifiedCellRenderer extends javax.swing.table.DefaultTableCellRenderer   {
    
    public void setDateOnly(boolean dateOnly) {
        formatterFactory.setDateOnly(dateOnly);
    }
    
    public boolean isDateOnly() {
        return formatterFactory.isDateOnly();
    }
    
    private LastModifiedFormatterFactory formatterFactory = new LastModifiedFormatterFactory();
    
    /**
     * When formatting fails, the warning is logged and the Date itself goes to the default
     * renderer, which shows its toString.
     */
    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, java.lang.Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        
        if ( value instanceof Date ) {
            try {
                value = formatterFactory.getDisplayFormatter().valueToString(value);
            }
            catch (java.text.ParseException pe) {
                logger.log(Level.WARNING, "Cannot format '" + value + "'", pe);
            }
        }
        
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
    
    private static final Logger logger = Logger.getLogger(LastModifiedCellRenderer.class.getName());
    
}
