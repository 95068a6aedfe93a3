/*
 * Builds one shared DefaultTreeCellRenderer when the class loads, replacing its open, closed and
 * leaf icons with images loaded through IconFactory. It hands that single renderer to callers.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import org.apache.commons.logging.Log;

public class URLTreeCellRenderer {
    private static Log LOG = Factory.getJCLog(URLTreeCellRenderer.class);

    private static Icon DEFAULT_OPEN_ICON = getImageIcon("resources/TreeOpen.gif");
    private static Icon DEFAULT_CLOSED_ICON = getImageIcon("resources/TreeClosed.gif");
    private static Icon DEFAULT_LEAF_ICON = getImageIcon("resources/TreeLeaf.gif");

    /**
     * The static block below sets each icon only when its image loaded, so a missing resource
     * keeps the renderer's built-in icon.
     */
    private static DefaultTreeCellRenderer urlTreeCellRenderer = new DefaultTreeCellRenderer();

    static {
        if (DEFAULT_OPEN_ICON != null) {
            urlTreeCellRenderer.setOpenIcon(DEFAULT_OPEN_ICON);
        }
        if (DEFAULT_CLOSED_ICON != null) {
            urlTreeCellRenderer.setClosedIcon(DEFAULT_CLOSED_ICON);
        }
        if (DEFAULT_LEAF_ICON != null) {
            urlTreeCellRenderer.setLeafIcon(DEFAULT_LEAF_ICON);
        }
    }

    public static Icon getDefaultURLTreeOpenIcon() {
        return urlTreeCellRenderer.getOpenIcon();
    }

    protected static Icon getImageIcon(String resourceName) {
        return IconFactory.getResourceIcon(resourceName);
    }

    /**
     * Every caller gets the same instance, so all trees using it share its icons.
     */
    public static TreeCellRenderer getURLTreeCellRenderer() {
        return urlTreeCellRenderer;
    }
}
