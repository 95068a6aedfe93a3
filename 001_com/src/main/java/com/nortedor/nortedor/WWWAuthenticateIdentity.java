package com.nortedor.nortedor;

import java.io.Serializable;
import java.net.URL;

/**
 * <p>
 * Identifies a WWW-Authenticate realm by scheme, realm and server
 * </p>
 */
public class WWWAuthenticateIdentity implements Serializable, Cloneable, Comparable
{

	protected WWWAuthenticateIdentity()
	{
		super();
	}
	
	public WWWAuthenticateIdentity( String scheme, String protocol, String host, int port, String realm )
	{
		// Runs the four-argument constructor first, then replaces the default Basic scheme.
		this( protocol, host, port, realm );
		this.setScheme( scheme );
	}
	
	public WWWAuthenticateIdentity( String protocol, String host, int port, String realm )
	{
		this();
		this.setProtocol( protocol );
		this.setHost( host );
		this.setPort( port );
		this.setRealm( realm );
	}
	public WWWAuthenticateIdentity( String scheme, URL url, String realm )
	{
		this( scheme, url.getProtocol(), url.getHost(), url.getPort(), realm );
	}
	
	public WWWAuthenticateIdentity( URL url, String realm )
	{
		this( url.getProtocol(), url.getHost(), url.getPort(), realm );
	}
	
	String protocol;
	public String getProtocol()
	{
		return protocol;
	}
	protected void setProtocol( String v )
	{
		this.protocol = v;
	}

	String host;
	public String getHost()
	{
		return host;
	}
	protected void setHost( String v )
	{
		this.host = v;
	}

	int port;
	public int getPort()
	{
		return port;
	}
	protected void setPort( int v )
	{
		this.port = v;
	}

	/** One of the supported schemes {@link #SCHEME_BASIC} or {@link #SCHEME_DEFAULT}
	 */
	public static final String SCHEME_BASIC = "Basic";
	/** The default scheme
	 * @see #SCHEME_BASIC
	 */
	public static final String SCHEME_DEFAULT = SCHEME_BASIC;
	private String scheme = SCHEME_BASIC;
	public String getScheme()
	{
		// A scheme set to null reads back as Basic, so the cached text never holds a null scheme.
		if ( scheme == null ) scheme = SCHEME_BASIC; 
		return scheme;
	}
	protected void setScheme( String scheme )
	{
		this.scheme = scheme;
	}
	
	String realm;
	public String getRealm()
	{
		return realm;
	}
	protected void setRealm( String v )
	{
		this.realm = v;
	}

	/**
	 * Transient, so after deserialization it starts as null and toString rebuilds it from the
	 * restored fields.
	 */
	private transient String _string;
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		if ( _string == null ){
			_string = createString();
		}
		return _string;
	}
	
	protected String createString(){
		StringBuffer returns = new StringBuffer();
		returns.append( this.getScheme() ).append( ':' ).append( this.getRealm() ).append( '@' );
		returns.append( this.getProtocol() ).append( ':' );
		returns.append( "//" ).append( this.getHost() );
		returns.append( ":" ).append( this.getPort() );
		return returns.toString();

	}
	    
    /** Create a hashcode for this resource
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return toString().hashCode();
    }


    /** Test for equality
     */
    public boolean equals( Object other ){
    	// Requires exactly this class, so a subclass with the same text is never equal to it.
    	return other != null
    		&& WWWAuthenticateIdentity.class.equals( other.getClass() )
    		&& toString().equals( other.toString() );
    }


    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object that)
    {
        // Orders by the text, so scheme sorts first, then realm, and any object whose toString
        // matches compares as 0.
        return toString().compareTo( that.toString() );
    }

	/** Test if the server portions match
	 */
	public boolean equalsServer( WWWAuthenticateIdentity server ){
		// Ignores scheme and realm and compares protocol, host and port field by field,
		// case-sensitively.
		return server != null
			&& ( this.getProtocol() == null ? server.getProtocol() == null : this.getProtocol().equals( server.getProtocol() ) )
			&& ( this.getHost() == null ? server.getHost() == null : this.getHost().equals( server.getHost() ) )
			&& this.getPort() == server.getPort()
			;
	}
	
	
}
