/*
 * A URL policy that allows every URL and keeps no state.
 */
package com.nortedor.nortedor;

import java.io.Serializable;
import java.net.URL;

public class DefaultURLPolicy
   implements URLPolicy,
              Serializable
{
   public boolean isAllowed(URL url)
   {
      return true;
   }
}
