package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.nortedor.nortedor.MetadataEvent;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.URLFilter;
import com.nortedor.nortedor.WWContentHandlerException;
import com.nortedor.nortedor.swing.ExceptionHandler;
import com.nortedor.nortedor.swing.ProtocolsTreeNode;

import java.io.IOException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.logging.Log;

public class URLTreeModel extends DefaultTreeModel {
    private static Log LOG = Factory.getJCLog(URLTreeModel.class);
    
    /**
     * Construct the <code>URLTreeModel</code> with no filter.
     */
    public URLTreeModel() {
        super(new DefaultMutableTreeNode("Empty"), false);
    }
        
    private URLFilter urlFilter;
    
    /**
     * Get the set <code>URLFilter</code>.
     * @return the set filter.  Probably <code>null</code>
     */
    public URLFilter getUrlFilter() {
        return urlFilter;
    }

    /**
     * Set the <code>URLFilter</code> that supplies the URLs of the tree
     * and refresh the tree.
     * @param urlFilter <code>URLFilter</code> to set
     * @see #getUrlFilter()
     */
    public void setUrlFilter(URLFilter urlFilter) {
        this.urlFilter = urlFilter;
        protocolsNode.setURLFilter(urlFilter);
        if (getRoot() == null || !getRoot().equals(protocolsNode))
            setRoot(protocolsNode);
        refresh();
    }

    private Thread refreshThread = null;
    private RefreshRunnable refreshRunnable = new RefreshRunnable();
    
    /**
     * Update all records in the tree and fire any appropriate events
     * for re-synchronization.
     */
    public synchronized void refresh() {
        if (refreshThread == null) {
            refreshThread = new Thread(refreshRunnable);
            refreshRunnable.restart();
            refreshThread.start();
        } else {
            refreshRunnable.restart();
        }
    }
    
    protected synchronized void finishRefresh() {
        refreshThread = null;
    }

    public MetadataEventListener getMetadataEventListener() {
        return metadataEventListener;
    }

    private MyMetadataEventListener metadataEventListener = new MyMetadataEventListener();
        
    /**
     * Handles exceptions that are not to be thrown intelligently.
     * This is usually triggered by asynchronous or background logic.
     * @return the ExceptionHandler or <code>null</code> if not set or
     * clear
     * @see #setExceptionHandler(ExceptionHandler)
     */
    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }
    
    /**
     * Sets the ExceptionHandler for this model.
     * @param exceptionHandler the ExceptionHandler to set or 
     * <code>null</code> to clear
     * @see #getExceptionHandler()
     */
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
        protocolsNode.setExceptionHandler(exceptionHandler);
    }
    
    private ExceptionHandler exceptionHandler = SystemExceptionHandler.getInstance();

    private ProtocolsTreeNode protocolsNode = new ProtocolsTreeNode(false);
    
    public class MyMetadataEventListener implements MetadataEventListener {
        public void metadataChange(MetadataEvent event) throws StorageException, WWContentHandlerException, IOException {
            refresh();
        }
        
        public void metadataCleared() {
            refresh();
        }
    }

    public class RefreshRunnable implements Runnable {
        public void run() {
            while (isReset()) {
                startRun();
                refresh();
            }
            finishRun();
        }
        
        private boolean isReset = true;
        protected boolean isReset() {
            return isReset;
        }
        
        private void finishRun() {
            finishRefresh();
            LOG.trace("finishRun()");
        }
        
        private synchronized void startRun() {
            isReset = false;
            LOG.trace("startRun()");
        }
        
        public synchronized void restart() {
            isReset = true;
            LOG.trace("restart()");
        }
        
        public void refresh() {
            UrlNodeUpdater updater = protocolsNode.getUrlNodeUpdater();
            updater.reset();
            try {
                URLEnumeration urls = getUrlFilter().listURLs();
                while (!isReset() && urls.hasMoreElements()) {
                    updater.retain(urls.nextURL(), URLTreeModel.this);
                }
                updater.close(URLTreeModel.this);
            } catch (StorageException se) {
                getExceptionHandler().handleException(se);
            }
        }
    }
}
