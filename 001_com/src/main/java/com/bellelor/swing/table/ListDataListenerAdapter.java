package com.bellelor.swing.table;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * Passes the events of a list model on to a table model which shows one row per list element:
 * added, removed and changed list elements become inserted, deleted and updated rows.
 */
public class ListDataListenerAdapter implements ListDataListener {

    public ListDataListenerAdapter(AbstractTableModel model) {
        this.model = model;
    }

    public void intervalAdded(ListDataEvent e) {
        model.fireTableRowsInserted(e.getIndex0(), e.getIndex1());
    }

    public void intervalRemoved(ListDataEvent e) {
        model.fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
    }

    /**
     * A change without an index range (index -1) refreshes the whole table.
     */
    public void contentsChanged(ListDataEvent e) {
        if (e.getIndex0() < 0 || e.getIndex1() < 0) {
            model.fireTableDataChanged();
        } else {
            model.fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
        }
    }

    private AbstractTableModel model;
}
