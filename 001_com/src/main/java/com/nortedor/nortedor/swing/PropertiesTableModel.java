package com.nortedor.nortedor.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Properties Table swing TableModel for viewing a Properties instance
 * and then editing it.
 */
public class PropertiesTableModel extends AbstractTableModel {
	/**
	 * Simple list (Vector) object holding the Keys for the Properties - column
	 * 0.
	 */
	protected Vector keys;
	/**
	 * Simple list (Vector) object holding the Values for the Properties -
	 * column 1.
	 */
	protected Vector values;
	/**
	 * Array holding both column Vectors, indexed by column.
	 */
	protected Vector[] columns;
	/**
	 * Converts current table state to a Java Properties instance. Keys with a
	 * null Value are added with an empty value. Rows with a Key of null or of
	 * length zero are ignored (and not put in the Properties).
	 * 
	 * WARNING: duplicate keys keep only the last value; they are recorded
	 * and can be read with getDuplicateKeys.
	 * 
	 * @return - the Java Properties constructed
	 */
	public Properties getValue() {
		Properties returns = new Properties();
		// Cleared each call, so getDuplicateKeys reflects only the most recent getValue.
		DuplicateKeys.removeAllElements();
		for (int row = 0; row < keys.size(); row++) {
			String key = (String) keys.elementAt(row);
			// Rows with a null or empty key are dropped and never reported as duplicates.
			if (key != null && key.length() > 0) {
				String value = (String) values.elementAt(row);
				if (value == null) {
					value = "";
				}
				// A non-null lookup means the key already came from an earlier row. Rows a=1, a=2,
				// a=3 give a=3 with duplicates [a, a].
				if (returns.getProperty(key) != null) {
					DuplicateKeys.addElement(key);
				}
				returns.put(key, value);
			}
		}
		return returns;
	}

	/**
	 * Duplicate keys found by the last getValue call.
	 */
	protected Vector DuplicateKeys = new Vector();
	/**
	 * Duplicate keys found by the last getValue call. If the return is empty
	 * the properties are valid.
	 * 
	 * @return the duplicate keys.
	 */
	public String[] getDuplicateKeys() {
		String[] returns = new String[DuplicateKeys.size()];
		// Copied into a new array so callers cannot change the internal list.
		DuplicateKeys.copyInto(returns);
		return returns;
	}
	/**
	 * Java style property accessor equivalent. Will return null for an unknown
	 * key and an empty string for a key which exists but has a null value.
	 * 
	 * @param key
	 *          the key to look up.
	 * @return the value as understood.
	 */
	public String getProperty(String key) {
		int index = getRowByKey(key);
		if (index < 0) {
			return null;
		} else {
			Object returns = values.elementAt(index);
			if (returns == null) {
				return "";
			} else {
				return (String) returns;
			}
		}
	}
	/**
	 * Translate a key to the Row id it resides at, if any (-1 means unknown
	 * record key).
	 * 
	 * @param key
	 *          to find.
	 * @return row index, -1 for not found
	 */
	public int getRowByKey(String key) {
		// indexOf uses equals and returns the first matching row, so with duplicate keys only the
		// first is found.
		return keys.indexOf(key);
	}
	/**
	 * Java style property setter equivalent. Will overwrite a key's value or
	 * add a property<br>
	 * If key is previously unknown addProperty is called, else item is updated.
	 * 
	 * @param key
	 *          must be a non-null.
	 * @param value
	 *          for the key.
	 */
	public synchronized void setProperty(String key, String value) {
		if (key == null) {
			// A null key is rejected here rather than stored as a row that getValue would drop.
			throw new NullPointerException("Property key may not be null");
		}
		int index = getRowByKey(key);
		if (index < 0) {
			addProperty(key, value);
		} else {
			values.setElementAt(value, index);
			// The update event makes attached tables repaint the changed row.
			fireTableRowsUpdated(index, index);
		}
	}
	/**
	 * Java style property remover. Removes the row holding the key, if any.
	 * 
	 * @param key
	 *          the key to remove.
	 * @return the removed row index, -1 when the key is unknown.
	 */
	public synchronized int removeProperty(String key) {
		int index = getRowByKey(key);
		if (index >= 0) {
			removeRow(index);
		}
		return index;
	}
	/**
	 * Actual remove worker, has no event overhead.
	 * 
	 * @param row
	 *          to delete.
	 */
	protected synchronized void removeOneRow(int row) {
		// keys and values are parallel; removing from both keeps row i of each paired.
		keys.removeElementAt(row);
		values.removeElementAt(row);
	}
	/**
	 * Removes one row and fires the deletion event.
	 * 
	 * @param row
	 *          to delete.
	 */
	public void removeRow(int row) {
		removeOneRow(row);
		fireTableRowsDeleted(row, row);
	}
	/**
	 * Removes the given rows, firing one deletion event per contiguous range.
	 * 
	 * @param rows
	 *          to delete.
	 */
	public synchronized void removeRows(int[] rows) {
		// Gather into a bitset so repeated indices count once
		BitSet toRemove = new BitSet();
		for (int ri = 0; ri < rows.length; ri++) {
			// A BitSet collapses repeated indices, so a row listed twice is removed once.
			toRemove.set(rows[ri]);
		}
		// Remove from the highest index down so lower indices stay valid
		for (int max = toRemove.size(); max >= 0; max--) {
			if (toRemove.get(max)) {
				removeOneRow(max);
				int min = max;
				// Extends the run downward so each contiguous range fires a single deletion event.
				while (min > 0 && toRemove.get(min - 1)) {
					min--;
					removeOneRow(min);
				}
				fireTableRowsDeleted(min, max);
				// Continues below the range just removed; the loop decrement moves past min.
				max = min;
			}
		}
	}
	/**
	 * Convenience routine for UI code to centralize the act of removing selected
	 * properties.
	 * 
	 * @param table
	 *          to use.
	 * @return true if the table's model is a PropertiesTableModel.
	 */
	public static boolean removeSelectedProperties(JTable table) {
		TableModel model = table.getModel();
		if (model instanceof PropertiesTableModel) {
			PropertiesTableModel ptm = (PropertiesTableModel) model;
			ptm.removeRows(table.getSelectedRows());
			return true;
		}
		return false;
	}
	/**
	 * Appends a new row for the key and value.
	 * 
	 * @param key
	 *          the key.
	 * @param value
	 *          for the key.
	 */
	protected synchronized void addProperty(String key, String value) {
		keys.addElement(key);
		values.addElement(value);
		// The appended row is always the last one.
		int row = getRowCount() - 1;
		fireTableRowsInserted(row, row);
	}
	/**
	 * Base name of next property added - gets a suffix (counter) added to make
	 * it unique as needed.
	 */
	protected String NewPropertyPrefix = "New Property";
	/**
	 * Adds a property with an empty value under a unique name built from
	 * NewPropertyPrefix and a counter.
	 * 
	 * @return the new key.
	 */
	public String newProperty() {
		StringBuffer name = new StringBuffer();
		name.append(NewPropertyPrefix);
		// countPos marks where the counter goes; the first name has no number, then "New
		// Property1", "New Property2", and so on.
		int countPos = name.length();
		int newCount = 0;
		while (getProperty(name.toString()) != null) {
			newCount++;
			name.setLength(countPos);
			name.append(newCount);
		}
		// The name is unknown at this point, so setProperty adds a row and fires an insert event.
		setProperty(name.toString(),"");
		return name.toString();
	}
	/**
	 * Set by the first setKeysValues call; later calls fire table changes.
	 */
	protected boolean isInitialized = false;
	/**
	 * Installs the key and value columns.
	 * 
	 * @param newKeys
	 *          to be used.
	 * @param newValues
	 *          to be used.
	 */
	protected synchronized void setKeysValues(Vector newKeys, Vector newValues) {
		keys = newKeys;
		values = newValues;
		// columns holds the same Vector objects as keys and values; cell access goes through
		// columns, so both must always be swapped together.
		columns[0] = newKeys;
		columns[1] = newValues;
		if (isInitialized) {
			// After construction, the whole table is reported as changed so that views reread all
			// rows.
			fireTableChanged(new TableModelEvent(this));
		} else {
			// The first call comes from the constructor, before any listener can be attached, so
			// no event is fired.
			isInitialized = true;
		}
	}
	/**
	 * The Empty Constructor - used by clients as alternative to setValue.
	 */
	public PropertiesTableModel() {
		// columns must exist before setKeysValues writes into it.
		columns = new Vector[2];
		setKeysValues(new Vector(), new Vector());
	}
	/**
	 * The Constructor - used to pass a Java Properties instance as the
	 * initial value (such as Java System properties, or a user list of properties).
	 * 
	 * @param values
	 *          Java Properties to be used to initialize edit
	 */
	public PropertiesTableModel(Properties values) {
		this();
		setValue(values);
	}
	/**
	 * Replaces the table contents with the given Properties.
	 * 
	 * @param value
	 *          new Value to create data model from
	 */
	public synchronized void setValue(Properties value) {
System.err.println(getClass().getName() + ".setValue");		
		keys = new Vector();
		values = new Vector();
		// propertyNames also includes default names, and getProperty falls back to defaults, so
		// defaults become ordinary rows.
		Enumeration newKeys = value.propertyNames();
		while (newKeys.hasMoreElements()) {
			String s = (String) newKeys.nextElement();
			keys.addElement(s);
			values.addElement(value.getProperty(s));
		}
		// Only after both vectors are filled are they installed and the change event fired.
		setKeysValues(keys, values);
	}
	/**
	 * Column headers, key column first.
	 */
	protected String ColumnNames[] = { "Key", "Value"};
	/**
	 * Sets the name of the Key column - must be done prior to initializing
	 * a JTable using this as a model.
	 * 
	 * @param keyName
	 *          the new key name
	 */
	public void setKeyName(String keyName) {
		ColumnNames[0] = keyName;
	}
	/**
	 * Sets the name of the Value column - must be done prior to initializing
	 * a JTable using this as a model.
	 * 
	 * @param valueName
	 *          the new value name
	 */
	public void setValueName(String valueName) {
		ColumnNames[1] = valueName;
	}
	/**
	 * TableModel ColumnName getter. Just returns from ColumnNames[].
	 * 
	 * @param column
	 *          number to get name of.
	 * @return the column name.
	 */
	public String getColumnName(int column) {
		return ColumnNames[column];
	}
	/**
	 * TableModel Columns class getter. Always returns String.
	 * 
	 * @param column
	 *          number to get class of.
	 * @return the column class we are holding.
	 */
	public Class getColumnClass(int column) {
		return String.class;
	}
	/**
	 * The row count - the number of keys.
	 * 
	 * @return the row count
	 */
	public int getRowCount() {
		if (keys == null) {
			return 0;
		} else {
			return keys.size();
		}
	}
	/**
	 * TableModel single value getter.
	 * 
	 * @param rowI
	 *          row of the desired value (0..)
	 * @param columnI
	 *          column of the desired value (0..)
	 * @return the item to render into cell.
	 */
	public Object getValueAt(int rowI, int columnI) {
System.err.println(getClass().getName() + ".getValueAt(" + rowI + ", " + columnI + ")");		
		Vector column = columns[columnI];
		// A row past the end gives null instead of an exception.
		if (column == null || column.size() <= rowI) {
			return null;
		} else {
			return column.elementAt(rowI);
		}
	}
	/**
	 * TableModel Column count.
	 * 
	 * @return the number of columns, 2.
	 */
	public int getColumnCount() {
		// Always 2, because the constructor sizes columns to two.
		return columns.length;
	}
	/**
	 * TableModel Cell editable.
	 * 
	 * @param rowIndex
	 *          row of the cell (0..)
	 * @param columnIndex
	 *          column of the cell (0..)
	 * @return true if the user can attempt to edit the value. The key column
	 *         follows isKeyEditable, all others are editable.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex == KeyColumnIndex) {
			return isKeyEditable;
		}
		return true;
	}
	/**
	 * Column Index for the key column.
	 */
	protected static int KeyColumnIndex = 0;
	/**
	 * Whether the key column is editable.
	 */
	protected boolean isKeyEditable = true;
	/**
	 * Lets the client choose whether or not the key column
	 * can be edited.
	 * 
	 * @param table currently unused.
	 * @param isEditable what isCellEditable(...) will return for the key column.
	 */
	public void setIsKeyColumnEditable(JTable table, boolean isEditable) {
		isKeyEditable = isEditable;
	}
	/**
	 * TableModel setter. Stores the value's string form.
	 * 
	 * @param aValue
	 *          to set at row, column.
	 * @param rowIndex
	 *          row of the value (0..) to change
	 * @param columnIndex
	 *          column of the value (0,1) to change.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		Vector row = columns[columnIndex];
		// Stores the string form, so both columns always hold Strings, which the casts in getValue
		// and getProperty rely on.
		row.setElementAt(aValue.toString(), rowIndex);
	}
		/**
		 * Convenience method for client listener to hook a JButton into.
		 * 
		 * @return the created listener
		 */
	public ActionListener getNewPropertyActionListener() {
		return new NewPropertyActionListener();
	}

	/**
	 * Each instance adds a new property to this enclosing model when its action fires.
	 */
	public class NewPropertyActionListener implements ActionListener {
			/**
			 * Adds a new property.
			 * 
			 * @param e the event details.
			 */
			public void actionPerformed(ActionEvent e) {
				newProperty();
			}
	}

	/**
	 * Hands out a new KeyCellEditor.
	 * 
	 * @return the editor you may add to a column.
	 */
	public KeyCellEditor getKeyCellEditor() {
		return new KeyCellEditor();
	}
	/**
	 * Editor for the Key column - flags duplicate keys to the user early
	 * (rather than during the save...).
	 */
	public class KeyCellEditor extends DefaultCellEditor {
		public KeyCellEditor() {
			super(new JTextField());
		}
		/**
		 * Overridden to refuse stopping while the key duplicates another row.
		 */
		public boolean stopCellEditing() {
			System.err.println("stopCellEditing " + getCellEditorValue());
			int keyRow = getRowByKey((String)getCellEditorValue());
			// A match on the row being edited is allowed, so a key left unchanged is not reported
			// as its own duplicate.
			if (keyRow != -1 && keyRow != row) {
				System.err.println("Duplicate at " + keyRow);
				handleDuplicate(keyRow);
				// Returning false keeps the editor open until the key is changed or the edit is
				// cancelled.
				return false;
			}
			return super.stopCellEditing();
		}
		/**
		 * Overridden to log the value.
		 */
		public Object getCellEditorValue() {
			Object returns = super.getCellEditorValue();
			System.err.println("getCellEditorValue=" + returns);
			return returns;
		}
		/**
		 * Our implementation shows a JOptionPane error.
		 */
		protected void handleDuplicate(int matchingRow) {
			// table is the one recorded in getTableCellEditorComponent, so the dialog is placed
			// over it.
			JOptionPane.showMessageDialog(table, "Duplicate Key " + getCellEditorValue(), "Duplicate Key", JOptionPane.ERROR_MESSAGE);
		}
		/**
		 * Logs, then cancels editing.
		 */
		public void canelCellEditing() {
			System.err.println("cancelCellEditing");
			super.cancelCellEditing();
		}
		/**
		 * The edited row. Used for duplicate detection.
		 */
		protected int row = -1;
		protected JTable table = null;

		/**
		 * Overridden to remember the table and row.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			System.err.println("getTableCellEditorComponent row=" + row + " column=" + column);
			this.table = table;
			// Remembered so stopCellEditing can tell the edited row apart from another row holding
			// the same key.
			this.row = row;
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}

	} // end inner class...
	/**
	 * Test client - shows this TableModel in a default JTable. An optional
	 * argument names a Java Properties file to load; otherwise the System
	 * properties are shown.
	 * 
	 * @param args
	 *          none or one file name.
	 */
	public static void main(String[] args) {

		Properties dbProps = new Properties();
		if (args.length > 0) {
			try {
				String path = args[0];
				FileInputStream in = new FileInputStream(path);
				dbProps.load(in);
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			dbProps = System.getProperties();
		}
		// create Table model from Properties...
		PropertiesTableModel ptm = new PropertiesTableModel(dbProps);

		JTable tableView = new JTable(ptm);
		// Key cells stay editable in this client.
		ptm.setIsKeyColumnEditable(tableView,true);
		JFrame frame = new JFrame("PropertiesTable");
		JScrollPane scrollpane = new JScrollPane(tableView);
		scrollpane.setPreferredSize(new Dimension(700, 300));
		frame.getContentPane().add(scrollpane);

		frame.addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
		frame.pack();
		frame.setVisible(true);
	}
} // end TableModel...
