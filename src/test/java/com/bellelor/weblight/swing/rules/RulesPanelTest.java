/*
 * Puts three described rules into a WebLight's rules list model and checks that the rules panel's
 * buttons reorder and delete them while the selection follows the moved rule. It also checks that
 * the panel disables its buttons once it has no WebLight. Buttons and the list are found among the
 * panel's direct children.
 */
package com.bellelor.weblight.swing.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bellelor.urlrule.URLRule;
import com.bellelor.weblight.swing.WebLight;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.Test;

public class RulesPanelTest {

    /**
     * Only direct children of the panel are searched; a missing button fails the test with an
     * AssertionError.
     */
    private static JButton button(RulesPanel panel, String text) {
        for (Component component : panel.getComponents()) {
            if ((component instanceof JButton) && text.equals(((JButton) component).getText())) {
                return (JButton) component;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static URLRule rule(String description) {
        URLRule rule = new URLRule();
        rule.setDescription(description);
        return rule;
    }

    /** The buttons change the order of the project's rules, which decides which rule applies. */
    @Test
    public void movesAndDeletesProjectRules() {
        WebLight webLight = new WebLight();
        RulesListModel rules = webLight.getURLRulesListModel();
        URLRule first = rule("first");
        URLRule second = rule("second");
        URLRule third = rule("third");
        rules.setUrlRule(new URLRule[] {first, second, third});
        RulesPanel panel = new RulesPanel();
        panel.setWeblight(webLight);
        JList list = null;
        // The rules list is the view of a scroll pane among the panel's direct children.
        for (Component component : panel.getComponents()) {
            if (component instanceof JScrollPane) {
                list = (JList) ((JScrollPane) component).getViewport().getView();
            }
        }

        // Moving "third" up from index 2 gives first, third, second, and the selection follows it
        // to index 1.
        list.setSelectedIndex(2);
        button(panel, "Move Up").doClick();
        assertEquals(1, list.getSelectedIndex());
        assertEquals(Arrays.asList(first, third, second), Arrays.asList(rules.getUrlRule()));
        list.setSelectedIndex(0);
        // The top row cannot move further up.
        assertFalse(button(panel, "Move Up").isEnabled());
        // Deletes the selected rule "first", leaving third, second.
        button(panel, "Delete").doClick();
        assertEquals(Arrays.asList(third, second), Arrays.asList(rules.getUrlRule()));

        // Without a WebLight the panel has no rules to add to, so Add is disabled.
        panel.setWeblight(null);
        assertFalse(button(panel, "Add...").isEnabled());
    }
}
