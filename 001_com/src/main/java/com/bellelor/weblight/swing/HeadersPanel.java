/*
 * Shows a two-column table of request header names and values and lets the user add, edit and
 * delete headers, copying them to and from an attached WebLight. The Add and Edit buttons open a
 * modal RequestPropertyDialog. Its OK listener checks the input, looks for a clashing name
 * case-insensitively, changes the table model, posts an undoable edit through the shared
 * UndoableEditSupport and then calls save. Delete removes the selected rows as one compound edit.
 * The inner edit classes undo and redo by calling the panel's row methods on the same table model,
 * and a selection listener enables Edit and Delete only while rows are selected.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.net.RequestPropertyDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.apache.commons.logging.Log;

public class HeadersPanel extends JPanel
  implements WebLightComponent
{
  private static Log LOG = Factory.getJCLog(HeadersPanel.class);

  private javax.swing.JScrollPane headersScroll;
  private javax.swing.JButton addButton;
  private javax.swing.JButton deleteButton;
  private javax.swing.JButton editButton;
  private javax.swing.JTable headersTable;


  public HeadersPanel() {
    initComponents();
  }

  private void initComponents() {
    headersScroll = new javax.swing.JScrollPane();
    headersTable = new javax.swing.JTable();
    addButton = new javax.swing.JButton();
    editButton = new javax.swing.JButton();
    deleteButton = new javax.swing.JButton();

    setLayout(new java.awt.GridBagLayout());

    headersScroll.setToolTipText("Headers sent with requests");
    headersScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    headersTable.setToolTipText("Headers sent with requests");
    headersTable.setModel(headersTableModel);
    // The preferred height is tiny, but the scroll pane is laid out with fill BOTH and weighty 1,
    // so it still grows to fill the panel's height.
    headersTable.setPreferredScrollableViewportSize(new java.awt.Dimension(450, 10));
    initHeadersTableColumnModel();
    addEnableButtonsListener();
    headersScroll.setViewportView(headersTable);

    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    // Spanning the remaining rows puts the table in the first column, and each button's gridwidth
    // REMAINDER then stacks the buttons one per row in the column to its right.
    gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    add(headersScroll, gridBagConstraints);

    addButton.setToolTipText("Add a header");
    addButton.setMnemonic('a');
    addButton.setText("Add...");
    addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 0);
    add(addButton, gridBagConstraints);

    editButton.setToolTipText("Edit selected header");
    editButton.setMnemonic('e');
    editButton.setText("Edit...");
    // Edit and Delete start disabled, and enableButtons turns them on once a row is selected.
    editButton.setEnabled(false);
    editButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editButtonActionPerformed(evt);
            }
        });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
    add(editButton, gridBagConstraints);

    deleteButton.setToolTipText("Delete selected header(s)");
    deleteButton.setMnemonic('d');
    deleteButton.setText("Delete");
    deleteButton.setEnabled(false);
    deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(6, 6, 12, 0);
    add(deleteButton, gridBagConstraints);

  }


  private void editButtonActionPerformed(java.awt.event.ActionEvent evt) {
    if(headersTable.getSelectedRowCount() < 1) {
      JOptionPane.showMessageDialog(this, "No headers are currently selected", "Nothing to Edit", JOptionPane.ERROR_MESSAGE);
    } else {
      // getSelectedRow gives the lowest selected index, so with several rows selected only the top
      // one is edited.
      int editRow = headersTable.getSelectedRow();
      String oldName = getNameByRow(editRow);
      RequestPropertyDialog dialog = new RequestPropertyDialog(getDialogFrameParent(), true);
      dialog.setTitle("Edit Header: " + oldName);
      dialog.setPropertyName(oldName);
      dialog.setPropertyValue(getValueByRow(editRow));
      // The dialog is modal, so show blocks until it closes, and the listener does all the work,
      // including closing it once the input is complete.
      dialog.setOkActionListener(new EditHeaderActionListener(dialog, editRow));
      dialog.setLocationRelativeTo(this);
      dialog.show();
    }
  }


  private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
    int[] rows = headersTable.getSelectedRows();
    if(rows == null || rows.length == 0) {
      JOptionPane.showMessageDialog(this, "No headers are currently selected.\nSelect header(s) to delete then Delete again.", "Nothing to delete", JOptionPane.ERROR_MESSAGE);
    } else {
      // Grouping the removals makes listeners get one compound edit, so a single undo restores
      // every deleted row. The compound undoes its parts in reverse, so with rows 1 and 3 selected
      // it removes 3 then 1, and undo reinserts 1 then 3, each at its original index.
      undoableEditSupport.beginUpdate();
      // remove from the last selected row down so the remaining indexes stay valid
      for(int rowsIndex = rows.length - 1; rowsIndex >= 0; rowsIndex--) {
        // Name and value are read before the row is removed, because after removal they can no
        // longer be read by index.
        RemoveHeaderUndoableEdit undo = new RemoveHeaderUndoableEdit(rows[rowsIndex], getNameByRow(rows[rowsIndex]), getValueByRow(rows[rowsIndex]));
        removeHeaderByRow(rows[rowsIndex]);
        undoableEditSupport.postEdit(undo);
      }
      undoableEditSupport.endUpdate();
      // Saved once after all removals rather than once per row.
      save();
    }
  }

  private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
    RequestPropertyDialog dialog = new RequestPropertyDialog(getDialogFrameParent(), true);
    dialog.setTitle("Add Header");
    dialog.setOkActionListener(new AddHeaderActionListener(dialog));
    dialog.setLocationRelativeTo(this);
    dialog.show();
  }

  protected java.awt.Frame getDialogFrameParent() {
    try {
      // Null comes back when the panel has no window. A window that is not a Frame, such as a
      // dialog, makes the cast throw, which is caught here and also yields a null dialog parent.
      return (java.awt.Frame)SwingUtilities.getWindowAncestor(this);
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Replaces the whole table contents with the map's entries in the map's own iteration order. It
   * posts no undoable edit and does not call save.
   */
  public synchronized void setHeaders(Map headers) {
    DefaultTableModel model = getHeadersTableModel();
    // The row count is read again on each pass, so the last row is removed until none remain.
    for(int row = model.getRowCount(); row > 0; row = model.getRowCount()) {
      model.removeRow(row - 1);
    }
    Iterator iterateHeaders = headers.entrySet().iterator();
    while(iterateHeaders.hasNext()) {
      Map.Entry header = (Map.Entry)iterateHeaders.next();
      Object[] row = new Object[] { header.getKey(), header.getValue() };
      model.addRow(row);
    }
  }


  /**
   * Builds a TreeMap keyed by the name column, so the result is sorted by name and a later row
   * with an equal key overwrites an earlier one.
   */
  public synchronized Map getHeaders() {
    DefaultTableModel model = getHeadersTableModel();
    Map returns = new TreeMap();
    for(int row = 0; row < getHeaderCount(); row++) {
      returns.put(model.getValueAt(row, 0), model.getValueAt(row, 1));
    }
    return returns;
  }


  protected void initHeadersTableColumnModel() {
    headersTable.getColumnModel();
  }


  /**
   * Scans rows in order and returns the index of the first whose name equals the argument ignoring
   * case, or -1. A null argument or a non-String name cell throws inside the try; the exception is
   * swallowed and that row is skipped, so a null name always yields -1.
   */
  public synchronized int getRowByName(String name) {
    TableModel model = getHeadersTableModel();
    for(int row = 0; row < getHeaderCount(); row++) {
      model.getValueAt(row, 0);
      try {
        if(!name.equalsIgnoreCase((String)model.getValueAt(row, 0))) {
          continue;
        }
        return row;
      } catch(Exception hell) {
      }
    }
    return -1;
  }

  public int getHeaderCount() {
    return getHeadersTableModel().getRowCount();
  }

  private String headerColumnNames[] = new String[] {
    "Name", "Value"
  };
  /**
   * Created by a field initializer, which runs before the constructor body, so the model exists
   * when initComponents installs it on the table. Column 0 holds names and column 1 values, and
   * every row accessor depends on that order.
   */
  private DefaultTableModel headersTableModel = new DefaultTableModel(headerColumnNames, 0);

  /**
   * Shared by all edit paths. Registered listeners receive each posted edit, and posts between
   * beginUpdate and endUpdate reach them as one compound edit at the final endUpdate.
   */
  private UndoableEditSupport undoableEditSupport= new UndoableEditSupport();

  /**
   * While this is null the panel edits its table only, and save does nothing.
   */
  private WebLight webLight;

  protected DefaultTableModel getHeadersTableModel() {
    return headersTableModel;
  }


  public void removeHeaderByRow(int row) {
    // DefaultTableModel shifts every later row up by one, so stored indexes above this row become
    // stale.
    getHeadersTableModel().removeRow(row);
  }


  /**
   * Remembers a removed row by its index, not its name. Undo reinserts the name and value at that
   * index and redo removes that index again, so it is only correct while the table matches its
   * state around the original removal.
   */
  public class RemoveHeaderUndoableEdit
    extends AbstractUndoableEdit
  {

    private int row;
    private String name;
    private String value;

    protected RemoveHeaderUndoableEdit() {

    }

    public RemoveHeaderUndoableEdit(int row, String name, String value) {
      this();
      setRow(row);
      setName(name);
      setValue(value);
    }

    public int getRow() {
      return row;
    }

    public void setRow(int row) {
      this.row = row;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public void undo()
      throws CannotUndoException
    {
      // The superclass call comes first, so an edit that may not be undone throws
      // CannotUndoException before the table is touched.
      super.undo();
      insertHeader(getRow(), getName(), getValue());
    }

    public void redo()
      throws CannotRedoException
    {
      super.redo();
      removeHeaderByRow(getRow());
    }

  }

  /**
   * Returns the value cell as text. A negative row gives null, and so does a null cell, because
   * toString throws and the NullPointerException is caught.
   */
  public String getValueByRow(int row) {
    if(row < 0 || row > getHeaderCount()) return null;
    TableModel model = getHeadersTableModel();
    Object returns = model.getValueAt(row, 1);
    try {
      return returns.toString();
    } catch(NullPointerException npe) {
      return null;
    }
  }


  public String getNameByRow(int row) {
    // Same bounds and null handling as getValueByRow, applied to the name column.
    if(row < 0 || row > getHeaderCount()) return null;
    TableModel model = getHeadersTableModel();
    Object returns = model.getValueAt(row, 0);
    try {
      return returns.toString();
    } catch(NullPointerException npe) {
      return null;
    }
  }

  public void setValueByRow(int row, String value) {
    TableModel model = getHeadersTableModel();
    model.setValueAt(value, row, 1);
  }

  public void setNameByRow(int row, String name) {
    TableModel model = getHeadersTableModel();
    model.setValueAt(name, row, 0);
  }


  /**
   * Appends at the end and returns the new row count, one more than the new row's index; with 2
   * rows it appends row 2 and returns 3.
   */
  public int addHeader(String name, String value) {
    Object[] rowData = new Object[] { name, value };
    DefaultTableModel model = getHeadersTableModel();
    model.addRow(rowData);
    return getHeaderCount();
  }

  public void insertHeader(int row, String name, String value) {
    Object[] rowData = new Object[] { name, value };
    DefaultTableModel model = getHeadersTableModel();
    // Rows at this index and after move down by one, which lets RemoveHeaderUndoableEdit put a
    // header back in its old place.
    model.insertRow(row, rowData);
  }


  private void fireUndoableEditHappened(UndoableEdit undoable) {
    undoableEditSupport.postEdit(undoable);
    save();
  }

  public synchronized void addUndoableEditListener(UndoableEditListener listener) {
    undoableEditSupport.addUndoableEditListener(listener);
  }

  public synchronized void removeUndoableEditListener(UndoableEditListener listener) {
    undoableEditSupport.removeUndoableEditListener(listener);
  }


  /**
   * Finds its header by name at undo time instead of storing an index, so rows inserted or removed
   * before it do not break it. Undo throws CannotUndoException when no row has the name. Redo
   * refuses when the name is already present and otherwise appends the header at the end.
   */
  public class AddHeaderUndoableEdit
    extends AbstractUndoableEdit
  {

    private String name;
    private String value;


    protected AddHeaderUndoableEdit() {
    }


    public AddHeaderUndoableEdit(String name, String value) {
      this();
      setName(name);
      setValue(value);
    }


    protected void setName(String name) {
      this.name = name;
    }


    protected void setValue(String value) {
      this.value = value;
    }


    public String getName() {
      return name;
    }


    public String getValue() {
      return value;
    }


    public String getPresentationName() {
      return "Add header " + getName() + "=" + getValue();
    }


    public void undo()
      throws CannotUndoException
    {
      super.undo();
      int index = getRowByName(getName());
      if(index == -1) {
        throw new CannotUndoException();
      }
      removeHeaderByRow(index);
    }


    public void redo()
      throws CannotRedoException
    {
      super.redo();
      int index = getRowByName(getName());
      if(index != -1) {
        throw new CannotUndoException();
      }
      addHeader(getName(), getValue());
    }

  }


  public class ReplaceHeaderUndoableEdit
    extends AbstractUndoableEdit
  {

    private String oldName;
    private String oldValue;
    private String newName;
    private String newValue;


    protected ReplaceHeaderUndoableEdit() {
    }


    public ReplaceHeaderUndoableEdit(String oldName, String oldValue, String newName, String newValue) {
      this();
      setOldName(oldName);
      setOldValue(oldValue);
      setNewName(newName);
      setNewValue(newValue);
    }


    public String getOldName() {
      return oldName;
    }


    public void setOldName(String oldName) {
      this.oldName = oldName;
    }


    public String getOldValue() {
      return oldValue;
    }


    public void setOldValue(String oldValue) {
      this.oldValue = oldValue;
    }


    public String getNewName() {
      return newName;
    }


    public void setNewName(String newName) {
      this.newName = newName;
    }


    public String getNewValue() {
      return newValue;
    }


    public void setNewValue(String newValue) {
      this.newValue = newValue;
    }


    /**
     * Undo is allowed only while a row has the new name and, if the name changed, no row has the
     * old name, so restoring cannot create a duplicate. For "Accept" renamed to "Accept-Charset",
     * undo needs "Accept-Charset" present and "Accept" absent.
     */
    public boolean canUndo() {
      boolean retValue = super.canUndo();
      if(retValue) {
        String newName = getNewName();
        int newIndex = getRowByName(newName);
        if(newIndex == -1) {
          retValue = false;
        } else {
          String oldName = getOldName();
          if(!newName.equals(oldName)) {
            retValue = getRowByName(oldName) == -1;
          }
        }
      }
      return retValue;
    }

    /**
     * Mirrors canUndo: the old name must be present and, if the name changes, the new name must be
     * absent.
     */
    public boolean canRedo() {
      boolean retValue = super.canRedo();
      if(retValue) {
        String oldName = getOldName();
        int oldIndex = getRowByName(oldName);
        if(oldIndex == -1) {
          retValue = false;
        } else {
          String newName = getNewName();
          if(!oldName.equals(newName)) {
            retValue = getRowByName(newName) == -1;
          }
        }
      }
      return retValue;
    }


    public String getPresentationName() {
      return "Replace " + getOldName() + "=" + getOldValue() + " with " + getNewName() + "=" + getNewValue();
    }

    public void undo()
      throws CannotUndoException
    {
      super.undo();
      // Locates the row by its current (new) name and writes the old name and value back into that
      // same row, so its position is kept.
      int index = getRowByName(getNewName());
      setNameByRow(index, getOldName());
      setValueByRow(index, getOldValue());
    }


    public void redo()
      throws CannotRedoException
    {
      super.redo();
      // Locates the row by the old name and writes the new name and value in place.
      int index = getRowByName(getOldName());
      setNameByRow(index, getNewName());
      setValueByRow(index, getNewValue());
    }

  }




  /**
   * A plain key and value holder usable wherever a Map.Entry is expected. setValue returns the
   * previous value, as the Map.Entry contract requires.
   */
  public static class Header
    implements Map.Entry, Serializable
  {

    private Object key;
    private Object value;

    protected Header() {
    }

    public Header(Object key, Object value) {
      this();
      setKey(key);
      setValue(value);
    }

    public Object getKey() { return key; }
    public Object getValue() { return value; }

    public Object setValue(Object obj) {
      Object returns = value;
      value = obj;
      return returns;
    }

    protected void setKey(Object key) { this.key = key; }

  }


  /**
   * Handles OK in the Add dialog. The name and value are trimmed and must be non-empty. On an
   * empty field, choosing OK in the prompt keeps the dialog open for correction, while Cancel
   * closes it with no change.
   */
  public class AddHeaderActionListener
    implements ActionListener
  {

    private RequestPropertyDialog dialog;

    public AddHeaderActionListener(RequestPropertyDialog dialog) {
      this();
      setRequestPropertyDialog(dialog);
    }

    public AddHeaderActionListener() {
    }

    public void setRequestPropertyDialog(RequestPropertyDialog dialog) {
      this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent actionEvent) {
      boolean isComplete = true;
      String name = dialog.getPropertyName();
      if(name != null) {
        name = name.trim();
      }
      if(name == null || name.length() == 0) {
        dialog.setOk(false);
        int opt = JOptionPane.showConfirmDialog(dialog, "Headers must have names.\nDo you want to set the header name?", "Header Name Required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
        // OK means the user wants to fix the name, so the dialog must stay open.
        isComplete = opt != JOptionPane.OK_OPTION;
      } else {
        String value = dialog.getPropertyValue();
        if(value == null) {
          value = "";
        } else {
          value = value.trim();
        }
        if(value.length() == 0) {
          int opt = JOptionPane.showConfirmDialog(dialog, "Headers must have values.\nDo you want to set the header value?", "Header Value Required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
          isComplete = opt != JOptionPane.OK_OPTION;
        } else {
          int row = getRowByName(name);
          // A negative row means no existing header has this name in any letter case, so a new row
          // is appended.
          if(row < 0 || row >= getHeaderCount()) {
            // The edit is created before the change but posted after it, so listeners only hear of
            // changes already made to the table.
            UndoableEdit edit = new AddHeaderUndoableEdit(name, value);
            addHeader(name, value);
            undoableEditSupport.postEdit(edit);
            save();
          } else {
            String oldValue = getValueByRow(row);
            // An existing header with the same name turns the add into a choice: Yes replaces that
            // row's value, No returns to the dialog, and Cancel or closing the prompt closes the
            // dialog unchanged.
            String message = "The current value for " + name + " is " + oldValue + "\nDo you want to replace it with " + value + "?";
            int opt = JOptionPane.showConfirmDialog(dialog, message, "Duplicate Header Name", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
            switch(opt) {
            case JOptionPane.YES_OPTION:
              // The same name is passed as old and new, so canUndo and canRedo only require that a
              // row with that name exists.
              UndoableEdit undoable = new ReplaceHeaderUndoableEdit(name, oldValue, name, value);
              setValueByRow(row, value);
              undoableEditSupport.postEdit(undoable);
              save();
              isComplete = true;
              break;
            case JOptionPane.NO_OPTION:
              isComplete = false;
              break;
            default:
              isComplete = true;
            }
          }
        }
      }
      if(isComplete) {
        dialog.setVisible(false);
        dialog.dispose();
      }
    }

  }


  /**
   * Handles OK in the Edit dialog for the row chosen when the dialog opened. It validates like the
   * Add listener but renames and revalues that row in place.
   */
  public class EditHeaderActionListener
    implements ActionListener
  {

    private int row;
    private RequestPropertyDialog dialog;

    public EditHeaderActionListener(RequestPropertyDialog dialog, int row) {
      this();
      setRequestPropertyDialog(dialog);
      setRow(row);
    }

    protected EditHeaderActionListener() {
    }

    public void setRow(int row) {
      this.row = row;
    }

    public int getRow() {
      return row;
    }

    public void setRequestPropertyDialog(RequestPropertyDialog dialog) {
      this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent actionEvent) {
      boolean isComplete = true;
      String name = dialog.getPropertyName();
      if(name != null) {
        name = name.trim();
      }
      if(name == null || name.length() == 0) {
        dialog.setOk(false);
        int opt = JOptionPane.showConfirmDialog(dialog, "Headers must have names.\nDo you want to set the header name?", "Header Name Required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
        isComplete = opt != JOptionPane.OK_OPTION;
      } else {
        String value = dialog.getPropertyValue();
        if(value == null) {
          value = "";
        } else {
          value = value.trim();
        }
        if(value.length() == 0) {
          int opt = JOptionPane.showConfirmDialog(dialog, "Headers must have values.\nDo you want to set the header value?", "Header Value Required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
          isComplete = opt != JOptionPane.OK_OPTION;
        } else {
          int row = getRowByName(name);
          int oldRow = getRow();
          // row == oldRow covers a name that still matches the edited row itself, for example
          // "Accept" retyped as "accept" in row 2: getRowByName returns 2, so it is a plain
          // in-place replace and not a clash.
          if(row < 0 || row >= getHeaderCount() || row == oldRow) {
            // Old name and value are read before the row is overwritten so undo can restore them.
            UndoableEdit undoable = new ReplaceHeaderUndoableEdit(getNameByRow(oldRow), getValueByRow(oldRow), name, value);
            setValueByRow(oldRow, value);
            setNameByRow(oldRow, name);
            undoableEditSupport.postEdit(undoable);
            save();
            isComplete = true;
          } else {
            String oldValue = getValueByRow(row);
            String message = "The current value for " + name + " is " + oldValue + "\nDo you want to replace it with " + value + "?";
            int opt = JOptionPane.showConfirmDialog(dialog, message, "Duplicate Header Name", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
            switch(opt) {
            case JOptionPane.YES_OPTION:
              UndoableEdit replaceUndoable = new ReplaceHeaderUndoableEdit(getNameByRow(oldRow), getValueByRow(oldRow), name, value);
              setValueByRow(oldRow, value);
              setNameByRow(oldRow, name);
              // Taking the new name from another row means that row must go. Its data is captured
              // before removal, and its stored index is the one it had before removal, which is
              // where undo reinserts it.
              UndoableEdit removeUndoable = new RemoveHeaderUndoableEdit(row, getNameByRow(row), getValueByRow(row));
              removeHeaderByRow(row);
              // The removal is posted before the replace, so undoing the compound reverts the
              // rename first, while the new name sits on one row only, and then reinserts the
              // removed row.
              undoableEditSupport.beginUpdate();
              undoableEditSupport.postEdit(removeUndoable);
              undoableEditSupport.postEdit(replaceUndoable);
              undoableEditSupport.endUpdate();
              save();
              isComplete = true;
              break;
            case JOptionPane.NO_OPTION:
              isComplete = false;
              break;
            default:
              isComplete = true;
            }
          }
        }
      }
      if(isComplete) {
        dialog.setVisible(false);
        dialog.dispose();
      }
    }

  }


  /**
   * Loads the table from the WebLight's common headers, or empties it when null. It does not call
   * save, so loading does not write back.
   */
  public void setWebLight(WebLight webLight) {
    this.webLight = webLight;
    if(webLight != null) {
      setHeaders(webLight.getCommonHeaders());
    } else {
      setHeaders(new HashMap());
    }
  }
  
  /**
   * Copies the full sorted header map into the WebLight. Each add, edit and delete path calls this
   * after posting its edit.
   */
  public void save() {
    if(webLight != null) {
      webLight.setCommonHeaders(getHeaders());
    }
  }
  

  public void enableButtons() {
    boolean e;
    try {
      // Edit and Delete are enabled exactly while at least one row is selected; an exception is
      // logged and treated as no selection.
      e = !headersTable.getSelectionModel().isSelectionEmpty();		
    } catch (Exception ex) {
      LOG.warn("enableButtons", ex);
      e = false;
    }
    editButton.setEnabled(e);
    deleteButton.setEnabled(e);
  }

  private void addEnableButtonsListener() {

    // Fires on every selection change, including those made by clicks and by rows being removed,
    // so button state follows the table.
    headersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
        public void valueChanged(ListSelectionEvent e) {
          enableButtons();
        }
      });
  }

}
