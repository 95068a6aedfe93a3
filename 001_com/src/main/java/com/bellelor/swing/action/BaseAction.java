package com.bellelor.swing.action;

import com.bellelor.swing.ActionComponentFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * Action with bean-style setters for its name, description and menu-shortcut accelerator.
 * Subclasses do the work; this class itself does nothing when performed, so it can stand in for
 * an action that could not be made.
 */
public class BaseAction extends AbstractAction {

    public BaseAction() {
        super();
    }

    public BaseAction(String name) {
        super(name);
    }

    public String getName() {
        return (String) getValue(NAME);
    }

    public void setName(String name) {
        putValue(NAME, name);
    }

    public void setDescription(String description) {
        putValue(SHORT_DESCRIPTION, description);
    }

    /**
     * @param keyCode the key pressed with the menu-shortcut modifier
     */
    public void setAcceleratorKey(int keyCode) {
        putValue(ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(keyCode));
    }

    public void setAcceleratorKey(int keyCode, boolean shift, boolean alt) {
        putValue(ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(keyCode, shift, alt));
    }

    /**
     * Binds this action's accelerator in the window's root pane, so the key works wherever the
     * focus is in that window. Does nothing when there is no accelerator.
     */
    public void installAccelleratorKeyStroke(RootPaneContainer window) {
        installKeyStroke(window, (KeyStroke) getValue(ACCELERATOR_KEY));
    }

    protected void installKeyStroke(RootPaneContainer window, KeyStroke keyStroke) {
        if (window != null && keyStroke != null) {
            JRootPane rootPane = window.getRootPane();
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, this);
            rootPane.getActionMap().put(this, this);
        }
    }

    public void actionPerformed(ActionEvent e) {
        // nothing to do
    }
}
