/*
 * Shows a setup wizard dialog and adds only the steps still needed: accepting the license,
 * installing a license, and opening a project with its starting URLs and URL rules when no default
 * project name can be read. The wizard panel's "finished", "cancel" and "next" commands set the
 * finished flag and close the dialog, and callers read isFinished once the dialog is hidden. The
 * WebLight given to setWebLight is shared with the URL, header, rules and license panels. Opening
 * a project in the project step closes that WebLight, sets its new Nortedor and refreshes those
 * panels, so setWebLight must be called before the project step can run.
 */
package com.bellelor.weblight.swing.setup;

import com.bellelor.log.Factory;
import com.bellelor.swing.wizard.Step;
import com.bellelor.weblight.ProjectManager;
import com.bellelor.weblight.ProjectManagerException;
import com.bellelor.weblight.swing.LicensePanel;
import com.bellelor.weblight.swing.Main;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.rules.RulesConvertedDialog;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.apache.commons.logging.Log;

public class SetupWizard extends javax.swing.JDialog {
    
    /**
     * Shared logger; at debug level it also triggers a dump of all system properties each time the
     * dialog closes.
     */
    private static Log LOG = Factory.getJCLog(SetupWizard.class);
    
    /**
     * Filled in addWizardSteps; it stays null when the project manager throws, and null is the
     * case that adds the project, starting URL and URL rules steps.
     */
    private String              defaultProjectName;
    
    /** Creates new form SetupWizard */
    public SetupWizard(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        
        setTitle("Setup - WebLight");
        
        initComponents();
        
            
        LOG.debug("Constructed");
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Builds every panel and step first and only then calls addWizardSteps, which picks among
        // the configured steps.
        acceptLicensePanel = new AcceptLicensePanel();
        setupProxiesPanel = new SetupProxiesPanel();
        proxiesStep = new ProxiesStep();
        setupLicensePanel = new LicensePanel();
        licenseStep = new com.bellelor.swing.wizard.Step();
        setupProjectPanel = new SetupProjectPanel();
        setupProjectStep = new SetupProjectStep();
        addStartingURLsPanel = new com.bellelor.weblight.swing.project.wizard.AddStartingURLsPanel();
        addStartingURLsStep = new com.bellelor.swing.wizard.Step();
        uRLRulesPanel = new com.bellelor.weblight.swing.project.wizard.AddUrlRulesPanel();
        uRLRulesStep = new com.bellelor.swing.wizard.Step();
        addHeadersPanel = new com.bellelor.weblight.swing.project.wizard.AddHeadersPanel();
        headersStep = new com.bellelor.swing.wizard.Step();
        wizardPanel = new com.bellelor.swing.wizard.WizardPanel();
        acceptLicensePanel.setMinimumSize(new java.awt.Dimension(125, 74));
        acceptLicensePanel.setFont(new java.awt.Font("Dialog", 0, 11));
        setupProxiesPanel.setFont(new java.awt.Font("Dialog", 0, 11));
        proxiesStep.setPanel(setupProxiesPanel);
        proxiesStep.setDescription("Configure Proxies");
        proxiesStep.setFinishAllowed(false);
        setupLicensePanel.setPreferredSize(new java.awt.Dimension(489, 405));
        setupLicensePanel.setMinimumSize(new java.awt.Dimension(173, 405));
        setupLicensePanel.setFont(new java.awt.Font("Dialog", 0, 11));
        licenseStep.setPanel(setupLicensePanel);
        licenseStep.setDescription("Install License");
        licenseStep.setFinishAllowed(false);
        setupProjectPanel.setFont(new java.awt.Font("Dialog", 0, 11));
        // Uses the same ProjectManager singleton that addWizardSteps asks for the default project
        // name.
        setupProjectPanel.setProjectManager(ProjectManager.getProjectManager());
        // Each change in the project panel recomputes the project step's ready state, so the
        // wizard sees the panel's current readiness.
        setupProjectPanel.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                setupProjectPanelStateChanged(evt);
            }
        });
        
        setupProjectStep.setPanel(setupProjectPanel);
        setupProjectStep.setDescription("Open Project");
        setupProjectStep.setFinishAllowed(false);
        
        // Sets the initial ready state, since no change event has fired yet.
        configureSetupProjectStep();
        
        addStartingURLsPanel.setFont(new java.awt.Font("Dialog", 0, 11));
        
        addStartingURLsStep.setPanel(addStartingURLsPanel);
        addStartingURLsStep.setDescription("Set Starting URL(s) ");
        uRLRulesPanel.setPreferredSize(new java.awt.Dimension(556, 197));
        uRLRulesPanel.setMinimumSize(new java.awt.Dimension(125, 197));
        uRLRulesPanel.setFont(new java.awt.Font("Dialog", 0, 11));
        uRLRulesStep.setPanel(uRLRulesPanel);
        uRLRulesStep.setDescription("Set URL Checking Rules ");
        
        
        
        
        
        
        
        addHeadersPanel.setFont(new java.awt.Font("Dialog", 0, 11));
        
        headersStep.setPanel(addHeadersPanel);
        headersStep.setDescription("Set headers sent with requests ");
        
        
        getContentPane().setLayout(new java.awt.GridBagLayout());
        
        // Closing the window takes the same path as cancel except that finished is not touched; it
        // is still false from the reset in setVisible(true).
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        
        // Inactive steps take the look and feel's disabled button text color.
        wizardPanel.setInctiveStepColor(javax.swing.UIManager.getDefaults().getColor("Button.disabledText"));
        wizardPanel.setFont(new java.awt.Font("Dialog", 0, 11));
        
        
        
        
        
        // Must run after the setFinishAllowed(false) calls above, because it turns Finish on for
        // the last added step and a later false would undo that.
        addWizardSteps();
        
        wizardPanel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                wizardPanelActionPerformed(evt);
            }
        });
        
        
        
        
        
        // The wizard panel is the only component and fills the whole content pane, taking all
        // extra space on resize.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(wizardPanel, gridBagConstraints);
        
        // Runs the overriding pack below, which caps the size to the screen.
        pack();
    }
    
    /**
     * Adds steps in a fixed order and keeps lastStep pointing at the most recent one, so that only
     * the final step allows Finish. For example, with the license accepted and valid and no
     * default project, the project, starting URL and URL rules steps are added and the rules step
     * gets Finish; with only the license unaccepted and a default project present, the accept step
     * alone is added and gets Finish.
     */
    protected void addWizardSteps() {
        
        Step    lastStep = null;
        
        if ( ! isLicenseAccepted() ) {
            AcceptLicensePanel.WizardStep   step = acceptLicensePanel.createWizardStep();
            step.setDescription("Accept License Agreement");
            step.setFinishAllowed(false);
            
            wizardPanel.addStep(step);
            
            lastStep = step;
        }
        
        if ( ! Metadata.isLicenseValid() ) {
            wizardPanel.addStep(licenseStep);
            
            lastStep = licenseStep;
        }
        
        ProjectManager  projectManager = ProjectManager.getProjectManager();
        
        try {
            // A failure here is logged, not thrown; defaultProjectName then stays null and the
            // project steps are added.
            defaultProjectName = projectManager.getDefaultProjectName();
        }
        catch (ProjectManagerException ex ) {
            LOG.error("Default project unavailable", ex);
        }
        
        if ( defaultProjectName == null ) {
            wizardPanel.addStep(setupProjectStep);
            wizardPanel.addStep(addStartingURLsStep);
            wizardPanel.addStep(uRLRulesStep);
            
            lastStep = uRLRulesStep;
        }
        
        // Earlier steps keep the false set when they were configured.
        lastStep.setFinishAllowed(true);
        
        
    }
    
    /**
     * Overridable hook used only when choosing steps; the "next" handler asks Main directly.
     */
    protected boolean isLicenseAccepted() {
        return Main.isLicenseAccepted();
    }
    
    
    /**
     * Copies the project panel's readiness onto its step; called once during setup and then on
     * every panel change.
     */
    protected void configureSetupProjectStep() {
        
        boolean setupProjectReady = setupProjectPanel.isReady();
        
        setupProjectStep.setReady(setupProjectReady);
        
    }
    
    private void setupProjectPanelStateChanged(javax.swing.event.ChangeEvent evt) {
        configureSetupProjectStep();
    }
    
    
    
    /**
     * True only after the wizard's "finished" command; reset to false whenever the dialog is
     * shown.
     */
    private boolean finished = false;
    
    public boolean isFinished() {
        return finished;
    }
    
    /**
     * Handles the wizard panel's action commands: "finished" closes with finished true, "cancel"
     * closes with it false, and "next" closes with it false only while Main still reports the
     * license as not accepted. Any other command is only logged.
     */
    private void wizardPanelActionPerformed(java.awt.event.ActionEvent evt) {
        if ( LOG.isDebugEnabled() ) {
            LOG.debug("wizardPanelActionPerformed(" + evt.getActionCommand() + ")");
        }
        
        if ( "finished".equals(evt.getActionCommand()) ) {
            finished = true;
            
            closeDialog();
        }
        else if ( "cancel".equals(evt.getActionCommand()) ) {
            finished = false;
            
            closeDialog();
        }
        else if ( "next".equals(evt.getActionCommand()) ) {
            if ( ! Main.isLicenseAccepted() ) {
                                
                // User doesn't accept the license
                finished = false;
                
                closeDialog();
            }
        }
        
        LOG.debug("wizardPanelActionPerformed isFinished=" + isFinished());
    }
    
    
    
    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        closeDialog();
    }
    
    /** Closes the dialog */
    private void closeDialog() {
        // Hides before disposing so listeners see the dialog go invisible, then releases its
        // native window resources.
        setVisible (false);
        dispose ();
        
        
        
        // Prints every system property to standard output on each close when debug logging is on.
        if ( LOG.isDebugEnabled() ) {
            LOG.debug("Listing system properties");
            
            System.getProperties().list(System.out);
        }
    }
    
    
    /**
     * Project step that opens the chosen project on Next or Finish. The project is opened only if
     * the base step allows moving on, and the result is false when no Nortedor is obtained.
     */
    public class SetupProjectStep extends Step {
        
        /**
         * The project is opened only when the base Step's finish returns true, and the open result
         * becomes the step's result.
         */
        public boolean finish() {
            
            boolean retValue = super.finish();
            
            if ( retValue ) {
                retValue = performAction();
            }
            
            return retValue;
        }
        
        
        /**
         * Same rule as finish, so leaving the step forward by either route opens the chosen
         * project.
         */
        public boolean next() {
            
            boolean retValue = super.next();
            
            if ( retValue ) {
                retValue = performAction();
            }
            
            return retValue;
        }
        
        /**
         * Shared by next and finish. It clears the current Nortedor, asks the project panel to
         * open one, installs it with status text around the load, then converts old pattern
         * actions if the WebLight asks for it.
         */
        protected boolean performAction() {
            
            boolean returns;
            Nortedor nortedor;
            
            // Closes the current project first, so a failed open leaves the WebLight with no
            // Nortedor rather than the old one.
            setNortedor(null);
            
            nortedor = setupProjectPanel.openNortedor();
            
            // A null Nortedor means nothing was opened, and the step reports failure.
            returns = (nortedor != null);
            
            // The status text is shown and cleared only when a Nortedor was actually opened.
            if ( returns ) {
                // Show a message in status bar if you're actually doing anything noteworthy
                setupProjectPanel.setStatus("Loading Project");
            }
            
            // Also runs for a null Nortedor, leaving the WebLight without one and the panels
            // refreshed to match.
            setNortedor(nortedor);
            
            if ( returns ) {
                // Clear that same message when done
                setupProjectPanel.clearStatus();
            }
            
            
                            // Runs whether or not a project opened; the rules dialog is modal and
                            // owned by this wizard, so the step's result comes back only after the
                            // user dismisses it.
                            if ( webLight.shouldConvertRules() ) {
                    webLight.convertPatternActions();
                    
                    RulesConvertedDialog    convertedDialog = new RulesConvertedDialog(SetupWizard.this, true);
                    convertedDialog.setWebLight(webLight);
                    convertedDialog.pack();
                    convertedDialog.setLocationRelativeTo(setupProjectPanel);
                    convertedDialog.setVisible(true);
                }
                
            return returns;
        }
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {
        // Standalone start: the dialog is modal, so setVisible(true) blocks until it closes. The
        // WebLight is set after construction and passed to the panels by refreshWebLightPanels.
        SetupWizard      wiz = new SetupWizard(null, true);
        wiz.setWebLight(new WebLight());
        
        
        wiz.setVisible(true);
    }
    
    
    
    private com.bellelor.swing.wizard.WizardPanel wizardPanel;
    private com.bellelor.weblight.swing.setup.AcceptLicensePanel acceptLicensePanel;
    private ProxiesStep proxiesStep;
    private com.bellelor.swing.wizard.Step licenseStep;
    private com.bellelor.swing.wizard.Step addStartingURLsStep;
    private Step setupProjectStep;
    private Step headersStep;
    
    private com.bellelor.weblight.swing.LicensePanel setupLicensePanel;
    private SetupProjectPanel setupProjectPanel;
    private com.bellelor.weblight.swing.project.wizard.AddHeadersPanel addHeadersPanel;
    private com.bellelor.weblight.swing.project.wizard.AddStartingURLsPanel addStartingURLsPanel;
    private com.bellelor.swing.wizard.Step uRLRulesStep;
    private com.bellelor.weblight.swing.project.wizard.AddUrlRulesPanel uRLRulesPanel;
    private com.bellelor.weblight.swing.setup.SetupProxiesPanel setupProxiesPanel;
    /**
     * Shared with the starting URL, header, URL rules and license panels; replaced or updated
     * through setWebLight and setNortedor.
     */
    private WebLight webLight;
    
    /**
     * Stores the WebLight and passes it at once to the panels that use it; the project panel is
     * not among them.
     */
    public void setWebLight(WebLight webLight) {
        
        this.webLight = webLight;
        
        refreshWebLightPanels();
    }
    
    /**
     * Called after each WebLight or Nortedor change so the four panels work against the current
     * state.
     */
    protected void refreshWebLightPanels() {
        addStartingURLsPanel.setWebLight(webLight);
        addHeadersPanel.setWebLight(webLight);
        uRLRulesPanel.setWebLight(webLight);
        setupLicensePanel.setWebLight(webLight);
    }
    
    public WebLight getWebLight() {
        return webLight;
    }
    
    /**
     * Always closes the current WebLight, even when the new value is null, then refreshes the
     * panels so they see the new Nortedor.
     */
    protected void setNortedor(Nortedor nortedor) {
        
        webLight.close();
        webLight.setNortedor(nortedor);
        
        refreshWebLightPanels();
    }
    
    
    /**
     * Resets finished on the older show path as well as in setVisible, so each showing starts
     * unfinished whichever entry point is used.
     */
    public void show() {
        
        LOG.debug("show");
        
        // Okay, we dunno...
        finished = false;
        
        super.show();
    }
    
    /**
     * Hiding leaves finished alone, so its value can still be read after the dialog closes.
     */
    public void setVisible(boolean visibility) {
        
        LOG.debug("setVisible(" + visibility + ")");
        
        if ( visibility ) {
            // Okay, we dunno...
            finished = false;
        }
        
        super.setVisible(visibility);
    }
    
    public void pack() {
        super.pack();
        
        // Make sure it's not too big
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        // Each side is capped at the screen size minus 24 pixels; for example a packed 600x900
        // dialog on a 1280x800 screen becomes 600x776.
        Dimension   cs = getSize();
        
        // 24 == 12 pixels on either end
        setSize(java.lang.Math.min(cs.width, ss.width - 24), java.lang.Math.min(cs.height, ss.height - 24));
    }
    
}
