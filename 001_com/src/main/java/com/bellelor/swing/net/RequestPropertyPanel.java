/*
 * Lets the user pick a request header name from one editable combo box and a value from another,
 * which offers the suggestions stored for that name in a values map. The map's keys become the
 * name options and are stored lowercased, so lookups ignore case. Whenever the name changes, by
 * selection, focus loss or setName, configureValuesComboBox swaps in the new value suggestions and
 * keeps the current value. An initializing flag holds off that work until the constructor has
 * built the components and loaded the default map.
 */
package com.bellelor.swing.net;

import com.bellelor.net.URLConnectionUtilities;
import com.bellelor.swing.ComboSupport;
import com.bellelor.swing.text.ArpaMessageFieldNameFilter;
import com.bellelor.swing.text.FilteredDocument;

import java.awt.GridBagConstraints;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class RequestPropertyPanel extends JPanel implements Serializable {

    public RequestPropertyPanel() {
        // These calls run for every new panel, but each one only overwrites the same two entries
        // in the shared static map.
        defaultValuesMap.put("User-Agent",userAgentValues);
        defaultValuesMap.put("Accept",acceptValues);
        this.valuesMap = new HashMap();
        // The editor must exist before initComponents installs it on the name box.
        this.nameComboBoxEditor = new PropertyNameComboBoxEditor();
        initComponents();
        // This runs while initializing is still true, so loading the defaults fills the name
        // options without touching the value box or restoring a name.
        initValuesMap();
        initializing = false;
    }

    /**
     * Guards configureValuesComboBox and the name restore in setNameOptions, which would otherwise
     * run from listeners and setters partway through construction.
     */
    private boolean initializing = true;

    private void initComponents() {
        JLabel nameLabel = new JLabel();
        this.nameComboBox = new JComboBox();
        JLabel valueLabel = new JLabel();
        this.valueComboBox = new JComboBox();

        this.setLayout(new java.awt.GridBagLayout());

        nameLabel.setText("Name");
        nameLabel.setLabelFor(this.nameComboBox);
        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        this.add(nameLabel, gridBagConstraints);

        this.nameComboBox.setToolTipText("Select or edit name of header");
        this.nameComboBox.setEditable(true);
        this.nameComboBox.setPreferredSize(new java.awt.Dimension(260, 27));
        this.nameComboBox.setEditor(this.nameComboBoxEditor);
        // Names typed into the editor are picked up when focus leaves, not only when an item is
        // selected.
        this.nameComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                nameComboBoxFocusLost(evt);
            }
        });
        this.nameComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                nameComboBoxItemStateChanged(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(12, 6, 0, 12);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        this.add(nameComboBox, gridBagConstraints);

        valueLabel.setText("Value");
        valueLabel.setLabelFor(this.valueComboBox);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
        this.add(valueLabel, gridBagConstraints);

        this.valueComboBox.setToolTipText("Edit or select header value");
        this.valueComboBox.setEditable(true);
        this.valueComboBox.setPreferredSize(new java.awt.Dimension(260, 27));
        GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = 0;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(12, 6, 0, 12);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints2.weightx = 1.0;
        this.add(valueComboBox, gridBagConstraints2);
    }

    private void nameComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        configureValuesComboBox();
    }

    private void nameComboBoxFocusLost(java.awt.event.FocusEvent evt) {
        configureValuesComboBox();
    }

    /**
     * Overrides Component.setName, so the component's name property reads and writes the selected
     * header name.
     */
    public void setName(String name) {
        ComboSupport.setComboBoxValue(this.nameComboBox,name);
        configureValuesComboBox();
    }

    public String getName() {
        // Null is returned while the box does not exist yet.
        if (this.nameComboBox != null) {
            return (String) this.nameComboBox.getSelectedItem();
        }
        return null;
    }

    public String getValue() {
        if (this.valueComboBox != null) {
            return (String)this.valueComboBox.getSelectedItem();
        }
        return null;
    }

    public void setValue(String value) {
        ComboSupport.setComboBoxValue(this.valueComboBox,value);
    }

    protected void setNameOptions(List nameList) {
        String[] names = new String[nameList.size()];
        nameList.toArray(names);
        // The current name is read before retain can replace the list and selection, so it can be
        // put back afterwards.
        String name = getName();
        if (this.nameComboBox != null) {
            ComboSupport.retain(this.nameComboBox, names);
        }
        if (!this.initializing) {
            // A null or empty name is not restored; a non-empty one goes back through setName,
            // which also reloads the value suggestions.
            if ((name != null) && (name.length() > 0)) {
                setName(name);
            }
        }
    }

    protected static final String[] emptyValues = new String[0];
    private static final String[] userAgentValues = URLConnectionUtilities.userAgents;
    private static final String[] acceptValues = new String[] {
        "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
        "application/xhtml+xml,text/html;q=0.1,application/vnd.wap.xhtml+xml;q=0.1,text/css,image/jpeg,image/gif",
        "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5"
    };

    /**
     * Static and shared by every panel; setValuesMap copies its entries into each panel's own
     * valuesMap rather than keeping a reference.
     */
    private static HashMap defaultValuesMap = new HashMap();
    /**
     * Per-panel map keyed by lowercased name; getValueOptions casts its values to arrays of
     * suggestions.
     */
    private Map valuesMap;
    
    protected void initValuesMap() {
        setValuesMap(defaultValuesMap);
    }

    public void setValuesMap(Map map) {
        // Clearing first drops names from any earlier map, so a new map replaces the old one
        // rather than merging with it.
        this.valuesMap.clear();
        ArrayList names = new ArrayList();
        Iterator iterateMap = map.entrySet().iterator();
        while (iterateMap.hasNext()) {
            Map.Entry entry = (Map.Entry) iterateMap.next();
            Object key = entry.getKey();
            // Names keep their case for display, while the lookup key is lowercased: "User-Agent"
            // shows as given but is stored under "user-agent".
            names.add(key);
            try {
                String sKey = (String) key;
                this.valuesMap.put(sKey.toLowerCase(),entry.getValue());
            } catch (Exception ex) {
                // A key that is not a String fails the cast and is stored unchanged.
                this.valuesMap.put(key,entry.getValue());
            }
        }
        setNameOptions(names);
        configureValuesComboBox();
    }

    protected Object[] getValueOptions(Object name) {
        // A null name gives the empty array; a name with no entry gives null from the map.
        if (name == null) {
            return emptyValues;
        }
        try {
            // Lowercasing matches the keys stored by setValuesMap, so a typed "ACCEPT" finds the
            // Accept suggestions.
            return (Object[]) this.valuesMap.get(name.toString().toLowerCase());
        } catch (Exception ex) {
            return (Object[]) this.valuesMap.get(name);
        }
    }

    protected void configureValuesComboBox() {
        if (!this.initializing) {
            String name = getName();
            // The value is read before retain changes the list and is set back afterwards, so a
            // typed value survives a switch of header name.
            String value = getValue();
            Object[] values = getValueOptions(name);
            ComboSupport.retain(this.valueComboBox, values);
            setValue(value);
        }
    }

        // Variables declaration - do not modify
    private PropertyNameComboBoxEditor nameComboBoxEditor;

    private JComboBox valueComboBox;

    private JComboBox nameComboBox;
    // End of variables declaration

    
    protected static class PropertyNameComboBoxEditor extends BasicComboBoxEditor {

        /**
         * The fieldNameDocument initializer has already run by this point, so the filter is set on
         * an existing document.
         */
        public PropertyNameComboBoxEditor() {
            this.fieldNameDocument.setFilter(ArpaMessageFieldNameFilter.getDefault());
            this.fieldNameTextField = new JTextField();
            this.fieldNameTextField.setDocument(this.fieldNameDocument);
            configureEditor();
        }

        protected void configureEditor() {
            // The inherited editor text field is pointed at the filtered document, so every name
            // typed into the combo box passes through the filter from
            // ArpaMessageFieldNameFilter.getDefault().
            this.editor.setDocument(this.fieldNameDocument);
        }

        private FilteredDocument fieldNameDocument = new FilteredDocument();
        private JTextField fieldNameTextField;

    }
}
