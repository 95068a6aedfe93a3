package com.bellelor.swing.tree;

import com.bellelor.swing.Busy;

import java.io.Serializable;

/**
 * A simple implementation of the <code>Busy</code> interface intended to be
 * used as a user object for a <code>DefaultMutableTreeNode</code>, <code>MenuItem</code>,
 * or anything else that lets you set an arbitrary object (<code>userObject</code>).
 */
public class BusyUserObjectDecorator implements Busy, Serializable {
    public BusyUserObjectDecorator() {}

    public BusyUserObjectDecorator(Object decorates) {
        this();
        setDecorates(decorates);
    }

    public Object getDecorates() {
        return decorates;
    }

    public void setDecorates(Object decorates) {
        this.decorates = decorates;
    }

    /**
     * Delegates so that a tree or menu shows the wrapped object's text. It returns null when
     * nothing is wrapped.
     */
    public String toString() {
        Object v = getDecorates();

        if (v == null)
            return null;

        return v.toString();
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Only the flag changes; no event is fired, so a display changes only when it next repaints.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    private Object decorates;
    private boolean busy = false;
}
