package com.bellelor.swing.tree;

/**
 * A method for loading the children of a DynamicTreeNode being displayed on a
 * Java Swing JTree.  A tree node may have a DynamicTreeNodeLoader associated with
 * it which is used only once the Node's children are needed.<P>
 * For Example, assume you are creating a tree to represent a file system, no
 * need to load the files in a node until the item is expanded
 *
 * @see com.bellelor.swing.tree.DynamicTreeNode
 *
 */
public interface DynamicTreeNodeLoader {
    /**
     * Called to load the children of the <CODE>DynamicTreeNode</CODE>
     */
    public void load(DynamicTreeNode parentTreeNode);
}
