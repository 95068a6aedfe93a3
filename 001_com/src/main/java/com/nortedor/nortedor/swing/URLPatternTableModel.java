/*
 * Backs a Swing table that lists URL patterns, each paired with an integer action code, kept in
 * two parallel Vectors so that index i of Patterns and index i of Actions together form row i.
 * Every mutator changes both vectors at the same index, rejects a pattern that already sits in
 * another row (matched by equals through Vector.indexOf), and fires the matching table event so an
 * attached JTable repaints. The factory methods build undoable edits that remember old and new row
 * contents and call back into setRowPatternAction, addPatternAction, removePattern or removeRow
 * when undone or redone. The test main loads JDBC settings, checks the duplicate rules, fills the
 * model from a SqlNortedor and shows it in a JTable with custom renderers.
 */
package com.nortedor.nortedor.swing;

import com.nortedor.nortedor.SqlNortedor;
import com.nortedor.nortedor.URLPattern;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Five columns are shown: action, protocol, host, port and file, in that order.
 */
public class URLPatternTableModel extends javax.swing.table.AbstractTableModel
{
	public URLPatternTableModel()
	{
		initPatterns();
	}

	/**
	 * Both vectors start empty, so a new model reports zero rows.
	 */
	protected void initPatterns()
	{
		Patterns = new Vector();
		Actions = new Vector();
	}

	protected Vector Patterns;
	protected Vector Actions;

	/**
	 * Returns the value of the given column for the given pattern.
	 */
	public static Object getColumnValue(
		URLPattern p, int action, int columnIndex)
	{
		// Builds one cell from a pattern and its action; for example column 3 of a pattern with
		// port 80 gives Integer 80. Any index outside 0 to 4 gives null, and p must be non-null
		// for columns 1 to 4.
		switch (columnIndex)
		{
		case 0:
			return new Integer(action);

		case 1:
			return p.getProtocol();

		case 2:
			return p.getHost();

		case 3:
			return new Integer(p.getPort());

		case 4:
			return p.getFile();
		}

		return null;
	}

	/**
	 * Names of the columns.
	 */
	protected static String[] ColumnNames = new String[]
	{ "Action", "Protocol", "Host", "Port", "File" };
	/**
	 * Parallel to ColumnNames; reporting Integer for columns 0 and 3 lets JTable pick its number
	 * renderer for them.
	 */
	protected static Class[] ColumnClasses = new Class[]
	{
		Integer.class,
		String.class,
		String.class,
		Integer.class,
		String.class
	};
	public String getColumnName(int columnI)
	{
		// Not range checked, so an index of 5 or more throws ArrayIndexOutOfBoundsException.
		return ColumnNames[columnI];
	}

	public Class getColumnClass(int columnI)
	{
		return ColumnClasses[columnI];
	}

	public int getColumnCount()
	{
		return ColumnNames.length;
	}

	public int getRowCount()
	{
		return Patterns.size();
	}

	/**
	 * Get the pattern displayed in the given row, or null if none.
	 */
	public URLPattern getRowPattern(int rowI)
	{
		// Only the upper bound is tested; a negative index reaches elementAt, which throws.
		if (rowI < getRowCount())
		{

			return (URLPattern)Patterns.elementAt(rowI);
		}
		else
		{
			return null;
		}
	}

	 /**
	  * These index fields match the case numbers in getColumnValue; main uses them to find the
	  * columns that get custom renderers.
	  */
	 protected int ActionColumnIndex = 0;
	 public int getActionColumnIndex()
	 {
		 return ActionColumnIndex;
	 }

	 protected int ProtocolColumnIndex = 1;
	 public int getProtocolColumnIndex()
	 {
		 return ProtocolColumnIndex;
	 }

	 protected int HostColumnIndex = 2;
	 public int getHostColumnIndex()
	 {
		 return HostColumnIndex;
	 }

	 protected int PortColumnIndex = 3;
	 public int getPortColumnIndex()
	 {
		 return PortColumnIndex;
	 }

	 /**
	  * Public and mutable; read by getRowAction for any row at or past the end.
	  */
	 public static int DefaultAction = 2;

	 /**
		* Get the action associated with the given row, or DefaultAction
		* if none.
		*/
	 public int getRowAction(int rowI)
	 {
		 if (rowI < getRowCount())
		 {

			 return ((Integer)Actions.elementAt(rowI)).intValue();
		 }
		 else
		 {
			 return DefaultAction;
		 }
	 }

	 /**
		* Returns the value of the given cell, or null for rows past the end.
		*/
	 public Object getValueAt(int rowI, int columnI)
	 {
		 Object p = null;

		 if (rowI < getRowCount())
		 {
			 // Both lookups go through the same bounds check, so a valid row always yields its own
			 // pattern and action.
			 return getColumnValue(getRowPattern(rowI), getRowAction(rowI), columnI);
		 }
		 else
		 {
			 // EMPTY ROW
			 return null;
		 }
	 }

	 /**
	  * Holds a row's pattern and action before and after a replacement; undo writes the old pair
	  * back and redo writes the new pair.
	  */
	 public class SetRowPatternActionUndoableEdit
	 extends	javax.swing.undo.AbstractUndoableEdit
	 {
		 public SetRowPatternActionUndoableEdit(int rowI,
			 URLPattern p, int a,
			 URLPattern newp, int newa)
		 {
			 row          = rowI;
			 oldPattern   = p;
			 oldAction    = a;
			 newPattern   = newp;
			 newAction    = newa;
		 }

		 private int row;
		 private URLPattern oldPattern;
		 private int oldAction;
		 private URLPattern newPattern;
		 private int newAction;

		 public void undo() throws javax.swing.undo.CannotUndoException
		 {
			 // AbstractUndoableEdit.undo throws CannotUndoException unless the edit is currently
			 // done, then marks it undone, so this must run before the model changes.
			 super.undo();

			 try
			 {
				 // Fails with CannotUndoException when another row now holds oldPattern, because
				 // setRowPatternAction refuses duplicates.
				 URLPatternTableModel.this.
					 setRowPatternAction(row, oldPattern, oldAction);
			 }
			 catch (DuplicateKeyException dke)
			 {
				 throw new javax.swing.undo.CannotUndoException();
			 }
		 }

		 public void redo() throws javax.swing.undo.CannotRedoException
		 {
			 super.redo();

			 try
			 {
				 URLPatternTableModel.this.
					 setRowPatternAction(row, newPattern, newAction);
			 }
			 catch (DuplicateKeyException dke)
			 {
				 throw new javax.swing.undo.CannotRedoException();
			 }
		 }

		 public String getPresentationName()
		 {
			 return "Replace rule for " + oldPattern;
		 }
	 }

	 /**
		* Get an UndoableEdit that will set the pattern and action for the
		* given row, or add the pattern and action and edit if
		* rowI >= getRowCount().
		*/
	 public javax.swing.undo.UndoableEdit
		 getSetRowPatternActionUndoableEdit(
		 int rowI, URLPattern p, int action)
	 {
		 if (rowI < getRowCount())
		 {
			 // The edit does not apply the change itself; an AbstractUndoableEdit starts as done,
			 // so the caller must make the change separately and only undo can be called first.
			 return new SetRowPatternActionUndoableEdit(
				 rowI, getRowPattern(rowI), getRowAction(rowI), p, action);
		 }
		 else
		 {
			 // For a row at or past the end, for example row 3 in a three-row model, an add edit
			 // is returned instead.
			 return new AddPatternActionUndoableEdit(p, action);
		 }
	 }

	 /**
		* Sets the given pattern and action into the model, firing a
		* tableRowsUpdated (if rowI < getRowCount()) or
		* tableRowsInserted (if row >= getRowCount()).
		* Throws DuplicateKeyException if the pattern duplicates one
		* in another row.
		*/
	 public void setRowPatternAction(int rowI, URLPattern p, int action)
		 throws DuplicateKeyException
	 {
		 if (rowI < getRowCount())
		 {
			 // Holding the model lock keeps the duplicate check and both writes together against
			 // the other synchronized mutators.
			 synchronized (this)
			 {
				 int dupIndex = getPatternIndex(p);

				 // A match on the same row is allowed, so a row's action can change while its
				 // pattern stays. With the pattern at row 2, setting row 2 succeeds while setting
				 // row 0 throws with index 2.
				 if (dupIndex != -1 && dupIndex != rowI)
				 {
					 throw new DuplicateKeyException("Duplicate Pattern", dupIndex);
				 }

				 Patterns.setElementAt(p, rowI);
				 Actions.setElementAt(new Integer(action), rowI);
				 fireTableRowsUpdated(rowI, rowI);
			 }
		 }
		 else
		 {
			 // A row past the end is appended as the last row, not placed at rowI.
			 addPatternAction(p, action);
		 }
	 }

	 public javax.swing.undo.UndoableEdit
		 getRemoveRowUndoableAction(int row)
	 {
		 // For a row past the end the edit stores a null pattern and DefaultAction.
		 return new RemovePatternActionUndoableEdit(
			 getRowPattern(row), getRowAction(row), row);
	 }


	 /**
	  * Remembers a removed pattern, its action and its row; a row of -1 marks a pattern that was
	  * not in the model, and undo then refuses.
	  */
	 public class RemovePatternActionUndoableEdit
	 extends javax.swing.undo.AbstractUndoableEdit
	 {
		 public RemovePatternActionUndoableEdit(URLPattern p, int action,
			 int row)
		 {
			 urlPattern   = p;
			 this.action  = action;
			 this.row  = row;
		 }

		 private URLPattern urlPattern;
		 private int action;
		 private int row = -1;

		 public String getPresentationName()
		 {
			 return "Remove rule for " + urlPattern;
		 }

		 public void undo() throws javax.swing.undo.CannotUndoException
		 {
			 super.undo();

			 if (row < 0)
			 {
				 throw new javax.swing.undo.CannotUndoException();
			 }

			 try
			 {
				 // While row is below the row count this overwrites the entry now at that index;
				 // otherwise the pattern is appended at the end.
				 URLPatternTableModel.this.
					 setRowPatternAction(row, urlPattern, action);
			 }
			 catch (DuplicateKeyException dke)
			 {
				 throw new javax.swing.undo.CannotUndoException();
			 }
		 }

		 public void redo() throws javax.swing.undo.CannotRedoException
		 {
			 super.redo();
			 // removeRow ignores an index at or past the end, so redo on a shorter table does
			 // nothing.
			 URLPatternTableModel.this.removeRow(row);
		 }
	 }


	 /**
		* Remove the given row, firing a tableRowsDeleted.
		*/
	 public synchronized void removeRow(int rowI)
	 {
		 // Both vectors drop the same index so the remaining rows stay aligned.
		 if (rowI < getRowCount())
		 {
			 Patterns.removeElementAt(rowI);
			 Actions.removeElementAt(rowI);
			 fireTableRowsDeleted(rowI, rowI);
		 }
	 }

	 public javax.swing.undo.UndoableEdit
		 getRemovePatternUndoableEdit(URLPattern p)
	 {
		 // An absent pattern gives row -1 and action 0.
		 int row = getPatternIndex(p);
		 int action = 0;

		 if (row > -1)
		 {
			 action = getRowAction(row);
		 }

		 return new RemovePatternActionUndoableEdit(p, action, row);
	 }

	 /**
		* Removes the given pattern, if present, firing a tableRowsDeleted.
		* Returns true if removed.
		*/
	 public synchronized boolean removePattern(URLPattern p)
	 {
		 // Locking again inside removeRow is fine because Java monitors are reentrant.
		 int index = getPatternIndex(p);

		 if (index >= 0)
		 {
			 removeRow(index);
			 return true;
		 }
		 else
		 {
			 return false;
		 }
	 }

	 /**
		* Removes all patterns, firing a tableRowsDeleted.
		*/
	 public void removeAll()
	 {
		 // The count is read before clearing so the event covers rows 0 to count-1; an empty model
		 // fires no event.
		 int count = getRowCount();
		 Patterns.removeAllElements();
		 Actions.removeAllElements();
		 if (count > 0)
		 {
			 fireTableRowsDeleted(0, count - 1);
		 }
	 }

	 public void commitChanges()
	 {
		 // A TableModelEvent built from the model alone tells listeners that all data may have
		 // changed, so they re-read every row.
		 fireTableChanged(new TableModelEvent(this));
	 }

	 /**
	  * Undo removes the pattern wherever it now sits, found by equality; redo appends it again as
	  * the last row.
	  */
	 public class AddPatternActionUndoableEdit
	 extends	javax.swing.undo.AbstractUndoableEdit
	 {
		 public AddPatternActionUndoableEdit(URLPattern p, int action)
		 {
			 urlPattern   = p;
			 this.action = action;
		 }

		 private URLPattern urlPattern;
		 private int action;

		 public String getPresentationName()
		 {
			 return "Add rule for " + urlPattern;
		 }

		 public void undo() throws javax.swing.undo.CannotUndoException
		 {
			 super.undo();
			 URLPatternTableModel.this.removePattern(urlPattern);
		 }

		 public void redo() throws javax.swing.undo.CannotRedoException
		 {
			 super.redo();

			 try
			 {
				 URLPatternTableModel.this.addPatternAction(urlPattern, action);
			 }
			 catch (DuplicateKeyException dke)
			 {
				 throw new javax.swing.undo.CannotUndoException();
			 }
		 }
	 }

	 /**
		* Get an UndoableEdit that will add the pattern and action to the
		* model on redo and remove it on undo.
		*/
	 public javax.swing.undo.UndoableEdit
		 getAddPatternActionUndoableEdit(URLPattern p, int action)
	 {
		 return new AddPatternActionUndoableEdit(p, action);
	 }

	 /**
		* Adds the given pattern/actionpair to the model.
		* Fires a tableRowsInserted.
		* Throws DuplicateKeyException if the URL pattern duplicates
		* one already in the table.
		*/
	 public void addPatternAction(URLPattern p, int action)
		 throws DuplicateKeyException
	 {
		 synchronized (this)
		 {
			 int dupIndex = getPatternIndex(p);

			 // Any existing equal pattern blocks the add, including one at the end.
			 if (dupIndex != -1)
			 {
				 throw new DuplicateKeyException("Duplicate Pattern", dupIndex);
			 }

			 Patterns.addElement(p);
			 Actions.addElement(new Integer(action));
			 // After the append the new row is the last one; with two rows before, row is 2.
			 int row = getRowCount() - 1;
			 fireTableRowsInserted(row, row);
		 }
	 }

	 /**
		* Returns the index of the given pattern in the model, or -1 if
		* none.
		*/
	 public int getPatternIndex(URLPattern p)
	 {
		 // Vector.indexOf uses equals and returns the first match.
		 return Patterns.indexOf(p);
	 }

	 public javax.swing.undo.UndoableEdit
		 getSetActionUndoableEdit(URLPattern p, int action)
	 {
		 // Chooses an add edit for an absent pattern and a replace edit for the row that already
		 // holds it.
		 int patternIndex = getPatternIndex(p);

		 if (patternIndex == -1)
		 {
			 return getAddPatternActionUndoableEdit(p, action);
		 }
		 else
		 {
			 return
				 getSetRowPatternActionUndoableEdit(patternIndex, p, action);
		 }
	 }

	 /**
		* Sets the action for the given patter, if it does not exist
		* calls addPatternAction(p, action).
		*/
	 public synchronized void setAction(URLPattern p, int action)
	 {
		 // The lookup and the write happen under one lock, so the duplicate exception is not
		 // expected here and is only reported.
		 int patternIndex = getPatternIndex(p);

		 try
		 {
			 if (patternIndex == -1)
			 {
				 addPatternAction(p, action);
			 }
			 else
			 {
				 setRowPatternAction(patternIndex, p, action);
			 }
		 }
		 catch (DuplicateKeyException dke)
		 {
			 reportSoftwareProblem("setAction", dke);
		 }
	 }

	 protected void reportSoftwareProblem(String msg, Exception e)
	 {
		 // The message argument is not used; only the stack trace is printed.
		 e.printStackTrace();
	 }

	 /**
		* For testing.
		*/
	 public static void main(String args[])
	 {
		 ExceptionHandler err = new SystemExceptionHandler();

		 try
		 {
			 // The settings file path comes from a system property, with a relative default file
			 // name.
			 String path = System.getProperty(
				 "nortedor.sqlcache.path", 
				 "sqlcache.properties"
			 );
			 
			 java.util.Properties dbProps = new java.util.Properties();
			 java.io.FileInputStream in = new java.io.FileInputStream(path);
			 dbProps.load(in);
			 in.close();

			 String jdbcURL = dbProps.getProperty("URL");
			 if (jdbcURL == null)
			 {
				 System.err.println("Invalid sqlcache URL not specified" + path);
				 // Exits with status 0 when the URL key is missing.
				 System.exit(0);
			 }

			 java.sql.Connection db =
				 java.sql.DriverManager.getConnection(jdbcURL, dbProps);

			 SqlNortedor spider = new SqlNortedor(db);
			 URLPatternTableModel mm = new URLPatternTableModel();

			 URLPattern p = new URLPattern();
			 mm.addPatternAction(p, 1);
			 // Setting row 0 to the pattern it already holds passes the duplicate check.
			 mm.setRowPatternAction(0, p, 1);

			 System.out.println(
				 "Patterns can replace duplicate patterns");

			 try
			 {
				 // Adding the same pattern again throws, since indexOf finds it at row 0.
				 mm.addPatternAction(p, 1);
			 }
			 catch (DuplicateKeyException dke)
			 {
				 System.out.println("Duplicate patterns cannot be added " + dke);
			 }

			 p = new URLPattern();
			 p.setPort(80);
			 // A pattern differing only in port becomes row 1; moving it into row 0 then throws
			 // because row 1 already holds it.
			 mm.addPatternAction(p, 1);

			 try
			 {
				 mm.setRowPatternAction(0, p, 1);
			 }
			 catch (DuplicateKeyException dke)
			 {
				 System.out.println("Duplicate patterns cannot be set " + dke);
			 }

			 mm.removeAll();

			 java.util.Enumeration patterns = spider.getActionPatterns();
			 while (patterns.hasMoreElements())
			 {
				 Object po = patterns.nextElement();
				 // Entries that are not URLPattern instances are skipped.
				 if (po instanceof URLPattern)
				 {
					 p = (URLPattern)po;
					 mm.addPatternAction(p, spider.getAction(p));
				 }
			 }

			 JTable tableView = new JTable(mm);
			 TableColumnModel tableColumns = tableView.getColumnModel();
			 tableColumns.setColumnSelectionAllowed(false);

			 int columnIndex = mm.getActionColumnIndex();
			 if (columnIndex > -1)
			 {
				 javax.swing.table.TableColumn column =
					 tableColumns.getColumn(columnIndex);

				 // The action column shows mapped names through ActionMapper instead of raw
				 // integers.
				 TableCellRenderer actionCell = new MappedTableCellRenderer(
					 new ActionMapper(spider)
				 );

				 column.setCellRenderer(actionCell);

				 // make the column at least as wide as the widest action name
				 int pWidth = 0;
				 java.util.Enumeration values =
					 spider.getActionDictionary().elements();
				 while (values.hasMoreElements())
				 {
					 Object value = values.nextElement();
					 // Each action dictionary value is rendered as a selected, focused cell to
					 // measure its preferred width, and the largest becomes the column's minimum
					 // width.
					 Component cell = actionCell.getTableCellRendererComponent(
						 tableView, value, true, true, 1, 0);

					 System.err.println(
						 "pWidth(" + value + ")=" +
						 cell.getPreferredSize().width);
					 pWidth = Math.max(
						 pWidth, cell.getPreferredSize().width);
				 }

				 column.setMinWidth(pWidth);
			 }

			 columnIndex = mm.getPortColumnIndex();
			 if (columnIndex > -1)
			 {
				 javax.swing.table.TableColumn column =
					 tableColumns.getColumn(columnIndex);

				 // The port column gets its own mapped renderer.
				 column.setCellRenderer(
					 new MappedTableCellRenderer(new PortMapper())
				 );
			 }

			 JFrame frame = new JFrame("URLPatternTable");
			 JScrollPane scrollpane = new JScrollPane(tableView);
			 scrollpane.setPreferredSize(new java.awt.Dimension(700, 300));
			 frame.getContentPane().add(scrollpane);

			 frame.addWindowListener(new java.awt.event.WindowAdapter()
			 {
				 public void windowClosing(java.awt.event.WindowEvent e)
				 {
					 // Closing the window ends the process.
					 System.exit(0);
				 }
			 });

			 frame.pack();
			 frame.setVisible(true);
		 }
		 catch (Exception e)
		 {
			 // Any failure while loading, connecting or filling the model goes to the handler.
			 err.handleException(e);
		 }
	 }
}
