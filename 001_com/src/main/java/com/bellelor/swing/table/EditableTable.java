package com.bellelor.swing.table;

import org.netbeans.swing.etable.ETable;

/**
 * An <code>ETable</code> whose cell edits are committed when the table loses focus, so a value
 * chosen in a cell editor is kept when the user clicks elsewhere. Which cells can be edited is up
 * to the model and the column editors.
 */
public class EditableTable extends ETable {

    public EditableTable() {
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }
}
