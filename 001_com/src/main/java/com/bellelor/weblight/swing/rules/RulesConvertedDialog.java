/*
 * Shows a modal dialog telling the user that the project's rules were converted, with an embedded
 * RulesPanel for editing them and an OK button that only hides the window. Each constructor first
 * builds the widgets in initComponents and then calls postInitComponents, which needs okButton to
 * exist already. setWebLight forwards the WebLight to the embedded panel.
 */
package com.bellelor.weblight.swing.rules;

import com.bellelor.weblight.swing.WebLight;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A modal dialog to edit the rules after they have been converted
 */
public class RulesConvertedDialog extends JDialog {
    private JPanel commandPanel;
    private JButton okButton;
    /**
     * Editing area that takes the dialog's spare space; it gets its WebLight only through
     * setWebLight.
     */
    private RulesPanel rulesPanel;

    /** Creates new form RulesConvertedDialog */
    public RulesConvertedDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must come after initComponents, because postInitComponents reads okButton, which is null
        // until then.
        postInitComponents();
    }

    public RulesConvertedDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        postInitComponents();
    }

    /**
     * No owner window, but initComponents still makes the dialog modal.
     */
    public RulesConvertedDialog() {
        initComponents();
        postInitComponents();
    }

    protected void postInitComponents() {
        // Pressing Enter anywhere in the dialog fires okButton, which hides the dialog.
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        JTextArea promptTextArea = new JTextArea();
        rulesPanel = new RulesPanel();
        commandPanel = new JPanel();
        okButton = new JButton();

        getContentPane().setLayout(new GridBagLayout());

        // Closing from the title bar disposes the window, while OK only hides it, so after OK the
        // same instance can be shown again.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Rules Converted");
        // This runs after the super constructor, so the dialog ends up modal whatever modal flag
        // the caller passed.
        setModal(true);
        promptTextArea.setEditable(false);
        promptTextArea.setLineWrap(true);
        promptTextArea.setText("This project's rules have been converted. You can modify them now if necessary.");
        promptTextArea.setWrapStyleWord(true);
        // Non-opaque so the read-only prompt shows the dialog's background and does not look like
        // an input field.
        promptTextArea.setOpaque(false);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        getContentPane().add(promptTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // Only the rules panel has vertical weight, so on resize it takes all extra height while
        // the prompt and the button row keep their size.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 12, 0, 12);
        getContentPane().add(rulesPanel, gridBagConstraints);

        commandPanel.setLayout(new GridBagLayout());

		okButton.setText("OK");
        okButton.setToolTipText("Update Rules");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(6, 12, 12, 12);
        commandPanel.add(okButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        // No fill, so the button row keeps its preferred size and sits at the bottom right.
        getContentPane().add(commandPanel, gridBagConstraints);

        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        // For a modal dialog this lets the caller's blocking setVisible(true) call return; the
        // dialog is not disposed.
        setVisible(false);
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Builds and shows the dialog on the Swing event thread, with a new JFrame as its owner.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new RulesConvertedDialog(new JFrame(), true).setVisible(true);
            }
        });
    }

    public void setWebLight(WebLight webLight) {
        rulesPanel.setWeblight(webLight);
    }
}
