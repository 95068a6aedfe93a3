/*
 * Reacts to metadata events by passing a Set-Cookie response header on to a CookieCollector.
 * metadataChange picks a handler by checking deleted, then updated, then added, so an event
 * reporting several states takes only the first matching branch. Added and updated events both
 * read the header from the event's metadata and forward it with the event URL; deleted events and
 * cache clearing do nothing. With no collector set, the header is read but dropped.
 */
package com.nortedor.nortedor;

import java.net.URL;

/**
 * Listener for updating Cookies.
 */
public class CookieListener implements MetadataEventListener
{
   CookieCollector cookieCollector;
   
   public CookieListener () 
   {
   }
      
   public CookieListener ( CookieCollector cookieCollector )
   {
      this();
      setCookieCollector(cookieCollector);
   }
   
   public CookieCollector getCookieCollector()
   {
      return cookieCollector;
   }
   public void setCookieCollector(CookieCollector v)
   {
      cookieCollector = v;
   }
   

    public void metadataChange ( com.nortedor.nortedor.MetadataEvent event )
    {
       if ( event.isDeleted() )
          handleDeleteEvent(event);
       
       else if ( event.isUpdated() )
          handleUpdateEvent(event);
       
       else if ( event.isAdded() )
          handleAddEvent(event);
    }
    
    protected void handleUpdateEvent(com.nortedor.nortedor.MetadataEvent event)
    {
       updateCookies(event);
    }
    
    protected void handleAddEvent(com.nortedor.nortedor.MetadataEvent event)
    {
       updateCookies(event);
    }
    
    protected void updateCookies( com.nortedor.nortedor.MetadataEvent event )
    {
       // Each call writes a trace line to standard error.
       System.err.println(this+".updateCookies "+event);
       HeaderMap headers = event.getMetadata().getHeaderFields();
       // Events whose metadata has no header map, or no Set-Cookie entry, stop here without
       // reaching the collector.
       if ( headers == null )
          return;

       // The lookup ignores case because HeaderMap upper-cases names, and only the single stored
       // value is forwarded.
       String setCookie = headers.getHeader("Set-Cookie");
       if ( setCookie == null )
          return;

       updateCookies(event.getURL(), setCookie);
    }

    protected void updateCookies(URL url,  String cookies)
    {
       System.err.println(this+".updateCookies("+url+")");
       CookieCollector collector = getCookieCollector();
       if ( collector != null )
       {
          collector.updateCookies(url, cookies);
       }
    }

    protected void handleDeleteEvent(com.nortedor.nortedor.MetadataEvent event)
    {
    }


    public void metadataCleared ()
    {
    }

}
