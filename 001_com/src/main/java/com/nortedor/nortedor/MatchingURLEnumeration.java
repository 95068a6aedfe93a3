/*
 * Filters another URL enumeration, passing on only URLs the pattern scores above zero.
 * hasMoreElements and nextURL both call getReady, which reads ahead and holds one pending match in
 * Next, so repeated hasMoreElements calls skip nothing.
 */
package com.nortedor.nortedor;

import java.net.URL;
import java.util.NoSuchElementException;

/*
[Enumeration]-->[MatchingURLEnumeration]
[Patterns]<--[MatchingURLEnumeration]
 */
public class MatchingURLEnumeration implements URLEnumeration
{
  protected URLEnumeration Source;
  protected URLPattern Pattern;

  public MatchingURLEnumeration(URLEnumeration src, URLPattern pattern)
  {
    Source = src;
    Pattern = pattern;
  }

  protected boolean Ready = false;
  protected boolean More = true;
  protected URL Next;
  /**
   * Drops non-matching URLs until one matches or the source ends; if the source yields a scoring 0
   * then b scoring 2, a is dropped and b is held.
   */
  protected void getReady() throws StorageException
  {
    while (!Ready && More)
    {
      More = Source.hasMoreElements();
      if (More)
      {
        Next = Source.nextURL();
        Ready = Pattern.score(Next) > 0;
      }
    }
  }

  public boolean hasMoreElements()
  {
    try
    {
      getReady();
      return Ready;
    }
    catch (StorageException ex)
    {
      return false;
    }
  }

  public Object nextElement()
  {
    try
    {
      return nextURL();
    }
    catch (StorageException se)
    {
      return se;
    }
  }

  public URL nextURL() throws StorageException
  {
    getReady();
    if (More)
    {
      Ready = false;
      return Next;
    }
    throw new NoSuchElementException("Out of elements");
  }

  public String toString()
  {
    StringBuffer returns = new StringBuffer();
    String join = "";
    // Draining the remaining URLs leaves the enumeration exhausted afterwards.
    while (hasMoreElements())
    {
      returns.append(join).append(nextElement());
      join = ", ";
    }
    return returns.toString();
  }
}
