package com.bellelor.weblight;

import com.bellelor.log.Factory;
import com.bellelor.urlrule.URLPatternCondition;

import java.net.URL;

import org.apache.commons.logging.Log;

/**
 * Creates conditions representing common types of Nortedor
 * URLFilter, so that a whole filter can be given as one Condition.
 * 
 */
public class URLConditionFactory {
	/**
	 * Shared logger; debug text is built only when debug logging is enabled.
	 */
	private static Log LOG = Factory.getJCLog(URLConditionFactory.class);
	
	/**
	 * Constructs and returns a rule suitable for using as the
	 * safety rule. It simply matches the domain name and maybe
	 * a path component.
	 * @param url URL of the crawl
	 */
	public static URLPatternCondition getDefaultCondition(URL url) {
		String s = url.toExternalForm();
		if (LOG.isDebugEnabled()) LOG.debug("getDefaultCondition("+s+")");
		
		// remove trailing fragment ID
		String fragId = url.getRef();
		if (fragId != null && s.endsWith(fragId))
		{
			s = s.substring(0,s.length()-fragId.length()-1);
			if (LOG.isDebugEnabled()) LOG.debug(
				"removed trailing fragId '"+fragId+"', '"+s+"' remains");
		}
		
		// remove trailing query
		String query = url.getQuery();
		if (query != null && s.endsWith(query))
		{
			s = s.substring(0,s.length()-query.length()-1);
			if (LOG.isDebugEnabled()) LOG.debug(
				"removed trailing query '"+query+"', '"+s+"' remains");
		}
		
		// remove trailing basename, if not setting the root
		String path = url.getPath();
		if (path != null && s.endsWith(path)) {
			int p = path.lastIndexOf("/");
			if (p != -1 && p < path.length()-1) {
				s = s.substring(0,s.length()-(path.length()-p)+1);
				if (LOG.isDebugEnabled()) LOG.debug(
					"removed trailing path '"+path+"', '"+s+"' remains");
			}		
		}
		
		URLPatternCondition returns = new URLPatternCondition();
		returns.setMatch(s);
		returns.setMatchStart(true);
		returns.setMatchCase(false);
		returns.setMatchEnd(false);
		return returns;
	}
	
	/**
	 * Returns the parent directory with its trailing slash, for example "/a/b/" or "/a/b.html"
	 * give "/a/". Returns null for a null URL or a path of "" or "/".
	 */
	protected static String getPathParent(URL url) {
		String returns = null;
		if (url != null) {
			String path = url.getPath();
			if (path != null && path.length()>1) {
				if (path.endsWith("/"))
					path = path.substring(0,path.length()-1);
				int i = path.lastIndexOf("/");
				if (i != -1) path = path.substring(0,i+1);
				returns = path;
			}
		}
		return returns;
	}
	
	protected URLConditionFactory() {}
}
