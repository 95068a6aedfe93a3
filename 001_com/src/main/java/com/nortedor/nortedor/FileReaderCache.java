/*
 * Keeps at most one open FileReader and hands it back when the same file is opened again
 * unchanged. open checks isFileCached and otherwise creates a reader and stores it through cache,
 * which closes whatever reader was held before. A cached reader is returned as it is, positioned
 * wherever earlier reads left it. close empties the entry, and main opens each argument in turn
 * and then closes.
 */
package com.nortedor.nortedor;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A single-entry cache for FileReaders.
 */
public class FileReaderCache
{
   protected File LastFile;
   /**
    * Together with a null LastFile, Long.MAX_VALUE marks the empty state.
    */
   protected long LastModified = Long.MAX_VALUE;
   protected FileReader LastReader;

   public FileReader open( File file )
      throws IOException
   {
      if ( isFileCached(file) )
         return LastReader;
      
      FileReader returns = new FileReader(file);
      cache( file, returns );

      return returns;
   }

   /**
    * Whether the file is the cached one and unchanged since caching.
    */
   public boolean isFileCached( File file )
   {
      try
      {
         // Both canonical paths must agree and the modification time must equal the one recorded
         // at caching, so a file changed since then, or removed (lastModified 0), misses.
         return ( LastFile != null
                  && file.getCanonicalPath().equals(LastFile.getCanonicalPath()) 
                  && file.lastModified() == LastModified );
      }
      catch ( IOException ioe )
      {
         // File.getCanonicalPath() failed.
         return false;
      }
   }

   /**
    * Replace the cached entry, closing the previous reader.
    * @throws NullPointerException if file is null
    */
   public void cache( File file, FileReader reader )
   {
      LastModified = file.lastModified();
      
      // Errors while closing are ignored, so the new entry is always stored.
      if ( LastReader != null )
         try
         {
            LastReader.close();
         }
         catch ( IOException ioe )
         {
            // Shouldn't be an issue.
         }
         
      LastReader = reader;
      LastFile = file;
   }

   public void close()
   {
      // Resets to the empty state, so isFileCached fails until the next open.
      LastModified = Long.MAX_VALUE;
      if ( LastFile != null )
         LastFile = null;

      if ( LastReader != null )
      {
         try
         {
            LastReader.close();
         }
         catch ( IOException ioe )
         {
            // Ignore
         }
            
         LastReader = null;
      }
   }
   
   public static void main(String args[])
   {
      FileReaderCache cache = new FileReaderCache();
      
      for ( int i = 0 ; i < args.length ; i++ )
      {
         try
         {
            cache.open(new File(args[i]));
         }
         catch ( IOException ioe )
         {
            ioe.printStackTrace();
         }
      }
      
      cache.close();
   }
}
