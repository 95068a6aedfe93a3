/*
 * Dialog that asks for a name and creates a diagnostic category with that name in the
 * application-wide category set. Construction runs in three steps: preInitComponents builds the
 * Cancel action, initComponents builds and lays out the widgets and wires the Cancel button to
 * that action, and postInitComponents makes Create Category the default button. The Create button
 * is enabled only while the name field holds text. Pressing it trims the name and asks the
 * category set to create it. On success the dialog closes; otherwise it reports the clash and
 * stays open.
 */
package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.swing.action.CloseWindowAction;
import com.bellelor.weblight.swing.WebLightApplication;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class NewCategoryDialog extends JDialog {
    
    
    private CloseWindowAction cancelAction;
    /**
     * Picks the constructor that matches the parent's type. Any other window, or null, gives a
     * dialog with no owner frame. Every dialog built here is non-modal.
     */
    public static NewCategoryDialog createNewCategoryDialog(Window parent){
        if(parent instanceof Frame){
             return new NewCategoryDialog((Frame)parent, false);
        } else if(parent instanceof Dialog){
            return new NewCategoryDialog((Dialog)parent, false);
        } else {
            return new NewCategoryDialog((Frame)null, false);
        }
    }

    
    /** Creates new form NewCategoryDialog */
    public NewCategoryDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Order matters: initComponents hands cancelAction to the Cancel button, so the action
        // must exist first, and postInitComponents needs okButton.
        preInitComponents();
        initComponents();
        postInitComponents();
        
    }
    
    public NewCategoryDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        preInitComponents();
        initComponents();
        postInitComponents();
        
    }
    private void postInitComponents(){
        // Pressing Enter presses Create Category, but only while that button is enabled.
        getRootPane().setDefaultButton(okButton);
        pack();
    }
    
    private void preInitComponents(){
        cancelAction = new CloseWindowAction("Cancel");
        cancelAction.setWindow(this);
        // Registers the Cancel action's key stroke on this dialog, so the key closes it without
        // clicking.
        cancelAction.installAccelleratorKeyStroke(this);
    }
    
    private void enableOkButton(){
        // Uses the untrimmed length, so a name made only of spaces enables the button.
        // okButtonActionPerformed catches that case: "  " enables the button, then trims to "" and
        // shows the error.
        boolean enabled = nameTextField.getText().length() > 0;
        okButton.setEnabled(enabled);
    }
    
    private void addNameTextFieldListener(){
        // All three document events run the same check, so typing, deleting and pasting keep the
        // button in step with the field.
        nameTextField.getDocument().addDocumentListener(new DocumentListener(){

            @Override
            public void changedUpdate(DocumentEvent e){
                enableOkButton();
            }

            @Override
            public void insertUpdate(DocumentEvent e){
                enableOkButton();
            }

            @Override
            public void removeUpdate(DocumentEvent e){
                enableOkButton();
            }
        });
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        
        nameLabel = new JLabel();
        nameTextField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();
        jLabel1 = new JLabel();
        
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("New Diagnostic Category");
        setName("newCategoryDialog");
        nameLabel.setText("Name");
        
        nameTextField.setColumns(16);
        nameTextField.setToolTipText("Enter new category name");
        
        okButton.setText("Create Category");
        // Starts disabled because the field starts empty; the document listener turns it on.
        okButton.setEnabled(false);
        addNameTextFieldListener();
        okButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent evt){
               okButtonActionPerformed(evt);
            }
        });
        
        cancelButton.setAction(cancelAction);
        // Setting the text after setAction replaces the label taken from the action.
        cancelButton.setText("Cancel");
        
        jLabel1.setLabelFor(nameTextField);
        jLabel1.setText("Enter the name of  the new diagnostic category.");
        
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
        .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(layout.createParallelGroup(GroupLayout.LEADING)
        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
        .add(cancelButton)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(okButton))
        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
        .add(nameLabel)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(nameTextField, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE))
        .add(jLabel1))
        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
        .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(jLabel1)
        .addPreferredGap(LayoutStyle.UNRELATED)
        .add(layout.createParallelGroup(GroupLayout.BASELINE)
        .add(nameLabel)
        .add(nameTextField, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(layout.createParallelGroup(GroupLayout.BASELINE)
        .add(okButton)
        .add(cancelButton))
        .addContainerGap())
        );
        
        pack();
    }
    
    private void okButtonActionPerformed(ActionEvent evt){
        String name = nameTextField.getText();
        name = name.trim();
        // After trimming, an empty name is rejected with an error and the dialog stays open.
        if(name.length()< 1){
            JOptionPane.showMessageDialog(this, "You must name the category", "Category Name Required", 
                        JOptionPane.ERROR_MESSAGE);
        } else {
            DiagnosticCategories diags = WebLightApplication.getWebLightDiagnosticCategories();
            // A false result is reported as a name clash. The dialog stays open so the user can
            // edit the name or cancel.
            if(diags.createCategory(name)){
                close();
            } else {
                String[] message = { "A category named '" + name + "' exists.",
                                     "Choose a different name and try again, or cancel."};
                JOptionPane.showMessageDialog(this, message, "Category already exists.", 
                            JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    protected void close(){
        // dispose releases the window. When the dialog came from NewCategoryAction, it also fires
        // that action's windowClosed listener.
        dispose();
    }
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable(){
            @Override
            public void run(){
                // Shows a modal dialog over a new throwaway frame, so the dialog can be tried on
                // its own. invokeLater keeps the Swing work on the event thread.
                new NewCategoryDialog(new JFrame(), true).setVisible(true);
            }
        });
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton cancelButton;
    private JLabel jLabel1;
    private JLabel nameLabel;
    private JTextField nameTextField;
    private JButton okButton;
    // End of variables declaration//GEN-END:variables
    
}
