package com.bellelor.swing.list.editor;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ListModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * A list whose elements can be edited in place, the way a table's cells are: the editor
 * component is laid over the element's cell. Editing needs a {@link ListCellEditor} and a
 * {@link MutableListModel}; a stopped edit is stored with
 * {@link MutableListModel#setValueAt(Object, int)}, a cancelled one (Escape) is dropped.
 */
public class EditableList extends JList {

    private static final long serialVersionUID = 1L;

    private static final String CANCEL_ACTION_KEY = "cancelListCellEditing";

    public EditableList() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                Rectangle bounds = (index >= 0) ? getCellBounds(index, index) : null;
                if ((bounds != null) && bounds.contains(e.getPoint())) {
                    editCellAt(index, e);
                }
            }
        });
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CANCEL_ACTION_KEY);
        getActionMap().put(CANCEL_ACTION_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (isEditing()) {
                    listCellEditor.cancelCellEditing();
                }
            }
        });
    }

    public ListCellEditor getListCellEditor() {
        return listCellEditor;
    }

    /**
     * A running edit is cancelled first.
     *
     * @param listCellEditor The editor; null turns editing off.
     */
    public void setListCellEditor(ListCellEditor listCellEditor) {
        if (isEditing()) {
            this.listCellEditor.cancelCellEditing();
        }
        this.listCellEditor = listCellEditor;
    }

    public boolean isEditing() {
        return editorComponent != null;
    }

    /**
     * @return The index being edited, or -1.
     */
    public int getEditingIndex() {
        return editingIndex;
    }

    /**
     * Start editing an element, stopping any running edit first.
     *
     * @param index Index of the element.
     * @param e The event that asks for editing, such as a double click; null for a programmatic
     *          edit.
     * @return true if editing started.
     */
    public boolean editCellAt(int index, EventObject e) {
        if (isEditing() && !listCellEditor.stopCellEditing()) {
            return false;
        }
        ListModel model = getModel();
        if ((listCellEditor == null) || !(model instanceof MutableListModel)
                || (index < 0) || (index >= model.getSize())
                || !((MutableListModel) model).isCellEditable(index)
                || !listCellEditor.isCellEditable(e)) {
            return false;
        }
        Rectangle bounds = getCellBounds(index, index);
        if (bounds == null) {
            return false;
        }
        editorComponent = listCellEditor.getListCellEditorComponent(this, model.getElementAt(index),
                isSelectedIndex(index), index);
        editingIndex = index;
        listCellEditor.addCellEditorListener(editorListener);
        editorComponent.addFocusListener(focusLoss);
        editorComponent.setBounds(bounds);
        add(editorComponent);
        editorComponent.validate();
        repaint(bounds);
        editorComponent.requestFocusInWindow();
        return true;
    }

    /**
     * Take the editor away without storing its value.
     */
    public void removeEditor() {
        if (isEditing()) {
            listCellEditor.removeCellEditorListener(editorListener);
            editorComponent.removeFocusListener(focusLoss);
            // The list takes the focus back only from its own editor, not from where the user went.
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            boolean hadFocus = (focusOwner != null) && SwingUtilities.isDescendingFrom(focusOwner, this);
            Rectangle bounds = editorComponent.getBounds();
            remove(editorComponent);
            editorComponent = null;
            editingIndex = -1;
            repaint(bounds);
            if (hadFocus) {
                requestFocusInWindow();
            }
        }
    }

    private ListCellEditor listCellEditor;

    private Component editorComponent;

    private int editingIndex = -1;

    private final CellEditorListener editorListener = new CellEditorListener() {
        public void editingStopped(ChangeEvent e) {
            int index = editingIndex;
            Object value = listCellEditor.getCellEditorValue();
            removeEditor();
            ListModel model = getModel();
            if ((model instanceof MutableListModel) && (index < model.getSize())
                    && ((MutableListModel) model).isCellEditable(index)) {
                ((MutableListModel) model).setValueAt(value, index);
            }
        }

        public void editingCanceled(ChangeEvent e) {
            removeEditor();
        }
    };

    /**
     * Clicking elsewhere ends the edit and keeps the value, as a table does.
     */
    private final FocusAdapter focusLoss = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
            if (!e.isTemporary() && isEditing()) {
                listCellEditor.stopCellEditing();
            }
        }
    };
}
