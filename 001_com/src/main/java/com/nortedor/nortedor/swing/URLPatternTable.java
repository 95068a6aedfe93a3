/*
 * Shows URL patterns in a table and sizes and renders its columns from the indices the model
 * reports, where -1 means the column is absent and is skipped. The model constructor configures
 * the port, protocol and host columns through initColumnModel. The Nortedor constructor then calls
 * setNortedor to give the action column a renderer mapped through the action dictionary.
 * setNortedor can also be called again later on its own.
 */
package com.nortedor.nortedor.swing;

import com.bellelor.swing.table.DictionaryMapper;
import com.nortedor.nortedor.Nortedor;

import java.awt.Component;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class URLPatternTable extends JTable {
    public URLPatternTable() {
	this(new URLPatternTableModel());
    }

    public URLPatternTable(URLPatternTableModel model) {
	super(model);
	super.createDefaultColumnModel();
	initColumnModel(getColumnModel(), model);
    }

    public URLPatternTable(Nortedor nortedor,
		    URLPatternTableModel model) {
	this(model);
	setNortedor(nortedor);
    }

    /**
     * One mapper is kept for the table's lifetime, and each setNortedor call swaps in a new
     * dictionary instead of making a new mapper.
     */
    private DictionaryMapper actionMapper = new DictionaryMapper();

    public void setNortedor(Nortedor nortedor) {
	try {
	    // Without an nortedor, the action column keeps its default renderer.
	    if(null == nortedor)
		return;

	    // A model that is not a URLPatternTableModel throws here, and the catch below prints the
	    // trace and leaves the column as it was.
	    int columnIndex = ((URLPatternTableModel)getModel()).
		    getActionColumnIndex();

	    if(columnIndex > -1) {
		TableColumn column = columnModel.getColumn(columnIndex);
		Dictionary dict = nortedor.getActionDictionary();
		actionMapper.setDictionary(dict);
		TableCellRenderer actionCell =
			new MappedTableCellRenderer(actionMapper);
		column.setCellRenderer(actionCell);

		// The action column is fixed to its widest rendered key plus padding. For example, keys
		// measuring 40 and 55 pixels give min, max and preferred widths of 61.
		int pWidth = 0;
		Enumeration values = nortedor.getActionDictionary().keys();
		while(values.hasMoreElements()) {
		    Object value = values.nextElement();
		    Component cell = actionCell.getTableCellRendererComponent(
				    this, value, true, true, 1, 0);
		    pWidth = Math.max(pWidth,
				    cell.getPreferredSize().width);
		}
		column.setMinWidth(pWidth + PADDING_WIDTH);
		column.setMaxWidth(pWidth + PADDING_WIDTH);
		column.setPreferredWidth(pWidth + PADDING_WIDTH);
	    }
	}
	catch(ClassCastException cce) {
	    cce.printStackTrace();
	}
    }

    public void initColumnModel(TableColumnModel columnModel,
		    URLPatternTableModel tableModel) {
	// With auto-creation off, a structure change in the model does not rebuild the columns, so the
	// renderers and widths set here are kept.
	setAutoCreateColumnsFromModel(false);
	columnModel.setColumnSelectionAllowed(false);

	int columnIndex = tableModel.getPortColumnIndex();
	if(columnIndex > -1) {
	    TableColumn column = columnModel.getColumn(columnIndex);
	    column.sizeWidthToFit();

	    PortMapper pm = new PortMapper();
	    TableCellRenderer renderer = new MappedTableCellRenderer(pm);
	    column.setCellRenderer(renderer);
	    StringBuffer ms = new StringBuffer();

	    // The port column is sized from a run of 'M's as long as the mapper's longest value. A max
	    // length of 5 measures "MMMMM".
	    for(int mc = 0; mc < pm.getMaxLength(); mc++) {
		ms.append('M');
	    }

	    Component cell =
		    renderer.getTableCellRendererComponent(this, ms,
		    true, true, 1, 0);

	    // The max width never drops below the column's existing minimum, and the preferred width
	    // is then pinned to it.
	    column.setMaxWidth(Math.max(column.getMinWidth(),
		    cell.getPreferredSize().width + PADDING_WIDTH));
	    column.setPreferredWidth(column.getMaxWidth());
	}

	columnIndex = tableModel.getProtocolColumnIndex();
	if(columnIndex > -1) {
	    TableColumn column = columnModel.getColumn(columnIndex);
	    column.sizeWidthToFit();
	    // The protocol column cannot grow past the width sizeWidthToFit gave it.
	    column.setMaxWidth(column.getWidth());
	}

	columnIndex = tableModel.getHostColumnIndex();
	if(columnIndex > -1) {
	    TableColumn column = columnModel.getColumn(columnIndex);
	    TableCellRenderer renderer = getCellRenderer(1, columnIndex);

	    // The short prototype sets the minimum host width, and the longer one sets the preferred
	    // width, which is kept at or above that minimum.
	    Component cell = renderer.getTableCellRendererComponent(this,
		getHostMinWidthPrototype(), true, true, 1, 0);

	    // need if stmt to check no user-specified min/max dimension
	    column.setMinWidth(Math.max(column.getMinWidth(),
		    cell.getPreferredSize().width + PADDING_WIDTH));

	    cell = renderer.getTableCellRendererComponent(this,
		getHostPreferredWidthPrototype(), true, true, 1, 0);

	    column.setPreferredWidth(Math.max(column.getMinWidth(),
		    cell.getPreferredSize().width + PADDING_WIDTH));
	    column.setHeaderValue("Server Name");
	}
    }

    /**
     * Both prototypes are read only inside initColumnModel, so changing them after construction
     * has no effect unless that method runs again.
     */
    private String hostMinWidthPrototype = "WWW.MMMMM.COM";

    public String getHostMinWidthPrototype() {
	return hostMinWidthPrototype;
    }

    public void setHostMinWidthPrototype(String v) {
	hostMinWidthPrototype = v;
    }

    private String hostPreferredWidthPrototype = "WWW.MMMMMMMMMMM.COM";

    public String getHostPreferredWidthPrototype() {
	return hostPreferredWidthPrototype;
    }

    public void setHostPreferredWidthPrototype(String v) {
	hostPreferredWidthPrototype = v;
    }

    /**
     * This field is already set when the constructor body calls initColumnModel. Changing it later
     * affects only subsequent setNortedor calls.
     */
    protected int PADDING_WIDTH = 6;
}
