package com.nortedor.nortedor;

import java.io.Serializable;
import java.util.Comparator;

/** Comparator Class<br>
 * Returns
 * <ul>
 * <li>-1 if [pattern1] &lt; [pattern2] on
 * <ol>
 * <li> file, then
 * <li> port, then
 * <li> host, then
 * <li> protocol
 * </ol>
 * <ul>
 * <li><code>example.com</code> is &lt; <code>www.example.com</code>
 * <li><code>/home/alpha/press</code> is &lt; <code>/home/beta/html</code>
 * </ul>
 * then
 * </ul>
 * Note: null is lower than any non-null value.
 */
public class URLPatternComparator implements Comparator, Serializable {

	/** Compare the two patterns
	 * in order where they are first 
	 * @param pattern1 First of the pattern
	 * @param pattern2 Second of the pattern
	 * @return 1 if pattern1 is above pattern2, -1 if pattern2 is above pattern1, 0 if not
	 * @see com.nortedor.nortedor.URLPattern
	 */
	public int compare(Object pattern1, Object pattern2) {
		// Null sorts before any pattern. Any other non-URLPattern argument throws
		// ClassCastException.
		if ( pattern1 == null ){
			return pattern2 == null ? 0 : -1;
		}
		if ( pattern2 == null ){
			return 1;
		}

		URLPattern p1 = (URLPattern )pattern1;
		URLPattern p2 = (URLPattern )pattern2;
		
		// File decides first, then port, host and protocol. This is the reverse of
		// URLPattern.compareTo.
		int returns = compareFile( p1, p2 );
		if ( returns == 0 ){
			returns = comparePort( p1, p2 );
			if ( returns == 0 ){
				returns = compareHost( p1, p2 );
				if ( returns == 0 ){
					returns = compareProtocol( p1, p2 );
				}
			}
		}
		return returns;
	}

	/** Compare the protocols in the two patterns
	 * @param p1 First URL pattern to compare
	 * @param p2 Second URL pattern to compare
	 * @return 0 if the patterns are the same.
	 * @see java.lang.Comparable as well
	 */
	protected int compareProtocol( URLPattern p1, URLPattern p2 ) {
		return compareStringIgnoreCase( p1.getProtocol(), p2.getProtocol() );
	}
	
	/** Compare the hosts in the two patterns, shorter hosts first
	 * @param p1 First URL pattern to compare
	 * @param p2 Second URL pattern to compare
	 * @return 0 if the patterns are the same.
	 * @see java.lang.Comparable as well
	 */
	protected int compareHost( URLPattern p1, URLPattern p2 ) {
		String s1 = p1.getHost();
		String s2 = p2.getHost();
		int returns = 0;
		if ( s1 == null ){
			if ( s2 != null ){
				returns = -1;
			}
		}else if ( s2 == null ){
			returns = 1;
		}else{
			returns = s1.length() - s2.length();
		}
		return returns != 0 ? returns : compareStringIgnoreCase( s1, s2 );
	}
	
	/** Compare the ports two patterns
	 * @param p1 First URL pattern to compare
	 * @param p2 Second URL pattern to compare
	 * @return 0 if the patterns are the same.
	 * @see java.lang.Comparable as well
	 * <br>0 (zero) is treated as the lowest port numberic value if both patteens have that port number
	 */
	protected int comparePort( URLPattern p1, URLPattern p2 ) {
		int port1 = p1.getPort();
		int port2 = p2.getPort();
		// need to get zero at the top...
		if ( port1 == 0 ){
			if ( port2 == 0 )
				return 0;
			else
				return -1;
		}else if ( port2 == 0 ){
			return 1;
		} else
			return port1 - port2;
	}

	/** COmpare the files in the two patterns
	 * @param p1 First URL pattern to compare
	 * @param p2 Second URL pattern to compare
	 * @return 0 if the patterns are the same.
	 * @see java.lang.Comparable as well
	 */
	protected int compareFile( URLPattern p1, URLPattern p2 ) {
		return compareString( p1.getFile(), p2.getFile() );
	}
	
	/** Compare two string ignoring the case
	 * Nulls are lower than non null
	 * @param s1 First string to compare
	 * @param s2 Second string to compare
	 * @return 0 if equal, negative if s1 is lower, positive if s1 is higher
	 */
	protected int compareStringIgnoreCase( String s1, String s2 ){
		if ( s1 == null ){
			return s2 != null ? -1 : 0;
		}else if ( s2 == null ){
			return 1;
		}else{
			return s1.compareToIgnoreCase( s2 );
		}
	}
	
	protected int compareString( String s1, String s2 ){
		if ( s1 == null ){
			return s2 != null ? -1 : 0;
		}else if ( s2 == null ){
			return 1;
		}else{
			// Ignores case, so files differing only in case tie here, while URLPattern.equals
			// tells them apart.
			return s1.compareToIgnoreCase( s2 );
		}
	}

}
