package com.nortedor.nortedor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;

/** Wrap an enumeration of urls so that only unique urls urls are returned
 * @see com.nortedor.nortedor.URLEnumeration
 */
public class UniqueURLEnumeration implements URLEnumeration{
	public UniqueURLEnumeration( URLEnumeration urls)
	{
		this.URLs = urls;
	}
	protected URLEnumeration URLs;
	protected URL NextURL;
	
	// Cached until retrieved, no point in hammering the storage
	protected StorageException NextException;
	protected boolean Ready = false;
	protected boolean HasMore = true;

	protected void getReady(){
		try
		{
			// The assignment records end of input, so the source is not queried again once it is
			// exhausted.
			while ( ! this.Ready && this.HasMore && ( this.HasMore = this.URLs.hasMoreElements() ) ){
				URL url = this.URLs.nextURL();
				// Drops the fragment, so "/stuff#22" and "/stuff" become the same url.
				if ( url.getRef() != null ){
					// Should get rid of the example.com/stuff#22, that is a duplicate of example.com/stuff
					url = new URL( url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
				}
				// NextURL still holds the url last returned, so only consecutive duplicates are
				// dropped. The source must list equal urls together for the result to be unique.
				if ( ! url.equals( NextURL )){
					this.NextURL = url;
					this.Ready = true;
				}
			}
		}
		catch ( StorageException se ){
			NextException = se;
			return;
		}
		catch ( MalformedURLException badURL ){
			NextException = new StorageException( badURL );
			return;
		}
		finally{
			// Always ready, but if got exception then this will keep repeating it.
			this.Ready = true;
		}
	}

	public boolean hasMoreElements() {
		getReady();
		return this.HasMore;
	}

	public URL nextURL() throws StorageException, NoSuchElementException {
		if ( this.NextException != null )
			throw NextException;
		if ( this.hasMoreElements() ){
			// Clearing Ready makes the next call fetch a fresh url.
			this.Ready = false;
			return this.NextURL;
		} else{
			throw new NoSuchElementException("No more unique urls");
		}
	}

	public Object nextElement() throws NoSuchElementException {
		try
		{
			return this.nextURL();	
		}
		catch ( Exception ex ){
			// Checked exceptions survive only as the message text.
			throw new RuntimeException( ex.toString() );
		}
	}
	
	public String toString(){
		String sep = "";
		String returns = "";
		try
		{
			// Consumes the enumeration, so nothing is left afterwards.
			while ( this.hasMoreElements() ){
				returns += sep + this.nextURL().toString();
				sep = ", ";
			}
		}
		catch ( Exception ex ){
			returns += sep + ex.toString();
		}
		return returns;
	}
	
	/** A simple test bed in java code
	 * @param args Command line arguments which are treated as urls
	 * If none then the test data is created as 
	 * <code>
	 * urls.add( new URL( "http://127.0.0.1/#first" ) );
	 * urls.add( new URL( "http://127.0.0.1/#second" ) );
	 * urls.add( new URL( "http://127.0.0.1/first.html" ) );
	 * urls.add( new URL( "http://127.0.0.1/first.html#first" ) );
	 * </code>
	 * <p>Urls differing only by their reference should be listed once
	 */
	public static void main(String args[]) {
		URLHashtable urls = new URLHashtable();
		if ( args.length == 0 ){
			try
			{
				urls.add( new URL( "http://127.0.0.1/#first" ) );
				urls.add( new URL( "http://127.0.0.1/#second" ) );
				urls.add( new URL( "http://127.0.0.1/first.html" ) );
				urls.add( new URL( "http://127.0.0.1/first.html#first" ) );
			}
			catch ( java.net.MalformedURLException badURL ){
				badURL.printStackTrace();
			}
		}else{
			for ( int argc = 0; argc < args.length; argc++ ){
				try
				{
					urls.add( new URL( args[argc] ) );
				}
				catch ( java.net.MalformedURLException badURL ){
					badURL.printStackTrace();
				}
			}
		}
		
		// Whether duplicates are removed depends on listURLs grouping urls that differ only by
		// fragment.
		URLEnumeration uniq = new UniqueURLEnumeration( urls.listURLs() ); 
		System.out.println( "Unique urls" + uniq );
	}

}
