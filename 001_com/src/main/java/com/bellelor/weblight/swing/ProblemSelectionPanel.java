/*
 * Shows discovered problems on the left and problems to report on the right, with Add and Remove
 * buttons between them that move selected leaves from one tree to the other. Both directions go
 * through moveSelected. It collects the leaf paths under the selection and rebuilds each leaf's
 * ancestry in the target model with addPath. Then it removes the leaf from the source model.
 * addPath keeps every level of the target tree sorted by label and merges into existing nodes with
 * the same label. Selection listeners on both trees call enableButtons, so each button is live
 * only while its own source tree has a selection.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.tree.DefaultMutableBranch;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;

/**
 * Juggle what to report on from problems discovered.
 */
public class ProblemSelectionPanel extends JPanel {


    static private Log LOG = Factory.getJCLog(ProblemSelectionPanel.class);

    /**
     * Field initializers, including both tree models, run before this body, so initComponents can
     * hand srcModel and dstModel to the new trees.
     */
    public ProblemSelectionPanel() {
        initComponents();
    }

    private void initComponents() {
        srcScrollPane = new JScrollPane();
        srcTree = new JTree(srcModel);
        buttonsPanel = new JPanel();
        addButton = new JButton();
        removeButton = new JButton();
        dstScrollPane = new JScrollPane();
        dstTree = new JTree(dstModel);

        // Components are added without gridx, so they sit left to right in one row; the 0.5
        // weightx on each tree splits spare width evenly while the button column keeps its
        // preferred width.
        setLayout(new GridBagLayout());

        srcTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                srcTreeValueChanged(evt);
            }
        });

        srcScrollPane.setViewportView(srcTree);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        add(srcScrollPane, gridBagConstraints);

        // One column, any number of rows, 12 pixels between buttons.
        buttonsPanel.setLayout(new GridLayout(0, 1, 0, 12));

        addButton.setToolTipText("Add selected discovered problems to report.");
        addButton.setText("Add >");
        addButton.setEnabled(false);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        buttonsPanel.add(addButton);

        removeButton.setToolTipText("Remove selected problems from report.");
        removeButton.setText("< Remove");
        removeButton.setEnabled(false);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        buttonsPanel.add(removeButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 6, 0, 6);
        add(buttonsPanel, gridBagConstraints);

        dstTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                dstTreeValueChanged(evt);
            }
        });

        dstScrollPane.setViewportView(dstTree);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        add(dstScrollPane, gridBagConstraints);

    }

    /**
     * Any selection change in either tree recomputes both buttons, including the changes
     * moveSelected makes when it clears and sets selections.
     */
    private void dstTreeValueChanged(TreeSelectionEvent evt) {
        enableButtons();
    }

    private void srcTreeValueChanged(TreeSelectionEvent evt) {
        enableButtons();
    }

    private void removeButtonActionPerformed(ActionEvent evt) {
        moveSelected(dstTree, srcTree);
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        moveSelected(srcTree, dstTree);
    }

    private DefaultMutableTreeNode srcRoot = new DefaultMutableTreeNode("Problems Discovered");
    private DefaultTreeModel srcModel = new DefaultTreeModel(srcRoot);

    /**
     * addPath always starts from whatever root the destination model currently has, so
     * setSelectedRoot changes where moves land.
     */
    private DefaultMutableTreeNode dstRoot = new DefaultMutableTreeNode("Problems to Report");
    private DefaultTreeModel dstModel = new DefaultTreeModel(dstRoot);

    private DefaultMutableTreeNode contentErrorsNode = new DefaultMutableTreeNode("Possible HTML Problems");

    public void setSourceRoot(DefaultMutableTreeNode src) {
        srcModel.setRoot(src);
        if (srcTree != null) {
            srcTree.revalidate();
        }
    }

    /**
     * Extends rather than replaces the current source selection, and a null array is ignored;
     * adding paths fires the selection listener, which enables Add.
     */
    public void addSourceSelectionPaths(TreePath[] paths) {
        if (paths != null) {
            srcTree.addSelectionPaths(paths);
        }
    }

    public void setSelectedRoot(DefaultMutableTreeNode root) {
        dstModel.setRoot(root);
    }

    public DefaultMutableTreeNode getSelectedRoot() {
        return (DefaultMutableTreeNode)dstModel.getRoot();
    }

    /**
     * Walks every leaf under the destination root regardless of the tree's selection. A root with
     * no children is itself a leaf, so an empty report yields one path holding just the root.
     */
    public TreePath[] getSelectedLeaves() {
        LinkedList returns = new LinkedList();
        addLeafPaths(returns, new TreePath(getSelectedRoot().getPath()));
        return (TreePath[])(TreePath[])returns.toArray(new TreePath[returns.size()]);
    }

    public void setCellRenderer(TreeCellRenderer renderer) {
        srcTree.setCellRenderer(renderer);
        dstTree.setCellRenderer(renderer);
    }

    /**
     * Remove selected leaves from one tree and add them to another.
     */
    protected void moveSelected(JTree from, JTree to) {
        DefaultTreeModel fromModel = (DefaultTreeModel)from.getModel();
        DefaultTreeModel toModel = (DefaultTreeModel)to.getModel();
        TreePath[] paths = from.getSelectionPaths();
        // A set, so a leaf reached twice, such as by selecting a branch and one of its leaves, is
        // moved once; iteration order does not matter because addPath places each node by label.
        HashSet leaves = new HashSet();
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                // add leaf paths
                addLeafPaths(leaves, paths[i]);
            }
            if (!leaves.isEmpty()) {
                TreePath[] addedPaths = new TreePath[leaves.size()];
                int addedIndex = 0;
                // add the paths to the destination tree
                for (Iterator i = leaves.iterator(); i.hasNext();) {
                    TreePath path = (TreePath)i.next();
                    // The copy is made before the leaf is removed so that its source parent still
                    // has it as a child: a parent whose last leaf is moving is not yet a leaf when
                    // addPath checks isLeaf, and takes the branch case. Only the leaf node is
                    // removed; emptied ancestors stay in the source model.
                    addedPaths[addedIndex] = addPath(toModel, path);
                    // remove leaf path from source model
                    fromModel.removeNodeFromParent((MutableTreeNode)path.getLastPathComponent());
                    addedIndex++;
                }
                // Selecting the moved leaves in the target tree fires its listener, which enables
                // the button for moving them back.
                to.setSelectionPaths(addedPaths);
            }
        }
        // deselect from tree selection
        from.setSelectionPaths(new TreePath[]{});
    }

    /**
     * Add all leaf paths below selectedPath to the collection
     */
    protected void addLeafPaths(Collection collection, TreePath ancestor) {
        // Depth-first: a leaf adds its own path, a branch recurses into each child with the path
        // extended by that child. A null path adds nothing.
        if (ancestor != null) {
            TreeNode node = (TreeNode)ancestor.getLastPathComponent();
            if (node.isLeaf()) {
                collection.add(ancestor);
            } else {
                for (Enumeration i = node.children(); i.hasMoreElements();) {
                    addLeafPaths(collection, ancestor.pathByAddingChild(i.nextElement()));
                }
            }
        }
    }

    /**
     * Input path represents a tree where the first element is the root of the tree. path[0] != dst.getRoot()
     * Add copies of nonexistent tree nodes along the input path to the destination model.
     * Return a corresponding tree path with the copied nodes in it.
     */
    private TreePath addPath(DefaultTreeModel dst, TreePath path) {
        Object[] pathObjects = path.getPath();
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)dst.getRoot();
        List returnPath = new LinkedList();
        // The returned path starts at the destination root, standing in for the source root
        // pathObjects[0], whose label is never compared.
        returnPath.add(parent);

        // skip root of the model, corresponding to pathObjects[0]
        for (int i = 1; i < pathObjects.length; i++) {
            // get nodes to add to destination tree
            DefaultMutableTreeNode pathObject = (DefaultMutableTreeNode)pathObjects[i];
            String pathLabel = pathObject.getUserObject().toString();
            LOG.debug("adding" + pathLabel);
            boolean isLeaf = pathObject.isLeaf();
            boolean found = false;
            // Children of each destination node are kept in ascending label order, so the scan
            // stops at the first child whose label is not below pathLabel. With children "A" and
            // "C", label "B" passes "A" and is inserted at index 1 before "C"; label "C" reuses
            // the existing node; label "D" matches nothing and is appended.
            for (int j = 0, childCount = dst.getChildCount(parent);
            !found && j < childCount; j++) {
                Object child = dst.getChild(parent, j);
                // String.compareTo is case-sensitive by UTF-16 code unit, so "Zeta" sorts before
                // "alpha"; a DefaultMutableTreeNode's toString is its user object's string.
                int comparison = pathLabel.compareTo(child.toString());
                if (comparison < 0) {
                    found = true;
                    DefaultMutableTreeNode newParent;
                    // New nodes share the source node's user object instead of copying it.
                    if (isLeaf) {
                        newParent = new DefaultMutableTreeNode(pathObject.getUserObject());
                    } else {
                        newParent = new DefaultMutableBranch(pathObject.getUserObject());
                    }
                    LOG.debug("inserting " + pathLabel);
                    dst.insertNodeInto(newParent, parent, j);
                    parent = newParent;
                } else if (comparison == 0) {
                    parent = (DefaultMutableTreeNode)child;
                    found = true;
                }
            }
            // No child sorts after the label, so appending at the end keeps the order.
            if (!found) {
                DefaultMutableTreeNode newParent;
                if (isLeaf) {
                    newParent = new DefaultMutableTreeNode(pathObject.getUserObject());
                } else {
                    newParent = new DefaultMutableBranch(pathObject.getUserObject());
                }
                LOG.debug("adding " + pathLabel);
                dst.insertNodeInto(newParent, parent, dst.getChildCount(parent));
                parent = newParent;
            }
            // parent now points at the matched or new node, so the next level is searched beneath
            // it.
            returnPath.add(parent);
        }
        return new TreePath(returnPath.toArray());
    }

    protected void enableButtons() {
        addButton.setEnabled(srcTree.getSelectionCount() > 0);
        removeButton.setEnabled(dstTree.getSelectionCount() > 0);
    }

    private javax.swing.JButton addButton;
    private javax.swing.JPanel buttonsPanel;
    private javax.swing.JScrollPane dstScrollPane;
    private javax.swing.JTree dstTree;
    private javax.swing.JButton removeButton;
    private javax.swing.JScrollPane srcScrollPane;
    private javax.swing.JTree srcTree;

}
