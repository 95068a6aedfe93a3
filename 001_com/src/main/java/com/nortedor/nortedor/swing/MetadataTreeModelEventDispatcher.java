package com.nortedor.nortedor.swing;

import com.nortedor.nortedor.MetadataEvent;
import com.nortedor.nortedor.MetadataEventDispatcher;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.WWContentHandlerException;

import java.io.IOException;

import javax.swing.tree.DefaultTreeModel;

//=====( MetadataTreeModelEventDispatcher )===================================

/**
 * Decorator of a MetadataEventDispatcher
 * which also fires MetadataTreeModelEvents to listeners
 */

public class MetadataTreeModelEventDispatcher
	extends MetadataEventDispatcher
	implements MetadataEventListener {
	/**
		The model for whose events this dispatcher will send events.
	 */
	protected DefaultTreeModel treeModel;
	/**
		The event decorator we re-use
	 */
	protected MetadataTreeModelEvent decoratedEvent;

	/**
	* Creates a new dispatcher for TREEMODEL,
	* a Swing DefaultTreeModal to decorate events for.  We decorate the events
	* it receives with MetadataTreeModelEvents.
	*/
	public MetadataTreeModelEventDispatcher
		(DefaultTreeModel treeModel) {
		// this() must come first. setTreeModel then builds the reusable event for the model.
		this (); setTreeModel (treeModel);
	}

	public MetadataTreeModelEventDispatcher () {
		super ();
	}

	/**
	* Sets TREEMODEL as the DefaultTreeModel associated with this dispatcher.
	* Other objects must synchronize on the root of TREEMODEL to get resource protection
	* when we fire events through this dispatcher.
	*/
	public void setTreeModel (DefaultTreeModel treeModel) {
		this .treeModel = treeModel;
		// Rebuilt so the reused event names the new model; a null model clears it.
		createDecoratedEvent ();
	}

	/**
	* Answers the DefaultTreeModel model associated with this MetadataTreeModelEventDispatcher.
	*/
	public DefaultTreeModel getTreeModel () {
		return treeModel;
	}

	// ===========( deal with events )==========================
	/**
	* Fires an event on this dispatcher to listeners.
	* Also decorates the decorator's event with a treeModel marker.
	*/
	public synchronized void fireMetadataEvent (MetadataEvent event)
	throws WWContentHandlerException, StorageException, IOException {
		// With no tree model, events are dropped and no listener is called.
		if (this .treeModel != null)   {
			DefaultTreeModel treeModel = this .treeModel;
			// Listeners run while holding both this dispatcher and the root node. Code that locks
			// the root and then calls back into this dispatcher can deadlock against a fire in
			// progress.
			synchronized (treeModel .getRoot ())   {
				super .fireMetadataEvent (getDecoratedEvent (event));
			}
		}
	}

	/**
	* Creates the reusable MetadataTreeModelEvent for our treeModel,
	* or clears it when there is no treeModel.
	*/
	protected void createDecoratedEvent () {
		if (this .treeModel != null)   {
			this .decoratedEvent = new MetadataTreeModelEvent (treeModel);
		}   else   {
			this .decoratedEvent = null;
		}
	}

	/**
	* Returns a MetadataEvent which decorates EVENT with our treeModel information
	* so listeners know what treeModel caused the event.
	*/
	protected synchronized MetadataEvent getDecoratedEvent
		(MetadataEvent event) {
		// One event object is reused, and its decorated event is overwritten on every fire.
		// Listeners must not keep it after they return.
		this .decoratedEvent .setDecorated (event);

		return this .decoratedEvent;
	}

	/**
		A metadata event has occurred.
	 */
	public void metadataChange (MetadataEvent event)
	throws WWContentHandlerException, StorageException, IOException {
		// Acting as a listener, this re-fires each event it receives wrapped with this tree model.
		fireMetadataEvent (event);
	}
}
