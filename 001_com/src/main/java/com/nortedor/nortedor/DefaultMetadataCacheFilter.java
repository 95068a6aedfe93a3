/*
 * Lists URLs by delegating to a MetadataCache, in the cache's order, either all of them or only
 * those that match a pattern.
 */
package com.nortedor.nortedor;

import com.bellelor.weblight.UrlEnumerationEmpty;

/**
 * Filter listing the URLs held by a metadata cache.
 */
public class DefaultMetadataCacheFilter 
   implements URLFilter, URLPatternFilter
{
   public DefaultMetadataCacheFilter ()
   {
   }
   
   public DefaultMetadataCacheFilter(MetadataCache metadataCache)
   {
      this();
      setMetadataCache(metadataCache);
   }
   
   public URLEnumeration listURLs()
      throws StorageException
   {    
      MetadataCache cache = getMetadataCache();
      // Without a cache, both list methods return the shared empty enumeration rather than null or
      // an exception.
      if ( cache == null )
         return UrlEnumerationEmpty.getInstance();
      
      return cache.getOrderedURLs();
   }
   
   public URLEnumeration listURLs(URLPattern pattern)
   throws StorageException
   {
      MetadataCache cache = getMetadataCache();
      if ( cache == null )
         return UrlEnumerationEmpty.getInstance();
      
      // Pattern matching is left entirely to the cache.
      return cache.getOrderedURLs(pattern);
   }
   
   private MetadataCache metadataCache;
   
   public MetadataCache getMetadataCache ()
   {
      return metadataCache;
   }
   
   public void setMetadataCache( MetadataCache metadataCache )
   {
      this.metadataCache = metadataCache;
   }


}
