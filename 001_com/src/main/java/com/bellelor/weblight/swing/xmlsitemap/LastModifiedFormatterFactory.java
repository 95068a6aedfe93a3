/*
 * Formatter factory that uses one LastModifiedFormatter for both display and editing, so the
 * date-only mode and the date-equality rule always match between the two.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import java.util.Date;

public class LastModifiedFormatterFactory extends javax.swing.text.DefaultFormatterFactory {
    
    public LastModifiedFormatterFactory() {
        
        setDisplayFormatter(lastModifiedFormatter);
        setEditFormatter(lastModifiedFormatter);
    }
    
    public boolean equals(Date d1, Date d2) {
        return lastModifiedFormatter.equals(d1, d2);
    }
    
    public void setDateOnly(boolean dateOnly) {
        lastModifiedFormatter.setDateOnly(dateOnly);
    }
    
    public boolean isDateOnly() {
        return lastModifiedFormatter.isDateOnly();
    }
    
    /**
     * Field initializers run before the constructor body, so this formatter exists when the
     * constructor registers it.
     */
    private LastModifiedFormatter lastModifiedFormatter = new LastModifiedFormatter();
    
}
