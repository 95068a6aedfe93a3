package com.bellelor.weblight.swing;

import com.bellelor.weblight.LicenseText;
import com.nortedor.nortedor.Metadata;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The about window description.
 */
public class AboutWindow extends javax.swing.JFrame
{

    /** 
     * Creates new form AboutWindow 
     */
    public AboutWindow()
    {
        initComponents();
        // Makes Enter press the Close button; this has to follow initComponents, which creates
        // closeButton.
        getRootPane().setDefaultButton(closeButton);
    }

    /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents ()
    {//GEN-BEGIN:initComponents
        closeWindowAction = new com.bellelor.swing.action.CloseWindowAction ();
        textArea = new javax.swing.JTextArea ();
        javax.swing.JSeparator jSeparator1 = new javax.swing.JSeparator ();
        closeButton = new javax.swing.JButton ();

        // Binds the shared close action to this frame and installs its accelerator key stroke
        // here.
        closeWindowAction.setWindow (this);
        closeWindowAction.installAccelleratorKeyStroke (this);

        setTitle ("About - WebLight");
        // The frame is disposed on close both by this setting and by the exitForm listener.
        setDefaultCloseOperation (javax.swing.JFrame.DISPOSE_ON_CLOSE);
        setIconImage (com.bellelor.weblight.swing.IconFactory.getDefaultFrameIconImage ());
        addWindowListener (new java.awt.event.WindowAdapter ()
        {
            public void windowClosing (java.awt.event.WindowEvent evt)
            {
                exitForm (evt);
            }
        }
        );

        getContentPane ().setLayout (new java.awt.GridBagLayout ());

        // Forty-eight columns by sixteen rows set the preferred size that pack uses; making the
        // area non-opaque lets the frame background show through.
        textArea.setColumns (48);
        textArea.setEditable (false);
        textArea.setRows (16);
        textArea.setText (getAboutText ());
        textArea.setOpaque (false);

        java.awt.GridBagConstraints gridBagConstraints1;

        gridBagConstraints1 = new java.awt.GridBagConstraints ();
        // REMAINDER puts each component on its own row; the text area fills both ways with weight
        // 1.0, so it takes any extra space when the frame is resized.
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets (12, 12, 0, 12);

        getContentPane ().add (textArea, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints ();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets (12, 12, 0, 12);

        getContentPane ().add (jSeparator1, gridBagConstraints1);

        // setText runs after setAction so the label reads Close, since setting an action also
        // applies its name to the button.
        closeButton.setAction (closeWindowAction);
        closeButton.setText ("Close");
        closeButton.setToolTipText ("Close About Window");
        closeButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                closeButtonActionPerformed (evt);
            }
        }
        );

        gridBagConstraints1 = new java.awt.GridBagConstraints ();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.insets = new java.awt.Insets (12, 12, 12, 12);

        // Anchored east with no fill, so the button keeps its preferred size at the right edge.
        getContentPane ().add (closeButton, gridBagConstraints1);

        pack ();
    }//GEN-END:initComponents

    private void closeButtonActionPerformed (java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_closeButtonActionPerformed
        dispose ();
    }//GEN-LAST:event_closeButtonActionPerformed

    /** 
     * Exit the Application 
     */
    private void exitForm (java.awt.event.WindowEvent evt)
    {//GEN-FIRST:event_exitForm
        dispose ();
    }//GEN-LAST:event_exitForm

    /** 
    * @param args the command line arguments 
    */
    public static void main (String args[])
    {
        new AboutWindow ().show ();
    }
    /**
     * Get the text to be used for the about window.
     */
    private String getAboutText()
    {
        StringBuffer text = new StringBuffer();
        text.append(
        MessageFormat.format(
            ResourceBundle.getBundle("com/bellelor/weblight/swing/resources/Text").getString("copyright"),
            new Object[] {Metadata.getVersion()}));
        text.append("\n* Java version ").append(System.getProperty("java.version", "unknown"))
            .append(" by ").append(System.getProperty("java.vendor", "unknown"))
            .append(" <").append(System.getProperty("java.vendor.url", "no URL")).append(">");
        text.append("\n\n").append(LicenseText.getLicenseText());
        return text.toString();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JTextArea textArea;
    private com.bellelor.swing.action.CloseWindowAction closeWindowAction;
    // End of variables declaration//GEN-END:variables
}
