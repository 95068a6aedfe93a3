package com.bellelor.wrt.swing.diagnostics;

import com.bellelor.swing.list.editor.EditableList;

import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Editable list of error categories that accepts dropped error types.
 */
public class CategoriesList extends EditableList {

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(CategoriesList.class.getName());

    /** Serial version id. */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public CategoriesList() {
        // The default constructor starts from a new, empty category table list model.
        this(new ErrorCategoryTableListModel());
    } // default constructor

    /**
     * Constructor from error categories.
     *
     * @param listModel The list data model.
     */
    public CategoriesList(final ErrorCategoryTableListModel listModel) {
        super();
        // This call goes through the setModel override below, so a model of any other type fails
        // here with IllegalArgumentException.
        setModel(listModel);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setToolTipText("Select error category");
        setCellRenderer(getCategoriesListCellRenderer());
        // The editor field is already set here because field initializers run before this
        // constructor body. The fixed row height follows the editor's preferred height (text
        // height plus its 1-pixel border), so starting an edit does not change the row size.
        setFixedCellHeight(getCategoriesListCellHeight());
        setListCellEditor(new ErrorCategoryListCellEditor());

        final ErrorTypesDropTargetListener dropListener =
                new ErrorTypesDropTargetListener();
        // Error types dropped on the list are handled by this listener.
        final DropTarget dropTarget = new DropTarget(this, dropListener);
        setDropTarget(dropTarget);
    } // constructor taking a list

    /**
     * List data override.
     *
     * @param listModel the list model.
     */
    @Override
    public void setModel(final ListModel listModel) {

        /* validate */
        if ((listModel != null)
                && !(listModel instanceof ErrorCategoryTableListModel)) {
            // Null is allowed. Any other type is rejected so the cast in
            // getErrorCategoryTableListModel cannot fail.
            throw new IllegalArgumentException("Model " + listModel
                    + " must be " + ErrorCategoryTableListModel.class.getName());
        } // if instanceof Table List Model

        super.setModel(listModel);
    } // set List Model

    /**
     * Type specific access to the model.
     *
     * @return The error category table list model.
     */
    protected ErrorCategoryTableListModel getErrorCategoryTableListModel() {
        // The cast holds because setModel only accepts this type or null. The result is null when
        // no model is set.
        return (ErrorCategoryTableListModel)getModel();
    } // get Table List Model

    /** List cell renderer. */
    private ErrorCategoryListCellRenderer categoriesListCellRenderer =
            new ErrorCategoryListCellRenderer();

    /**
     * Accessor for the cell renderer to use.
     *
     * @return The category cell renderer.
     */
    protected ListCellRenderer getCategoriesListCellRenderer() {
        return categoriesListCellRenderer;
    } // get List Category Cell Renderer

    /** List cell editor. */
    private ErrorCategoryListCellEditor categoriesListCellEditor =
            new ErrorCategoryListCellEditor();

    /**
     * Accessor for cell editor to edit category names.
     *
     * @return The cell editor.
     */
    protected ErrorCategoryListCellEditor getCategoriesListCellEditor() {
        return categoriesListCellEditor;
    } // get List Category Cell Editor

    /**
     * Accessor for height of each cell.
     *
     * @return The cell height.
     */
    protected int getCategoriesListCellHeight() {
        return categoriesListCellEditor.getPreferredHeight();
    } // get Categories List Cell Height

    /**
     * Category selected, if any.
     *
     * @return The error category, or null if a category has not been selected.
     */
    public ErrorCategory getSelectedCategory() {

        ErrorCategory selectedCategory = null;
        final int catIndex = getSelectedIndex();

        // getSelectedIndex returns -1 when nothing is selected.
        if (catIndex != -1) {

            selectedCategory = getErrorCategoryTableListModel()
                    .getCategory(catIndex);
        } // if a selection

        return selectedCategory;
    } // get Selected Category

    /**
     * Edit the error category.
     *
     * @param category Category to edit.
     */
    public void editCategory(final ErrorCategory category) {
        // indexOf returns -1 for null or for a category not in the model, and then nothing
        // happens.
        final int index = getErrorCategoryTableListModel().indexOf(category);

        if (index >= 0) {
            final Rectangle bounds = getCellBounds(index, index);

            // getCellBounds returns null when the index has no cell, so scrolling is skipped in
            // that case.
            if (bounds != null) {
                scrollRectToVisible(bounds);
            } // if bounds

            // The cell is scrolled into view first so the editor is visible when it opens.
            editCellAt(index, null);
        } // if index
    } // edit Category

    /**
     * Factory to create actions to move the specified diagnostic to the
     * other categories.
     *
     * @param desc Name of the diagnostic action verb.
     *
     * @return The list of all move diagnostic actions for the selected
     *     category.
     */
    public List<MoveDiagnosticAction> createMoveDiagnosticActions(
            final String desc) {
        final ErrorCategoryTableListModel categories =
                getErrorCategoryTableListModel();

        if (categories != null) {
            // The capacity leaves out the selected category. Math.max keeps an empty model at 0
            // instead of -1, which the ArrayList constructor would reject.
            final int categoryCount = Math.max(0, categories.getSize() - 1);
            final ArrayList<MoveDiagnosticAction> actions =
                new ArrayList<MoveDiagnosticAction>(categoryCount);
            final ErrorCategory selected = getSelectedCategory();
            ErrorCategory category;
            for (Iterator<ErrorCategory> i = categories.getCategories()
                         .iterator(); i.hasNext(); ) {
                category = i.next();
                // This compares identity, not equals. When nothing is selected, selected is null
                // and no category is skipped.
                if (selected != category) {
                    actions.add(MoveDiagnosticAction
                                    .createMoveDiagnosticAction(selected, desc,
                                                                category));
                } // if selected != category
            } // for i

            return actions;
        } // if categories

        // With no model, the result is an empty list that cannot be modified.
        return Collections.emptyList();
    } // create Move Diagnostic Actions
}
