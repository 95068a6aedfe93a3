package com.bellelor.swing.tree;

import com.bellelor.swing.Busy;
import com.bellelor.swing.OverlayIcon;
import com.bellelor.swing.WaitIcon;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer which indicates when an object is busy.  The object MUST
 * implement the <code>com.bellelor.swing.Busy</code> interface to be indicated
 * to be busy
 * <P>
 * For components which are to be interacted with, use the <CODE>setForeground()</CODE>
 * method to set the icon to indicate that the item is busy.
 *
 * @see com.bellelor.swing.Busy
 *
 */
public class BusyTreeCellRenderer extends DefaultTreeCellRenderer {
    /**
     * The wait icon is fixed in front; only the background changes from cell to cell.
     */
    public BusyTreeCellRenderer() {
        busyOverlayIcon.setForeground(WaitIcon.getWaitIcon());
    }

    /**
     * @return a reference to <CODE>this</CODE> component
     */
    public Component getTreeCellRendererComponent(JTree jTree,
                                                  Object obj,
                                                  boolean param,
                                                  boolean param2,
                                                  boolean param3,
                                                  int param4,
                                                  boolean param5) {
        super.getTreeCellRendererComponent(jTree, obj, param, param2,
                param3, param4, param5);

        // Only Busy values are marked; all others render exactly as the superclass does.
        if (obj instanceof Busy) {
            Busy b = (Busy) obj;

            if (b.isBusy()) {
                // The icon the superclass chose (leaf, open or closed) goes behind the wait icon.
                busyOverlayIcon.setBackground(getIcon());

                // One overlay is shared by all cells; its background is reset for each busy cell
                // just before it is painted.
                setIcon(busyOverlayIcon);
            }
        }

        return this;
    }

    private OverlayIcon busyOverlayIcon = new OverlayIcon();

}
