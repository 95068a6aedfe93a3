/*
 * Provides one shared enumeration with no URLs: hasMoreElements is always false and both element
 * methods throw NoSuchElementException.
 */
package com.bellelor.weblight;

import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;

import java.io.Serializable;
import java.net.URL;
import java.util.NoSuchElementException;

/**
 * A singleton enumeration of zero URLs.
 * 
 */
public class UrlEnumerationEmpty
implements URLEnumeration, Serializable
{

	/**
	 * Shared by getInstance and used directly by UrlFilterAll as its fallback.
	 */
	public final static UrlEnumerationEmpty singleton = new UrlEnumerationEmpty();
	public static URLEnumeration getInstance() { return singleton; }

	protected UrlEnumerationEmpty() { }

	public boolean hasMoreElements() { return false; }

	public Object nextElement() { 
		throw new NoSuchElementException("No more"); }

	public URL nextURL() throws StorageException { 
		// The cast is never reached; nextElement always throws an unchecked exception first.
		return (URL) nextElement(); }

	public String toString() { return ""; }

}
