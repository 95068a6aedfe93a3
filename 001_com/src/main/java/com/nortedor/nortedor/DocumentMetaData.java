package com.nortedor.nortedor;

import java.io.IOException;
import java.net.URL;

/**
 * Per-URL record of a fetched document: response status, type and length, times, and the links
 * into and out of it.
 */
public interface DocumentMetaData
{
   String getContentType();

   void setContentType(String v);

   /**
    * The URL of this entry within the cache.
    */
   URL getURL();

   // ==============================================
   // HTTP/1.0 response status
   // ==============================================
   
   int getResponseCode();

   void setResponseCode(int v);

   String getResponseMessage();

   void setResponseMessage(String v);

   /**
    * Held as int, so a length above Integer.MAX_VALUE cannot be represented.
    */
   int getContentLength();

   void setContentLength(int v);

   long getLastModified();
   void setLastModified(long v);

   long getLastRequested();
   void setLastRequested(long v);

   /**
    * Time when this and its content expire.
    */
   long getExpiration();
   /**
    * Expiry of both this record and its content.
    */
   void setExpiration(long expiration);

   /**
    * ContentHandlers like HTML and XML parsers return metadata objects 
    * to store the relationships (links) between within themselves.
    */
   Object getContentTypeMetaData();

   /**
    * Handlers of specific document types like HTML and XML parsers assign metadata objects
    * to store the relationships (links) between within themselves.
    */
   void setContentTypeMetaData(Object v);

   /**
    * For cache top load all the details
    * on last access/read.
    */
   void update()
      throws IOException,
             WWContentHandlerException;
   
   /**
    * Iterate through the other URLs referenced by the document.
    */
   URLEnumeration listReferences();

   /**
    * Add a reference by the source.
    */
   void addReference(URL url);

   /**
    * Iterate through the URLs which reference this document.
    */
   URLEnumeration listReferers();

   /**
    * Process a URL which references this element.
    */
   void addReferer( URL fromUrl );
   
   /**
    * Certain protocols like mailto and silm
    * prohibit certain actions like validate.
    */
   public void setProtocolError ( String error );
   /**
    * Returns the value given to setProtocolError.
    */
   public String getProtocolError ();
}
