package com.nortedor.nortedor;

import java.net.URL;
import java.util.EmptyStackException;
import java.util.NoSuchElementException;
import java.util.Stack;

/**This is a simple stack containing urls to be scanned.
 */
public class URLToDoStack implements URLToDo{

	protected Stack urls = new Stack();
	/** Add a url to the current list if it is not known
	 * @param url URL to add
	 */
	public void add(URL url) {
		// Linear search using URL.equals, which may resolve host names. Only urls still on the
		// stack are excluded, so a popped url can be added again.
		if ( this.urls.search( url ) < 0 ){
			this.urls.push( url );
		}
	}

	/**Clear/empty the list
	 */
	public void clear() {
		this.urls.removeAllElements();
	}

	/**Any url's left to process
	 * @return true if there are any items left
	 */
	public boolean hasMoreElements() {
		return ! this.urls.empty();
		}

	/** Get the next url to process
	 */
	public URL nextURL() {
		try{
			// Last in, first out. The empty stack case is reported as NoSuchElementException,
			// matching the URLToDo contract.
			return (URL )this.urls.pop();
		}catch ( EmptyStackException empty ){
			throw new java.util.NoSuchElementException("No more urls");
		}
	}

	/**Return count of system of urls to scan
	 * @return number left
	 */
	public int count()
	{
		return this.urls.size();
	}

}
