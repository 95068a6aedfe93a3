package com.bellelor.weblight;

import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Creates a union of several URL enumerations. Assumes that all URLs
 * are sorted in the order given by {@link #compare(URL, URL)}.
 * A <code>StorageException</code> thrown by an underlying enumeration
 * is returned as the element by <code>nextElement()</code>.
 * 
 */
public class URLEnumerationUnion
implements URLEnumeration
{
	/*============== URLEnumeration Methods ===============*/
	private boolean hasStarted = false;
	protected boolean hasStarted() { return hasStarted; }
	
	/**
	 * Holds a URLEnumerationPeeker for each added enumeration, in the order they were added.
	 */
	private List enums = new ArrayList();
	
	/**
	 * Adds an enumeration to the union. The enumeration must be
	 * sorted according to the same method as the other
	 * enumerations, or the result is undefined.
	 * @param eNum enumeration to merge
	 */
	public void add(URLEnumeration eNum) {
		// Sources are fixed once nextURL has run. Only nextURL sets hasStarted; hasMoreElements
		// does not.
		if (hasStarted()) throw new IllegalStateException(
			"Enumeration in progress");
		enums.add(new URLEnumerationPeeker(eNum));
	}
	
	public boolean hasMoreElements() {
		Iterator enumIterator = enums.iterator();
		while (enumIterator.hasNext()) {
			if ( ((URLEnumeration) enumIterator.next()).
				hasMoreElements() ) return true;
		}
		return false;
	}

	public Object nextElement() {
		try {
			return nextURL();
		} catch (StorageException se) {
			// Callers of nextElement must test for a StorageException, because it comes back as
			// the element instead of being thrown.
			return se;
		}
	}

	public URL nextURL() throws StorageException {
		// Find the canonically-smallest URL
		hasStarted = true;
		URL returns = null;
		Iterator enumIterator = enums.iterator();
		while (enumIterator.hasNext())
		{
			URLEnumerationPeeker peeker =
				(URLEnumerationPeeker) enumIterator.next();
			URL url = peeker.peekURL();
			if (url != null) {
				if (returns == null || compare(url, returns) < 0 )
					returns = url;
			}
		}
		// If every source is exhausted, this throws instead of returning null.
		if (returns == null) throw new NoSuchElementException();
		
		// Discard all duplicate URLs.
		enumIterator = enums.iterator();
		while (enumIterator.hasNext())
		{
			URLEnumerationPeeker peeker =
				(URLEnumerationPeeker) enumIterator.next();
			// Consumes every URL equal to the chosen one from every source, including its own
			// source. Each distinct URL is therefore returned once, but only if each source is
			// sorted by compare.
			while ( (compare(returns,peeker.peekURL()) == 0)
				&& peeker.hasMoreElements())
			{
				URL discarded = peeker.nextURL();
				System.err.println(this+" discarded " + discarded + " from " + peeker);
			}
		}
		
		return returns;
	}
	
	private Comparator comparator = URLComparator.getInstance();
	
	/**
	 * Callback method. Override to change ordering of the URL
	 * enumeration and the definition of a distinct URL.
	 * @param one first object
	 * @param two second object
	 * @return the value <code>0</code> if the first argument is equal to the
     *         second; a value less than <code>0</code> if the first argument is
     *         less than the second; and a value greater than <code>0</code>
     *         if the first argument is greater than the second.
	 */
	protected int compare(URL one, URL two) {
			return comparator.compare(one,two);
	}
	
	public String toString() {
		return super.toString();
	};
	
	public class URLEnumerationPeeker
	implements URLEnumeration
	{
		private URLEnumeration toDecorate;
		private URL url;
		protected URLEnumerationPeeker() { }
		/**
		 * Buffers at most one URL ahead of the wrapped enumeration so it can be compared before it
		 * is consumed.
		 */
		public URLEnumerationPeeker(URLEnumeration toDecorate) {
			this();
			setToDecorate(toDecorate);
		}
		public void setToDecorate(URLEnumeration toDecorate) {
			this.toDecorate = toDecorate;
			// Replacing the source discards any URL already peeked.
			url = null;
		}
		public boolean hasMoreElements() {
			if (url == null)
				return toDecorate.hasMoreElements();
			else return true;
		}

		public Object nextElement() {
			try {
				return nextURL();
			} catch (StorageException se) {
				return se;
			}
		}
		public URL nextURL() throws StorageException {
			// A peeked URL is handed out before the source is read again, so peeking never loses
			// an element.
			if (url == null)	url = toDecorate.nextURL();
			URL returns = url;
			url = null;
			return returns;
		}
		public URL peekURL() throws StorageException {
			// Returns null once the source is exhausted; otherwise repeated calls return the same
			// buffered URL.
			if (url == null && toDecorate.hasMoreElements() )
				url = toDecorate.nextURL();
			return url;
		}
	}
}
