package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.swing.action.BaseAction;
import com.bellelor.weblight.swing.WebLightApplication;
import com.bellelor.wrt.swing.diagnostics.ErrorCategory;

import java.awt.event.ActionEvent;

/**
 * Deletes the selected category from the application's diagnostic categories. Its messages go
 * back to the default category. Enabled only for a category that can be deleted, so never for
 * the default and trash categories.
 */
public class DeleteCategoryAction extends BaseAction {

    public DeleteCategoryAction() {
        super("Delete Category");
        setEnabled(false);
    }

    /**
     * @param category The selected category, or null for none.
     */
    public void setCategory(ErrorCategory category) {
        this.category = category;
        DiagnosticCategories categories = (category != null)
                ? WebLightApplication.getWebLightDiagnosticCategories() : null;
        setEnabled((categories != null) && categories.isDeletable(category));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (isEnabled()) {
            WebLightApplication.getWebLightDiagnosticCategories().deleteCategory(category);
            setCategory(null);
        }
    }

    private ErrorCategory category;
}
