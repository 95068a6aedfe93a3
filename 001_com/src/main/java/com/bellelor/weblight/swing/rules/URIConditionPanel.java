/*
 * Edits one URL pattern condition through a comparison combo box, a match text field and a match
 * case check box. setCondition loads a URLPatternCondition into these widgets and turns its start
 * and end flags into one of four comparison choices. getURLPatternCondition builds a new condition
 * from the widgets and turns the choice back into the two flags. A null condition resets the
 * widgets to their defaults.
 */
package com.bellelor.weblight.swing.rules;

import com.bellelor.swing.ComboSupport;
import com.bellelor.swing.net.SelectURLWordAction;
import com.bellelor.urlrule.Condition;
import com.bellelor.urlrule.URLPatternCondition;
import com.bellelor.urlrule.URLPatternFormatter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class URIConditionPanel extends JPanel {


    /**
     * Its items are URLPatternFormatter.COND_TYPES, and the isMatch methods compare the selected
     * item against the COND_ constants with equals.
     */
    private JComboBox comparisionComboBox;

    private JCheckBox matchCaseCheckBox;

    private JTextField matchTextField;

    public URIConditionPanel() {
        initComponents();
    }

        
    public void setCondition(URLPatternCondition condition) {
        if (condition != null) {
            setMatch(condition.getMatch());
            setMatchCase(condition.isMatchCase());
            boolean isStart = condition.isMatchStart();
            boolean isEnd = condition.isMatchEnd();
            // Both flags map to equals, start alone to starts with, end alone to ends with, and
            // neither to contains.
            if (isStart && isEnd) {
                setMatchEquals();
            } else if (isStart) {
                setMatchStart();
            } else if (isEnd) {
                setMatchEnd();
            } else {
                setMatchContains();
            }
        } else {
            setDefaults();
        }
    }

    public Condition getCondition() {
        return getURLPatternCondition();
    }

    public URLPatternCondition getURLPatternCondition() {
        URLPatternCondition returns = new URLPatternCondition();
        returns.setMatch(getMatch());
        returns.setMatchCase(isMatchCase());
        // Equals sets both flags, so the choice round-trips: starts with gives start true and end
        // false, equals gives both true, and contains or no selection gives both false.
        returns.setMatchStart(isMatchStart() || isMatchEquals());
        returns.setMatchEnd(isMatchEnd() || isMatchEquals());
        return returns;
    }

    
    public boolean isMatchCase() {
        return matchCaseCheckBox.isSelected();
    }

    public void setMatchEquals() {
        ComboSupport.setComboBoxValue(comparisionComboBox, URLPatternFormatter.COND_EQUALS);
    }

    public boolean isMatchEquals() {
        // The constant is the receiver of equals, so a null selection yields false instead of
        // throwing.
        return URLPatternFormatter.COND_EQUALS.equals(comparisionComboBox.getSelectedItem());
    }

    public void setMatchStart() {
        ComboSupport.setComboBoxValue(comparisionComboBox, URLPatternFormatter.COND_STARTS_WITH);
    }

    public boolean isMatchStart() {
        return URLPatternFormatter.COND_STARTS_WITH.equals(comparisionComboBox.getSelectedItem());
    }

    public void setMatchEnd() {
        ComboSupport.setComboBoxValue(comparisionComboBox, URLPatternFormatter.COND_ENDS_WITH);
    }

    public boolean isMatchEnd() {
        return URLPatternFormatter.COND_ENDS_WITH.equals(comparisionComboBox.getSelectedItem());
    }

    public void setMatchContains() {
        ComboSupport.setComboBoxValue(comparisionComboBox, URLPatternFormatter.COND_CONTAINS);
    }

    public boolean isMatchContains() {
        return URLPatternFormatter.COND_CONTAINS.equals(comparisionComboBox.getSelectedItem());
    }

    public void setMatch(String match) {
        matchTextField.setText(match);
    }

    public String getMatch() {
        String returns = matchTextField.getText();
        if (returns != null) {
            // Surrounding whitespace is dropped, so "  /docs " yields "/docs"; setMatch stores its
            // text untrimmed.
            returns = returns.trim();
        }
        return returns;
    }

    public void setMatchCase(boolean matchCase) {
        matchCaseCheckBox.setSelected(matchCase);
    }

    public void setDefaults() {
        setMatch("");
        setMatchCase(false);
        // Contains is the choice that maps to neither the start nor the end flag.
        setMatchContains();
    }

    public void clear() {
        setDefaults();
    }

    private void initComponents() {
        comparisionComboBox = new JComboBox<>();
        matchTextField = new JTextField();
        matchCaseCheckBox = new JCheckBox();

        setLayout(new java.awt.GridBagLayout());

        // The choices on offer are exactly the entries of COND_TYPES.
        comparisionComboBox.setModel(new DefaultComboBoxModel<>(URLPatternFormatter.COND_TYPES));
        comparisionComboBox.setToolTipText("Select type of comparison");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        add(comparisionComboBox, gridBagConstraints);

        matchTextField.setColumns(16);
        matchTextField.setToolTipText("Enter text to compare");
        matchTextFieldPostInit();
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // Only the text field has horizontal weight, so it takes any extra width while the combo
        // box and check box keep their preferred size.
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new Insets(0, 6, 0, 0);
        add(matchTextField, gridBagConstraints);

        matchCaseCheckBox.setText("Match Case");
        matchCaseCheckBox.setToolTipText("Check if character case is import");
		// The empty border and zero margin keep the check box from adding padding next to the text
		// field.
		matchCaseCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		matchCaseCheckBox.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 6, 0, 0);
        add(matchCaseCheckBox, gridBagConstraints);
    }

    private void matchTextFieldPostInit() {
        // Installed once, right after the field is created and before it is added to the panel.
        SelectURLWordAction.install(matchTextField);
    }

}
