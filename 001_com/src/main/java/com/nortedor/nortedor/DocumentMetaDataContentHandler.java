package com.nortedor.nortedor;

import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * A constraint on metadata for objects for content handlers.
 */
public abstract class DocumentMetaDataContentHandler
   extends ContentHandler
{
   /**
    * Assign the current DocumentMetaData object and pass the value
    * within the java.net.URLConnection object.
    */
   public abstract Object getContent(URLConnection urlConnection);
}
