package com.bellelor.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a cell value as a hyperlink, underlined and in link colour, to show it can be clicked.
 * The table's mouse listener does what the click means.
 */
public class TableLinkRenderer extends DefaultTableCellRenderer {

    public TableLinkRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setFont(getFont().deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
        // A selected row keeps the selection colours so the text stays readable.
        if (!isSelected) {
            setForeground(LINK_COLOR);
        }
        return this;
    }

    private static final Color LINK_COLOR = new Color(0, 0, 238);
}
