package com.bellelor.wrt.swing.diagnostics;

import com.bellelor.swing.list.GenericListModel;
import com.bellelor.swing.list.editor.MutableListModel;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * List model holding one error category table model per error category,
 * kept in step with the underlying categories list.
 */
public class ErrorCategoryTableListModel implements MutableListModel {
    /**
     * Update the categories to display.
     *
     * @param categories New categories.
     */
    public void setCategories(final GenericListModel<ErrorCategory> categories) {
        // The old list is detached first so its later events no longer change these tables.
        if (categoriesList != null) {
            categoriesList.removeListDataListener(categoriesListener);
        } // if listening for data changes
        
        categoriesList = categories;
        int index = 0;
        
        if (categories != null) {
            categories.addListDataListener(categoriesListener);

            ErrorCategoryTableModel table;
            ErrorCategory category;
            
            for (Iterator<ErrorCategory> i = categories.iterator(); i.hasNext(); ) {
                category = i.next();

                // Existing table models are reused by position and retargeted, so listeners on
                // tables keep their elements. Models are created only for categories beyond the
                // current table count.
                if (index < tables.size()) {
                    table = (ErrorCategoryTableModel)tables.get(index);
                    table.setErrorCategory(category);
                } // if table exists
                else {
                    table = createErrorCategoryTableModel(category);
                    tables.add(table);
                } // else create table

                index++;
            } // for i

        } // if categories

        // Removes tables past the new category count. For example, 5 tables and 3 categories
        // removes two, both at index 3, since later tables shift down. With null categories, every
        // table is removed.
        while (index < tables.size()) {
            final ErrorCategoryTableModel table = (ErrorCategoryTableModel)tables.remove(index);
            destroy(table);
        } // while tables past end

    } // set Categories

    /**
     *
     * @return The categories list model.
     * @see #setCategories(GenericListModel)
     */
    public GenericListModel<ErrorCategory> getCategories() {
        return categoriesList;
    } // get categoriesList

    /**
     * Create an error category table model.
     *
     * @param category Error category.
     *
     * @return An initialized table model.
     */
    protected ErrorCategoryTableModel createErrorCategoryTableModel(final ErrorCategory category) {
        final ErrorCategoryTableModel table = new ErrorCategoryTableModel(category);
        // New tables get the current parent and the count updater. destroy undoes both.
        table.setParent(getParent());
        table.addTableModelListener(countUpdater);
        return table;
    } // create Error Category Table Model

    /** List of tables. */
    private GenericListModel<ErrorCategoryTableModel> tables =
            new GenericListModel<ErrorCategoryTableModel>();

    /**
     * Standard List model
     */
    public int getSize() {
        // The list contents and events come from tables, not from the categories list. Tables
        // match categories by position.
        return tables.getSize();
    } // get Size

    /**
     * Standard List model
     *
     * @param index Index of element to access.
     * @return Indicated element.
     */
    public Object getElementAt(final int index) {
        return tables.getElementAt(index);
    } // get element at indicated index

    public void addListDataListener(final ListDataListener l) {
        tables.addListDataListener(l);
    } // add list data listener
    
    public void removeListDataListener(final ListDataListener l) {
        tables.removeListDataListener(l);
    } // remove list data listener

    /**
     * Release a table model, unregistering change listeners.
     *
     * @param table The table model to release.
     */
    private void destroy(final ErrorCategoryTableModel table) {
        table.removeTableModelListener(countUpdater);
        table.setParent(null);
        table.setErrorCategory(null);
    } // destroy

    /** Logger (child). */
    private static final Logger logger =
            Logger.getLogger(ErrorCategoryTableListModel.class.getName());

    /**
     * Keeps the table models in step with changes to the categories list.
     */
    private class CategoriesListener implements ListDataListener {

        public void intervalAdded(final ListDataEvent e) {
            final int start = e.getIndex0();
            final int end = e.getIndex1();
            
            // Indices are handled in ascending order so each new table lands at the same index as
            // its category.
            for (int i = start; i <= end; i++) {
                try {
                    final ErrorCategory category = (ErrorCategory)((ListModel)e.getSource()).getElementAt(i);
                    tables.add(i, createErrorCategoryTableModel(category));
                    
                } // try as error category model
                catch (ClassCastException cce) {
                    logger.log(Level.WARNING, "Unexpected list data event source " + e.getSource());
                } // catch unknown category list
            } // for i
        } // interval added

        public void intervalRemoved(final ListDataEvent e) {
            final int start = e.getIndex0();
            final int end = e.getIndex1();

            // Removal runs from the end down so lower indices stay valid. Removing 2..4 upward
            // would shift index 3 to 2 after the first removal.
            for (int i = end; i >= start; i--) {
                destroy((ErrorCategoryTableModel)tables.remove(i));
            } // for i

        } // interval removed

        public void contentsChanged(final ListDataEvent e) {
            final int start = e.getIndex0();
            final int end = e.getIndex1();

            for (int i = start; i <= end; i++) {
                try {
                    final ErrorCategory category = (ErrorCategory)((ListModel)e.getSource()).getElementAt(i);
                    final ErrorCategoryTableModel table = (ErrorCategoryTableModel)tables.get(i);
                    table.setErrorCategory(category);
                    tables.set(i, table);
                } // try
                catch (ClassCastException cce) {
                    logger.log(Level.WARNING, "Unexpected list data event source " + e.getSource());
                } // catch unknown list
            } // for i
        } // contents changed
    } // Categories Listener
    
    /** Categories list. */
    private GenericListModel<ErrorCategory> categoriesList;
    
    /** Categories listener. */
    private CategoriesListener categoriesListener = new CategoriesListener();

    public ErrorTableModel getParent() {
        return parent;
    } // get parent

    /**
     * Set the parent Error Table Model.
     *
     * @param parent The parent.
     */
    public void setParent(final ErrorTableModel parent) {
        // Existing tables get the new parent here. Tables created later take it in
        // createErrorCategoryTableModel.
        this.parent = parent;

        ErrorCategoryTableModel elem;
        for (Iterator<ErrorCategoryTableModel> i = tables.iterator(); i.hasNext(); ) {
            elem = (ErrorCategoryTableModel)i.next();
            elem.setParent(parent);
        } // for i

    } // set parent

    /** Parent error table model. */
    private ErrorTableModel parent;

    /**
     * Accessor for the table model of an error category.
     *
     * @param errorCategory The error category.
     *
     * @return The matching model, or null if none found.
     */
    public ErrorCategoryTableModel getTableModel(final ErrorCategory errorCategory) {
        if (errorCategory != null) {
            ErrorCategoryTableModel elem;
            ErrorCategory other;

            for (Iterator<ErrorCategoryTableModel> i = tables.iterator(); i.hasNext(); ) {
                elem = (ErrorCategoryTableModel)i.next();
                other = elem.getErrorCategory();
                // Matches use equals, and the first matching table is returned.
                if (errorCategory.equals(other)) {
                    return elem;
                } // if category equal
            } // for i
        } // if cat not null

        return null;
    } // get Table Model

    /**
     * Get the indicated category.
     *
     * @param index Index of the category.
     *
     * @return The error category.
     */
    public ErrorCategory getCategory(final int index) {
        return ((ErrorCategoryTableModel)tables.get(index)).getErrorCategory();
    } // get Category

    /**
     * Return the index of the indicated category.
     *
     * @param category The error category to find.
     *
     * @return The error category index, or -1 if not found.
     */
    public int indexOf(final ErrorCategory category) {
        for (int index = 0; index < tables.size(); index++) {
            // A null category never matches, so the result is -1.
            if ((category != null) && category.equals(((ErrorCategoryTableModel)tables.get(index)).getErrorCategory())) {
                return index;
            } // if same category
        } // for index
        
        return -1;
    } // index of

    /**
     * Locate the error category table model that contains the specified diagnostic.
     *
     * @param message Text that identifies a diagnostic.
     *
     * @return The matching error category table model, or null if none found.
     */
    public ErrorCategoryTableModel getModelContaining(final String message) {
        ErrorCategoryTableModel elem;

        for (Iterator<ErrorCategoryTableModel> i = tables.iterator(); i.hasNext(); ) {
            elem = (ErrorCategoryTableModel)i.next();

            // The first table that contains the message is returned.
            if (elem.contains(message)) {
                return elem;
            } // if contains
        } // for i

        return null;
    } // get Model Containing

    /**
     * List is editable.
     *
     * @param index Index of category names.
     *
     * @return True, always.
     */
    public boolean isCellEditable(final int index) {
        return true;
    } // isCellEditable

    /**
     * Update the category model's name.
     *
     * @param value New value of category.
     * @param index Index of the category to rename.
     */
    public void setValueAt(final Object value, final int index) {
        
        // A null value leaves the name unchanged.
        if (value != null) {
            final String name = value.toString();
            final ErrorCategoryTableModel tableModel = (ErrorCategoryTableModel)tables.get(index);
            
            // If the categories list holds this category, the rename goes through that list and
            // returns. Otherwise only the table model is renamed.
            if (categoriesList != null) {
                final int catIndex = categoriesList.indexOf(tableModel.getErrorCategory());
                
                if (catIndex >= 0) {
                    final ErrorCategory cat = (ErrorCategory)categoriesList.get(catIndex);
                    cat.setName(name);
                    categoriesList.set(catIndex, cat);
                    return;
                } // if category
                
            } // if categories

            tableModel.setName(name);
            tables.set(index, tableModel);
        } // if value
        
    } // set Value At

    /** Handles counters. */
    private CountUpdater countUpdater = new CountUpdater();

    /**
     * Refreshes the list element when its observed table model changes.
     */
    public class CountUpdater implements TableModelListener {
        /**
         * Marks the table's list element changed on insert, delete or update.
         *
         * @param e Table change event.
         */
        public void tableChanged(final TableModelEvent e) {
            final int changeType = e.getType();

            if ((changeType == TableModelEvent.INSERT)
                    || (changeType == TableModelEvent.DELETE)
                    || (changeType == TableModelEvent.UPDATE)) {
                // Row changes alter the count the renderer shows, so the list element holding the
                // source table is marked changed.
                tables.elementChanged(e.getSource());
            } // if row change event

        } // table changed
    } // Count Updater


    /**
     * Clear all error categories.
     */
    public void clear() {
        // Drops every table and stops listening to the old categories list.
        setCategories(null);
    } // clear
}
