/*
 * Stores HTTP header values under upper-cased names so that lookups ignore case. The backing map
 * is created lazily by the first put, and every read treats a missing map as empty, so a new
 * HeaderMap needs no setup. Subclasses can change the map type through createMap.
 */
package com.nortedor.nortedor;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Mapping from HTTP header name to value.
 */
public class HeaderMap
   implements Serializable
{
   protected Map map;
   
   public HeaderMap()
   {
   }
   
   public HeaderMap(Map map)
   {
      this();
      setMap(map);
   }
   
   public Map getMap()
   {
      return map;
   }
   protected Map createMap()
   {
      return new HashMap();
   }
   public void setMap(Map v)
   {
      map = v;
   }
   
   protected Set keySet()
   {
      Map m = getMap();
      // A missing map reads as an empty set, so getNames then returns an empty array.
      return m == null ? Collections.EMPTY_SET : m.keySet();
   }
   
   protected Object get(Object key)
   {
      Map m = getMap();
      return m == null ? null : m.get(key);
   }
   protected Object remove(Object key)
   {
      Map m = getMap();
      return m == null ? null : m.remove(key);
   }
   protected Object put(Object key, Object value)
   {
      Map m = getMap();
      if ( m == null )
      {
         // The first write creates a HashMap and installs it as the backing map.
         m = createMap();
         setMap(m);
      }
      return m.put(key, value);
   }
   
   public String[] getNames()
   {
      Set names = keySet();
      String[] returns =
         new String[names.size()];

      return (String[])names.toArray(returns);
   }
   
   public String getHeader(String name)
   {
      Object returns =
         get(normalizeName(name));
      
      // Values are returned through toString, so a non-string value in a supplied map still reads
      // as text.
      return returns == null ? null : returns.toString();
   }
   
   public void setHeader(String name, String value)
   {
      // Setting a name again replaces its value: setting Set-Cookie to a and then SET-COOKIE to b
      // leaves only b.
      put(normalizeName(name), value);
   }
   
   public void removeHeader(String name)
   {
      remove(normalizeName(name));
   }
   
   public void removeAllHeaders()
   {
      Map m = getMap();
      if ( m != null )
      m.clear();
   }

   /**
    * Normalize case to uppercase.
    */
   public String normalizeName(String name)
   {
      // A null name stays null and is used as the map key as it is.
      if ( name == null )
         return null;
      return name.toUpperCase();
   }
   
   public static HeaderMap EMPTY_HEADER_MAP =
      new HeaderMap();
}
