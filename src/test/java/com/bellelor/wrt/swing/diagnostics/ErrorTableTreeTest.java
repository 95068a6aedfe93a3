/*
 * Shows a category's errors in an ErrorTableTree, grouped under one summary row per page. Only
 * errors whose message belongs to the category are listed, sorted by page and then line. A helper
 * renders rows as text, and another sends a synthetic mouse click to a cell. All Swing work runs
 * on the event thread.
 */
package com.bellelor.wrt.swing.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ErrorTableTreeTest {

    /**
     * Page A sorts before page B, so its summary row comes first.
     */
    private static final String A = "http://127.0.0.1/a.html";
    private static final String B = "http://127.0.0.1/b.html";

    /** The tree's rows as "uri" for summary rows and "line message" for the others. */
    private static List<String> rows(ErrorTableTree tree) {
        List<String> rows = new ArrayList<String>();
        for (int row = 0; row < tree.getRowCount(); row++) {
            SourceError error = tree.getSourceError(row);
            // Summary rows show their page URI; error rows show line and message.
            rows.add(tree.isSummaryRow(row) ? error.getSystemId() : error.getLineNumber() + " " + error.getMessage());
        }
        return rows;
    }

    private static void click(ErrorTableTree tree, int row, int column) {
        // Clicks just inside the cell's top-left corner, where column 0 of a summary row shows its
        // icon.
        Rectangle cell = tree.getCellRect(row, column, false);
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK,
                cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * A category's errors show under one summary row per page; clicking a summary row's icon
     * collapses and expands it; selecting a row publishes its error.
     */
    @Test
    public void groupsPagesErrorsOfCategoryAndExpands() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ErrorTableModel all = new ErrorTableModel();
                ErrorCategory category = new ErrorCategory("Markup");
                category.addAll(Arrays.asList("bad tag", "no alt"));
                ErrorCategoryTableModel shown = new ErrorCategoryTableModel(category);
                // The category model shows only errors of the parent model whose message is in the
                // category.
                shown.setParent(all);
                all.addAll(Arrays.asList(new SourceError(B, 4, 1, "bad tag"), new SourceError(A, 9, 1, "no alt"),
                        new SourceError(A, 2, 1, "bad tag"), new SourceError(A, 3, 1, "elsewhere")));
                ErrorTableTree tree = new ErrorTableTree();
                tree.setErrorTableModel(shown);

                assertEquals(Arrays.asList(A, "2 bad tag", "9 no alt", B, "4 bad tag"), rows(tree));

                // Clicking the icon of A's summary row collapses it, leaving A, B and B's error.
                click(tree, 0, 0);
                assertEquals(Arrays.asList(A, B, "4 bad tag"), rows(tree));
                // A click in column 2 neither expands nor collapses, so three rows remain.
                click(tree, 0, 2);
                assertEquals(3, tree.getRowCount());
                click(tree, 0, 0);
                assertEquals(Arrays.asList(A, "2 bad tag", "9 no alt", B, "4 bad tag"), rows(tree));

                final List<Object> published = new ArrayList<Object>();
                tree.addPropertyChangeListener("selectedError", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        published.add(e.getNewValue());
                    }
                });
                // Selecting row 2 ("9 no alt") publishes that error, and selecting row 3, B's
                // summary row, publishes an error for page B. Clearing the selection publishes
                // null, which makes three events.
                tree.getSelectionModel().setSelectionInterval(2, 2);
                tree.getSelectionModel().setSelectionInterval(3, 3);
                tree.clearSelection();
                assertEquals(3, published.size());
                assertSame(tree.getSourceError(2), published.get(0));
                assertEquals(B, ((SourceError) published.get(1)).getSystemId());
                assertEquals(null, published.get(2));
                assertTrue(tree.isSummaryRow(3));
                assertFalse(tree.isSummaryRow(4));
            }
        });
    }
}
