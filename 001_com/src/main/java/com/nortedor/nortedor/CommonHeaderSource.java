package com.nortedor.nortedor;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 	This is a RequestHeaderSource which as such can be added to (multiple) 
 *  CompositeRequestHeaderSources.
 *  The caller can accumulate headers in it by calling the putAll() method.
 */
public class CommonHeaderSource implements RequestHeaderSource{
	private static Logger LOGGER = Logger.getLogger(CommonHeaderSource.class.getName());
	
	HashMap headers = new HashMap();

	public void clear(){
		headers.clear();
	}

	public void putAll(Map map){
		headers.putAll(map);
	}
	
	/**
	 * A shallow copy, so changes to the returned map do not alter the stored headers.
	 */
	public Map getHeaders(){
		return (Map)headers.clone();
	}
	
	/**
	 * Each entry with a non-null key and value is passed to setHeader as strings. The order
	 * follows the HashMap and is not fixed.
	 */
	public void updateRequestHeaders(URL url, HeaderMap requestHeaders) {
		Iterator iterateEntries = headers.entrySet().iterator();
		while(iterateEntries.hasNext()){
			Map.Entry entry = (Map.Entry)iterateEntries.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if(key != null && value != null){
				if(LOGGER.isLoggable(Level.FINER)){
					LOGGER.fine("setHeader(" + key + ", " + value + ")");
				}
				requestHeaders.setHeader(key.toString(), value.toString());
			}
		}// end of while iterateEntries
	}
	
}
