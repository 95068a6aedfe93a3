/*
 * Editable combo box for choosing a last-modified date. init fills its model with null (shown as
 * "Unknown"), the selected date, a second date and an OtherDate marker (shown as "Other"). One
 * LastModifiedFormatterFactory drives the list renderer, the formatted text editor's parsing and
 * display, and the day-or-second equality that keeps near-duplicate dates out of the model, so
 * setDateOnly changes all three together. A date typed into the editor is added to the model and
 * selected when the combo box reads the editor's item.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LastModifiedComboBox extends javax.swing.JComboBox {
    
        private static final Logger logger = Logger.getLogger(LastModifiedComboBox.class.getName());
    
    /** Creates a new instance of LastModifiedComboBox */
    public LastModifiedComboBox() {
        
        super();
        
        setEditable(true);
        
        setEditor(new DateComboBoxEditor());
        
        setRenderer(new DateListCellRenderer());
        
        // editor is already set here because field initializers run right after super(), before
        // the rest of the constructor.
        setPreferredSize(editor.getPreferredSize());
    }
    
    public void setDateOnly(boolean dateOnly) {
        formatterFactory.setDateOnly(dateOnly);
    }
    
    public boolean isDateOnly() {
        return formatterFactory.isDateOnly();
    }
    
    /**
     * Fills the model and selects selectedDate. For example, with selectedDate and otherDate on
     * different past days, an empty model becomes null, selectedDate, otherDate, OtherDate. A
     * model with one entry is not cleared, but ensureModelContains keeps null from being inserted
     * twice at index 0.
     */
    public void init(java.util.Date selectedDate, java.util.Date otherDate) {
        
        // Clean out default entries
        if ( getModel().getSize() > 1 ) {
            ((javax.swing.DefaultComboBoxModel)getModel()).removeAllElements();
        }
        
        // Default value is Unknown
        ensureModelContains(null);
        
        // Add selected date
        ensureModelContains(selectedDate);
        
        // OTHER date stored in session
        ensureModelContains(otherDate);
        
        // OTHER_DATE
        ensureModelContains(new OtherDate());
        
        // Selected date
        setSelectedItem(selectedDate);
        
    }
    
    /**
     * Adds a date only if no equal entry exists. Null counts as present only at index 0 and goes
     * there. Other dates are compared first with Date.equals and then with the formatter's rule; a
     * new date is appended at the end. In date-only mode, adding 15:30 when 10:00 of the same day
     * is listed adds nothing, but with dateOnly false the second-level comparison fails and 15:30
     * is appended.
     */
    private void ensureModelContains(java.util.Date date) {
        
        javax.swing.DefaultComboBoxModel    dateModel = (javax.swing.DefaultComboBoxModel)getModel();
        
        if ( date == null ) {
            if ( dateModel.getSize() <= 0 || dateModel.getElementAt(0) != null ) {
                dateModel.insertElementAt(null, 0);
            }
        }
        else {
            
            int     index = 0;
            boolean found = false;
            Object  element;
            
            while ( ! found && index < dateModel.getSize() ) {
                element = dateModel.getElementAt(index);
                
                if ( date.equals(element) ) {
                    found = true;
                }
                else if ( element instanceof Date ) {
                    java.util.Date  otherDate = (java.util.Date)element;
                    
                    if ( equals(date, otherDate) ) {
                        found = true;
                    }
                    else {
                        index += 1;
                    }
                }
                else {
                    index += 1;
                }
            }
            
            if ( ! found ) {
                dateModel.addElement(date);
            }
        }
    }
    
    /**
     * An overload, not an override of Object.equals; it compares at day or second precision
     * depending on the current date-only mode.
     */
    public boolean equals(Date d1, Date d2) {
        return formatterFactory.equals(d1, d2);
    }
    
    private LastModifiedFormatterFactory    formatterFactory = new LastModifiedFormatterFactory();
    
    /**
     * Declared after formatterFactory because this initializer uses it and field initializers run
     * in textual order.
     */
    private javax.swing.JFormattedTextField editor = new javax.swing.JFormattedTextField(formatterFactory);
    
    /**
     * Maps model entries to text: null to "Unknown", OtherDate to "Other", and other Dates through
     * the shared display formatter.
     */
    private class DateListCellRenderer extends javax.swing.DefaultListCellRenderer {
        
        public java.awt.Component getListCellRendererComponent(javax.swing.JList list, java.lang.Object value, int index, boolean isSelected, boolean cellHasFocus) {
            
            
            // OtherDate is tested before Date because it is itself a Date and would otherwise be
            // shown as a formatted date.
            if ( value == null )
                value = "Unknown";
            else if ( value instanceof OtherDate )
                value = "Other";
            else if ( value instanceof Date ) {
                try {
                    value = formatterFactory.getDisplayFormatter().valueToString(value);
                }
                catch (java.text.ParseException pe) {
                    logger.log(Level.WARNING, "Cannot format '" + value + "'", pe);
                }
            }
            
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
        
    }
    
    
    
    /**
     * Wraps the single shared formatted text field, so its typed text, committed value and action
     * listeners all belong to that field.
     */
    private class DateComboBoxEditor implements javax.swing.ComboBoxEditor {
        
        public java.awt.Component getEditorComponent() {
            
            // On focus loss valid text is committed and invalid text reverts to the last valid
            // value.
            editor.setFocusLostBehavior(javax.swing.JFormattedTextField.COMMIT_OR_REVERT);
            
            return editor;
        }
        
        /**
         * Dates and null go straight into the field; any other object is parsed from its text, and
         * if parsing fails the field keeps its previous value.
         */
        public void setItem(Object o) {
            
            if ( logger.isLoggable(Level.FINE) ) {
                logger.fine("setItem '" + o + "'");
            }
            
            if ( o instanceof Date || o == null ) {
                editor.setValue(o);
            }
            else {
                String  text = o.toString();
                
                try {
                    Date    date = (Date)formatterFactory.getEditFormatter().stringToValue(text);
                    
                    editor.setValue(date);
                }
                catch (java.text.ParseException pe) {
                    logger.log(Level.FINE, "Cannot parse date '" + text + "'", pe);
                }
            }
        }
        
        /**
         * Blank or all-space text yields null, which also selects the "Unknown" entry. Other text
         * is committed first; if it does not parse, the field's last committed value is used. The
         * resulting Date or null is added to the model and selected, so a typed date appears in
         * the dropdown.
         */
        public Object getItem() {
            Object  item;
            String  text = editor.getText();
            
            if ( text != null ) {
                text = text.trim();
            }
            
            if ( text != null && text.length() > 0 ) {
                
                try {
                    editor.commitEdit();
                }
                catch (java.text.ParseException ex) {
                    logger.log(Level.FINE, "Cannot parse date " + text, ex);
                }
                
                item = editor.getValue();
            }
            else {
                item = null;
            }
            
            if ( item instanceof Date || item == null ) {
                ensureModelContains((Date)item);
                
                getModel().setSelectedItem(item);
            }
            
            if ( logger.isLoggable(Level.FINE) ) {
                logger.fine("getItem text='" + text + "' item=" + item);
            }
            
            return item;
        }
        
        public void selectAll() {
            editor.selectAll();
        }
        
        public void addActionListener(java.awt.event.ActionListener l) {
            editor.addActionListener(l);
        }
        
        public void removeActionListener(java.awt.event.ActionListener l) {
            editor.removeActionListener(l);
        }
    }
}
