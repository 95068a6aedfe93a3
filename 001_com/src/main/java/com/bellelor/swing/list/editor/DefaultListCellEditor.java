package com.bellelor.swing.list.editor;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * A text field list cell editor, on the <tt>DefaultCellEditor</tt> that tables use: editing
 * starts on a double click and Enter stops it.
 */
public class DefaultListCellEditor extends DefaultCellEditor implements ListCellEditor {

    private static final long serialVersionUID = 1L;

    public DefaultListCellEditor(JTextField textField) {
        super(textField);
    }

    public Component getListCellEditorComponent(JList list, Object value, boolean isSelected, int index) {
        delegate.setValue(value);
        return editorComponent;
    }
}
