/*
 * Shows a license agreement read from a classpath resource in a read-only scrolling text area,
 * with Accept and Reject radio buttons in one button group, and reports the user's choice to a
 * setup wizard. Loading the text during construction sets the acceptable flag, and that flag both
 * enables the two buttons and gates the panel's "ready" property. Each button change recomputes
 * readiness, and setReady fires a "ready" property change. The inner WizardStep forwards that
 * change to its own listeners by registering them on the panel too. When the wizard moves on
 * through that step, the accepted state is passed to Main.acceptLicense.
 */
package com.bellelor.weblight.swing.setup;

import com.bellelor.swing.wizard.Step;
import com.bellelor.weblight.swing.Main;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JPanel;

/**
 * Basic panel for collection of typical two element agreements.
 *
 */
public class AcceptLicensePanel extends JPanel {
    /** Creates new form AcceptLicensePanel */
    public AcceptLicensePanel() {
        // The constructor builds the whole UI, including loading the license text, so the
        // acceptable flag and the button states are settled once construction returns.
        initComponents();
    }

    /**
     * Controls whether the accept/reject buttons are enabled
     */
    private boolean acceptable = false;

    /**
     * Sets whether the agreement is acceptable and updates the enabled
     * state of the accept/reject buttons accordingly.
     */
    private void setAcceptable( boolean isAcceptable ) {
        // The field must be stored before enableButtons runs, because enableButtons reads the
        // field rather than the parameter.
        acceptable = isAcceptable;
        enableButtons();
    }

    /**
     * Gives both radio buttons the same enabled state, taken from acceptable, so neither choice
     * can be made until the agreement text was read successfully; the null checks let it run
     * before the buttons have been created.
     */
    public void enableButtons() {
        if ( acceptButton != null )
            acceptButton.setEnabled( acceptable );
        if ( rejectButton != null )
            rejectButton.setEnabled( acceptable );
    }

    /**
     * The resource path of the license agreement.
     */
    private final static String LICENSE_AGREEMENT_RESOURCE =
            "/license.txt"; //$NON-NLS-1$
    /** Cached text of the agreement */
    private String licenseAgreementText = null;

    /**
     * Reads the agreement once and caches it in licenseAgreementText, so later calls return the
     * same string without touching the resource again. A missing resource yields a notice text and
     * marks the agreement not acceptable, and a successful read marks it acceptable. Any exception
     * while reading yields a different notice and leaves the acceptable flag as it was, which is
     * false from construction.
     */
    private final String getLicenseAgreement() {
        if (licenseAgreementText == null) {
            try {
                // With a leading slash, Class.getResourceAsStream resolves the path from the
                // classpath root rather than from this class's package.
                InputStream in =
                        AcceptLicensePanel.class.getResourceAsStream(
                                LICENSE_AGREEMENT_RESOURCE);
                if (in == null) {
                    licenseAgreementText = 
                            "The license agreement is missing from your distribution.\n\nPlease inform licensing@vendor.example";
                    setAcceptable(false);
                }
                else {
                    //
                    // Platform line terminator
                    // 
                    StringBuffer buf = new StringBuffer();
                    // readLine strips line terminators, so each line is rejoined with the platform
                    // separator, or "\n" if the property is unset; a resource with lines "A" and
                    // "B" becomes "A" + sep + "B" + sep, with a trailing separator.
                    String lineSeparator = System.getProperty(
                            "line.separator", //$NON-NLS-1$
                            "\n");

                    // InputStreamReader without a charset decodes the resource with the platform
                    // default encoding.
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(in));
                    String line = reader.readLine();
	                    while (line != null) {
	                        buf.append(line).append(lineSeparator);
	                        line = reader.readLine();
	                    }
                    // Closing the reader also closes the resource stream; the close is skipped if
                    // readLine throws.
                    reader.close();
                    licenseAgreementText = buf.toString();
                    // This is the only place where the agreement becomes acceptable, which enables
                    // both buttons.
                    setAcceptable(true);
                }
            }
            catch (Exception ex) {
                // The cache is filled on failure too, so the read is not retried on later calls.
                licenseAgreementText =
                		"The license agreement cannot be read from your distribution.\n\nPlease inform licensing@vendor.example";
            }
        }
        return licenseAgreementText;
    }

    //------------------------------------------------------------------------
    /**
     * Variables to support UI.
     */
    private javax.swing.JTextArea prompt;
    private javax.swing.JRadioButton rejectButton;
    /**
     * Both radio buttons join this group, so selecting one deselects the other.
     */
    private javax.swing.ButtonGroup acceptLicenseGroup;
    private javax.swing.JScrollPane agreementScrollPane;
    private javax.swing.JTextArea agreement;
    private javax.swing.JRadioButton acceptButton;

    //------------------------------------------------------------------------
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        // The buttons are created before the agreement text is loaded further down, so the
        // setAcceptable call inside getLicenseAgreement finds them and sets their enabled state.
        acceptLicenseGroup = new javax.swing.ButtonGroup();
        prompt = new javax.swing.JTextArea();
        agreementScrollPane = new javax.swing.JScrollPane();
        agreement = new javax.swing.JTextArea();
        acceptButton= new javax.swing.JRadioButton();
        rejectButton= new javax.swing.JRadioButton();

        // The prompt and the agreement each take a full row, Accept starts the next row and Reject
        // ends it; only the scroll pane has weights, so it takes all extra space.
        setLayout(new java.awt.GridBagLayout());

        prompt.setWrapStyleWord(true);
        prompt.setLineWrap(true);
        prompt.setEditable(false);
        prompt.setColumns(40);
        prompt.setText("Please read the license agreement below and accept it to continue.");
        prompt.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(prompt, gridBagConstraints);

        agreementScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        agreement.setWrapStyleWord(true);
        agreement.setLineWrap(true);
        agreement.setEditable(false);
        agreement.setColumns(70);
        agreement.setRows(15);
        // Calling getLicenseAgreement here sets the acceptable flag and the button states as a
        // side effect of construction.
        agreement.setText(this.getLicenseAgreement());
        // This must follow setText, because the caret offset is checked against the length of the
        // text just set.
        agreementPostInit();
        agreementScrollPane.setViewportView(agreement);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(agreementScrollPane, gridBagConstraints);

        acceptButton.setToolTipText("Select to accept license agreement");
        acceptButton.setText("Accept");
        acceptLicenseGroup.add(acceptButton);
        // Both buttons call the same handler, so readiness is recomputed whichever one changes;
        // ChangeListeners on buttons also fire on rollover and press, but setReady notifies only
        // when the value actually flips.
        acceptButton.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {

                acceptButtonStateChanged(evt);

            }

        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
        add(acceptButton, gridBagConstraints);

        rejectButton.setToolTipText("Select if you do not accept the license agreement.");
        rejectButton.setText("Reject");
        acceptLicenseGroup.add(rejectButton);
        rejectButton.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {

                acceptButtonStateChanged(evt);

            }

        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
        add(rejectButton, gridBagConstraints);

    }//GEN-END:initComponents

    /**
     * Ready means the agreement is acceptable and either button is selected, so Reject also counts
     * as a completed choice: acceptable with Reject selected gives true, while a failed load gives
     * false whatever the selection.
     */
    private void acceptButtonStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_acceptButtonStateChanged
        setReady(acceptable && (isAccepted() || isRejected()));
    }//GEN-LAST:event_acceptButtonStateChanged

    //-----------------------------------------------------------------------
    // Post-initialization of the agreement text area, called from within
    // initComponents.
    //-----------------------------------------------------------------------
    private void agreementPostInit() {
        // Puts the caret at offset 1 of the agreement text; setCaretPosition rejects offsets past
        // the document length, so the text must hold at least one character.
        agreement.setCaretPosition(1);
    }

    /**
     * Determines the accepted state of this panel.
     *
     * @return <code>true</code> if the current state shows the license has been
     *        accepted.
     */
    public boolean isAccepted() {
        // Reads the live radio button selection rather than the ready flag.
        boolean accepted = this.acceptButton.isSelected();

        return accepted;
    }

    /**
     *  Determines the rejected state of this panel.
     *
     * @return <code>true</code> if the current state shows the license has been
     *         rejected.
     */
    public boolean isRejected() {
        boolean rejected = this.rejectButton.isSelected();

        return rejected;
    }

    //------------------------------------------------------------------------
    // Ready/Not Ready property support
    
    /**
     * @return whether the user has made a choice on an acceptable agreement.
     */
    public boolean isReady() {
        return ready;
    }
    /** Current manifestation of {@link #isReady} state. */
    private boolean ready;

    /**
     * Sets the ready state and fires a &quot;ready&quot; property change.
     *
     * @param ready the new ready state.
     */
    protected void setReady(boolean ready) {
        // The old value is passed to firePropertyChange, and JComponent's boolean variant sends no
        // event when old and new are equal, so listeners hear only real transitions.
        boolean oldReady = this.ready;
        this.ready = ready;
        super.firePropertyChange(
                "ready",
                oldReady,
                ready);
    }


    /**
     * Wizard step backed by this panel; passes the user's choice on to
     * {@link Main#acceptLicense} when the wizard moves on.
     */
    public class WizardStep extends Step {
        /**
         * This step's readiness comes from the panel, so setting it directly is refused.
         */
        public void setReady(boolean ready) {
            throw new UnsupportedOperationException(
                    "AcceptLicensePanel ready cannot be changed");
        }

        public boolean isReady() {
            // Because && binds tighter than ||, this is (acceptable && isAccepted()) ||
            // isRejected(): accepting needs a readable agreement, while a selected Reject is
            // enough on its own.
            return acceptable && isAccepted() || isRejected();
        }

        public boolean finish() {
            // Main.acceptLicense runs only after the base Step allows the transition, so a refused
            // finish records nothing.
            boolean retValue = super.finish();

            if (retValue)
                performAction();

            return retValue;
        }

        public boolean next() {
            // Same pattern as finish: the choice is passed on only when the base Step moves
            // forward.
            boolean retValue = super.next();

            if (retValue)
                performAction();

            return retValue;
        }

        protected void performAction() {
            // Passes true when Accept is selected and false otherwise, including when Reject is
            // selected.
            Main.acceptLicense(isAccepted());
        }

        public Component getPanel() {
            // Returns the enclosing panel, so every step made by createWizardStep shares one panel
            // and its selection.
            return AcceptLicensePanel.this;
        }

        public void setPanel(Component panel) {
            throw new UnsupportedOperationException(
                    "AcceptLicensePanel cannot be changed");

        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            super.addPropertyChangeListener(l);
            // Registering on the enclosing panel as well lets wizard listeners receive the "ready"
            // property changes fired by the panel's setReady.
            AcceptLicensePanel.this.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            // Mirrors the add, so the listener is dropped from both the step and the panel.
            super.removePropertyChangeListener(l);
            AcceptLicensePanel.this.removePropertyChangeListener(l);
        }
    }

    public WizardStep createWizardStep() {
        // Each call makes a new step bound to this same panel.
        return new WizardStep();
    }
}
