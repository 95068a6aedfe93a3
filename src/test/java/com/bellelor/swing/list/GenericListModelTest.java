/*
 * Checks that GenericListModel, used as a java.util.List, reports each change to its
 * ListDataListeners as an interval event with the affected indices. Also checks that XMLEncoder
 * and XMLDecoder rebuild it as the same class with the same elements. Recorder is reused by
 * SortedListModelTest.
 */
package com.bellelor.swing.list;

import static org.junit.Assert.assertEquals;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class GenericListModelTest {

    /** Records events as "type index0 index1". */
    static class Recorder implements ListDataListener {
        final List<String> events = new ArrayList<String>();

        public void intervalAdded(ListDataEvent e) {
            events.add("added " + e.getIndex0() + " " + e.getIndex1());
        }

        public void intervalRemoved(ListDataEvent e) {
            events.add("removed " + e.getIndex0() + " " + e.getIndex1());
        }

        public void contentsChanged(ListDataEvent e) {
            events.add("changed " + e.getIndex0() + " " + e.getIndex1());
        }
    }

    @Test
    public void firesIntervalEventsForEachChange() {
        GenericListModel<String> model = new GenericListModel<String>();
        Recorder recorder = new Recorder();
        model.addListDataListener(recorder);

        model.add("a");
        model.addAll(Arrays.asList("b", "c", "d"));
        model.add(1, "x");
        // The list is now a, x, b, c, d, so c is removed at index 3.
        model.remove("c");
        // Setting a value equal to the old one still fires a change event.
        model.set(0, "a");
        Iterator<String> it = model.iterator();
        it.next();
        // A removal through the iterator must fire an event too, here for index 0.
        it.remove();
        model.clear();

        // Traced: a added at 0; b, c, d as one interval 1 to 3; x inserted at 1; c removed at 3; a
        // changed at 0; the first element removed at 0; then clear removes the three left, x, b
        // and d, as 0 to 2.
        assertEquals(Arrays.asList("added 0 0", "added 1 3", "added 1 1", "removed 3 3",
                "changed 0 0", "removed 0 0", "removed 0 2"), recorder.events);
        assertEquals(0, model.getSize());
    }

    @Test
    public void survivesXmlEncoderRoundTrip() {
        GenericListModel<String> model = new GenericListModel<String>();
        model.addAll(Arrays.asList("one", "two"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(out);
        encoder.writeObject(model);
        encoder.close();
        Object read = new XMLDecoder(new ByteArrayInputStream(out.toByteArray())).readObject();

        assertEquals(GenericListModel.class, read.getClass());
        // The expected value is a plain List, and List equality requires the decoded object to be
        // a List with the same elements in order.
        assertEquals(Arrays.asList("one", "two"), read);
    }
}
