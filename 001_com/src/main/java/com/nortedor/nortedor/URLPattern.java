package com.nortedor.nortedor;

import com.bellelor.net.URLFactory;

import java.io.Serializable;
import java.net.URL;
import java.util.StringTokenizer;

/**
    Rules for an acceptable url.<br>
 	A class for describing url patterns
	<p>To match a URL the parts of the pattern must appear in the supplied url.<br>
	The score obtained reflects how well they match.</p>
	<p>If the file part does not match then it counts as a failure.<br>
	If it does match it the contribution in the score is consistently high.</p>
	<p>The port matches if it is the same (by default)<br>
	If it does match then it is given consistently higher score than that of protocol or host.</p>
	<p>Protocol and port have one or two matching possibilities :-<br>
		<br>equals, or not
		<br>not set (or set to the "any" value), or not
	</p>
	<p>The host is matched by checking if it the end of supplied host.<br>
		So a pattern of host "example.com" will match:
		<br>example.com
		<br>www.example.com
		<br>www1.sub.example.com<br>
	</p>
 */
public class URLPattern implements Cloneable, Serializable{ 
	/**
	 * All parts unset, so both isAny() and isEmpty() are true for this instance.
	 */
	static final URLPattern EMPTY_URL_PATTERN = new URLPattern();
	/// Default constructor
	/** Note that the default for port is {@link #PortAny }
	 * @see #PortAny
	 * @see #PortDefault
	 */
	public URLPattern(){
	}
	/** Constructor which creates a full pattern
	 * @param url URL to use a basis
	 */	
	public URLPattern( URL url ){
		// java.net.URL reports -1 when the url has no explicit port, so a pattern built here gets
		// PortDefault rather than PortAny. An empty file is stored as null, meaning no file check.
		this();
		setProtocol( url.getProtocol());
		setHost( url.getHost());
		setPort( url.getPort() );
		String file = url.getFile();
		if ( file != null ){
			setFile( file );
		}
	}

	/** Find how well this fits the url.  If -ve is returned then it is definitely
	 *  a negative match, otherwise the score menas something only with repsect to
	 * other scores
	 */
	public float score ( URL url ){
		// A null url is a definite failure.
		if ( url == null ){
			return -1;
		}
		/*
			Protocol
			Host
			Port
			File/Dir
		*/
        float returns = 0.0F;
		// Starts at 1 so the file part is simply scoreFile / 2. Each later part is the previous
		// part's score halved, so file outweighs port, port outweighs host, and host outweighs
		// protocol.
		float lastpart = 1.0F;

        // File is scored first; if it does not match (part < 0) the match fails outright.
        // Each later part is scaled by the previous part's score.
        float weight = 2.0F;
       	// Example with every part matching exactly: file 0.5, port 0.25, host 0.125, protocol
       	// 0.0625, total 0.9375. A failing part returns its own scaled negative, e.g. -0.25 when
       	// the port fails after an exact file. Test for < 0 rather than == -1.
       	float part = scoreFile( url.getFile() ) * lastpart / weight;
        if ( part < 0.0F ){
            return part;
        }else if ( part > 0.0F ){
            lastpart = part;
            returns = part;
        }
        
		part = scorePort( url.getPort() ) * lastpart / weight;
		if ( part < 0.0F ){
			return part;
		}else if ( part > 0.0F ){
	        returns += part;
    	    lastpart = part;
		}

		part = scoreHost( url.getHost() ) * lastpart / weight;
		if ( part < 0.0F ){
			return part;
		}else if ( part > 0.0F ){
	        returns += part;
    	    lastpart = part;
		}

		part = scoreProtocol( url.getProtocol() ) * lastpart/ weight;
		if ( part < 0.0F ){
			return part;
		}else if ( part > 0.0F ){
		    lastpart = part;
			returns += part;
		}

		return returns;
	}

	/** Compare two strings where either or both may be null
	 * 
	 * @param first
	 * @param second
	 * @return True if they are the same or both are null, or false
	 */
	protected static boolean equalsStringOrNull( String first, String second ){
		return first == null ? second == null : first.equals( second );
	}

	/** Compare two url patterns to see if the are effectively the same
	 * 
	 * @param that The pattern to compare to
	 * @return True if they have the same affect, false otherwise
	 */
	public boolean equals( URLPattern that ){
		// that must not be null.
		return getPort() == that.getPort()
			&& equalsStringOrNull( this.getProtocol(), that.getProtocol() )
			&& equalsStringOrNull( this.getHost(), that.getHost() )
			&& equalsStringOrNull( this.getFile(), that.getFile() );
	}
	/** Compare two url patterns to see if the are effectively the same
	 * @see #equals(URLPattern that)
	 */
	public boolean equals( Object obj ){
		// A null obj fails isInstance, so the result is false.
		if ( this.getClass().isInstance( obj ) ){
			return equals((URLPattern )obj );
		}else{
			return false;
		}
	}
	/** Compare two patterns as in the
		[Object].compareTo( [Object] )
		<code>
		returns &lt; 0 if this &lt; that
		returns &gt; 0 if this &gt; that
		returns 0 if this = that
		</code>.
		<br>Order for comparison is
		<br> 1 protocol,
		<br> 2 host,
		<br> 3 port,
		<br> 4 file
		<br>
	 * @param to URLPattern to compare to
	 * @return &lt;0 if this &lt; that etc see above
	 */
	public int compareTo( URLPattern to ){
		// Orders by protocol, host, port, file. URLPatternComparator uses the reverse order.
		int returns =
			compareTo( this.getProtocol(), to.getProtocol() );
		if ( returns != 0 )
			return returns;
			
		returns =
			compareTo( this.getHost(), to.getHost() );
		if ( returns != 0 )
			return returns;

		// ports have a wildcard (0) and a default
		returns = this.getPort() - to.getPort();			
		if ( returns != 0 )
			return returns;

		return compareTo( this.getFile(), to.getFile() );
	}
	
	// null is -ve, otherwise CaseSensitive compare to
	protected static int compareTo( String from, String to ){
		// Null sorts first and the comparison is case sensitive.
		if ( from == null ){
			return to == null ? 0 : - 1;
		}else if ( to == null ){
			return 1;
		}else{
			return from.compareTo( to );
		}
	}

	/** Create a hashcode for this pattern
	 * @return An integer hashcode
	 */
	public int hashCode(){
		int returns = this.getPort();
		String s = this.getFile();
		// The file hash replaces the port instead of mixing with it, so the port affects the hash
		// only when file is null. Equal patterns still hash alike.
		if ( s != null )
			returns = s.hashCode();
		s = this.getHost();
		if ( s != null )
			returns ^= s.hashCode();
		s = this.getProtocol();
		if ( s != null )
			returns ^= s.hashCode();
		return returns;
	}
	/** Set the protocol
	  * @param protocol lower case string the protocol or null for all protocols
	  */
	protected String Protocol;
	/**
	 * Stored lower case. An empty string is kept as given, unlike setHost and setFile, which turn
	 * it into null.
	 */
	public void setProtocol( String protocol ){
		if ( protocol == null ){
			this.Protocol = protocol;
		}else{
			this.Protocol = protocol.toLowerCase();
		}
	}
	/** Get the protocol
	  * @return lower case string the protocol or null for all protocols
	  */
	public String getProtocol(){
		return this.Protocol;
	}
	
	/** Compare the bean against the value
	  * @param protocol the value to check against the current value of the bean
	  * @return -1 for certain failure, +1.0 if an exact match 0.1 if any
	  */
    public float scoreProtocol( String protocol ){
    	String proto = this.getProtocol();
    	// A url without a protocol matches only a pattern without one. An unset pattern gives 0.1
    	// to any protocol.
    	if ( protocol == null ){
    	    return proto == null ? 1.0F : -1.0F;
    	}else{
    	    return proto == null ?  0.1F
    	        : ( proto.equalsIgnoreCase( protocol ) ? 1.0F : -1.0F );
    	}
    }
    /** Set the host
	  * @param host IP or domain name of host to restrict to, lower case.<br>
	  *		  either a domain name or a specific host<br>
	  *		  eg, example.com or www.example.com
	  */
	protected String Host;
	/**
	 * An empty host becomes null, so "" means any host.
	 */
	public void setHost( String host ){
		if ( host == null ){
			this.Host = host;
		}else if ( host.length() > 0 ){
			this.Host = host.toLowerCase();
		}else{
			this.Host = null;
		}
	}
	/** Return the host
	  * @return IP or domain name of host to restrict to or null to accept all hosts
	  */
	public String getHost(){
		return this.Host;
	}
	/** Compare the bean against the value
	  * @param host the value to check against the current value of the bean
	  * @return -1 for certain failure, +1.0 if an exact match, 0.5 / host length if any
	  * Scores higher as the host part becomes more complete
	  * ie sub.example.co.uk would score higher than .co.uk than .uk if host was www.sub.example.co.uk
	  * @see #score( URL )
	  */
    public float scoreHost( String host ){
    	String th = this.getHost();
    	// A url without a host matches only a pattern without a host.
    	if ( host == null || host.length() == 0){
    	    return th == null ? 1 : -1.0F;
    	}else if ( th == null ){
    		// Lower than any complete match
    		return (float )( 0.5 / host.length() );
    	}else{
	     	String hostName = host.toLowerCase();
    		if ( hostName.endsWith( th ) ){
    			float returns = ((float )th.length()) / (float )hostName.length();
    			return returns;
    		}else{
    			return -1;
    		}
	    }
    }
	/**
	 * Defaults to PortAny. No range check is made.
	 */
	protected int Port = 0;
	public static final int PortAny = 0;
	public static final int PortDefault = -1;
	public void setPort( int port ){
		this.Port = port;
	}
	public int getPort(){
		return this.Port;
	}
	/** Compare the bean against the value
	  * @param input the value to check against the current value of the bean
	  * @return -1 for certain failure, +1.0 if an exact match 0.1 if any
	  */
    public float scorePort( int input ){
    	int p = this.getPort();
    	if ( p == PortAny ){
	    	return 0.1F;
    	}else{
	    	return input == p ? 1.0F : -1.0F;
    	}
    }
	/* File path prefix to match, null for no check.
	 */
	protected String File;
	public void setFile( String file ){
		// Empty becomes null, meaning no file check.
		if ( file == null || file.length() <= 0 ){
			this.File = null;
		} else{
			this.File = file;
		}
	}
	public String getFile(){
		return this.File;
	}
	/** Compare the bean against the value
	  * @param input the value to check against the current value of the bean
	  * @return -1 for certain failure, +1.0 for a complete match
	  * A "children" rule has 0.0 file
	  *    eg /home/user/pub/test matches the pattern /home/user/pub/test with score of 1.0
	  *    and /home/user with score of 10/18
	  */
    public float scoreFile( String input ){
    	String f = this.getFile();
    	if ( input == null ){
    	    return f == null ? 1.0F : -1.0F;
    	}else if ( f == null ){
    		// An empty input gives 0.5 / 0, which is positive infinity.
    		return (float )( (1.0/input.length()) / 2.0 );
    	}else{
			if ( input == null ){
				return -1;
			}else if ( input.startsWith( f ) ){
	    		// Plain prefix test with no "/" boundary. Pattern "/home/user" (10 chars) against
	    		// "/home/user/pub/test" (19 chars) scores 10/19 = 0.526.
	    		return (float )f.length() / input.length();
			}else {
				return -1;
			}
    	}
    }
    
    /**True if this is the any pattern
     * @return True if all of teh elements are not set
     */
	public boolean isAny(){
		// Unlike isEmpty, an empty protocol string counts as set here.
		return this.getProtocol() == null
			&& ( this.Host == null || this.Host.length() == 0 )
			&& this.Port == PortAny
			&& ( this.File == null || this.File.length() == 0 );
	}
	
	
	/** Print the pattern in some sort of mangled url
	  * @return a string pattern which might be similar to the pattern that was creted it
	  */
	public String toString(){
		StringBuffer returns = new StringBuffer();
		String part = this.getProtocol();
		if ( part != null ){
			returns.append( part ).append( ":" );
		}
		part = this.getHost();
		if ( part != null ){
			returns.append( "//" ).append( part );
		}
		// Shows ":[Any]" for PortAny and nothing for PortDefault, so the output is not always a
		// parseable url.
		int port = this.getPort();
		if ( port == PortAny ){
			returns.append( ":[Any]");
		}else if ( port == PortDefault ){
			// Do nothing
		}else{
			returns.append( ":" ).append( port );
		}
		part = this.getFile();
		if ( part != null ){
			returns.append( part );
		}
		return returns.toString();
	}
	
	/** A simple test bed in java code
	 * @param args Command line arguments which are treated as urls to be printed out
	 */
	public static void main(String args[]) {
		try
		{
			// Checks that a protocol mismatch scores no higher than the empty pattern, and that a
			// file match beats protocol, host and port matched together.
			int tests = 0, failures = 0;
			URL url = new URL("http://www.sample.example/this/is/something/else#if");
			URLPattern full = new URLPattern(url);
			System.out.println("pattern of " + url + " = " + full );
			URLPattern test = new URLPattern();
			float min_score = test.score(url);
			
			System.out.println("[" + test + "].score(" + url + ")=" + test.score(url) );
			test.setProtocol("nortedor");
			float score = test.score(url);
			System.out.println("[" + test + "].score(" + url + ")=" + score );
			tests++;
			if ( score > min_score ){
				failures++;
				System.err.println("Test failed, protocol mismatch " + score + " > minimum positive " + min_score );
				System.err.println("Minimum score " + (min_score) + "<= [" + test + "].score(" + url + ")=" + test.score(url) );
			}
			test.setProtocol(null);
			test.setFile( url.getFile() );
			score = test.score(url);
			System.out.println("[" + test + "].score(" + url + ")=" + score );
			tests++;
			if ( score <= min_score ){
				failures++;
				System.err.println("Test failed, protocol match " + score + " <= minimum positive " + min_score );
				System.err.println("Minimum score " + (min_score) + ">= [" + test + "].score(" + url + ")=" + test.score(url) );
			}			
			float proto_score = score;
			
			
			test.setProtocol(url.getProtocol());
			test.setHost(url.getHost());
			test.setPort(url.getPort());
			test.setFile(null);
			score = test.score(url);
			System.out.println("[" + test + "].score(" + url + ")=" + score );
			tests++;
			if ( score >= proto_score ){
				failures++;
				System.err.println("Test failed, file match " + proto_score + " <= all other match score " + score );
				System.err.println("ProtoMatch score " + proto_score + "<= [" + test + "].score(" + url + ")=" + test.score(url) );
			}
			tests++;
			if ( score <= min_score ){
				failures++;
				System.err.println("Test failed, host match " + score + " <= minimum positive " + min_score );
				System.err.println("Minimum score " + (min_score) + ">= [" + test + "].score(" + url + ")=" + test.score(url) );
			}
			
			// check matching works
			test = new URLPattern();
			String host = url.getHost();
			// Uses only the last character of the host to exercise the suffix match.
			test.setHost(host.substring( host.length() - 1 ) );
			score = test.score(url);
			System.out.println("[" + test + "].score(" + url + ")=" + score );
			tests++;
			if ( score <= min_score ){
				failures++;
				System.err.println("Test failed, partial host match " + score + " <= minimum positive " + min_score );
				System.err.println("Minimum score " + (min_score) + ">= [" + test + "].score(" + url + ")=" + test.score(url) );
			}
			
			float min_host_score = score;
			test.setHost(null);
			test.setPort(url.getPort());
			test.setFile(url.getFile());
			score = test.score(url);
			System.out.println("[" + test + "].score(" + url + ")=" + score );
			tests++;
			if ( score <= min_score ){
				failures++;
				System.err.println("Test failed, port/file match " + score + " <= minimum positive " + min_score );
				System.err.println("Minimum score " + (min_score) + ">= [" + test + "].score(" + url + ")=" + test.score(url) );
			}
			tests++;
			if ( score <= min_host_score ){
				failures++;
				System.err.println("Test failed, partial host match " + score + " <= full port/file " + min_host_score );
				System.err.println("Minimum score " + (min_score) + ">= [" + test + "].score(" + url + ")=" + test.score(url) );
			}
			System.out.println( tests + " tests, " + failures + " failures" );
			for ( int argIndex = 0; argIndex < args.length; argIndex++ ){
				URL tc = new URL( args[argIndex] );
				System.out.println(  tc + " has " + countComponents( tc ) + " components" );
			}
		}catch ( Exception e ){
			e.printStackTrace();
		}
	}
	
	/** True if the supplied URL is, at the moment, a direct child
	 * of this pattern.  If not then it should be checked again later
	 * to see if it is a child (which it will be if this type has been discovered in the meantime
	 * or it will fall off the edge of the known population.
	 * @param url URL to check
	 * @return true if the url is a direct child (ie has one more component)
	 */
	public boolean isChild( URL url ){
		// True only when this pattern has exactly one more component than the url. A pattern
		// without a protocol counts 0, so it is never true for such a pattern.
		return countComponents( url ) + 1 == countComponents();
	}
	/** The number of parts to the URL
	 * @param url URL to check
	 * @return 0 for no url or invalid else 1 +
	 * a single part for the protocol
	 * plus a part for the host if not null or empty
	 + plus a part for every file part delimited by "/"
	 * the last part returns 0 as its is supposed to be 
	 * zero if ending in / and 1 if not.
	 * host given as "" is invalid
	 * "/" for file adds a part (note the end)
	 * etc
	 * <ul>
	 * <li>http://www.example.com -> 2 components
	 * <li>http://www.example.com/ -> 3 components
	 * <li>http://www.example.com/this -> 3 components
	 * <li>http://www.example.com/this/ -> 4 components
	 * <li>http://www.example.com/this/is/here.html -> 5 components
	 * <li>http://www.example.com/this/is/here/ -> 6 components
	 * </ul>
	 */
	public static int countComponents( URL url ){
		// url must not be null. getFile() includes any query string, so slashes in the query also
		// count.
		return countComponents( url.getProtocol(), url.getHost(), url.getFile() );
	}

	/** Check that the supplied hostname is valid
	 * 
	 * @param host Host name to check
	 * @return True of false meaning valid or not
	 */
	public static boolean isHostValid( String host ){
		// Null or empty means any host. A leading dot form such as ".example.com" is accepted when
		// the rest is valid. A lone "." is not accepted by the dot branch.
		return host == null 
			|| host.length() == 0 
			|| URLFactory.isHostValid( host )
			|| ( host != null
				&& host.length() > 1
				&& host.startsWith(".")
				&& URLFactory.isHostValid( host.substring( 1 ) )
				);
	}
	/** Check that the supplied protocol is valid
	 * @param protocol Protocol to check
	 * @return True if the protocol is valid
	 */
	public static boolean isProtocolValid( String protocol ){
		return protocol == null
			||  protocol.length() == 0 
			|| URLFactory.isProtocolValid( protocol );
	}
	public int countComponents(){
		return countComponents( this.getProtocol(), this.getHost(), this.getFile() );
	}
	/** The number of parts to the URL
	 * @see #countComponents( URL url )
	 */
	public static int countComponents( String proto, String host, String file ){
		// Without a protocol the count is 0, whatever the host and file are.
		if ( proto == null || proto.length() == 0 ){
			return 0;
		}else{
			int returns = 1;
			if ( host != null && host.length() > 0 ){
				returns++;
			}
			returns += countFileComponents( file );
			return returns;
		}
	}
	
	/** Count the number of parts in a file
	 * which, in reality is the same as counting the number of directories
	 * plus 1 if there is anything apart from the directories
	 * @param file File to check (may be null)
	 * @return Number of file components
	 */
	public static int countFileComponents( String file ){
		int returns = 0;
		if ( file == null ) return returns;
		String seps = "/";
		// Delimiters are returned as tokens. Runs of "/" yield no empty tokens, so "/a//b" counts
		// 2. A trailing "/" adds one for the empty last part, so "/a/b/" counts 3.
		StringTokenizer toks = new StringTokenizer( file, seps, true );
		boolean emptyLast = false;
		while( toks.hasMoreTokens() ){
			String tok = toks.nextToken();
			emptyLast = tok.equals( "/" );
			if ( ! emptyLast ){
				returns++;
			}
		}
		if ( emptyLast )
			returns++;
		return returns;
	}

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Every field is an int or String, so the copy shares nothing that can change.
        return super.clone();
    }

	
	/** URLPattern is empty
	 * @return true if all attributes are not set
	 */
	public boolean isEmpty()
	{
		return ( Protocol == null || Protocol.length() == 0 )
		&& ( Host == null || Host.length() == 0 )
		&& Port == 0
		&& ( File == null || File.length() == 0 );
	}
}
