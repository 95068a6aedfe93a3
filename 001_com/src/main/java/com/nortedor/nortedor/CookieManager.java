/*
 * Stores cookies received from servers and builds the Cookie request header from them. Incoming
 * Set-Cookie text is parsed by ClientCookie.readCookies, and each parsed cookie replaces a stored
 * cookie it is identity-equal to, all within one HashSet used by every method. getCookieHeader
 * selects stored cookies by path prefix and domain match through findCookies. It then formats them
 * in the plain name=value form if any selected cookie has a version below 1, otherwise in the
 * $Version=1 form. No method is synchronized.
 */
package com.nortedor.nortedor;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Collection of possibly overlapping (RFC 2965.3.3)
 * in-force cookies
 */
public class CookieManager
   implements CookieCollector
{
   public void updateCookies(URL url,  String cookies)
   {
      ClientCookie[] cooked = 
         ClientCookie.readCookies(url, cookies);
      
      // Text that parses to null or to no cookies leaves the store unchanged.
      if ( cooked == null || cooked.length < 1 )
         return ;
      
      updateCookies(cooked);
   }
   
   public void updateCookies(ClientCookie[] cookies)
   {
      // The loop condition treats a null array as empty.
      for ( int cookiesIndex = 0  ;
            cookies != null && cookiesIndex < cookies.length  ;
            cookiesIndex++ )
      {
         updateCookie(cookies[cookiesIndex]);
      }
   }
   
   public void updateCookie(ClientCookie cookie)
   {
      Set cs = getCookieSet();
      
      // Removes at most one identity-equal cookie before adding, so a cookie sent again replaces
      // its older copy instead of sitting beside it.
      for ( Iterator cookieIterator = cs.iterator() ;
            cookieIterator.hasNext() ; )
      {
         ClientCookie other = (ClientCookie)cookieIterator.next();
         if ( cookie.isIdentityEqual(other))
         {
            cookieIterator.remove();
            break;
         }
      }
      
      cs.add(cookie);
   }
   
   public void removeCookie(ClientCookie cookie)
   {
      getCookieSet().remove(cookie);
   }
   
   public ClientCookie[] getCookies ()
   {
      Set cs = getCookieSet();
      if ( cs == null )
         return new ClientCookie[0];
      
      ClientCookie[] returns =
         new ClientCookie[cs.size()];
      return (ClientCookie[])cs.toArray(returns);
   }
   
   protected Set cookieSet = new HashSet();
   
   protected Set getCookieSet ()
   {
      return cookieSet;
   }
   protected void setCookieSet(Set v)
   {
      cookieSet = v;
   }
   
   public String getCookieHeader(URL url)
   {
      ClientCookie[] cookies = 
         findCookies(url);
      
      if ( cookies == null || cookies.length == 0 )
         return null;
      
      // Starts at 1 and stops scanning at the first cookie with a lower version, so one version-0
      // cookie among version-1 ones switches the whole header to the old format: versions [1, 0,
      // 1] end with minVersion 0.
      int minVersion = 1;
      for ( int cookieIndex = 0  ; 
            minVersion == 1 &&
            cookieIndex < cookies.length  ;
            cookieIndex++ )
      {
         ClientCookie cookie =
            cookies[cookieIndex];
         
         minVersion =
            Math.min(minVersion, 
                     cookie.getVersion());
      }
         
      if ( minVersion < 1 )
         return version0Header(cookies);
      else 
         return version1Header(cookies);
   }
   
   /**
    * Subclasses can override this to change the order in which cookies appear in the header.
    */
   protected Comparator getRequestCookieComparator()
   {
      return ClientCookie.PATH_LENGTH_COMPARATOR;
   }
   
   protected String version0Header(ClientCookie[] cookies)
   {
      if ( cookies == null || cookies.length < 1 )
         return null;
      
      StringBuffer returns = new StringBuffer();
      // Sorts the passed array in place; findCookies hands over a newly built array, so the stored
      // set is unaffected.
      Arrays.sort(cookies, getRequestCookieComparator());
      
      String sep = "";
      
      for ( int cookieIndex = 0  ;
            cookieIndex < cookies.length  ;
            cookieIndex++ )
      {
         ClientCookie cookie =
            (ClientCookie)cookies[cookieIndex];
         
         // TODO collapse $domain, $path, ...
         
         returns.append(sep);
         // Old-style pairs are joined with a semicolon and space, as in a=1; b=2.
         returns.append(cookie.getName()).append("=").append(cookie.getValue());
         sep = "; ";
      }
      
      return returns.toString();
   }

   protected String version1Header(ClientCookie[] cookies)
   {
      if ( cookies == null || cookies.length < 1 )
         return null;
      
      StringBuffer returns = new StringBuffer();
      Arrays.sort(cookies, getRequestCookieComparator());
      
      // The version marker rides on the first separator, so it is written once, before the first
      // cookie with a name. Cookies with a null name are left out, and if none has a name the
      // result is an empty string.
      String sep = "$Version=1; ";
      
      for ( int cookieIndex = 0  ;
            cookieIndex < cookies.length  ;
            cookieIndex++ )
      {
         ClientCookie cookie =
            (ClientCookie)cookies[cookieIndex];
         
         // TODO collapse $domain, $path, ...
         
         if ( cookie.getName() != null )
         {
            returns.append(sep);
            cookie.append(returns, 1);
            sep = "; ";
         }
      }
      
      return returns.toString();
   }
   
   protected static final ClientCookie[] NO_COOKIES = new ClientCookie[0];

   public ClientCookie[] findCookies(URL url)
   {
      // rfc2965-4.3.2
      String host = url.getHost();
      // A URL without host or file gets the shared empty array.
      if ( host == null )
         return NO_COOKIES;
      
      String file = url.getFile();
      if ( file == null )
         return NO_COOKIES;
      
      // A set is used, so the result has no fixed order until the header builders sort it.
      Collection returns = new HashSet();
      
      Set cs = getCookieSet();
      
      for ( Iterator 
               cookieIterator = cs.iterator() ;
            cookieIterator.hasNext() ; )
      {
         ClientCookie cookie =
               (ClientCookie)cookieIterator.next();
   
         // A cookie is kept only when it is unexpired, has a path that prefixes the URL's file
         // part, and has a domain that matches the host.
         if ( cookie.isExpired() )
            continue;
         
         String part =
            cookie.getPath();
         if ( part == null )
            continue;
         
         // This is a plain string prefix test on getFile, which includes any query: path /a
         // matches /a, /abc and /a/b?x=1.
         if ( ! file.startsWith(part) )
            continue;
         
         part = 
            cookie.getDomain();
         if ( part == null )
            continue;
         
         if ( ! domainMatches(host, part) )
            continue;
         
         returns.add(cookie);
      }

      ClientCookie[] r = new ClientCookie[returns.size()];
      return (ClientCookie[]) returns.toArray(r);
   }

   /**
    * Domain matching (rfc2965-1): the host equals the domain, or the
    * host ends with the domain at a label boundary and the domain
    * holds an embedded dot.
    */
   private static boolean domainMatches(String host, String domain)
   {
      int domainLength = domain.length();
      // An empty domain never matches.
      if ( domainLength == 0 )
         return false;
      
      if ( host.equalsIgnoreCase(domain) )
         return true;
      
      boolean leadingDot = domain.charAt(0) == '.';
      // A domain with a leading dot also matches the host that equals it without the dot: .ab.cd
      // matches ab.cd.
      if ( leadingDot && host.equalsIgnoreCase(domain.substring(1)) )
         return true;
      
      // Searching from index 1 skips a leading dot. A domain with no further dot, or whose only
      // further dot is its last character, is rejected: .cd and ab. both fail.
      int embeddedDot = domain.indexOf('.', 1);
      if ( embeddedDot < 0 || embeddedDot >= domainLength - 1 )
         return false;
      
      int hostLength = host.length();
      // Past the equality checks, a match needs the host to be strictly longer than the domain.
      if ( domainLength >= hostLength )
         return false;
      
      int offset = hostLength - domainLength;
      if ( ! host.regionMatches(true, offset, domain, 0, domainLength) )
         return false;
      
      // Host x.ab.cd against domain ab.cd gives offset 2, the tail ab.cd matches, and the
      // character before it is a dot, so the result is true. Host xab.cd gives offset 1, and the
      // preceding x fails. A leading-dot domain already carries its boundary dot inside the
      // matched tail.
      return leadingDot || host.charAt(offset - 1) == '.';
   }
}
