/*
 * Relays each metadata change and clear notice to every registered listener in registration order;
 * being a listener itself, it can be registered on another dispatcher. All delivery runs while
 * holding this object's lock, and an exception from one listener stops delivery to the rest.
 */
package com.nortedor.nortedor;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class MetadataEventDispatcher implements MetadataEventListener, Serializable
{
  public synchronized void addMetadataEventListener(MetadataEventListener l)
  {
    // Duplicates are kept, so a listener added twice is notified twice.
    listeners.addElement(l);
  }

  /**
   * Loops until no copy remains, undoing repeated adds.
   */
  public synchronized void removeMetadataEventListener(MetadataEventListener l)
  {
    while (listeners.removeElement(l));
  }

  public synchronized void removeAllMetadataEventListeners()
  {
    listeners.removeAllElements();
  }

  Vector listeners = new Vector();

  public synchronized void fireMetadataEvent(MetadataEvent event)
      throws StorageException, WWContentHandlerException, IOException
  {
    long start = System.currentTimeMillis();
    for (int i = 0; i < listeners.size(); i++)
    {
      MetadataEventListener listener = (MetadataEventListener)listeners.elementAt(i);
      start = System.currentTimeMillis();
      listener.metadataChange(event);
    }
  }

  public synchronized void metadataCleared() throws StorageException, WWContentHandlerException, IOException
  {
    for (int i = 0; i < listeners.size(); i++)
    {
      MetadataEventListener listener = (MetadataEventListener)listeners.elementAt(i);
      listener.metadataCleared();
    }
  }

  public void metadataChange(MetadataEvent event) throws StorageException, WWContentHandlerException, IOException
  {
    fireMetadataEvent(event);
  }

}
