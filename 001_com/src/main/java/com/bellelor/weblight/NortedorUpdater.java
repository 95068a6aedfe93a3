package com.bellelor.weblight;

import com.bellelor.io.InputStreamSource;
import com.bellelor.log.Factory;
import com.bellelor.net.URLFactory;
import com.bellelor.net.http.ResponseCodeMessageFactory;
import com.bellelor.urlrule.URLRuleSet;
import com.bellelor.util.ExceptionMessageFactory;
import com.bellelor.util.SystemException;
import com.nortedor.nortedor.ContentsMetadata;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.WWContentHandlerException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Updates metadata in an Nortedor
 * <p>For each thread (maxThreads) of type UpdaterThread:</p>
 * <ul>
 * <li><code>{@link Nortedor#updateContents(Metadata,InputStreamSource)}</code> is called for the following cases:
 * <ol><li>Successfully fetched the updated contents</li>
 * <li>Could not fetch the contents (e.g. an IOError). The Metadata instance has an exception registered.</li>
 * </ol>
 * </li>
 * <li>All threads are terminated when:
 * <ol><li>All work is completed (workQueue is empty)</li>
 * <li>The <code>NortedorUpdater</code> is canceled by calling <code>cancel()</code></li>
 * </ol>
 * </li>
 * </ul>
 * <p>When <code>NortedorUpdater</code> is canceled all pending work is abandoned. New updates 
 * are not started and in progress updates are interrupted.</p>
 *
 */
public class NortedorUpdater implements Runnable
{
	static private Log LOG = Factory.getJCLog(NortedorUpdater.class);

	/**
	 * All URLs of one host share a pause id, as do hostless file URLs under "file". Other URLs
	 * pause individually, and a null URL gives a null id.
	 */
	protected Object getPauseId(URL url)
	{
		Object returns = url;	// Default: the URL itself
		if (url != null)
		{
			String host = url.getHost();	// Host pause identifier if available
			if (host != null && host.length() > 0)
				returns = host;
			else if ("file".equals(url.getProtocol()))
				return "file";
		}
		return(returns);
	}
	
	// <summary>Update threads, one slot per thread index</summary>
	private UpdaterThread[] threads;
	private int maxThreads;
	private int maxHostConnections = 2;
	/**
	 * 
	 * @param maxHostConnections the maximum allowed connections per host, 0 or less for no limit
	 * @see #getMaxHostConnections()
	 */
	public void setMaxHostConnections(int maxHostConnections)
	{
		this.maxHostConnections = maxHostConnections;
	}
	public int getMaxHostConnections()
	{
		return(maxHostConnections);
	}

	LinkedList workQueue = new LinkedList();
	
	private int timeout = 10000;
	
	public NortedorUpdater(int size)
	{
		maxThreads = size;
		this.threads=new UpdaterThread[size];
	}
	synchronized public void setMaxThreads(int maxThreads)
	{
		// The slot array only grows. Lowering maxThreads leaves existing slots and threads in
		// place; dispatch simply stops filling slots at or beyond the new limit.
		if(maxThreads > threads.length)
		{ // Grow the thread slots, keeping the existing threads
			UpdaterThread newThreads[] = new UpdaterThread[maxThreads];
			System.arraycopy(threads, 0, newThreads, 0, threads.length);
			threads = newThreads;
		}
		this.maxThreads = maxThreads;
	}
	public int getMaxThreads()
	{
		return maxThreads;
		
	}

	/**
	 * <p>Returns the maximum time for each thread to update a single URL.</p>
	 * @return time limit in milliseconds to update a single URL
	 */
	public int getTimeout()
	{
		return timeout;
	}
	/**
	 * 
	 * @param timeout the maximum time in milliseconds to update a single URL
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
	private Set paused = new HashSet();
	protected void pause(URL url)
	{
		Object pauseId = getPauseId(url);
		paused.add(pauseId);
	}
	protected boolean isPaused(URL url)
	{
		return(paused.contains(getPauseId(url)));
	}

	/**
	 * 
	 * @param url URL to unblock
	 */
	synchronized protected void resume(URL url)
	{
		Object urlId = getPauseId(url);
		if (paused.remove(urlId))
		{
			this.notify();
		}
	}
	
	/**
	 * <p>Invoke to retry the specified URL prior to the minRequest date.</p>
	 * @param url the URL to retry
	 */
	synchronized public void retry(URL url)
	{
		try
		{
			retry(getNortedor().getMetadata(url));
		}
		catch (StorageException se)
		{
			handleException(se);
		}
	}
	/**
	 * @see #retry(URL)
	 * @param meta the Metadata associated with the URL to retry
	 */
	synchronized public void retry(Metadata meta)
	{
		try
		{
			// One below minRequested makes nextToUpdate treat the entry as out of date. addFirst
			// puts it ahead of other work, and a URL already queued is not added twice.
			meta.setLastRequested(getMinRequested()-1);
			getNortedor().getMetadataCache().put(meta);
			URL url = meta.getURL();
			if (!workQueue.contains(url))
			{
				workQueue.addFirst(url);
			}
		}
		catch (StorageException se)
		{
			handleException(se);
		}
	}
	
	/**
	 * <p>Removes the specified url from the work queue.</p>
	 * @param url the URL to remove from the work queue
	 * @return true if the url was removed from the work queue
	 */
	synchronized public boolean remove(URL url)
	{
		boolean returns = workQueue.remove(url);
		// The dispatcher is woken because removing work may let the run finish.
		if (returns)
			this.notify();
		return(returns);
	}


	/**
	 * <p>True if an active thread is updating the specified url.</p>
	 * @return returns true if the url is actively being updated
	 */
	synchronized protected boolean isUpdating(URL url)
	{
		boolean returns = false;
		// url must not be null, because equals is called on it.
		for (int threadIndex = 0; threads != null && !returns && threadIndex < threads.length; threadIndex++)
		{
			UpdaterThread thread = threads[threadIndex];
			returns |= (thread != null && thread.isAlive() 
					&& (url.equals(thread.getURL()))); 
		}
		return(returns);	
	}
	
	/**
	 * <p>True if fewer than maxHostConnections active threads are updating the url's host.</p>
	 * @return returns true if another connection to the url's host is allowed
	 */
	synchronized protected boolean isHostAvailable(URL url)
	{
		boolean returns = true;
		if (url == null) returns = false;
		else
		{
			// A limit of 0 or less, or a URL without a host, always allows another connection.
			// Hosts match ignoring case. For example, with a limit of 2 and two live threads on
			// the same host, this returns false.
			int limit = getMaxHostConnections();
			if (limit <= 0) returns = true;
			else
			{
				String host = url.getHost();
				if (host == null || host.length() == 0) returns = true;
				else
				{
					for (int threadIndex = 0; limit > 0 && threads != null && threadIndex < threads.length; threadIndex++)
					{
						UpdaterThread thread = threads[threadIndex];
						if (thread != null && thread.isAlive())
						{
							URL threadURL = thread.getURL();
							String threadHost = (threadURL != null) ? threadURL.getHost() : null;
							if (threadHost != null && host.equalsIgnoreCase(threadHost))
								--limit;
						}
					}
					returns = limit > 0;
				}
			}
		}
		return(returns);	
	}
	private boolean isLimited(Metadata meta)
	{
		Nortedor nortedor = getNortedor();
		boolean returns = nortedor != null;
		if (returns)
		{
			// Only pages with an OK response that accept references and have a wanted content type
			// count toward the license limit.
			returns = Metadata.isHttpResponseCodeOK(meta.getResponseCode()) 
				&& nortedor.isAcceptingReferences(meta.getURL())
				&& nortedor.isContentTypeWanted(meta.getContentType());
		}
		return(returns);
	}
	/**
	 * The next work in queue which was not accessed on or after minRequested date and not currently updated.
	 * @return the Metadata containing a URL that is not an active GET (so can be updated/indexed/monitored).
	 */
	protected synchronized Metadata nextToUpdate()
	{
		Metadata returns = null;
		LinkedList harvestList = null;
		
		try
		{ 
			Iterator iterateWork = workQueue.iterator();
			while (iterateWork.hasNext())
			{	// Iterate Work Queue Checking Last Access Date
				try
				{
					URL url = ((URL) iterateWork.next());
					if (!isPaused(url) && !isUpdating(url) && isHostAvailable(url))
					{
						Metadata meta = nortedor.getMetadata(url);
						if (meta.getLastRequested() < minRequested)
						{
							if (LOG.isDebugEnabled())
								LOG.debug("nextToUpdate returning "+meta.getURL()
									+" lastRequest="+meta.getLastRequested()
									+" minRequested="+minRequested
									+" now="+System.currentTimeMillis());
							return(meta);
						}
						if (harvestList == null)
							harvestList = new LinkedList();
						
						harvestList.add(meta);
					}
				}
				catch (ClassCastException cce)
				{
					LOG.warn("Unexpected work", cce);
				}
			}
			// Second pass: the references of each collected page are harvested. Out-of-date
			// references are queued, and the first one that is not paused is returned. Harvesting
			// stops after the first page that yields a candidate, and the remaining pages stay
			// queued for later calls.
			if (harvestList != null)
			{	// Harvest References and Check them all
				Iterator harvester = harvestList.iterator();
				while (returns == null && harvester.hasNext())
				{
					Metadata toHarvest = (Metadata) harvester.next();
					// Only pages counted by isLimited add to limitCount, and a page that links to
					// the free link is never counted.
					boolean incrementLimitCount = isLimited(toHarvest);
					URLEnumeration links = toHarvest.listReferences();
					while (links.hasMoreElements())
					{
						URL url = links.nextURL();
						if (incrementLimitCount && Metadata.getFreeLink().equals(url.toExternalForm()))
							incrementLimitCount = false;
						if (!workQueue.contains(url)
								&& !isUpdating(url)
								&& isCheckingAllowed(url))
						{	//Queue up if out of date (check them all, when limit reached just mark as checked (no links))
							Metadata meta = getMetadata(url);
							if (meta.getLastRequested() < minRequested)
							{
								// Once the license limit is exceeded, out-of-date references of a
								// counting page are marked as checked without a fetch instead of
								// being queued.
								if (licenseLimitExceeded && incrementLimitCount)
								{
									updateLimitExceeded(meta);
									continue;
								}
								if (LOG.isTraceEnabled())
									LOG.trace("Harvest adding "+url+" from "+toHarvest.getURL());
								
								add(url);
								if (returns == null && !isPaused(url))
								{
									returns = meta;
								}
							}
							else if (LOG.isTraceEnabled())
							{
								LOG.trace("Harvest "+url+" expired "+meta.getLastRequested()+" >= "+minRequested);
							}
						}
						else if (LOG.isTraceEnabled())
						{
							LOG.trace("Skipping "+url
									+" queued="+workQueue.contains(url)
									+" updating="+isUpdating(url)
									+" allowed="+isCheckingAllowed(url)
									);
						}
					}
					// The limit flag is recomputed after each counted page, so it can switch on
					// partway through a harvest.
					if (incrementLimitCount)
					{
						++limitCount;
						licenseLimitExceeded = Metadata.isLicenseLimitExceeded(limitCount);
						if (LOG.isDebugEnabled())
							LOG.debug("Harvested "+toHarvest.getURL()+" limitCount="+limitCount+(licenseLimitExceeded ? " exceeds limit" : ""));
					}
					else
					{
						if (LOG.isDebugEnabled())
							LOG.debug("Harvested "+toHarvest.getURL()+" limitCount ="+limitCount+" unchanged");
						
					}
					// A harvested page leaves the queue, so it is harvested once per queuing.
					remove(toHarvest.getURL());
				}
			}
			if (LOG.isDebugEnabled() && returns != null)
				LOG.debug("nextToUpdate returning "+returns.getURL()
					+" lastRequest="+returns.getLastRequested()
					+" minRequested="+minRequested
					+" now="+System.currentTimeMillis());
		}
		catch (StorageException se)
		{
			handleException(se);
			return(null);
		}
		return(returns);
	}
	
	/**
	 * <p>Returns true unless the URL's actions contain the don't check action.</p>
	 *
	 * @param url The URL to check
	 * @return boolean True if url checking is allowed
	 */
	protected boolean isCheckingAllowed(URL url)
	{
		return(!URLAction.containsDontCheck(getURLActions(url)));
	}
	
	protected Object[] getURLActions(URL url)
	{
		return((urlRuleSet != null) ? urlRuleSet.getActions(url)
				: new Object[] { URLAction.getDontCheck() });	// Default when no rule set
	}
	
	protected Metadata getMetadata(URL url) throws StorageException
	{
		return(nortedor == null ? null : nortedor.getMetadata(url));
	}
	/**
	 * <p>Default handler for unhandled thread exception, cancel work.</p>
	 * @param se an exception which should be handled
	 */
	protected void handleException(Throwable se)
	{
		LOG.error("Unhandled update exception", se);
		cancel();	
	}
	
	private boolean licenseLimitExceeded = false;
	
	/**
	 * <p>True if license limit is exceeded and URL's not currently being updated
	 * can only be marked as already checked.</p>
	 */
	public boolean isLicenseLimitExceeded()
	{
		return(licenseLimitExceeded);
	}
	
	// <summary>URL being reported on while the license limit is exceeded.</summary>
	private URL limitExceededURL = null;
	
	/**
	 * <p>Called when the license limit is reached.
	 * A fake update of the contents is sent to the Nortedor. The URL being
	 * reported on is provided by <code>getCheckingUrls()</code></p>
	 * @param metadata not null indicating the current URL being forced from the
	 * work queue.
	 */
	private void updateLimitExceeded(Metadata metadata)
	{
		LOG.debug("updateLimitExceeded("+metadata.getURL()+")");
		// While set, this URL is reported by getCheckingUrls. The finally block clears it even
		// when the store fails.
		limitExceededURL = metadata.getURL();
		metadata.setLastRequested(System.currentTimeMillis());
		metadata.setLastModified(0);
		metadata.setContentLength(0);
		metadata.setExpiration(0);
		metadata.setContentType("unknown/unknown");
		// A -6 response with empty contents records the URL as checked without fetching it.
		metadata.setResponseCode(-6);
		metadata.setResponseMessage(ResponseCodeMessageFactory.getDefaultMessage(-6));

		Nortedor nortedor = getNortedor();
		try
		{
			if (nortedor != null)
				nortedor.updateContents(metadata, null);
			else
				LOG.warn("updateContents nortedor not set");
			updateCounts(metadata);
			remove(metadata.getURL());
		}
		catch (WWContentHandlerException wce)
		{
			handleException(wce);
		}
		catch (StorageException se)
		{
			handleException(se);
		}
		catch (IOException ioe)
		{
			handleException(ioe);
		}
		finally
		{
			limitExceededURL = null;
		}
	}
	
	/**
	 * <p>Dispatches threads until the queue becomes empty or all processors are maximally busy.</p>
	 */
	protected void dispatch()
	{
		synchronized (this)
		{
			boolean noWork = false;
			// Slots are filled in index order up to the smaller of threads.length and maxThreads.
			// The first empty slot with nothing eligible ends the pass, because later slots would
			// get the same answer.
			for (int threadsIndex = 0; !noWork && !isCancelled() && threadsIndex < threads.length && threadsIndex < maxThreads; threadsIndex++)
			{
				if (threads[threadsIndex] == null)
				{// The thread is available
					Metadata toUpdate = nextToUpdate();
					if (toUpdate != null)
					{	// New work must be starting
						if (LOG.isDebugEnabled()) 
							LOG.debug("dispatch update("+toUpdate.getURL()+") thread="+Thread.currentThread().hashCode());
						update(threadsIndex, toUpdate);
					}
					else
					{	// Waiting for work threads (some busy)
						noWork = true;
					}
				}
			} // for each thread	

		} // synchronized
	}
	
	protected boolean isAcceptingReferences(Metadata meta)
	{
		if (meta != null)
			return(Metadata.isHttpResponseCodeRedirect(meta.getResponseCode())
				|| isAcceptingReferences(meta.getURL()));
		return(false);
	}
	protected boolean isAcceptingReferences(URL url)
	{
		return(nortedor != null 
				&& url != null 
				&& nortedor.isAcceptingReferences(url));
	}
	
	/**
	 * <p>Create a thread to update the Metadata's contents replacing the existing UpdateThread at position
	 * <code>threadIndex</code> with a new updateThread, unless the update is handled as a special case.</p>
	 * @param threadIndex the index of the thread slot to use
	 * @param meta the Metadata to update
	 */
	synchronized protected void update(int threadIndex, Metadata meta)
	{
		// A special case handled here starts no thread and leaves the slot empty. The deadline is
		// absolute: the current time plus getTimeout().
		if (!updateSpecial(threadIndex, meta))
		{
			threads[threadIndex] = new UpdaterThread(threadIndex, System.currentTimeMillis() + getTimeout(), meta);
			threads[threadIndex].start();
		}
	}
	/**
	 * See type UpdaterThread this is legal overriding point.
	 * @see UpdaterThread
	 * @param metadata which will receive the contents
	 * @return the metadata's contents. null or with InputStreamSource.close() (must close streams also)
	 * @throws SystemException if the contents cannot be fetched
	 */
	protected InputStreamSource getUpdatedContents(Metadata metadata)
	throws SystemException
	{
		InputStreamSource returns = null;
		Nortedor nortedor = getNortedor();
		if (nortedor != null)
			returns = nortedor.getUpdatedContents(metadata, getTimeout());
		else LOG.warn("getUpdatedContents nortedor not set");
		
		return(returns);
	}
	/**
	 * Stores empty contents with the exception's message for a failed update.
	 * @param metadata the Metadata being updated
	 * @param exception the exception
	 * @see #updateContents(UpdaterThread, InputStreamSource)
	 */
	protected void updateContents(Metadata metadata, Throwable exception)
	throws StorageException
	{
		metadata.setLastRequested(System.currentTimeMillis());
		metadata.setLastModified(0);
		metadata.setContentLength(0);
		metadata.setExpiration(0);
		metadata.setContentType("unknown/unknown");
		// Response code 0 with the exception's message records a failed fetch. A failure to store
		// is logged and ignored, including when no Nortedor is set.
		metadata.setResponseCode(0);
		metadata.setResponseMessage(ExceptionMessageFactory.getLocalizedMessage(exception));
		
		Nortedor nortedor = getNortedor();
		try
		{
			nortedor.updateContents(metadata, null);
		}
		catch (Exception ex)
		{
			LOG.warn("Ignoring ", ex);
		}

	}
	
	
	/**
	 * See type UpdaterThread this is legal overriding point.
	 * @see UpdaterThread
	 * @param thread the current active thread
	 * @param inSource the contents stream or a warning exception
	 */
	protected void updateContents(UpdaterThread thread, InputStreamSource inSource)
	throws StorageException
	{
		// The deadline is pushed to Long.MAX_VALUE before storing, so the run() loop's timeout
		// check cannot cancel or interrupt the thread while metadata is being written.
		thread.setTimeout(java.lang.Long.MAX_VALUE);	/// Metadata must be stored
		Metadata metadata = thread.getMetadata();
		
		Nortedor nortedor = getNortedor();
		if (nortedor != null)
		{
			try
			{
				// Store failures are recorded on the thread and replaced by an empty-contents
				// record, so the URL is still marked as requested.
				nortedor.updateContents(metadata, inSource);
			}
			catch (WWContentHandlerException che)
			{
				thread.setException(che);
				updateContents(metadata, che);
			}
			catch (IOException ioe)
			{
				thread.setException(ioe);
				updateContents(metadata, ioe);
			}
			catch (java.lang.RuntimeException re)
			{
				thread.setException(re);
				updateContents(metadata, re);
			}
		}
		else LOG.warn("updateContents nortedor not set");
	}
	
	protected synchronized boolean allDone()
	{
		for (int threadIndex = 0; threadIndex < threads.length; threadIndex++)
		{
			if (threads[threadIndex] != null)
			{
				if (LOG.isDebugEnabled())
					LOG.debug("!allDone "+threadIndex);
				
				return(false);
			}
		}
		return(true);
	}
	
	private boolean isRunning = false;
	
	public boolean isRunning()
	{
		return(isRunning);
	}
	
	protected void threadCancel(UpdaterThread thread, String message)
	{
		boolean wasAlive = thread.isAlive();
		Metadata data = thread.getMetadata();
		LOG.debug("Cancel "+(data != null ? data.getURL().toString() : "nothing")+(wasAlive ? " active" : " inactive"));
		// Only a live thread with metadata is told to cancel its refresh and interrupted.
		if (wasAlive && data != null)
		{	// Active thread must be stopped
			try
			{
				if (nortedor != null)
				{
					if (LOG.isDebugEnabled())
						LOG.debug("cancelRefresh("+data.getURL()+", "+message+")");
					
					nortedor.cancelRefresh(data, message);
				}
				thread.interrupt();
			}
			catch (StorageException se)
			{
				handleException(se);
			}
		}
		// done runs for every cancelled thread, live or not, and frees the slot at once. When the
		// interrupted thread later calls done itself, the identity checks in releaseThread and
		// updateCounts fail, so it is counted once and only logged.
		done(thread);
	}

	/**
	 * Called when a thread has exceeded its timeout; cancels the thread's update.
	 * @param thread the timed out thread
	 */
	protected void threadTimeout(UpdaterThread thread)
	{
		if (LOG.isDebugEnabled())
			LOG.debug("threadTimeout("+thread.getName()+")");
		threadCancel(thread, "Timeout");
	}
	
	/**
	 * <p>Returns a list of urls currently being checked or reported on which
	 * can be stopped by calling NortedorUpdater.cancel().</p>
	 * @return array of url's
	 */
	public URL[] getCheckingUrls()
	{
		ArrayList returns = new ArrayList();
		for (int threadIndex=0; threadIndex < threads.length; threadIndex++)
		{
			if (threads[threadIndex] != null)
				returns.add(threads[threadIndex].getURL());
		}
		if (limitExceededURL != null) returns.add(limitExceededURL);
		return((URL[]) (URL[]) returns.toArray(new URL[returns.size()]));
	}

	protected int getActiveThreadCount()
	{
		int returns = 0;
		for (int threadIndex=0; threadIndex < threads.length; threadIndex++)
		{
			if (threads[threadIndex] != null)
				++returns;
		}
		return(returns);
		
	}
	
	public void run()
	{
		// Limit state, cancel flag, dates and the checked count are reset on every run, so an
		// updater can be run again after it finishes.
		licenseLimitExceeded = false;
		limitCount = 0;
		isRunning = true;
		boolean isDone = false;
		setCancelled(false);
		setStartedDate(new Date());
		setFinishedDate(null);
		setCheckedCount(0);
		do // while isDone
		{
			synchronized(this)
			{	// Each synchronized block of code waits for next pass
				dispatch();
				// The run ends only when the queue is empty and every slot is null, so threads
				// still storing or cancelled keep the loop going.
				isDone = this.workQueue.isEmpty() && allDone();
				if (!isDone)
				{
					try
					{
						long minTime = java.lang.Long.MAX_VALUE;
						for (int tIndex=0; tIndex < threads.length; tIndex++)
						{
							UpdaterThread thread = threads[tIndex];
							if (thread != null && thread.isAlive())
							{
								long timeout = thread.getTimeout();
								if (timeout < System.currentTimeMillis())
								{	// Thread has exceeded its timeout
									Metadata data = thread.getMetadata();

									// A thread past its deadline whose metadata is already updated
									// is left running. Only threads that have not stored anything
									// yet are cancelled.
									if (data == null || data.isUpdated())
									{	// Contents already stored, listeners still running
										LOG.warn("metadataUpdateListeners are slow");
									}
									else
									{
										threadTimeout(thread);
									}
								}
								else if (timeout < minTime) minTime = timeout;
							}
						}
						
						if (LOG.isTraceEnabled())								
							LOG.trace("start wait "+minTime+" workQueue="+workQueue+" paused="+paused);
						
						// The wait lasts until the earliest live deadline, or 1500 ms when no live
						// thread has one, or 200 ms when the earliest has already passed. It is
						// never shorter than 20 ms. For example, a deadline 350 ms ahead gives
						// wait(350).
						long waitLen = (minTime != java.lang.Long.MAX_VALUE) ? (minTime - System.currentTimeMillis()) :
							1500;																	
						if (waitLen < 0) waitLen = 200;
						
						
						if (LOG.isDebugEnabled())								
							LOG.debug("wait("+waitLen+")");
						
						this.wait(Math.max(20,waitLen));
						
						if (LOG.isTraceEnabled())
							LOG.trace("end wait");
					}
					catch (InterruptedException ie)
					{	// An interrupted run cancels all work
						ie.printStackTrace();
						cancel();
					}
				}
			} // synchronized
		}
		while (!isDone);
		isRunning = false;
		paused.clear();
		setFinishedDate(new Date());
		LOG.debug("run() finished");
	}
	
	public synchronized void add(URL toProcess)
	{
		// While a run is cancelled, new work is dropped. When not running, work is always queued.
		if (!isRunning() || !isCancelled())
		{
			workQueue.add(toProcess);
			this.notify();
		}		
	}
	
	public synchronized void cancel()
	{
		LOG.trace("cancel");
		setCancelled(true);	// Cancel all threads
		for (int tIndex=0; tIndex < threads.length; tIndex++)
		{
			UpdaterThread thread = threads[tIndex];
			if (thread != null)
				threadCancel(thread, "Cancelled");
		}
		workQueue.clear();	paused.clear();
		this.notify();
	}
	
	
	protected synchronized void releaseThread(UpdaterThread finished)
	{
		// The slot is cleared only if it still holds this exact thread. A slot already reused by a
		// newer thread is left alone.
		if (finished == threads[finished.getIndex()])
		{
			threads[finished.getIndex()] = null;
			this.notify();	// Release the dispatcher
		}
		else
			warn("Released inactive thread "+finished.getURL());
	}
	
	protected void warn(String message)
	{
		LOG.warn(message);
	}

	private int limitCount = 0;

	protected void updateCounts(UpdaterThread finished)
	{
		// Only the thread that still owns its slot is counted. A thread already released by a
		// cancel is not counted again.
		if (finished == threads[finished.getIndex()])
			updateCounts(finished.getMetadata());
	}

	protected void updateCounts(Metadata meta)
	{
		setCheckedCount(getCheckedCount()+1);
	}
		
	/**
	 * <p>This method should be called when the task is finished.  When
	 * isCancelled() true the task expects UpdaterThread threads to stop as soon as possible.</p>
	 */	
	public void done(UpdaterThread finished)
	{
		synchronized (this)
		{
			updateCounts(finished);
			releaseThread(finished);
			
			
			if (LOG.isDebugEnabled())
			{
				Runtime rt = Runtime.getRuntime();
				LOG.debug("done("+finished+") "+rt.freeMemory()+"free / "+rt.totalMemory()+" total");
			}
			URL url = finished.getURL();
			Exception exc = finished.getException();
			// An exception from the thread cancels the whole run through handleException, unless a
			// cancel is already under way.
			if (!isCancelled() && exc != null)
			{
				if (LOG.isDebugEnabled())
					LOG.debug("done "+url, exc);
				handleException(exc);
			}
			// A URL that is a redirect or accepts references stays queued after its update. The
			// harvest pass in nextToUpdate later queues its references and then removes it. Every
			// other URL, and every URL once cancelled, is dropped here.
			if (isCancelled() 
					|| (!Metadata.isHttpResponseCodeRedirect(finished.getMetadata().getResponseCode())
						&& !isAcceptingReferences(url)))
			{
				remove(url);
			}
		}
	}

	private Nortedor nortedor;

	/**
	 * @return the nortedor
	 */
	public Nortedor getNortedor()
	{
		return(nortedor);
	}
	/**
	 * @param nortedor the nortedor to set
	 */
	public synchronized void setNortedor(Nortedor nortedor)
	{
		if(isRunning())
		{
			// Switching stores mid-run cancels all current work first.
			cancel();
		}
		this.nortedor = nortedor;
	}
	
	private long minRequested;
	public long getMinRequested()
	{
		return minRequested;
	}
	public void setMinRequested(long minRequested)
	{
		this.minRequested = minRequested;
	}
	
	private boolean cancelled;
	public boolean isCancelled()
	{
		return(cancelled);
	}
	protected void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}
	
	private Date startedDate;
	public Date getStartedDate()
	{
		return startedDate;
	}
	protected void setStartedDate(Date startedDate)
	{
		this.startedDate = startedDate;
	}
	private Date finishedDate;
	public Date getFinishedDate()
	{
		return finishedDate;
	}
	protected void setFinishedDate(Date finishedDate)
	{
		this.finishedDate = finishedDate;
	}
	
	private int checkedCount;
	public int getCheckedCount()
	{
		return checkedCount;
	}
	public void setCheckedCount(int checkedCount)
	{
		this.checkedCount = checkedCount;
	}

	public int getDiagnosticCount() {
		int returnValue = 0;
		try
		{
			if(nortedor != null)
				returnValue = nortedor.getDiagnosticCount();
		}
		catch(Throwable thrown)
		{
			LOG.error("Diagnostic count unavailable", thrown);
			// Integer.MIN_VALUE marks a count that could not be obtained, so it is never confused
			// with a real count.
			returnValue = java.lang.Integer.MIN_VALUE;
		}
		return(returnValue);
	}

	/**
	 * <p>A Thread to update the contents of a single Metadata, retrying
	 * on I/O errors up to getMaxAttempts() times.</p>
	 */
	public class UpdaterThread
	extends Thread
	{
		private int index;	/// <summary>Index of this thread in threads</summary>
		private Metadata meta;
		public int getIndex()
		{
			return index;
		}
        public Metadata getMetadata()
        {
            return(meta);
        }
        public URL getURL()
        {
            return(meta.getURL());
        }

		public UpdaterThread(int index, long timeout, Metadata meta)
		{
			super("UpdaterThread-"+((meta == null) ? "" : meta.getURL().toString()));
			// Daemon threads do not keep the JVM alive after the application exits.
			this.setDaemon(true);
			this.index = index;
			this.meta = meta;
			// This overrides the field initializer's default deadline with the one passed by
			// update.
			this.timeout = timeout;
		}
		
		private long timeout=System.currentTimeMillis() + NortedorUpdater.this.getTimeout();
		
		/**
		 * Absolute time in milliseconds after which the thread should be interupted
		 * @return the timeout
		 */
		public long getTimeout()
		{
			return timeout;
		}
		/**
		 * @param timeout the timeout to set
		 */
		public void setTimeout(long timeout)
		{
			this.timeout = timeout;
		}

		private Exception exception;
		public void setException(Exception se)
		{
			this.exception=se;
		}
		public Exception getException()
		{
			return(exception);
		}

		/**
		 * Fetches and stores the contents of the active meta, retrying on I/O errors.
		 */
		public void run()
		{
			if (LOG.isDebugEnabled())
				LOG.debug("processing("+index+") "+getURL());
			try
			{
				Metadata md = getMetadata();
				boolean isContentsUpdated = false;
				while (!isContentsUpdated)
				{
					++attempts;
					InputStreamSource inSource = getUpdatedContents(md);
					// The fetch is stored only when it had no I/O error or this was the last
					// allowed attempt. Otherwise the stream is closed and the fetch is retried
					// after a nap.
					if (!md.isIOError() || attempts >= getMaxAttempts())
					{
						isContentsUpdated = true;
						try
						{
							updateContents(this, inSource);
						}
						finally
						{
							if(inSource != null)
								inSource.close();
						}
					}
					else
					{	// Nap before the next attempt
						if (inSource != null)
						{
							inSource.close();
							inSource = null;
						}
						try
						{
							long remainingTime = timeout - System.currentTimeMillis();
							// The else branch only runs while attempts < getMaxAttempts(), so the
							// divisor is always positive. Half of the remaining time is spread
							// over the attempts left. For example, with 10000 ms left, 3 max
							// attempts and attempt 1 just failed, the nap is 10000 / (2 * 2) =
							// 2500 ms.
							long nap = remainingTime / (2 * (getMaxAttempts() - attempts));
							if (LOG.isDebugEnabled())
								LOG.debug("I/O Error occurred updating "+md.getURL()
										+" attempt#"+attempts
										+" starts in "+nap+"ms");
							
							if (nap > 0)
							{
								// An interrupted nap is only logged, and the next attempt follows
								// at once.
								sleep(nap);	/// Allow time before retry
							}
						}
						catch (InterruptedException ie)
						{
							LOG.debug("Retry nap interrupted", ie);
						}
					}
				} // Retry loop
			}
			catch (StorageException se)
			{
				setException(se);
			}
			catch (SystemException se)
			{
				setException(se);
			}
			catch (java.lang.Throwable re)
			{	// java.lang.RuntimeException or java.lang.Error
				LOG.error("Update Contents "+getURL()+" Failed", re);
				setException(new SystemException(re, "The contents of "
					+getURL()+" cannot be updated"));
			}
			if (LOG.isDebugEnabled())
				LOG.debug("completed("+index+") "+getURL());
			
			// done releases this thread's slot and may start other work, so it has to stay the
			// final step; nothing in this thread may touch the slot after it.
			NortedorUpdater.this.done(this);	/// must be last statement
		}
		private int attempts = 0;

		public int getAttempts()
		{
			return attempts;
		}
		public void setAttempts(int attempts)
		{
			this.attempts = attempts;
		}
	}
	private URLRuleSet urlRuleSet;
	/**
	 * @return the urlRuleSet
	 */
	public URLRuleSet getUrlRuleSet()
	{
		return urlRuleSet;
	}
	/**
	 * @param urlRuleSet the urlRuleSet to set
	 */
	public void setUrlRuleSet(URLRuleSet urlRuleSet)
	{
		this.urlRuleSet = urlRuleSet;
	}
	private int maxAttempts = 1;
	
	/**
	 * Maximum number of times that a URL will be updated (retried on errors).
	 * Clamped to a minimum of 1.
	 * @return maxAttempts
	 */
	public int getMaxAttempts()
	{
		// Values below 1 still allow one attempt.
		return(Math.max(1, maxAttempts));
	}
	/**
	 * 
	 * @param maxAttempts
	 * @see #getMaxAttempts()
	 */
	public void setMaxAttempts(int maxAttempts)
	{
		this.maxAttempts = maxAttempts;
	}
	
	private Pattern repeatedSlash=Pattern.compile("//+");

	/**
	 * Update special domain, path or host exceptions such as multiple slashes in path 
	 * @param threadIndex
	 * @param meta
	 * @return true if the special case was handled, typically by putting a temporary redirect in the meta
	 */
	private boolean updateSpecial(int threadIndex, Metadata meta)
	{
		URL url = (meta != null) ? meta.getURL() : null;
		String path = url != null ? url.getPath() : null;
		if (LOG.isDebugEnabled())
			LOG.debug("updateSpecial {"+url+"}");
		if (path != null)
		{
			Matcher matchSlashes = repeatedSlash.matcher(path);
			if(matchSlashes.find())
			{	// Rewrite the path
				// Runs of slashes in the path collapse to one, and the query part is kept. For
				// example, /a//b?x=1 becomes /a/b?x=1.
				String cleanPath = matchSlashes.replaceAll("/");
				if (LOG.isDebugEnabled())
					LOG.debug("Removed repeated /'s from ("+path+")"
							+" now ("+cleanPath+")");
				try
				{
					String file = url.getFile();
					if(path.length() < file.length())
						file = cleanPath + file.substring(path.length());
					else
						file = cleanPath;
					URL rewritten = URLFactory.getInstance()
						.getURL(url.getProtocol(), url.getHost(), url.getPort(), file);
					Metadata rMetadata = nortedor.getMetadata(rewritten);
					// Without metadata for the rewritten URL, the original URL is fetched
					// normally.
					if (rMetadata == null)
						return(false);
					if (LOG.isDebugEnabled())
						LOG.debug("Rewrote {"+url+"} to {"+rewritten+"}");
					
					updateRewritten(meta, rewritten);
					return(true);
				}
				catch (Exception ex)
				{
					LOG.warn("Cannot rewrite {"+url+"}", ex);
				}
			}
		}
		return(false);
	}

	private void updateRewritten(Metadata metadata, URL rewritten)
	{
		if (LOG.isDebugEnabled())
			LOG.debug("updateRewritten({"+metadata.getURL()+"}, {"+rewritten+"})");

		metadata.setLastRequested(System.currentTimeMillis());
		metadata.setLastModified(0);
		metadata.setContentLength(0);
		metadata.setExpiration(0);
		metadata.setContentType("unknown/unknown");
		// The original is stored as a -5 response whose only reference is the rewritten URL, so
		// the rewritten URL can be harvested from it like a redirect.
		metadata.setResponseCode(-5);
		metadata.setResponseMessage("Use "+rewritten);
		
		ContentsMetadata cm = new ContentsMetadata();
		cm.addInlineReference(rewritten);

		Nortedor nortedor = getNortedor();
		try
		{
			if (nortedor != null)
				nortedor.completeUpdate(metadata, cm);
			else
				LOG.warn("updateRewritten nortedor not set");
		}
		catch (WWContentHandlerException wce)
		{
			handleException(wce);
		}
		catch (StorageException se)
		{
			handleException(se);
		}
		catch (IOException ioe)
		{
			handleException(ioe);
		}
	}

}
