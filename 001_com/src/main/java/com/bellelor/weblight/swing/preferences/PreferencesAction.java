/*
 * Configures a main-window action named "Preferences" that names PreferencesPanel by class and is
 * wanted in neither toolbar nor menu bar.
 */
package com.bellelor.weblight.swing.preferences;

import com.bellelor.swing.MainWindowAction;

public class PreferencesAction extends MainWindowAction {

    public PreferencesAction() {
        setComponentName(PreferencesPanel.class.getName());
        setName("Preferences");
        setToolbarWanted(false);
        setMenubarWanted(false);
    }
    
}
