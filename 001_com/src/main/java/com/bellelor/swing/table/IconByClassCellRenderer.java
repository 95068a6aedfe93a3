/*
 * Shows each table cell's text as the default renderer does, and sets an icon chosen by the exact
 * runtime class of the cell value, using the default icon when no icon is mapped for that class.
 */
package com.bellelor.swing.table;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class IconByClassCellRenderer extends DefaultTableCellRenderer {

    /**
     * @see TableCellRenderer#getTableCellRendererComponent
     */
    public Component getTableCellRendererComponent(JTable jTable,
            Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component retValue;

        retValue = super.getTableCellRendererComponent(jTable, value, isSelected,
                hasFocus, row, column);

        // Both a map miss and an unset default icon leave the cell with a null icon, clearing any
        // icon from the previous cell.
        setIcon(getIconForValue(value));

        return retValue;
    }

    protected Icon getIconForValue(Object value) {
        Class valueClass;
        Icon returns;

        if (value == null) {
            valueClass = null;
        } else {
            valueClass = value.getClass();
        }

        // The lookup matches only the exact class. An Integer value finds an Integer key but not a
        // Number key. A null value looks up the null key, which HashMap allows.
        returns = (Icon) iconByClass.get(valueClass);

        if (returns == null) {
            returns = defaultIcon;
        }

        return returns;
    }

    public Icon getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(Icon defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    public void setIconForClass(Class forClass, Icon icon) {
        // A null icon removes the mapping instead of storing null, so that class falls back to the
        // default icon.
        if (icon != null) {
            iconByClass.put(forClass, icon);
        } else {
            iconByClass.remove(forClass);
        }
    }

    private Map iconByClass = new HashMap();
    private Icon defaultIcon = null;
}
