package com.bellelor.swing.list.editor;

import java.awt.Component;

import javax.swing.CellEditor;
import javax.swing.JList;

/**
 * The list counterpart of <tt>TableCellEditor</tt>.
 *
 * @see EditableList
 */
public interface ListCellEditor extends CellEditor {

    /**
     * Prepare the editor for a list element.
     *
     * @param list The list being edited.
     * @param value The element's value.
     * @param isSelected Is the element selected?
     * @param index Index of the element.
     * @return The component that edits the value.
     */
    Component getListCellEditorComponent(JList list, Object value, boolean isSelected, int index);
}
