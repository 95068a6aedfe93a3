/*
 * Dialog that runs a three-step project setup wizard: it builds the starting-URL, rule and header
 * pages, wraps each in a wizard step, and adds them to a WizardPanel. The panel's action events
 * close the dialog on finish or cancel, as does the window's close button. setWebLight passes the
 * application instance to all three pages.
 */
package com.bellelor.weblight.swing.project.wizard;

import com.bellelor.swing.wizard.Step;
import com.bellelor.swing.wizard.WizardPanel;
import com.bellelor.weblight.swing.WebLight;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Wizard dialog for adding a new project
 */
public class WizardDialog extends JDialog {

    // Components
    private AddHeadersPanel addHeadersPanel;
    private AddStartingURLsPanel addStartingURLsPanel;
    private Step addStartingURLsStep;
    private Step headersStep;
    private AddUrlRulesPanel uRLRulesPanel;
    private Step uRLRulesStep;
    private WizardPanel wizardPanel;

    /**
     * Creates new form WizardDialog
     */
    public WizardDialog(Frame parent, boolean modal) {
        super(parent, modal);

        initComponents();
    }

    private void initComponents() {

        uRLRulesPanel = new AddUrlRulesPanel();
        // The rules and headers pages get plain Steps configured here with cancel disabled, while
        // the starting-URL page builds its own Step subclass that tracks readiness.
        uRLRulesStep = new Step();
        addHeadersPanel = new AddHeadersPanel();
        headersStep = new Step();
        addStartingURLsPanel = new AddStartingURLsPanel();
        addStartingURLsStep = addStartingURLsPanel.createStep();
        wizardPanel = new WizardPanel();

        // Font style 0 is Font.PLAIN, so every page and the wizard panel use plain 11-point
        // Dialog.
        uRLRulesPanel.setFont(new Font("Dialog", 0, 11));
        uRLRulesStep.setCancelAllowed(false);
        uRLRulesStep.setDescription("Set Checking Rules ");
        uRLRulesStep.setPanel(uRLRulesPanel);
        addHeadersPanel.setFont(new Font("Dialog", 0, 11));
        headersStep.setCancelAllowed(false);
        headersStep.setDescription("Set headers sent with requests ");
        headersStep.setPanel(addHeadersPanel);
        addStartingURLsPanel.setFont(new Font("Dialog", 0, 11));
        // This call comes after the step's constructor set "Add Starting URLs", so this text
        // replaces it.
        addStartingURLsStep.setDescription("Set Starting URL(s) ");
        setTitle("Setup Project - WebLight");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        wizardPanel.setFont(new Font("Dialog", 0, 11));
        wizardPanel.setInctiveStepColor(UIManager.getDefaults().getColor("Button.disabledText"));
        addSteps();

        wizardPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wizardPanelActionPerformed(evt);
            }
        });

        getContentPane().add(wizardPanel, BorderLayout.CENTER);

        //Center on screen and size.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers an 800x544 window: on a 1920x1080 screen x = (1920-800)/2 = 560 and y =
        // (1080-544)/2 = 268; a screen narrower than 800 gives a negative x.
        setBounds((screenSize.width - 800) / 2, (screenSize.height - 544) / 2, 800, 544);

    }

    private void addSteps() {
        // Steps are passed to the wizard in this sequence: starting URLs, then rules, then
        // headers.
        wizardPanel.addStep(addStartingURLsStep);
        wizardPanel.addStep(uRLRulesStep);
        wizardPanel.addStep(headersStep);
    }

    /**
     * Caps the dialog's maximum size at the full screen size.
     */
    public Dimension getMaximumSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    private void wizardPanelActionPerformed(ActionEvent evt) {
        // Only the "finished" and "cancel" commands close the dialog; any other command from the
        // wizard panel is ignored.
        if ("finished".equals(evt.getActionCommand())) {
            closeDialog();
        } else

        if ("cancel".equals(evt.getActionCommand())) {
            closeDialog();
        }
    }

    /**
     * Closes the dialog
     *
     * @param evt
     */
    private void closeDialog(WindowEvent evt) {
        closeDialog();
    }

    public void closeDialog() {
        setVisible(false);
        // The dialog is hidden first, then its window resources are released; finishing,
        // cancelling and the window close button all end here.
        dispose();
    }

    /**
     * Make sure the correct weblight instance is used.
     *
     * @param newWebLight
     */
    public void setWebLight(WebLight newWebLight) {
        addStartingURLsPanel.setWebLight(newWebLight);
        uRLRulesPanel.setWebLight(newWebLight);
        addHeadersPanel.setWebLight(newWebLight);
    }

    /**
     * A main method for testing.
     *
     * @param args
     */
    public static void main(String[] args) {
        WizardDialog wizard = new WizardDialog(new JFrame(), true);
        wizard.setWebLight(new WebLight());
        wizard.show();
    }
}
