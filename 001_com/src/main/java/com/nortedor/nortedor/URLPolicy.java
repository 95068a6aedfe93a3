/*
 * Decides for one URL at a time whether it is allowed.
 */
package com.nortedor.nortedor;

import java.net.URL;

public interface URLPolicy {
	public boolean isAllowed( URL url );
}
