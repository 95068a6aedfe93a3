package com.bellelor.swing.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <code>DefaultMutableBranch</code> simply overrides the definitions of
 * <code>getAllowsChildren()</code> and <code>isLeaf</code> that the <code>
 * DefaultMutableTreeNode</code> uses, so as to represent a node which is always
 * an interior branch.
 */
public class DefaultMutableBranch extends DefaultMutableTreeNode {

    public DefaultMutableBranch() {
        super();
    }

    public DefaultMutableBranch(Object userObject) {
        super(userObject);
    }

    /**
     * Always returns true since an instance of a
     * <code>DefaultMutableBranch</code> can never be a leaf node
     *
     * @return <CODE>true</CODE> always
     */
    public boolean getAllowsChildren() {
        // Stays true even after setAllowsChildren(false).
        return true;
    }

    /**
     * Always returns <CODE>false</CODE> since an instance of
     * <CODE>DefaultMutableBranch</CODE> can never be a leaf node
     *
     * @return <CODE>false</CODE> always
     */
    public boolean isLeaf() {
        // False even with no children, so a JTree always draws this node as an expandable branch.
        return false;
    }
}
