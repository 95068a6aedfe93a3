package com.bellelor.swing.dialogs;

import com.bellelor.swing.LayoutGuide;
import com.bellelor.swing.WindowUtilities;
import com.bellelor.swing.action.CloseWindowAction;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A find text field with Next and Previous buttons. The owner listens to the buttons and does the
 * searching.
 */
public class FindPanel extends JPanel {

    private final JTextField findTextField = new JTextField(20);
    private final JButton nextButton = new JButton("Next");
    private final JButton previousButton = new JButton("Previous");

    public FindPanel() {
        super(new GridBagLayout());
        setBorder(LayoutGuide.createOuterBorder());
        JLabel label = new JLabel("Find:");
        label.setLabelFor(findTextField);
        label.setDisplayedMnemonic('F');
        previousButton.setMnemonic('P');
        nextButton.setMnemonic('N');

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = LayoutGuide.getInsets(false, false);
        add(label, constraints);
        constraints.insets = LayoutGuide.getInsets(false, true);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(findTextField, constraints);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, LayoutGuide.getSpacingLeftRelated(), 0));
        buttons.add(previousButton);
        buttons.add(nextButton);
        constraints.insets = LayoutGuide.getInsets(false, false);
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.EAST;
        add(buttons, constraints);
    }

    /**
     * @return a non-modal dialog owned by the parent's window, with this panel as the first
     *         component of its content pane and Next as its default button; Escape closes it
     */
    public JDialog createDialog(Component parent) {
        JDialog returns = WindowUtilities.createDialog(parent, "Find", false);
        returns.getContentPane().add(this);
        returns.getRootPane().setDefaultButton(nextButton);
        CloseWindowAction.createCloseWindowAction(returns);
        returns.pack();
        return returns;
    }

    public String getFindText() {
        return findTextField.getText();
    }

    /**
     * @param findText the text to show, selected; null clears the field
     */
    public void setFindText(String findText) {
        findTextField.setText(findText);
        findTextField.selectAll();
    }

    public AbstractButton getNextButton() {
        return nextButton;
    }

    public AbstractButton getPreviousButton() {
        return previousButton;
    }
}
