package com.bellelor.swing.dnd;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A TransferHandler that shows an image of what is dragged, where the platform supports drag
 * images. Subclasses supply the image with {@link #getIcon} and place it with
 * {@link #getDragImageOffset}.
 */
public class DragImageTransferHandler extends TransferHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        Icon icon = getIcon(comp, e, createTransferable(comp));
        if (icon != null) {
            setDragImage(toImage(icon));
            setDragImageOffset(getDragImageOffset(comp, e, icon));
        } else {
            setDragImage(null);
        }
        super.exportAsDrag(comp, e, action);
    }

    /**
     * The image to drag.
     *
     * @param c The drag source.
     * @param e The event that started the drag.
     * @param t What is dragged.
     * @return The image, or null for none, which is the default.
     */
    protected Icon getIcon(JComponent c, InputEvent e, Transferable t) {
        return null;
    }

    /**
     * Where the image sits relative to the pointer.
     *
     * @return By default the offset that centres the image on the pointer.
     */
    protected Point getDragImageOffset(JComponent c, InputEvent e, Icon icon) {
        return new Point(-icon.getIconWidth() / 2, -icon.getIconHeight() / 2);
    }

    private Image toImage(Icon icon) {
        if (icon instanceof ImageIcon) {
            return ((ImageIcon) icon).getImage();
        }
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()),
                Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        icon.paintIcon(null, graphics, 0, 0);
        graphics.dispose();
        return image;
    }
}
