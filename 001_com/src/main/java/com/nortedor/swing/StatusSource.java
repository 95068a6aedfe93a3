package com.nortedor.swing;

import java.io.Serializable;
import java.util.Stack;

import javax.swing.event.EventListenerList;

/** A simple status notifier class to communicatively pass status information from
 * the source object to all listening objects
 * <p>The source of the information only calls {@link #setStatus(String)} to set the current status and no
 * other interaction is required.</p>
 * <p>The implementation utilizes the {@link EventListenerList} to register and notify the status change
 * listeners.</p>
 * <p>Setting a different status calls all the registered listeners with the change event information.</p>
 * <p>The busy state is kept by the {@link #beginTask(String)} and
 * {@link #endTask()} methods, enabling objects with
 * the notifier instance to push and pop tasks on a stack. The methods of this class treat null
 * status as just another status description that may be set.</p>
 *
 * @see #setStatus(String)
 * @see #beginTask(String)
 * @see #endTask()
 *
 */
public class StatusSource
implements Serializable
{
	/** Construct a status source object
	 * @see #createStatusNotifier()
	 * @see #createTaskStack()
	 */
	public StatusSource()
	{
		// statusChanged is already set here, because its field initializer runs before the
		// constructor body.
		this.createStatusNotifier();
		this.createTaskStack();
	}

	/** Allocate the status notifier listener list
	 * @see #statusListeners
	 * @see EventListenerList#EventListenerList()
	 */
	protected void createStatusNotifier()
	{
		this.statusListeners = new EventListenerList();
	}

	/** Keep track of all listeners
	 * @see #addStatusChangeListener(StatusChangeListener)
	 * @see #removeStatusChangeListener(StatusChangeListener)
	 * @see #fireStatusChange()
	 */
	protected EventListenerList statusListeners;

	/** Watch notifications for StatusSource changes
	 * @param listener The listener to add
	 * @see #statusListeners
	 * @see #createStatusNotifier()
	 * @see #addStatusChangeListener(StatusChangeListener)
	 * @see #removeStatusChangeListener(StatusChangeListener)
	 */
	public void addStatusChangeListener(StatusChangeListener listener)
	{
		this.statusListeners.add(StatusChangeListener.class, listener);
	}

	/** Remove a specific status change listener
	 * @param listener The listener to remove
	 * @see #statusListeners
	 * @see #createStatusNotifier()
	 * @see #addStatusChangeListener(StatusChangeListener)
	 * @see #removeStatusChangeListener(StatusChangeListener)
	 */
	public void removeStatusChangeListener(StatusChangeListener listener)
	{
		this.statusListeners.remove(StatusChangeListener.class, listener);
	}

	/** Notify all registered listeners, last added first, of the status change
	 * @see #getStatusChangeEvent()
	 * @see #statusListeners
	 */
	protected void fireStatusChange()
	{
	    // The list holds pairs of class and listener. Adding or removing a listener replaces the
	    // array, so changes made by a listener during firing do not affect this pass.
	    Object[] listenerList = this.statusListeners.getListenerList();
	    // One event instance is shared by every notification. Its getters read live state, so a
	    // listener that keeps the event sees later values.
	    StatusChangeEvent changed = this.getStatusChangeEvent();

	    // Steps back by 2 from the last pair. With two listeners the length is 4, so i is 2 then
	    // 0, and the last listener added is notified first.
	    for(int i=listenerList.length - 2; i>=0; i-=2)
		{
			if (listenerList[i] == StatusChangeListener.class)
	    	{
				((StatusChangeListener) listenerList[i+1]).statusChanged(changed);
	    	}
		}
	}

	/** Use same event instance for all notifications
	 * @see #createStatusChangeEvent(StatusSource)
	 * @see #getStatusChangeEvent()
	 * @see #fireStatusChange()
	 */
	StatusChangeEvent statusChanged = this.createStatusChangeEvent(this);

	/** Create/override the change event instance to be used to notify listeners
	 * @param source The source object instance to use in the newly created object
	 * @return New <code>SourceChangeEvent</code> instance
	 * @see SourceChangeEvent#SourceChangeEvent(StatusSource)
	 */
	protected StatusChangeEvent createStatusChangeEvent(StatusSource source)
	{
		// This runs from the statusChanged field initializer, before any subclass fields are set,
		// so overrides must not depend on them.
		return new SourceChangeEvent(source);
	}

	/** Retrieve the event instance used for notifications
	 * @see #createStatusChangeEvent(StatusSource)
	 * @see #statusChanged
	 */
	protected StatusChangeEvent getStatusChangeEvent()
	{
		return this.statusChanged;
	}

	public class SourceChangeEvent
	extends StatusChangeEvent
	{
		/** Default notification instance
	     * @param source  the StatusSource instance reporting the status (<code>this</code>)
	     *
		 * @see StatusChangeEvent#StatusChangeEvent(java.lang.Object)
		 */
	    protected SourceChangeEvent(StatusSource source)
	    {
	        super(source);
	    }

	    /** Retrieve current status
	     * @return The status string
	     * @see StatusSource#getStatus()
	     */
	    public String getStatus()
	    {
	        // Reads the outer instance at call time, not a value captured when the event was
	        // created.
	        return StatusSource.this.getStatus();
	    }

	    /** Is the majority of the work busy until task-end call
	     * @see StatusSource#isBusy()
	     */
	    public boolean isBusy()
	    {
	        return StatusSource.this.isBusy();
	    }
	}

	/** Keep this status description
	 * @see #setStatus(String)
	 * @see #getStatus()
	 */
	protected String status = "Ready";

	/** Retrieve current status
	 * @return The status string
	 * @see #status
	 */
	public String getStatus()
	{
		return this.status;
	}

	/** Set the status description. If called with new value, then all registered
	 * {@link StatusChangeListener} instances get notified.
	 * @param status The current status description to set
	 * @see #status
	 * @see #getStatus()
	 * @see #fireStatusChange()
	 */
	public void setStatus(String status)
	{
		// The new value is stored before listeners run, so they read it. Listeners fire only on a
		// change: a string to null or null to a string notifies, and null to null does not.
		String oldStatus = this.getStatus();
		this.status = status;
		if (null != status)
		{
			if (!status.equals(oldStatus))
			{
				this.fireStatusChange();
			}
		}
		else
		{
			if (null != oldStatus)
			{
				this.fireStatusChange();
			}
		}
	}

	/** Task stack keeps track of tasks along with client states
	 * @see #taskStack
	 * @see #beginTask(String)
	 * @see #endTask()
	 */
	protected transient Stack taskStack;

	/** Allocate the tasks stack
	 * @see #taskStack
	 */
	protected void createTaskStack()
	{
	    this.taskStack = new Stack();
	}

	/** Is the majority of the work still busy until task-end call
	 * @see #taskStack
	 * @see #beginTask(String)
	 * @see #endTask()
	 */
	public boolean isBusy()
	{
		// Busy while at least one task is on the stack
		return !this.taskStack.empty();
	}

	/** Start a new task with previous status description kept in the stack
	 * @param desc The new status description of the task that has started
	 * @see #taskStack
	 * @see #setStatus(String)
	 */
	public void beginTask(String desc)
	{
		// The old status is pushed before the new one is set, so isBusy is already true when
		// listeners see the new status. Example: from "Ready", beginTask("Loading") then endTask()
		// gives "Ready" again. Nested tasks unwind in reverse order.
		this.taskStack.push(this.getStatus());
		this.setStatus(desc);
	}

	/** End a new task with last known status previously kept in the stack
	 * @see #taskStack
	 * @see #setStatus(String)
	 */
	public void endTask()
	{
		// An endTask without a matching beginTask does nothing and notifies no one.
		if (!this.taskStack.empty())
		{
			// The pop happens before setStatus, so the last endTask notifies with isBusy already
			// false.
			this.setStatus((String) this.taskStack.pop());
		}
	}
}
