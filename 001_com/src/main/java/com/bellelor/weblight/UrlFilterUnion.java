/*
 * Merges the URL lists of the added filters into one enumeration: listURLs asks each filter for
 * its list and adds it to a URLEnumerationUnion, which drops duplicates only if every list uses
 * the same sort order.
 */
package com.bellelor.weblight;

import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.URLFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unites several URLFilters, assuming that all enumerations are
 * sorted in the same order.
 * 
 */
public class UrlFilterUnion
implements URLFilter
{

	private List filters = null;
	
	public void add(URLFilter filter) {
		if (filters == null)	filters = new ArrayList();
		filters.add(filter);
	}
	
	public URLEnumeration listURLs() throws StorageException {
		URLEnumeration returns;
		// With no filter ever added, the list stays null and the shared empty enumeration is
		// returned.
		if (filters == null)	returns = UrlEnumerationEmpty.getInstance();
		else
		{
			URLEnumerationUnion pendingReturns = new URLEnumerationUnion();
			Iterator iterateFilters = filters.iterator();
			while (iterateFilters.hasNext())
			{
				pendingReturns.add(((URLFilter)iterateFilters.next()).listURLs());
			}
			returns = pendingReturns;
		}
		return returns;
	}
}
