/*
 * Keeps URLs ordered by their external string form and hands them out through the URLEnumeration
 * interface. Duplicates, judged by that same string comparison, are stored once.
 */
package com.bellelor.weblight;

import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;

import java.io.Serializable;
import java.net.URL;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class storing URLs in sorted order.
 */
public class
SortedURLSet
implements Serializable
{
	/**
	 * The TreeSet uses the shared URLComparator, so two URLs whose external forms are the same
	 * string count as one entry.
	 */
	SortedSet set = new TreeSet(URLComparator.getInstance());

	public void add(URL url)
	{ set.add(url); }

	public URLEnumeration enumerate()
	{ return new URLEnumBridge(set.iterator()); }

	/**
	 * Adapts the set's iterator, so items come out in ascending string order.
	 */
	public class URLEnumBridge
	implements URLEnumeration
	{ Iterator adapts;
		protected URLEnumBridge()
		{  }
		public URLEnumBridge(Iterator it)
		{ this(); adapts = it; }
		public boolean hasMoreElements()
		{ return adapts.hasNext(); }
		/**
		 * A StorageException from nextURL is returned as the element rather than thrown, since
		 * this method declares no checked exceptions.
		 */
		public Object nextElement()
		{ try
			{ return nextURL(); }
			catch (StorageException se)
			{ return se; } }
		public URL nextURL() throws StorageException
		{ return (URL)adapts.next(); }
	}
}
