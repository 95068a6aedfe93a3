/*
 * Dialog for editing one request property, a name and value pair held by a RequestPropertyPanel
 * above a row with OK and Cancel buttons. Callers set the name and value, show the dialog, and
 * read isOk and the getters once it closes. OK either closes the dialog with ok set to true or,
 * when an OK action listener has been set, hands the event to that listener. In that case the
 * dialog stays open and the flag is left unchanged. Cancel and the window close box both set ok to
 * false and dispose the dialog.
 */
package com.bellelor.swing.net;

import java.awt.event.ActionListener;

public class RequestPropertyDialog extends javax.swing.JDialog {

    public RequestPropertyDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Making OK the default button means Enter in either field takes the same path as a click
        // on OK.
        this.getRootPane().setDefaultButton(this.okButton);
    }
    
    private void initComponents() {//GEN-BEGIN:initComponents
        requestPropertyPanel = new com.bellelor.swing.net.RequestPropertyPanel();
        controlPanel = new javax.swing.JPanel();
        javax.swing.JSeparator jSeparator1 = new javax.swing.JSeparator();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setName("requestPropertyDialog");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        requestPropertyPanel.setPreferredSize(null);
        requestPropertyPanel.setMinimumSize(new java.awt.Dimension(810, 44));
        // Style 0 is Font.PLAIN.
        requestPropertyPanel.setFont(new java.awt.Font("Dialog", 0, 11));
        getContentPane().add(requestPropertyPanel, java.awt.BorderLayout.CENTER);

        controlPanel.setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the separator spans the whole first
        // row, and weightx 1 with HORIZONTAL fill stretches it across.
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(12, 0, 0, 0);
        gridBagConstraints1.weightx = 1.0;

        controlPanel.add(jSeparator1, gridBagConstraints1);

        okButton.setToolTipText("Save Changes");
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.insets = new java.awt.Insets(12, 12, 12, 0);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        // With weightx 1 and an EAST anchor, OK takes up all spare width in the row and sits at
        // its right edge, so both buttons end up right-aligned.
        gridBagConstraints2.weightx = 1.0;

        controlPanel.add(okButton, gridBagConstraints2);

        cancelButton.setToolTipText("Cancel Change");
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        // REMAINDER closes the row after Cancel; Cancel has no weight, so all the slack goes to
        // the OK cell.
        gridBagConstraints2.gridwidth = 0;
        gridBagConstraints2.insets = new java.awt.Insets(12, 6, 12, 12);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;

        controlPanel.add(cancelButton, gridBagConstraints2);

        getContentPane().add(controlPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        setOk(false);
        close();
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // With a listener set, it takes over completely: neither setOk nor close runs here, so the
        // listener must do both when it is done.
        if (okActionListener != null) {
            okActionListener.actionPerformed(evt);
        } else {
            setOk(true);
            close();
        }
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * The dialog is hidden and then disposed; disposing frees only native resources, so isOk and
     * the getters still read the panel's values afterwards.
     */
    protected void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Reached from the window close box, which counts as a cancel.
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        setOk(false);
        close();
    }

    /**
     * Opens an empty dialog on a new, never-shown frame; because the dialog is modal, show()
     * blocks until it closes.
     */
    public static void main(String args[]) {
        new RequestPropertyDialog(new javax.swing.JFrame(), true).show();
    }
    
    // Variables declaration - do not modify
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JButton okButton;
    private com.bellelor.swing.net.RequestPropertyPanel requestPropertyPanel;
    // End of variables declaration

    public boolean isOk() {
        // Starts false and becomes true only through OK when no listener is set, or through a
        // listener calling setOk(true).
        return this.ok;
    }
    
    public void setOk(boolean ok) {
        this.ok = ok;
    }
    
    /**
     * Delegates to the panel, which selects this name in its combo box and reloads the value
     * suggestions stored for it.
     */
    public void setPropertyName(String name) {
        this.requestPropertyPanel.setName(name);
    }
    
    public String getPropertyName() {
        return this.requestPropertyPanel.getName();
    }
    
    /**
     * A later name change keeps this value, because the panel puts the current value back after
     * swapping in the new suggestions.
     */
    public void setPropertyValue(String value) {
        this.requestPropertyPanel.setValue(value);
    }
    
    public String getPropertyValue() {
        return this.requestPropertyPanel.getValue();
    }
    
    /**
     * Package-visible; while it is null, OK closes the dialog itself.
     */
    ActionListener okActionListener = null;
    public void setOkActionListener(ActionListener action) {
        this.okActionListener = action;
    }
    
    private boolean ok = false;
}
