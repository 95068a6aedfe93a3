package com.bellelor.swing.wizard;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * This object represents a logical step in an Wizard.
 *
 */
public class Step {
	/**
	 * The default keeps getDescription non-null before any setter runs; setDescription maps null
	 * to this same text.
	 */
	private String description = "...";
	private Component panel;
	private boolean finishAllowed = true;
	private boolean ready = true;
	/**
	 * The Step itself is the source of every event it fires.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	/** Description property change name. */
	public static final String DESCRIPTION_PROPERTY_NAME = "description";
	/** Finish allowed property change name. */
	public static final String FINISH_PROPERTY_NAME = "finish";
	/** Ready property change name. */
	public static final String READY_PROPERTY_NAME = "ready";

	/**
	 * Get step description property value (not null).
	 * 
	 * @return current description value.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set step description property value.
	 * 
	 * If @a description is null, then "..." will be used.
	 * 
	 * @param description description value to set.
	 */
	public void setDescription(String description) {
		if (description == null) {
			description = "...";
		}
		// The value is non-null here, so equals cannot throw. Setting the same text sends no
		// event.
		if (!description.equals(this.description)) {
			String old = this.description;
			this.description = description;
			this.propertyChangeSupport.firePropertyChange(DESCRIPTION_PROPERTY_NAME, old, description);
		}
	}

	/**
	 * Get panel property value.
	 * 
	 * The content panel shown by the wizard while this step is active.
	 * 
	 * @return current panel value.
	 */
	public Component getPanel() {
		return panel;
	}

	/**
	 * Set panel property value.
	 * 
	 * The content panel shown by the wizard while this step is active.
	 * 
	 * @param panel value to set.
	 */
	public void setPanel(Component panel) {
		this.panel = panel;
	}

	/**
	 * Gets the current value of the finish allowed property.
	 *
	 * @return   				value of the finish allowed property.
	 *
	 **/
	public boolean isFinishAllowed() {
		return finishAllowed;
	}

	/**
	 * Sets the value of the finish allowed property.
	 *
	 * @param    finishAllowed   	a  boolean
	 *
	 */
	public void setFinishAllowed(boolean finishAllowed) {
		boolean old = this.finishAllowed;
		this.finishAllowed = finishAllowed;
		// PropertyChangeSupport drops events whose old and new values are equal, so listeners hear
		// only real changes.
		this.propertyChangeSupport.firePropertyChange(FINISH_PROPERTY_NAME, new Boolean(old), new Boolean(finishAllowed));
	}
	
	/**
	 * Next step, if allowed.
	 * 
	 * This callback should perform whatever operations are appropriate to go
	 * to the next step.
	 * 
	 * If the operation was successful it should return true. Returning true
	 * is necessary to proceed to the next step, and return false will indicted
	 * the next step is not ready.
	 * 
	 */
	public boolean next() {
		// By default the wizard may advance exactly when the step is ready. Return false to stay
		// on this step.
		return isReady();
	}

	/**
	 * Finish step, if allowed.
	 * 
	 * This callback should perform whatever operations are appropriate to go
	 * to the finish the wizard.
	 * 
	 * @return true if successful
	 */
	public boolean finish() {
		// By default finishing succeeds exactly when finish is allowed; WizardPanel.finishIfOk has
		// already checked that flag.
		return isFinishAllowed();
	}
	
	/**
	 * AddPropertyChangeListener
	 * 
	 * @param l listener to add.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		this.propertyChangeSupport.addPropertyChangeListener(l);
	}

	/**
	 * Remove a property change listener from this object.
	 * 
	 * @param l listener to remove.
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		this.propertyChangeSupport.removePropertyChangeListener(l);
	}
	
	/**
	 * Get whether the step is ready
	 *
	 * @return   current ready property value
	 **/
	public boolean isReady() {
		return this.ready;
	}

	/**
	 * Set property ready
	 * 
	 * To specify if a wizard step is ready to move to next step. Throw property
	 * change events when changed.
	 *
	 * @param    ready primitive to set
	 */
	public void setReady(boolean ready) {
		boolean oldReady = this.ready;
		this.ready = ready;
		this.propertyChangeSupport.firePropertyChange(READY_PROPERTY_NAME, new Boolean(oldReady), new Boolean(ready));
	}
	private boolean cancelAllowed = true;

	/**
	 * Get cancel
	 *
	 * @return   current cancel property value
	 **/
	public boolean isCancelAllowed() {
		return this.cancelAllowed;
	}

	/**
	 * Set property cancel
	 *
	 * @param    cancelAllowed primitive to set
	 */
	public void setCancelAllowed(boolean cancelAllowed) {
		boolean oldCancelAllowed = this.cancelAllowed;
		this.cancelAllowed = cancelAllowed;
		// This name has no constant, so listeners must match "cancelAllowed" exactly.
		// WizardPanel's listener refreshes its buttons for any name other than the description.
		this.propertyChangeSupport.firePropertyChange("cancelAllowed", new Boolean(oldCancelAllowed), new Boolean(cancelAllowed));
	}
}
