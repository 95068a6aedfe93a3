/*
 * Fills the Cookie request header for a URL from a CookieManager, leaving the headers untouched
 * when no manager is set or it yields no cookies for that URL.
 */
package com.nortedor.nortedor;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Headers source for request metadata.
 */
public class CookieHeaderSource implements RequestHeaderSource
{
   private static Logger LOGGER = Logger.getLogger(CookieHeaderSource.class.getName());

   CookieManager cookieManager;
   
   public CookieHeaderSource ()
   {
   }
   
   public CookieHeaderSource ( CookieManager cookieManager )
   {
      this();
      setCookieManager(cookieManager);
   }
   
   public CookieManager getCookieManager()
   {
      return cookieManager;
   }
   public void setCookieManager(CookieManager v)
   {
      cookieManager = v;
   }
   
   public static final String HEADER_NAME = "Cookie";
   
   public void updateRequestHeaders(URL url, HeaderMap requestHeaders)
   {
      CookieManager cm = getCookieManager();
      if ( cm == null )
         return;
      
      String value = cm.getCookieHeader(url);
      if ( value == null || value.length() < 1 )
         return;
      
      // Cookies from the manager go first, and any Cookie value already on the request is appended
      // after a bare semicolon: manager a=1 with existing b=2 gives a=1;b=2.
      String current = requestHeaders.getHeader(HEADER_NAME);
      if ( current != null && current.length() > 0 )
         value = value+";"+current;
      
      if ( LOGGER.isLoggable(Level.FINE) )
         LOGGER.fine("setHeader(Cookie) for " + url);
         
      // HeaderMap upper-cases names, so this replaces an earlier Cookie entry whatever case it was
      // stored under.
      requestHeaders.setHeader(HEADER_NAME, value);
   }
}
