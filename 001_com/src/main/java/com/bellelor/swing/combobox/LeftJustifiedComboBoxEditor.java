package com.bellelor.swing.combobox;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * A combo box editor which shows the start of a value longer than the field, instead of its end.
 */
public class LeftJustifiedComboBoxEditor extends BasicComboBoxEditor {

    /**
     * Gives the combo box a left justified editor. The combo box stays as editable as it was.
     */
    public static void leftJustify(JComboBox combo) {
        combo.setEditor(new LeftJustifiedComboBoxEditor());
    }

    public void setItem(Object anObject) {
        super.setItem(anObject);
        editor.setCaretPosition(0);
    }
}
