package com.bellelor.swing.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Performs an action from a component's ActionMap, with the component as the event's source, as
 * actions such as TransferHandler's copy require. Enabled while allowed, and the component has
 * an action under the key.
 */
public class ComponentProxyAction extends AbstractAction {

    private final String actionKey;
    private transient JComponent component;
    private boolean allowEnabled = true;

    /**
     * @param actionKey the key of the action in the component's ActionMap, for example "copy"
     */
    public ComponentProxyAction(String actionKey) {
        this.actionKey = actionKey;
        updateEnabled();
    }

    public void setComponent(JComponent component) {
        this.component = component;
        updateEnabled();
    }

    /**
     * @param allowEnabled false keeps the action disabled, for example while nothing is selected
     */
    public void setAllowEnabled(boolean allowEnabled) {
        this.allowEnabled = allowEnabled;
        updateEnabled();
    }

    private Action getTarget() {
        return component != null ? component.getActionMap().get(actionKey) : null;
    }

    private void updateEnabled() {
        setEnabled(allowEnabled && getTarget() != null);
    }

    public void actionPerformed(ActionEvent e) {
        Action target = getTarget();
        if (allowEnabled && target != null) {
            target.actionPerformed(new ActionEvent(component, e.getID(), e.getActionCommand(),
                    e.getWhen(), e.getModifiers()));
        }
    }
}
