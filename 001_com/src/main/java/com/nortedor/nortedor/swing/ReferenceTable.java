package com.nortedor.nortedor.swing;

import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.StorageException;
import com.nortedor.swing.TableView;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This class displays the references for a Metadata object
 * in a table. It subclasses TableView 
 * to take advantage of column customizations.
 */

public class ReferenceTable extends TableView {
	
	protected ReferenceTableModel references;
	
	public ReferenceTable(ReferenceTableModel model) {
		super(model);
		references = model;
	}
	
	/**
	 * Width in pixels of an 'M' in the font the column's renderer uses, as a per-character unit
	 * for sizing. The renderer is asked for a component with a null value at row 0 only to read
	 * its font. With no renderer or no font it falls back to 10.
	 */
	protected int getColumnMWidth(TableColumn col) {
		Font font = null;
		
		TableCellRenderer renderer = col.getCellRenderer();
		if (renderer == null) 
			renderer = this.
					getDefaultRenderer(
						this.getColumnClass(
							this.convertColumnIndexToView(
								col.getModelIndex())));
		
		if (renderer != null) {
			Component comp = renderer.getTableCellRendererComponent(this,
				null, false, false, 0, col.getModelIndex());
				font = comp.getFont();
		}
		if (font != null) {
			FontMetrics metrics = this.getFontMetrics(font);
			return metrics.charWidth('M');
		} else 
			return 10; // fall back just in case...
	}	
	
	public void adjustColumnModel() {
		TableColumnModel model = this.getColumnModel();
		setColumnsAttributes(model);
	}
	
	/**
	 * Each column is sized in its own try block, so a missing column (getColumn throws on an
	 * unknown name) skips only that column. The widths use M units plus cell padding: with M = 10
	 * and padding p, Size may grow to at least 70 + p and Status is capped at 40 + p.
	 */
	protected void setColumnsAttributes(TableColumnModel columns) {
		try {
			setColumnPreferredWidth(this, "Code", "E", 0);
			TableColumn col = this.getColumn("Code");	
			// Code is pinned at its preferred width, which is sized for the prototype "E".
			col.setMaxWidth(col.getPreferredWidth());
		} catch (Exception ex) { 
			System.err.println(ex);
		}
		try {
			setColumnPreferredWidth(this, "Size", new Integer(getSizeColumnPreferredWidthPrototype()), 0);
			TableColumn col = columns.getColumn(columns.getColumnIndex("Size"));
			int width = getColumnMWidth(col) * 7 + getCellPadding(this, "Size");
			col.setMaxWidth(
				Math.max(col.getPreferredWidth(), width));
		} catch (Exception ex) { 
			System.err.println(ex);
		}
		try {
			TableColumn col = columns.getColumn(columns.getColumnIndex("Status"));
			int width = getColumnMWidth(col) * 4 + getCellPadding(this, "Status");
			col.setMaxWidth(width);
			col.sizeWidthToFit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Prototype text that sets the Size column's preferred width. Changing it affects only later
	 * calls to setColumnsAttributes.
	 */
	String sizeColumnPreferredWidthPrototype = "999999";
	
	public String getSizeColumnPreferredWidthPrototype() {return sizeColumnPreferredWidthPrototype;}
	public void setSizeColumnPreferredWidthPrototype(String v) {sizeColumnPreferredWidthPrototype = v;}
	
	/**
	 * Called during the setting of the model.
	 */
	
	public TableColumnModel createDefaultColumnModel() {
		TableColumnModel returns = super.createDefaultColumnModel();
			// You may look here to see if you can 
			// change the list of available columns displayed.
		return returns;
	}

	/**
	 * Overridden to verify the model type.
	 * @param newModel	The TableModel to be bound to this view.
	 */

	public void setModel(TableModel newModel) {
		// Any failure here, including a ClassCastException for a model of another type, is
		// reported as IllegalArgumentException.
		try {
			setReferenceModel((ReferenceTableModel)newModel);
		} catch (Exception ex) {
			throw new IllegalArgumentException("ReferenceTableModel expected");
		}
	}

	/**
	 * Binds the typed model to this view.
	 * @param newModel	The typed TableModel to be bound to this view.
	 */

	public void setReferenceModel(ReferenceTableModel newModel) {
		// The superclass binds the model first, so references still holds the old model while that
		// call runs.
		super.setModel(newModel);
		this.references = newModel;
	}
	
	public void setMetadata(Metadata metadata) throws StorageException {
		references.setMetadata(metadata);
	}
	
	public void setFilter(ReferencedMetadataSelector filter) {
		references.setFilter(filter);
	}
	
	public ReferenceTableModel getReferenceTableModel() {
		return references;
	}
	
}
