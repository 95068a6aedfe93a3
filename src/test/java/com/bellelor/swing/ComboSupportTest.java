package com.bellelor.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bellelor.swing.net.RequestPropertyPanel;
import com.bellelor.swing.text.IntegerDocument;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class ComboSupportTest {

    /**
     * The timeout combo of the "not retrieved yet" notice, set up the way SwingNortedorUpdater
     * does: a stored timeout that is not one of the choices still shows once the combo is made
     * editable, and only digits can be typed.
     */
    @Test
    public void timeoutComboKeepsValueNotInListAndTakesDigitsOnly() throws Exception {
        JComboBox combo = new JComboBox(new DefaultComboBoxModel(new String[] { "10", "20", "30" }));
        ComboSupport.setDocument(combo, new IntegerDocument());
        ComboSupport.setComboBoxValue(combo, "45");
        combo.setEditable(true);
        assertEquals("45", combo.getSelectedItem());
        JTextComponent editor = (JTextComponent) combo.getEditor().getEditorComponent();
        assertEquals("45", editor.getText());

        editor.getDocument().insertString(2, "s0", null);
        assertEquals("450", editor.getText());
    }

    /**
     * The header editor: the value choices follow the chosen header name, and a value typed by
     * the user survives a name whose choices do not hold it, or that has none.
     */
    @Test
    public void headerValueChoicesFollowTheName() {
        RequestPropertyPanel panel = new RequestPropertyPanel();
        JComboBox nameCombo = (JComboBox) panel.getComponent(1);
        JComboBox valueCombo = (JComboBox) panel.getComponent(3);
        Map<String, String[]> values = new HashMap<String, String[]>();
        values.put("Accept", new String[] { "text/html", "*/*" });
        values.put("X-Test", null);
        panel.setValuesMap(values);
        assertEquals(values.keySet(), new HashSet<Object>(Arrays.asList(choices(nameCombo))));

        panel.setName("Accept");
        assertEquals(Arrays.asList("text/html", "*/*"), Arrays.asList(choices(valueCombo)));
        panel.setValue("text/plain");
        panel.setName("X-Test");
        assertEquals(0, valueCombo.getItemCount());
        assertEquals("text/plain", panel.getValue());

        panel.setValue(null);
        assertNull(panel.getValue());
    }

    private static Object[] choices(JComboBox combo) {
        Object[] choices = new Object[combo.getItemCount()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = combo.getItemAt(i);
        }
        return choices;
    }
}
