/*
 * Renders error table cells with padding, a tooltip holding the row's long message, and a
 * background that marks selected rows and cells the model reports as a selected message. It works
 * only with SourceErrorModel tables and prints a notice for any other model.
 */
package com.bellelor.wrt.swing.diagnostics;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class ErrorTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * A cache shared by all renderers and keyed by the selection color's ARGB value, so the
     * translucent variant is built once per color.
     */
    private static HashMap<Integer, Color> bgColorMap = new HashMap<Integer, Color>();

    private Color getSelectedMessageBackground(JTable table) {
        Color color = table.getSelectionBackground();
        Color returns = bgColorMap.get(color.getRGB());
        if (returns == null) {
            // Keeps the same RGB with a quarter of the alpha; an opaque selection color (alpha
            // 255) gives alpha 63.
            returns = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 4);
            bgColorMap.put(color.getRGB(), returns);
        }
        return returns;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        TableModel model = table.getModel();
        Component returns = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (model instanceof SourceErrorModel) {
            SourceErrorModel errorModel = (SourceErrorModel) model;

            if (isSelected) {
                setBackground(table.getSelectionBackground());
            } else if (errorModel.isSelectedMessage(value, row, table.convertColumnIndexToModel(column))) {
                setBackground(getSelectedMessageBackground(table));
            } else {
                setBackground(table.getBackground());
            }

            SourceError error = errorModel.getError(row);
            if (error != null) {
                ((JComponent) returns).setToolTipText(error.getLongMessage());
            } else {
                System.err.println("No row " + row);
            }
        } else {
            System.err.println(getClass().getName() + " unsupported model "
                    + ((model != null) ? model.getClass().getName() : "null")
                    + " expected " + ErrorTableModel.class.getName());
        }

        try {
            ((JComponent) returns).setBorder(paddingBorder);
        } catch (Throwable thrown) {
            System.err.println(getClass().getName() + " cannot set border");
            thrown.printStackTrace(System.err);
        }

        return returns;
    }
    /**
     * Adds one pixel of padding above and below each cell and six on each side.
     */
    private static Border paddingBorder = BorderFactory.createEmptyBorder(1, 6, 1, 6);
}
