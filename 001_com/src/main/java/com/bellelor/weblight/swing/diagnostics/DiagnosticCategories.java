package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.swing.list.GenericListModel;
import com.bellelor.wrt.swing.diagnostics.ErrorCategory;
import com.bellelor.wrt.swing.diagnostics.ErrorCategoryComparator;

/**
 * The diagnostic categories the user sorts messages into: the default category ("Main"), which
 * takes every message no other category holds, the "Trash", and the user's own.<p>
 *
 * A JavaBean saved with XMLEncoder: the default and trash categories are held by reference, as
 * elements of the categories list, since every category can be renamed.
 */
public class DiagnosticCategories {

    /**
     * Creates the default and trash categories.
     */
    public DiagnosticCategories() {
        defaultCategory = new ErrorCategory("Main");
        trashCategory = new ErrorCategory("Trash");
        categories.add(defaultCategory);
        categories.add(trashCategory);
    }

    public GenericListModel<ErrorCategory> getCategories() {
        return categories;
    }

    public void setCategories(GenericListModel<ErrorCategory> categories) {
        this.categories = categories;
    }

    public ErrorCategory getDefaultCategory() {
        return defaultCategory;
    }

    public void setDefaultCategory(ErrorCategory defaultCategory) {
        this.defaultCategory = defaultCategory;
    }

    public ErrorCategory getTrashCategory() {
        return trashCategory;
    }

    public void setTrashCategory(ErrorCategory trashCategory) {
        this.trashCategory = trashCategory;
    }

    /**
     * Append a new, empty category.
     *
     * @param name The category's name.
     * @return false, without creating one, when a category has that name already (ignoring case
     *         and accents) or the name is null.
     */
    public boolean createCategory(String name) {
        if ((name == null) || (findCategoryByName(name) != null)) {
            return false;
        }
        categories.add(new ErrorCategory(name));
        return true;
    }

    /**
     * @param name A category name, compared ignoring case and accents.
     * @return The first category with that name, or null.
     */
    public ErrorCategory findCategoryByName(String name) {
        ErrorCategoryComparator comparator = ErrorCategoryComparator.getErrorCategoryComparator();
        for (ErrorCategory category : categories) {
            if (comparator.isNameEqual(category, name)) {
                return category;
            }
        }
        return null;
    }

    /**
     * @return true for a category of this set other than the default and trash categories.
     */
    public boolean isDeletable(ErrorCategory category) {
        return (category != null) && (category != defaultCategory) && (category != trashCategory)
                && categories.contains(category);
    }

    /**
     * Remove a category; its messages go back to the default category.
     *
     * @param category The category to delete.
     * @return false, changing nothing, when the category is not deletable.
     * @see #isDeletable(ErrorCategory)
     */
    public boolean deleteCategory(ErrorCategory category) {
        if (!isDeletable(category)) {
            return false;
        }
        defaultCategory.addAll(category);
        return categories.remove(category);
    }

    private GenericListModel<ErrorCategory> categories = new GenericListModel<ErrorCategory>();

    private ErrorCategory defaultCategory;

    private ErrorCategory trashCategory;
}
