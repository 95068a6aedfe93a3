package com.bellelor.swing.tree;

import com.bellelor.swing.Busy;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * An implementation of the <code>DefaultMutableTreeNodes</code> which allows
 * for dynamically constructed Nodes.  <code>DynamicTreeNode</code>s may have
 * children which are only made available through the use of a 
 * <code>DynamicTreeNodeLoader</code> which must be set using the 
 * <code>setLoader()</code> method
 *
 * Dynamically loadable nodes must ALWAYS allow children
 *
 * @see javax.swing.tree.DefaultMutableTreeNode
 * @see com.bellelor.swing.tree.DynamicTreeNodeLoader
 *
 */
public class DynamicTreeNode extends DefaultMutableTreeNode implements Busy {
    // Constructors

    /**
     * Create a new <CODE>DynamicTreeNode</CODE> which allows children by default
     */
    public DynamicTreeNode() {
        super();
        // Dynamic nodes must always allow children, or the loader could not add any.
        setAllowsChildren(true);
    }

    /**
     * Removes all children from this node, without explicitly removing any
     * children which may need to be loaded
     */
    public synchronized void removeAllChildren() {
        // Uses super.getChildCount so that clearing never triggers the loader, and removes from
        // index 0 until none remain.
        for (int numChildren = super.getChildCount(); numChildren > 0; numChildren--) {
            super.remove(0);
        }
    }

    /**
     * Loads the children if they have not been loaded yet.
     *
     * @return all of the children contained in the node
     */
    public Enumeration children() {
        Enumeration retValue;

        load();

        retValue = super.children();

        return retValue;
    }

    /**
     * Returns the child at the given index, not forcing any children to load
     *
     * @param index The index of the child to get
     *
     * @return The child of this node with the given index
     */
    public TreeNode getChildAt(int index) {
        TreeNode retValue;

        // Does not load, so an index is valid only after getChildCount or children has run. On an
        // unloaded node with no children, any index throws ArrayIndexOutOfBoundsException.
        retValue = super.getChildAt(index);

        return retValue;
    }

    /**
     * Loads the children if they have not been loaded yet.
     *
     * @return a count of the children of this node
     */
    public int getChildCount() {
        int retValue;

        // Counting is what triggers the load; JTree asks for the count before it asks for any
        // child.
        load();

        retValue = super.getChildCount();

        return retValue;
    }

    /**
     * Returns the index of the given <CODE>treeNode</CODE>, not forcing any
     * children to load
     *
     * @param treeNode The treeNode to return the index for
     *
     * @return the index for the given treeNode
     */
    public int getIndex(TreeNode treeNode) {
        int retValue;

        retValue = super.getIndex(treeNode);

        return retValue;
    }

    /**
     * @return this node's parent, not forcing any loads
     */
    public TreeNode getParent() {
        TreeNode retValue;

        retValue = super.getParent();

        return retValue;
    }

    /**
     * @return always false, since a <CODE>DynamicTreeNode</CODE> may have
     *  children loaded at any time
     */
    public boolean isLeaf() {
        // Always false, so JTree shows an expand handle without having to load first.
        return false;
    }

    /**
     * Loads this node by executing the `load()` method of the
     * <CODE>DynamicTreeNodeLoader</CODE> associated with this
     * tree node
     */
    protected synchronized void load() {
        // The flag is set before the loader runs, so a loader that calls getChildCount or children
        // on this node does not recurse. If the loader throws, the flag stays set and loading is
        // not retried.
        if (!loaded) {
            loaded = true;
            if (loader != null) {
                loader.load(this);
            }
        }
    }

    /**
     * @return the loader registered with this <CODE>DynamicTreeNode</CODE>
     *  or <CODE>null</CODE> if no loader is registered
     */
    public DynamicTreeNodeLoader getLoader() {
        return loader;
    }

    /**
     * Sets the loader for this <CODE>DynamicTreeNode</CODE>.  Setting the Loader
     * can be done at any time, however, until a loader is registered, the implementation
     * behaves as a normal <CODE>DefaultMutableTreeNode</CODE>, with as many children
     * as is included.  Setting a loader resets the <CODE>loaded</CODE>
     * flag to <CODE>false</CODE>, so the loader runs the next time the children are needed
     *
     * @param loader The loader to register with this <CODE>DynamicTreeNode</CODE>
     */
    public void setLoader(DynamicTreeNodeLoader loader) {
        // Existing children are kept; the next load adds to them unless the loader clears them.
        loaded = false;
        this.loader = loader;
    }

    /**
     * Synchronized like load, so a removal cannot interleave with a running load on the same node.
     */
    public synchronized void remove(int index) {
        super.remove(index);
    }

    public synchronized void remove(MutableTreeNode mutableTreeNode) {
        super.remove(mutableTreeNode);
    }

    /**
     * A node is busy only while its loader implements Busy and reports busy.
     */
    public boolean isBusy() {
        DynamicTreeNodeLoader loader = getLoader();

        if (loader instanceof Busy) {
            Busy busyLoader = (Busy)loader;
            return busyLoader.isBusy();
        }

        return false;
    }

    /**
     * Starts true, so a node without a loader never tries to load; setLoader clears it.
     */
    private boolean loaded = true;
    private DynamicTreeNodeLoader loader = null;
}
