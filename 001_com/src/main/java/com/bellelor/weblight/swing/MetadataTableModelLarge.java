package com.bellelor.weblight.swing;

import com.bellelor.wrt.validator.WebLink;
import com.nortedor.nortedor.LinkMetadataHandler;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.StorageException;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.swingworker.SwingWorker;

/**
 * A {@link AbstractMetadataTableModel}
 * that works with {@link URL}s and gets metadata from its WebLight
 */
public class MetadataTableModelLarge extends AbstractMetadataTableModel {

	private static final Logger logger =
		Logger.getLogger(MetadataTableModelLarge.class.getName()); 

	/**
	 * Data
	 */
	protected List<URL> urlList = new ArrayList<>();

	/**
	 * Parent module
	 */
	private WebLight webLight;

	/**
	 * Number of rows.
	 * @return number of URLs loaded
	 */
	public int getRowCount() {
		return urlList != null ? urlList.size() : 0;
	}

	/**
	 * Add url if not already present
	 *
	 * @param url url to add
	 */
	public void add(URL url) {
		if (!urlList.contains(url)) {
			urlList.add(url);
			int row = getRowCount() - 1;
			fireTableRowsInserted(row, row);
		}
	}

	/**
	 * Add urls if not already present
	 *
	 * @param row first row
	 * @param toAdd urls to add
	 */
	public void addAll(int row, Collection<URL> toAdd) {
		// Drops URLs already in the table from the caller's own collection, so the caller sees it
		// shrink. Duplicates inside toAdd are kept. row must lie in 0..getRowCount(); for row 3
		// and two new URLs, rows 3..4 are reported inserted.
		toAdd.removeAll(urlList);
		int addedCount = toAdd.size();
		if (0 < addedCount) {
			urlList.addAll(row,toAdd);
			fireTableRowsInserted(row,row + addedCount - 1);
		}
	}

	/**
	 * Remove all URLs;
	 */
	public void clear() {
		int rowCount = urlList.size();
		if (rowCount > 0) {
			urlList.clear();
			// The row count is read before clearing so the deletion event covers rows
			// 0..rowCount-1.
			fireTableRowsDeleted(0,rowCount - 1);
		}
	}

	/**
	 * Associate with webLight
	 * @param webLight Set webLight to be used.
	 */
	public void setWebLight(WebLight webLight) {
		this.webLight = webLight;
		// Stops a running loader, whose loop reads webLight anew each round.
		if (worker != null) {
			worker.cancel(true);
		}
	}

	/**
	 * Get URL in selected row.
	 *
	 * @param row row number
	 * @return URL metadata from selected row or null if not available
	 */
	protected URL getURL(int row) {
		int rowCount = getRowCount();
		URL url;
		if ( row < 0 || row >= rowCount ) {
			logger.log(Level.WARNING,"row {0} out of range 0..{1}",
					new Object[] { row, rowCount - 1 });
			url = null;
		} else {
			url = urlList.get(row);
		}
		return url;
	}

	/**
	 * Get metadata for a row.
	 * @param row row number
	 * @return metadata for selected row or null if not available
	 */
	protected Metadata getMetadata(int row) {
		Metadata data;
		if (webLight != null) {
			URL url = getURL(row);
			if (url != null) {
				try {
					data = webLight.getMetadata(url);
				} catch (StorageException ex) {
					webLight.handleException(ex);
					data = null;
				}
			} else {
				data = null;
			}
		} else {
			data = null;
		}
		return data;
	}

	/**
	 * SwingWorker to load referrers
	 */
	private SwingWorker worker;

	/**
	 * Load referrers to a url in table.
	 *
	 * @param url url whose referrers to load
	 */
	public void loadReferrers( URL url ) {
		// Only one loader fills the table at a time, so the previous one is cancelled first.
		if (worker != null) {
			worker.cancel(true);
		}
		worker = new ReferrerLoader(url);
		worker.execute();
	}	

	/**
	 * Load links from a url in table.
	 *
	 * @param url url whose links to load
	 */
	public void loadLinks( URL url ) {
		if (worker != null) {
			worker.cancel(true);
		}
		worker = new LinksLoader(url);
		worker.execute();
	}

	/**
	 * worker for building list of referrers asynchronously
	 * without blocking event dispatch thread
	 */
	private class ReferrerLoader extends SwingWorker<Object,URL> {

		/**
		 * list of URLs to search for links.
		 */
		protected List<URL> urlsToDo;

		/**
		 * Construct ReferrerLoader to view referres and referrer referrers
		 * to a particular url.
		 */
		protected ReferrerLoader( URL url ) {
			this.urlsToDo = new LinkedList<URL>();
			this.urlsToDo.add(url);
		}

		/**
		 * Handle link from dependent search
		 */
		protected LinkMetadataHandler handler = new LinkMetadataHandler() {

			public void handleLinkMetadata(WebLink link,Metadata to) {
				URL url = to.getURL();
				// URLs already in the table are neither published nor followed. Only redirects are
				// queued, so the walk extends along redirect chains only.
				if (!urlList.contains(url) ) {
					publish(url);
					if (to.isResponseCodeRedirect()) {
						urlsToDo.add(url);
					}
				}
			}
		};

		/**
		 * Get tree of referrers
		 */
		@Override
		protected Object doInBackground() throws Exception {
			while (!isCancelled() && webLight != null && 0 < urlsToDo.size()) {
				// Taking from the front expands URLs in the order they were queued.
				URL url = urlsToDo.remove(0);
				webLight.foreachReferrer(url,handler);
			}
			return null;
		}

		@Override
		protected void process(List<URL> urls) {
			// Collapses only adjacent duplicates in this chunk: [a, a, b] becomes [a, b], but [a,
			// b, a] stays. addAll then removes just those already in the table.
			if (!isCancelled()) {
				Iterator<URL> iterator = urls.iterator();
				if ( iterator.hasNext() ) {
					URL current = iterator.next();
					while ( iterator.hasNext() ) {
						URL url = iterator.next();
						if ( current.equals(url) ) {
							iterator.remove();
						} else {
							current = url;
						}
					}
				}
				addAll(getRowCount(),urls);
			}
		}

		@Override
		protected void done() {
			// done runs on the event dispatch thread. Only the loader still held in worker clears
			// it, so an older loader that was cancelled and finishes late leaves the newer one's
			// reference alone.
			if (ReferrerLoader.this.equals(worker)) {
				worker = null;
				if (!isCancelled()) {
					try {
						get();
					} catch (ExecutionException ex) {
						logger.log(Level.SEVERE,"Get referrers failed",ex);
						if (webLight != null) {
							webLight.handleException(ex.getCause());
						}
					} catch (InterruptedException ex) {
						logger.log(Level.FINE,"Get referrers interrupted",ex);
					}
				}
			}
		}
	}

	/**
	 * SwingWorker to load links from a URL
	 */
	private class LinksLoader extends ReferrerLoader {
		
		/**
		 * Construct
		 */
		protected LinksLoader(URL url) {
			super(url);
		}

		/**
		 * Get tree of links
		 */
		@Override
		protected Object doInBackground() throws Exception {
			while (!isCancelled() && webLight != null && 0 < urlsToDo.size() ) {
				URL url = urlsToDo.remove(0);
				webLight.foreachLinkFrom(url,handler);
			}
			return null;
		}
	}
}
