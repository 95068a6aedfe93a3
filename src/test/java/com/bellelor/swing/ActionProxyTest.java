/*
 * Checks ActionProxy with RecordingAction delegates. The enabled state of the proxy, and of a menu
 * item built from it, follows whichever delegate is current. actionPerformed reaches only that
 * delegate, and only while it is enabled.
 */
package com.bellelor.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import org.junit.Test;

public class ActionProxyTest {

    /**
     * Keeps every event it receives, so the test can count forwards and check that the same event
     * object arrives.
     */
    private static class RecordingAction extends AbstractAction {
        final List<ActionEvent> events = new ArrayList<ActionEvent>();

        public void actionPerformed(ActionEvent e) {
            events.add(e);
        }
    }

    /**
     * A menu item made for the proxy greys out with the delegate, and the proxy forwards only to
     * its current, enabled delegate.
     */
    @Test
    public void followsAndForwardsToCurrentDelegate() {
        ActionProxy proxy = new ActionProxy();
        JMenuItem item = new ActionComponentFactory().createMenuItem(proxy);
        assertFalse(item.isEnabled());
        // With no delegate the call must do nothing and must not throw.
        proxy.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "x"));

        RecordingAction first = new RecordingAction();
        proxy.setDelegate(first);
        assertTrue(item.isEnabled());
        ActionEvent event = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "x");
        proxy.actionPerformed(event);
        assertEquals(1, first.events.size());
        assertSame(event, first.events.get(0));

        first.setEnabled(false);
        assertFalse(item.isEnabled());
        // A disabled delegate receives nothing, so its count stays at 1.
        proxy.actionPerformed(event);
        assertEquals(1, first.events.size());

        RecordingAction second = new RecordingAction();
        proxy.setDelegate(second);
        assertTrue(item.isEnabled());
        // Changes to the replaced delegate must leave the proxy enabled, since the current
        // delegate, second, is still enabled.
        first.setEnabled(true);
        first.setEnabled(false);
        assertTrue(proxy.isEnabled());
        proxy.actionPerformed(event);
        assertEquals(1, first.events.size());
        assertEquals(1, second.events.size());

        // Clearing the delegate disables the item again, and events go nowhere.
        proxy.setDelegate(null);
        assertFalse(item.isEnabled());
        proxy.actionPerformed(event);
        assertEquals(1, second.events.size());
    }
}
