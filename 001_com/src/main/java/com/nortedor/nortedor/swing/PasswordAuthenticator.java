package com.nortedor.nortedor.swing;

import com.bellelor.log.Factory;
import com.bellelor.net.URLConnectionUtilities;
import com.bellelor.net.authentication.PasswordAuthenticationSource;
import com.nortedor.nortedor.HeaderMap;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.MetadataEvent;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.PasswordAuthenticationManager;
import com.nortedor.nortedor.RequestHeaderSource;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.WWWAuthenticateIdentity;
import com.nortedor.swing.PasswordPanel;
import com.nortedor.util.Base64;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 * Supplies credentials for HTTP requests and, when a response demands them, gets new ones by
 * prompting the user through a Swing password panel. Basic and Digest are the only challenge
 * schemes it accepts.
 */
public class PasswordAuthenticator
implements
	MetadataEventListener,
	RequestHeaderSource,
	PasswordAuthenticationSource,
	Serializable
{
	private static final Log LOG = Factory.getJCLog(PasswordAuthenticator.class);

	PasswordAuthenticationManager manager;
	Component parentComponent;

	private static final String WWW_AUTHENTICATE_SCHEME_BASIC = "Basic";
	private static final String WWW_AUTHENTICATE_SCHEME_DIGEST = "Digest";

	/**
	 *  Initializes an empty password authenticator.
	 */
	public PasswordAuthenticator()
	{
		this(new PasswordAuthenticationManager());
	}


	/**
	 * Creates a PasswordAuthenticator with a pre-populated
	 * PasswordAuthenticationManager.
	 * @param manager PasswordAuthenticationManager
	 */
	public PasswordAuthenticator( PasswordAuthenticationManager manager )
	{
		setManager( manager );
	}

	/**
	 * Retrieve the manager for this object.
	 * @return PasswordAuthenticationManager
	 */
	public PasswordAuthenticationManager getManager()
	{
		return manager;
	}

	/**
	 * Set the manager used by this object.
	 * @param v manager
	 */
	public void setManager( PasswordAuthenticationManager v )
	{
		manager = v;
	}

	/**
	 * Retrieve the parent for the user prompt.  The user prompt if one is necessary to authenticate.
	 * @return Component (may be null)
	 */
	public Component getParentComponent()
	{
		return parentComponent;
	}


	/**
	 * Set the parent for the user prompt.  The user prompt if one is necessary to authenticate.
	 * @param v Component
	 */
	public void setParentComponent( Component v )
	{
		parentComponent = v;
	}

	/**
	 * Throws a WWWAuthenticationException.  This causes
	 * retry( metadata.getURL() ) to be called.
	 * @param metadata Metadata
	 * @throws WWWAuthenticationException to cause retry.
	 */
	protected void retry( Metadata metadata )
	throws WWWAuthenticationException
	{
		LOG.trace( "retry(" + metadata + ")" );
		// Null metadata neither retries nor throws.
		if( metadata != null ) {
			retry( metadata.getURL() );
		}
	}

	/**
	 * Throws a WWWAuthenticationException with the specified URL.  This forces a retry.
	 * @param url URL
	 * @throws WWWAuthenticationException to cause retry.
	 */
	protected void retry( URL url )
	throws WWWAuthenticationException
	{
		throw new WWWAuthenticationException( url );
	}


	/**
	 * The identity recorded for the URL comes first, then the first one found for it. Returns null
	 * when neither exists.
	 */
	public String getRealm( URL url ) {
		WWWAuthenticateIdentity ident = getManager().getWWWAuthenticateIdentity(url);
		if( ident == null ) {
			WWWAuthenticateIdentity[] ids = getManager().findWWWAuthenticateIdentities(url);
			if( ids != null && ids.length > 0 ) {
				ident = ids[0];
			}
		}
		if( ident != null ) {
			return ident.getRealm();
		}
		return null;
	}

	/**
	 * Falls back to the first identity found for the URL and records its stored credentials under
	 * that identity's scheme and realm for this URL.
	 */
	public PasswordAuthentication getPasswordAuthentication( URL url ) {
		PasswordAuthentication returns = getManager().getPasswordAuthentication(url);
		if( returns == null ) {
			WWWAuthenticateIdentity[] ids = getManager().findWWWAuthenticateIdentities(url);
			if( ids != null && ids.length > 0 ) {
				WWWAuthenticateIdentity id = ids[0];
				returns = getManager().findPasswordAuthentication(ids[0]);
				getManager().setPasswordAuthentication(id.getScheme(), url, id.getRealm(), returns);
			}
		}
		return returns;
	}

	/**
	 * Modify the request headers to add an Authorization header.
	 * @param url URL
	 * @param requestHeaders Map of HTTP request headers which will be sent to the URL
	 */
	@Override
	public void updateRequestHeaders( URL url, HeaderMap requestHeaders )
	{
		LOG.trace( "updateRequestHeaders( " + url + ")" );

		// Proxy and origin credentials are looked up independently, and either header may be set
		// without the other.
		PasswordAuthentication proxyAuth = getProxyAuthentication( url );
		if ( LOG.isDebugEnabled( ) ) {
			LOG.debug( "updateRequestHeaders(" + url + ") proxyAuth=" + proxyAuth );
		}
		if ( proxyAuth != null ) {
			String header = this.authenticationToString( proxyAuth );
			requestHeaders.setHeader( "PROXY-AUTHORIZATION", header );
		}

		PasswordAuthentication auth = getPasswordAuthentication( url );
		if ( LOG.isDebugEnabled( ) ) {
			LOG.debug( "updateRequestHeaders(" + url + ") auth=" + auth );
		}
		if ( auth != null ) {
			String header = this.authenticationToString( auth );
			requestHeaders.setHeader( "AUTHORIZATION", header );
			LOG.debug( "updateRequestHeaders(" + url + ") Authorization set" );
		}
		LOG.trace( "updateRequestHeaders( " + url + ") done" );
	}

	/**
	 * The header is always "Basic " followed by Base64 of "user:password". For user "a" and
	 * password "b" the encoded text is "a:b". ISO-8859-1 bytes are used, or the platform default
	 * if that charset is unavailable.
	 */
	protected String authenticationToString( PasswordAuthentication auth )
	{
		StringBuffer header = new StringBuffer();
		header.append( WWW_AUTHENTICATE_SCHEME_BASIC );
		header.append( " " );
		StringBuffer identBuffer = new StringBuffer();
		identBuffer.append( auth.getUserName() );
		identBuffer.append( ":" );
		identBuffer.append( auth.getPassword() );
		String ident = identBuffer.toString();
		LOG.debug( "authenticationToString user='" + auth.getUserName() + "'" );
		try {
			header.append( Base64.encode( ident.getBytes( "8859_1" ) ) );
		}
		catch ( UnsupportedEncodingException uee ) {
			header.append( Base64.encode( ident.getBytes() ) );
		}
		return header.toString();
	}

	protected void delete( URL url )
	{
		getManager().remove( url );
	}


	// MetadataEventListener Interface
	/**
	 * Receive an event.  Check if we need to reauthenticate.
	 * @param event MetadataEvent
	 * @throws StorageException if problems arise with storage
	 * @throws java.io.IOException if problem reading
	 */
	@Override
	public void metadataChange( MetadataEvent event )
	throws StorageException, IOException
	{
		// A deleted entry drops the credentials stored for its URL. Otherwise, once new
		// credentials are obtained, retry() throws to force the request again.
		if ( event.isDeleted() ) {
			delete( event.getURL() );
		}
		else {
			Metadata metadata = event.getMetadata();
			if ( isAuthenticationChanged( metadata ) ) {
				retry( metadata );
			}
		}
	}

	/**
	 * This method is required by the MetadataEventListener interface.
	 * Does nothing.
	 */
	@Override
	public void metadataCleared()
	{
		// Do nothing
	}

	public boolean isAuthenticationRequired( Metadata metadata )
	{
		int responseCode = metadata.getResponseCode();
		return URLConnectionUtilities.isAuthenticationRequired( responseCode );
	}

	/**
	 * On a live connection only proxy challenges are handled. A WWW challenge is only logged, and
	 * non-HTTP connections return false. getResponseCode() may throw IOException.
	 */
	public boolean isAuthenticationChanged( URLConnection connection )
	throws IOException
	{
		if ( connection instanceof HttpURLConnection ) {
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			int responseCode = httpConnection.getResponseCode();
			if ( URLConnectionUtilities.isProxyAuthRequired( responseCode ) ) {
				String wwwAuthenticate = connection.getHeaderField( "Proxy-Authenticate" );
				return authenticateProxy( connection.getURL(), wwwAuthenticate );
			}
			else if ( URLConnectionUtilities.isWWWAuthRequired( responseCode ) ) {
				LOG.error( "Authenticate " + connection.getURL( ) + " is not supported" );
				return false;
			}
			else {
				if ( LOG.isDebugEnabled( ) ) {
					LOG.debug( "Response code (" + responseCode + ") for " + httpConnection + " does not require authentication" );
				}
				return false;
			}
		}
		else {
			if ( LOG.isDebugEnabled( ) ) {
				LOG.debug( "Cannot authenticate connections of type " + connection );
			}
			return false;
		}
	}

	public boolean isAuthenticationChanged( Metadata metadata )
	throws StorageException
	{
		LOG.trace( "isAuthenticationChanged(" + metadata.getURL() + ")" );
		int responseCode = metadata.getResponseCode();
		// If a proxy challenge arrives without headers, control falls through to the WWW check.
		if ( URLConnectionUtilities.isProxyAuthRequired( responseCode ) ) {
			HeaderMap headers = metadata.getHeaderFields();
			if ( headers != null ) {
				String wwwAuthenticate = headers.getHeader( "Proxy-Authenticate" );
				return authenticateProxy( metadata.getURL(), wwwAuthenticate );
			}
		}
		if ( URLConnectionUtilities.isWWWAuthRequired( responseCode ) ) {
			HeaderMap headers = metadata.getHeaderFields();
			String wwwAuthenticate = headers != null ? headers.getHeader( "WWW-Authenticate" ) : null;
			return authenticate( metadata, wwwAuthenticate );
		}
		return false;
	}

	/**
	 * On the EDT the panel's own request is used. Off the EDT the calling thread waits while the
	 * EDT shows the dialog.
	 */
	protected boolean isModal( )
	{
		return SwingUtilities.isEventDispatchThread( );
	}

	public PasswordAuthentication getProxyAuthentication( URL url )
	{
		if ( LOG.isDebugEnabled( ) ) {
			LOG.debug( "Getting proxy auth for " + ( url != null ? url.getProtocol( ) : null ) + " from " + manager );
		}
		// A null URL or manager gives null, and any exception from the manager is treated as no
		// credentials.
		if ( url != null && manager != null ) {
			try {
				return manager.getProxyAuthentication( url.getProtocol( ) );
			}
			catch ( Exception ignored ) {
				return null;
			}
		}
		else {
			return null;
		}
	}

	public void setProxyAuthentication( URL url, PasswordAuthentication auth )
	{
		LOG.debug( "setProxy " + ( url != null ? url.getProtocol( ) : null ) + "=" + auth );
		if ( url != null ) {
			manager.setProxyAuthentication( url.getProtocol( ), auth );
		}
	}

	/**
	 *  Assume the first word up to the first space character
	 *  defines the WWW authentication scheme.
	 *  @param header www-authenticate header
	 *  @return the first word of the trimmed header, or null if the header is null.
	 */
	protected String getWWWAuthenticateScheme( String header )
	{
		if ( header == null ) {
			return null;
		}
		header = header.trim( );
		// For example, "  Digest realm=\"x\"" gives "Digest". A header with no space is returned
		// whole after trimming.
		int endIndex = header.indexOf( ' ' );
		if ( endIndex >= 0 ) {
			header = header.substring( 0, endIndex );
		}
		return header;
	}

	protected boolean authenticateNull( URL url )
	{
		warn( url + " requires authentication without scheme" );
		return false;
	}

	/**
	 * Outputs the specified message to {@link org.apache.commons.logging.Log#warn(Object)} using
	 * {@link #LOG} and subclasses may override to output a message to a different target.
	 * @param s String warning message
	 */
	protected void warn( String s )
	{
		LOG.warn( s );
	}

	private boolean isAuthenticationSchemeSupported( String scheme )
	{
		return scheme != null && ( WWW_AUTHENTICATE_SCHEME_BASIC.equalsIgnoreCase( scheme ) || WWW_AUTHENTICATE_SCHEME_DIGEST.equalsIgnoreCase( scheme ) );
	}

	protected boolean authenticateProxy( URL url, String wwwAuthenticateHeader )
	{
		// The scheme is computed before the null check, so getWWWAuthenticateScheme must accept
		// null.
		String scheme = getWWWAuthenticateScheme( wwwAuthenticateHeader );

		LOG.trace( "authenticateProxy( " + url + ")" );
		if ( wwwAuthenticateHeader == null ) {
			return authenticateNull( url );
		}
		else if ( isAuthenticationSchemeSupported( scheme ) ) {
			return authenticateProxyScheme( url, wwwAuthenticateHeader );
		}
		else {
			// An unsupported scheme fails without a warning.
			return false;
		}
	}

	/**
	 * Proxy credentials are stored per URL protocol, so one entry serves every host using that
	 * protocol.
	 */
	protected boolean authenticateProxyScheme( URL url, String wwwAuthenticateHeader )
	{
		String realm = getRealm( wwwAuthenticateHeader );
		String prompt;
		if ( realm == null ) {
			prompt = "Proxy";
			warn( "Proxy requires authentication w/out realm" );
		}
		else {
			prompt = "Proxy " + realm;
		}
		PasswordAuthentication auth = getPasswordAuthentication( url, prompt );
		if ( auth != null ) {
			setProxyAuthentication( url, auth );
			return true;
		}
		else {
			return false;
		}
	}

	protected boolean authenticate( Metadata metadata, String wwwAuthenticateHeader )
	throws StorageException
	{
		String scheme = getWWWAuthenticateScheme( wwwAuthenticateHeader );
		if ( wwwAuthenticateHeader == null ) {
			return authenticateNull( metadata.getURL( ) );
		}
		else if ( isAuthenticationSchemeSupported( scheme ) ) {
			return authenticateScheme( scheme, metadata, wwwAuthenticateHeader );
		}
		else {
			return false;
		}
	}

	/**
	 * Authenticated the specified metadata for the given scheme.
	 * (See WWW-Authenticate header field in HTTP RFC.) If a previous password
	 * authentication has been supplied for the realm, the user is prompted again
	 * and the result is passed to the manager.setPasswordAuthentication method.
	 * Otherwise, the manager is first queried for a password previously supplied
	 * with the realm, and if this is unavailable, this routine will
	 * {@link #getParentComponent() prompt the user} and call the manager's
	 * setPasswordAuthentication method.
	 * @param scheme desired ("Basic" or "Digest").
	 * @param metadata Metadata
	 * @param wwwAuthenticateHeader the www-authenticate header
	 * @return true iff a password authentication could be found or prompted.
	 * @throws StorageException if <code>metadata.getURL()</code> is invalid
	 */
	protected boolean authenticateScheme( String scheme, Metadata metadata, String wwwAuthenticateHeader )
	throws StorageException
	{
		String realm = getRealm( wwwAuthenticateHeader );
		URL url = metadata.getURL( );
		// Unlike proxy authentication, a WWW challenge with no realm is refused without prompting.
		if ( realm == null ) {
			warn( url + " requires authentication w/out realm" );
			return false;
		}

		WWWAuthenticateIdentity id = new WWWAuthenticateIdentity( scheme, url, realm );
		WWWAuthenticateIdentity oldId = getWWWAuthenticateIdentity( metadata.getURL( ) );

		// An identity equal to the one already recorded for this URL means the stored password was
		// rejected. The user is prompted again and the stored entry is overwritten. Otherwise
		// stored credentials for the realm are tried before prompting.
		if ( id.equals( oldId ) ) {
			// User gave a wrong password, ask again
			LOG.debug( "authenticateBasic wrong password" );
			PasswordAuthentication auth = getPasswordAuthentication( url, realm );
			if ( auth != null ) {
				getManager().setPasswordAuthentication( oldId, auth );
				return true;
			}
		}
		else {
			PasswordAuthentication auth = getManager().findPasswordAuthentication( id );
			if ( auth == null ) {
				auth = getPasswordAuthentication( url, realm );
			}
			if ( auth != null ) {
				getManager().setPasswordAuthentication( url, realm, auth );
				return true;
			}
		}
		return false;
	}

	WWWAuthenticateIdentity getWWWAuthenticateIdentity( URL url )
	{
		return getManager().getWWWAuthenticateIdentity( url );
	}
	

	public String makePrompt( Metadata meta, String prompt )
	{
		URL url = meta.getURL( );
		return makePrompt( url, prompt );
	}

	/**
	 * The prompt is HTML so the label can break lines. The realm and URL are escaped so their text
	 * cannot add markup: a<b becomes a&lt;b.
	 */
	public String makePrompt( URL url, String prompt )
	{
		StringBuffer returns = new StringBuffer( );
		returns.append( "<html><body>" );
		returns.append( "<p>Enter username and password for the \"" );
		appendHtmlText( returns, prompt );
		returns.append( "\" realm to access<br>" );
		appendHtmlText( returns, url.toExternalForm( ) );
		returns.append( "</p></body></html>" );
		return returns.toString( );
	}

	private static void appendHtmlText( StringBuffer buffer, String text )
	{
		// A null text is shown as "null".
		String value = String.valueOf( text );
		for ( int i = 0; i < value.length( ); i++ ) {
			char c = value.charAt( i );
			switch ( c ) {
			case '&': buffer.append( "&amp;" ); break;
			case '<': buffer.append( "&lt;" ); break;
			case '>': buffer.append( "&gt;" ); break;
			case '"': buffer.append( "&quot;" ); break;
			case '\'': buffer.append( "&#39;" ); break;
			default: buffer.append( c );
			}
		}
	}

	/**
	 * Extracts the value of the realm field from a www-authenticate header.
	 * The realm is enclosing in quotes.  If the realm contains quotes, it is
	 * unparseable.
	 * @param wwwAuthenticateHeader a www-authenticate field (can be null)
	 * @return String realm, or null if it is unavailable
	 */
	protected String getRealm( String wwwAuthenticateHeader )
	{
		// The search for "realm=" ignores case. A quoted value ends at the next quote, or at the
		// end of the header if no closing quote follows. An unquoted value ends at the next space.
		// For example, Basic realm="My Site" gives My Site. A header ending in "realm=" gives "",
		// not null.
		if ( wwwAuthenticateHeader == null ) {
			return null;
		}
		int realmIndex = wwwAuthenticateHeader.toLowerCase( ).indexOf( "realm=" );
		if ( realmIndex < 0 ) {
			return null;
		}
		realmIndex += "realm=".length( );

		boolean isQuoted = false;
		int headerLength = wwwAuthenticateHeader.length( );
		// The length check keeps charAt from going past the end when the header ends right after
		// "realm=".
		if ( ( realmIndex < headerLength ) && ( wwwAuthenticateHeader.charAt( realmIndex ) == '"' ) ) {
			isQuoted = true;
			realmIndex++;
		}

		int endIndex = realmIndex;
		StringBuffer returns = new StringBuffer( );
		boolean isDone = false;
		while ( ( endIndex < headerLength ) && ( !isDone ) ) {
			char realmChar = wwwAuthenticateHeader.charAt( endIndex );

			if ( isQuoted ) {
				isDone = realmChar == '"';
			}
			else {
				isDone = realmChar == ' ';
			}

			if ( !isDone ) {
				returns.append( realmChar );
				endIndex++;
			}
		}
		return returns.toString( );
	}

	private String ok = "OK";
	/**
	 * Change the label on the "OK" button of the authentication panel.  If using a non-English locale, this is presumably to a localized version.
	 * @param label String
	 */
	public void setOkLabel( String label )
	{
		ok = label;
	}

	/**
	 * Return the label used for the OK button on the authentication prompt.
	 * @return label String
	 */
	public String getOkLabel( )
	{
		return ok;
	}

	private String cancel = "Cancel";
	private PasswordPanel passwordPanel;

	/**
	 * Set the label to cancel authentication.
	 * If using a non-English locale, this is presumably to a localized version.
	 * @param label String
	 */
	public void setCancelLabel( String label )
	{
		cancel = label;
	}

	/**
	 * Get the label used to cancel an authentication prompt.
	 * @return String
	 */
	public String getCancelLabel( )
	{
		return cancel;
	}

	/**
	 * Retrieve password authentication from the user, using the configured
	 * password panel or a new one if none is set.
	 * @param url URL
	 * @param prompt String
	 * @return PasswordAuthentication
	 */
	protected PasswordAuthentication getPasswordAuthentication( URL url, String prompt )
	{
		LOG.trace( "getPasswordAuthentication(" + prompt + ") modal=" + isModal( ) );
		// A configured panel is reused for every prompt, and its prompt text is replaced on each
		// call.
		PasswordPanel editor = passwordPanel;
		if ( editor == null ) {
			editor = new PasswordPanel( );
		}
		editor.setPrompt( makePrompt( url, prompt ) );
		return getPasswordAuthentication( editor );
	}

	public PasswordPanel getPasswordPanel( )
	{
		return passwordPanel;
	}

	public void setPasswordPanel( PasswordPanel passwordPanel )
	{
		this.passwordPanel = passwordPanel;
	}

	/**
	 * Get password authentication from user.
	 * @param editor PasswordPanel to display
	 * @return PasswordAuthentication
	 */
	protected PasswordAuthentication getPasswordAuthentication( final PasswordPanel editor )
	{
		LOG.trace( "getPasswordAuthentication(" + editor.getPrompt( ) + ") modal=" + isModal( ) );

		if ( isModal( ) ) {
			PasswordAuthentication returns = editor.requestPasswordAuthentication( getParentComponent( ) );
			LOG.debug( "getPasswordAuthentication()=" + returns );
			return returns;
		}
		else {
			final String[] options = { ok, cancel };
			String title = "Authenticate";

			JOptionPane pane = new JOptionPane( editor, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[0] );

			final JDialog dialog = pane.createDialog( getParentComponent( ), title );

			// The dialog is non-modal so that setVisible does not block the EDT. The calling
			// thread is blocked instead, in notifier.wait() below.
			dialog.setModal( false );
			dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

			NotifyOnClose notifier = new NotifyOnClose( );
			dialog.addWindowListener( notifier );
			// Focus moves into the panel each time the dialog gains focus, so typing goes straight
			// to the fields.
			dialog.addWindowFocusListener( new WindowFocusListener( ) {
				@Override
				public void windowGainedFocus( WindowEvent e )
				{
					editor.requestFocusInWindow( );
				}

				@Override
				public void windowLostFocus( WindowEvent e )
				{
				}
			} );

			pane.addPropertyChangeListener( JOptionPane.VALUE_PROPERTY, notifier );
			// The notifier lock is taken before the dialog is scheduled and is held until wait()
			// releases it. The EDT's notify() therefore cannot run before this thread is waiting,
			// so the wakeup cannot be lost.
			synchronized ( notifier ) {
				SwingUtilities.invokeLater( new Runnable( ) {
					@Override
					public void run( )
					{
						dialog.setVisible( true );
					}
				} );
				try {
					notifier.wait( );
					// Closing the window without a button leaves the value unequal to the OK
					// label, which counts as cancel. If the OK and Cancel labels are equal, Cancel
					// is taken as OK.
					if ( !( ok.equals( pane.getValue( ) ) ) ) {
						return null;
					}
					else {
						return editor.getPasswordAuthentication( );
					}
				}
				catch ( InterruptedException ie ) {
					// The prompt counts as cancelled. Subclasses may override interrupted() to
					// react.
					interrupted( ie );
					return null;
				}
			}
		}
	}

	protected void interrupted( InterruptedException ie )
	{
		if ( LOG.isDebugEnabled( ) ) {
			LOG.debug( "Interrupted", ie );
		}
	}

	/**
	 * Retrieve the {@link PasswordAuthentication proxy authentication}
	 * via the manager for the given scheme.
	 * @param urlScheme URL scheme requested, e.g., "http".
	 * @return PasswordAuthentication
	 */
	public PasswordAuthentication getProtocolProxyAuthentication( String urlScheme )
	{
		return getManager().getProxyAuthentication( urlScheme );
	}


	/**
	 * Listen to the underlying JDialog.  Notifies the waiting thread that
	 * it may continue.
	 */
	public class NotifyOnClose extends WindowAdapter
	implements PropertyChangeListener
	{
		/**
		 * A value change or a window close can each wake the waiting thread. If both fire, the
		 * second notify() finds no waiter and does nothing.
		 */
		@Override
		public void propertyChange( PropertyChangeEvent propertyChangeEvent )
		{
			if ( LOG.isDebugEnabled( ) ) {
				LOG.debug( "propertyChange(" + propertyChangeEvent + ")" );
			}
			if ( JOptionPane.VALUE_PROPERTY.equals( propertyChangeEvent.getPropertyName( ) ) ) {
				synchronized ( this ) {
					notify( );
				}
			}
			LOG.debug( "propertyChange(" + propertyChangeEvent + ") complete" );
		}

		@Override
		public void windowClosed( WindowEvent windowEvent )
		{
			LOG.debug( "windowClosed()" );
			synchronized ( this ) {
				notify( );
			}
			LOG.debug( "windowClosed()" );
		}
	}	
}
