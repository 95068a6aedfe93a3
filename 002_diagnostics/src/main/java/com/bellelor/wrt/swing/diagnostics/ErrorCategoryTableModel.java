/*
 * Presents a filtered view of another ErrorTableModel by keeping, in parentRows, an ascending list
 * of the parent row indexes whose error message the ErrorCategory contains, and serving each row
 * by mapping through that list to the parent. ParentListener handles parent events: inserts and
 * deletes become incremental index shifts plus matching inserts or removals, an update becomes a
 * full data-changed event, and any other event triggers a full refreshRows pass. ErrorListListener
 * reruns refreshRows whenever the category's list changes. Each change to parentRows is paired
 * with the matching table event so attached views stay in step.
 */
package com.bellelor.wrt.swing.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A table listing of errors. Its parent is a model of an {@code ErrorTableModel}.
 *
 */
public class ErrorCategoryTableModel extends ErrorTableModel implements Serializable {

    /**
     * Starts with a new ErrorCategory and no parent, so the model has no rows until setParent is
     * called.
     */
    public ErrorCategoryTableModel() {
        this(new ErrorCategory());
    }

    /**
     * Field initializers run before this body, so categoryListener already exists when
     * setErrorCategory registers it.
     */
    public ErrorCategoryTableModel(final ErrorCategory category) {
        setErrorCategory(category);
    }
    /**
     * Ascending parent row indexes of the errors shown here, so row i of this model is parent row
     * parentRows.get(i); parentRowsInserted depends on this order for its binary search.
     */
    private List<ParentRow> parentRows = new ArrayList<ParentRow>();
    //
    //  The table model to use to filter errors for what we are displaying
    //
    private transient ErrorTableModel parent;
    private transient ParentListener parentListener = new ParentListener();

    /**
     * The parent model containing the master list. All errors in this model,
     * are contained in the parent model. This one is a cool way to filter errors
     * by category.
     * @param parent the parent
     */
    public void setParent(ErrorTableModel parent) {
        // Detaching from the old parent removes our listener and fires a delete for every current
        // row, so views never see rows mapped to the wrong parent.
        if (this.parent != null) {
            this.parent.removeTableModelListener(parentListener);
            int rows = parentRows.size();
            if (rows > 0) {
                fireTableRowsDeleted(0, rows - 1);
                parentRows.clear();
            }
        }
        this.parent = parent;
        if (parent != null) {
            parent.addTableModelListener(parentListener);
            // parentRows is empty at this point, so this full pass builds the index list from
            // scratch.
            refreshRows();
        }
    }
    private static final Logger logger = Logger.getLogger(ErrorCategoryTableModel.class.getName());

    @Override
    public int getRowCount() {
        return parentRows.size();
    }

    public boolean contains(String message) {
        return (errorCategory != null) && errorCategory.contains(message);
    }

    /**
     * Reconciles parentRows with the parent in one forward merge: for each matching parent row,
     * stale entries with smaller indexes are dropped, the row is inserted if absent, and any
     * leftovers after the last match are cut off; each step fires its own event. Example:
     * parentRows [1,3,5] with parent rows 3 and 4 matching deletes 1, keeps 3, inserts 4 before 5,
     * then deletes the trailing 5, leaving [3,4].
     */
    protected void refreshRows() {
        if (parent != null) {
            int currentIndex = 0;
            for (int parentIndex = 0; parentIndex < parent.getRowCount(); ++parentIndex) {
                SourceError error = parent.getError(parentIndex);
                if ((error != null) && contains(error.getMessage())) {
                    int size = parentRows.size();
                    int deletedCount = 0;
                    //
                    // Delete everything up to inserting this row
                    //
                    while ((currentIndex < size) && (parentIndex > parentRows.get(currentIndex).intValue())) {
                        parentRows.remove(currentIndex);
                        ++deletedCount;
                        size--;
                    }
                    if (deletedCount > 0) {
                        fireTableRowsDeleted(currentIndex, currentIndex + deletedCount - 1);
                    }

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("adding " + parentIndex + " index=" + currentIndex + " size=" + parentRows.size() + "|" + size);
                    }
                    //
                    // Insert row
                    //
                    if (currentIndex >= size) {
                        // Past the end of the old list the row is appended; otherwise it is
                        // inserted only when the entry at currentIndex is a different parent row,
                        // and an equal entry is kept with no event.
                        parentRows.add(new ParentRow(parentIndex));
                        fireTableRowsInserted(size, size);
                    } else if (parentIndex != parentRows.get(currentIndex).intValue()) {
                        parentRows.add(currentIndex, new ParentRow(parentIndex));
                        fireTableRowsInserted(currentIndex, currentIndex);
                    }
                    ++currentIndex;
                }
            }
            // Entries from currentIndex on matched no parent row in this pass, so they are removed
            // from the end and reported as one deleted range.
            int last = parentRows.size() - 1;
            if (currentIndex <= last) {
                while (currentIndex < parentRows.size()) {
                    parentRows.remove(parentRows.size() - 1);
                }
                fireTableRowsDeleted(currentIndex, last);
            }
        } else {
            // With no parent, every row goes, with one delete event covering the whole list.
            int rows = parentRows.size();
            if (rows > 0) {
                fireTableRowsDeleted(0, rows - 1);
                parentRows.clear();
            }
        }

    }

    /**
     * Handles a parent delete of rows firstRow..lastRow, given in either order: entries after the
     * range shift down by its size, entries inside it are marked in a BitSet, then the marked
     * entries are removed. Example: parentRows [2,5,8] with parent rows 4..5 deleted becomes [2,6]
     * and fires a delete for row 1.
     */
    private void parentRowsDeleted(int firstRow, int lastRow) {
        int start, end;
        if (firstRow <= lastRow) {
            start = firstRow;
            end = lastRow;
        } else {
            start = lastRow;
            end = firstRow;
        }

        //
        // For every row that is deleted or is greater than this range,
        // adjust down the row index
        //
        int numDeleted = end - start + 1;
        BitSet deletedRows = new BitSet();
        for (int rowIndex = parentRows.size() - 1; rowIndex >= 0; rowIndex--) {
            ParentRow rowValue = parentRows.get(rowIndex);
            int parentRow = rowValue.intValue();
            if (parentRow > end) {
                //
                // This is beyond the range of removed rows, and must be offset
                //
                rowValue.add(0 - numDeleted);
            } else if (parentRow >= start) {
                //
                // We should delete this value
                //
                deletedRows.set(rowIndex);
            }
        }
        //
        // Remove marked rows from the end, firing one event per contiguous run
        //
        int lastRemoved = -1;
        int firstRemoved = -1;
        // Removing from the highest index down keeps the lower marked positions valid; each
        // contiguous run is reported as lastRemoved..firstRemoved, which is low..high because the
        // scan descends.
        for (int rowIndex = deletedRows.length() - 1; rowIndex >= 0; rowIndex--) {
            if (deletedRows.get(rowIndex)) {
                parentRows.remove(rowIndex);
                if (firstRemoved == -1) {
                    firstRemoved = rowIndex;
                }
                lastRemoved = rowIndex;
            } else if (firstRemoved >= 0) {
                fireTableRowsDeleted(lastRemoved, firstRemoved);
                firstRemoved = -1;
                lastRemoved = -1;
            }
        }
        if (firstRemoved >= 0) {
            fireTableRowsDeleted(lastRemoved, firstRemoved);
        }
    }

    /**
     * Handles a parent insert of rows firstRow..lastRow: entries at or after start shift up by the
     * range size, then each new parent row that matches is inserted in turn from the binary-search
     * insertion point. Example: parentRows [2,5] with parent rows 3..4 inserted and only row 4
     * matching becomes [2,4,7] and fires an insert for row 1.
     */
    private void parentRowsInserted(int firstRow, int lastRow) {
        int start, end;
        if (firstRow <= lastRow) {
            start = firstRow;
            end = lastRow;
        } else {
            start = lastRow;
            end = firstRow;
        }

        //
        // For every row at or beyond the insertion point,
        // adjust up the row index
        //
        int numInserted = end - start + 1;
        ParentRow startRow = new ParentRow(start);
        // An exact hit means an existing entry holds start; it is included in the shift because
        // that parent row has moved down.
        int insertPoint = Collections.binarySearch(parentRows, startRow);
        if (insertPoint < 0) {
            insertPoint = 0 - insertPoint - 1;
        }
        int maxRow = parentRows.size();
        // The shift runs before any insert, so only old entries are moved.
        for (int rowIndex = insertPoint; rowIndex < maxRow; rowIndex++) {
            parentRows.get(rowIndex).add(numInserted);
        }
        int rowIndex = insertPoint;
        int insertStart = -1;
        int insertedCount = 0;
        for (int parentRow = start; parentRow <= end; parentRow++) {
            SourceError error = parent.getError(parentRow);
            if ((error != null) && contains(error.getMessage())) {
                int insertAt = -1;
                while (insertAt == -1) {
                    if (rowIndex >= maxRow) {
                        insertAt = maxRow;
                    } else {
                        insertAt = rowIndex;
                    }
                }
                ParentRow newRow = new ParentRow(parentRow);
                if (insertAt >= maxRow) {
                    parentRows.add(newRow);
                } else {
                    parentRows.add(insertAt, newRow);
                }
                ++maxRow;
                ++rowIndex;
                ++insertedCount;
                if (insertStart == -1) {
                    insertStart = insertAt;
                }
            }
        }
        // Matching new rows go in one after another from insertPoint, so they are reported as one
        // inserted range.
        if (insertStart != -1) {
            fireTableRowsInserted(insertStart, insertStart + insertedCount - 1);
        }
    }

    @Override
    public SourceError getError(int rowIndex) {
        // Rows outside parentRows yield null rather than throwing; valid rows are looked up in the
        // parent by their stored index.
        if (isInRange(parentRows, rowIndex)) {
            int parentIndex = parentRows.get(rowIndex).intValue();
            return parent.getError(parentIndex);
        }
        return null;
    }

    @Override
    public Collection<SourceError> getErrors() {
        // A fresh list filled through getError, so each element is read from the parent at call
        // time.
        ArrayList<SourceError> returns = new ArrayList<SourceError>(getRowCount());
        for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
            returns.add(getError(rowIndex));
        }
        return returns;
    }

    /////////////////////////////////////////////////////
    //
    //  Parent model listener
    //
    /////////////////////////////////////////////////////
    public class ParentListener implements TableModelListener {

        public ParentListener() {
        }

        /**
         * DELETE and INSERT are handled incrementally; UPDATE leaves the index list as it is and
         * only fires a data-changed event; any other type triggers a full refreshRows.
         */
        public void tableChanged(TableModelEvent e) {
            int changeType = e.getType();
            switch (changeType) {
                case TableModelEvent.DELETE: {
                    int firstRow = e.getFirstRow();
                    int lastRow = e.getLastRow();
                    parentRowsDeleted(firstRow, lastRow);
                }
                break;
                case TableModelEvent.INSERT:
                    parentRowsInserted(e.getFirstRow(), e.getLastRow());
                    break;
                case TableModelEvent.UPDATE:
                    fireTableDataChanged();
                    break;
                default:
                    refreshRows();
                    break;
            }
        }
    }

    /**
     * Returns null when no category is set.
     */
    public String getName() {
        return errorCategory != null ? errorCategory.getName() : null;
    }

    public void setName(String name) {
        errorCategory.setName(name);
    }

    /**
     * Add a descriptions to show in this category
     * @param desc the description to add
     */
    public void addShowDescription(String desc) {
        errorCategory.add(desc);
    }

    /**
     * Remove a descriptions to show in this category
     * @param desc the description to remove
     */
    public void removeShowDescription(String desc) {
        if (errorCategory.remove(desc)) {
        }
    }

    /**
     * Wraps the array as a list view and reuses the collection form.
     */
    public void setDescriptions(String[] descriptions) {
        List<String> collection = Arrays.asList(descriptions);
        setDescriptions(collection);
    }

    public void setDescriptions(Collection<String> descriptions) {
        // Clearing and then adding all replaces the category's descriptions; any list events the
        // category fires during these calls reach categoryListener and rerun refreshRows.
        errorCategory.clear();
        errorCategory.addAll(descriptions);
    }
    private ErrorCategory errorCategory;

    /**
     * Get the value of errorCategory
     *
     * @return the value of errorCategory
     */
    public ErrorCategory getErrorCategory() {
        return errorCategory;
    }

    /**
     * Set the value of errorCategory
     *
     * @param errorCategory new value of errorCategory
     */
    public void setErrorCategory(ErrorCategory errorCategory) {
        // The listener moves with the category, so changes to a replaced category no longer
        // refresh this model; rows are not recomputed here.
        if (this.errorCategory != null) {
            this.errorCategory.removeListDataListener(categoryListener);
        }
        this.errorCategory = errorCategory;
        if (this.errorCategory != null) {
            this.errorCategory.addListDataListener(categoryListener);
        }

    }
    private ErrorListListener categoryListener = new ErrorListListener();

    /**
     * Every kind of category change recomputes the rows with a full pass, whatever interval the
     * event names.
     */
    public class ErrorListListener implements ListDataListener {

        public void intervalAdded(ListDataEvent e) {
            refreshRows();
        }

        public void intervalRemoved(ListDataEvent e) {
            refreshRows();
        }

        public void contentsChanged(ListDataEvent e) {
            refreshRows();
        }
    }
    private static final long serialVersionUID = 1L;

    /**
     * Mutable boxed parent row index, so parentRowsDeleted and parentRowsInserted can shift values
     * in place without rebuilding the list; ordering, equality and hash all follow the current
     * value.
     */
    private static class ParentRow implements Comparable<ParentRow> {

        private int value;

        public ParentRow(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }

        public void add(int increment) {
            value += increment;
        }

        public int compareTo(ParentRow o) {
            int oValue = o.intValue();
            return value < oValue
                    ? -1 : (value == oValue ? 0 : 1);
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof ParentRow)
                    ? ((ParentRow) obj).value == value : false;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 67 * hash + this.value;
            return hash;
        }
    }
}
