/*
 * Keeps at most one open read-only RandomAccessFile, for the file opened last, and hands it back
 * while that file is requested again. A file counts as the same when canonical path and
 * modification time both match; otherwise a new handle replaces the cached one, which is closed.
 * Callers share the returned handle, including its file position.
 */
package com.nortedor.nortedor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileCache
{
  protected File LastFile;
  protected long LastModified = Long.MAX_VALUE;
  protected RandomAccessFile LastReader;
  protected String Mode = "r";
  
  public RandomAccessFileCache()
  {
  
  }

  public RandomAccessFile open(File file) throws IOException
  {
    if (isFileCached(file))
    {
      return LastReader;
    }
    RandomAccessFile returns = new RandomAccessFile(file, Mode);
    cache(file, returns);
    return returns;
  }

  public boolean isFileCached(File file)
  {
    try
    {
      // A failure resolving canonical paths counts as not cached.
      return LastFile != null && file.getCanonicalPath().equals(LastFile.getCanonicalPath()) &&
          file.lastModified() == LastModified;
    }
    catch (IOException ioe)
    {
      return false;
    }
  }
  
  public void cache(File file, RandomAccessFile reader)
  {
    // Recording the time at caching means a later change to the file forces a reopen.
    LastModified = file.lastModified();
    if (LastReader != null)
    {
      try
      {
        LastReader.close();
      }
      catch (IOException ioe)
      {
      }
    }
    LastReader = reader;
    LastFile = file;
  }
  
  public void close()
  {
    LastModified = Long.MAX_VALUE;
    if (LastFile != null)
      LastFile = null;
    if (LastReader != null)
    {
      try
      {
        LastReader.close();
      }
      catch (IOException ioe)
      {
      }
      LastReader = null;
    }
  }
  
  public static void main(String[] args)
  {
    RandomAccessFileCache cache = new RandomAccessFileCache();
    for (int i = 0; i < args.length; i++)
    {
      try
      {
        cache.open(new File(args[i]));
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    cache.close();
  }
}
