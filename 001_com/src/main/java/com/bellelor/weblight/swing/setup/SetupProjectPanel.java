/*
 * Lets the user pick an existing project from a sorted list or type a new project name, then opens
 * or creates it through the ProjectManager. A list selection and an edit in the embedded
 * CreateProjectPanel both refresh a status line and notify the registered ChangeListeners. An edit
 * to the new-project form also drops any list selection. setProjectManager gives the manager to
 * the create form, fills the list and selects the default project. openNortedor carries out the
 * chosen action and shows an error dialog if the manager fails.
 */
package com.bellelor.weblight.swing.setup;

import com.bellelor.log.Factory;
import com.bellelor.swing.MessagePane;
import com.bellelor.weblight.ProjectManager;
import com.bellelor.weblight.ProjectManagerException;
import com.bellelor.weblight.swing.project.hsqldb.CreateProjectPanel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;

/**
 * SetupProjectPanel.java
 *
 */
public class SetupProjectPanel extends javax.swing.JPanel {
	
	private static Log LOG= Factory.getJCLog(SetupProjectPanel.class);

    /**
     * Creates new form SetupProjectPanel
     */
    public SetupProjectPanel() {
        // Builds the components only; the project list stays empty until setProjectManager fills
        // it.
        initComponents();
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        prompt = new javax.swing.JTextArea();
        newProjectPanel = new javax.swing.JPanel();
        createProjectPanel = new CreateProjectPanel();
        projectsPanel = new javax.swing.JPanel();
        projectsScrollPane = new javax.swing.JScrollPane();
        projectsList = new javax.swing.JList();
        statusTextField = new javax.swing.JTextField();

        setLayout(new java.awt.GridBagLayout());

        prompt.setEditable(false);
        prompt.setLineWrap(true);
        prompt.setRows(4);
        // The prompt comes from the Text resource bundle and passes through MessageFormat with no
        // arguments, so apostrophes and braces in that entry follow MessageFormat quoting rules.
        prompt.setText(MessageFormat.format(
                ResourceBundle.getBundle(
                        "com/bellelor/weblight/swing/setup/Text")
                        .getString("SetupProjectPanel.prompt"), new Object[0]));
        prompt.setWrapStyleWord(true);
        prompt.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        add(prompt, gridBagConstraints);

        newProjectPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "New Project"));
        newProjectPanel.setLayout(new java.awt.GridBagLayout());

        // Style 0 is Font.PLAIN.
        createProjectPanel.setFont(new java.awt.Font("Dialog", 0, 11));
        createProjectPanel
                .addChangeListener(new javax.swing.event.ChangeListener() {
                    public void stateChanged(javax.swing.event.ChangeEvent evt) {
                        createProjectPanelStateChanged(evt);
                    }
                });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        newProjectPanel.add(createProjectPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 0);
        add(newProjectPanel, gridBagConstraints);

        projectsPanel
                .setBorder(javax.swing.BorderFactory
                        .createCompoundBorder(
                                javax.swing.BorderFactory
                                        .createTitledBorder(
                                                javax.swing.BorderFactory
                                                        .createEtchedBorder(),
                                                "Existing Projects"), javax.swing.BorderFactory
                                        .createEmptyBorder(6, 6, 6, 6)));
        // GridLayout(1, 0) gives the scroll pane the whole projects panel.
        projectsPanel.setLayout(new java.awt.GridLayout(1, 0));

        // Single selection keeps getSelectedValue meaningful as the one project to open.
        projectsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        projectsList
                .addListSelectionListener(new javax.swing.event.ListSelectionListener() {
                    public void valueChanged(
                            javax.swing.event.ListSelectionEvent evt) {
                        projectsListValueChanged(evt);
                    }
                });

        projectsScrollPane.setViewportView(projectsList);

        projectsPanel.add(projectsScrollPane);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 0);
        add(projectsPanel, gridBagConstraints);

        // A borderless, non-focusable field with the panel's background, so the status reads like
        // a label.
        statusTextField.setBackground(getBackground());
        statusTextField.setColumns(40);
        statusTextField.setEditable(false);
        statusTextField.setHorizontalAlignment(javax.swing.JTextField.LEFT);
        statusTextField.setBorder(null);
        statusTextField.setFocusable(false);
        statusTextField.setOpaque(true);
        statusTextField.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 0);
        add(statusTextField, gridBagConstraints);

    }//GEN-END:initComponents
    
    private void projectsListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_projectsListValueChanged
        // Runs on every selection change, including those made in code by refreshProjectList and
        // openNortedor, so listeners hear those too.
        LOG.debug("projectsListValueChanged");
    	refreshStatus();
        fireChangeListenerStateChanged(this);
    }//GEN-LAST:event_projectsListValueChanged
	
    private void createProjectPanelStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_createProjectPanelStateChanged
        LOG.debug("createProjectPanelStateChanged");
    	// Dropping the list selection lets the form take over, since refreshStatus and
    	// openNortedor both give a selected project priority; clearing a non-empty selection also
    	// fires projectsListValueChanged, so listeners may be notified twice.
    	clearProjectsSelection();
    	refreshStatus();
        fireChangeListenerStateChanged(this);
    }//GEN-LAST:event_createProjectPanelStateChanged
    
	/**
	 * Picks the first message that applies, in priority order: selected project, ready new-project
	 * form, non-empty list, empty list. For example, with no selection, an unready form and three
	 * listed projects, the text asks the user to enter a name or select a project.
	 */
	protected void refreshStatus() {
		String	name= (String) projectsList.getSelectedValue(); 
		if (name != null) {
			setStatus("Open " + name + " project.");
	    }
		else if (createProjectPanel.isReady()) {
			setStatus("Create " + createProjectPanel.getProjectName() + " project.");
		}
		else if (projectsList.getModel().getSize() > 0) {
			setStatus("Enter a new project name or select an existing project to continue.");
		}
		else {
			setStatus("Enter a new project name to continue.");
		}
	}

	public void clearProjectsSelection() {
    	projectsList.clearSelection();
	}
	
    public boolean isReady() {
    	// JList reports -1 when nothing is selected, so ready means either a valid new-project
    	// form or any selected project.
    	return createProjectPanel.isReady() || 
    	(projectsList.getSelectedIndex() != NO_PROJECT_SELECTED_INDEX);
    }

	
	private final static int NO_PROJECT_SELECTED_INDEX= -1;
	/**
	 * Returns the opened or created Nortedor, or null when opening fails (after an error dialog)
	 * or when the create form returns null; a list selection wins over the form. After a
	 * successful create, the name becomes the default project, the form is cleared, and the
	 * reloaded list selects the new name, which fires the selection handler. The status line is
	 * cleared at the end on every path.
	 */
	public com.nortedor.nortedor.Nortedor openNortedor() {
		com.nortedor.nortedor.Nortedor returns= null;
		String	name= (String) projectsList.getSelectedValue(); 
		if (name != null) {
			// setStatus paints at once, so this message shows before the open call runs.
			setStatus("Opening " + name + " please wait.");
	    	try {
				returns= projectManager.openProject(name);
			} catch (ProjectManagerException pme) {
				notifySystemError("The \""+name+"\" project cannot be opened at this time", pme);
			}
	    }
		else {
			name= createProjectPanel.getProjectName();
			setStatus("Creating " + (name != null ? name : "project")+" please wait.");
			returns= createProjectPanel.openNortedor();
			if (returns != null) {
				try {
	                // A failure to store the default name is only logged; the created project is
	                // still returned.
	                projectManager.setDefaultProjectName(name);
                } catch (ProjectManagerException pme) {
                	LOG.error("Cannot set default project", pme);
                }
				createProjectPanel.clear();
				refreshProjectList();
				// Selection by name works because the list holds the strings returned by
				// getProjectNames; a name that is absent selects nothing.
				projectsList.setSelectedValue(name, true);
			}
		}
		clearStatus();
		return returns;
    }

    /**
     * JComponent.setEnabled does not reach child components, so the create form is enabled or
     * disabled explicitly; the null check covers calls made before the field is assigned.
     */
    public void setEnabled(boolean b) {
    	super.setEnabled(b);
    	
    	if (createProjectPanel != null) {
    		createProjectPanel.setEnabled(b);
    	}
    }
    
    /**
     * The list's initial model is not a DefaultListModel, so the first call replaces it and later
     * calls reuse the same one; the cast at the end therefore holds.
     */
    protected DefaultListModel getProjectsListModel() {
    	ListModel returns= projectsList.getModel();
    	if (!(returns instanceof DefaultListModel)) {
    		returns= new DefaultListModel();
    		projectsList.setModel(returns);
    	}
    	return (DefaultListModel)returns;
    }
    
    /**
     * Rebuilds the list from the manager's names, sorted by the collator, and then selects the
     * stored default project. With no manager, the list simply ends up empty. On a
     * ProjectManagerException an error dialog appears and the list keeps whatever was added before
     * the failure. The projects panel is hidden whenever the list is empty, leaving only the
     * new-project form.
     */
    protected void refreshProjectList() {
    	DefaultListModel	model= getProjectsListModel();

    	model.removeAllElements();
    	if (projectManager != null) {
    		try {
    			String[] projectNames= projectManager.getProjectNames();
    			// The Collator orders by locale rules, e.g. "alpha", "Beta", "gamma", where plain
    			// String ordering would put "Beta" first.
    			Arrays.sort(projectNames, projectListComparator);
    			for (int projectIndex= 0; projectIndex < projectNames.length; ++projectIndex) {
    				model.addElement(projectNames[projectIndex]);
    			}
    			String defaultProjectName= projectManager.getDefaultProjectName();
    			if (defaultProjectName != null) {
    				// Selecting here fires projectsListValueChanged, so the status line and the
    				// listeners update.
    				projectsList.setSelectedValue(defaultProjectName, true);
    			}
			} catch (ProjectManagerException pme) {
				notifySystemError("WebLight projects are currently unavailable", pme);
			}
    	}
    	
    	projectsPanel.setVisible(model.size() > 0);
    }
    
    protected void notifySystemError(String message, Throwable error) {
        // Combines the short message and the exception's localized text into one component for the
        // dialog.
        JComponent	comp= MessagePane.createMessagePane(message, error.getLocalizedMessage());
    	
    	notifySystemError(comp);
    }

    protected void notifySystemError(JComponent message) {
        notifyError(message, "WebLight Cannot Complete Your Request");
    }

    protected void notifyError(JComponent message, String title) {
    	// Modal error dialog centered on this panel; it blocks until dismissed.
    	JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }
    
    // Comparator for project list
    protected java.util.Comparator projectListComparator= java.text.Collator.getInstance();
    
    /**
	 * @return the project manager used in setup
	 */
	public ProjectManager getProjectManager() {
		return projectManager;
	}

	/**
	 * @param projectManager the projectManager to set
	 */
	public void setProjectManager(ProjectManager projectManager) {
		// The create form receives the manager first; refreshStatus runs last so its message
		// reflects the reloaded list and any default selection.
		this.projectManager= projectManager;
		createProjectPanel.setProjectManager(projectManager);
		refreshProjectList();
		refreshStatus();
	}

    // UI components
    private CreateProjectPanel createProjectPanel;
    private JPanel newProjectPanel;
    private JList projectsList;
    private JPanel projectsPanel;
    private JScrollPane projectsScrollPane;
    private JTextArea prompt;
    private JTextField statusTextField;
    
    // Instance of project manager to use in setup
    private com.bellelor.weblight.ProjectManager projectManager;
    
    // Registered change listeners
    private transient ArrayList changeListenerList;

    /**
     * Synchronized with removal and with the copy made before notifying; the list is created on
     * first registration and accepts duplicates, which are then notified once per registration.
     */
    public synchronized void addChangeListener(ChangeListener listener) {
        if (changeListenerList == null) {
            changeListenerList = new ArrayList();
        }
        changeListenerList.add(listener);
    }

    public synchronized void removeChangeListener(ChangeListener listener) {
        if (changeListenerList != null) {
            changeListenerList.remove(listener);
        }
    }

    /**
     * Copies the listener list under the lock and notifies outside it, so a listener can add or
     * remove listeners during notification without disturbing this loop. If no listener was ever
     * registered, it returns before notifying. One event object is shared by all listeners.
     */
    private void fireChangeListenerStateChanged(Object source) {
    	ArrayList list;

    	ChangeEvent	e= new ChangeEvent(source);;
        synchronized (this) {
            if (changeListenerList == null) {
                return;
            }
            list = (ArrayList) changeListenerList.clone();
        }
        for (int i = 0; i < list.size(); i++) {
        	((ChangeListener) list.get(i)).stateChanged(e);
        }
    }

	/**
	 * While the panel is visible, the background is reapplied and paintImmediately paints the
	 * status area at once, so the text appears even if the caller keeps the event thread busy
	 * afterwards; a hidden panel only gets the text.
	 */
	public void setStatus(String status) {
		statusTextField.setText(status);
		if (isVisible()) {
			statusTextField.setBackground(getBackground());
			LOG.debug("setStatus("+status+") paintImmediately("+statusTextField.getBounds()+")");
			paintImmediately(statusTextField.getBounds());
		}
	}
	
	public String getStatus() {
		return statusTextField.getText();
	}
	
	public void clearStatus() {
		// Blanks the field through setStatus, so a visible panel still repaints.
		setStatus("");
	}
}
