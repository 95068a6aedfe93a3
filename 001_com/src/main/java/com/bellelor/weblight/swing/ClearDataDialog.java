package com.bellelor.weblight.swing;

import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * This dialog will allow the user to verify or abort a request to clear the collected data
 * from the {@link WebLight} session.
 */
public class ClearDataDialog extends JDialog {
    
    /** Action command of the clear button. */
    public static final String ACTION_COMMAND_START = "Start";
    
    /** Action command of the cancel button. */
    public static final String ACTION_COMMAND_CANCEL = "cancel";
    
    private javax.swing.JPanel commandPanel;
    private javax.swing.JLabel promptLabel;
    private javax.swing.JButton clearButton;
    private javax.swing.JButton cancelButton;
    
    
    /**
     * Creates new form ClearDataDialog.
     * 
     * @param parent the parent frame
     * @param modal <code>true</code> if modal
     */
    public ClearDataDialog(java.awt.Frame parent, boolean modal) {
        // A modal dialog blocks the caller of setVisible(true) until the dialog is hidden, so
        // listeners attached afterwards miss nothing shown.
        super(parent, modal);
        initComponents();
        // This runs after initComponents, because clearButton is null until then; pressing Enter
        // in the dialog triggers the clear action.
        getRootPane().setDefaultButton(clearButton);
    }
    
    /**
     * Initialize the dialog and sub-components.
     */
    private void initComponents() {
        promptLabel = new javax.swing.JLabel();
        commandPanel = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        clearButton = new javax.swing.JButton();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        // The window system never hides this dialog on its own; the listener below hides and
        // disposes it. Closing from the title bar does not fire the cancel button's listeners.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Clear Collected Data - WebLight");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        promptLabel.setText("Are you sure that you want to clear this project's collected data?");
        promptLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after the label, so the command panel is laid out on the row
        // below it.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 12);
        getContentPane().add(promptLabel, gridBagConstraints);

        // One row with any number of columns and a 6 pixel horizontal gap; GridLayout gives both
        // buttons the same width.
        commandPanel.setLayout(new java.awt.GridLayout(1, 0, 6, 0));
        
        commandPanel.setToolTipText("");
        cancelButton.setText("Cancel");
        cancelButton.setToolTipText("Stop clearing collected data");
        // Same string as ACTION_COMMAND_CANCEL; listeners shared by both buttons can tell them
        // apart by comparing the action command.
        cancelButton.setActionCommand("cancel");
        // Added first, so Cancel sits to the left of Clear Data.
        commandPanel.add(cancelButton);

        clearButton.setText("Clear Data");
        clearButton.setToolTipText("Clear Collected Data");
        // Same string as ACTION_COMMAND_START, the command the clear button reports to its
        // listeners.
        clearButton.setActionCommand("Start");
        commandPanel.add(clearButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        // EAST keeps the buttons right-aligned when the label row is wider than the panel.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 12, 12);
        getContentPane().add(commandPanel, gridBagConstraints);

        // pack() must follow every add, since it sizes the dialog from the preferred sizes of the
        // components present.
        pack();
    }
    
    /**
     * Respond to close by closing/disposing dialog.
     * 
     * @param evt window closing event
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        setVisible(false);
        dispose();
    }
    
    /**
     * Get current maximum value.
     * 
     * @return value currently unused
     */
    public int getMaximum() {
        return 0;
    }
    
    /**
     * Set maximum value.
     * 
     * @param max initial maximum
     */
    public void setMaximum(int max) {
        // not in use
    }
    
    /**
     * Get current value.
     * 
     * @return value unused
     */
    public int getValue() {
        return 0;
    }
    
    /**
     * Set current value.
     * 
     * @param i value to set
     */
    public void setValue(int i) {
        // not in use
    }
    
    /**
     * Get current status text.
     * 
     * @return current status
     */
    public String getStatus() {
        return promptLabel.getText();
    }
    
    /**
     * Set current status text.
     * 
     * @param status new status value
     */
    public void setStatus(String status) {
        // not in use
    }
    
    /**
     * Attach an action listener to the cancel button.
     * 
     * @param actionListener a new listener to add to cancel action
     */
    public void addCancelActionListener(ActionListener actionListener) {
        cancelButton.addActionListener(actionListener);
    }
    
    /**
     * Remove an action listener from the cancel action.
     * 
     * @param actionListener a listener to remove from cancel action
     */
    public void removeCancelActionListener(ActionListener actionListener) {
        cancelButton.removeActionListener(actionListener);
    }
    
    /**
     * Attach an action listener to the clear button.
     * 
     * @param actionListener a new listener to add to the action
     */
    public void addStartActionListener(ActionListener actionListener) {
        // The clear button is the "start" button; this and setStartEnabled act on it.
        clearButton.addActionListener(actionListener);
    }
    
    /**
     * Detach an action listener from the clear button.
     * 
     * @param actionListener a listener to remove
     */
    public void removeStartActionListener(ActionListener actionListener) {
        clearButton.removeActionListener(actionListener);
    }
    
    /**
     * Indicates whether start button should be enabled.
     * 
     * @param enable <code>true</code> if the button should be enabled
     */
    public void setStartEnabled(boolean enable) {
        clearButton.setEnabled(enable);
    }
    
    /**
     * Indicates whether cancel button should be enabled.
     * 
     * @param enable <code>true</code> if the button should be enabled
     */
    public void setCancelEnabled(boolean enable) {
        cancelButton.setEnabled(enable);
    }
    
}
