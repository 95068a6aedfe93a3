/*
 * Covers the set of diagnostic categories: the default set made by the application survives a save
 * and load through the appframework's LocalStorage, and categories can be created and deleted
 * under rules that protect Main and Trash. A helper lists the category names in order.
 */
package com.bellelor.weblight.swing.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bellelor.weblight.swing.WebLightApplication;
import com.bellelor.wrt.swing.diagnostics.ErrorCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdesktop.application.LocalStorage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagnosticCategoriesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the application's own factory of the default categories. */
    static class Application extends WebLightApplication {
        /**
         * Exposes the application's factory so the test can build the same default categories the
         * program uses.
         */
        DiagnosticCategories create() {
            return createDiagnosticCategories();
        }
    }

    /**
     * Names in the order getCategories returns them, so the checks also cover category order.
     */
    private static List<String> names(DiagnosticCategories categories) {
        List<String> names = new ArrayList<String>();
        for (ErrorCategory category : categories.getCategories()) {
            names.add(category.getName());
        }
        return names;
    }

    /** Saved and loaded the way WebLightApplication does, through the appframework's LocalStorage. */
    @Test
    public void createdCategoriesSurviveSaveAndLoad() throws Exception {
        Application application = new Application();
        DiagnosticCategories saved = application.create();
        saved.getTrashCategory().add("Ignored message");
        LocalStorage storage = application.getContext().getLocalStorage();
        // Points the storage at the test's temporary folder, so the saved file lands there and is
        // removed after the test.
        storage.setDirectory(folder.getRoot());

        storage.save(saved, "categories.xml");
        DiagnosticCategories loaded = (DiagnosticCategories) storage.load("categories.xml");

        // Main is first and is the default category; Trash is second.
        assertEquals(Arrays.asList("Main", "Trash", "Redirected", "Unverified"), names(loaded));
        assertSame(loaded.getCategories().get(0), loaded.getDefaultCategory());
        assertSame(loaded.getCategories().get(1), loaded.getTrashCategory());
        assertEquals(Arrays.asList("Ignored message"), new ArrayList<String>(loaded.getTrashCategory()));
        // The default Redirected category comes with messages of its own, and those must come back
        // unchanged.
        List<String> redirects = new ArrayList<String>(saved.findCategoryByName("Redirected"));
        assertFalse(redirects.isEmpty());
        // The loaded category is looked up by its lower-case name, which also shows that lookup
        // ignores case.
        assertEquals(redirects, new ArrayList<String>(loaded.findCategoryByName("redirected")));
        assertEquals(1, loaded.findCategoryByName("Unverified").size());
    }

    /** Names are unique ignoring case; deleting gives the messages back to Main; Main and Trash stay. */
    @Test
    public void createAndDeleteCategories() {
        DiagnosticCategories categories = new DiagnosticCategories();
        assertTrue(categories.createCategory("Later"));
        // A name that differs only in case counts as a duplicate, so nothing is created.
        assertFalse(categories.createCategory("later"));
        ErrorCategory later = categories.findCategoryByName("Later");
        later.add("Missing alt");

        // Main and Trash cannot be deleted; deleteCategory reports false and keeps them.
        assertFalse(categories.deleteCategory(categories.getDefaultCategory()));
        assertFalse(categories.deleteCategory(categories.getTrashCategory()));
        assertTrue(categories.deleteCategory(later));

        assertNull(categories.findCategoryByName("Later"));
        assertEquals(Arrays.asList("Main", "Trash"), names(categories));
        // The deleted category's message "Missing alt" now belongs to the default category.
        assertTrue(categories.getDefaultCategory().contains("Missing alt"));
    }
}
