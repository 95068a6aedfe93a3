package com.bellelor.swing;

import javax.swing.JComponent;

/**
 * Makes the component a MainWindowAction shows.
 */
public interface ComponentFactory {
    JComponent makeComponent();
}
