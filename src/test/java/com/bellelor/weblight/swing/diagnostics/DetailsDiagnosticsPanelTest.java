/*
 * Reads a page's source into the details panel, sets and then refreshes its diagnostics, and
 * checks that choosing a row in the diagnostics table reports the error's position as the panel's
 * cursor point. The table is found by searching the panel's component tree.
 */
package com.bellelor.weblight.swing.diagnostics;

import static org.junit.Assert.assertEquals;

import com.bellelor.wrt.swing.diagnostics.SourceError;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

import org.junit.Test;

public class DetailsDiagnosticsPanelTest {

    /**
     * Depth-first search in component order. It returns the first JTable found, or null when the
     * container holds none.
     */
    private static JTable findTable(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTable) {
                return (JTable) component;
            }
            if (component instanceof Container) {
                JTable table = findTable((Container) component);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * A page's source with its diagnostics: a refresh keeps the rows of the diagnostics still
     * found, and choosing one puts the cursor (column, line) at its position.
     */
    @Test
    public void showsDiagnosticsAndMovesCursorToChosenOne() throws Exception {
        String uri = "http://127.0.0.1/page.html";
        DetailsDiagnosticsPanel panel = new DetailsDiagnosticsPanel();
        final List<Object> points = new ArrayList<Object>();
        // Records each cursor point the panel publishes, so the last one can be checked after a
        // row is selected.
        panel.addPropertyChangeListener(DetailsDiagnosticsPanel.PROPERTY_NAME_CURSOR_POINT,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        points.add(e.getNewValue());
                    }
                });
        panel.read(new StringReader("<html>\n<body>\n<img src=x>\n"), uri);
        SourceError img = new SourceError(uri, 3, 2, "no alt");
        panel.setSourceErrors(Arrays.asList(new SourceError(uri, 1, 1, "no title"), img));
        // The refresh drops "no title", keeps "no alt" and adds "no lang", which leaves two
        // errors.
        panel.updateSourceErrors(Arrays.asList(new SourceError(uri, 3, 2, "no alt"),
                new SourceError(uri, 2, 0, "no lang")));
        assertEquals(2, panel.getSourceErrorCount());

        JTable table = findTable(panel);
        assertEquals("no lang", table.getValueAt(0, 2));
        table.setRowSelectionInterval(1, 1);
        assertEquals(new Point(2, 3), points.get(points.size() - 1));
    }
}
