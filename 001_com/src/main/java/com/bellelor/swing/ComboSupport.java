package com.bellelor.swing;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.MutableComboBoxModel;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Static helpers for combo boxes whose choices and values are set by the program.
 */
public class ComboSupport {

    private ComboSupport() {
    }

    /**
     * Installs the document in the text component of the combo box's editor, for instance a
     * document which takes only digits. Editors without a text component are left alone.
     */
    public static void setDocument(JComboBox combo, Document doc) {
        Component editor = combo.getEditor().getEditorComponent();
        if (editor instanceof JTextComponent) {
            ((JTextComponent) editor).setDocument(doc);
        }
    }

    /**
     * Selects the value. Unlike <code>JComboBox.setSelectedItem</code> this also takes a value
     * which is not one of the choices, even while the combo box is not editable, so it shows once
     * the combo box is made editable. A null value clears the selection.
     */
    public static void setComboBoxValue(JComboBox combo, String value) {
        combo.getModel().setSelectedItem(value);
    }

    /**
     * Tells whether the value is one of the choices of the combo box.
     */
    public static boolean contains(JComboBox combo, Object value) {
        ComboBoxModel model = combo.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            Object element = model.getElementAt(i);
            if (value == null ? element == null : value.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the items the choices of the combo box: other choices are removed and missing items
     * added. Null items leave no choices. The selection may be cleared or moved to another choice
     * when the selected choice is removed.
     */
    public static void retain(JComboBox combo, Object[] items) {
        if (items == null) {
            items = new Object[0];
        }
        ComboBoxModel model = combo.getModel();
        if (!(model instanceof MutableComboBoxModel)) {
            combo.setModel(new DefaultComboBoxModel(items));
            return;
        }
        MutableComboBoxModel mutable = (MutableComboBoxModel) model;
        for (int i = mutable.getSize() - 1; i >= 0; i--) {
            if (indexOf(items, mutable.getElementAt(i)) < 0) {
                mutable.removeElementAt(i);
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (!contains(combo, items[i])) {
                mutable.insertElementAt(items[i], Math.min(i, mutable.getSize()));
            }
        }
    }

    private static int indexOf(Object[] items, Object value) {
        for (int i = 0; i < items.length; i++) {
            if (value == null ? items[i] == null : value.equals(items[i])) {
                return i;
            }
        }
        return -1;
    }
}
