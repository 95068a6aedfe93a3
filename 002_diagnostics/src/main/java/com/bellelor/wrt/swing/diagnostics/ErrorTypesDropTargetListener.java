/*
 * Handles drops of error descriptions onto the entries of a JList whose items are
 * ErrorCategoryTableModel instances, and outlines the row under the pointer while dragging. The
 * outlined row index is kept as a client property on the list itself, so hintOn and hintOff can
 * erase the previous outline without state in the listener. dragEnter and dragOver draw or move
 * the outline; dragExit and drop erase it. On drop the description is added to the model under the
 * pointer, unless that model is currently selected, and on a move it is removed from every
 * selected model.
 */
package com.bellelor.wrt.swing.diagnostics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draging a error and dropping it on another ErrorCategoryTableModel entry.
 */
public class ErrorTypesDropTargetListener extends DropTargetAdapter {

    /**
     * Reports success through dropComplete(true) only when the text was read and added to an
     * unselected model; every other path reports false.
     */
    public void drop(DropTargetDropEvent dtde) {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("drop " + dtde);
        }


        JList targetList = getTargetList(dtde);
        // The outline is erased before the transfer is read, so it does not stay on screen
        // whichever path follows; with a null list getCurrentIndex yields -1 and this does
        // nothing.
        hintOff(targetList);

        try {

            String desc;

            // The SourceError flavor is tested first, so a transferable offering both flavors
            // contributes the error's message rather than its string form.
            if (dtde.isDataFlavorSupported(SourceError.DATA_FLAVOR)) {
                SourceError sourceError = (SourceError) dtde.getTransferable().getTransferData(SourceError.DATA_FLAVOR);
                desc = sourceError.getMessage();
            } else if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                desc = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
            } else {
                logger.fine("drop rejected no string flavor " + dtde.getCurrentDataFlavorsAsList());
                dtde.dropComplete(false);
                return;
            }

            ErrorCategoryTableModel target = getTargetErrorCategoryTableModel(dtde);

            if (target != null && targetList != null) {

                // Dropping onto a model that is among the list's selected values is rejected,
                // since the selection is where the dragged description comes from.
                boolean isTargetSelected = isTargetSelected(targetList, target);

                if (!isTargetSelected) {
                    target.addShowDescription(desc);

                    // This tests the actions the source offers, not the chosen drop action; the
                    // target cannot be among the selected models here, so the description just
                    // added is kept.
                    if ((dtde.getSourceActions() & DnDConstants.ACTION_MOVE) == DnDConstants.ACTION_MOVE) {
                        removeFromSelected(targetList, desc);
                    }

                    dtde.dropComplete(true);
                } else {
                    logger.fine("Cannot drop onto same model");
                    dtde.dropComplete(false);
                }
            } else {
                dtde.dropComplete(false);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "drop(" + dtde + ") failed", ex);
            dtde.dropComplete(false);
        }

    }

    public void dragOver(DropTargetDragEvent dtde) {
        super.dragOver(dtde);
        updateDragHint(dtde);
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("enter point" + dtde.getLocation() + " of " + dtde.getDropTargetContext().getComponent());
        }
        super.dragEnter(dtde);
        updateDragHint(dtde);
    }

    /**
     * Outlines the row under the pointer unless it is the selected row, where the outline is
     * erased instead. For example, with row 2 selected, hovering row 5 outlines 5, and moving back
     * to row 2 erases it. An index of -1 from locationToIndex only erases.
     */
    protected void updateDragHint(DropTargetDragEvent dtde) {
        JList targetList = getTargetList(dtde);
        if (targetList != null) {
            int index = targetList.locationToIndex(dtde.getLocation());
            if (index != targetList.getSelectedIndex()) {
                hintOn(targetList, index);
            } else {
                hintOff(targetList);
            }
        }
    }

    public void dragExit(DropTargetEvent dte) {
        hintOff(getTargetList(dte));
    }

    /**
     * Key under which each list stores its own outlined row, so one listener can serve several
     * lists.
     */
    private static final String CLIENT_PROPERTY = ErrorTypesDropTargetListener.class.getName() + ".index";

    /**
     * -1 clears the property so getCurrentIndex falls back to -1.
     */
    protected void setCurrentIndex(JList list, int index) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("setCurrentIndex(" + list + " , " + index + ")");
        }
        if (index != -1) {
            list.putClientProperty(CLIENT_PROPERTY, new Integer(index));
        } else {
            list.putClientProperty(CLIENT_PROPERTY, null);
        }
    }

    /**
     * Returns -1 when nothing is stored or the read fails, including for a null list, whose
     * NullPointerException is caught here.
     */
    protected int getCurrentIndex(JList list) {
        int returns = -1;
        try {
            Object prop = list.getClientProperty(CLIENT_PROPERTY);
            if (prop != null) {
                returns = ((Integer) prop).intValue();
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("getCurrentIndex(" + list + ") " + CLIENT_PROPERTY + "=" + prop);
            }
        } catch (Throwable ignored) {
            logger.log(Level.FINE, "Cannot get current index", ignored);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("getCurrentIndex(" + list + ")=" + returns);
        }
        return returns;
    }

    /**
     * Redraws only when the row changes: the old outline is erased first, then the new one is
     * drawn and recorded, unless the index is -1.
     */
    protected void hintOn(JList targetList, int index) {
        int oldIndex = getCurrentIndex(targetList);
        if (index != oldIndex) {
            hintOff(targetList);
            if (index != -1) {
                dragHint(targetList, index, true);
                setCurrentIndex(targetList, index);
            }
        }
    }

    /**
     * Repaints the last outlined row normally and forgets it.
     */
    private void hintOff(JList targetList) {
        int lastEnteredIndex = getCurrentIndex(targetList);
        if (lastEnteredIndex != -1) {
            dragHint(targetList, lastEnteredIndex, false);
            setCurrentIndex(targetList, -1);
        }
    }

    /**
     * Paints straight onto the list's Graphics instead of requesting a repaint. The renderer
     * component is sized to the full list width at the row's location and validated. On, a
     * rectangle inset by one pixel is drawn in the renderer's foreground color; off, the cell is
     * repainted through the renderer to cover it. The selected flag is passed so the restored cell
     * matches its selection state.
     */
    protected void dragHint(JList targetList, int index, boolean isOn) {
        if (index >= 0 && targetList != null) {
            Object target = targetList.getModel().getElementAt(index);
            if (target != null) {
                ListCellRenderer renderer = (ListCellRenderer) targetList.getCellRenderer();
                Component comp = renderer.getListCellRendererComponent(targetList, target, index, index == targetList.getSelectedIndex(), false);

                Point topLeft = targetList.indexToLocation(index);
                Dimension size = comp.getPreferredSize();
                size.width = targetList.getWidth();

                comp.setBounds(topLeft.x, topLeft.y, size.width, size.height);
                comp.validate();

                Graphics graphics = targetList.getGraphics().create(topLeft.x, topLeft.y, size.width, size.height);
                graphics.setColor(comp.getForeground());
                if (isOn) {
                    graphics.drawRect(1, 1, size.width - 2, size.height - 2);
                } else {
                    comp.paint(graphics);
                }
                graphics.dispose();
            }
        }
    }

    /**
     * Null when the drop target component is not a JList.
     */
    protected JList getTargetList(DropTargetEvent dtde) {
        Component comp = dtde.getDropTargetContext().getComponent();
        if (comp instanceof JList) {
            return (JList) comp;
        }
        return null;
    }

    /**
     * The list item under the drop point, or null when the point is over no row or the item is not
     * an ErrorCategoryTableModel.
     */
    protected ErrorCategoryTableModel getTargetErrorCategoryTableModel(DropTargetDropEvent dtde) {
        Component comp = dtde.getDropTargetContext().getComponent();
        if (comp instanceof JList) {
            JList list = (JList) comp;
            int index = list.locationToIndex(dtde.getLocation());
            if (index != -1) {
                Object item = list.getModel().getElementAt(index);
                if (item instanceof ErrorCategoryTableModel) {
                    return (ErrorCategoryTableModel) item;
                }
            }
        }
        return null;
    }

    private void removeFromSelected(JList targetList, String desc) {
        Object[] selected = targetList.getSelectedValues();
        for (int selectedIndex = 0; selected != null && selectedIndex < selected.length; selectedIndex++) {
            Object o = selected[selectedIndex];
            if (o instanceof ErrorCategoryTableModel) {
                ((ErrorCategoryTableModel) o).removeShowDescription(desc);
            }
        }
    }

    /**
     * Membership is tested with equals, not identity.
     */
    private boolean isTargetSelected(JList targetList, ErrorCategoryTableModel target) {
        Object[] selected = targetList.getSelectedValues();
        for (int selectedIndex = 0; selected != null && selectedIndex < selected.length; selectedIndex++) {
            if (target.equals(selected[selectedIndex])) {
                return true;
            }
        }
        return false;
    }

    private Logger logger = Logger.getLogger(ErrorTypesDropTargetListener.class.getName());

}
