package com.nortedor.nortedor;

import java.net.URL;

/** Interface to implementations of search heuristics and other arrangements
 * <p>Never returns null
 * 
 */

abstract public interface URLToDo {

	/** Add a url to the current list if it is not known
	 * @param url URL to add
	 */
	public void add(URL url);

	/**Clear/empty the list
	 */
	public void clear();

	/**Any url's left to process
	 * @return true if there are any items left
	 */
	public boolean hasMoreElements();
	
	/** Get the next url to process
	 */
	public URL nextURL();

	/**Return count of system of urls to scan
	 * @return number left
	 */
	public int count();
}
