package com.bellelor.weblight.swing.project;

import com.bellelor.log.Factory;
import com.bellelor.swing.MessagePane;
import com.bellelor.swing.action.CloseWindowAction;
import com.bellelor.util.SystemException;
import com.bellelor.weblight.DuplicateProjectException;
import com.bellelor.weblight.ProjectManager;
import com.bellelor.weblight.ProjectManagerException;
import com.bellelor.weblight.swing.Help;
import com.bellelor.weblight.swing.project.hsqldb.CreateProjectPanel;
import com.nortedor.nortedor.Nortedor;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A dialog to create a new project.
 */
public class CreateProjectDialog extends JDialog
{
    private static Log LOG = Factory.getJCLog(CreateProjectDialog.class);
    private static String HELP_ID = "newProjectDialog";



    protected ProjectManager projectManager;



    /**
     * Both constructors finish in init, so the dialog is set up the same way whatever the owner
     * type.
     */
    public CreateProjectDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        init();
    }

    public CreateProjectDialog(Dialog parent, boolean modal)
    {
        super(parent, modal);
        init();
    }



    /**
     * init must run after initComponents: stateChanged and setDefaultButton both use
     * createProjectButton, which is created there.
     */
    private void init()
    {
        initComponents();
        // This sets the button's initial enabled state, so Create Project starts disabled while
        // the name is empty.
        stateChanged();
        Help.enableHelpKey(getRootPane(), HELP_ID);
        // Enter triggers Create Project whenever that button is enabled.
        getRootPane().setDefaultButton(createProjectButton);
        CloseWindowAction.createCloseWindowAction(this);
    }



    private void initComponents() {//GEN-BEGIN:initComponents
        // This is the panel from the hsqldb subpackage, not CreateProject from this package.
        createProjectPanel = new CreateProjectPanel();
        defaultProjectCheckBox = new JCheckBox();
        JSeparator separator = new JSeparator();
        createProjectButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();

        setTitle("New Project - WebLight");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // Style 0 is Font.PLAIN.
        createProjectPanel.setFont(new Font("Dialog", 0, 11));
        // Any change in the panel re-evaluates whether Create Project may be pressed.
        createProjectPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                createProjectPanelStateChanged(evt);
            }
        });

        // Checked by default, so a newly created project becomes the default project unless the
        // user clears the box.
        defaultProjectCheckBox.setSelected(true);
        defaultProjectCheckBox.setText("Open project when WebLight starts");
        defaultProjectCheckBox.setToolTipText("Check if you want to open the project when WebLight starts.");

        createProjectButton.setText("Create Project");
        createProjectButton.setToolTipText("Activate to create project.");
        createProjectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                createProjectButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.setToolTipText("Activate if you do not wish to create a project.");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        helpButton.setText("Help");
        helpButton.setToolTipText("Display help");
        Help.setHelpIDString(helpButton, HELP_ID);
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(defaultProjectCheckBox)
                    .add(createProjectPanel, GroupLayout.DEFAULT_SIZE, 661, Short.MAX_VALUE)
                    .add(separator, GroupLayout.DEFAULT_SIZE, 661, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(helpButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(cancelButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(createProjectButton)))
                .addContainerGap())
        );

        // The three buttons share one width, whichever label is longest.
        layout.linkSize(new Component[] {cancelButton, createProjectButton, helpButton}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(createProjectPanel, GroupLayout.PREFERRED_SIZE, 265, GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(defaultProjectCheckBox)
                .addPreferredGap(LayoutStyle.UNRELATED, 14, Short.MAX_VALUE)
                .add(separator, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cancelButton)
                    .add(helpButton)
                    .add(createProjectButton))
                .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

    private void helpButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_helpButtonActionPerformed
        Help.getDefaultSourceActionListener().actionPerformed(evt);
    }//GEN-LAST:event_helpButtonActionPerformed



    private void createProjectPanelStateChanged(ChangeEvent evt) {//GEN-FIRST:event_createProjectPanelStateChanged
        stateChanged();
    }//GEN-LAST:event_createProjectPanelStateChanged



    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Cancel clears the result, so getNortedor returns null after a cancel.
        nortedor = null;
        closeDialog();
    }//GEN-LAST:event_cancelButtonActionPerformed



    protected void stateChanged()
    {
        // Only emptiness is checked here. The uniqueness check waits until the button is pressed,
        // so the manager is not queried on every keystroke.
        createProjectButton.setEnabled(isReady());
    }



    /** Sets the project manager for the dialog. */
    public void setProjectManager(ProjectManager projectManager)
    {
        this.projectManager = projectManager;
    }



    /** Obtains the project manager for the dialog. */
    protected ProjectManager getProjectManager()
    {
        // Falls back to the shared manager once, logs a warning, and keeps that manager for later
        // calls.
        if ( projectManager == null )
        {
            LOG.warn("projectManager is not set using default");
            projectManager = com.bellelor.weblight.ProjectManager.getProjectManager();
        }

        return projectManager;
    }



    /**
     * Obtains the name associated with the project.
     */
    public String getProjectName()
    {
        try
        {
            // Returns an empty string instead of failing when the panel or its name is null.
            return createProjectPanel.getProjectName().trim();
        }
        catch ( NullPointerException npe )
        {
            return "";
        }
    }



    /** Displays a message to the user.
     * @param message the message.
     * @param info proposed solution.
     */
    protected void notifyUserError(String message, String info)
    {
        JComponent comp = MessagePane.createMessagePane(message, info);
        notifyUserError(comp);
    }



    /** Displays a message to the user.
     * @param message component display to user.
     */
    protected void notifyUserError(JComponent message)
    {
        notifyError(message, "Request Cannot Be Satisfied");
    }



    /** Displays a message to the user that indicates a problem occured on the system backing the WebLight system.
     * @param message the message.
     * @param error the cause.
     */
    protected void notifySystemError(String message, Throwable error)
    {
        // error must not be null; its localized message becomes the detail text.
        JComponent comp = MessagePane.createMessagePane(message, error.getLocalizedMessage());
        notifySystemError(comp);
    }



    /** Displays a message to the user that indicates a problem occured on the system backing the WebLight system.
     * @param message component to provide detailed error messages.
     */
    protected void notifySystemError(JComponent message)
    {
        notifyError(message, "WebLight Cannot Complete Your Request");
    }



    /** Notifys the user of an error.
     * @param message the message for the error.
     * @param title the title of the error.
     */
    protected void notifyError(JComponent message, String title)
    {
        // A message dialog owned by this dialog, which stays up until the user dismisses it.
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }



    /**
     * Indicates if the project name is appropriate.
     * <p>
     * If the user must be notified of these, this method handles the notification and returns false.
     * </p>
     */
    protected boolean isValidProjectName()
    {
        // True only for a non-empty trimmed name that the manager reports as new. Every false path
        // has already shown the user a message, including a ProjectManagerException.
        boolean returns = false;
        String name = getProjectName();
        if ( name != null && name.length() >= 1 )
        {
            // have a name, but
            try
            {
                if ( !getProjectManager().isNewProjectName(name) )
                {
                    // notifyUserDuplicateProject always returns false, so this both reports the
                    // duplicate and rejects the name.
                    returns = notifyUserDuplicateProject();
                }
                else
                {
                    returns = true;
                }
            }
            catch ( ProjectManagerException pme )
            {
                notifySystemError("A problem occurred while attempting to create your project", pme);
            }
        }
        else
        {
            // we do not have a name
            notifyUserError("You must name your project so that you can identify it later..", "Set the Project Name if you wish to create a new project. If you do not want to create a project at this time cancel your request.");
        }

        return returns;
    }



    /**
     * Set only by a project creation attempt and cleared by Cancel.
     */
    private Nortedor nortedor;



    /**
     * Provides the nortedor that indicates the newly created project.
     * <p>
     * Returns null if this dialog has not been completed successfully.
     * </p>
     */
    public Nortedor getNortedor()
    {
        return nortedor;
    }



    private void createProjectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_createProjectButtonActionPerformed
        // Uniqueness is checked here, but DuplicateProjectException is still caught below, because
        // the name can be taken between this check and creation.
        if ( isValidProjectName() )
        {
            String name = getProjectName();
            try
            {
                // A null result leaves the dialog open, so the user can change the storage setup
                // or cancel.
                nortedor = createProjectPanel.createProject(getProjectManager());
                if ( defaultProjectCheckBox.isSelected() )
                {
                    // The default name is set only when createProject returns without throwing.
                    getProjectManager().setDefaultProjectName(name);
                }
            }
            catch ( SystemException se )
            {
                notifySystemError("Your project cannot be created at this time", se);
            }
            catch ( DuplicateProjectException dpe )
            {
                notifyUserDuplicateProject();
            }

            // The dialog closes only once a project exists. After an error the user keeps the
            // entered values.
            if ( nortedor != null ) closeDialog();
        }
    }//GEN-LAST:event_createProjectButtonActionPerformed



    protected boolean notifyUserDuplicateProject()
    {
        notifyUserError("A project named \"" + getProjectName() + "\" exists.", "Choose another project name, or cancel your request.");
        return false;
    }



    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
        closeDialog();
    }//GEN-LAST:event_closeDialog



    private void createProjectPanelXStateChanged(ChangeEvent evt) {//GEN-FIRST:event_createProjectPanelXStateChanged
        stateChanged();
    }//GEN-LAST:event_createProjectPanelXStateChanged



    private void closeDialog()
    {
        // Hide, then dispose to release native window resources. The result field can still be
        // read afterwards.
        setVisible(false);
        dispose();
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton createProjectButton;
    private CreateProjectPanel createProjectPanel;
    private javax.swing.JCheckBox defaultProjectCheckBox;
    private javax.swing.JButton helpButton;
    // End of variables declaration//GEN-END:variables



    protected boolean isReady()
    {
        // Runs on every panel change, which means on every keystroke in the name.
        LOG.trace("isReady?");

        // check to see if the createProject panel is ready to continue
        String name = createProjectPanel.getProjectName();
        // Unlike getProjectName, this neither trims the name nor guards against a null panel, so
        // the button may be enabled for a name that isValidProjectName later rejects.
        return name != null && name.length() > 0;
    }




    /**
     *  The main method to test the dialog.
     */
    public static void main(String[] args)
    {
        // The owner frame is never shown. Because the dialog is modal, setVisible blocks until it
        // closes.
        new CreateProjectDialog(new JFrame(), true).setVisible(true);
    }

}
