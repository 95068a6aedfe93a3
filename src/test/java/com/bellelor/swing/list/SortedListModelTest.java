/*
 * Checks that SortedListModel keeps its elements in comparator order, rejects an element the
 * comparator calls equal to one it holds, and reports where an element is or would go.
 */
package com.bellelor.swing.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SortedListModelTest {

    @Test
    public void keepsOrderAndRefusesDuplicates() {
        SortedListModel<String> model = new SortedListModel<String>(String.CASE_INSENSITIVE_ORDER);
        GenericListModelTest.Recorder recorder = new GenericListModelTest.Recorder();
        model.addListDataListener(recorder);

        model.addAll(Arrays.asList("pear", "apple", "fig"));
        assertFalse(model.add("APPLE"));

        assertEquals(Arrays.asList("apple", "fig", "pear"), model);
        // Each add fires at its sorted index: pear at 0, then apple before it at 0, then fig
        // between them at 1.
        assertEquals(Arrays.asList("added 0 0", "added 0 0", "added 1 1"), recorder.events);
        assertEquals(1, model.findIndex("Fig"));
        // A missing element gives minus its insertion point minus one: grape would go at 2, so -3.
        assertEquals(-3, model.findIndex("grape"));
        assertTrue(model.contains("PEAR"));
    }
}
