/*
 * Shows one source error in a read-only panel: its location in a text field, an optional line and
 * column label, and its long message in a wrapping text area. Callers pass an error, or null to
 * blank the panel, through setSourceError, which passes it to three private setters, one per
 * widget. initComponents builds the widgets once. A group layout stacks the location row, the
 * position label and the message area, and only the message area grows in height when the panel
 * does.
 */
package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.swing.text.StaticTextField;
import com.bellelor.wrt.swing.diagnostics.SourceError;

import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class DiagnosticDetailsPanel extends JPanel {
    
    /**
     * Creates new form DiagnosticDetailsPanel
     */
    public DiagnosticDetailsPanel() {
        // Must run before setSourceError, because the setters write to the fields that
        // initComponents creates.
        initComponents();
       
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        uriLabel = new JLabel();
        positionLabel = new JLabel();
        diagnosticTextArea = new JTextArea();
        uriTextField = new StaticTextField();

        uriLabel.setText("Location");
        uriLabel.setName("uriLabel"); // NOI18N

        // Style 0 is Font.PLAIN. The small size and inactive-text colour set the position apart
        // from the location above it.
        positionLabel.setFont(new Font("Dialog", 0, 10));
        positionLabel.setForeground(SystemColor.textInactiveText);
        positionLabel.setText("Position");
        positionLabel.setName("positionLabel"); // NOI18N

        diagnosticTextArea.setColumns(40);
        // The area is read-only and wraps at word boundaries, so a long message reflows with the
        // panel width instead of running off to the side.
        diagnosticTextArea.setEditable(false);
        diagnosticTextArea.setLineWrap(true);
        diagnosticTextArea.setRows(5);
        diagnosticTextArea.setToolTipText("Diagnostic Text");
        diagnosticTextArea.setWrapStyleWord(true);
        // A line border drawn around 3 pixels of empty padding keeps the text off the border.
        diagnosticTextArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SystemColor.windowBorder), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        diagnosticTextArea.setName("diagnosticTextArea"); // NOI18N

        uriTextField.setName("uriTextField"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, diagnosticTextArea)
                    .add(GroupLayout.LEADING, positionLabel, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(uriLabel)
                        .add(18, 18, 18)
                        .add(uriTextField, GroupLayout.DEFAULT_SIZE, 476, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(uriLabel)
                        .add(uriTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(positionLabel)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(diagnosticTextArea, GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE)
                        .addContainerGap())
                );
    }
    // </editor-fold>//GEN-END:initComponents
    
   
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTextArea diagnosticTextArea;
    private JLabel positionLabel;
    private JLabel uriLabel;
    private StaticTextField uriTextField;
    // End of variables declaration//GEN-END:variables

    
    public void setSourceError(SourceError error){
        // Each setter checks for null itself, so a null error clears the location and message and
        // hides the position label.
        setUri(error);
        setPosition(error);
        setDiagnosticText(error);
        
    }
    
    private void setUri (SourceError error){
        String uri;
        // A null error gives null text, which leaves the location field blank.
        if(error != null){
            uri = error.getSystemId();
        } else {
            uri = null;
        }
        uriTextField.setText(uri);
        
    }
    
    private void setDiagnosticText(SourceError error){
        String text;
        // As with the location, a null error blanks the message area.
        if(error != null){
            text = error.getLongMessage();
        } else {
            text = null;
        }
                
        diagnosticTextArea.setText(text);
        
    }
    
    private void setPosition(SourceError error){
        String position;
        if(error != null){
            Integer line = error.getLineNumber();
            if(line != null){
                Integer col = error.getCharacterNumber();
                if(col != null){
                    position = "Line " + line + " Column " + col;
                } else {
                    position = "Line " + line;
                }
            } else {
                position = null;
            }
        } else {
            position = null;
        }
        if (position != null){
            positionLabel.setText(position);
            positionLabel.setVisible(true);
        } else {
            // With no position, the label is hidden rather than emptied. Its old text stays but is
            // not shown.
            positionLabel.setVisible(false);
            }
    }

    @Override
    public void requestFocus(){
        // Sends focus to the location field, not to the panel. Using requestFocusInWindow means
        // focus is not pulled from another window.
        uriTextField.requestFocusInWindow();
    }
    

}
