package com.nortedor.nortedor;

/**Interface to I/O object that handles url patterns
 * @see {@link com.nortedor.nortedor.URLPattern }
 */
public interface URLPatternFilter {

	/** List the known urls matching a pattern
	 * @param filter An example of what might be excluded
	 * @return Enumeration of urls
	 * @see java.util.Enumeration
	 */
	public URLEnumeration listURLs( URLPattern filter ) throws StorageException;
}
