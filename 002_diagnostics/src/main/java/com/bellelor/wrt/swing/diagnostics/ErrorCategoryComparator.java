package com.bellelor.wrt.swing.diagnostics;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * Comparator for error categories by name, ignoring case and accents.
 */
public class ErrorCategoryComparator implements Comparator<ErrorCategory>,
                                          Serializable {

    /** Serial version id. */
    private static final long serialVersionUID = 1L;

    /**
     * One shared instance. The constructor is protected, so subclasses can still be made.
     */
    private static final ErrorCategoryComparator errorCategoryComparator =
            new ErrorCategoryComparator();

    /**
     * Singleton instance
     *
     * @return ErrorCategoryComparator instance.
     */
    public static ErrorCategoryComparator getErrorCategoryComparator() {
        return errorCategoryComparator;
    } // get Error Category Comparator

    /**
     * Determines whether the category's name equals the target string.
     *
     * @param category Category to check.
     * @param name Category name.
     *
     * @return True iff the names are equal.
     */
    public boolean isNameEqual(final ErrorCategory category, final String name) {
        // A null name or a null category gives false without reaching the collator.
        return ((name != null) && (category != null)
                       && (stringComparator.compare(category.getName(), name) == 0));
    } // is name equal

    /**
     * Compare two categories by name, returning a negative, zero or positive
     * value depending on whether the first is less than, equal to, or
     * greater than the second. Null categories sort last.
     *
     * @param s1 the first category.
     * @param s2 the second category.
     *
     * @return a negative, zero or positive integer.
     */
    public int compare(final ErrorCategory s1, final ErrorCategory s2) {

        // Nulls sort last. A non-null category before a null one gives -1, the reverse gives 1,
        // and two nulls give 0.
        if (s1 != null) {

            if (s2 != null) {

                return stringComparator.compare(s1.getName(), s2.getName());
            } // if s2 not null
            else {
                return -1;
            } // if s2 null

        } // if s1 not null
        else if (s2 != null) {
            return 1;
        } // else s1 null, s2 not null
        else {
            return 0;
        } // else s1 null, s2 null

    } // compare

    /**
     * Constructs a new comparator.
     */
    protected ErrorCategoryComparator() {
        // At PRIMARY strength only base letters count, so "Error", "error" and "érror" compare
        // equal. The collator field is initialized before this body runs.
        stringComparator.setStrength(Collator.PRIMARY);
    } // constructor

    /** String Comparator. */
    private Collator stringComparator = Collator.getInstance();
}
