/*
 * Builds categories, errors and the list of categories on the event thread, because Swing
 * components are used, and runs all checks there too. An ErrorTableModel holds all errors, and the
 * category list model divides them among the categories by their messages. One test moves a
 * message between categories through the list's move actions. The other renames a category through
 * the list's in-place editor.
 */
package com.bellelor.wrt.swing.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bellelor.swing.list.GenericListModel;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CategoriesListTest {

    /**
     * The Move menu of the categories list moves a message to another category, and with it every
     * error that has the message.
     */
    @Test
    public void movingMessageMovesItsErrors() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ErrorCategory main = new ErrorCategory("Main");
                ErrorCategory later = new ErrorCategory("Later");
                GenericListModel<ErrorCategory> categories = new GenericListModel<ErrorCategory>();
                categories.addAll(Arrays.asList(main, later));
                // Main holds both messages and Later holds none, so at first every error belongs
                // to Main.
                main.addAll(Arrays.asList("bad tag", "no alt"));
                ErrorTableModel all = new ErrorTableModel();
                SourceError badTagA = new SourceError("http://127.0.0.1/a", 1, 1, "bad tag");
                SourceError badTagB = new SourceError("http://127.0.0.1/b", 1, 1, "bad tag");
                SourceError noAlt = new SourceError("http://127.0.0.1/a", 2, 1, "no alt");
                all.addAll(Arrays.asList(badTagA, badTagB, noAlt));
                ErrorCategoryTableListModel listModel = new ErrorCategoryTableListModel();
                // The list model gets the model of all errors first and then the categories to
                // divide them by.
                listModel.setParent(all);
                listModel.setCategories(categories);
                CategoriesList list = new CategoriesList(listModel);
                // Selects Main, the category the message is moved from.
                list.setSelectedIndex(0);

                List<MoveDiagnosticAction> actions = list.createMoveDiagnosticActions("bad tag");
                // Only one action is offered, for Later, the only category other than the selected
                // Main.
                assertEquals(1, actions.size());
                assertEquals("Later", actions.get(0).getName());
                // The action does not need an event, so null is passed.
                actions.get(0).actionPerformed(null);

                // Both "bad tag" errors, from pages a and b, leave Main in the order they were
                // added, and only "no alt" stays.
                assertEquals(Arrays.asList(noAlt), listModel.getTableModel(main).getErrors());
                assertEquals(Arrays.asList(badTagA, badTagB), listModel.getTableModel(later).getErrors());
                assertFalse(main.contains("bad tag"));
                assertTrue(later.contains("bad tag"));
            }
        });
    }

    /** A category is renamed in place: the list's editor stores the new name in the category. */
    @Test
    public void renamesCategoryInPlace() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ErrorCategory later = new ErrorCategory("Later");
                GenericListModel<ErrorCategory> categories = new GenericListModel<ErrorCategory>();
                categories.add(later);
                ErrorCategoryTableListModel listModel = new ErrorCategoryTableListModel();
                listModel.setCategories(categories);
                CategoriesList list = new CategoriesList(listModel);
                // Gives the list a size before an editor is placed on it.
                list.setSize(200, 100);

                list.editCategory(later);
                assertTrue(list.isEditing());
                JTextField field = (JTextField) ((ErrorCategoryListCellEditor) list.getListCellEditor()).getComponent();
                // While editing, the editor's text field is a child of the list.
                assertSame(list, field.getParent());
                assertEquals("Later", field.getText());
                field.setText("Soon");
                // Fires the field's action as if Enter were pressed, which commits the name and
                // ends editing.
                field.postActionEvent();

                assertFalse(list.isEditing());
                assertEquals("Soon", later.getName());
                // Cancelling a new edit keeps the committed name, ends editing and removes the
                // field from the list.
                list.editCellAt(0, null);
                list.getListCellEditor().cancelCellEditing();
                assertEquals("Soon", later.getName());
                assertFalse(list.isEditing());
                assertNull(field.getParent());
            }
        });
    }
}
