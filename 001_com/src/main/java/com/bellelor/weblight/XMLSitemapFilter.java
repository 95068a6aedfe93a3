package com.bellelor.weblight;

import com.bellelor.net.ContentType;
import com.bellelor.net.URLFactory;
import com.bellelor.net.url.ParameterDeleter;
import com.bellelor.urlrule.URLRule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides whether a URL is acceptable for an XML sitemap. This is
 * intended to
 * <ul>
 * <li>eliminate URLs not starting with the URL prefix</li>
 * <li>eliminate URLs matched by the exclusion rules</li>
 * <li>eliminate stylesheets, images, scripts and non-XML
 *     application content types</li>
 * <li>remove excluded query string parameters</li>
 * </ul>
 * 
 */
public class XMLSitemapFilter {

	/**
	 * Set of URLRules for which a (crawled) URL is excluded from the
	 * XML sitemap file.
	 */
	private URLRule[] excludeURLRules;
	/**
	 * Parameters to remove from the query string.
	 */
	private String[] excludeParameters;
	/**
	 * Prefix which the crawled URL must have to be included in the
	 * XML sitemap file. Typically this would be the beginning of the
	 * absoluteRoot, but not necessarily, eg for mirrored sites.
	 */
	private String urlPrefix;
	
	private ParameterDeleter paramEditor = new ParameterDeleter();
	
	public String[] getExcludeParameters() { return excludeParameters; }
	public void setExcludeParameters(String[] excludeParameters) {
		this.excludeParameters = excludeParameters;
		// Only this setter keeps the parameter deleter in step with the field.
		paramEditor.setParameterName(excludeParameters);
	}
	
	public String getUrlPrefix() { return urlPrefix; }
	public void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}
	
	public URLRule[] getExcludeURLRules() { return excludeURLRules; }
	public void setExcludeURLRules(URLRule[] excludeURLRules) {
		this.excludeURLRules = excludeURLRules;
	}
	
	private static final Logger logger =
		Logger.getLogger(XMLSitemapFilter.class.getName());
	
	/**
	 * False if the given URL has an unapproved content type.
	 * @param contentType HTTP content type
	 * @return false unless the contentType is approved
	 */
	public boolean isContentTypeAcceptable(String contentType) {
		// CSS, images, text/javascript, and application types other than XML are rejected. For
		// example, "application/pdf" is refused, and an application type passes only when
		// ContentType.isXml accepts it. Anything else, including other text types, is accepted.
		return
			! (
				ContentType.isCss(contentType)
				|| ContentType.isContentType(contentType, "image")
				|| ContentType.isContentType(contentType, "text/javascript")
				|| (
					ContentType.isContentType(contentType, "application")
					&& !ContentType.isXml(contentType)
				)
			);
	}
	
	/**
	 * False if the URL looks like a bad idea for an XML sitemap
	 * @param url URL to consider for sitemap
	 * @return true if the URL starts with the prefix and is not excluded
	 * @see #excludeURL(URL)
	 */
	public boolean acceptURL(URL url) {
		// A null URL or a null or empty prefix gives false instead of an exception. The prefix
		// test is a case-sensitive comparison against the external form.
		return 
			url != null
			&& urlPrefix != null
			/* Don't throw an exception on blank or null prefix */
			&& urlPrefix.length() > 0
			&& url.toExternalForm().startsWith(urlPrefix)
			&& !excludeURL(url);
	}
	
	/**
	 * Returns true if the given URL is in the excluded set of URLs,
	 * i.e. some excluded URLRule is met by it.
	 * @param url URL to consider for sitemap
	 * @return false unless some excluded URLRule applies to the url
	 * @see #acceptURL(URL)
	 */
	public boolean excludeURL(URL url) {
		boolean returns = false;
		if (excludeURLRules != null) {
			// Stops at the first rule that is met. A null rule array excludes nothing.
			for (int i=0; !returns && i<excludeURLRules.length; i++) {
				if (excludeURLRules[i].isMet(url)) returns = true;
			}
		}
		return returns;
	}
	
	
	/**
	 * @param url URL to rewrite
	 * @return the URL with the excluded query parameters removed, or
	 *         the given URL if nothing was removed
	 */
	public URL rewriteURL(URL url) {
		URL outputUrl;
		
		String query = url.getQuery();
		if (query != null) {
			String editedQuery = paramEditor.deleteParameters(query);
			// A new URL is built only if a parameter was removed; otherwise the same instance is
			// returned.
			if (!editedQuery.equals(query)) {
				outputUrl = getURL(url,url.getPath(),editedQuery);
			} else outputUrl=url;
		} else outputUrl=url;
		
		return outputUrl;
	}
	
	protected URL getURL(URL url, String path, String query) {
		String file;
		// An emptied query drops the '?' too. For example, "a=1" with "a" excluded gives just the
		// path.
		if (query != null && query.length()>0)
			file = path + '?' + query;
		else file = path;
		try {
			return URLFactory.getInstance().getURL(url,file);
		} catch (MalformedURLException ex) {
			logger.log(Level.SEVERE,
				"An error occurred creating URL for " + file
				+ " in context " + url, ex);
			// If the rebuilt URL is malformed, the original URL is returned with its parameters
			// still in place.
			return url;
		}
	}
}
