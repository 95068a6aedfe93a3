package com.nortedor.nortedor;

import com.bellelor.io.GZIPAutoInputStream;
import com.bellelor.io.InputStreamSource;
import com.bellelor.io.URLContentCache;
import com.bellelor.log.Factory;
import com.bellelor.net.UnknownURISchemaException;
import com.bellelor.net.UnsupportedURISchemaException;
import com.bellelor.util.SystemException;
import com.bellelor.weblight.MetadataUpdater;
import com.bellelor.wrt.validator.URLFactory;
import com.bellelor.wrt.validator.WebLink;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;

import org.apache.commons.logging.Log;

/**
* Nortedor updates metadata based on open URI connections.
* Contents of wanted content types are examined by a
* {@link MetadataUpdater} for links and content errors.
* @see RequestHeaderSource
* @see ReferencePolicy
* @see ContentErrorPolicy
*/
public abstract class Nortedor implements ReferencePolicy, RequestHeaderSource, URLFactory {
	private static final Log LOG = Factory.getJCLog(Nortedor.class);

	protected Dictionary ActionDictionary;
	public Nortedor() {
		// Called from the constructor, so an override runs before the subclass's own field
		// initialisers.
		initActionDictionary();
	}

	/** Set the root URLs.
	Setting different roots replaces the existing roots.
	* @see #setOverrideContentType(URL,String)
	*/
	public abstract void setRoots(URLEnumeration newRoots)
		throws StorageException;
	/** List the root URLs.
	@see #setRoots(URLEnumeration)
	*/
	public abstract URLEnumeration listRoots() throws StorageException;
	/** Cache of web page metadata.
	*/
	public abstract MetadataCache getMetadataCache();
	public abstract SqlHTMLMetadataCache getHTMLMetadataCache();
	public Metadata getMetadata(URL url) throws StorageException {
		Metadata returns;
		returns = getMetadataCache().getMetadata(url,getHTMLMetadataCache());
		if(returns != null) {
			// The override content type is reattached on every read; an uncached URL gives null.
			returns.setOverrideContentType(getOverrideContentType(url));
		}
		return(returns);
	}
    /** Gets the set of content errors for the URLs matching the pattern.
	@see #getHTMLMetadataCache
	*/
	public SortedSet getContentErrors(URLPattern pattern) throws StorageException {
		return(getHTMLMetadataCache().getContentErrors(pattern));
	}
	public ContentError[] getContentErrors(URL url) throws StorageException {
		SqlHTMLMetadataCache htmlMetadataCache = getHTMLMetadataCache();
		LinkedList errors = new LinkedList();
		ContentErrorEnumeration cee = htmlMetadataCache.listContentErrors(url);
		// Drained into an array; a URL with no errors gives an empty array.
		while(cee.hasMoreErrors()) {
			errors.add(cee.nextError());
		}
		return((ContentError[])errors.toArray(new ContentError[errors.size()]));
	}
	public void foreachContentError(ContentErrorHandler contentErrorHandler) throws StorageException {
		SqlHTMLMetadataCache htmlMetadataCache = getHTMLMetadataCache();
		// Without an HTML cache the handler is never called.
		if(htmlMetadataCache != null) {
			htmlMetadataCache.foreachContentError(contentErrorHandler);
		} else {
			if(LOG.isWarnEnabled()) LOG.warn("HTMLMetadataCache not available");
		}
	}
	public abstract Enumeration listContentErrors() throws StorageException;
	public abstract URLEnumeration listContentErrorURLs() throws StorageException;
	public abstract URLEnumeration listContentErrorURLs(String filterToMatch) throws StorageException;
    /**
    @param urlPattern URLPattern to contain dependencies
    @return Iterator of reference errors.
        @see Metadata
        @see ContentError
	*/
	public abstract Iterator iterateReferenceErrorsFrom(URLPattern urlPattern) throws StorageException;
	/** iterate the broken links.
		@see LinkMetadataHandler
	*/
	public abstract void foreachBrokenLink(LinkMetadataHandler linkHandler) throws StorageException;
	/**
	iterate each broken link from metadata.
	@param source metadata containing links.
	@param linkHandler callback receiving the links.
	@see LinkMetadataHandler
	*/
	public abstract void foreachBrokenLinkFrom(Metadata source, LinkMetadataHandler linkHandler) throws StorageException;
	public abstract void foreachLinkTo(Metadata target, LinkMetadataHandler linkHandler) throws StorageException;
	public abstract void foreachLinkFrom(Metadata source, LinkMetadataHandler linkHandler) throws StorageException;
	public abstract void foreachLinkFrom(URL url, LinkMetadataHandler linkHandler) throws StorageException;
	public abstract void foreachReferrer(URL url, LinkMetadataHandler linkHandler) throws StorageException;
	public abstract int getAction(URLPattern urlPattern);
	public abstract Enumeration getActionPatterns();
	public abstract void removePatternActions() throws StorageException;
	public abstract void setAction(URLPattern urlPattern, int action) throws StorageException;
	/** Return a programmer-friendly message describing an action.
	@return description of action, for example "Check Links To",
	or "Unknown-" followed by the action for unknown actions.
	*/
	public static String describeAction(int action) {
		String returns;
		switch( action) {
			case 0:
					returns = "Check HTML and LinksTo/From";
					break;
			case 1:
					returns = "Check Links To";
					break;
			case 2:
					returns = "Don't Check Links To";
					break;
			case 3:
					returns = "Check Links To and From";
					break;
			case 4:
					returns = "Check HTML and Links To";
					break;
			// For example, 7 gives "Unknown-7".
			default: returns = "Unknown-" + action;
		}
		return(returns);
	}
	protected void initActionDictionary() {
		// Keys 0 to 4, the same values describeAction names.
		Hashtable actions = new Hashtable();
		actions.put(new Integer(1),describeAction(1));
		actions.put(new Integer(2),describeAction(2));
		actions.put(new Integer(3),describeAction(3));
		actions.put(new Integer(0),describeAction(0));
		actions.put(new Integer(4),describeAction(4));
		ActionDictionary = actions;
	}
	/** Dictionary of useful actions.
	<p>
	Keys are Integer representations of action values.
	The values of the dictionary are the values
	of {@link #describeAction(int)}, for example "Don't Check Links To".
	</p>
	*/
	public Dictionary getActionDictionary() {
		return(ActionDictionary);
	}


	protected boolean IsUpdateCancelled = false;
	public boolean isUpdateCancelled() {
		return(IsUpdateCancelled);
	}
	protected void allowUpdate() {
		IsUpdateCancelled = false;
	}

	long updateMilliSeconds = 60000;
	public void setUpdateTimeout( int seconds) {
		// For example, 90 seconds gives 90000 ms. The product is taken in int, so values above
		// 2147483 seconds wrap before widening.
		updateMilliSeconds = seconds * 1000;
	}
	/**
	Gets the update timeout in seconds.
	@see #setUpdateTimeout(int)
	@see #getUpdateTimeoutMillis()
	*/
	public int getUpdateTimeout() {
		// Truncates, so 1500 ms reads as 1 second; the default 60000 ms reads as 60.
		return((int)(updateMilliSeconds / 1000));
	}
	public long getUpdateTimeoutMillis() {
		return(updateMilliSeconds);
	}
	/** URLContent is wanted, as distinct from content-type.
	*/
	public boolean isURLContentWanted(URL url) {
		// Content of a URL is wanted when either policy accepts it.
		boolean returns = isAcceptingContentErrors(url) || isAcceptingReferences(url);
		return(returns);
	}
	public boolean isContentTypeWanted(String contentType) {
		return(MetadataUpdater.isContentTypeHandled(contentType));
	}
	public boolean isContentWanted(Metadata metadata) {
		boolean isWanted = false;
		if(metadata != null) {
			URL url = metadata.getURL();
			if(url != null && isURLContentWanted(url)) {
				// An override content type wins. Otherwise new metadata guesses its type and
				// stored metadata uses the type last seen. Null metadata or a null URL is never
				// wanted.
				String contentType = metadata.getOverrideContentType();
				if(contentType == null) {
					contentType = metadata.isNew() ? metadata.guessContentType() : metadata.getContentType();
				}
				isWanted = isContentTypeWanted(contentType);
			}
		}
		return(isWanted);
	}
	protected URLContentCache contentCache = URLContentCache.getURLContentCache();

	protected static final String PROPERTY_OVERRIDE_CONTENT_TYPE = "OverrideContentType";
	/** Request header used for partial GET requests.
	*/
	private static final String RANGE_HEADER = "Range";
	/** Tests the connection response to see if it requires a retry.
	 HTTP 401 and 407 demand a credential. This method doesn't
	 know if it intercepts a credentialed response.
	 @see HttpURLConnection
	*/
	protected boolean shouldRetry(URLConnection connection) {
		// True for any response code from 400 up except 401, 407 and 410, which would fail the
		// same way again. A response code that can't be read also counts as a retry, and non-HTTP
		// connections never retry.
		boolean returns;
		if(connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection)connection;
			try {
				int responseCode = http.getResponseCode();
				returns = (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ) &&
					(responseCode != HttpURLConnection.HTTP_PROXY_AUTH) &&
					(responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) &&
					(responseCode != HttpURLConnection.HTTP_GONE);
			} catch(IOException ioe) {
				LOG.warn("shouldRetry",ioe);
				returns = true;
			}
		} else {
			returns = false;
		}
		return(returns);
	}
	/** closeInputStream does not throw exceptions but attempts to close the input stream of the connection.
	HEAD requests and Not Modified responses are left alone.
	*/
	protected void closeInputStream( URLConnection connection) {
		try {
			boolean doClose;
			if(connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection)connection;
				// HEAD requests and 304 responses carry no body, so their stream is not fetched.
				// Other connections, HTTP or not, are closed, and errors are only logged.
				doClose = (! "HEAD".equalsIgnoreCase( http.getRequestMethod()))
						&& (HttpURLConnection.HTTP_NOT_MODIFIED != http.getResponseCode());
			} else {
				doClose = true;
			}
			if(doClose) {
				InputStream input = connection.getInputStream();
				if(input != null) input.close();
			}
		} catch(Exception ex) {
			LOG.warn("closeInputStream(" + connection.getURL() + ") failed",ex);
		}
	}
	public void setOverrideContentType( URL url,String contentType) throws StorageException {
		setProperty( url,PROPERTY_OVERRIDE_CONTENT_TYPE,contentType);
	}
	public String getOverrideContentType( URL url) throws StorageException {
		String returns = getProperty( url,PROPERTY_OVERRIDE_CONTENT_TYPE);
		// An empty stored value counts as no override.
		if((returns != null && returns.length() == 0)) returns = null;
		return(returns);
	}
	/** Retrieve the updated contents of Metadata based on requests.
	@return input stream source for contents of resource,
		or null if contents are not wanted or content is not changed.
	*/
	public InputStreamSource getUpdatedContents(Metadata md, boolean isContentWanted) throws SystemException {
		return( getUpdatedContents( md,0,isContentWanted));
	}
	/**
	 * getUpdatedContents generates isContentWanted by md.getContentType() if md IS NOT new
	 *	or by isURLContentWanted(md.getURL())).
	 * @see #isURLContentWanted(URL)
	 * @see #getUpdatedContents(Metadata,int,boolean)
	 */
	public InputStreamSource getUpdatedContents( Metadata md) throws SystemException {
		return( getUpdatedContents( md,0));
	}
	/**
	 * getUpdatedContents generates isContentWanted by md.getContentType() if md IS NOT new
	 *	or by isURLContentWanted(md.getURL())).
	 * @see #isContentWanted(Metadata)
	 * @see #getUpdatedContents(Metadata,int,boolean)
	 */
	public InputStreamSource getUpdatedContents( Metadata md, int timeout) throws SystemException {
		boolean isContentWanted = isContentWanted(md);
		return( getUpdatedContents( md,timeout,isContentWanted));
	}
	private boolean isPartialResponse( URLConnection connection) throws IOException {
		boolean returns;
		// A 206 is partial, and a 200 counts as partial only when it carries a Content-Range
		// header. Non-HTTP connections are never partial.
		if(connection instanceof HttpURLConnection) {
			HttpURLConnection httpConnection = (HttpURLConnection)connection;
			int responseCode = httpConnection.getResponseCode();
			returns = responseCode==HttpURLConnection.HTTP_PARTIAL;
			if(!returns && responseCode==HttpURLConnection.HTTP_OK) {
				String contentRange = httpConnection.getHeaderField("Content-Range");
				returns = contentRange != null;
			}
		} else {
			returns = false;
		}
		return(returns);
	}
	/**
	 * @see #getUpdatedContents(Metadata,boolean)
	 * @see #getUpdatedContents(Metadata)
	 * @see #updateContents(Metadata,InputStreamSource)
	*/
	public InputStreamSource getUpdatedContents( Metadata md, int timeout, boolean isContentWanted) throws SystemException {
		URLConnection connection = null;
		InputStreamSource returns = null;
		HeaderMap headers = new HeaderMap();
		updateRequestHeaders(md.getURL(), headers);
		// Stamped before connecting, so a failed connection still records the attempt.
		md.setLastRequested(System.currentTimeMillis());
		InputStream input = null;
		try {
			try {
				if(isContentWanted) {
					connection = md.openConnection(headers,true);
					connection.connect();
				} else {
					// ask for partial response.  256 bytes is arb. value.
					headers.setHeader(RANGE_HEADER,"bytes=0-255");
					connection = null;
					// Cleared when the ranged request fails; the plain fallback then skips the
					// retry and re-open checks below.
					boolean isPartialGetConnection = true;
					try {
						connection = md.openConnection(headers,true);
						// The Range header is dropped as soon as the ranged connection is opened,
						// so every later reopen below asks for the whole resource.
						headers.removeHeader(RANGE_HEADER);
						connection.connect();
					} catch( IOException re) {
						if( re instanceof UnknownURISchemaException
						|| re instanceof UnsupportedURISchemaException) {
							/*
							The schema will never change, so retrying
							without the range header cannot help.
							*/
							throw re;
						}
						// definitely not connected, but don't want get-all either.
						LOG.debug("Retrying partial GET " + re.getMessage());
						// Fallback after a failed ranged request: one plain request with no Range
						// header.
						headers.removeHeader(RANGE_HEADER);
						isPartialGetConnection = false;
						connection = md.openConnection(headers,true);
						connection.connect();
					}
					// A cancelled update keeps the first response as it is.
					if(isPartialGetConnection && (! md.isUpdateCancelled())) {
						// Only an error response to the ranged request is retried, once and
						// without the Range header; a second failure is kept.
						if( shouldRetry(connection)) {
							LOG.info("Retry " + md.getURL());
							closeInputStream(connection);

							connection = md.openConnection(headers,true);
							connection.connect();
						} else if(isPartialResponse(connection)
								&& isURLContentWanted(md.getURL())
								&& isContentTypeWanted(connection.getContentType())) {
							// A partial response holds at most the first 256 bytes, so a wanted
							// body needs a full request.
							isContentWanted = true;
							closeInputStream(connection);
							if(LOG.isDebugEnabled()) {
								LOG.debug("Re-opening wanted connection url="
									+ md.getURL()
									+ " contentType=" + connection.getContentType());
							}
							connection = md.openConnection(headers,true);
							connection.connect();
						}
					}
				}
				// Metadata comes from whichever connection was opened last.
				md.updateMetadata(connection);
				boolean isModified = ! md.isUnchanged();
				// Content is read only for a modified resource with an OK response that was either
				// wanted from the start or has a wanted URL and a wanted preferred content type.
				isContentWanted = isModified
					&& md.isResponseCodeOk()
					&& ( isContentWanted
						|| (isURLContentWanted(md.getURL())
								&& isContentTypeWanted(md.getPreferredContentType())));
				if(isContentWanted) {
					// The finally block closes this stream once the cache has returned its source.
					input = new GZIPAutoInputStream(connection.getInputStream());
					returns = contentCache.getInputStreamSource(input);
				} else {
					closeInputStream(connection);
				}
			} catch(URLContentCache.URLContentCacheException ce) {
				// Only a cache failure escapes, as a SystemException.
				LOG.error("Contents cannot be cached",ce);
				throw( new SystemException(ce,"Contents cannot be cached"));
			} catch(IOException ioe) {
				// Connection failures are recorded on the metadata rather than thrown, and the
				// method then returns null.
				md.updateFromIOException(ioe);
			}
		} finally {
			if(input != null) try {
				input.close();
			} catch( IOException ex) {
				LOG.warn("input cannot be closed",ex);
			}
		}
		return( returns);
	}

	/**
	 * updateContents collects links and content errors from non-null contents
	 * of a handled content type and then completes the update,
	 * unless the update is cancelled.
	 * @see #completeUpdate(Metadata,ContentsMetadata)
	 */
	public void updateContents( Metadata md, InputStreamSource contents) throws StorageException, WWContentHandlerException, IOException {
		ContentsMetadata cm = null;
		// Nothing is parsed when there are no contents, the update is cancelled, or the preferred
		// content type isn't handled; cm then stays null.
		if(contents != null && ! md.isUpdateCancelled()) {
			String contentType = md.getPreferredContentType();
			if( MetadataUpdater.isContentTypeHandled( contentType)) {
				try {
					MetadataUpdater updater = new MetadataUpdater();
					URL url = md.getURL();
					updater.setCollectLinks(isAcceptingReferences(url));
					updater.setCollectContentErrors(isAcceptingContentErrors(url));
					updater.setIgnoreNofollow(isIgnoreNofollow());
					cm = updater.getContentsMetadata( md,contentType,contents);
				} catch( IOException ioe) {
					// A parse failure after cancellation is not recorded, so the cancellation
					// message stays.
					if( ! md.isUpdateCancelled()) md.updateFromIOException(ioe);
				}
			}
		}
		// A cancelled update is not stored here; cancelRefresh stores it.
		if(! md.isUpdateCancelled()) {
			completeUpdate( md,cm);
		}
	}
	/** Complete the metadata update using contents metadata.
	@see #store(Metadata,ContentsMetadata)
	@see ContentsMetadata
	@see WWContentHandlerException
	*/
	public void completeUpdate(Metadata md, ContentsMetadata cm) throws StorageException, IOException, WWContentHandlerException {
		md.isNew();
		this.store(md,cm);
	}
	/** Store Metadata.
	Persist metadata and content metadata.
	@see MetadataCache#put(Metadata)
	*/
	protected void store( Metadata md, ContentsMetadata cm) throws StorageException {
		if(LOG.isDebugEnabled()) LOG.debug("store(" + md.getURL() + ")");
		MetadataCache mCache = this.getMetadataCache();
		// Unchanged metadata keeps its stored references and content errors; only the metadata
		// record itself is put.
		if(!md.isUnchanged()) {
			URL url = md.getURL();
			// Old references and content are removed first, so links and errors no longer on the
			// page don't linger.
			mCache.deleteReferences(url);
			SqlHTMLMetadataCache cmCache = getHTMLMetadataCache();
			cmCache.deleteContent(url);
			if(cm != null) {
				mCache.setReferences(url, cm.getLinks());
				if(LOG.isDebugEnabled()) LOG.debug("store(" + md.getURL() + ") " + cm.getLinks().length + " links");
				WebLink[] links = cm.getLinks();
				int linksIndex = 0;
				for(; linksIndex<links.length; linksIndex++) {
					WebLink link = links[linksIndex];
					try {
						// A link's type becomes the override content type of its target, and its
						// attributes become URL properties of the target.
						URL linkUrl = link.getURL(this);
						String overrideContentType = link.getType();
						if(overrideContentType != null) {
							this.setOverrideContentType(linkUrl, overrideContentType);
						}
						updateProperties( linkUrl,link.getAttributes());
					} catch(MalformedURLException ex) {
						// An unparseable link becomes a content error on the page instead of
						// stopping the loop.
						ContentError ce = new ContentError("Unsupported URL " + link.getHref());
						cmCache.addContentError(url,ce);
					}
				}
				ContentError[] contentErrors = cm.getContentErrors();
				if(contentErrors != null) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("store(" + md.getURL() + ") adding " + contentErrors.length + " contentErrors");
					}
					for(int contentErrorsIndex=0;contentErrorsIndex<contentErrors.length;contentErrorsIndex++) {
						ContentError contentError = contentErrors[contentErrorsIndex];
						// Null entries in the array are skipped.
						if(contentError != null) {
							cmCache.addContentError( url,contentError);
						}
					}
				}
			} else {
				// Without contents metadata, as after a parse failure or for unwanted content, an
				// empty reference list is stored.
				mCache.setReferences(url, new WebLink[0]);
			}
			// A redirect is stored as an inline reference from the page to its location.
			if(Metadata.isHttpResponseCodeRedirect(md.getResponseCode())) {
				String redirect = md.getHeaderFields().getHeader("location");
				if(redirect == null) {
					/* Redirect that doesn't refer to a location.
					*/
					md.setResponseMessage("Redirect location not given");
					// A redirect without a Location header is rewritten as a 503 with a message.
					md.setResponseCode(HttpURLConnection.HTTP_UNAVAILABLE);
				} else {
					boolean isRelative = false;
					try {
						URI uri = new URI(redirect);
						// An unparseable location leaves isRelative false and is tried as an
						// absolute URL below.
						isRelative = ! uri.isAbsolute();
					} catch(Exception ex) {
						LOG.debug("Redirect location(" + redirect + ") is not recognized as a URI",ex);
					}
					try {
						URL redirectUrl;
						if(isRelative) {
							ContentError error = new ContentError("Location "
							    + redirect
							    + " is not absolute as required by HTTP specification.");
							// A relative location is recorded as a content error but still
							// resolved against the page URL.
							this.getHTMLMetadataCache().addContentError(url,error);
							redirectUrl = this.getURL(url, redirect);
						} else {
							redirectUrl = this.getURL(redirect);
						}
						mCache.addInlineReference( url,redirectUrl);
					} catch(MalformedURLException mue) {
						LOG.debug("Unsupported redirect",mue);
						try {
							// Second try parses the location on its own. If that also fails, the
							// response is rewritten as a 500.
							URL natural = this.getURL(redirect);
							mCache.addInlineReference( url,natural);
						} catch(MalformedURLException ex) {
							md.setResponseMessage("Unrecognized redirect location " + redirect);
							md.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
						}
					}
				}
			}
		}
		// Put runs whether or not the metadata changed.
		mCache.put(md);
		if(LOG.isDebugEnabled()) LOG.debug("store(" + md.getURL() + ") complete");
	}
	/**
	@see com.bellelor.net.URLFactory#getSupportedURL(String)
 	@see #getURL(String)
	*/
	public URL getSupportedURL(String spec) throws MalformedURLException {
		return(com.bellelor.net.URLFactory.getInstance().getSupportedURL(spec));
	}
	/**
	@see URLFactory#getURL(String)
	*/
	public URL getURL(String spec) throws MalformedURLException {
		return(com.bellelor.net.URLFactory.getInstance().getURL(spec));
	}
	/**
	@see com.bellelor.net.URLFactory#getURL(URL,String)
	@see URLFactory#getURL(URL,String)
	*/
	public URL getURL(URL context, String spec) throws MalformedURLException {
		return(com.bellelor.net.URLFactory.getInstance().getURL(context,spec));
	}
	/**
	Cancel a metadata update and store the cancelled metadata.
	Note: a failure in storing metadata will be reported as an exception.
	*/
	public void cancelRefresh(Metadata md, String message) throws StorageException {
		// A null metadata is ignored. Handler and IO failures while storing are rethrown as
		// StorageException.
		if(md != null) {
			md.cancelUpdate(message);
			try {
				completeUpdate( md,null);
			} catch(WWContentHandlerException wche) {
				LOG.warn("cancelRefresh(" + md.getURL() + ")",wche);
				throw(new StorageException(wche));
			} catch(IOException ioe) {
				LOG.warn("cancelRefresh(" + md.getURL() + ")",ioe);
				throw(new StorageException(ioe));
			}
		}
	}
	public void delete(URL url) throws StorageException {
		/*
		content
		*/
		SqlHTMLMetadataCache htmlCache = getHTMLMetadataCache();
		// Content is deleted before metadata, and a missing cache is skipped.
		if(htmlCache != null) htmlCache.deleteContent(url);
		/*
		metadata
		*/
		MetadataCache cache = getMetadataCache();
		if(cache != null) cache.deleteMetadata(url);
	}
	public void delete( URLPattern urlPattern) throws StorageException {
		MetadataCache cache = getMetadataCache();
		URLEnumeration urls = cache.getOrderedURLs(urlPattern);
		while(urls.hasMoreElements()) {
			URL url = urls.nextURL();
			// Each URL goes through delete(URL), removing both its content and its metadata.
			delete(url);
		}
	}

	public void delete() throws StorageException {
		getHTMLMetadataCache().clearContent();
		MetadataCache cache = getMetadataCache();
		cache.clear();
	}
	public void addMetadataEventListener( MetadataEventListener listener) {
		this.getMetadataCache().addMetadataEventListener(listener);
	}
	public void removeAllMetadataEventListeners() {
		MetadataCache cache = this.getMetadataCache();
		if(cache != null) {
			cache.removeAllMetadataEventListeners();
		}
	}
	public void removeMetadataEventListener( MetadataEventListener listener) {
		this.getMetadataCache().removeMetadataEventListener(listener);
	}
	private CompositeRequestHeaderSource requestHeaderSources
		= new CompositeRequestHeaderSource();
	protected CompositeRequestHeaderSource getRequestHeaderSources() {
		return( requestHeaderSources);
	}
	protected void setRequestHeaderSources( CompositeRequestHeaderSource newValue) {
		requestHeaderSources = newValue;
	}
	public void addRequestHeaderSource(RequestHeaderSource requestHeaderSource) {
		getRequestHeaderSources().addRequestHeaderSource(requestHeaderSource);
	}
	public boolean removeRequestHeaderSource(RequestHeaderSource requestHeaderSource) {
		return(getRequestHeaderSources().removeRequestHeaderSource(requestHeaderSource));
	}
	@Override
	public void updateRequestHeaders(URL url, HeaderMap headers) {
		// Order matters: common headers first, then added sources, then Accept only if still
		// absent, so any source's Accept wins over the default.
		commonHeaders.updateRequestHeaders(url,headers);
		getRequestHeaderSources().updateRequestHeaders(url,headers);
		setHeaderAcceptType(headers);
	}
	private CommonHeaderSource commonHeaders = new CommonHeaderSource();
	/** Gets a map of headers common to all requests.
	@see CommonHeaderSource
	@see CommonHeaderSource#getHeaders()
	*/
	public Map getCommonHeaders() {
		return(commonHeaders.getHeaders());
	}
	public void setCommonHeaders( Map newValue) {
		commonHeaders.clear();
		commonHeaders.putAll(newValue);
	}
	/**
	setDefaultHeader adds a header value to the common headers if that name
	is not found, ignoring case, in the CommonHeaders.
	@see #setCommonHeaders(Map)
	@see #getCommonHeaders
	@see CommonHeaderSource
	*/
	public void setDefaultHeader(String name, String value) {
		Map headers = getCommonHeaders();
		boolean found = false;
		if(headers != null) {
			Iterator entries = headers.entrySet().iterator();
			while((! found) && entries.hasNext()) {
				Map.Entry entry = (Map.Entry)entries.next();
				final Object key = entry.getKey();
				// The match ignores case, so an existing "accept" also blocks a default "Accept".
				if(key != null && name.equalsIgnoreCase(key.toString())) {
					found = true;
				}
			}
		}
		if( ! found) {
			// Builds a new map of the existing headers plus this one, since setCommonHeaders
			// clears before copying in.
			Map newHeaders = new HashMap(headers);
			newHeaders.put(name,value);
			setCommonHeaders(newHeaders);
		}
	}

	private URLPolicy referencePolicy = null;
	/**
	@see #isAcceptingReferences(URL)
	@see ReferencePolicy
	*/
	public URLPolicy getReferencePolicy() {
		return(referencePolicy);
	}
	public void setReferencePolicy(URLPolicy newValue) {
		referencePolicy = newValue;
	}
	@Override
	public boolean isAcceptingReferences(URL url) {
		// No reference policy means no URL accepts references.
		if(referencePolicy != null) {
			return(referencePolicy.isAllowed(url));
		} else {
			return(false);
		}
	}
	public boolean isAcceptingContentErrors(URL url) {
		URLPolicy policy = this.getContentErrorPolicy();
		return(policy != null && policy.isAllowed(url));
	}
	/**
	 * By default every URL is rejected here, and a null reference policy also rejects, so no URL
	 * content is wanted until a policy is set.
	 */
	protected URLPolicy contentErrorPolicy = new ContentErrorPolicy();

	/**
	Default Accept header value.
	@see #updateRequestHeaders(URL,HeaderMap)
	*/
	private static final String DEFAULT_ACCEPT_CONTENT_TYPE = "text/xml"
		+ ",application/xml"
		+ ",application/xhtml+xml"
		+ ",text/css;q=0.9"
		+ ",text/html;q=0.8"
		+ ",*/*;q=0.5";
	/**
	@see URLPolicy
	*/
	public URLPolicy getContentErrorPolicy() {
		return(contentErrorPolicy);
	}
	public void setContentErrorPolicy(URLPolicy newValue) {
		this.contentErrorPolicy = newValue;
	}
	public void close() throws StorageException {
		removeAllMetadataEventListeners();
	}
	/**
	Put all the properties describing the receiver to a property object.
	*/
	public abstract void putAllProperties( Properties properties) throws StorageException;
	/**
	Set a persistent property value.
	@param key Referential name, not semantic label.
	@param value String value.
	@see #getProperty(String)
	*/
	public abstract void setProperty( String key, String value) throws StorageException;
	protected String formatURLPropertyKey(URL url, String propertyName) {
		// The key is the property name followed by the URL in brackets, so the URL overloads of
		// setProperty and getProperty meet on the same key.
		StringBuffer buffer = new StringBuffer(propertyName).append("[");
		buffer.append(url).append("]");
		return(buffer.toString());
	}
	/**
	Set a persistent URL-associated name-value pair.
	URL-associated property names are a name followed by the URL
	enclosed between brackets.
	@param url URL the property belongs to.
	@param key Referential name not semantic label.
	@param value String value.
	*/
	public void setProperty( URL url, String key, String value) throws StorageException {
		String name = formatURLPropertyKey( url,key);
		setProperty(name,value);
	}
	public void updateProperties( URL url, Map<String, String> properties) throws StorageException {
		Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> property = it.next();
			this.setProperty( url,property.getKey(),property.getValue());
		}
	}
	public String getProperty( URL url, String propertyName) throws StorageException {
		return(getProperty(formatURLPropertyKey(url, propertyName)));
	}
	/**
	Get a property value.
	@param key Referential name.
	@return String value
	@see #setProperty(String,String)
	*/
	public abstract String getProperty( String key) throws StorageException;

	public abstract void putDocument( String name, String newValue) throws StorageException;
	public abstract String getDocument( String name) throws StorageException;
	private void setHeaderAcceptType( HeaderMap headers) {
			String current = headers.getHeader("Accept");
			if(current == null) {
				// XML types rank highest at the implied q=1, then CSS at 0.9, HTML at 0.8 and
				// anything else at 0.5.
				headers.setHeader("Accept",DEFAULT_ACCEPT_CONTENT_TYPE);
			}
	}
	/**
	Rejects all URIs.
	@see Nortedor#isAcceptingContentErrors(URL)
	*/
	public class ContentErrorPolicy implements URLPolicy {
		@Override
		public boolean isAllowed(URL url) { return(false); }
	}
	public long getURLCount() throws StorageException {
		return(this.getMetadataCache().countURLs());
	}
	public abstract boolean isUpdateRecommended();
	public abstract void setUpdateRecommended(boolean newValue) throws StorageException;
	public int getBrokenLinkCount() throws StorageException {
		return(this.getMetadataCache().getBrokenLinkCount());
	}
	public int getContentDiagnosticCount() throws StorageException {
		return(this.getHTMLMetadataCache().getErrorCount());
	}
	/**
	Sum of broken links and content diagnostics.
	*/
	public int getDiagnosticCount() throws StorageException {
		// For example, 3 broken links and 5 content diagnostics give 8.
		return(getBrokenLinkCount() + getContentDiagnosticCount());
	}

	protected static final String PROPERTY_NAME_IGNORE_NOFOLLOW
		= Nortedor.class.getName() + ".ignoreNofollow";
	private Boolean ignoreNofollow;
	public void setIgnoreNofollow( boolean newValue) {
		// The in-memory value holds even if saving fails.
		this.ignoreNofollow = new Boolean(newValue);
		try {
			setProperty(PROPERTY_NAME_IGNORE_NOFOLLOW,ignoreNofollow.toString());
		} catch(StorageException ex) {
			LOG.error("Error saving ignoreNoFollow",ex);
		}
	}
	public boolean isIgnoreNofollow() {
		if(ignoreNofollow == null) {
			try {
				String prop = getProperty(PROPERTY_NAME_IGNORE_NOFOLLOW);
				// Only the exact text "true" enables it; a missing property means false.
				ignoreNofollow = new Boolean(prop != null && Boolean.TRUE.toString().equals(prop));
			} catch(StorageException ex) {
				// A load failure is cached as false and not retried.
				ignoreNofollow = Boolean.FALSE;
				LOG.error("Error loading ignoreNoFollow",ex);
			}
		}
		return(ignoreNofollow.booleanValue());
	}
}
