package com.bellelor.weblight;

import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.URLFilter;
import com.nortedor.nortedor.URLPattern;
import com.nortedor.nortedor.URLPatternFilter;

/**
 * A pointless filter that simply passes no URLs. This can be a
 * deliberate aim or a utility for implementing other filters.
 * 
 */
public class URLFilterEmpty
implements URLFilter, URLPatternFilter
{
	/**
	 * One shared instance. Both listURLs forms return the same empty enumeration whatever pattern
	 * is given.
	 */
	private static final URLFilter myInstance = new URLFilterEmpty();
	public static URLFilter getInstance() { return myInstance; }
	
	protected URLFilterEmpty() {}
	
	public URLEnumeration listURLs() throws StorageException { 
		return UrlEnumerationEmpty.getInstance(); }
	
	public URLEnumeration listURLs(
		URLPattern pattern) throws StorageException
	{ return UrlEnumerationEmpty.getInstance(); }

}
