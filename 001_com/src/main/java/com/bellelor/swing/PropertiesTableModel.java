/*
 * Adapts Properties to a two-column Swing table by keeping keys and values in two parallel
 * Vectors, with row i made of keys[i] and values[i]. columns[0] and columns[1] point at those same
 * Vectors, so getValueAt and setValueAt can index by column. setValue copies a Properties into
 * fresh vectors, and setKeysValues swaps them in and reports a full table change. getValue builds
 * a new Properties from the rows, skipping empty keys and recording repeated ones. Row edits
 * through setProperty, addProperty and the remove methods fire matching row events so an attached
 * JTable stays in step.
 */
package com.bellelor.swing;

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

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model for viewing &amp; editing <code>Properties</code>.<p>
 * Note: <code>PropertiesTableModel</code> does not allow 
 * null values.  This is never allowed in a
 * <code>Properties</code>, and <code>PropertiesTableModel</code>
 * relies heavily on its parent.   To be safe,
 * <code>PropertiesTableModel</code> converts null values
 * to empty strings ("").
 * 
 */
public class PropertiesTableModel 
extends AbstractTableModel
{
    /** Column data
     */
    protected Vector[] columns;

    /**
     * Builds <code>Properties</code> from the rows with a non-empty key,
     * recording keys that occur more than once.
     * @see #getDuplicateKeys
     */
    public Properties getValue()
    {
        Properties returns = new Properties();
        // Cleared on every call, so getDuplicateKeys reflects only the most recent snapshot.
        DuplicateKeys.removeAllElements();

        for (int row = 0; row < keys.size(); row++)
        {
            String key = (String)keys.elementAt(row);
            // Rows whose key is null or "" are dropped, for example a new row whose key the user
            // has cleared.
            if ( (key != null) && (key.length() > 0) )
            {
                String value = (String)values.elementAt(row);
                if (value == null)
                    value = "";
                // Rows ("a","1") and ("a","2") yield a=2 with "a" recorded once; three rows keyed
                // "a" record it twice.
                if (returns.getProperty(key) != null)
                    DuplicateKeys.addElement(key);
                    
                returns.put(key, value);
            }
        }

        return returns;
    }

    protected Vector DuplicateKeys = new Vector();
    /**
     * Returns a copy, so callers cannot alter the model's duplicate list.
     */
    public String [] getDuplicateKeys()
    {
        String [] returns = new String[DuplicateKeys.size()];
        DuplicateKeys.copyInto(returns);
        
        return returns;
    }

    /**
     * null means no row has the key, while a row holding a null value reads as "". newProperty
     * relies on this difference to find an unused name.
     */
    public String getProperty(String key)
    {
        int index = getRowByKey(key);

        if (index < 0) 
            return null;

        Object returns = values.elementAt(index);
        if (returns == null)
            return "";
        else
            return (String)returns;
    }
    
    /**
     * indexOf compares with equals and returns the first match, so with duplicate keys only the
     * first such row is ever found.
     */
    public int getRowByKey(String key)
    {
        return keys.indexOf(key);
    }

    /**
     * Only the first row with this key is updated. A missing key appends a new row at the end.
     */
    public synchronized void setProperty(String key, String value)
    {
        if (key == null)
            throw new NullPointerException("Property key may not be null");
            
        int index = getRowByKey(key);

        if (index < 0)
        {
            addProperty(key, value);
        }
        else
        {
            values.setElementAt(value, index);
            this.fireTableRowsUpdated(index, index);
        }
    }

    /**
     * Returns the removed row's index, or -1 when the key was absent.
     */
    public synchronized int removeProperty(String key)
    {
        int index = getRowByKey(key);
        if (index >= 0)
            removeRow(index);

        return index;
    }

    /**
     * Removes from both vectors so they stay the same length. No event is fired here; callers
     * report the deletion themselves.
     */
    protected synchronized void removeOneRow(int row)
    {
        keys.removeElementAt(row);
        values.removeElementAt(row);
    }

    public void removeRow(int row)
    {
        removeOneRow(row);
        this.fireTableRowsDeleted(row, row);
    }

    /**
     * Marks rows in a BitSet, which also collapses repeated indices, then walks down from the
     * highest index so that a removal never shifts rows still waiting to go. Each run of adjacent
     * rows becomes one event. For example, rows {1,2,5} remove 5 and fire (5,5), then remove 2 and
     * 1 and fire (1,2). BitSet.size() is always above the highest set bit, so starting there
     * covers every mark.
     */
    public synchronized void removeRows(int [] rows)
    {
        BitSet toRemove = new BitSet();
        for (int ri = 0; ri < rows.length; ri++)
        {
            toRemove.set(rows[ri]);
        }
        for (int max = toRemove.size(); max >= 0; max--)
        {
            if (toRemove.get(max))
            {
                removeOneRow(max);
                int min = max;
                while ( (min > 0) && (toRemove.get(min - 1)) )
                {
                    min--;
                    removeOneRow(min);
                }
                this.fireTableRowsDeleted(min, max);
                max = min;
            }
        }
    }

    /**
     * @return <code>true</code> if the table's model is an instance of
     * <code>PropertiesTableModel</code> and the properties were deleted.
     */
    public static boolean 
    removeSelectedProperties(JTable table)
    {
        TableModel model = table.getModel();

        if (model instanceof PropertiesTableModel)
        {
            PropertiesTableModel ptm = (PropertiesTableModel)model;
            ptm.removeRows(table.getSelectedRows());
            
            return true;
        }
        else
            return false;
    }
    

    /**
     * The new row is always last, so its index is the row count minus one.
     */
    protected synchronized void addProperty(String key, String value)
    {
        keys.addElement(key);
        values.addElement(value);
        int row = getRowCount() - 1;
        this.fireTableRowsInserted(row, row);
    }

    protected String NewPropertyPrefix = "Unnamed";

    /**
     * Picks the first free name: "Unnamed", then "Unnamed1", "Unnamed2" and so on. If "Unnamed"
     * and "Unnamed1" exist, the result is "Unnamed2". countPos cuts the number off before the next
     * try.
     */
    public String newProperty()
    {
        StringBuffer name = new StringBuffer();
        name.append(NewPropertyPrefix);
        int countPos = name.length();
        int newCount = 0;
        while (getProperty(name.toString()) != null)
        {
            newCount++;
            name.setLength(countPos);
            name.append(newCount);
        }
                       
        setProperty(name.toString(), "");
        return name.toString();
    }
        
    protected boolean isInitialized = false;
    public static final String COLUMN_NAME_KEY   = "Key";
    public static final String COLUMN_NAME_VALUE = "Value";

    /**
     * The first call, made by the constructor, fires nothing; every later call fires
     * TableModelEvent(this), meaning any row may have changed.
     */
    protected synchronized void setKeysValues(Vector newKeys, Vector newValues)
    {
        this.keys = newKeys;
        this.values = newValues;
        columns[0] = newKeys;
        columns[1] = newValues;

        if (isInitialized)
        {
            this.fireTableChanged(new TableModelEvent(this));
        }
        else
        {
            isInitialized = true;
        }
    }

    protected Vector keys;
    protected Vector values;

    /** 
     * Constructs a <code>PropertiesTableModel</code> with
     * no properties.
     */
    public PropertiesTableModel()
    {
        // columns must exist before setKeysValues stores the vectors in it.
        this.columns = new Vector[2];
        setKeysValues(new Vector(), new Vector());
    }

    public PropertiesTableModel(Properties values)
    {
        this();
        setValue(values);
    }

    /**
     * value must not be null. propertyNames also yields keys that come only from its defaults
     * list, and rows follow the enumeration order, which is not sorted.
     */
    public synchronized void setValue(Properties value)
    {
        keys = new Vector();
        values = new Vector();
        Enumeration newKeys = value.propertyNames();
        while (newKeys.hasMoreElements())
        {
            String s = (String)newKeys.nextElement();
            keys.addElement(s);
            values.addElement(value.getProperty(s));
        }
        setKeysValues(keys, values);
    }

    protected String [] ColumnNames = { COLUMN_NAME_KEY, COLUMN_NAME_VALUE };

    public void setKeyName(String keyName)
    {
        ColumnNames[0] = keyName;
    }

    public void setValueName(String valueName)
    {
        ColumnNames[1] = valueName;
    }
    
    public String getColumnName(int column)
    {
        return ColumnNames[column];
    }

    public Class getColumnClass(int column)
    {
        return String.class;
    }

    public int getRowCount() 
    { 
        if (keys == null) return 0;
        return keys.size(); 
    }

    /**
     * Rows past the end of a column read as null instead of throwing.
     */
    public Object getValueAt(int rowI, int columnI)    
    {
        Vector column = columns[columnI];
        if (column != null && column.size() > rowI)
            return column.elementAt(rowI);
        else return null;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // KeyColumnIndex is static, so every model treats column 0 as the key column.
        if (columnIndex == KeyColumnIndex)
            return isKeyEditable;

        return true; //values are always editable
    }

    protected static int KeyColumnIndex = 0;
    protected boolean isKeyEditable = true;
    
    public void setIsKeyColumnEditable(JTable table, boolean isEditable)
    {
        isKeyEditable = isEditable;
    }

    /**
     * Stores the value's toString, or null. A null value is read back as "" by getValue and
     * getProperty, and an edited key may create duplicates that only getValue detects.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        Vector row = columns[columnIndex];
        String sv = null;
        if (aValue != null) sv = aValue.toString();
        row.setElementAt(sv, rowIndex);
    }

    public ActionListener getNewPropertyActionListener()
    {
        return new NewPropertyActionListener();
    }
    /**
     * Inner class, so actionPerformed calls newProperty on the model that created it.
     */
    public class NewPropertyActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            newProperty();
        }
    }    

    public static void main(String [] args)
    {
        Properties dbProps = new Properties();
        // A load failure only prints the stack trace, so the table opens showing whatever was read
        // before the error.
        if (args.length > 0)
        {
            try
            {
                String path = args[0];
                FileInputStream in = new FileInputStream(path);
                dbProps.load(in);
                in.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
            dbProps = System.getProperties();
        PropertiesTableModel ptm = new  PropertiesTableModel(dbProps);
        JTable tableView = new JTable(ptm);
        ptm.setIsKeyColumnEditable(tableView, true);
        JFrame frame = new JFrame("PropertiesTable");
        JScrollPane scrollpane = new JScrollPane(tableView);
        scrollpane.setPreferredSize(new Dimension(700, 300));
        frame.getContentPane().add(scrollpane);
        frame.addWindowListener(new WindowAdapter()
                                {
                                    public void windowClosing(WindowEvent e)
                                    {
                                        System.exit(0);
                                    }
                                });

        frame.pack();
        frame.setVisible(true);
    }
}
