package com.nortedor.swing;

import java.util.EventListener;

/**
 * StatusSource calls this synchronously on the thread that changed the status.
 */
public interface StatusChangeListener
extends EventListener
{
    /** Listen to the specified source for any possible status changes
     * @param ev The event source caused this callback
     */
    public void statusChanged(StatusChangeEvent ev);
}
