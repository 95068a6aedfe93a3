package com.nortedor.swing;

import com.bellelor.log.Factory;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;

/** Table view class with enhanced mapping to model to simplify column manipulations
 */
public class TableView
extends JTable
{
	/** Local reference to the class logger
	 * @see Factory#getJCLog(Class)
	 * @see #warn(String, Exception)
	 */
	private final static Log LOG = Factory.getJCLog(TableView.class);

	/**  Construct this GUI bean
	 */
	public TableView()
	{
		super();
	}

	/** Construct a caller specified model
	 * @param model The requested data model
	 */
	public TableView(TableModel model)
	{
		super(model);
	}

	/** Called by JTable code to set the created columns to view. Uses
	 * {@link #setColumnIdentifiersFromModel(JTable)} to associate the model column names
	 * with {@link TableColumn#setIdentifier(java.lang.Object)}
	 * @see JTable#createDefaultColumnsFromModel()
	 * @see #setColumnIdentifiersFromModel(JTable)
	 */
	public void createDefaultColumnsFromModel()
	{
		// JTable calls this when it builds columns for a new model or a structure change, so the
		// identifiers are set again each time.
		super.createDefaultColumnsFromModel();

		// Name the columns after the model column names
		this.setColumnIdentifiersFromModel(this);
	}

	/** Remove the column with the given identifier from this view, if present
	 * @param identity The "key identifier" for the column (such as name string or internal accessor)
	 * @see #getColumn(Object)
	 * @see TableView#removeColumn(TableColumn)
	 */
	public void removeColumnById(Object identity)
	{
		TableColumn column = this.getColumn(identity);
		if (null != column)
		{
			this.removeColumn(column);
		}
	}

	/** Internal API to associate this view column names with the column header
	 * @param view The requested view
	 * @see TableColumn#setIdentifier(java.lang.Object)
	 */
	public static void setColumnIdentifiersFromModel(
	JTable view)
	{
		TableModel data = view.getModel();
		if (null == data)
		{
			// No model to take the names from
			return;
		}

		TableColumnModel columns = view.getColumnModel();
		setColumnIdentifiersFromModel(data, columns);
	}

	/** Internal API to get one column from a table and remove it
	 * @param table The requested table
	 * @param identity The column set identify which column to remove
	 * @see #getColumn(Object)
	 * @see TableView#removeColumn(TableColumn)
	 */
	public static void removeColumnById(JTable table, Object identity)
	{
        TableColumn column = table.getColumn(identity);
        if (null != column)
        {
        	table.removeColumn(column);
        }
	}

	/** Associate the given set of columns with the specified model column names
	 * @param data The requested table model
	 * @param columns The columns expected to associate with the provided data model names
	 * @see TableColumn#setIdentifier(java.lang.Object)
	 */
	public static void setColumnIdentifiersFromModel(
		TableModel data,
		TableColumnModel columns)
	{
		// Model column i is matched to column-model entry i. Both must be in model order, with at
		// least as many column-model entries, as they are right after default column creation.
		// Duplicate names give duplicate identifiers, and a lookup by name finds the first.
		for (int columnIndex = 0; columnIndex < data.getColumnCount(); columnIndex++)
		{
			String name = data.getColumnName(columnIndex);
			TableColumn column = columns.getColumn(columnIndex);

			column.setIdentifier(name);
		}
	}

	/** Use the specified table to get the column and it's header renderer. If one exists then use it.
	 * @param view The <code>JTable</code> to obtain the specified column information
	 * @param identity The column set identify which column to retrieve
	 * @return The header renderer component, if any. <code>null</code> if failure or none present
	 * @see JTable#getTableHeader()
	 * @see JTableHeader#getColumnModel()
	 * @see #getDefaultHeaderRendererComponent(JTable, Object, boolean, boolean)
	 */
	public static Component getHeaderRendererComponent(JTable view, Object identity)
	{
		// Measures the header as selected and focused.
		return getHeaderRendererComponent(view, identity, true, true);
	}

	/** Use the specified table to get the column and it's header renderer. If one exists then use it.
	 * @param view The <code>JTable</code> to obtain the specified column information
	 * @param identity The column set identify which column to retrieve
	 * @param isSelected Is the representing cell selected in viewer
	 * @param hasFocus Does the cell currently has focus in viewer
	 * @return The header renderer component, if any. <code>null</code> if failure or none present
	 * @see Component
	 * @see JTable#getTableHeader()
	 * @see JTableHeader#getColumnModel()
	 * @see #getDefaultHeaderRendererComponent(JTable, Object, boolean, boolean)
	 */
	public static Component getHeaderRendererComponent(
	JTable view, 
	Object identity, 
	boolean isSelected, 
	boolean hasFocus)
	{
		try
		{
			// Get the column specified by the identity (can be a text name)
            TableColumnModel model = view.getTableHeader().getColumnModel();
            // An unknown identity makes getColumnIndex throw, and the catch below turns that into
            // a null result.
            TableColumn column = model.getColumn(model.getColumnIndex(identity));

			if (null == column) return null;

            // Columns created by JTable have no header renderer of their own, so the fallback
            // through the header default is the usual path.
            TableCellRenderer renderer = column.getHeaderRenderer();
			if (null == renderer)
			{
				// No header renderer for table group or column
				if (LOG.isTraceEnabled())
				{
					LOG.trace("getHeaderRendererComponent no header renderer for " + view + "[" + identity + "]");
				}

				// Proceed to get the default at table header and use it
				return getDefaultHeaderRendererComponent(view, identity, isSelected, hasFocus);
			}

			if (null == renderer)
			{
				return null;
			}

			// The renderer exists
			if (LOG.isTraceEnabled())
			{
				LOG.trace("getHeaderRendererComponent header renderer for " + view + "[" + identity + "]=" + column.getHeaderValue());
			}
			// Row -1 stands for the header cell.
			return renderer.getTableCellRendererComponent(view, column.getHeaderValue(), isSelected, hasFocus, -1, column.getModelIndex());
		}
		catch(Exception ex)
		{
		}

		return null;
	}

	
	/** Obtain the cell component used to render the column only the most generic settings set
	 * we return the appropriate cell renderer for this row and column (or default)
	 * @param view The <code>JTable</code> to obtain the specified column information
	 * @param identity The column set identify which column to retrieve
	 * @param value The value object to be provided to the cell renderer
	 * @return The cell renderer component, if any. <code>null</code> if failure or none present
	 * @see #getCellRendererComponent(JTable, Object, Object, int, boolean, boolean)
	 */
	public static Component getCellRendererComponent(JTable view, Object identity, Object value)
	{
		// Measures the cell as row 0, selected and focused.
		return getCellRendererComponent(view, identity, value, 0, true, true);
	}

	/** Obtain a default header component when no special header renderer is in use
	 * @param view The <code>JTable</code> to obtain the specified column information
	 * @param identity The column set identify which column to retrieve
	 * @param isSelected Is the representing cell selected in viewer
	 * @param hasFocus Does the cell currently has focus in viewer
	 * @see #getHeaderRendererComponent(JTable, Object, boolean, boolean)
	 * @see JTable#getTableHeader()
	 * @see TableColumnModel#getColumnIndex(Object)
	 * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
	 */
	protected static Component getDefaultHeaderRendererComponent(JTable view, Object identity, boolean isSelected, boolean hasFocus)
	{
		// There is no try here, so an unknown identity throws to the caller.
		JTableHeader header = view.getTableHeader();
        TableColumnModel model = view.getTableHeader().getColumnModel();
        int columnIndex = model.getColumnIndex(identity);
        TableColumn column = header.getColumnModel().getColumn(columnIndex);

		// Get the default header renderer used to draw this header (even though a model column)
        TableCellRenderer renderer = column.getHeaderRenderer();
		if (null == renderer)
		{
			// So get the column renderer header to use by default
			renderer = header.getDefaultRenderer();
		}

		return renderer.getTableCellRendererComponent(view, column.getHeaderValue(), true, true, -1, columnIndex);
	}

	/** Obtain the cell component used to render the column
	 * @param view The <code>JTable</code> to obtain the specified column information
	 * @param identity The column set identify which column to retrieve
	 * @param value The value object to be provided to the cell renderer
	 * @param row The table row being queried for cell rendering
	 * @param isSelected Is the cell of interest selected in viewer
	 * @param hasFocus Does the cell of interest has focus in viewer at the specified row/column location
	 * @return The cell renderer component, if any. <code>null</code> if failure or none present
	 * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
	 */
	public static Component getCellRendererComponent(
		JTable view,
		Object identity,
		Object value,
		int row,
		boolean isSelected,
		boolean hasFocus)
	{
		// Get the column specified by the identity (can be a text name)
        TableColumn column = view.getColumn(identity);
		if (null != column)
		{
			// Mapped model column to it's view index
			int viewColumn = view.convertColumnIndexToView(column.getModelIndex());

			// Use view to get the appropriate cell renderer for it
			TableCellRenderer renderer = view.getCellRenderer(row, viewColumn);
		    if (null != renderer)
		    {
		    	return renderer.getTableCellRendererComponent(view, value, isSelected, hasFocus, row, column.getModelIndex());
		    }
		}

		return null;
	}

	/** Return total padding for a table column
	 * @param table The <code>JTable</code> to obtain the specified column information
	 * @param identity The column set identify which column to retrieve
	 * @return The total padding for a table column
	 * <p><b>Note:</b> The current implementation returns {@link #PADDING_WIDTH} for every column.</p>
	 */
	public static int getCellPadding(JTable table, Object identity)
	{
		// Returns the same 8 pixels for every column, whatever table or identity is passed.
		return PADDING_WIDTH;
	}

	/** Set the column perferred width according to the column name and value size
	 * @param view The <code>JTable</code> to obtain the specified column information
	 * @param identity The column set identify which column to retrieve
	 * @param value The column value as a prototype value to approximate the needed width
	 * @param min The minimum acceptable width for this column
	 * @see #getHeaderRendererComponent(JTable, Object)
	 * @see #getCellRendererComponent(JTable, Object, Object)
	 * @see #getCellPadding(JTable, Object)
	 * @see TableColumn#setPreferredWidth(int)
	 */
	public static void setColumnPreferredWidth(JTable view, Object identity, Object value, int min)
	{
        TableColumn column = view.getColumn(identity);
		if (null == column)
		{
			return;
		}
		Component cellComp = null;

		// Padding added to the rendered widths
		int padding = getCellPadding(view, identity);

		// First check if column header is wider
		int width = min;
		// A null result, from an unknown identity or a failure, leaves the header out of the
		// width.
		cellComp = getHeaderRendererComponent(view, identity);
		if (null != cellComp)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug("setColumnPreferredWidth identity=" + identity + " headerWidth=" + cellComp.getPreferredSize().width);
			}

			width = Math.max(width, cellComp.getPreferredSize().width + padding);
		}

		// Now see cell to compare width
		if (null != value)
		{
			cellComp = getCellRendererComponent(view, identity, value);
			if (null != cellComp)
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug("setColumnPreferredWidth identity=" + identity + " cellWidth(" + value + ")=" + cellComp.getPreferredSize().width);
				}
				width = Math.max(width, cellComp.getPreferredSize().width + padding);
			}
		}

		if (LOG.isDebugEnabled())
		{
			LOG.debug("setColumnPreferredWidth identity=" + identity + " width(" + value + ")=" + width);
		}
        column.setPreferredWidth(width);

        return;
	}

	/** Internal API to handle any errors in a consistent manner
	 *
	 * @param desc The description of the nature of the error
	 * @param ex The exception caused this error
	 * @see #LOG
	 * @see Log#warn(Object, Throwable)
	 */
	protected void warn(String desc, Exception ex)
	{
		LOG.warn(desc, ex);
	}

	/** Space added to column preferred width when trying to accomodate the component
	 * @see #getHeaderRendererComponent(JTable, Object)
	 * @see #getCellRendererComponent(JTable, Object, Object)
	 * @see Component#getPreferredSize()
	 * @see #setColumnPreferredWidth(JTable, Object, Object, int)
	 * @see #getCellPadding(JTable, Object)
	 */
	private final static int PADDING_WIDTH = 8;
}
