/*
 * Shows a filename field with a Browse button so the user can type or pick a jar or zip file
 * holding a database driver, and returns the trimmed path through getDriverFilename. The file
 * chooser and its extension filter are built once in initComponents and reused for every browse,
 * so the chooser keeps its last directory between opens. A chosen file is written into the text
 * field, which is the only thing getDriverFilename reads.
 */
package com.bellelor.weblight.swing.project;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * User interface to collect information and install a database driver.
 */
public class InstallDriverPanel extends javax.swing.JPanel
{

    /**
     * Creates a panel that can be integrated into a form for SQL connectivity configuration.
     */
    public InstallDriverPanel()
    {
        initComponents();
    }



    private void initComponents() {//GEN-BEGIN:initComponents
        driverFileChooser = new javax.swing.JFileChooser();
        driverFileFilter = new com.bellelor.swing.ExtensionFileFilter();
        driverFileLabel = new javax.swing.JLabel();
        driverFileTextField = new javax.swing.JTextField();
        driverFileBrowseButton = new javax.swing.JButton();

        driverFileChooser.setDialogTitle("Select file containing database driver");
        // The filter is attached before its extensions are added; this works because the chooser
        // holds the same filter object, so the later addExtension calls still apply.
        driverFileChooser.setFileFilter(driverFileFilter);
        driverFileFilter.setDescription("Java Archive");
        driverFileFilter.addExtension("jar");
        driverFileFilter.addExtension("zip");

        setLayout(new java.awt.GridBagLayout());

        driverFileLabel.setText("Filename");
        driverFileLabel.setToolTipText("");
        driverFileLabel.setLabelFor(driverFileTextField);
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        add(driverFileLabel, gridBagConstraints1);

        driverFileTextField.setToolTipText("Enter name of file containing database driver");
        driverFileTextField.setColumns(32);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        // gridwidth RELATIVE makes the text field the next-to-last cell, so the Browse button,
        // with REMAINDER, closes the same row beside it.
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        add(driverFileTextField, gridBagConstraints1);

        driverFileBrowseButton.setToolTipText("Select to browse system for driver file");
        driverFileBrowseButton.setText("Browse...");
        driverFileBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                driverFileBrowseButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        add(driverFileBrowseButton, gridBagConstraints1);

    }//GEN-END:initComponents

    private void driverFileBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_driverFileBrowseButtonActionPerformed
        // showOpenDialog blocks until the chooser closes; cancel or error returns another option
        // and leaves the text field untouched.
        int opt = driverFileChooser.showOpenDialog(this);
        if ( opt == JFileChooser.APPROVE_OPTION )
        {
            File selected = driverFileChooser.getSelectedFile();
            // The chosen file's path replaces whatever the user had typed.
            if ( selected != null ) driverFileTextField.setText(selected.toString());
        }
    }//GEN-LAST:event_driverFileBrowseButtonActionPerformed



    /**
     * Obtains the name for the file containing the driver.
     */
    public String getDriverFilename()
    {
        // Trimmed before returning, so " /lib/driver.jar " becomes "/lib/driver.jar", and an empty
        // field gives "".
        String returns = driverFileTextField.getText();
        if ( returns != null ) returns = returns.trim();
        return returns;
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton driverFileBrowseButton;
    private javax.swing.JFileChooser driverFileChooser;
    private com.bellelor.swing.ExtensionFileFilter driverFileFilter;
    private javax.swing.JLabel driverFileLabel;
    private javax.swing.JTextField driverFileTextField;
    // End of variables declaration//GEN-END:variables

}
