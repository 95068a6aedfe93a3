/*
 * Serves a three-column table of line number, character number and long message over a
 * SortedListModel of SourceError kept in SourceErrorComparator order, so row i is the i-th error
 * in that order. ListModelListenerAdapter turns list changes into table events; it is attached to
 * the list when the first table listener registers and detached when the last one leaves. A set of
 * selected messages is kept separately, and changing it fires message-column cell updates for rows
 * whose selection state flipped.
 */
package com.bellelor.wrt.swing.diagnostics;

import com.bellelor.swing.list.SortedListModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table listing of errors.
 *
 */
public class ErrorTableModel extends AbstractTableModel implements SourceErrorModel {

    private static final Logger logger = Logger.getLogger(ErrorTableModel.class.getName());

    public static final int COLUMN_LINE_NUMBER = 0;
    public static final int COLUMN_CHARACTER_NUMBER = 1;
    public static final int COLUMN_MESSAGE = 2;
    public static final String COLUMN_ID_LINE_NUMBER = "lineNumber"; //$NON-NLS-1$
    public static final String COLUMN_ID_CHARACTER_NUMBER = "characterNumber"; //$NON-NLS-1$
    public static final String COLUMN_ID_MESSAGE = "message"; //$NON-NLS-1$
    /**
     * Column ids double as column names, and their positions match the COLUMN_ constants.
     */
    private static String[] COLUMN_IDS = {
        COLUMN_ID_LINE_NUMBER,
        COLUMN_ID_CHARACTER_NUMBER,
        COLUMN_ID_MESSAGE
    };

    public ErrorTableModel() {
    }

    public int findColumn(String columnName) {
        // Unknown names give -1.
        return Arrays.asList(COLUMN_IDS).indexOf(columnName);
    }

    public String getColumnName(int column) {
        return ((column >= 0) && (column < COLUMN_IDS.length))
                ? COLUMN_IDS[column] : null;
    }

    @Override
    public int getRowCount() {
        return errorList != null ? errorList.size() : 0;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_IDS.length;
    }

    public void addError(SourceError error) {
        //
        // File may try to add a duplicate error
        //
        if (!errorList.add(error) && logger.isLoggable(Level.FINE)) {
            logger.fine("Duplicate source error " + error);
        }
    }

    public void removeAll(Collection<SourceError> errors) {
        errorList.removeAll(errors);
    }

    public void addAll(Collection<SourceError> errors) {
        errorList.addAll(errors);
    }

    public void setErrors(Collection<SourceError> errors) {
        // Rather than clearing, drops the errors not in the new collection and adds the missing
        // ones, so errors in both stay in the list.
        errorList.retainAll(errors);
        for (SourceError error : errors) {
            if (!errorList.contains(error)) {
                errorList.add(error);
            }
        }
    }

    private SourceErrorComparator sourceErrorComparator = SourceErrorComparator.getSourceErrorComparator();
    /**
     * The list keeps errors ordered by the comparator, and row indexes are list indexes.
     */
    private SortedListModel<SourceError> errorList = new SortedListModel<SourceError>(
            sourceErrorComparator);

    @Override
    public Class getColumnClass(int column) {
        if (column == COLUMN_MESSAGE) {
            return String.class;
        }
        // The line and character columns, and any other index, report Integer.
        return Integer.class;
    }

    public Collection<SourceError> getErrors() {
        // A read-only view: callers see later changes to the list but cannot modify it.
        return Collections.unmodifiableList(errorList);
    }

    public SourceError getError(int rowIndex) {
        if (isInRange(errorList, rowIndex)) {
            return errorList.get(rowIndex);
        }
        return null;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Out-of-range columns and rows both yield null, logged at FINE.
        if ((columnIndex < 0) || (columnIndex >= getColumnCount())) {
            logger.fine("column out of range " + columnIndex);
            return null;
        }
        SourceError row = getError(rowIndex);

        if (row != null) {
            switch (columnIndex) {
                case COLUMN_LINE_NUMBER:
                    return row.getLineNumber();
                case COLUMN_CHARACTER_NUMBER:
                    return row.getCharacterNumber();
                case COLUMN_MESSAGE:
                    return row.getLongMessage();
                default:
                    logger.fine("Unrecognized column (" + columnIndex + ")");
            }
        } else {
            logger.fine("Empty row (" + row + ")");
        }
        return null;
    }

    public void clear() {
        int count = errorList.size();
        // An empty list is left untouched, so no clear is issued.
        if (count > 0) {
            errorList.clear();
        }
    }

    public TableColumnModel createColumnModel() {
        // Identifiers and model indexes tie each column to the constants above, and column
        // selection is turned off.
        DefaultTableColumnModel returns = new DefaultTableColumnModel();
        returns.addColumn(createLineColumn());
        returns.addColumn(createCharColumn());
        returns.addColumn(createMessageColumn());
        returns.setColumnSelectionAllowed(false);
        return returns;
    }

    private TableColumn createLineColumn() {
        TableColumn returns = new TableColumn();
        returns.setHeaderValue("Line");
        returns.setIdentifier(COLUMN_ID_LINE_NUMBER);
        returns.setModelIndex(COLUMN_LINE_NUMBER);
        return returns;
    }

    private TableColumn createCharColumn() {
        TableColumn returns = new TableColumn();
        returns.setHeaderValue("Char");
        returns.setIdentifier(COLUMN_ID_CHARACTER_NUMBER);
        returns.setModelIndex(COLUMN_CHARACTER_NUMBER);
        return returns;
    }

    private TableColumn createMessageColumn() {
        TableColumn returns = new TableColumn();
        returns.setHeaderValue("Message");
        returns.setIdentifier(COLUMN_ID_MESSAGE);
        returns.setModelIndex(COLUMN_MESSAGE);
        return returns;
    }
    //
    //  Selections
    //

    protected boolean isInRange(Object[] array, int index) {
        return (array != null) && (index >= 0) && (index < array.length);
    }

    protected boolean isInRange(Collection array, int index) {
        return (array != null) && (index >= 0) && (index < array.size());
    }

    /**
     * Returns null for out-of-range rows, and setSelectedIndexes can add that null to the
     * selection.
     */
    private String getMessage(int index) {
        SourceError error = getError(index);
        if (error != null) {
            return error.getMessage();
        }
        return null;
    }
    private Set<String> selectedMessages = new HashSet<String>();

    /**
     * The incoming set is copied, so later changes by the caller do not alter the selection.
     * Example: changing from {A} to {B} fires updates only for rows whose message is A or B.
     */
    public void setSelectedMessages(Set<String> messages) {
        Set<String> wasSelected = selectedMessages;
        selectedMessages = new HashSet<String>(messages.size());
        selectedMessages.addAll(messages);

        //
        //  Modify rows with changed selection
        //
        for (int row = 0; row < getRowCount(); row++) {
            String desc = getMessage(row);
            if (messages.contains(desc)) {
                if (!wasSelected.contains(desc)) {
                    fireTableCellUpdated(row, COLUMN_MESSAGE);
                }
            } else if (wasSelected.contains(desc)) {
                fireTableCellUpdated(row, COLUMN_MESSAGE);
            }
        }
    }

    /**
     * Sorts the caller's array in place before reading it; a null array gives an empty selection.
     */
    public void setSelectedIndexes(int[] indexes) {
        HashSet<String> messages = new HashSet<String>();

        if (indexes != null) {
            Arrays.sort(indexes);
            for (int indexesIndex = 0; indexesIndex < (indexes).length; indexesIndex++) {
                messages.add(getMessage(indexes[indexesIndex]));
            }
        }
        setSelectedMessages(messages);
    }

    public boolean isSelectedMessage(Object value) {
        if (logger.isLoggable(Level.FINER)) {
            logger.fine("isSelectedMessage(" + value + ")");
        }
        return selectedMessages.contains(value);
    }

    /**
     * Unlike the one-argument form, this ignores selectedMessages and is true only on the message
     * column when value equals the row's own message.
     */
    public boolean isSelectedMessage(Object value, int row, int column) {
        if (COLUMN_MESSAGE == column) {
            SourceError error = getError(row);
            return (error != null) && error.getMessage().equals(value);
        }
        return false;
    }
    private static final long serialVersionUID = 2L;
    private ListModelListenerAdapter listModelListenerAdapter;

    @Override
    public void addTableModelListener(TableModelListener l) {
        // The adapter is attached lazily, so the list fires into this model only while a table
        // listener is registered.
        if (listModelListenerAdapter == null) {
            listModelListenerAdapter = new ListModelListenerAdapter();
            errorList.addListDataListener(listModelListenerAdapter);
        }
        super.addTableModelListener(l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        super.removeTableModelListener(l);
        Object[] listeners = getTableModelListeners();
        // Once the last listener leaves, the adapter is detached and cleared so the next add
        // attaches a fresh one.
        if ((listeners == null) || (listeners.length == 0)) {
            errorList.removeListDataListener(listModelListenerAdapter);
            listModelListenerAdapter = null;
        }
    }

    /**
     * Row indexes equal list indexes, so list intervals pass straight through as row ranges, and a
     * contents change becomes a full data-changed event.
     */
    private class ListModelListenerAdapter implements ListDataListener {

        @Override
        public void intervalAdded(ListDataEvent e) {
            fireTableRowsInserted(e.getIndex0(), e.getIndex1());
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            fireTableDataChanged();
        }
    }
}
