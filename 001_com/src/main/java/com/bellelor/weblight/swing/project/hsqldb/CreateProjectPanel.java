/*
 * Builds a Swing form that collects a new project's name, storage folder, project type, sitemap
 * type, User-Agent and Accept header, and creates the project from them. While the folder text
 * still starts with the default folder, typing in the name field is copied into the folder field.
 * Each edit to the folder recomputes folderReady, and name edits fire ChangeEvents, so a host can
 * poll isReady. openNortedor validates the name, then createProject confirms the folder by its
 * ProjectCreator status, has ProjectCreator set up the directory, registers the JDBC project with
 * the ProjectManager, and applies the headers and sitemap flag. The constructor must run pre-init,
 * init and post-init in that order.
 */
package com.bellelor.weblight.swing.project.hsqldb;

import com.bellelor.log.Factory;
import com.bellelor.net.URLConnectionUtilities;
import com.bellelor.swing.MessagePane;
import com.bellelor.swing.combobox.LeftJustifiedComboBoxEditor;
import com.bellelor.swing.filechooser.FileChooser;
import com.bellelor.swing.net.UserAgentComboBoxModel;
import com.bellelor.util.SystemException;
import com.bellelor.weblight.DuplicateProjectException;
import com.bellelor.weblight.ProjectManager;
import com.bellelor.weblight.ProjectManagerException;
import com.bellelor.weblight.swing.Notifier;
import com.bellelor.weblight.swing.WebLight;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.StorageException;

import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.jdesktop.layout.GroupLayout;

/**
 * A panel meant to be embedded in a dialog; callers read isReady for enabling and call
 * openNortedor to create the project.
 */
public class CreateProjectPanel extends JPanel
{
    //region Constructors
    public CreateProjectPanel()
    {
        // Runs first because initComponents installs acceptModel and userAgentModel on the combo
        // boxes, and both fields stay null until this runs.
        preInitComponents();
        initComponents();
        // Runs last because it left-justifies the combo editors and selects the General type, and
        // both need the components built by initComponents.
        postInitComponents();
    }
    //endregion

    private Log LOG = Factory.getJCLog(CreateProjectPanel.class);
    private javax.swing.JComboBox acceptComboBox;
    private javax.swing.JLabel acceptLabel;
    private javax.swing.JButton browseFolderButton;
    private javax.swing.JTextField folderTextField;
    private javax.swing.JTextField nameTextField;
    private javax.swing.JRadioButton projectGeneralRadioButton;
    private javax.swing.JRadioButton projectMobileRadioButton;
    private javax.swing.JLabel projectTypeLabel;
    private javax.swing.ButtonGroup projectTypeuttonGroup;
    private javax.swing.JRadioButton sitemapGoogleMobileRadioButton;
    private javax.swing.JLabel sitemapLabel;
    private javax.swing.JRadioButton sitemapStandardRadioButton;
    private javax.swing.ButtonGroup sitemapTypeButtonGroup;
    private javax.swing.JComboBox userAgentComboBox;
    private javax.swing.JLabel userAgentLabel;

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        // All components are created before any is configured; the name and folder labels are
        // locals because nothing reads them after layout.
        projectTypeuttonGroup = new javax.swing.ButtonGroup();
        sitemapTypeButtonGroup = new javax.swing.ButtonGroup();
        JLabel nameLabel = new javax.swing.JLabel();
        nameTextField = new javax.swing.JTextField();
        JLabel folderLabel = new javax.swing.JLabel();
        folderTextField = new javax.swing.JTextField();
        browseFolderButton = new javax.swing.JButton();
        projectTypeLabel = new javax.swing.JLabel();
        projectGeneralRadioButton = new javax.swing.JRadioButton();
        projectMobileRadioButton = new javax.swing.JRadioButton();
        sitemapLabel = new javax.swing.JLabel();
        sitemapStandardRadioButton = new javax.swing.JRadioButton();
        sitemapGoogleMobileRadioButton = new javax.swing.JRadioButton();
        userAgentLabel = new javax.swing.JLabel();
        userAgentComboBox = new javax.swing.JComboBox();
        acceptComboBox = new javax.swing.JComboBox();
        acceptLabel = new javax.swing.JLabel();

        nameLabel.setText("Project Name");

        nameTextField.setColumns(32);
        nameTextField.setToolTipText("Enter name of new project.");
        nameTextField.setMaximumSize(new java.awt.Dimension(384, 22));
        nameTextField.setMinimumSize(new java.awt.Dimension(384, 22));
        // The name field gets two listeners: the bridge fires a ChangeEvent on every edit, and
        // ProjectNameDocumentListener copies each edit into the folder field.
        addChangeListenerBridge(nameTextField);
        nameTextField.getDocument().addDocumentListener(new ProjectNameDocumentListener());

        folderLabel.setText("Project Folder");

        folderTextField.setColumns(32);
        folderTextField.setToolTipText("Enter directory that you want the new project to be stored in or use browse.");
        folderTextField.setMaximumSize(new java.awt.Dimension(384, 22));
        // The folder listener is added before initFolderText, so setting the default text already
        // runs setFolderFile and computes folderReady; no ChangeListener exists yet, so
        // stateChanged sends nothing.
        addFolderDocumentListener(folderTextField);

        initFolderText();

        browseFolderButton.setText("Browse...");
        browseFolderButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                browseFolderButtonActionPerformed(evt);
            }
        }
        );

        projectTypeLabel.setText("Project Type");

        projectTypeuttonGroup.add(projectGeneralRadioButton);
        projectGeneralRadioButton.setText("General");
        projectGeneralRadioButton.setToolTipText("Select values suitable for any website");
        projectGeneralRadioButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                projectGeneralRadioButtonActionPerformed(evt);
            }
        }
        );

        projectTypeuttonGroup.add(projectMobileRadioButton);
        projectMobileRadioButton.setText("Mobile");
        projectMobileRadioButton.setToolTipText("Select values only suitable for mobile optimized websites.");
        projectMobileRadioButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                projectMobileRadioButtonActionPerformed(evt);
            }
        }
        );

        sitemapLabel.setText("Sitemap Type");

        sitemapTypeButtonGroup.add(sitemapStandardRadioButton);
        sitemapStandardRadioButton.setText("Standard XML Sitemap");
        sitemapStandardRadioButton.setToolTipText("Sitemap supported by Bing, Google and others");

        sitemapTypeButtonGroup.add(sitemapGoogleMobileRadioButton);
        sitemapGoogleMobileRadioButton.setText("Google Mobile Sitemap");
        sitemapGoogleMobileRadioButton.setToolTipText("Should only be used for mobile optimized sites");

        userAgentLabel.setText("User Agent");

        // Editable, so getSelectedItem may return text the user typed rather than an entry of the
        // model.
        userAgentComboBox.setEditable(true);
        userAgentComboBox.setModel(userAgentModel);
        // Picking an agent rewrites the Accept combo, so choosing a User-Agent replaces any Accept
        // value chosen before it.
        userAgentComboBox.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                userAgentComboBoxItemStateChanged(evt);
            }
        }
        );

        // Editable like the agent combo; configure sends whatever is selected or typed here as the
        // Accept header.
        acceptComboBox.setEditable(true);
        acceptComboBox.setModel(acceptModel);
        acceptComboBox.setToolTipText("Select or enter the value of the ACCEPT header sent with each request.");

        acceptLabel.setText("Accept");

        // Horizontally the labels share one trailing-aligned column and the fields a second column
        // that stretches up to Short.MAX_VALUE, with the browse button after the folder and
        // radio-button subcolumn.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.TRAILING)
            .add(acceptLabel)
            .add(projectTypeLabel)
            .add(userAgentLabel)
            .add(sitemapLabel)
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(nameLabel)
            .add(folderLabel)))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, acceptComboBox, 0, 510, Short.MAX_VALUE)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(folderTextField, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
            .add(projectGeneralRadioButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED, 331, Short.MAX_VALUE))
            .add(layout.createSequentialGroup()
            .add(projectMobileRadioButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 336, Short.MAX_VALUE))
            .add(layout.createSequentialGroup()
            .add(sitemapStandardRadioButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 239, Short.MAX_VALUE))
            .add(layout.createSequentialGroup()
            .add(sitemapGoogleMobileRadioButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 234, Short.MAX_VALUE)))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(browseFolderButton))
            .add(GroupLayout.TRAILING, userAgentComboBox, 0, 510, Short.MAX_VALUE)
            .add(nameTextField, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE))));
        // Vertically each label and its field share a baseline row; the second radio button of
        // each group sits alone on the row below its label.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(nameTextField, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
            .add(nameLabel))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(folderTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(browseFolderButton)
            .add(folderLabel))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(projectTypeLabel)
            .add(projectGeneralRadioButton))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(projectMobileRadioButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(sitemapStandardRadioButton)
            .add(sitemapLabel))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(sitemapGoogleMobileRadioButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(userAgentLabel)
            .add(userAgentComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(acceptComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(acceptLabel))));
    }

    /**
     * chooseDataDirectory writes the chosen path into the folder field itself, so its returned
     * File is not needed here.
     */
    private void browseFolderButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        chooseDataDirectory();
    }

    private void projectGeneralRadioButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        setProjectGeneralDefaults();
    }

    /**
     * Only the selections change; the user can still pick the other sitemap type or edit the agent
     * afterwards.
     */
    private void projectMobileRadioButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        sitemapGoogleMobileRadioButton.setSelected(true);
        userAgentModel.selectMobile();
    }

    private void userAgentComboBoxItemStateChanged(java.awt.event.ItemEvent evt)
    {
        // JComboBox sends DESELECTED for the old item and SELECTED for the new one, so acting only
        // on SELECTED does one Accept lookup per change.
        if (evt.getStateChange() == ItemEvent.SELECTED)
        {
            String agent = (String)userAgentComboBox.getSelectedItem();
            String accept = URLConnectionUtilities.getUserAgentAccept(agent);
            acceptComboBox.setSelectedItem(accept);
        }
    }

    /**
     Prompt the user for the data directory
     @return selected directory if selection performed, otherwise null
     */
    protected File chooseDataDirectory()
    {
        // The chooser starts at the folder field's trimmed text when it is non-blank, otherwise it
        // is given a null directory.
        File dir = null;
        String current = folderTextField.getText();
        if (current != null)
        {
            current = current.trim();
            if (current.length() > 0) dir = new File(current);
        }

	File returns;
	returns = FileChooser.selectDirectory(this, dir,
            "Select Project Data Folder - WebLight", true);

        // A null result counts as no selection, leaves the field as it is and is returned as null.
        if (returns != null)
        {
            try
            {
                // The canonical form resolves relative parts such as "..", so the field shows an
                // absolute path; if resolution throws, the error is shown, the field stays
                // unchanged and the uncanonical File is still returned.
                returns = returns.getCanonicalFile();
                folderTextField.setText(returns.getCanonicalPath());
            }
            catch (IOException ioe)
            {
                Notifier.notifyError(this,
                    "Alert - WebLight",
                    "A problem occurred trying to resolve the selected directory.",
                    ioe);
            }
        }
        return returns;
    }

    //region Accessors
    public String getProjectName()
    {
        // Trims surrounding whitespace, so "  Site  " gives "Site"; a null text yields "" through
        // the caught NullPointerException.
        try { return nameTextField.getText().trim(); }
        catch (NullPointerException npe) { return ""; }
    }

    public void setProjectName(String name)
    {
        // A null name is stored as "", which empties the field.
        if (name == null) name = "";
        nameTextField.setText(name);
    }
    //endregion Accessors

    //region Creation Controller
    /**
     Create a new Nortedor with this name.

     @param pm ProjectManager on which the project is created
     @return Nortedor if successful, else null
     */
    public Nortedor createProject(ProjectManager pm) throws SystemException, DuplicateProjectException
    {
        // A blank folder field falls back to the chooser instead of failing.
        String dataDir = folderTextField.getText();
        if (dataDir != null) dataDir = dataDir.trim();
        else dataDir = "";

        File dir;
        if (dataDir.length() > 0) dir = new File(dataDir);
        else dir = chooseDataDirectory();
        // Nothing is created unless confirmProjectDirectory accepts; a rejection returns null
        // without an exception, and openNortedor passes that on as no project.
        if (confirmProjectDirectory(dir))
        {
            // setDirectory and createProject are called on the creator before its URL, driver name
            // and connection properties are read and handed to the project manager with the
            // trimmed project name.
            ProjectCreator creator = new ProjectCreator();
            creator.setDirectory(dir);
            creator.createProject();
            Nortedor returns = pm.createJDBCProject(getProjectName(),
                creator.getURL(),
                creator.getDriverName(),
                creator.getConnectionProperties());
            if (returns != null)
            {
                // Headers and the sitemap setting are applied only after createJDBCProject has
                // returned a project. A StorageException here is rethrown as SystemException, so
                // the caller gets no Nortedor even though one was created.
                try { configure(returns); }
                catch (StorageException ex)
                {
                    throw new SystemException(ex,
                        "Error configuring project");
                }
            }
            return returns;
        }
        else return null;
    }

    protected boolean confirmProjectDirectoryExists(File dir)
    {
        // The first line warns that two projects in one folder share data; the second names the
        // folder.
        String[] info =
        {
            "If two WebLight projects are stored in the same folder " +
            "they will contain the same data and be updated at the same time.",
            "If you have not deleted the project stored in " + dir.toString() +
            " you should probably choose another directory."
        };

        JComponent message = MessagePane.createMessagePane(
            "Another WebLight project may be stored in " + dir.toString() + ".",
            info);

        String createOption = "Create Project";
        String[] options = { createOption, "Do Not Create Project" };

        // showOptionDialog returns the index of the chosen option, so "Create Project" at index 0
        // equals OK_OPTION (0); "Do Not Create Project" gives 1 and closing the dialog gives
        // CLOSED_OPTION (-1), both false.
        int opt = JOptionPane.showOptionDialog(this,
            message,
            "Confirm Create Project - WebLight",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null, options, createOption);

        return opt == JOptionPane.OK_OPTION;
    }

    protected boolean confirmProjectDirectoryNew(File dir)
    {
        try
        {
            // dir.list() returns null when dir is not a directory or cannot be read and an empty
            // array for an empty folder; in both cases creation proceeds without asking.
            String[] files = dir.list();
            if ((files == null) || (files.length <= 0)) return true;
            String[] info =
            {
                "Storing WebLight projects with other files is not recommended.",
                "To prevent possible problems you should create an " +
                "empty folder for each WebLight project."
            };

            JComponent message = MessagePane.createMessagePane(
                dir.toString() + " is not empty.",
                info);

            String createOption = "Create Project";
            String[] options = { createOption, "Do Not Create Project" };

            // The same index mapping applies: only the first option, "Create Project", returns
            // true.
            int opt = JOptionPane.showOptionDialog(this,
                message,
                "Confirm Create Project - WebLight",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, createOption);

            return opt == JOptionPane.OK_OPTION;
        }
        catch (Exception ex)
        {
            // Any exception, such as a SecurityException from list(), is logged at info level and
            // counted as approval.
            LOG.info("confirmProjectDirectoryNew(" + dir + ")", ex);
            return true;
        }
    }


    /**
     Return true if the directory is OK
     */
    protected boolean confirmProjectDirectory(File dir)
    {
        // Status 0 rejects at once, 1 asks confirmProjectDirectoryExists, 2 asks
        // confirmProjectDirectoryNew, and any other value accepts with no dialog.
        int dirStatus = ProjectCreator.getDirectoryStatus(dir);
        switch (dirStatus)
        {
            case 0 :
            {
                return false;
            }
            case 1 :
            {
                return confirmProjectDirectoryExists(dir);
            }
            case 2 :
            {
                return confirmProjectDirectoryNew(dir);
            }
            default : return true;
        }
    }
    //endregion

    //region UI Controller
    public void setEnabled(boolean enabled)
    {
        LOG.debug("setEnabled(" + enabled + ")");
        super.setEnabled(enabled);
        // Each direct child gets the same state as the panel; the reverse order has no effect on
        // the result.
        for (int componentIndex = getComponentCount() - 1; componentIndex >= 0; componentIndex--)
            getComponent(componentIndex).setEnabled(enabled);
    }

    public Nortedor openNortedor()
    {
        Nortedor nortedor = null;
        LOG.debug("openNortedor");
        // isValidProjectName shows its own dialog for a blank or duplicate name, so a failure here
        // just returns null.
        if (isValidProjectName())
        {
            getProjectName();

            try
            {
                // Exceptions from createProject become dialogs instead of propagating, and null is
                // returned in each case; a DuplicateProjectException gets the same duplicate-name
                // dialog that isValidProjectName shows.
                nortedor = createProject(getProjectManager());
            }
            catch (SystemException se)
            {
                notifySystemError("Your project cannot be created at this time", se);
            }
            catch (DuplicateProjectException dpe)
            {
                notifyUserDuplicateProject();
            }
        }
        return nortedor;
    }
    //endregion

    //region - isReady
    public boolean isReady()
    {
        // True only when folderReady is set, the name is non-blank, and the project manager
        // reports the name as new; a ProjectManagerException shows a dialog and leaves false.
        boolean returns = false;
        if (folderReady)
        {
            if (nameTextField != null)
            {
                String name = nameTextField.getText();
                if ((name != null) && (name.trim().length() > 0))
                {
                    try { returns = getProjectManager().isNewProjectName(name); }
                    catch (ProjectManagerException pme)
                    {
                        notifySystemError("An unexpected problem occurred " +
                                "testing your project name.", pme);
                    }
                }
            }
        }
        // The guard skips building the message string when debug logging is off.
        if (LOG.isDebugEnabled()) LOG.debug("isReady() folderReady=" + folderReady +
            " returns " + returns);
        return returns;
    }
    //endregion

    //region private
    private static String DEFAULT_FOLDER =
        ProjectCreator.getDefaultProjectParent().toString() +
            System.getProperty("file.separator");

    /**
     * DEFAULT_FOLDER is computed once at class load from ProjectCreator's default parent plus the
     * platform separator; the trailing separator is why appending a name yields a child folder
     * path.
     */
    private void initFolderText()
    { folderTextField.setText(DEFAULT_FOLDER); }

    /**
     * Caches ProjectCreator.canCreateProject for the current folder text, so isReady reads a flag
     * instead of checking the folder again.
     */
    private boolean folderReady = false;
    protected void setFolderFile(File file)
    {
        boolean was = folderReady;
        folderReady = ProjectCreator.canCreateProject(file);
        // A ChangeEvent fires only when readiness flips, so edits that keep the folder valid, or
        // keep it invalid, send none from here.
        if (folderReady != was) stateChanged();
    }

    public synchronized void addChangeListener(final ChangeListener listener)
    {
        // The list is created on first use; a listener added twice is kept twice and notified
        // twice per event.
        if (changeListenerList == null) changeListenerList = new ArrayList();
        changeListenerList.add(listener);
    }

    public synchronized void removeChangeListener(final ChangeListener listener)
    {
        // ArrayList.remove removes only the first matching entry, so a listener added twice needs
        // two removals.
        if (changeListenerList != null) changeListenerList.remove(listener);
    }

    private void fireChangeListenerStateChanged(ChangeEvent event)
    {
        ArrayList list;

        synchronized (this)
        {
            if (changeListenerList == null) return;
            // The list is copied under the lock, so a listener may add or remove listeners during
            // dispatch without a ConcurrentModificationException, and the listeners run outside
            // the lock.
            list = (ArrayList)changeListenerList.clone();
        }
        for (int i = 0; i < list.size(); i++)
            ((ChangeListener)list.get(i)).stateChanged(event);
    }

    private void stateChanged()
    {
        // No ChangeEvent is built when no listener is registered.
        if (changeListenerList != null)
        {
            if (changeListenerList.size() > 0)
                fireChangeListenerStateChanged(new ChangeEvent(this));
        }
    }


    protected void addChangeListenerBridge(JTextComponent component)
    {
        if (component != null)
        {
            Document doc = component.getDocument();
            // The same shared bridge instance is attached to every component passed in.
            if (doc != null) doc.addDocumentListener(documentListener);
        }
    }

    protected void addFolderDocumentListener(JTextComponent component)
    {
        if (component != null)
        {
            Document doc = component.getDocument();
            // Each call attaches a new FolderDocumentListener, so calling it twice on one field
            // runs setFolderFile twice per edit.
            if (doc != null) doc.addDocumentListener(new FolderDocumentListener());
        }
    }

    /**
     * Turns every document edit into a ChangeEvent from the panel, whatever the edit was.
     */
    public class DocumentChangeListenerBridge implements DocumentListener
    {
        public void changedUpdate(DocumentEvent documentEvent)
        { stateChanged(); }

        public void insertUpdate(DocumentEvent documentEvent)
        { stateChanged(); }

        public void removeUpdate(DocumentEvent documentEvent)
        { stateChanged(); }
    }

    public class FolderDocumentListener implements DocumentListener
    {
        protected void updateFolder(Document document)
        {
            // The folder is recomputed from the whole trimmed text on every edit; empty text or a
            // BadLocationException passes null to setFolderFile.
            int length = document.getLength();
            if (length > 0)
            {
                try
                {
                    setFolderFile(new File(document.
                        getText(0, length).trim()));
                }
                catch (BadLocationException ble)
                {
                    LOG.warn("update folder failed", ble);
                    setFolderFile(null);
                }
            }
            else setFolderFile(null);
        }
        public void changedUpdate(DocumentEvent documentEvent)
        { updateFolder(documentEvent.getDocument()); }

        public void insertUpdate(DocumentEvent documentEvent)
        { updateFolder(documentEvent.getDocument()); }

        public void removeUpdate(DocumentEvent documentEvent)
        { updateFolder(documentEvent.getDocument()); }
    }

    /**
     Keeps the project folder in step with the project name while the
     folder still starts with the default folder.
     */
    public class ProjectNameDocumentListener implements DocumentListener
    {
        public void changedUpdate(DocumentEvent documentEvent)
        {
            // Replaces the folder with DEFAULT_FOLDER plus the whole name, untrimmed, rather than
            // a shifted copy of one edit.
            if (folderTextField.getText().startsWith(DEFAULT_FOLDER))
                folderTextField.setText(DEFAULT_FOLDER + nameTextField.getText());
        }

        public void insertUpdate(DocumentEvent documentEvent)
        {
            if (folderTextField.getText().startsWith(DEFAULT_FOLDER))
            {
                // Name offsets are shifted by the default folder's length: with a 10-character
                // DEFAULT_FOLDER, typing "b" at name offset 3 inserts "b" at folder offset 13; an
                // offset past the folder's end throws BadLocationException, which is only logged.
                int offset = documentEvent.getOffset() + DEFAULT_FOLDER.length();
                try
                {
                    String inserted = documentEvent.getDocument().
                        getText(documentEvent.getOffset(), documentEvent.getLength());
                    // This insert fires the folder field's own listener, so folderReady and any
                    // ChangeEvent are updated as a side effect.
                    folderTextField.getDocument().insertString(offset, inserted, null);
                    LOG.debug("inserted " + inserted);
                }
                catch (BadLocationException ble)
                { LOG.warn("insert project name failed", ble); }
            }
        }

        public void removeUpdate(DocumentEvent documentEvent)
        {
            if (folderTextField.getText().startsWith(DEFAULT_FOLDER))
            {
                // Removal uses the same shift: removing 2 characters at name offset 0 removes
                // folder characters 10 and 11 when the default is 10 characters long.
                int offset = documentEvent.getOffset() + DEFAULT_FOLDER.length();
                try
                {
                    folderTextField.getDocument().remove(offset, documentEvent.getLength());
                }
                catch (BadLocationException ble)
                { LOG.warn("insert project name failed", ble); }
            }
        }
    }

    /**
     * transient, so Java serialization of the panel leaves out the registered listeners; the list
     * is created on first use.
     */
    private transient ArrayList changeListenerList;
    /**
     * Field initializers run before the constructor body, so this is non-null by the time
     * initComponents calls addChangeListenerBridge.
     */
    private DocumentChangeListenerBridge documentListener = new DocumentChangeListenerBridge();
    //endregion

    protected ProjectManager projectManager;
    public void setProjectManager(ProjectManager projectManager)
    { this.projectManager = projectManager; }
    public ProjectManager getProjectManager()
    {
        // With none set, the shared ProjectManager.getProjectManager() instance is fetched once
        // and cached; call setProjectManager before use to supply another.
        if (projectManager == null)
        {
            LOG.warn("projectManager is not set using default");
            projectManager = ProjectManager.getProjectManager();
        }
        return projectManager;
    }

    protected void notifyUserError(String message, String info)
    {
        JComponent comp = MessagePane.createMessagePane(message, info);
        notifyUserError(comp);
    }

    protected void notifyUserError(JComponent message)
    { notifyError(message, "Request Cannot Be Satisfied"); }

    protected void notifySystemError(String message, Throwable error)
    {
        // The error's localized message becomes the detail line under the given message.
        JComponent comp = MessagePane.createMessagePane(message, error.getLocalizedMessage());
        notifySystemError(comp);
    }

    protected void notifySystemError(JComponent message)
    { notifyError(message, "WebLight Cannot Complete Your Request"); }

    protected void notifyError(JComponent message, String title)
    {
        // The dialog is modal, so the calling method waits until the user dismisses it.
        JOptionPane.showMessageDialog(this, message,
            title, JOptionPane.ERROR_MESSAGE);
    }

    protected boolean isValidProjectName()
    {
        // Checks run in order: a blank name first, then uniqueness against the project manager.
        String name = getProjectName();
        if ((name == null) || (name.length() < 1))
        {
            notifyUserError("You must name your project " +
                    "so that you can identify it later..",
                "Set the Project Name if you wish to create a new project. " +
                    "If you do not want to create a project at this time cancel your request.");
            return false;
        }

        try
        {
            // Any outcome other than a new name shows a dialog and returns false, including a
            // ProjectManagerException.
            if (getProjectManager().isNewProjectName(name))
                return true;
            else
            {
                // duplicate...
                notifyUserDuplicateProject();
                return false;
            }
        }
        catch (ProjectManagerException pme)
        {
            notifySystemError("A problem occurred while attempting to create your project", pme);
        }
        return false;
    }

    protected boolean notifyUserDuplicateProject()
    {
        // Always returns false, so callers can return its result directly.
        notifyUserError("A project named \"" + getProjectName() +
                "\" exists.",
            "Choose another project name, or cancel your request.");
        return false;
    }

   //region Create Project
    public void clear()
    {
        // Clearing the name first lets ProjectNameDocumentListener strip the name from a
        // default-based folder; emptying the folder then passes null to setFolderFile, which can
        // flip folderReady and fire a ChangeEvent.
        nameTextField.setText("");
        folderTextField.setText("");
    }

    private void preInitComponents()
    {
        // Three preset Accept values; DefaultComboBoxModel selects the first one until an agent
        // selection replaces it.
        acceptModel = new DefaultComboBoxModel(
            new String[] { "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
                "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5",
                "application/xhtml+xml,text/html;q=0.1,application/vnd.wap.xhtml+xml;q=0.1,text/css,image/jpeg,image/gif" });
        userAgentModel = new UserAgentComboBoxModel();
    }

    private DefaultComboBoxModel acceptModel;
    private UserAgentComboBoxModel userAgentModel;


    private void postInitComponents()
    {
        LeftJustifiedComboBoxEditor.leftJustify(userAgentComboBox);
        LeftJustifiedComboBoxEditor.leftJustify(acceptComboBox);
        // setSelected does not fire the button's ActionListener, so the General defaults are
        // applied by an explicit call.
        projectGeneralRadioButton.setSelected(true);
        setProjectGeneralDefaults();
    }

    private void setProjectGeneralDefaults()
    {
        // General means the standard sitemap and the desktop user agent, the counterpart of the
        // Mobile handler.
        sitemapStandardRadioButton.setSelected(true);
        userAgentModel.selectDesktop();
    }

    private void configure(Nortedor nortedor) throws StorageException
    {
        // A null project is ignored, so createProject can call this without checking again.
        if (nortedor != null)
        {
            HashMap headers = new HashMap();
            // The values are the selected items as they stand, which may be typed text; the map
            // holds exactly these two headers.
            headers.put("Accept", acceptComboBox.getSelectedItem());
            headers.put("User-Agent", userAgentComboBox.getSelectedItem());
            nortedor.setCommonHeaders(headers);
            // The sitemap choice is stored as the string "true" or "false".
            nortedor.setProperty(WebLight.PROPERTY_NAME_SITEMAP_GOOGLE_MOBILE,
                Boolean.toString(sitemapGoogleMobileRadioButton.isSelected()));
        }
    }
    //endregion

    //region Main
    public static void main(String[] args)
    {
        // A standalone preview: the panel is shown in a message dialog and the JVM exits after it
        // is dismissed, since the AWT event thread would otherwise keep it running.
        CreateProjectPanel panel = new CreateProjectPanel();
        JOptionPane.showMessageDialog(null, panel);
        System.exit(0);
    }
    //endregion Main
}
