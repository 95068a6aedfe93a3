/*
 * Presents the errors of an ErrorTableModel grouped by systemId: each group gets a summary row,
 * followed by one row per error while the group is expanded. Display order lives in rows, built
 * with the node comparator, and every summary node also keeps its full list of children whether or
 * not they are visible. A listener on the source model turns inserts and deletes into incremental
 * updates that renumber the stored source row indices, and turns most other events into a full
 * rebuild through initRows. Cell values for error rows are read back from the source model by
 * stored row index. Methods that change rows expect the event dispatch thread and only log when
 * called elsewhere.
 */
package com.bellelor.wrt.swing.diagnostics;

import com.bellelor.swing.list.SortedListModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Mapping from model from ErrorTableModel and column index
 * to displayable values.
 * <p>Implements a summary column, which when toggled
 * displays or hides matching rows bearing the same
 * systemId.</p>
 * <p>Uses a SortedListModel to maintain a sorted order
 * of Errors.</p>
 * <p>Maintains a set of SelectedMessages.</p>
 * <p>Listens to updates from the ErrorTableModel to update
 * its rows.</p>
 */

public class ErrorTableTreeModel extends AbstractTableModel
  implements SourceErrorModel {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = 
      Logger.getLogger(ErrorTableTreeModel.class.getName());

  /**
   * Shared by rows and by every summary node's child list: two row nodes compare by source row
   * index, and any other pair compares by their SourceErrors.
   */
  private transient ErrorTableTreeNodeComparator nodeComparator = 
    new ErrorTableTreeNodeComparator();

  /**
   * Holds the summary nodes plus the row nodes of expanded groups. These row nodes are the same
   * objects held in their summary's children, so renumbering a node through one list is seen in
   * the other.
   */
  private transient SortedListModel<ErrorTableTreeNode> rows = 
    new SortedListModel<ErrorTableTreeNode>(nodeComparator);

  private transient ErrorTableModel errorTableModel;

  /**
   * Constructs an ErrorTableTreeModel without an error table model;
   * setErrorTableModel must be called before the data is valid.
   * @see #setErrorTableModel
   */
  public ErrorTableTreeModel()
  {
    super();
  }

  /**
   * Detaches the listener from the previous model before switching so that its events stop
   * arriving here, then rebuilds all rows. Passing null leaves the table empty.
   */
  public void setErrorTableModel(ErrorTableModel errorTableModel)
  {
    removeErrorTableModelListener();
    this.errorTableModel = errorTableModel;
    addErrorTableModelListener();
    initRows();
  }

  public ErrorTableModel getErrorTableModel()
  {
    return errorTableModel;
  }

  public int getRowCount()
  {
    if (errorTableModel != null)
      return rows.size();
    else
      return 0;
  }

  public static final int COLUMN_INDEX_LINE = 0;
  public static final int COLUMN_INDEX_COL = 1;
  public static final int COLUMN_INDEX_DESCRIPTION = 2;
  public static final int COLUMN_INDEX_TOGGLE = 3;

  /**
   * Summary rows show their systemId in the toggle column, so both names refer to one column.
   */
  public static final int COLUMN_INDEX_SUMMARY = COLUMN_INDEX_TOGGLE;

  private static final Class<?>[] columnClasses = {
    Integer.class,
    Integer.class,
    String.class,
    Icon.class};
    
  public Class<?> getColumnClass(int column)
  {
    return columnClasses[column];
  }

  private static final String[] columnNames = {
    "Line", "Col", "Description", "Toggle"};

  public String getColumnName(int column)
  {
    return columnNames[column];
  }

  public int getColumnCount()
  {
    return columnNames.length;
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // An out-of-range row is logged at WARNING and returns null instead of throwing.
    if (rowIndex >= 0 && rowIndex < getRowCount())
    {
      return rows.get(rowIndex).getValue(columnIndex);
    }
    else
    {
      logger.warning("row("+rowIndex+") out of range");
      return null;
    }
  }

  private void removeErrorTableModelListener()
  {
    if (errorTableModel != null)
      errorTableModel.removeTableModelListener(errorTableModelListener);
  }

  private void addErrorTableModelListener()
  {
    if (errorTableModel != null)
      errorTableModel.addTableModelListener(errorTableModelListener);
  }

  /**
   * Rebuilds from scratch by treating every source row as newly inserted. It fires a full data
   * change even when the source model is empty or missing, so views drop stale rows.
   */
  private void initRows()
  {
    rows.clear();
    if (errorTableModel != null)
    {
      int rowCount = errorTableModel.getRowCount();
      if (rowCount > 0)
        addParentRows(0, rowCount - 1);
      // else we have a valid, empty model
    }
    // else we have an invalid model
    fireTableDataChanged();
  }

  /**
   * Adds source rows firstRow..lastRow, given in either order with negatives clamped to 0. It
   * works in two phases: first it shifts the indices of existing row nodes, then it creates the
   * new nodes. It requires a source model in which start is a valid row.
   */
  protected void addParentRows(int firstRow, int lastRow)
  {
    if (logger.isLoggable(Level.WARNING))
    {
      assertThread();
      if (logger.isLoggable(Level.FINE))
        assertInvariant();
    }
    
    int start, end;
    if (firstRow < lastRow)
    {
      start = firstRow;
      end = lastRow;
    }
    else
    {
      start = lastRow;
      end = firstRow;
    }
    start = Math.max(0, start);
    end = Math.max(0, end);
    int numAdded = end-start+1;

    // adjust previous row numbers if needed
    ErrorSummaryNode firstParentNode = new ErrorSummaryNode
      (errorTableModel.getError(start).getSystemId());
    // Finds the position of the first new error's summary, or where that summary would go. A
    // negative result encodes the insertion point, so -3 means position 2. Summaries sorted before
    // this position are not visited.
    int rowIndex = rows.findIndex(firstParentNode);
    if (rowIndex < 0)
      rowIndex = 0 - rowIndex - 1; // insertion point
    // Walks summary by summary; for an expanded summary, the extra increments skip its visible
    // children so that the next fetch lands on a summary. Each child at or past start moves up by
    // numAdded, so inserting 2..4 turns row 3 into 6 and frees those indices for the new nodes.
    while (rowIndex < rows.size())
    {
      ErrorTableTreeNode row = rows.get(rowIndex++);
      if (row instanceof ErrorSummaryNode)
      {
        ErrorSummaryNode parentNode = (ErrorSummaryNode)row;
        boolean isParentExpanded = parentNode.isExpanded();
        for (ErrorTableRowNode rowNode : parentNode.children)
        {
          if (rowNode.row >= start)
            rowNode.row += numAdded;
          if (isParentExpanded)
            rowIndex++;
        }
      }
    }

    if (logger.isLoggable(Level.FINE))
      assertInvariant();

    // Add the errors, maintaining sorted order
    ErrorSummaryNode parent = null;
    // Consecutive errors with the same systemId reuse the previous summary. A change of systemId
    // looks the summary up again, or creates and inserts a new one, which starts expanded.
    for (int errorIndex = start; errorIndex <= end; errorIndex++)
    {
      SourceError sourceError = errorTableModel.getError(errorIndex);
      ErrorTableRowNode node = 
        new ErrorTableRowNode(errorIndex, sourceError);

      if (parent != null && 
          !parent.getSourceError().getSystemId().equals
          (sourceError.getSystemId()))
      {
        parent = null;
      }

      if (parent == null)
      {
        ErrorSummaryNode tmp = 
          new ErrorSummaryNode(sourceError.getSystemId());
        int parentIndex = rows.findIndex(tmp);
        if (parentIndex < 0)
        {
          parent = tmp;
          rows.add(parent);
        }
        else
          parent = (ErrorSummaryNode)rows.get(parentIndex);
      }
      
      // Every node joins its summary's children, but it goes into rows only while that summary is
      // expanded; toggleRow inserts the rest later.
      parent.add(node);
      if (isExpanded(parent)) {
        rows.add(node);

        // Diagnostic only: logs when the new node does not sit inside its parent's block of
        // visible rows.
        if (logger.isLoggable(Level.FINE))
        {
          int parentIndex = rows.findIndex(parent);
          if (parentIndex < 0)
          {
            logger.fine("Parent " + 
                        parent.getSourceError().getSystemId() +
                        " not found");
          }
          else
          {
            int nodeIndex = rows.findIndex(node);
            if (nodeIndex < parentIndex)
            {
              logger.fine(node.getSourceError().getSystemId()+ 
                          ":" + node.getSourceError() + 
                          " before parent " + 
                          parent.getSourceError().getSystemId());
            }
            else if (nodeIndex > parentIndex + parent.children.size())
            {
              logger.fine(node.getSourceError().getSystemId()+ 
                          ":" + node.getSourceError() + 
                          " beyond children of parent " + 
                          parent.getSourceError().getSystemId());
            }
          }
        }
      }

    }
    if (logger.isLoggable(Level.FINE))
    {
      if (!assertInvariant())
      {
        logger.fine("Failed after adding " + numAdded);

        for (int logRowIndex = start; logRowIndex <= end; logRowIndex++)
        {
          SourceError sourceError = errorTableModel.getError(logRowIndex);
          logger.fine("row["+logRowIndex+"] = " +
                      sourceError.getSystemId() + ":" + sourceError); 
        }
      }
    }

    fireTableDataChanged();
  }

  protected void parentRowsInserted(int firstRow, int lastRow)
  {
    addParentRows(firstRow, lastRow);
  }

  /**
   * Removes source rows firstRow..lastRow, in either order and clamped at 0. Children in the range
   * are dropped from every summary, and a summary left without children is removed. Visible row
   * nodes in the range leave rows, and those past the range shift down by numDeleted, so deleting
   * 2..4 turns row 7 into 4. An event fires only when something was removed; renumbering alone
   * fires nothing.
   */
  protected void parentRowsDeleted(int firstRow, int lastRow)
  {
    if (logger.isLoggable(Level.WARNING))
      assertThread();

    int start, end;
    if (firstRow < lastRow)
    {
      start = firstRow;
      end = lastRow;
    }
    else
    {
      start = lastRow;
      end = firstRow;
    }
    start = Math.max(0, start);
    end = Math.max(0, end);
    int numDeleted = end-start+1;

    boolean isChanged = false;
    Iterator<ErrorTableTreeNode> rowIterator = rows.iterator();
    while (rowIterator.hasNext())
    {
      ErrorTableTreeNode row = rowIterator.next(); 
      if (row instanceof ErrorSummaryNode)
      {
        ErrorSummaryNode parentNode = (ErrorSummaryNode)row;
        Iterator<ErrorTableRowNode> childNodeIterator = 
          parentNode.children.iterator();
        while (childNodeIterator.hasNext())
        {
          ErrorTableRowNode rowNode = childNodeIterator.next();
          if (rowNode.row >= start && rowNode.row <= end)
          {
            childNodeIterator.remove();
          }
        }
        if (parentNode.children.size() <= 0)
        {
          rowIterator.remove();
          isChanged = true;
        }
      }
      else if (row instanceof ErrorTableRowNode)
      {
        ErrorTableRowNode rowNode = (ErrorTableRowNode)row;
        if (rowNode.row >= start)
        {
          if (rowNode.row <= end)
          {
            rowIterator.remove();
            isChanged = true;
          }
          else
            rowNode.row -= numDeleted;
        }
      }
    }

    if (logger.isLoggable(Level.FINE))
      assertInvariant();

    if (isChanged)
      fireTableDataChanged();
  }

  /**
   * Only logs a WARNING with the current stack when called off the event dispatch thread;
   * execution carries on.
   */
  private void assertThread()
  {
    if (logger.isLoggable(Level.WARNING) &&
        !SwingUtilities.isEventDispatchThread())
    {
      Exception ex = new Exception("Called from non event dispatch thread");
      Throwable toLog = ex.fillInStackTrace();
      logger.log(Level.WARNING, "Model manipulated from wrong thread", toLog);
    }
  }

  /**
   * Checks, at FINE level only, the layout the other methods keep: summaries strictly ascending,
   * each child sharing its summary's systemId, and each visible row node following an expanded
   * summary of the same systemId that lists it as a child. Violations are logged and make the
   * result false; below FINE the result is always true.
   */
  private boolean assertInvariant()
  {
    boolean invariant = true;
    if (logger.isLoggable(Level.FINE))
    {
      ErrorTableTreeNodeComparator comparator = new ErrorTableTreeNodeComparator();
      // assert rows are sorted
      ErrorSummaryNode parentRow = null;
      for (ErrorTableTreeNode row : rows)
      {
        if (row instanceof ErrorSummaryNode) // is Parent
        {
          if (parentRow != null)
          {
            int comparison = comparator.compare(parentRow, row);
            if (comparison >= 0)
            {
              invariant = false;
              logger.fine("Parents out of order (" + 
                          row.getSourceError().getSystemId() +
                          ") should not be after (" + 
                          parentRow.getSourceError().getSystemId() + ")");
            }
          }

          parentRow = (ErrorSummaryNode)row;
          Iterator childIterator = parentRow.children.iterator();
          while (childIterator.hasNext())
          {
            ErrorTableTreeNode child = (ErrorTableRowNode)childIterator.next();
            String systemId = parentRow.getSourceError().getSystemId();
            if (!systemId.equals(child.getSourceError().getSystemId()))
            {
              invariant = false;
              logger.fine("Parent for (" + systemId + 
                          ") has invalid child " +
                          child.getSourceError());
            }
          }
        }
        else // is Row
        {
          if (parentRow == null)
          {
            invariant = false;
            logger.fine("Orphan (" + row.getSourceError() + ")");
          }
          else
          {
            if (!parentRow.isExpanded())
            {
              invariant = false;
              logger.fine("Child of unexpanded parent (" + 
                          parentRow.getSourceError().getSystemId() +
                          ") should not be visible " + 
                          row.getSourceError().getSystemId() + ":" +
                          row.getSourceError());
            }
            if (!parentRow.getSourceError().getSystemId().equals(
              row.getSourceError().getSystemId()))
            {
              invariant = false;
              logger.fine("Child following wrong parent " +
                          parentRow.getSourceError().getSystemId() + 
                          " " +
                          row.getSourceError().getSystemId() + ":" +
                          row.getSourceError());
            }
            if (!parentRow.children.contains(row))
            {
              invariant = false;
              logger.fine("Child " + 
                          row.getSourceError().getSystemId() + ":" + 
                          row.getSourceError() +
                          " after non-parent " + 
                          parentRow.getSourceError().getSystemId());
            }
          }
        }
      }
    }
    return invariant;
  }

  // local methods

  private boolean isExpanded(ErrorSummaryNode parent)
  { 
    return parent.isExpanded(); 
  }

  public boolean isSummaryRow(int row)
  {
    return 
      row >= 0 && row < getRowCount() &&
      rows.get(row) instanceof ErrorSummaryNode;
  }

  private Set<String> selectedMessages = new HashSet<String>();

  /**
   * Copies the given set only when its contents differ, so later changes to the caller's set are
   * not seen here. No table event is fired.
   */
  public void setSelectedMessages(Set<String> messages)
  {
    boolean isChanged = !selectedMessages.equals(messages);
    if (isChanged)
    {
      selectedMessages = new HashSet<String>(messages.size());
      selectedMessages.addAll(messages);
    }
  }

  public boolean isSelectedMessage(Object value)
  {
    return selectedMessages.contains(value);
  }

  /**
   * True only for the description column of a row node whose message is selected; the message
   * comes from the node, not from value.
   */
  public boolean isSelectedMessage(Object value, int row, int column)
  {
    // value should == ((ErrorTableTreeNode)rows.get(row)).getSourceError.getMessage()
    // thus why not used here but not asserted either.
    return (COLUMN_INDEX_DESCRIPTION == column && 
            row >= 0 && row < getRowCount() &&
            !isSummaryRow(row) &&
            isSelectedMessage(((ErrorTableTreeNode)rows.get(row)).
                              getSourceError().getMessage()));
  }

  private ErrorTableModelListener errorTableModelListener = 
    new ErrorTableModelListener();
  private class ErrorTableModelListener implements TableModelListener
  {
    /**
     * Whole-table events rebuild, while deletes and inserts go to the incremental handlers.
     */
    public void tableChanged(TableModelEvent e)
    {
      if (e.getFirstRow() == -1 || // assume all data changed
          e.getLastRow() == -1)
      {
        initRows();
      }
      else
      {
        switch (e.getType())
        {
        case TableModelEvent.DELETE :
          parentRowsDeleted(e.getFirstRow(), e.getLastRow());
          break;
        case TableModelEvent.INSERT :
          parentRowsInserted(e.getFirstRow(), e.getLastRow());
          break;
        case TableModelEvent.UPDATE :
          {
            // A single-row description update becomes a cell update at the row's displayed
            // position, found with a probe node carrying the same row index. If that row is not
            // visible nothing fires; any other update falls through to a rebuild.
            int row = e.getFirstRow();
            if (row == e.getLastRow() && 
                e.getColumn() == COLUMN_INDEX_DESCRIPTION)
            {
              ErrorTableRowNode rowNode = new ErrorTableRowNode(row);
              int mappedRow = rows.findIndex(rowNode);
              if (mappedRow >= 0)
                fireTableCellUpdated(mappedRow, COLUMN_INDEX_DESCRIPTION);
              break;
            }
            // Falls through
          }
        default :
          initRows();
          logger.fine("tableChanged slow");
          break;
        }
      }
    }
  }

  // If the table is sortable, these should check if the
  // column being displayed is this column.

  public boolean isSummaryColumn(int column)
  {
    return column == COLUMN_INDEX_SUMMARY;
  }

  /**
   * Flips a summary's expanded state, then removes its children from rows or inserts them directly
   * after it, firing events for that block. For example, a summary at row 4 with 3 children fires
   * rows 5 to 7. Row nodes are ignored.
   */
  public void toggleRow(int row)
  {
    if (logger.isLoggable(Level.WARNING))
      assertThread();

    if (row >= 0 && row <= getRowCount())
    {
      ErrorTableTreeNode node = rows.get(row);
      if (node instanceof ErrorSummaryNode)
      {
        ErrorSummaryNode parent = (ErrorSummaryNode)node;
        boolean expanded = parent.isExpanded();
        parent.setExpanded(!expanded);
        fireTableCellUpdated(row, COLUMN_INDEX_SUMMARY);
        if (expanded)
        {
          rows.removeAll(parent.children);
          fireTableRowsDeleted(row+1, row + parent.children.size());
        }
        else
        {
          rows.addAll(row + 1, parent.children);
          fireTableRowsInserted(row+1, row + parent.children.size());
        }
      }
    }

    if (logger.isLoggable(Level.FINE))
      assertInvariant();
  }

  /**
   * False for row nodes and for out-of-range indices.
   */
  public boolean isExpanded(int row)
  {
    boolean expanded = false;
    if (row >= 0 && row < getRowCount())
    {
      ErrorTableTreeNode node = rows.get(row);
      if (node instanceof ErrorSummaryNode)
      {
        ErrorSummaryNode parent = (ErrorSummaryNode)node;
        expanded = parent.isExpanded();
      }
    }
    return expanded;
  }

  /**
   * For a summary row this is the placeholder error, which holds only the systemId and an empty
   * message.
   */
  public SourceError getError(int row)
  {
    if (row >= 0 && row < getRowCount())
    {
      ErrorTableTreeNode node = rows.get(row);
      if (node != null)
        return node.getSourceError();
    }
    return null;
  }

  /**
   * Group header for one systemId; its SourceError only carries the systemId for sorting, lookup
   * and display.
   */
  private class ErrorSummaryNode extends ErrorTableTreeNode
  {
    public ErrorSummaryNode(String uri)
    {
      sourceError = new SourceError(uri, "");
    }

    /**
     * New groups start expanded, so their rows appear as they are added.
     */
    private boolean expanded = true;

    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded)
    {
      this.expanded = expanded;
    }

    public Object getValue(int column)
    { return 
        (column == COLUMN_INDEX_SUMMARY ? 
         sourceError.getSystemId() : null); 
    }

    public String toString() { return sourceError.getSystemId(); }
    
    private SourceError sourceError;

    private List<ErrorTableRowNode> children = new ArrayList<ErrorTableRowNode>();
    /**
     * Inserts before the first child that compares greater or equal, keeping children in row-index
     * order. For example, children at rows 2, 5 and 9 take row 6 at position 2.
     */
    public void add(ErrorTableRowNode node)
    {
      int childrenSize = children.size();
      for (int childIndex = 0; childIndex < childrenSize; childIndex++)
      {
        if (nodeComparator.compare(children.get(childIndex), node) >= 0)
        {
          children.add(childIndex, node);
          return;
        }
      }
      children.add(node);
    }
    
    public SourceError getSourceError() { return sourceError; }
    
  }

  /**
   * One source error, identified by its row index in the source model; the index is updated in
   * place as source rows are inserted or deleted.
   */
  private class ErrorTableRowNode extends ErrorTableTreeNode
  {
    private SourceError sourceError;

    /**
     * Loads the error from the source model, so a model must be set.
     */
    public ErrorTableRowNode(int row)
    { this(row, errorTableModel.getError(row)); }

    public ErrorTableRowNode(int row, SourceError sourceError)
    {
      this.row = row;
      this.sourceError = sourceError;
    }
    
    public int getRow() { return row; }
    private int row;

    /**
     * Passes the column index unchanged to the source model, so line, column and description come
     * from source columns 0 to 2. The summary column is always empty here.
     */
    public Object getValue(int column)
    {
      return 
        column == COLUMN_INDEX_SUMMARY ?
        null :
        (errorTableModel != null && 
         row >= 0 && row <= errorTableModel.getRowCount()
         ? errorTableModel.getValueAt(row, column) : null);
    }

    public SourceError getSourceError() { return sourceError; }
  }

  private class ErrorTableTreeNodeComparator 
    implements Comparator<ErrorTableTreeNode>
  {
    /**
     * Nodes with a null error sort first, and two such nodes compare equal.
     */
    public int compare(ErrorTableTreeNode n1, ErrorTableTreeNode n2)
    {
      if (n1 instanceof ErrorTableRowNode &&
          n2 instanceof ErrorTableRowNode)
      {
        return compareRowNodes((ErrorTableRowNode)n1,
                               (ErrorTableRowNode)n2);
      }
      else
      {
        SourceError s1 = n1.getSourceError();
        SourceError s2 = n2.getSourceError();
        if (s1 == null)
          return (s2 != null ? -1 : 0); // -1 => n1 sorted before n2
        else if (s2 == null)
          return 1; // 1 => n1 sorted after n2
        else
          return 
            SourceErrorComparator.getSourceErrorComparator().
              compare(s1, s2);
      }
    }
    private int compareRowNodes(ErrorTableRowNode n1, ErrorTableRowNode n2)
    {
      // Orders by source row index, so row 3 sorts before row 7.
      return n1.getRow() - n2.getRow();
    }
    
  }


}
