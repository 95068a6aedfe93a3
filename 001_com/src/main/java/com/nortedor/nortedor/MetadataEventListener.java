package com.nortedor.nortedor;

import java.io.IOException;
import java.util.EventListener;

/**
 * Both calls may throw storage, content-handler or I/O exceptions. These propagate through the
 * dispatcher to whoever fired the event.
 */
public interface MetadataEventListener extends EventListener {
  /**
   * metadataChange Clients implementing this method may be notified
   * of metadata additions, deletions, or updates. The client should
   * call event.isAdded(), event.isDeleted(), or event.isUpdated() to
   * determine the type of notification.
   * @param event MetadataEvent
   */
  public void metadataChange(MetadataEvent event) throws
      StorageException, WWContentHandlerException, IOException;

  /**
   * metadataCleared The metadata has been cleared. The caches
   * maintained by clients implementing this method should be cleared also.
   */
  public void metadataCleared() throws StorageException, WWContentHandlerException, IOException;
}
