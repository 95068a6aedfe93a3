/*
 * Forwards metadata events to a wrapped listener, calling it straight away on the Swing event
 * dispatch thread and otherwise queueing the call with invokeLater. A queued call returns to the
 * caller at once, so exceptions from the wrapped listener are printed to standard error instead of
 * reaching the caller.
 */
package com.nortedor.nortedor.swing;

import com.nortedor.nortedor.MetadataEvent;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.WWContentHandlerException;

import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * This class decorates another MetadataEventListener in order
 * to call the decorated event handler methods on the Swing 
 * event dispatch thread.
 */
public class SwingMetadataEventListener implements MetadataEventListener {
	
	MetadataEventListener decorates;

	/**
	 * Leaves decorates null; setDecorates must be called before any event arrives.
	 */
	protected SwingMetadataEventListener() {
	}
	
	public SwingMetadataEventListener(MetadataEventListener decorates) {
		this();
		setDecorates(decorates);
	}
	
	public MetadataEventListener getDecorates() {return decorates;}
	public void setDecorates(MetadataEventListener v) {decorates = v;}
	
	public void metadataChange(MetadataEvent event) 
		throws StorageException, WWContentHandlerException, IOException {
		if (SwingUtilities.isEventDispatchThread())
			decorates.metadataChange(event);
		else
			invoke(event);
	}

	public void metadataCleared() 
		throws StorageException, WWContentHandlerException, IOException {
		if (SwingUtilities.isEventDispatchThread())
			decorates.metadataCleared();
		else
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						try {
							// Runs on the event dispatch thread, so this call takes the direct
							// branch.
							metadataCleared();
						} catch (Exception ex) {
							ex.printStackTrace(System.err);
						}
					}
				}
			);
	}

	protected void invoke(MetadataEvent event) {
		ChangeRunner runner = new ChangeRunner(event);
		SwingUtilities.invokeLater(runner);
	}
	
	/**
	 * Holds the event until the event dispatch thread runs it.
	 */
	public class ChangeRunner implements Runnable {
		
		MetadataEvent event;
		
		public ChangeRunner(MetadataEvent event) {
			setEvent(event);
		}
		
		public MetadataEvent getEvent() {return event;}
		public void setEvent(MetadataEvent v) {event = v;}
		
		public void run() {
			try {
				decorates.metadataChange(getEvent());
			} catch (StorageException se) {
				se.printStackTrace();
			} catch (WWContentHandlerException we) {
				we.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
}
