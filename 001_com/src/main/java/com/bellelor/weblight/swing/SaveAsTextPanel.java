/*
 * Panel with a wrapped prompt and a single base URL text field whose text is read back through
 * getBaseURL. The field is its only per-instance state, and the panel does nothing with the value
 * itself.
 */
package com.bellelor.weblight.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Allow user to select a base URL before extracting data to a file.
 */
public class SaveAsTextPanel extends JPanel {
    public SaveAsTextPanel() {
        initComponents();
    }

    private void initComponents() {
        // The prompt and label are locals held only by the panel's component tree; urlTextField is
        // kept as a field so getBaseURL can read it.
        JTextArea promptTextArea = new JTextArea();
        JLabel urlLabel = new JLabel();
        urlTextField = new JTextField();

        setLayout(new GridBagLayout());

        // Read-only, transparent and word-wrapped so the prompt looks like a label spanning the
        // full width of the first row.
        promptTextArea.setColumns(40);
        promptTextArea.setEditable(false);
        promptTextArea.setLineWrap(true);
        promptTextArea.setRows(3);
        promptTextArea.setText("Set the base URL if you only want to export data for URLs that start with the given base. Leave the base URL empty to export data for all URLs in the project.");
        promptTextArea.setWrapStyleWord(true);
        promptTextArea.setOpaque(false);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        add(promptTextArea, gridBagConstraints);
        urlLabel.setLabelFor(urlTextField);
        urlLabel.setText("Base URL");
        // The label and field share the second row; their weighty of 1.0 gives that row all spare
        // height, and the north anchors keep both at its top, with the label pushed against the
        // field.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        add(urlLabel, gridBagConstraints);
        urlTextField.setColumns(32);
        urlTextField.setToolTipText("Set base of URLs that you want to export, or leave blank to export all URLs");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 0, 12);
        add(urlTextField, gridBagConstraints);
    }

    /**
     * Get the value of baseURL
     *
     * @return the value of baseURL
     */
    public String getBaseURL() {
        // Returns the raw, untrimmed text, which is empty when the user left the field blank.
        return urlTextField.getText();
    }

    private javax.swing.JTextField urlTextField;

    private final static Logger logger = Logger.getLogger(SaveAsTextPanel.class.getName());

}
