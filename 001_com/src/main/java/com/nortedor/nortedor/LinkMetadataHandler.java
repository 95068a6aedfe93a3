/*
 * Declares one callback that receives a WebLink together with its Metadata.
 */
package com.nortedor.nortedor;

import com.bellelor.wrt.validator.WebLink;

public interface LinkMetadataHandler
{
  public void handleLinkMetadata(WebLink link, Metadata metadata);
}
