/*
 * Shows an SQLConnectionPanel in a dialog, above a separator and a row holding OK and Cancel
 * buttons, all in a GridBagLayout content pane. The panel fills all spare space, the separator
 * stretches across the full width, and the button row sits at the bottom right. getConnection
 * returns whatever the panel reports. Closing the window hides and disposes the dialog.
 */
package com.bellelor.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class SQLConnectionDialog
  extends JDialog {

  private SQLConnectionPanel connectionPanel;
  private JButton okButton;
  private JButton cancelButton;
  private JPanel jPanel1;

  public SQLConnectionDialog( Frame parent, boolean modal ) {
    super(parent, modal);
    initComponents();
  }

  private void initComponents() {
    connectionPanel = new SQLConnectionPanel();
    JSeparator separator = new JSeparator();
    jPanel1 = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    getContentPane().setLayout(new GridBagLayout());
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog(evt);
      }
    });

    // Style 0 is Font.PLAIN. The minimum size lets the dialog shrink well below the 538 by 505
    // preferred size that pack uses.
    connectionPanel.setFont(new Font("Dialog", 0, 11));
    connectionPanel.setMinimumSize(new Dimension(112, 162));
    connectionPanel.setPreferredSize(new Dimension(538, 505));
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    // REMAINDER width puts the panel, and then the separator, each on a row of its own, and the
    // weights of 1.0 give the panel all extra space.
    gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.weighty = 1.0;
    getContentPane().add(connectionPanel, gridBagConstraints1);

    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.weightx = 1.0;
    getContentPane().add(separator, gridBagConstraints2);

    okButton.setText("OK");
    okButton.setToolTipText("null");
    jPanel1.add(okButton);

    cancelButton.setText("Cancel");
    jPanel1.add(cancelButton);

    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    // Default constraints with no fill or weight keep the button row at its natural size, pinned
    // to the bottom-right corner.
    gridBagConstraints4.anchor = GridBagConstraints.SOUTHEAST;
    getContentPane().add(jPanel1, gridBagConstraints4);


    pack();

  }

  /**
   * Closes the dialog
   */
  private void closeDialog( WindowEvent evt ) {
    // Hides and then releases the window's resources, so the dialog is not meant to be shown again
    // after closing.
    setVisible( false );
    dispose();
  }

  public Connection getConnection() {
    // Returns null only while the panel is absent; the constructor always creates it through
    // initComponents.
    if (connectionPanel != null)
      return connectionPanel.getConnection();
    else
      return null;
  }

  /**
   * @param args the command line arguments
   */
  public static void main( String args[] ) {
    // As a modal dialog, show() blocks until it is closed, with a new, never-displayed frame as
    // its owner.
    new SQLConnectionDialog( new JFrame(), true ).show();
  }
}
