package com.nortedor.nortedor.swing;

import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.MetadataEvent;

import java.net.URL;

import javax.swing.tree.DefaultTreeModel;

/**
* A MetadataEvent which also holds a reference to the TreeModel whose contents
* have changed;  useful with TreeModelListeners
*/
public class MetadataTreeModelEvent extends MetadataEvent {
	/**
	* The MetadataEvent which is encapsulated by this
	* MetadataTreeModelEvent
	*/
	MetadataEvent decorated;
	/**
	* The tree model associated with this event.
	*/
	DefaultTreeModel treeModel;
	/**
	* Creates a MetadataTreeModel event for the given tree model
	* TREEMODEL.  Uses a decorated
	* MetadataEvent with source TREEMODEL.
	*/
	public MetadataTreeModelEvent (DefaultTreeModel treeModel) {
		// The inner event's source is the tree model, so getSource reports the model in this case.
		this (treeModel, new MetadataEvent (treeModel));
	}
	/**
	* Creates a MetadataTreeModel event for the given tree model
	* TREEMODEL.  Uses DECORATED as the message details.
	* Unlike creating a MetadataEvent for a model, which uses the model as
	* the source, the MetadataEvent given here has its source
	* come from the event which it decorates.
	*/
	public MetadataTreeModelEvent (
		DefaultTreeModel treeModel,
		MetadataEvent decorated
	) {
		// The model goes to super as source, but getSource is overridden, so the decorated event's
		// source is what callers see.
		super (treeModel);
		this.treeModel = treeModel;
		// It can be replaced later. The dispatcher reuses one instance and swaps the decorated
		// event on every fire.
		setDecorated (decorated);
	}
	/**
	* Sets the MetadataEvent that holds our event data.
	*/
	public void setDecorated (MetadataEvent event) {
		decorated = event;
	}
	/**
	* Answers the MetadataEvent that holds our event data.
	*/
	public MetadataEvent getDecorated () {
		return decorated;
	}
	/**
	* Answers the TreeModel associated with this event.
	*/
	public DefaultTreeModel getTreeModel () {
		return treeModel;
	}



	// ===========( overridden methods )==============

	public Object getSource () {
		// Every method below delegates to the decorated event, so all of them need it to be
		// non-null.
		return getDecorated () .getSource ();
	}


	public URL getURL () {
		return getDecorated () .getURL ();
	}
	/**
		Answers the Metadata in question.
	 */
	public Metadata getMetadata () {
		return getDecorated () .getMetadata ();
	}
	/**
		Answers whether the metadata represented by this event has been deleted from
		the context of the event source.
	 */
	public boolean isDeleted () {
		return getDecorated () .isDeleted ();
	}
	/**
		Answers whether the metadata represented by this event has been updated.
	 */
	public boolean isUpdated () {
		return getDecorated () .isUpdated ();
	}
	/**
		Answers whether the metadata represented by this event has been added to
		the context of the event source.
	 */
	public boolean isAdded () {
		return getDecorated () .isAdded ();
	}
	/**
		Causes the Metadata at URL to be removed from the event source.
	 */
	public void delete (URL url) {
		// Changes go to the decorated event; the tree model is not touched here.
		getDecorated () .delete (url);
	}
	/**
		Causes METADATA to be added to the event source.
	 */
	public void add (Metadata metadata) {
		getDecorated () .add (metadata);
	}
	/**
		Causes METADATA to update values in the event source.
	 */
	public void update (Metadata metadata) {
		getDecorated () .update (metadata);
	}

	public String toString () {
		return getDecorated () .toString () + " TreeMode=" + getTreeModel ();
	}
}
