/*
 * Declares a yes-or-no check, made per URL, about accepting references.
 */
package com.nortedor.nortedor;

import java.net.URL;

public interface ReferencePolicy
{
  public boolean isAcceptingReferences(URL url);
}
