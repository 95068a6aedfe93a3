package com.nortedor.swing;

import javax.swing.event.ChangeEvent;

public abstract class StatusChangeEvent
extends ChangeEvent
{
/** Constructs a ChangeEvent object.
 *
 * @param source  the Object that is the source of the event
 *
 */
    public StatusChangeEvent(Object source)
    {
        super(source);
    }

    /** Retrieve current status
     * @return The status string
     */
    public abstract String getStatus();

    /** Is the majority of the work busy until task-end call
     * @return <code>true</code> if currently in task scope
     */
    public abstract boolean isBusy();

    /** The event information as string
     * @return Object information
     */
    public String toString()
    {
        // Both values come from the abstract getters at call time, so a reused event prints the
        // current state.
        return super.toString() + " isBusy=" + this.isBusy() + " status=" + this.getStatus();
    }
}
