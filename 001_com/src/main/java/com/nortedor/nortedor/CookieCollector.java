package com.nortedor.nortedor;

import java.net.URL;

/**
 * Interface for handling cookie metadata
 * created during document fetching.
 */
public interface CookieCollector
{
   /**
    * Receives the raw Set-Cookie header value returned for url.
    */
   void updateCookies(URL url, String header );
}
