package com.bellelor.wrt.swing.diagnostics;

import com.bellelor.swing.list.editor.DefaultListCellEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Cell editor for the category's name.
 */
public class ErrorCategoryListCellEditor extends DefaultListCellEditor {
    /** Serial version id. */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public ErrorCategoryListCellEditor() {
        super(new JTextField());
        // This starting border is replaced each time editing begins.
        editorComponent.setBorder(createBorder(Color.BLACK));
    } // default constructor

    /**
     * Create the border to use for the cell editor.
     *
     * @param color The color of the border.
     *
     * @return The compound border for the editor.
     */
    private Border createBorder(final Color color) {
        // A 1-pixel line with 6 pixels of padding on the left and right. The line adds 2 pixels to
        // the preferred height.
        return BorderFactory.createCompoundBorder(
                                            BorderFactory.createLineBorder(color, 1),
                                            BorderFactory.createEmptyBorder(0, 6, 0, 6));
    } // create Border

    /**
     * Accessor for the preferred height of each cell.
     *
     * @return The cell height.
     */
    public int getPreferredHeight() {
        // This includes the border insets. CategoriesList uses it as the fixed row height.
        return editorComponent.getPreferredSize().height;
    } // get Preferred Height

    /**
     * Get the editing component, editing the category name for table models.
     *
     * @param list List to edit in.
     * @param value Value to assign to editor.
     * @param isSelected Is the list item selected?
     * @param index The list index.
     *
     * @return The list cell editor component.
     */
    @Override
    public Component getListCellEditorComponent(final JList list,
                                                Object value,
                                                final boolean isSelected,
                                                final int index) {
        // The border color follows the list's selection foreground each time an edit starts.
        editorComponent.setBorder(createBorder(list.getSelectionForeground()));
        // For table models only the name is put in the text field. Other values fall back to the
        // default editor.
        if (value instanceof ErrorTableModel) {
            super.delegate.setValue(((ErrorCategoryTableModel)value).getName());
            return editorComponent;
        } // if category table model

        return super.getListCellEditorComponent(list, value, isSelected, index);
    } // get List Cell Editor Component
}
