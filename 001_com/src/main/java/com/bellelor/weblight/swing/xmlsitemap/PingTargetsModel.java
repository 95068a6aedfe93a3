package com.bellelor.weblight.swing.xmlsitemap;

import com.bellelor.swing.list.GenericListModel;
import com.bellelor.swing.table.ListDataListenerAdapter;
import com.bellelor.xmlsitemap.ping.SitemapPingTarget;

import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per ping target: an enabled checkbox column and a column holding the
 * target itself, whose status updates repaint that cell.
 */
public class PingTargetsModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(PingTargetsModel.class.getName());
	
	private ListDataListenerAdapter listListener = new ListDataListenerAdapter(this);
	private GenericListModel<SitemapPingTarget> listModel;
	
	/**
	 * Unhooks the old list before hooking the new one, so changes to a replaced list no longer
	 * reach this table. A null list shows as zero rows. A full data change is fired because the
	 * row count may differ.
	 */
	public void setSitemapPingTargets(GenericListModel<SitemapPingTarget> newTargets)
	{
		if(listModel != null)
			listModel.removeListDataListener(listListener);
		
		listModel = newTargets;
		
		if(listModel != null)
			listModel.addListDataListener(listListener);
		
		fireTableDataChanged();
	}
	
	public GenericListModel<SitemapPingTarget> getSitemapPingTargets()
	{
		return listModel;
	}

	/**
	 * get the current number of rows: all ping targets extant
	 * 
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		return (listModel != null ? listModel.size() : 0);
	}
	
	private static String[] COLUMN_NAMES = new String[] { "Ping", "Target"};
	
	/**
	 * get the name of a column
	 * 
	 * @param column - the column index to get the name of
	 * @return String the name of the column or null if not defined
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column)
	{
		return (column >= 0 && column < COLUMN_NAMES.length ? COLUMN_NAMES[column] : null);
	}

	private static Class<?>[] COLUMN_CLASSES = new Class<?>[] { Boolean.class, String.class };
	
	public static final int COLUMN_INDEX_ENABLED = 0;
	public static final int COLUMN_INDEX_TARGET = 1;
	
	/**
	 * get the column count
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	/**
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int column)
	{
		return (column >= 0 && column < COLUMN_CLASSES.length ? COLUMN_CLASSES[column] : null);
	}

	public SitemapPingTarget getSitemapPingTarget(final int rowIndex)
	{
		SitemapPingTarget target;
		
		// Because getRowCount is 0 when there is no list, listModel is only read when it is
		// non-null. Out-of-range rows give null rather than throwing.
		if(rowIndex >= 0 && rowIndex < getRowCount())
		{
			target = (SitemapPingTarget) listModel.get(rowIndex);
		}
		else
		{
			target = null;
		}
		
		return target;
	}
	
	/**
	 * the component is considered busy if any of the statuses are Busy
	 * @return true == is busy, false == is not busy
	 */
	public boolean isBusy()
	{
		if(listModel != null)
		{
			for(final SitemapPingTarget target : listModel)
			{
				// Null entries are skipped. One Busy target is enough to report busy.
				if(target != null && target.getStatus().equals(SitemapPingTarget.Status.Busy))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * the component is allowed if no statuses are Busy and if at least one has enabled set to true
	 * @return true == alowed, false == not allowed
	 */
	public boolean isEnabled()
	{
		boolean enabled = false;
		
		if(listModel != null)
		{
			for(final SitemapPingTarget target : listModel)
			{
				if(target != null)
				{
					// A Busy target returns false at once, even after an enabled one. For example,
					// [enabled Idle, Busy] gives false.
					if(target.getStatus().equals(SitemapPingTarget.Status.Busy))
						return false;
					
					enabled = (enabled || target.isEnabled());
				}
			}
		}
		
		return enabled;
	}
	
	/**
	 * fire data changed for the specified sitemap ping target row
	 * @param index - the index to fire data changed for
	 */
	public void fireStatusChanged(int index)
	{
		// Status is shown in the target column, so only that cell is repainted.
		fireTableCellUpdated(index, COLUMN_INDEX_TARGET);
	}

	/**
	 * These read COLUMN_NAMES during static initialisation, so they must stay below its
	 * declaration or class loading fails.
	 */
	public static final String COLUMN_NAME_ENABLED = COLUMN_NAMES[COLUMN_INDEX_ENABLED];
	public static final String COLUMN_NAME_TARGET = COLUMN_NAMES[COLUMN_INDEX_TARGET];
	
	/**
	 * get the value at the specified row and column
	 * 
	 * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Object value;
		
		if(columnIndex >= 0 && columnIndex < getColumnCount())
		{
			final SitemapPingTarget target = getSitemapPingTarget(rowIndex);

			if(target != null)
			{
				switch(columnIndex)
				{
					case COLUMN_INDEX_ENABLED:
						value = target.isEnabled();
						break;
					case COLUMN_INDEX_TARGET:
						// Returns the target object itself, not its text.
						value = target;
						break;
					default:
						value = null;
						logger.warning("Unrecognized column(" + columnIndex + ")");
						break;
				}
			}
			else
			{
				value = null;
				logger.warning("Unrecognized row(" + rowIndex + ") out of range[0.." + getRowCount() + "]");
			}
		}
		else
		{
			value = null;
			logger.warning("Unrecognized column(" + columnIndex + ")");
		}
		
		return value;
	}

	/**
	 * whether the cell is editable. Only possible to edit the first column, and only rows already assigned.
	 * 
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int,int)
	 */
	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex)
	{
		// Only the enabled column is editable.
		return (rowIndex < getRowCount()) && (columnIndex == COLUMN_INDEX_ENABLED);
	}

	/**
	 * Modify the value of this row and column, but only if they row is in scope
	 * 
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex)
	{
		if(isCellEditable(rowIndex, columnIndex) && (aValue instanceof Boolean))
		{
			final SitemapPingTarget current = getSitemapPingTarget(rowIndex);
			final boolean newValue = (aValue != null	//
				? ((Boolean) aValue).booleanValue() //
				: false);// null can be considered to be false

			// An event is fired only when the flag actually changes.
			if(newValue != current.isEnabled())
			{
				current.setEnabled(newValue);
				fireTableCellUpdated(rowIndex, columnIndex);
			}
		}
	}

	/**
	 * Null/empty safe equality helper method.
	 * 
	 * @param s1 - the first string
	 * @param s2 - the second string
	 * @return true if s1 is null and s2 is null/empty, or if both are the same value
	 */
	protected boolean equals(String s1, String s2)
	{
		boolean returns;
		
		// Not symmetric: equals(null, "") is true, but equals("", null) is false.
		if(s1 == null)
		{
			returns = (s2 == null || s2.length() == 0);
		}
		else
		{
			returns = s1.equals(s2);
		}
		
		return returns;
	}
	
	/**
	 * Set the status to the specified value
	 * 
	 * @param newStatus - the status to set
	 */
	public void setStatus(final SitemapPingTarget.Status newStatus, final String statusMessage, final int rowIndex)
	{
		final SitemapPingTarget target = getSitemapPingTarget(rowIndex);
		
		if(target != null)
		{
			boolean updated = false;
			
			if(newStatus != target.getStatus())
			{
				target.setStatus(newStatus);
				updated = true;
			}
			
			// A null message counts as unchanged when the stored message is empty.
			if(!equals(statusMessage, target.getStatusMessage()))
			{
				target.setStatusMessage(statusMessage);
				updated = true;
			}
			
			// A single repaint covers a change to the status, the message, or both.
			if(updated)
				fireTableCellUpdated(rowIndex, COLUMN_INDEX_TARGET);
		}
		else
		{
			logger.fine("Cannot set status for " + rowIndex + " 0.." + (getRowCount() - 1));
		}
	}
}
