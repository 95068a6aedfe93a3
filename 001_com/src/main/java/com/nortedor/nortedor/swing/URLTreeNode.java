/*
 * Leaf tree node (children not allowed) holding a URL both as a string and as a parsed URL;
 * setting either form updates or clears the other, and getURL parses the string only when asked.
 */
package com.nortedor.nortedor.swing;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.tree.DefaultMutableTreeNode;

public class URLTreeNode extends DefaultMutableTreeNode
  implements URLSource, Serializable
{
  protected URL url;
  private String sUrl;
  
  public URLTreeNode(URL url) { this(url.toExternalForm(),url); }
  public URLTreeNode(String sUrl) { super(sUrl,false); setSUrl(sUrl); }
  public URLTreeNode(Object userObject, URL url) { super(userObject,false); setURL(url); }
  public URLTreeNode(Object userObject, String sUrl) { super(userObject,false); setSUrl(sUrl); }
  protected URLTreeNode() {}
  
  public void setURL(URL url) {
    this.url = url;
    if (url==null) sUrl=null; else sUrl=url.toExternalForm();
  }
  public URL getURL() { 
    // Parses only when no URL is cached; a malformed string prints its trace, returns null, and is
    // parsed again on the next call.
    if (url==null && sUrl !=null) {
      try {
        url = com.bellelor.net.URLFactory.getInstance().getURL(sUrl);
      } catch (MalformedURLException mue) {
        mue.printStackTrace();
      }
    }
    return(url);
  }
  
  public String getSUrl() { return(sUrl); }
  public void setSUrl(String sUrl) { this.sUrl = sUrl; url=null; }
}
