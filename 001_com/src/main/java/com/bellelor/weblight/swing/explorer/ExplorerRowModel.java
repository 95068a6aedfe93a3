/*
 * Supplies the extra table columns of an outline view of explored URLs. Each row node that is a
 * URLTreeNode is looked up by its URL in the WebLight given to setWebLight, and its stored
 * Metadata or sitemap settings fill eight columns. The COLUMN_INDEX constants index both
 * columnNames and columnClasses, so all three must stay in step. Only the priority and
 * change-frequency cells can be edited, and edits are written back to WebLight; rows of any other
 * node type show null.
 */
package com.bellelor.weblight.swing.explorer;

import com.bellelor.weblight.swing.WebLight;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.swing.URLTreeNode;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.swing.outline.RowModel;

/**
 * PENDING This case currently only works for URLTreeNodes!!!
 *
 */
public class ExplorerRowModel implements RowModel {

	private static final Logger logger =
		Logger.getLogger(ExplorerRowModel.class.getName());

	// PENDING column names internationalization
	public static final String COLUMN_NAME_LAST_MODIFIED = "Modified";
	public static final String COLUMN_NAME_LAST_CHECKED = "Checked";
	public static final String COLUMN_NAME_SIZE = "Size";
	public static final String COLUMN_NAME_PRIORITY = "Priority";
	public static final String COLUMN_NAME_CHANGEFREQ = "Change Frequency";
	/**
	 * Display titles in column order; getColumnName indexes it directly, so an index outside 0..7
	 * throws ArrayIndexOutOfBoundsException.
	 */
	protected static String[] columnNames = new String[] {
		COLUMN_NAME_LAST_MODIFIED,
		COLUMN_NAME_LAST_CHECKED,
		COLUMN_NAME_SIZE,
		"Type",
		"Status",
		"Message",
		COLUMN_NAME_PRIORITY,
		COLUMN_NAME_CHANGEFREQ};

	public static final int COLUMN_INDEX_LAST_MODIFIED = 0;
	public static final int COLUMN_INDEX_LAST_CHECKED = 1;
	public static final int COLUMN_INDEX_SIZE = 2;
	public static final int COLUMN_INDEX_TYPE = 3;
	public static final int COLUMN_INDEX_STATUS = 4;
	public static final int COLUMN_INDEX_MESSAGE = 5;
	public static final int COLUMN_INDEX_PRIORITY = 6;
	public static final int COLUMN_INDEX_CHANGE_FREQ = 7;

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	/**
	 * Value type of each column, in the same order as columnNames. getColumnCount uses this
	 * array's length, so a new column needs an entry here, an entry in columnNames and an index
	 * constant.
	 */
	protected static Class[] columnClasses = new Class[] {
		Date.class, // resource last modified
		Date.class, // last time this resource was checked
		Integer.class, // size of resource
		String.class, // type
		Integer.class, // current status
		String.class, // current message
		BigDecimal.class, // priority
		String.class}; // change freq

	public Class getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	public int getColumnCount() {
		return columnClasses.length;
	}

	/**
	 * True only for a URLTreeNode row in the priority (6) or change-frequency (7) column, the two
	 * cases setValueFor writes.
	 */
	public boolean isCellEditable(Object node, int columnIndex) {
		boolean returns = false;
		if (node instanceof URLTreeNode) {
			returns = columnIndex == COLUMN_INDEX_CHANGE_FREQ
				|| columnIndex == COLUMN_INDEX_PRIORITY;
		}
		return returns;
	}

	/**
	 * Casts the edited value to String for change frequency or to Number for priority, so the
	 * editor must supply those types. It reads the webLight field without a null check, so
	 * setWebLight must have been called. Other columns only log a warning, and other node types
	 * are ignored.
	 */
	public void setValueFor(Object node, int columnIndex, Object value) {
		if (node instanceof URLTreeNode) {
			URL url = ((URLTreeNode)node).getURL();
			if (columnIndex == COLUMN_INDEX_CHANGE_FREQ) {
				webLight.setSitemapChangeFrequency(url, (String)value);
			} else if (columnIndex == COLUMN_INDEX_PRIORITY) {
				webLight.setSitemapPriority(url, (Number)value);
			} else {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Column " + columnIndex
						+ " cannot be updated");
				}
			}
		}
	}

	public Object getValueFor(Object node, int columnIndex) {
		if (node instanceof URLTreeNode) {
			return getURLTreeNodeValue((URLTreeNode)node, columnIndex);
		} else {
			return null;
		}
	}

	/**
	 * Every failure path yields null, so the cell shows empty instead of throwing: no WebLight, a
	 * node without a URL, no stored metadata, an unknown column, or a StorageException.
	 */
	private Object getURLTreeNodeValue(URLTreeNode treeNode, int columnIndex) {
		WebLight wl = getWebLight();
		Object nodeValue;
		if (wl != null) {
			URL url = treeNode.getURL();
			if (url != null) {
				try {
					Metadata data = wl.getMetadata(url);
					if (data != null) {
						switch (columnIndex) {
							case COLUMN_INDEX_LAST_MODIFIED:
								nodeValue = data.getLastModifiedDate();
								break;
							case COLUMN_INDEX_LAST_CHECKED:
								nodeValue = new Date(data.getLastRequested());
								break;
							case COLUMN_INDEX_SIZE:
								// Zero or a negative length counts as unknown. For example, 0
								// gives null, while 2048 gives Integer 2048.
								int length = data.getContentLength();
								// Use null if unknown
								nodeValue = (length > 0) ? (Object)length : null;
								break;
							case COLUMN_INDEX_TYPE:
								nodeValue = data.getContentType();
								break;
							case COLUMN_INDEX_STATUS:
								nodeValue = data.getResponseCode();
								break;
							case COLUMN_INDEX_MESSAGE:
								nodeValue = data.getResponseMessage();
								break;
							case COLUMN_INDEX_PRIORITY:
								// Priority and change frequency come from WebLight's sitemap
								// settings, not from the Metadata read above.
								nodeValue = wl.getSitemapPriority(url);
								break;
							case COLUMN_INDEX_CHANGE_FREQ:
								nodeValue = wl.getSitemapChangeFrequency(url);
								break;
							default:
								if (logger.isLoggable(Level.WARNING)) {
									logger.warning("Unrecognized column("
										+ columnIndex + ") requested for "
										+ treeNode);
								}
								nodeValue = null;
						}
					} else {
						nodeValue = null;
						if (logger.isLoggable(Level.WARNING)) {
							logger.warning("Column(" + columnIndex + ") not found for "
								+ url);
						}
					}
				} catch (StorageException se) {
					logger.log(Level.SEVERE, "Cannot retrieve data for " + url, se);
					wl.handleException(se);
					nodeValue = null;
				}
			} else {
				nodeValue = null;
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Column(" + columnIndex + ") not available for "
						+ "no url " + treeNode);
				}
			}
		} else {
			nodeValue = null;
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Column(" + columnIndex + ") not available for "
					+ treeNode + " webLight not available");
			}
		}
		return nodeValue;
	}

	public WebLight getWebLight() {
		return webLight;
	}

	public void setWebLight(WebLight webLight) {
		this.webLight = webLight;
	}

	/**
	 * Null until setWebLight is called; until then getValueFor returns null for every URLTreeNode
	 * cell.
	 */
	private WebLight webLight;
}
