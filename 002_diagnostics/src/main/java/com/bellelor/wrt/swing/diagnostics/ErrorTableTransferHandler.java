/*
 * Lets an entry be dragged out of the error table: createTransferable wraps the selected row's
 * SourceError in an ErrorTransferable, while getIcon and getDragImageOffset paint the selected
 * cell into a half-transparent image and place it under the mouse. The table is expected to use an
 * ErrorTableTreeModel, and the transferable offers either the error object or its text.
 */
package com.bellelor.wrt.swing.diagnostics;

import com.bellelor.swing.dnd.DragImageTransferHandler;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A TransferHandler for the error table. It lets the selected
 * error be dragged, showing the rendered cell as drag image.
 */

public class ErrorTableTransferHandler extends DragImageTransferHandler
{
  private static final long serialVersionUID = 1L;

  public int getSourceActions(JComponent c)
  {
    return COPY|MOVE;
  }

  /**
   * Renders the selected row's summary cell for a summary row, or its description cell otherwise,
   * through the table's own renderer as selected and focused. With no selection the result is
   * null, and any failure, such as a model that is not an ErrorTableTreeModel, is logged at INFO
   * and also yields null.
   */
  protected Icon getIcon(JComponent comp, InputEvent e, Transferable transferable) 
  {
    try
    {
      Icon icon = null;
      JTable table = (JTable)comp;
      int row = table.getSelectedRow();
      if (row >= 0)
      {
        ErrorTableTreeModel model = (ErrorTableTreeModel)table.getModel();
        int modelColumn = model.isSummaryRow(row) ? 
        		ErrorTableTreeModel.COLUMN_INDEX_SUMMARY : ErrorTableTreeModel.COLUMN_INDEX_DESCRIPTION;
        int viewColumn = table.convertColumnIndexToView(modelColumn);
        TableCellRenderer renderer = 
          table.getCellRenderer(row, viewColumn);
        Component comp2 = 
          renderer.getTableCellRendererComponent
            (table, model.getValueAt(row, modelColumn),
             true, true, row, viewColumn);
        Rectangle r = table.getCellRect(row, viewColumn, false);
        // Sizes the renderer component to the cell so that it paints over the whole image, which
        // is created with the same width and height.
        comp2.setBounds(0,0, r.width, r.height);
        
        BufferedImage image = 
          new BufferedImage(r.width, r.height, 
                            BufferedImage.TYPE_4BYTE_ABGR);

        Graphics2D graphics = 
          GraphicsEnvironment
          .getLocalGraphicsEnvironment()
          .createGraphics(image);
        // SRC with alpha 0.5 replaces each pixel with the painted pixel at half opacity, so the
        // drag image comes out semi-transparent.
        graphics.setComposite(AlphaComposite.getInstance
                (AlphaComposite.SRC, 0.5f));
        graphics.setClip(0,0,r.width, r.height);
        comp2.paint(graphics);
        icon = new ImageIcon(image);
      }
      return icon;
    }
    catch (Throwable t)
    {
      logger.log(Level.INFO, "Drag Icon creation failed", t);
    }
    return null;
  }

  /**
   * Measures the description cell even for summary rows and returns its top-left corner relative
   * to the mouse point. For example, a cell at (40,20) and a press at (55,28) give (-15,-8). The
   * input event must be a MouseEvent.
   */
  protected Point getDragImageOffset
    (JComponent c, InputEvent inputEvent, Icon icon)
  {
    JTable table = (JTable)c;
    int row = table.getSelectedRow();
    if (row >= 0)
    {
      ErrorTableTreeModel model = (ErrorTableTreeModel)table.getModel();
      int modelColumn = ErrorTableTreeModel.COLUMN_INDEX_DESCRIPTION;
      int viewColumn = table.convertColumnIndexToView(modelColumn);
      TableCellRenderer renderer = 
        table.getCellRenderer(row, viewColumn);

      renderer.getTableCellRendererComponent
        (table, model.getValueAt(row, modelColumn),
         true, true, row, viewColumn);
      Rectangle r = table.getCellRect(row, viewColumn, false);
      int x = ((MouseEvent)inputEvent).getX();
      int y = ((MouseEvent)inputEvent).getY();
      return new Point(r.x-x, r.y-y);
    }
    return super.getDragImageOffset(c, inputEvent, icon);
  }

  /**
   * Only a selected row of a SourceErrorModel that has a non-null error yields an
   * ErrorTransferable; every other case goes to the base handler.
   */
  protected Transferable createTransferable(JComponent c) 
  {
    if (c != null && c instanceof JTable) 
    {
      JTable table = (JTable)c;
      int row = table.getSelectedRow();
      TableModel model = table.getModel();
      if (row != -1 && model instanceof SourceErrorModel)
      {
        SourceErrorModel errorModel = (SourceErrorModel)model;
        SourceError error = errorModel.getError(row);
        if (error != null)
          return new ErrorTransferable(error); 
      }
    }
    return super.createTransferable(c);
  }
  
  /**
   * Listed in order of preference: the SourceError flavor first, then the two text flavors.
   */
  private static final DataFlavor[] FLAVORS = 
  	{ SourceError.DATA_FLAVOR, DataFlavor.stringFlavor,
  		DataFlavor.getTextPlainUnicodeFlavor() };
  
  public class ErrorTransferable implements Transferable
  {
  	protected SourceError data;
  	
  	public ErrorTransferable(SourceError data) { 
  		super();
  		this.data = data; 
  	}
  	
  	public DataFlavor[] getTransferDataFlavors()
  	{
  		return ErrorTableTransferHandler.FLAVORS;
  	}
  	
    public boolean isDataFlavorSupported(DataFlavor flavor) {
    	for (int flavorIndex = 0; flavorIndex < FLAVORS.length; flavorIndex++)
    		if (flavor.equals(FLAVORS[flavorIndex]))
    			return true;
    	return false;
    }
    
    /**
     * The SourceError flavor returns the error object itself. Any text flavor, including text
     * types beyond the two listed, returns its toString, or an empty string when no error is held.
     * Anything else throws UnsupportedFlavorException.
     */
    public Object getTransferData(DataFlavor flavor) 
    	throws UnsupportedFlavorException, IOException 
    {
      if (logger.isLoggable(Level.FINE))
      logger.fine("getting data type "  + flavor.getHumanPresentableName());
      if (SourceError.DATA_FLAVOR.equals(flavor))
      	return data;
      if (flavor != null && flavor.isFlavorTextType())
      	return (data != null ? data.toString() : "");
      throw new UnsupportedFlavorException(flavor);
    }
  }
  
  private static Logger logger =
  	Logger.getLogger(ErrorTableTransferHandler.class.getName());
    

  
}
