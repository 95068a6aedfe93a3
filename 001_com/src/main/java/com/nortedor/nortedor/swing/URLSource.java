package com.nortedor.nortedor.swing;

import java.net.URL;

/**
 * <P>A source of URL objects.
 */

public interface URLSource {
	/**
	 * Gets the URL object associated with this source.
	 * @return the URL
	 */
	public URL getURL();
}
