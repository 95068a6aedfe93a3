/*
 * A reference policy that accepts references from every URL; it keeps no state and is
 * serializable.
 */
package com.nortedor.nortedor;

import java.io.Serializable;
import java.net.URL;

public class DefaultReferencePolicy
   implements ReferencePolicy,
              Serializable
{
   public boolean isAcceptingReferences(URL url)
   {
      return true;
   }
}
