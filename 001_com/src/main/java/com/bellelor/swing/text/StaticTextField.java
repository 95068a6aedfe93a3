package com.bellelor.swing.text;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * A text field which reads like a label: not editable, without a border and transparent, but its
 * text can still be selected and copied.
 */
public class StaticTextField extends JTextField {

    public StaticTextField() {
        setEditable(false);
        setBorder(BorderFactory.createEmptyBorder());
        setOpaque(false);
    }
}
