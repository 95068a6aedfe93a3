package com.bellelor.swing.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a cell as an icon only: the text is always cleared and one of two icons is shown.
 */
public class BooleanIconCellRenderer extends DefaultTableCellRenderer {
    /**
     * Returns the Icon that the table cell renderer will show when the value of
     * the related table cell is set to <code>true</code>
     *
     * @return the Icon that the table cell renderer will show when the value of
     *         the related table cell is set to <code>true</code>
     */
    public Icon getTrueIcon() {
        return trueIcon;
    }

    /**
     * Sets the Icon that the table cell renderer will show when the value of
     * the related table cell is set to <code>true</code>
     *
     * @param trueIcon the Icon that the table cell renderer will show when the value of
     *                 the related table cell is set to <code>true</code>
     */
    public void setTrueIcon(Icon trueIcon) {
        Icon was = this.trueIcon;
        this.trueIcon = trueIcon;
        firePropertyChange("trueIcon", was, this.trueIcon);
    }

    /**
     * Returns the Icon that the table cell renderer will show when the value of
     * the related table cell is set to <code>false</code>
     *
     * @return the Icon that the table cell renderer will show when the value of
     *         the related table cell is set to <code>false</code>
     */
    public Icon getFalseIcon() {
        return falseIcon;
    }

    /**
     * Sets the Icon that the table cell renderer will show when the value of
     * the related table cell is set to <code>false</code>
     *
     * @param falseIcon the Icon that the table cell renderer will show when the value of
     *                  the related table cell is set to <code>false</code>
     */
    public void setFalseIcon(Icon falseIcon) {
        Icon was = this.falseIcon;
        this.falseIcon = falseIcon;
        firePropertyChange("falseIcon", was, this.falseIcon);
    }

    public BooleanIconCellRenderer() {
    }

    /**
     * Causes the superclass to render the table cell, and then provides an icon for
     * <code>Boolean</code> values (either the true or false icon, depending on the
     * value).
     *
     * @param table        the <code>JTable</code>
     * @param value        the value to assign to the cell at
     *                     <code>[row, column]</code>
     * @param isSelected   true if cell is selected
     * @param hasFocus     true if cell has focus
     * @param row          the row of the cell to render
     * @param column       the column of the cell to render
     * @return the default table cell renderer
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass sets the text from the value and applies selection and focus colours.
        // Only the colours are kept.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        setText("");

        // Anything other than Boolean.TRUE gets the false icon, including null and non-Boolean
        // values.
        if (Boolean.TRUE.equals(value)) {
            setIcon(trueIcon);
        } else {
            setIcon(falseIcon);
        }

        // The same component is returned for every cell, so the text and icon must be set on every
        // call. A null icon leaves the cell blank.
        return this;
    }

    private Icon trueIcon, falseIcon;
}
