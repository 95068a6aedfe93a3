package com.bellelor.wrt.swing.diagnostics;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * The errors of an {@link ErrorTableModel} grouped by URI: a summary row per URI, followed by
 * that URI's errors while it is expanded. A click on a summary row's disclosure icon collapses or
 * expands it. The selected row's error is the bound property "selectedError" (the summary row's
 * error for a summary row, null when nothing is selected), and cells with the same message as the
 * selection are highlighted. Errors can be dragged.
 *
 * @see ErrorTableTreeModel
 */
public class ErrorTableTree extends JTable {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_NAME_SELECTED_ERROR = "selectedError";

    public ErrorTableTree() {
        super();
        setModel(treeModel);
        setShowGrid(false);
        // The summary column goes first, narrow, and holds only the disclosure icon; a summary
        // row shows its URI in the description column.
        TableColumn toggleColumn = getColumnModel().getColumn(ErrorTableTreeModel.COLUMN_INDEX_SUMMARY);
        toggleColumn.setHeaderValue("");
        setColumnWidth(toggleColumn, 20, false);
        setColumnWidth(getColumnModel().getColumn(ErrorTableTreeModel.COLUMN_INDEX_LINE), 50, true);
        setColumnWidth(getColumnModel().getColumn(ErrorTableTreeModel.COLUMN_INDEX_COL), 40, true);
        setColumnWidth(getColumnModel().getColumn(ErrorTableTreeModel.COLUMN_INDEX_DESCRIPTION), 500, true);
        moveColumn(ErrorTableTreeModel.COLUMN_INDEX_SUMMARY, 0);
        ErrorTableCellRenderer renderer = new SummaryCellRenderer();
        for (int column = 0; column < getColumnCount(); column++) {
            getColumnModel().getColumn(column).setCellRenderer(renderer);
        }

        setTransferHandler(new ErrorTableTransferHandler());
        setDragEnabled(true);
        getSelectionModel().addListSelectionListener(new SelectionListener());
        addMouseListener(new ToggleListener());
    }

    private void setColumnWidth(TableColumn column, int width, boolean resizable) {
        column.setPreferredWidth(width);
        if (!resizable) {
            column.setMinWidth(width);
            column.setMaxWidth(width);
        }
    }

    /**
     * @param model The errors to show; null for none. In use it is an ErrorCategoryTableModel.
     */
    public void setErrorTableModel(ErrorTableModel model) {
        treeModel.setErrorTableModel(model);
    }

    public ErrorTableModel getErrorTableModel() {
        return treeModel.getErrorTableModel();
    }

    public boolean isSummaryRow(int row) {
        return treeModel.isSummaryRow(row);
    }

    /**
     * @return The error at the row, the summary error (URI and empty message) for a summary row,
     *         or null for a row out of range.
     */
    public SourceError getSourceError(int row) {
        return treeModel.getError(row);
    }

    private final ErrorTableTreeModel treeModel = new ErrorTableTreeModel();

    private SourceError selectedError;

    /**
     * Publishes the selected error and marks its message for the renderer.
     */
    private class SelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            HashSet<String> messages = new HashSet<String>();
            for (int row : getSelectedRows()) {
                if (!isSummaryRow(row)) {
                    SourceError error = getSourceError(row);
                    if (error != null) {
                        messages.add(error.getMessage());
                    }
                }
            }
            treeModel.setSelectedMessages(messages);
            repaint();

            SourceError oldError = selectedError;
            selectedError = getSourceError(getSelectedRow());
            firePropertyChange(PROPERTY_NAME_SELECTED_ERROR, oldError, selectedError);
        }
    }

    /**
     * A single click on a summary row's disclosure icon toggles the row.
     */
    private class ToggleListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 1)) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if (isSummaryRow(row) && (column >= 0)
                        && treeModel.isSummaryColumn(convertColumnIndexToModel(column))) {
                    treeModel.toggleRow(row);
                }
            }
        }
    }

    /**
     * Draws summary rows: the disclosure icon in the summary column, the URI in bold in the
     * description column, nothing in the line and character columns.
     */
    private class SummaryCellRenderer extends ErrorTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            int modelColumn = convertColumnIndexToModel(column);
            boolean isSummary = isSummaryRow(row);
            boolean isSummaryColumn = treeModel.isSummaryColumn(modelColumn);
            if (isSummary && (modelColumn == ErrorTableTreeModel.COLUMN_INDEX_DESCRIPTION)) {
                value = treeModel.getValueAt(row, ErrorTableTreeModel.COLUMN_INDEX_SUMMARY);
            } else if (isSummaryColumn) {
                value = null;
            }
            Component returns = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                    row, column);
            setIcon(isSummary && isSummaryColumn
                    ? UIManager.getIcon(treeModel.isExpanded(row) ? "Tree.expandedIcon" : "Tree.collapsedIcon")
                    : null);
            setFont(isSummary ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
            if (isSummary) {
                setToolTipText(getSourceError(row).getSystemId());
            }
            return returns;
        }
    }
}
