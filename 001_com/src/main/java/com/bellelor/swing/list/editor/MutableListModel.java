package com.bellelor.swing.list.editor;

import javax.swing.ListModel;

/**
 * A list model whose elements can be edited in place, as a table model's cells can.
 *
 * @see EditableList
 */
public interface MutableListModel extends ListModel {

    /**
     * @param index Index of the element.
     * @return true if the element at index may be edited.
     */
    boolean isCellEditable(int index);

    /**
     * Store an edited value.
     *
     * @param value The editor's value.
     * @param index Index of the element.
     */
    void setValueAt(Object value, int index);
}
