/*
 * Keeps a Nortedor's stored root URLs in step with a Swing list model. Every add, remove or change
 * event on the list rewrites the whole root set from the model's current contents, and load copies
 * the stored roots back into a DefaultListModel. Storage failures during a save go to the set
 * ExceptionHandler, or to the system-wide handler when none is set. Both model and Nortedor must
 * be set before events arrive, because save reads the model field rather than the event's source.
 */
package com.bellelor.weblight.swing;

import com.bellelor.weblight.SortedURLSet;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.swing.ExceptionHandler;

import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class StartingURLsListDataListener implements ListDataListener
{
	private ExceptionHandler ExceptionHandler;

	public void contentsChanged(ListDataEvent listDataEvent)
	{
		save();
	}

	public void intervalAdded(ListDataEvent listDataEvent)
	{
		save();
	}

	public void intervalRemoved(ListDataEvent listDataEvent)
	{
		save();
	}
	
	/**
	 * Catches StorageException and routes it to handleException, so listener callbacks never throw
	 * it. An IllegalArgumentException from a non-URL element still propagates to whoever fired the
	 * event.
	 */
	public void save()
	{
		try {
			save(model);
		}
		catch(StorageException se) {
			handleException(se);
		}
	}

	/**
	 * Synchronized with setModel and setNortedor so a save does not see a target swapped
	 * mid-way. Does nothing until an Nortedor is set. Every element must be a URL. Any other
	 * element throws IllegalArgumentException before setRoots, so the stored roots stay as they
	 * were.
	 */
	private synchronized void save(ListModel model) throws StorageException
	{
		if(nortedor != null) {
			// Collecting the whole list first means setRoots receives one enumeration of the full
			// contents; an empty model passes an empty enumeration.
			SortedURLSet urls = new SortedURLSet();
			for(int eIndex = 0; eIndex < model.getSize(); eIndex++) {
				try {
					urls.add((URL) model.getElementAt(eIndex));
				}
				catch(ClassCastException cce) {
					throw new IllegalArgumentException(model.getElementAt(eIndex) + " cannot be saved as a URL");
				}
			}
			nortedor.setRoots(urls.enumerate());
		}
	}		

	public ExceptionHandler getExceptionHandler()
	{
		return this.ExceptionHandler;
	}
	
	public void setExceptionHandler(ExceptionHandler ExceptionHandler)
	{
		this.ExceptionHandler = ExceptionHandler;
	}
	
	protected void handleException(Exception ex) 
	{
		ExceptionHandler handler = getExceptionHandler();
		// The fallback singleton shows a dialog that asks the user whether to exit.
		if(handler == null) handler = SystemExceptionHandler.getInstance();
		handler.handleException(ex);
	}
	
	private Nortedor nortedor;

	public Nortedor getNortedor()
	{
		return this.nortedor;
	}
	
	public synchronized void setNortedor(Nortedor nortedor)
	{
		this.nortedor = nortedor;
	}
	
	private ListModel model;

	public ListModel getModel()
	{
		return this.model;
	}
	
	public synchronized void setModel(ListModel model)
	{
		this.model = model;
	}
	
	/**
	 * Not synchronized, and it appends without clearing, so existing elements stay. If this
	 * listener is registered on the same model, each addElement fires intervalAdded and therefore
	 * a save.
	 */
	public void load(DefaultListModel model) throws StorageException
	{
		if(this.nortedor != null) {
			URLEnumeration urls = this.nortedor.listRoots();
			while(urls.hasMoreElements()) {
				model.addElement(urls.nextElement());
			}
		}
	}

}
