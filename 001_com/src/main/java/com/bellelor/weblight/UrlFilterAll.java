/*
 * Lists the URLs that the configured metadata cache returns from getOrderedURLs; setMetadataCache
 * must run before listURLs, or listURLs yields no URLs.
 */
package com.bellelor.weblight;

import com.nortedor.nortedor.MetadataCache;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.URLFilter;

/**
 * URLFilter to fetch all URLs in the metadata cache.
 * 
 */
public class UrlFilterAll
implements URLFilter
{

	public URLEnumeration listURLs()
	throws StorageException {
		System.err.println(getClass().getName()+".listURLs()");
		MetadataCache cache = getMetadataCache();
		URLEnumeration returns = UrlEnumerationEmpty.singleton;
		// Without a cache the result falls back to the shared empty enumeration rather than null.
		if (cache != null) returns = cache.getOrderedURLs();
		return returns;
	}
	

	private MetadataCache  metadataCache;
	
	public MetadataCache getMetadataCache() {
		return metadataCache;
	}

	public void setMetadataCache(MetadataCache metadataCache) {
		this.metadataCache = metadataCache;
	}

}
