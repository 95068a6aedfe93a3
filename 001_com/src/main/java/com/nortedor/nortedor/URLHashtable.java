/*
 * Keeps URLs as Hashtable keys, each mapped to the number of times add has seen it; count gives
 * distinct URLs, and remove drops a URL whatever its count.
 */
package com.nortedor.nortedor;

import java.net.URL;
import java.util.Hashtable;

/**
 * URL set implemented with hash table (fast, not persistent).
 */
public class URLHashtable {
    
    protected Hashtable hash = new Hashtable();
    
    public void add(URL url) {
        // Keys compare by URL.equals and hashCode, which may resolve host names.
        Integer oldI = (Integer)hash.get(url);
        int old = 0;
        if (oldI != null) old = oldI.intValue();
        old++;
        hash.put(url, new Integer(old));
    }
        
    public void clear() {
        hash.clear();
    }
    
    public void remove(URL url) {
        hash.remove(url);
    }
    
    public URLEnumeration listURLs() {
        return new EnumerationURL(hash.keys());
    }
    
    public boolean contains(URL url) {
        return hash.containsKey(url);
    }
    
    public int count() {
        return hash.size();
    }
}
