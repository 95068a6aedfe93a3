/*
 * Lazily builds a Swing tree of URLs grouped by pattern. Each node holds a URLPattern (protocol,
 * host, port and file prefix). On the first getChildCount call it asks its URL filter for matching
 * URLs and inserts sorted children: a document node for each URL that ends at this level and a
 * pattern node for each next host or path step. Children are kept in ascending order of their
 * toString labels, which come from getLabel or getDocumentChildLabel, and all lookups use these
 * labels. After loading, metadata events update the children in place, passing each event down to
 * the matching pattern child and notifying a DefaultTreeModel when the event carries one; the
 * Updater resyncs a loaded subtree with reset, one retain per current URL, then close.
 */
package com.nortedor.nortedor.swing;

import com.bellelor.weblight.UrlEnumerationEmpty;
import com.bellelor.weblight.swing.UrlNode;
import com.bellelor.weblight.swing.UrlNodeUpdater;
import com.nortedor.nortedor.DefaultMetadataCacheFilter;
import com.nortedor.nortedor.MatchingURLEnumeration;
import com.nortedor.nortedor.MetadataCache;
import com.nortedor.nortedor.MetadataEvent;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.URLFilter;
import com.nortedor.nortedor.URLPattern;
import com.nortedor.nortedor.URLPatternFilter;
import com.nortedor.nortedor.URLPatternSource;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Plays the listener, pattern-source and UrlNode roles in one object, so the same node is shown in
 * the tree, receives metadata events and is the target of its Updater.
 */
public class URLPatternTreeNode extends DefaultMutableTreeNode
  implements MetadataEventListener, URLPatternSource, UrlNode {

   /**
    * Source of URLs for loading; every child made by createChild shares it, and when it is null
    * listURLs yields an empty enumeration.
    */
   private URLFilter urlFilter;
   /**
    * Pattern this node stands for; it must be non-null because setPattern counts its components at
    * once.
    */
   protected URLPattern ToMatch;
   /**
    * Receives any StorageException thrown while children load; passed unchanged to each child.
    */
   ExceptionHandler ErrorsTo;

   /**
    * Wraps the cache in a DefaultMetadataCacheFilter, so both constructors end with a filter in
    * urlFilter.
    */
   protected void setCache(MetadataCache cache) {
      setUrlFilter(new DefaultMetadataCacheFilter(cache));
   }

   public URLFilter getUrlFilter() {
      return urlFilter;
   }
   public void setUrlFilter(URLFilter urlFilter) {
      this.urlFilter = urlFilter;
   }

   /**
    * Cached by setPattern and compared with URLPattern.countComponents of candidate URLs in
    * isDocumentChild and in the leaf checks.
    */
   protected int NumComponents = 0;

   /**
    * Order matters: the pattern is set before setUserObject, which reads ToMatch to build the
    * label.
    */
   public URLPatternTreeNode(
     MetadataCache cache,
     URLPattern toMatch,
     ExceptionHandler errorsTo
   ) {
      super();
      ErrorsTo = errorsTo;
      setCache(cache);
      setPattern(toMatch);
      setUserObject();
   }

   public URLPatternTreeNode(URLFilter filter, URLPattern toMatch, ExceptionHandler errorsTo) {
      ErrorsTo = errorsTo;
      setUrlFilter(filter);
      setPattern(toMatch);
      setUserObject();
   }

   protected void setPattern(URLPattern toMatch) {
      ToMatch = toMatch;
      NumComponents = ToMatch.countComponents();
   }

   protected int countComponents() {
      return NumComponents;
   }

   public URLPattern getURLPattern() {
      return ToMatch;
   }

   /**
    * DefaultMutableTreeNode.toString returns the user object's string, so this label is what the
    * compare methods and findURLPatternChild see for this node.
    */
   protected void setUserObject() {
      setUserObject(getLabel(ToMatch));
	}

	/**
	 * A pattern with no file is labelled host or host:port, or by its protocol when it has no
	 * host; a file pattern is labelled by its last path segment, with the leading slash kept and
	 * the trailing slash dropped. For "/a/b/" lastSlash starts at 5, the end moves to 5 and the
	 * search back finds 2, giving "/b"; "/a/b.html" gives "/b.html"; "/x" is returned whole.
	 */
	protected static String getLabel(URLPattern pattern) {
      String file = pattern.getFile();
      if (file == null || file.length() < 1) {
         String host = pattern.getHost();
         if (host == null) {
            return pattern.getProtocol();
         }
         StringBuffer label = new StringBuffer();
         label.append(host);
         int port = pattern.getPort();
         // A port of -1 is left out of the label.
         if (port != -1) {
            label.append(":").append(port);
         }
         return label.toString();
      }
      int end = file.length();
      int lastSlash = file.lastIndexOf('/');
      // A trailing slash marks a directory, so it is excluded and the slash before it starts the
      // segment; for "/" the search back finds none, lastSlash is clamped to 0 and the label is
      // empty.
      if (lastSlash == end - 1) {
         end = lastSlash;
         lastSlash = file.lastIndexOf('/', end - 1);
         if (lastSlash < 0) lastSlash = 0;
      }
      if (lastSlash > 0 || end < file.length()) file = file.substring(lastSlash, end);
      return file;
   }

   /**
    * Overriding isLeaf with this flag keeps DefaultMutableTreeNode's own check, which counts
    * children, from forcing a load just to draw an expand handle.
    */
   protected boolean IsLeaf = true;

   public boolean isLeaf() {
      return IsLeaf;
   }

   protected void setLeaf(boolean ifLeaf) {
      IsLeaf = ifLeaf;
   }

   /**
    * Until this is set, metadataChange drops events; the children are read from the filter when
    * the node first loads.
    */
   protected boolean loadedChildren = false;

   public void loadChildren() {
      // Set before loading, so a getChildCount call made during the load returns the partial count
      // instead of starting another load; a StorageException keeps the children inserted before
      // it.
      loadedChildren = true;
      try {
         loadHostChildren();
      } catch (StorageException ex) {
         ErrorsTo.handleException(ex);
      }
   }

   /**
    * Builds children by path segment. A URL whose file continues past this pattern's file gets a
    * directory child for the text up to the next slash, found or created through
    * findURLPatternChild; a URL with no further slash gets a document node. addPattern is reused
    * on every pass, which is why findURLPatternChild stores a clone.
    */
   protected void loadDirectoryChildren() throws StorageException {
      int childCount = 0;
      URLPatternTreeNode child = null;
      String matchFile = ToMatch.getFile();
      int matchFileLen;
      if (matchFile == null) {
         matchFileLen = 0;
         System.err.println(getClass().getName() + " No match file");
      } else {
         matchFileLen = matchFile.length();
      }
      URLPattern addPattern = new URLPattern();
      addPattern.setProtocol(ToMatch.getProtocol());
      addPattern.setPort(ToMatch.getPort());
      String patternHost = ToMatch.getHost();
      addPattern.setHost(patternHost);
      URLEnumeration hosts = listURLs(ToMatch);
      while (hosts.hasMoreElements()) {
         URL next = hosts.nextURL();
         String file = next.getFile();
         int slashIndex = matchFileLen;
         int fileLength = 0;
         if (file != null) fileLength = file.length();
         // A URL file no longer than the pattern's file cannot lie below it and is only reported.
         if (slashIndex < fileLength) {
            slashIndex = file.indexOf('/', slashIndex);
            if (slashIndex > -1) {
               addPattern.setFile(file.substring(0, slashIndex + 1));
               child = findURLPatternChild(addPattern);
               // Once cleared, the leaf flag stays cleared; here it is cleared when directories
               // are never leaves or when text follows the slash.
               if (child.isLeaf()
                && (!isDirectoryChildLeaf() || ((slashIndex < fileLength - 1)
                && file.indexOf('/', slashIndex) > -1))
               ) child.setLeaf(false);
            } else if (!isDirectoryChildLeaf()) {
               MutableTreeNode doc = createDocumentNode(next);
               String label = doc.toString();
               // slashIndex is reused here to hold the sorted insertion position for the document.
               slashIndex = getIndexOfDocumentChild(next, getChildCount());
               if (slashIndex < getChildCount()
                && compareDocumentChild(getChildAt(slashIndex), label) == 0
               ) System.err.println("added url " + next + " already exists");
               else insert(doc, slashIndex);
            }
         } else {
            System.err.println("BUG pattern file len = " + matchFileLen
              + " url file len = " + fileLength + " for - " + next);
         }
      }
   }

   /**
    * Hook that returns false here, so document children are always added and every pattern child
    * made in loading or events is made non-leaf.
    */
   protected boolean isDirectoryChildLeaf() {
      return false;
   }

   protected MutableTreeNode createDocumentNode(URL url) {
      URLTreeNode returns = new URLTreeNode(getDocumentChildLabel(url), url);
      return returns;
   }

   /**
    * Keeps this node's protocol, host and port but uses the given file, with the leaf flag taken
    * from isDirectoryChildLeaf.
    */
   protected URLPatternTreeNode createDirectoryChild(String file) {
      URLPattern pattern = new URLPattern();
      pattern.setProtocol(ToMatch.getProtocol());
      pattern.setHost(ToMatch.getHost());
      pattern.setPort(ToMatch.getPort());
      pattern.setFile(file);
      URLPatternTreeNode returns = createChild(pattern);
      returns.setLeaf(isDirectoryChildLeaf());
      return returns;
   }

   /**
    * A URLPatternFilter answers the pattern query itself; any other filter's full list is narrowed
    * by MatchingURLEnumeration; a null filter gives an empty enumeration, so the node shows no
    * children.
    */
   public URLEnumeration listURLs(URLPattern pattern) throws StorageException {
      URLFilter urlFilter =  getUrlFilter();
      if (urlFilter instanceof URLPatternFilter) {
         return ((URLPatternFilter)urlFilter).listURLs(pattern);
      } else if (urlFilter == null) {
         return UrlEnumerationEmpty.getInstance();
      }
      return new MatchingURLEnumeration(urlFilter.listURLs(), pattern);
   }

   /**
    * Scans children in label order and stops at the first larger label, so the stop index is the
    * sorted slot. An equal label on a node that is not a URLPatternTreeNode is passed over, and
    * the new child goes after it.
    */
   protected URLPatternTreeNode findURLPatternChild(URLPattern pattern) {
      String newLabel = getLabel(pattern);
      int childIndex = 0, childCount = getChildCount();
      for (; childIndex < childCount; childIndex++) {
         TreeNode childNode = getChildAt(childIndex);
         String childLabel = childNode.toString();
         int labelDiff = childLabel.compareTo(newLabel);
         if (labelDiff == 0 && childNode instanceof URLPatternTreeNode)
           return (URLPatternTreeNode)childNode;
         if (labelDiff > 0) break;
      }
      try {
         URLPatternTreeNode child = createChild((URLPattern)pattern.clone());
         insert(child, childIndex);
         return child;
      } catch (CloneNotSupportedException ex){
         // Rethrown unchecked because each child must own a pattern separate from the caller's.
         throw new IllegalArgumentException("Clonable pattern required - " + ex);
      }
   }

   /**
    * Only URLs on this node's host (ignoring case) are used when a host is set. Each document URL
    * gets a URLTreeNode and each other URL a pattern node from getURLPattern. childCount counts
    * inserted children, so each search covers just the sorted part built so far.
    */
   protected void loadHostChildren() throws StorageException {
      int childIndex, childCount = 0;
      URLPatternTreeNode child = null;
      URLPattern addPattern = new URLPattern();
      String thisHost = ToMatch.getHost();
      URLEnumeration hosts = listURLs(ToMatch);
      while (hosts.hasMoreElements()) {
         URL next = hosts.nextURL();
         if (thisHost == null || thisHost.equalsIgnoreCase(next.getHost())) {
            if (isDocumentChild(next)) {
               if (!isDirectoryChildLeaf()) {
                  childIndex = getIndexOfDocumentChild(next, childCount);
                  if (childIndex < childCount
                   && compareDocumentChild(getChildAt(childIndex), getDocumentChildLabel(next))
                   == 0
                  ) {
                     System.err.println("added url " + next + " already exists");
                     continue;
                  }
                  MutableTreeNode toAdd = createDocumentNode(next);
                  insert(toAdd, childIndex);
                  childCount++;
               }
            } else {
               URLPattern pattern = getURLPattern(next);
               childIndex = getIndexOfURLPatternChild(pattern, childCount);
               if (childIndex < childCount) {
                  // Many URLs share one directory or host child; only the first one creates it.
                  if (comparePatternChild(getChildAt(childIndex), pattern) == 0) continue;
               }
               URLPatternTreeNode node = createChild(pattern);
               // New pattern nodes start as leaves. With isDirectoryChildLeaf false each one
               // becomes expandable; otherwise only when the URL lies at least two components
               // below this node.
               if (node.isLeaf()
                && (!isDirectoryChildLeaf()
                 || URLPattern.countComponents(next) >= countComponents() + 2)
               ) node.setLeaf(false);
               insert(node, childIndex);
               childCount++;
            }
         }
      }
   }

   /**
    * No file is set, so getLabel shows host or host:port for this child.
    */
   protected URLPatternTreeNode createHostChild(String host, int port) {
      URLPattern pattern = new URLPattern();
      pattern.setProtocol(ToMatch.getProtocol());
      pattern.setHost(host);
      pattern.setPort(port);
      return createChild(pattern);
   }

   /**
    * Children share this node's filter and error handler; the filter constructor avoids a second
    * cache wrapper.
    */
   protected URLPatternTreeNode createChild(URLPattern pattern) {
      return new URLPatternTreeNode(getUrlFilter(), pattern, ErrorsTo);
   }

   /**
    * The first call loads the children; later calls just return the stored count.
    */
   public int getChildCount() {
      if (!loadedChildren) loadChildren();
      int returns = super.getChildCount();
      return returns;
   }

   /**
    * Synchronized with metadataCleared and the Updater so that events and resyncs on one node do
    * not interleave. Added and updated events for a deeper URL go to the pattern child that covers
    * it, which is created when missing. When the event is a MetadataTreeModelEvent, its model is
    * told of each insert or change made at this level.
    */
   public synchronized void metadataChange(MetadataEvent event) {
      if (loadedChildren) {
         URL url = event.getURL();
         int childIndex;
         if (event.isAdded()) {
            if (isDocumentChild(url)) {
               if (!isDirectoryChildLeaf()) {
                  childIndex = getIndexOfDocumentChild(url, getChildCount());
                  // An exact label match with a URLTreeNode means the document is already shown,
                  // so nothing is inserted.
                  if (childIndex < getChildCount()
                   && compareDocumentChild(getChildAt(childIndex), getDocumentChildLabel(url)) == 0
                  ) {
                     System.err.println("added url " + url + " already exists");
                  } else {
                     MutableTreeNode toAdd = createDocumentNode(url);
                     insert(toAdd, childIndex);
                     if (event instanceof MetadataTreeModelEvent) {
                        DefaultTreeModel model = ((MetadataTreeModelEvent)event).getTreeModel();
                        model.nodesWereInserted(this, new int[] { childIndex });
                     }
                  }
               }
            } else {
               URLPattern pattern = getURLPattern(url);
               childIndex = getIndexOfURLPatternChild(pattern, getChildCount());
               if (childIndex < getChildCount()
                && comparePatternChild(getChildAt(childIndex), pattern) == 0
               ) {
                  // The cast holds because comparePatternChild returns 0 only for a
                  // URLPatternTreeNode with the same label.
                  URLPatternTreeNode node = (URLPatternTreeNode)getChildAt(childIndex);
                  node.metadataChange(event);
               } else {
                  URLPatternTreeNode node = createChild(pattern);
                  if (node.isLeaf()
                   && (!isDirectoryChildLeaf()
                    || URLPattern.countComponents(url) >= countComponents() + 2)
                  ) node.setLeaf(false);
                  insert(node, childIndex);
                  if (event instanceof MetadataTreeModelEvent) {
                     DefaultTreeModel model = ((MetadataTreeModelEvent)event).getTreeModel();
                     model.nodesWereInserted(this, new int[] { childIndex });
                  }
               }
            }
         } else if (event.isDeleted()) {
            deleteMetadata(event);
         } else if (event.isUpdated()) {
            if (isDocumentChild(url)) {
               childIndex = getIndexOfDocumentChild(url, getChildCount());
               if (childIndex < getChildCount()
                && compareDocumentChild(getChildAt(childIndex), getDocumentChildLabel(url)) == 0
               ) {
                  if (event instanceof MetadataTreeModelEvent) {
                     DefaultTreeModel model = ((MetadataTreeModelEvent)event).getTreeModel();
                     model.nodesChanged(this, new int[] { childIndex });
                  }
               } else {
                  // An update for an unknown document is treated as an add, so the tree still ends
                  // up showing it.
                  System.err.println("Unknown resource(" + url + ") was updated");
                  MutableTreeNode toAdd = createDocumentNode(url);
                  insert(toAdd, childIndex);
                  if (event instanceof MetadataTreeModelEvent) {
                     DefaultTreeModel model = ((MetadataTreeModelEvent)event).getTreeModel();
                     model.nodesWereInserted(this, new int[] { childIndex });
                  }
               }
            } else {
               URLPattern pattern = getURLPattern(url);
               childIndex = getIndexOfURLPatternChild(pattern, getChildCount());
               if (childIndex < getChildCount()
                && comparePatternChild(getChildAt(childIndex), pattern) == 0
               ) {
                  URLPatternTreeNode node = (URLPatternTreeNode)getChildAt(childIndex);
                  node.metadataChange(event);
               } else {
                  System.err.println("Unknown resource(" + url + ") was updated");
                  URLPatternTreeNode node = createChild(pattern);
                  if (node.isLeaf()
                   && (!isDirectoryChildLeaf()
                     || URLPattern.countComponents(url) >= countComponents() + 2)
                  ) node.setLeaf(false);
                  insert(node, childIndex);
                  if (event instanceof MetadataTreeModelEvent) {
                     DefaultTreeModel model = ((MetadataTreeModelEvent)event).getTreeModel();
                     model.nodesWereInserted(this, new int[] { childIndex });
                  }
               }
            }
         } else {
            System.err.println("Unrecognized metadata event: " + event);
         }
      }
   }

   /**
    * Walks from the last index down so each removal leaves the lower indexes valid, and clears
    * pattern children first so their subtrees are emptied too.
    */
   public synchronized void metadataCleared() {
      for (int childIndex = getChildCount() - 1; childIndex >= 0; childIndex--) {
         TreeNode cNode = getChildAt(childIndex);
         if (cNode instanceof URLPatternTreeNode) {
            URLPatternTreeNode node = (URLPatternTreeNode)cNode;
            node.metadataCleared();
            remove(childIndex);
         } else remove(childIndex);
      }
   }

   /**
    * Maps a URL to the child pattern one step below this node. With no host here and a host on the
    * URL, the child is that host. Otherwise the file is cut after the first slash found from one
    * past this node's file length: pattern "/a/" and URL file "/a/b/c.html" search from index 4,
    * find the slash there and give "/a/b/". A URL file no longer than this node's file throws
    * IllegalArgumentException.
    */
   protected URLPattern getURLPattern(URL url) {
      URLPattern returns = new URLPattern();
      returns.setProtocol(url.getProtocol());
      returns.setPort(url.getPort());
      String patternHost = url.getHost();
      returns.setHost(patternHost);
      if (ToMatch.getHost() == null
       && patternHost != null
       && patternHost.length() != 0
      ) return returns;
      String matchFile = ToMatch.getFile();
      int matchFileLen;
      if (matchFile == null) {
         matchFileLen = 0;
      } else {
         matchFileLen = matchFile.length();
      }
      String file = url.getFile();
      int slashIndex = matchFileLen;
      int fileLength = 0;
      if (file != null) fileLength = file.length();
      if (slashIndex < fileLength) {
         slashIndex = file.indexOf('/', slashIndex + 1);
         returns.setFile(file.substring(0, slashIndex + 1));
      } else {
         throw new IllegalArgumentException("URL " + url + " is not a subset of " + ToMatch);
      }
      return returns;
   }

   /**
    * A URL is a document here when it has no file, when this node has no file and the URL has
    * exactly one more component, or when the URL's component count equals this node's.
    */
   protected boolean isDocumentChild(URL url) {
      String file = url.getFile();
      if (file == null) return true;
      int urlComponents = URLPattern.countComponents(url);
      // Prints diagnostics only for a file-protocol node whose file is /cgi-bin/; the result is
      // not affected.
      if ("file".equals(ToMatch.getProtocol()) && "/cgi-bin/".equals(ToMatch.getFile())) {
         System.err.println(getClass().getName() + ".isDocumentChild(" + url + ")"
           + " ToMatch=" + ToMatch + " urlComponents=" + urlComponents);
      }
      if (ToMatch.getFile() == null) return countComponents() + 1 == urlComponents;
      return urlComponents == countComponents();
   }

   /**
    * The label starts at the last character of this node's file, which keeps the leading slash to
    * match getLabel: pattern "/a/" and URL file "/a/b.html" give "/b.html". A URL with no file is
    * labelled by its host.
    */
   protected String getDocumentChildLabel(URL url) {
      String file = url.getFile();
      if (file == null || file.length() < 1) return url.getHost();
      int matchFileLength = 0;
      String matchFile = ToMatch.getFile();
      if (matchFile != null) matchFileLength = matchFile.length() - 1;
      return file.substring(matchFileLength);
   }

   /**
    * Returns the first index below maxIndex whose child label is not smaller than the document's.
    * This is the sorted insert point and, when labels are equal, the slot to check for a
    * duplicate.
    */
   protected int getIndexOfDocumentChild(URL url, int maxIndex) {
      String label = getDocumentChildLabel(url);
      for (int childIndex = 0; childIndex < maxIndex; childIndex++) {
         TreeNode child = getChildAt(childIndex);
         if (compareDocumentChild(child, label) <= 0) return childIndex;
      }
      return maxIndex;
   }

   /**
    * Because comparePatternChild ranks an equal non-pattern child as smaller, the returned index
    * moves past such documents.
    */
   protected int getIndexOfURLPatternChild(URLPattern pattern, int maxIndex) {
      String label = getLabel(pattern);
      for (int childIndex = 0; childIndex < maxIndex; childIndex++) {
         TreeNode child = getChildAt(childIndex);
         int comparison = comparePatternChild(child, label);
         if (comparison <= 0) return childIndex;
      }
      return maxIndex;
   }

   protected int comparePatternChild(TreeNode child, URLPattern pattern) {
      return comparePatternChild(child, getLabel(pattern));
   }

   // Equal labels on a non-pattern node sort the pattern after it
   protected int comparePatternChild(TreeNode child, String label) {
      int cmp = label.compareTo(child.toString());
      if (cmp == 0 && !(child instanceof URLPatternTreeNode)) return 1;
      return cmp;
   }

   // Equal labels on a non-document node sort the document before it
   protected int compareDocumentChild(TreeNode child, String label) {
      int cmp = label.compareTo(child.toString());
      if (cmp == 0 && !(child instanceof URLTreeNode)) return -1;
      return cmp;
   }

   /**
    * Removes a document child only on an exact match. For a deeper URL the event goes to the
    * covering pattern child, which is removed when it has no children left.
    */
   protected void deleteMetadata(MetadataEvent event) {
      URL url = event.getURL();
      int childIndex;
      if (isDocumentChild(url)) {
         childIndex = getIndexOfDocumentChild(url, getChildCount());
         if (childIndex < getChildCount()) {
            TreeNode child = getChildAt(childIndex);
            if (compareDocumentChild(child, getDocumentChildLabel(url)) == 0) {
               remove(childIndex);
               if (event instanceof MetadataTreeModelEvent) {
                  DefaultTreeModel model = ((MetadataTreeModelEvent)event).getTreeModel();
                  // The removed node is passed so that listeners can tell what left that index.
                  model.nodesWereRemoved(this, new int[] { childIndex }, new Object[] { child });
               }
            }
         }
      } else {
         URLPattern pattern = getURLPattern(url);
         childIndex = getIndexOfURLPatternChild(pattern, getChildCount());
         if (childIndex < getChildCount()
          && comparePatternChild(getChildAt(childIndex), pattern) == 0
         ) {
            URLPatternTreeNode node = (URLPatternTreeNode)getChildAt(childIndex);
            node.metadataChange(event);
            if (node.getChildCount() == 0) {
               remove(childIndex);
               if (event instanceof MetadataTreeModelEvent) {
                  DefaultTreeModel model = ((MetadataTreeModelEvent)event).getTreeModel();
                  model.nodesWereRemoved(this, new int[] { childIndex }, new Object[] { node });
               }
            }
         } else {
            System.err.println(this + " no such node " + url);
         }
      }
   }

   /**
    * The child is inserted at once on the calling thread. Off the event dispatch thread the model
    * is not told of the single insert; a full reload of this node is queued there instead.
    */
   protected synchronized void insert(DefaultTreeModel model, MutableTreeNode child, int childIndex) {
      insert(child, childIndex);
      if (SwingUtilities.isEventDispatchThread()) {
         model.nodesWereInserted(this, new int[] { childIndex });
      } else {
         SwingUtilities.invokeLater(new Reloader(model));
      }
   }

   /**
    * Refreshes the whole subtree of the enclosing node when run, which insert and close arrange on
    * the event dispatch thread.
    */
   public class Reloader implements Runnable {
      private DefaultTreeModel model;

      public Reloader(DefaultTreeModel model) {
         this.model = model;
      }

      public void run() {
         model.reload(URLPatternTreeNode.this);
      }
   }

   /**
    * Built during field initialization, after loadedChildren is already false, so its isLoaded
    * starts false.
    */
   private Updater nodeUpdater = new Updater();

   public UrlNodeUpdater getUrlNodeUpdater() {
      return nodeUpdater;
   }

   /**
    * Resync pass for one node: reset records the load state and empties the marks, retain marks or
    * adds the child for each current URL, and close removes every unmarked child. Calls must come
    * in that order, because close clears the set that retain fills.
    */
   public class Updater implements UrlNodeUpdater {
      Set toRetain = new HashSet();

      public void close(DefaultTreeModel model) {
         synchronized (URLPatternTreeNode.this) {
         	// A node unloaded at reset has no marks to prune; it is reloaded from the filter if it
         	// has loaded since, and the model then reloads this node.
         	if (isLoaded) {
				for (int childIndex = URLPatternTreeNode.this.getChildCount() - 1;
				 childIndex >= 0;
				 childIndex--) {
				   TreeNode child = URLPatternTreeNode.this.getChildAt(childIndex);
				   // Retained children are closed in turn so their own unmarked children are
				   // pruned; unmarked document and pattern children are removed through the model,
				   // at once on the event dispatch thread or later through Remover.
				   if (toRetain.contains(child)) {
					  if (child instanceof UrlNode) {
				   	     UrlNode uNode = (UrlNode)child;
					     uNode.getUrlNodeUpdater().close(model);
				      }
					} else if (child instanceof URLPatternTreeNode || child instanceof URLTreeNode) {
                     try {
						remove(model, (MutableTreeNode)child);
					  } catch (ClassCastException ex) {
					  }
				   }
				}
			} else {
				if (loadedChildren) {
				   removeAllChildren();
				   loadChildren();
				}
				if (SwingUtilities.isEventDispatchThread()) {
				   model.reload(URLPatternTreeNode.this);
				} else {
   				   SwingUtilities.invokeLater(new Reloader(model));
				}
			}
			// Emptied so that the next pass starts with no marks.
			toRetain.clear();
		 }
      }

      protected void remove(DefaultTreeModel model, MutableTreeNode toRemove) {
		 if (SwingUtilities.isEventDispatchThread()) {
			model.removeNodeFromParent(toRemove);
		 } else {
            SwingUtilities.invokeLater(new Remover(model, toRemove));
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
       * Snapshot taken by reset; retain and close follow the state at that moment even if the node
       * loads later in the pass.
       */
      private boolean isLoaded = loadedChildren;

      public void reset() {
		 isLoaded = loadedChildren;
		 toRetain.clear();
	  }

	  /**
	   * Does nothing for a node that was unloaded at reset. A pattern child is reset and given
	   * this node's current filter the first time it is marked in a pass, so its own marks start
	   * fresh before the URL is passed down to it.
	   */
	  public void retain(URL url, DefaultTreeModel model) {
         synchronized (URLPatternTreeNode.this) {
         	if (isLoaded) {
				int numChildren = URLPatternTreeNode.this.getChildCount();
				if (URLPatternTreeNode.this.isDocumentChild(url)) {
				   int childIndex =
				     URLPatternTreeNode.this.getIndexOfDocumentChild(url, numChildren);
				   boolean found = false;
				   if (childIndex < URLPatternTreeNode.this.getChildCount()) {
				   	  TreeNode child = URLPatternTreeNode.this.getChildAt(childIndex);
				   	  if (URLPatternTreeNode.this.compareDocumentChild(
					    child,
                        URLPatternTreeNode.this.getDocumentChildLabel(url)
                      ) == 0) {
                     	toRetain.add(child);
                     	found = true;
				  	  }
				   }
				   if (!found) {
					  MutableTreeNode toAdd = URLPatternTreeNode.this.createDocumentNode(url);
                      toRetain.add(toAdd);
					  URLPatternTreeNode.this.insert(model, toAdd, childIndex);
				   }
	            } else {
				   boolean found = false;
				   URLPattern pattern = URLPatternTreeNode.this.getURLPattern(url);
				   int childIndex =
                     URLPatternTreeNode.this.getIndexOfURLPatternChild(pattern, numChildren);
				   if (childIndex < URLPatternTreeNode.this.getChildCount()) {
				   	  TreeNode child = URLPatternTreeNode.this.getChildAt(childIndex);
				   	  if (URLPatternTreeNode.this.comparePatternChild(child, pattern) == 0) {
						 found = true;
						 URLPatternTreeNode node = (URLPatternTreeNode)child;
						 if (!toRetain.contains(node)) {
						   toRetain.add(node);
                           node.getUrlNodeUpdater().reset();
                           node.setUrlFilter(URLPatternTreeNode.this.getUrlFilter());
						 }
						 node.getUrlNodeUpdater().retain(url, model);
					  }
				   }
				   if (!found) {
                      // A new pattern child is reset and marked but not given the URL; it has not
                      // loaded and reads the filter when first asked for children.
                      URLPatternTreeNode node = URLPatternTreeNode.this.createChild(pattern);
                   	   if (node.isLeaf()
					    && (!URLPatternTreeNode.this.isDirectoryChildLeaf()
					     || URLPattern.countComponents(url)
                    		>= URLPatternTreeNode.this.countComponents() + 2)
				   	   ) node.setLeaf(false);
					   node.getUrlNodeUpdater().reset();
					   toRetain.add(node);
					   URLPatternTreeNode.this.insert(model, node, childIndex);
				   }
				}
			}
         }
	  }
   }
}
