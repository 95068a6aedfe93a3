package com.bellelor.swing;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A stable action for menus, toolbars and action maps that forwards to a delegate which may be
 * replaced or removed. The proxy keeps its own name, icon and accelerator; it is enabled exactly
 * while it has a delegate and the delegate is enabled.
 */
public class ActionProxy extends AbstractAction {

    private transient Action delegate;

    /** Follows the delegate's "enabled" property. */
    private transient PropertyChangeListener delegateListener;

    public ActionProxy() {
        super();
        setEnabled(false);
    }

    public Action getDelegate() {
        return delegate;
    }

    /**
     * @param delegate the action to forward to; null detaches the proxy, which then does nothing
     */
    public void setDelegate(Action delegate) {
        if (this.delegateListener == null) {
            this.delegateListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("enabled".equals(evt.getPropertyName())) {
                        updateEnabled();
                    }
                }
            };
        }
        if (this.delegate != null) {
            this.delegate.removePropertyChangeListener(this.delegateListener);
        }
        this.delegate = delegate;
        if (delegate != null) {
            delegate.addPropertyChangeListener(this.delegateListener);
        }
        updateEnabled();
    }

    private void updateEnabled() {
        setEnabled(this.delegate != null && this.delegate.isEnabled());
    }

    /**
     * The event is passed on unchanged, so text actions still find their component through its
     * source or the focus owner.
     */
    public void actionPerformed(ActionEvent e) {
        Action a = this.delegate;
        if (a != null && a.isEnabled()) {
            a.actionPerformed(e);
        }
    }
}
