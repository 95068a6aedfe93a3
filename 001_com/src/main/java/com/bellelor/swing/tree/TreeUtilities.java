package com.bellelor.swing.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A Class of Static methods which implement useful functionality in
 * working with <CODE>JTree's</CODE> <CODE>TreeModels</CODE>
 */
public class TreeUtilities {
    /**
     * This is a static class and may not be instantiated
     */
    protected TreeUtilities() {
        super();
    }

    /**
     * Provides a function to completely expand the tree being
     * displayed on <CODE>tree</CODE>
     *
     * @param tree tree to completely expand
     */
    public static void expandTree(JTree tree) {
        // This must be synchronized while our actions work
        synchronized (tree) {
            TreeModel model = tree.getModel();
            // The root becomes a one-element path. A null root makes TreePath throw
            // IllegalArgumentException.
            TreePath parent = new TreePath(model.getRoot());
            expandTree(tree, parent);
        }
    }

    /**
     * Provides a function to collapse the tree being
     * displayed on <CODE>tree</CODE>
     *
     * @param tree tree to collapse.
     */
    public static void collapseTree(JTree tree) {
        // This must be synchronized while our actions work
        synchronized (tree) {
            TreeModel model = tree.getModel();
            TreePath parent = new TreePath(model.getRoot());
            collapseTree(tree, parent);
        }
    }

    /**
     * Collapses the <CODE>top</CODE> path and each of its
     * immediate children.
     *
     * @param tree tree which will be acted upon
     * @param top top node of subtree to be collapsed
     */
    public static void collapseTree(JTree tree, TreePath top) {
        // Collapses top and then each immediate child only; deeper nodes keep their own expanded
        // state.
        tree.collapsePath(top);
        TreeModel model = tree.getModel();
        Object comp = top.getLastPathComponent();

        for (int childIndex = 0; childIndex < model.getChildCount(comp); childIndex++) {
            tree.collapsePath(top.pathByAddingChild(model.getChild(comp, childIndex)));
        }
    }

    /**
     * Recursively expand paths from the <CODE>top</CODE> node
     * down
     *
     * @param tree tree which will be acted upon
     * @param top top node of subtree to be expanded
     */
    public static void expandTree(JTree tree, TreePath top) {
        // Each path is expanded before its children are visited. Every node is reached, so the
        // recursion is as deep as the tree, and lazily loaded nodes all load.
        tree.expandPath(top);
        TreeModel model = tree.getModel();
        Object comp = top.getLastPathComponent();

        // The child count is read again on every pass, so children added while expanding are also
        // visited.
        for (int childIndex = 0; childIndex < model.getChildCount(comp); childIndex++) {
            expandTree(tree, top.pathByAddingChild(model.getChild(comp, childIndex)));
        }
    }
}
