/*
 * Keeps login credentials for web authentication in three maps: a sorted map from
 * WWWAuthenticateIdentity to PasswordAuthentication, a map recording which identity each URL is
 * tied to, and per-protocol proxy credentials. Lookups by URL first follow the URL's identity;
 * failing that, the multi-result find scans the sorted map for identities sharing the URL's
 * protocol, host and port. Setters create or replace the URL's identity when scheme or realm
 * differ, then store credentials under it. The first two maps are created lazily through
 * overridable create methods.
 */
package com.nortedor.nortedor;

import java.io.Serializable;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PasswordAuthenticationManager implements Serializable
{
  public PasswordAuthenticationManager()
  {
  }

  String defaultScheme = "Basic";

  public String getDefaultScheme()
  {
    return defaultScheme;
  }

  public void setDefaultScheme(String scheme)
  {
    this.defaultScheme = scheme;
  }

  public PasswordAuthentication[] findPasswordAuthentication(URL url)
  {
    // An identity is registered for this URL: return only its authentication.
    WWWAuthenticateIdentity ident = getWWWAuthenticateIdentity(url);
    if (ident != null)
    {
      PasswordAuthentication found = findPasswordAuthentication(ident);
      // The single element is null when the identity has no stored credentials.
      PasswordAuthentication[] returns = new PasswordAuthentication[1];
      returns[0] = found;
      return returns;
    }
    // Otherwise collect every authentication stored for the URL's protocol, host and port.
    WWWAuthenticateIdentity start = new WWWAuthenticateIdentity(url, "");
    // subMap takes keys from start inclusive to end exclusive; for port 80 the range runs from the
    // realm-less identity at port 80 up to port 81, relying on identity ordering to group one
    // protocol, host and port together.
    WWWAuthenticateIdentity end = new WWWAuthenticateIdentity(start.getProtocol(), start.getHost(), start.getPort()+1, start.getRealm());
    SortedMap part = getPasswordAuthenticationMap().subMap(start, end);
    Collection values = part.values();
    PasswordAuthentication[] returns = new PasswordAuthentication[values.size()];
    return (PasswordAuthentication[])values.toArray(returns);
  }

  public PasswordAuthentication getPasswordAuthentication(URL url)
  {
    WWWAuthenticateIdentity ident = getWWWAuthenticateIdentity(url);
    if (ident != null)
    {
      return findPasswordAuthentication(ident);
    }
    return null;
  }

  public PasswordAuthentication findPasswordAuthentication(URL url, String realm)
  {
    return findPasswordAuthentication(new WWWAuthenticateIdentity(url, realm));
  }

  public PasswordAuthentication findPasswordAuthentication(String scheme, URL url, String realm)
  {
    return findPasswordAuthentication(new WWWAuthenticateIdentity(scheme, url, realm));
  }

  public PasswordAuthentication findPasswordAuthentication(WWWAuthenticateIdentity identity)
  {
    Map map = getPasswordAuthenticationMap();
    Object returns = map.get(identity);
    // The instanceof test turns both a missing key and a null value into null.
    if (returns instanceof PasswordAuthentication)
      return (PasswordAuthentication) returns;
    return null;
  }

  public void setPasswordAuthentication(URL url, String realm, PasswordAuthentication authentication)
  {
    setPasswordAuthentication(getDefaultScheme(), url, realm, authentication);
  }

  public void setPasswordAuthentication(String scheme, URL url, String realm, PasswordAuthentication authentication)
  {
    WWWAuthenticateIdentity ident = getWWWAuthenticateIdentity(url);
    // realm and scheme must be non-null since equals is called on them. A mismatch ties the URL to
    // a new identity; credentials stored under the old identity stay in the map.
    if (ident == null || !realm.equals(ident.getRealm()) || !scheme.equals(ident.getScheme()))
    {
      ident = new WWWAuthenticateIdentity(scheme, url, realm);
      setWWWAuthenticateIdentity(url, ident);
    }
    setPasswordAuthentication(ident, authentication);
  }

  public void setPasswordAuthentication(WWWAuthenticateIdentity identity, PasswordAuthentication authentication)
  {
    Map map = getPasswordAuthenticationMap();
    map.put(identity, authentication);
  }

  public void removePasswordAuthentication(String scheme, URL url, String realm)
  {
    WWWAuthenticateIdentity ident = getWWWAuthenticateIdentity(url);
    // When the URL's identity matches, its credentials are removed but the URL keeps its identity;
    // otherwise the URL's tie is dropped and the rebuilt identity's credentials are removed.
    if (ident == null || !realm.equals(ident.getRealm()) || !scheme.equals(ident.getScheme()))
    {
      remove(url);
      ident = new WWWAuthenticateIdentity(scheme, url, realm);
    }
    removePasswordAuthentication(ident);
  }

  public void removePasswordAuthentication(URL url, String realm)
  {
    removePasswordAuthentication(getDefaultScheme(), url, realm);
  }

  public void removePasswordAuthentication(WWWAuthenticateIdentity identity)
  {
    Map map = getPasswordAuthenticationMap();
    map.remove(identity);
  }

  /**
   * Maps each WWWAuthenticateIdentity to its PasswordAuthentication.
   */
  private SortedMap passwordAuthenticationMap;

  protected SortedMap getPasswordAuthenticationMap()
  {
    if (passwordAuthenticationMap == null)
      passwordAuthenticationMap = createPasswordAuthenticationMap();
    return passwordAuthenticationMap;
  }

  protected SortedMap createPasswordAuthenticationMap()
  {
    // A TreeMap without a comparator needs identities that are Comparable; the range scans depend
    // on this ordering.
    return new TreeMap();
  }

  protected void setPasswordAuthenticationMap(SortedMap map)
  {
    this.passwordAuthenticationMap = map;
  }

  private Map identityByURL;

  protected Map getIdentityByURL()
  {
    if (identityByURL == null)
      identityByURL = createIdentityByURL();
    return identityByURL;
  }

  protected Map createIdentityByURL()
  {
    return new HashMap();
  }

  protected void setIdentityByURL(Map identities)
  {
    this.identityByURL = identities;
  }

  /**
   * Returns null when no identity is tied to the URL.
   */
  public WWWAuthenticateIdentity getWWWAuthenticateIdentity(URL url)
  {
    return (WWWAuthenticateIdentity) getIdentityByURL().get(url);
  }

  /**
   * Same range scan as the URL lookup above, returning identities instead of credentials.
   */
  public WWWAuthenticateIdentity[] findWWWAuthenticateIdentities(URL url)
  {
    WWWAuthenticateIdentity start = new WWWAuthenticateIdentity(url, "");
    WWWAuthenticateIdentity end = new WWWAuthenticateIdentity(start.getProtocol(), start.getHost(), start.getPort()+1, start.getRealm());
    SortedMap part = getPasswordAuthenticationMap().subMap(start, end);
    Collection values = part.keySet();
    WWWAuthenticateIdentity[] returns = new WWWAuthenticateIdentity[values.size()];
    return (WWWAuthenticateIdentity[])values.toArray(returns);
  }

  public void setWWWAuthenticateIdentity(URL url, WWWAuthenticateIdentity identity)
  {
    getIdentityByURL().put(url, identity);
  }

  /**
   * Drops only the URL's identity tie; stored credentials remain.
   */
  public void remove(URL url)
  {
    getIdentityByURL().remove(url);
  }

  private Map proxyByProtocol = new HashMap();

  public void setProxyAuthentication(String protocol, PasswordAuthentication authentication)
  {
    // A null authentication clears the protocol's entry, so later lookups return null.
    if (authentication != null)
      proxyByProtocol.put(protocol, authentication);
    else
      proxyByProtocol.remove(protocol);
  }

  public PasswordAuthentication getProxyAuthentication(String protocol)
  {
    return (PasswordAuthentication)proxyByProtocol.get(protocol);
  }
}
