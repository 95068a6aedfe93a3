/*
 * Clears all data collected for the current project once the user confirms in a dialog. The action
 * is enabled only while a WebLight is set. When performed it disables itself, reads every URL from
 * the project's metadata cache, and then either reports that there is nothing to clear or shows a
 * ClearDataDialog whose progress range is the URL count. The nested StartStopActionListener reacts
 * to the dialog's Start and cancel commands: Start runs DeleteRunnable on a Clearer thread, while
 * cancel or closing the window sets the cancelled flag and hides the dialog.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.MetadataCache;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;

/**
 * Action to delete all collected metadata in the cache.
 */
public
class ClearDataAction
extends AbstractAction
implements Serializable
{
    /**
     * Class-wide logger shared by the action and its nested listener and runnables.
     */
    private static Log LOG = Factory.getJCLog(ClearDataAction.class);
    /**
     * Transient, so a deserialized action has no WebLight until setWebLight is called again.
     */
    private transient WebLight webLight = null;

    public
    ClearDataAction()
    {
        putValue(ClearDataAction.NAME, "Clear");
        putValue(ClearDataAction.SHORT_DESCRIPTION, "Clear collected data");
        putValue(ClearDataAction.LONG_DESCRIPTION, "Clear collected data");
        // Starts disabled; setWebLight enables it once a WebLight is supplied.
        setEnabled(false);
    }

    /**
     * Convenience method to retrieve the metadata cache
     * from the currently loaded Nortedor.
     *@return cache or null if one cannot be retrieved
     */
    protected
    MetadataCache getMetadataCache()
    {
        // Each missing link (WebLight, Nortedor, cache) yields null with a warning.
        MetadataCache mdc = null;
        if(webLight != null)
        {
            Nortedor nortedor = webLight.getNortedor();
            if(nortedor != null)
            {
                mdc = nortedor.getMetadataCache();
                if(mdc == null)
                {
                    LOG.warn("getURLs null cache");
                }
            }
            else
            {
                LOG.warn("getURLs null nortedor");
            }
        }
        else
        {
            LOG.warn("getURLs null webLight");
        }
        return(mdc);
    }

    /**
     * Get URLs for all resources in the cache.
     *@return List of URLs
     *@exception StorageException if the metadata cache cannot be read.
     */
    protected
    List getURLs()
    throws StorageException
    {
        // Returns an empty list rather than null when no cache is reachable, so
        // requestConfirmation then reports that there is nothing to clear.
        List returns = new LinkedList();
        MetadataCache mdc = getMetadataCache();
        if(mdc != null)
        {
	        URLEnumeration e = mdc.getOrderedURLs();
            // A null enumeration is treated as empty; URLs are added in the cache's order.
            while  (e != null && e.hasMoreElements())
            {
	            returns.add(e.nextURL());
	        }
        }
        else
        {
            LOG.warn("getURLs null cache");
        }
        return(returns);
    }

    public
    void requestConfirmation(Component component)
    {
        // Disabled first so a second click cannot open another dialog while this one is pending.
        // The close, stop, finish and no-data paths re-enable it afterwards.
        setEnabled(false);
        Window parent = null;
        Frame parentFrame = null;
        if(component != null)
        {
            try
            {
                // parent is assigned before the Frame cast. When the ancestor is some other kind
                // of Window the cast throws, but parent is still used to place the dialog while
                // parentFrame stays null.
                parent = SwingUtilities.getWindowAncestor(component);
                parentFrame = (Frame) parent;
            }
                catch(ClassCastException cce)
                {
                    LOG.warn("Cannot find parent from " + component, cce);
                }
            if(LOG.isDebugEnabled())
            {
                LOG.debug("requestConfirmation from=" + component
                    + " parent=" + parent
                    + " frame=" + parentFrame);
            }
        }
        try
        {
            List urlList = getURLs();
            int size = urlList.size();
            // Only a non-empty URL list opens the dialog; an empty one, including the case where
            // no cache is reachable, shows an information message instead.
            if(size > 0)
            {
                ClearDataDialog cdd = new ClearDataDialog(parentFrame, true);
                cdd.pack();
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("requestConfirmation size=" + size);
                }
                // Progress runs from 0 to the number of URLs. The list only sizes and labels
                // progress; DeleteRunnable clears everything with one nortedor.delete call.
                cdd.setMaximum(size);
                cdd.setValue(0);
                cdd.setStartEnabled(true);
                cdd.setCancelEnabled(true);
                // One listener handles both buttons and is also stopped from windowClosing, so all
                // three ways out go through the same cancelled flag.
                final StartStopActionListener actionListener
                    = new StartStopActionListener(cdd, urlList);
                cdd.addStartActionListener(actionListener);
                cdd.addCancelActionListener(actionListener);
                cdd.setLocationRelativeTo(parent);
                // Default closing is suppressed so that windowClosing can first stop the listener
                // and then dispose the dialog itself, which in turn raises windowClosed.
                cdd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                cdd.addWindowListener(
                        new WindowAdapter()
                        {
                            public
                            void windowClosing(WindowEvent evt)
                            {
                                LOG.debug("Window Closing");
                                actionListener.stop();
                                try
                                {
                                    evt.getWindow().dispose();
                                }
                                    catch(Exception ex)
                                    {
                                        LOG.warn("windowClosed", ex);
                                    }
                            }

                            public
                            void windowClosed(WindowEvent evt)
                            {
                                LOG.debug("Window Closed");
                                // Re-enabled only if a WebLight is still set when the dialog goes
                                // away.
                                setEnabled(webLight != null);
                            }
                        }
                        );
                cdd.setVisible(true);
            }
            else
            {
                JOptionPane.showMessageDialog(
                        parent,
                        "There is no data to clear.",
                        "Clear Collected Data - WebLight",
                        JOptionPane.INFORMATION_MESSAGE);
                setEnabled(webLight != null);
            }
        }
            catch (StorageException sex)
            {
                // A failure to read the cache shows an error dialog placed relative to the parent
                // window.
                Notifier.notifyError(
                        parent,
                        "Alert - WebLight",
                        "Collected data cannot be retrieved at this time.",
                        "There appears to be a problem with this projects database.",
                        sex
                        );
            }
    }

    public
    void actionPerformed(ActionEvent evt)
    {
        // assume source component is on a frame
        Component component = null;
        // A null event, or a source that is not a Component, leaves component null, and
        // requestConfirmation then runs without a parent window.
        if(evt == null)
        {
            LOG.warn("actionPerformed(null)");
        }
        else
        {
            try
            {
                component = (Component) evt.getSource();
            }
                catch(ClassCastException cce)
                {
                    LOG.warn("Cannot find parent from " + evt.getSource(), cce);
                }
        }
        if(LOG.isDebugEnabled())
        {
            LOG.debug("actionPerformed source=" + (evt == null ? null : evt.getSource())
                + " component=" + component);
        }
        requestConfirmation(component);
    }

	/**
	 * Get value of webLight property.
	 */
	public
	WebLight getWebLight ()
	{
		return (webLight);
	}

	/**
	 * Set value of webLight property.
	 * @param argWebLight New value of property webLight.
	 */
	public
	void setWebLight (WebLight argWebLight)
	{
		this.webLight = argWebLight;
		// The enabled state follows the WebLight: null disables the action and any other value
		// enables it.
		setEnabled(webLight != null);
	}

    /**
     * Control dialog.
     */
    public
    class StartStopActionListener
    implements ActionListener
    {
        /**
         * Both the dialog and the URL list come from requestConfirmation; urlList is the same list
         * that sized the progress bar.
         */
        private ClearDataDialog clearDataDialog;
        private List urlList;

        public
        StartStopActionListener(ClearDataDialog cdd, List args)
        {
            this.clearDataDialog = cdd;
            this.urlList = args;
        }

        public
        void actionPerformed(ActionEvent evt)
        {
            if(evt != null)
            {
                // Commands are matched case-sensitively against Start and cancel; any other
                // command is only logged.
                if("Start".equals(evt.getActionCommand()))
                {
                    start();
                }
                else if("cancel".equals(evt.getActionCommand()))
                {
                    stop();
                }
                else
                {
                    LOG.warn("Unrecognized actionCommand "
                            + evt.getActionCommand());
                }
            }
            else
            {
                LOG.warn("actionPerformed No event");
            }
        }

        /**
         * Update dialog components.
         */
        protected
        void updateView()
        {
            if(clearDataDialog != null)
            {
                // Dialog changes happen only on the event dispatch thread. Called from any other
                // thread, the method re-runs itself there through updateViewRunnable and waits for
                // it to finish.
                if(SwingUtilities.isEventDispatchThread())
                {
                    if(cancelled)
                    {
                        clearDataDialog.setStatus("Cancelled");
                        clearDataDialog.setValue(clearDataDialog.getMaximum());
                        clearDataDialog.setVisible(false);
                    }
                    else
                    {
                        URL next = getNext();
                        if(next != null)
                        {
                            clearDataDialog.setStatus("Deleting " + next);
                            // Progress counts the entries already removed: with a maximum of 10
                            // and 3 URLs left the bar is set to 7. The value is set only when it
                            // actually changes.
                            int value = clearDataDialog.getMaximum() - urlList.size();
                            if(LOG.isDebugEnabled())
                            {
                                LOG.debug("updateView"
                                        + " value="
                                        + value
                                        + " was " + clearDataDialog.getValue());
                            }
                            if(value != clearDataDialog.getValue())
                            {
                                clearDataDialog.setValue(value);
                            }
                        }
                        else
                        {
                            // finished
                            clearDataDialog.setStatus("Complete");
                            clearDataDialog.setValue(clearDataDialog.getMaximum());
                            clearDataDialog.setVisible(false);
                        }
                    }
                }
                else
                {
                    try
                    {
                        // If the wait is interrupted or the update throws, the same update is
                        // queued again with invokeLater instead of being dropped.
                        SwingUtilities.invokeAndWait(updateViewRunnable);
                    }
                        catch(InterruptedException iex)
                        {
                            LOG.warn("updateView", iex);
                            SwingUtilities.invokeLater(updateViewRunnable);
                        }
                        catch (InvocationTargetException itex)
                        {
                            LOG.warn("updateView", itex);
                            SwingUtilities.invokeLater(updateViewRunnable);
                        }
                }
            }
        }

        public
        class UpdateViewRunnable
        implements Runnable
        {
            public void
            run()
            {
                updateView();
            }
        }

        /**
         * Convenience Runnable for updateView.
         */
        protected
        Runnable updateViewRunnable = new UpdateViewRunnable();

        /**
         * Get URL from the top of the list.
         */
        protected synchronized
        URL getNext()
        {
            // Entries that are not URLs are removed and logged, then the loop retries. The first
            // URL is returned but left in the list, so it still counts as remaining until remove
            // is called.
            while(urlList != null && ! urlList.isEmpty())
            {
                try
                {
                    return((URL) urlList.get(0));
                }
                    catch(ClassCastException cce)
                    {
                        Object bad = urlList.remove(0);
                        LOG.warn("getNext not a url " + bad, cce);
                    }
            }
            return(null);
        }

        /**
         * Remove URL from the list of URLs to delete.
         */
        protected
        void remove(URL url)
        {
            if(urlList != null)
            {
                urlList.remove(url);
            }
        }

        /**
         * Set by stop and by a failed delete; read by updateView to show Cancelled.
         */
        private boolean cancelled = false;

        /**
         * Sets the flag and hides the dialog only. A running Clearer thread is not interrupted,
         * and nortedor.delete carries on. Hiding does not dispose, so the action is re-enabled
         * here directly.
         */
        public void
        stop()
        {
            setEnabled(webLight != null);
            cancelled = true;
            if(clearDataDialog != null)
            {
                clearDataDialog.setVisible(false);
            }
        }

        /**
         * Start the delete thread.
         */
        public synchronized
        void start()
        {
            // Start is disabled before the thread begins, so the dialog offers no second Start
            // while this delete runs.
            clearDataDialog.setStartEnabled(false);
            clearDataDialog.setCancelEnabled(true);
            Thread t = new Thread(deleteRunnable, "Clearer");
            t.start();
        }

        private Runnable deleteRunnable = new DeleteRunnable();

        public
        class DeleteRunnable
        implements Runnable
        {
            public
            void run()
            {
                // A null Nortedor skips the deletion but still runs the cleanup below.
                Nortedor nortedor = webLight.getNortedor();
                if(nortedor != null)
                {
                    try
                    {
                        nortedor.delete();
                    }
                        catch(StorageException sex)
                        {
                            LOG.error("Cannot clear", sex);
                            // On failure the run is marked cancelled and an error is shown over
                            // the dialog, before the same cleanup as a successful run.
                            cancelled = true;
                            Notifier.notifyError(
                                    clearDataDialog,
                                    "Alert - WebLight",
                                    "Collected data cannot be cleared at this time.",
                                    "There appears to be a problem with this projects database.",
                                    sex);
                        }
                }
                // Whether the delete succeeded, failed or was skipped, Start is re-enabled, the
                // dialog is hidden and the action's enabled state again follows the WebLight.
                clearDataDialog.setStartEnabled(true);
                clearDataDialog.setCancelEnabled(true);
                clearDataDialog.setVisible(false);
                setEnabled(webLight != null);
            }
        }
    }
}
