/*
 * Builds one shared collection of sitemap ping targets when the class is initialised, and
 * getDefaultSitemapPingTargets returns it. The properties resource is looked up next to this
 * class. If it is missing or cannot be read, the problem is logged and whatever properties did
 * load go to SitemapPingTargetsPropertiesLoader, so the result is an empty or partial collection
 * rather than an exception.
 */
package com.bellelor.xmlsitemap.ping;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultSitemapPingTargetsFactory implements Serializable{
	
	private static final Logger logger = Logger.getLogger(DefaultSitemapPingTargetsFactory.class.getName());
	private static final long serialVersionUID = 1L;
	private static final String resourceName = DefaultSitemapPingTargetsFactory.class.getSimpleName() + ".properties";
	
	public static Collection<SitemapPingTarget> getDefaultSitemapPingTargets(){
		return defaultFactory.targets;
	}
	
	/**
	 * Must stay below logger and resourceName: static initialisers run in textual order, and this
	 * constructor call uses both.
	 */
	private static DefaultSitemapPingTargetsFactory defaultFactory = new DefaultSitemapPingTargetsFactory();
	protected DefaultSitemapPingTargetsFactory(){
		
		Class clazz = DefaultSitemapPingTargetsFactory.class;
		Properties targetProperties = new Properties();
		InputStream stream = clazz.
				getResourceAsStream(resourceName);
		if(stream!=null){
			try{
				targetProperties.load(stream);
			}catch(IOException ioe){
				logger.log(Level.SEVERE, "Cannot load default ping targets", ioe);
			}finally{
				try{
					stream.close();
				}catch(Exception ex){
					logger.log(Level.WARNING, "Cannot close default ping targets", ex);
				}
			}
		}else{
			logger.log(Level.WARNING, "Cannot find {0}", resourceName);
		}
		SitemapPingTargetsPropertiesLoader loader = new SitemapPingTargetsPropertiesLoader();
		targets = loader.createTargets(targetProperties);
		if(logger.isLoggable(Level.INFO)){
			logger.log(Level.INFO, "Loaded {0,number,integer} targets", targets.size());
		}
	}
	
	/**
	 * This empty-list initialiser runs before the constructor body, which then replaces it with
	 * the loaded targets.
	 */
	protected transient Collection<SitemapPingTarget> targets = Collections.emptyList();
}
