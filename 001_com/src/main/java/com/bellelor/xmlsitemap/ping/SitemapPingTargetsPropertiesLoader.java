/*
 * Turns properties into ping targets. Each key ending in ".url" yields one target whose URL format
 * is that key's value and whose label comes from the matching ".label" key. Targets are added in
 * the order the key set iterates.
 */
package com.bellelor.xmlsitemap.ping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SitemapPingTargetsPropertiesLoader {
	
	public Collection<SitemapPingTarget> createTargets(Properties properties){
		ArrayList<SitemapPingTarget> targets = new ArrayList<SitemapPingTarget>();
		Iterator keyIt = properties.keySet().iterator();
		while(keyIt.hasNext()){
			Object key = keyIt.next();
			// A key must be a String and longer than ".url", so a bare ".url" key is skipped. For
			// example, "demo.url" gives the prefix "demo", and the label is read from "demo.label"
			// or falls back to "demo".
			if((key instanceof String)
					&& ((String)key).length() > urlPostfix.length()
					&& ((String)key).endsWith(urlPostfix)){
				String keyString = (String)key;
				String urlPrototype = properties.getProperty(keyString);
				String targetPrefix = keyString.substring(0, keyString.length() - urlPostfix.length());
				String label = properties.getProperty(targetPrefix + labelPostfix, targetPrefix);
				
				SitemapPingTarget target = new SitemapPingTarget();
				target.setLabel(label);
				target.setUrlFormat(urlPrototype);
				targets.add(target);
				if(logger.isLoggable(Level.INFO)){
					logger.log(Level.INFO, "Added {0}", target);
				}
			}
		}
		return targets;
	}
	
	private static final Logger logger = Logger.getLogger(SitemapPingTargetsPropertiesLoader.class.getName());
	private static final String urlPostfix = ".url";
	private static final String labelPostfix = ".label";
}
