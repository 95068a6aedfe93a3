/*
 * Declares a callback given a URL and the HeaderMap to update for it.
 */
package com.nortedor.nortedor;

import java.net.URL;

public interface RequestHeaderSource
{
  public void updateRequestHeaders(URL url, HeaderMap headers);
}
