/*
 * Adapts a plain Enumeration into a URLEnumeration that yields only the source's URL elements,
 * skipping everything else. It reads one element ahead: getNext advances the source until it finds
 * a URL and stores it, and hasMoreElements only reports whether that lookahead succeeded.
 */
package com.nortedor.nortedor;

import java.net.URL;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A URLEnumeration using a generic Enumeration.
 */
public class EnumerationURL
   implements URLEnumeration
{
   URL Next;
   Enumeration Enum;
   boolean MoreElements = false;
   protected Class UrlClass;

   public EnumerationURL( Enumeration e )
   {
      try
      {
         UrlClass = Class.forName("java.net.URL");
      }
      catch ( Exception ex )
      {}
      Enum = e;
      // Primes the lookahead, which is why the source has to be assigned first.
      getNext();
   }

   protected void getNext()
   {
      MoreElements = false;
      while ( !MoreElements && Enum.hasMoreElements() )
      {
         Object obj = Enum.nextElement();

         // Elements that are not URLs are taken from the source and discarded.
         if ( UrlClass.isAssignableFrom(obj.getClass() ) )
         {
            MoreElements = true;
            Next = (URL)obj;
         }
      }
   }

   public boolean hasMoreElements()
   {
      return MoreElements;
   }

   public Object nextElement()
   {
      return nextURL();
   }

   public URL nextURL()
   {
      if ( MoreElements )
      {
         URL returns = Next;
         // Advances before returning, so the next lookahead is ready for hasMoreElements.
         getNext();
         return returns;
      }
      else
         throw new NoSuchElementException("No More URLs");
   }

   public String toString()
   {
      String sep = "";
      String returns = "";
      // This consumes the remaining URLs, so afterwards the enumeration reports no more elements.
      while ( hasMoreElements() )
      {
         returns += sep + nextURL().toString();
         sep = ", ";
      }
      return returns;
   }
}
