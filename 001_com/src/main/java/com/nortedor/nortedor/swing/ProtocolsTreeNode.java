/*
 * Keeps a Swing tree level with one URLPatternTreeNode child per URL protocol, ordered ascending
 * by protocol string. Children load lazily: the first getChildCount call after construction or
 * refresh lists URLs from the current URLFilter and inserts a child for each new protocol. Later
 * metadata events insert, forward to or remove single children, and notify a DefaultTreeModel when
 * the event carries one. The inner Updater resyncs by mark and sweep: reset, then retain for each
 * live URL, then close to drop every unmarked child. Child-list changes and these event handlers
 * synchronize on the node itself.
 */
package com.nortedor.nortedor.swing;

import com.bellelor.weblight.UrlEnumerationEmpty;
import com.bellelor.weblight.swing.UrlNode;
import com.bellelor.weblight.swing.UrlNodeUpdater;
import com.nortedor.nortedor.DefaultMetadataCacheFilter;
import com.nortedor.nortedor.MetadataCache;
import com.nortedor.nortedor.MetadataEvent;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.URLFilter;
import com.nortedor.nortedor.URLPattern;
import com.nortedor.nortedor.URLPatternSource;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/** Tree node holding one child per URL protocol, kept sorted by protocol. */
public class ProtocolsTreeNode extends DefaultMutableTreeNode implements MetadataEventListener, URLPatternSource, UrlNode {
    /**
     * Source of URLs for loading and the filter handed to every child this node creates; when
     * null, listURLs yields an empty enumeration.
     */
    URLFilter urlFilter;
    
    /** ProtocolsTreeNodes are never leaves */
    public boolean isLeaf() { return false; }
    
    /**
     * Replacing the filter discards loaded children through refresh, so they are rebuilt from the
     * new filter on the next getChildCount.
     */
    public void setURLFilter(URLFilter filter) {
        urlFilter = filter;
        refresh();
    }
    public URLFilter getURLFilter() { return urlFilter; }
    
    /**
     * Receives StorageExceptions from loading; starts as the shared SystemExceptionHandler
     * instance and is passed on to every child created here.
     */
    ExceptionHandler ErrorsTo = com.bellelor.weblight.swing.SystemExceptionHandler.getInstance();
    /** should-be-bound.  set to SystemExceptions */
    public void setExceptionHandler(ExceptionHandler handler) {
        ErrorsTo = handler;
    }
    public ExceptionHandler getExceptionHandler() { return ErrorsTo; }
 
    public ProtocolsTreeNode() { super("URLs", true); }
    /**
     * With doLoad false, refresh and getChildCount never clear or load children, so the node holds
     * only what events and the Updater insert.
     */
    public ProtocolsTreeNode(boolean doLoad) {
        this();
        this.doLoad = doLoad;
    }
    boolean doLoad=true;
    
    public ProtocolsTreeNode(MetadataCache cache, ExceptionHandler errorsTo) {
        this("URLs",  cache, errorsTo);
    }
    
    public ProtocolsTreeNode(Object userObject, MetadataCache cache, 
            ExceptionHandler errorsTo) {
        super(userObject, true);
        setExceptionHandler(errorsTo);
        setMetadataCache(cache);
    }    
    public  ProtocolsTreeNode(Object userObject, URLFilter filter, 
            ExceptionHandler errorsTo) {
        super(userObject, true);
        setExceptionHandler(errorsTo);
        setURLFilter(filter);
    }    
    /**
     * The cache is wrapped in a DefaultMetadataCacheFilter and installed as the filter, which also
     * resets the loaded children.
     */
    public void setMetadataCache(MetadataCache cache) {        
        setURLFilter(new DefaultMetadataCacheFilter(cache));
    }
    
    /**
     * False until loadChildren has run; getChildCount uses it so loading happens at most once per
     * refresh.
     */
    protected boolean loadedChildren = false;
    /**
     * Only a loading node is cleared; the reload itself happens lazily on the next getChildCount,
     * not here.
     */
    public synchronized void refresh() {
        if (doLoad) {
        removeAllChildren();  
        loadedChildren=false;
        }
    }
    
    public URLEnumeration listURLs() throws StorageException {
        URLFilter filter = getURLFilter();
        if (filter == null)
            return UrlEnumerationEmpty.getInstance();
        else return filter.listURLs();
    }
    /**
     * Counts inserted children itself and passes that count to insertIfNotPresent instead of
     * calling getChildCount, which would re-enter loading while loadedChildren is still false. A
     * duplicate protocol returns -1 and does not raise the count.
     */
    public synchronized void loadChildren() {
        if (doLoad) 
        try {
            int childCount = 0;
            URLPatternTreeNode child = null;                        
            URLEnumeration protocols = listURLs();
            while (protocols.hasMoreElements()) {
                URL url = protocols.nextURL();
                if (insertIfNotPresent(url, childCount)>=0) {
                    childCount++;
                }                                
            }
        }
        catch (StorageException ex) {
            getExceptionHandler().handleException(ex);
        }
        // Set even when doLoad is false or listing failed, so a failed load is not retried until
        // the next refresh and the children inserted so far are kept.
        loadedChildren=true;
    }    
    /** @return false; children are always created as branches. */
    protected boolean isURLLeaf(URL url) {
        return false;
    }
    
    /**
     * Each child gets a pattern with only the protocol set, plus this node's current filter and
     * handler.
     */
    protected  URLPatternTreeNode createChild(String protocol) {
        URLPattern pattern = new URLPattern();
        pattern.setProtocol(protocol);
        return new URLPatternTreeNode(getURLFilter(), pattern, getExceptionHandler());
    }
    
    /**
     * Any caller, including the tree model, triggers the lazy load here; with doLoad false it just
     * reports the current children.
     */
    public int getChildCount() {
        if (doLoad && !loadedChildren) {
            loadChildren();
        }
        int returns = super.getChildCount();
        return returns;
    }
    
    /**
     * Finds the sorted position for the event URL's protocol. On a match the event is forwarded to
     * that child, which is removed once a deletion leaves it empty; with no match an added URL
     * creates the protocol child at that position. The model is told only for a
     * MetadataTreeModelEvent.
     */
    public synchronized void metadataChange(MetadataEvent event) {
        URL url = event.getURL();
        int childId = getIndexOf(url, getChildCount());
        
        if (childId<getChildCount() && 
            (compareChildAt(childId, url.getProtocol()) == 0)) {
            URLPatternTreeNode recip = (URLPatternTreeNode) getChildAt(childId);            
            
            // pass on this event to the corresponding node       
            recip.metadataChange(event);
            // The child has already handled the event, so its count already reflects the deletion.
            if (event.isDeleted() && recip.getChildCount() == 0) {
                // If there are no more children, we'll remove this too
                remove(childId);
                if (event instanceof MetadataTreeModelEvent) {
                    DefaultTreeModel model =  ((MetadataTreeModelEvent) event).getTreeModel();
                                        
                    int [] childIndices = new int[1];
                    childIndices[0] = childId;
                    Object [] deleted  = {recip};
                    // childId is the index the child held before removal, which is what
                    // nodesWereRemoved expects.
                    model.nodesWereRemoved(this, childIndices, deleted);      
                }
            }
        }
        else if (event.isAdded()) {                            
            // Its possible that I haven't been autoexpanded yet
            URLPatternTreeNode child = createChild(url.getProtocol());
            // childId is the first position whose protocol sorts at or after this one; with
            // children file and http, an ftp URL gives 1, so ascending order is kept.
            insert(child, childId);

            logDebug(" insert child " + child + " at " + childId);
            if (!isURLLeaf(url)) // node is url
                // means the children load IMMEDIATELY, or doesn't matter
                child.setLeaf(false);

            if (event instanceof MetadataTreeModelEvent) {
                DefaultTreeModel model =  ((MetadataTreeModelEvent) event).getTreeModel();
                int [] childIndices = new int[1];
                childIndices[0] = childId;

                model.nodesWereInserted(this, childIndices);
            }
            // Forwarded only after the insert and the model notice, so the new child is already in
            // the tree when it handles the URL.
            child.metadataChange(event);
        }        
        else if (event.isDeleted()) {
            // No protocol child exists for this URL, so there is nothing to remove;
            // deleteIfPresent only reports it.
            deleteIfPresent(event.getURL());
        }
    }
    
    /**
     * Walks from the last index down so removing a child does not shift the ones still to visit.
     * No tree model is notified here.
     */
    public synchronized void metadataCleared() {        
        // We'll delegate this event to our children, but we'll also
        // remove them.
        for (int childId = getChildCount()-1; childId >= 0; childId--) {
            URLPatternTreeNode recip = (URLPatternTreeNode) getChildAt(childId);            
            recip.metadataCleared();
            
            remove(childId);
        }
    }
    
    protected void logDebug(String message) {}
    
    /** Only reports the URL; nothing is deleted. */
    protected boolean deleteIfPresent(URL url) {
        System.err.println("deleteIfPresent " + url);
        return false;
    }
    
    /** @return -1 if this was a duplicate.
     *  @return childIndex */
    protected int insertIfNotPresent(URL url) {
        return insertIfNotPresent(url, getChildCount());
    }
    /**
     * count bounds the search, so callers can search the first count children only. Both insertion
     * branches behave alike; ci equal to count means append at the end.
     */
    protected synchronized int insertIfNotPresent(URL url, int count) {
        int ci = getIndexOf(url, count);
        if (ci<count) {
            if (compareChildAt(ci, url.getProtocol()) == 0) {
                return -1;
            }
            else {
                URLPatternTreeNode child = createChild(url.getProtocol());
                insert(child, ci);
                if (!isURLLeaf(url)) // node is url
                    // means the children load IMMEDIATELY, or doesn't matter
                    child.setLeaf(false);
                return ci;
            }
        } 
        else {
            URLPatternTreeNode child = createChild(url.getProtocol());
            insert(child, ci); 
            if (!isURLLeaf(url)) // node is url
            // means the children load IMMEDIATELY, or doesn't matter
                child.setLeaf(false);
            return ci;
        }
    }
    /**
     * Linear scan returning the first index whose child compares greater than or equal to the
     * protocol, or count when every child sorts before it. Callers test compareChildAt for 0 to
     * tell a match from an insertion point.
     */
    protected synchronized int getIndexOf(URL url, int count) {
        String protocol = url.getProtocol();
        
        int ci;
        boolean isPresent = false;
        // Find the Protocol
        for (ci=0; ci<count; ci++) {
            
            if (compareChildAt(ci, protocol) >= 0) {
                break;
            }
        }
        return ci;
    }  
    
    /**
     * Static, so every ProtocolsTreeNode returns the same pattern, which has no protocol set.
     */
    protected static URLPattern patternSource = new URLPattern();
    public URLPattern getURLPattern() { return patternSource; }
    protected int compareChildAt(int index, String protocol) {        
        return compareChildTo(getChildAt(index), protocol);
    }
    /**
     * The result has the sign of child protocol versus argument: negating protocol.compareTo(op)
     * gives a positive value when the child sorts after. Other node types compare by toString, and
     * an exact match is turned into -1, so getIndexOf never stops on them as a match.
     */
    protected int compareChildTo(TreeNode child, String protocol) {
        if (child instanceof URLPatternTreeNode) {
            URLPatternTreeNode urlPatternChild = (URLPatternTreeNode) child;
            String op = urlPatternChild.getURLPattern().getProtocol();            
            return (0 - protocol.compareTo(op));
        }
        else {
            int returns = (0 - protocol.compareTo(child.toString()));
            // make the documents always last
            if (returns == 0) return -1;
            else return returns;
        }
    }
    
    /** Synchronized child mutators */
    public synchronized void remove(int index) {
        super.remove(index);
    }
    public synchronized void add(MutableTreeNode mutableTreeNode) {
        super.add(mutableTreeNode);
    }
    public synchronized void removeAllChildren() {
        super.removeAllChildren();
    }
    public synchronized void remove(MutableTreeNode mutableTreeNode) {
        super.remove(mutableTreeNode);
    }

    private Updater updater = new Updater();
    
    public UrlNodeUpdater getUrlNodeUpdater() { return updater; }
    
    public class Updater implements UrlNodeUpdater {
        /**
         * Children marked during the current retain pass; cleared by reset and at the end of
         * close.
         */
        Set toRetain = new HashSet();
        
        /**
         * Sweep step: each child not marked since the last reset is removed through the model,
         * while marked children get their own updater closed recursively. Children that are not
         * URLPatternTreeNode are skipped.
         */
        public void close(DefaultTreeModel model) {
            synchronized (ProtocolsTreeNode.this) {
                for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                    try {
                        URLPatternTreeNode recip = (URLPatternTreeNode) getChildAt(childIndex);
                        if (!toRetain.contains(recip)) {
                            remove(model, recip);
                        } else {
                            // Close any other children who still need updating
                            recip.getUrlNodeUpdater().close(model);
                        }
                    } catch (ClassCastException cce) {
                        // Someone added a non-URLPatternTreeNode, silently skip over.
                    }
                }
                toRetain.clear();
            }
        }

        /**
         * Off the event dispatch thread the removal is queued to that thread through Remover, so
         * the model changes only there.
         */
        protected void remove(DefaultTreeModel model, DefaultMutableTreeNode toRemove) {
            if (SwingUtilities.isEventDispatchThread()) {
                model.removeNodeFromParent(toRemove);

            } else
                SwingUtilities.invokeLater(new Remover(model, toRemove));

        }

        public void reset() {
            toRetain.clear();
        }

        /**
         * Mark step. An existing protocol child is marked once per pass, given the current filter
         * and a reset updater, and then receives the url on every call. A missing child is
         * created, inserted at its sorted index and marked; the model is told directly on the
         * event thread, or through a queued reload of this whole node otherwise.
         */
        public void retain(URL url, DefaultTreeModel model) {
            synchronized (ProtocolsTreeNode.this) {
                int childIndex = getIndexOf(url, getChildCount());
                if (childIndex < getChildCount() &&
                        (compareChildAt(childIndex, url.getProtocol()) == 0)) {
                    URLPatternTreeNode recip = (URLPatternTreeNode) getChildAt(childIndex);
                    if (!toRetain.contains(recip)) {
                        recip.setUrlFilter(getURLFilter());
                        recip.getUrlNodeUpdater().reset();
                        toRetain.add(recip);
                    }
                    recip.getUrlNodeUpdater().retain(url, model);
                } 
                else {
                    URLPatternTreeNode child = createChild(url.getProtocol());
                    if (!isURLLeaf(url)) // node is url
                        // means the children load IMMEDIATELY, or doesn't matter
                        child.setLeaf(false);
                    insert(child, childIndex);
                    toRetain.add(child);
                    child.getUrlNodeUpdater().reset();
                    if (SwingUtilities.isEventDispatchThread()) {
                        int[] childIndices = new int[1];
                        childIndices[0] = childIndex;
                        model.nodesWereInserted(ProtocolsTreeNode.this, childIndices);

                    } else {
                        SwingUtilities.invokeLater(new Reloader(model));
                    }
                }
            }
        }
        
        public class Remover implements Runnable {
            private DefaultTreeModel model;
            private MutableTreeNode node;


            public Remover(DefaultTreeModel model, MutableTreeNode node) {
                this.model = model;
                this.node = node;
            }

            public void run() {
                model.removeNodeFromParent(node);
            }
        }

        /**
         * Rebuilds the model's view of this entire node; used when a child is inserted off the
         * event thread.
         */
        public class Reloader implements Runnable {
            private DefaultTreeModel model;

            public Reloader(DefaultTreeModel model) {
                this.model = model;
            }

            public void run() {
                model.reload(ProtocolsTreeNode.this);
            }

        }
    }
}
