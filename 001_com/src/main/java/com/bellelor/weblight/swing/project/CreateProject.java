/*
 * Collects a project name and a storage choice, internal or SQL database, and turns them into a
 * new Nortedor through a ProjectManager. The constructor builds the form and then attaches a
 * document listener to the name field. Each edit of the name, and each state change of either
 * storage radio button, then goes through stateChanged, which forwards a ChangeEvent from this
 * panel to its registered ChangeListeners. A caller can watch those events to decide when the form
 * is usable and then call createProject. That method branches on the selected radio button; for
 * SQL storage it first runs a connection dialog whose answers are passed on to the ProjectManager.
 */
package com.bellelor.weblight.swing.project;

import com.bellelor.swing.MessagePane;
import com.bellelor.util.SystemException;
import com.bellelor.weblight.DuplicateProjectException;
import com.bellelor.weblight.ProjectManager;
import com.nortedor.nortedor.Nortedor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * Provides a panel to collect information and create a project.
 */
public class CreateProject extends javax.swing.JPanel
{

    /**
     * Creates a CreateProject panel.
     */
    public CreateProject()
    {
        // initComponents must run first because it creates nameTextField; attaching the listener
        // before it would dereference a null field.
        initComponents();
        nameTextField.getDocument().addDocumentListener(new NameTextFieldListener());
    }



    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        storageGroup = new javax.swing.ButtonGroup();
        nameLabel = new javax.swing.JLabel();
        nameTextField = new javax.swing.JTextField();
        storageLabel = new javax.swing.JLabel();
        internalStorageButton = new javax.swing.JRadioButton();
        internalStorageTextArea = new javax.swing.JTextArea();
        sqlStorageButton = new javax.swing.JRadioButton();
        sqlStorageTextArea = new javax.swing.JTextArea();

        // Rows form because each component with gridwidth REMAINDER ends its row: the name label
        // and field share the first row, and the storage label and Internal button share the
        // second.
        setLayout(new java.awt.GridBagLayout());

        nameLabel.setText("Project Name");
        nameLabel.setLabelFor(nameTextField);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(nameLabel, gridBagConstraints1);

        nameTextField.setToolTipText("Enter name of new project.");
        // The 32 columns only set the preferred width; the minimum and maximum are both pinned to
        // 384x22, so GridBagLayout keeps the field at that size.
        nameTextField.setColumns(32);
        nameTextField.setMaximumSize(new Dimension(384,22));
        nameTextField.setMinimumSize(new Dimension(384,22));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new Insets(0, 6, 0, 0);
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(nameTextField, gridBagConstraints1);

        storageLabel.setText("Storage");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = new Insets(12, 0, 0, 0);
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(storageLabel, gridBagConstraints1);

        internalStorageButton.setToolTipText("Indicates project data will be stored using storage system provided with WebLight");
        // Internal starts selected, so isInternalStorage is true until the user picks SQL; because
        // both buttons join storageGroup, selecting one deselects the other.
        internalStorageButton.setSelected(true);
        internalStorageButton.setText("Internal");
        storageGroup.add(internalStorageButton);
        // A ChangeListener on a button fires on any model change (rollover, arm, press, select),
        // so one click can reach this panel's listeners several times.
        internalStorageButton.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                storageButtonStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new Insets(12, 6, 0, 0);
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(internalStorageButton, gridBagConstraints1);

        internalStorageTextArea.setEditable(false);
        internalStorageTextArea.setColumns(40);
        internalStorageTextArea.setRows(5);



        // The bundle text passes through MessageFormat with no arguments, so its quotes and braces
        // follow MessageFormat escaping; a lone single quote in the resource would be dropped from
        // the display.
        internalStorageTextArea.setText(MessageFormat.format(ResourceBundle.getBundle("com/bellelor/weblight/swing/project/Resources").getString("internalStorage.text"), new Object[] {}));

        internalStorageTextArea.setMaximumSize(new Dimension(320,180));
        internalStorageTextArea.setMinimumSize(new Dimension(480,90));
        internalStorageTextArea.setOpaque(false);
        gridBagConstraints1 = new GridBagConstraints();
        // gridx 1 places the description under the button column and leaves column 0, beneath the
        // Storage label, empty.
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        // fill BOTH with weights of 1.0 lets this text area take a share of any extra width and
        // height the panel receives.
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new Insets(6, 6, 0, 0);
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        add(internalStorageTextArea, gridBagConstraints1);

        sqlStorageButton.setToolTipText("Indicates project data should be stored in an SQL database");
        sqlStorageButton.setText("SQL Database");
        storageGroup.add(sqlStorageButton);
        sqlStorageButton.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                storageButtonStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new Insets(12, 6, 0, 0);
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(sqlStorageButton, gridBagConstraints1);

        sqlStorageTextArea.setEditable(false);
        sqlStorageTextArea.setColumns(40);
        sqlStorageTextArea.setRows(10);



        sqlStorageTextArea.setText(MessageFormat.format(ResourceBundle.getBundle("com/bellelor/weblight/swing/project/Resources").getString("sqlStorage.text"), new Object[] {}));

        sqlStorageTextArea.setMinimumSize(new Dimension(480,180));
        sqlStorageTextArea.setOpaque(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        // gridheight REMAINDER makes this the last row, so it absorbs the remaining vertical
        // space.
        gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new Insets(6, 6, 0, 0);
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        add(sqlStorageTextArea, gridBagConstraints1);

    }//GEN-END:initComponents

    /**
     * Both radio buttons share this handler; the button's event is discarded and a fresh event
     * with this panel as its source is sent instead.
     */
    private void storageButtonStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_storageButtonStateChanged
        stateChanged();
    }//GEN-LAST:event_storageButtonStateChanged


    /**
     * Obtains the name associated with the project.
     */
    public String getProjectName()
    {
        // Starts from "" so callers never get null, even before the field exists; trimming turns "
        // demo " into "demo".
        String returns = "";
        if ( nameTextField != null )
        {
            returns = nameTextField.getText();
            if ( returns != null ) returns = returns.trim();
        }
        return returns;
    }



    /**
     * Sets the name to associate with the project.
     * @param name the name of the project.
     */
    public void setProjectName(String name)
    {
        // Setting the text changes the document, so the name listener fires change events just as
        // typing would.
        nameTextField.setText(name);
    }



    /**
     * Indicates if choice is to use internal project storage.
     */
    public boolean isInternalStorage()
    {
        boolean returns = false;
        // Returns false while the button is not yet created, never null-dereferencing.
        if ( internalStorageButton != null ) returns = internalStorageButton.isSelected();
        return returns;
    }






    /**
     * Indicates if choice is to use SQL database based project storage.
     */
    public boolean isSqlStorage()
    {
        return ( sqlStorageButton != null ? sqlStorageButton.isSelected() : false );
    }



    /** Conditionally builds a project based on the current configuration.  Returns null if no project could be created. */
    public Nortedor createProject(ProjectManager pm) throws SystemException, DuplicateProjectException
    {
        // Internal is checked first. The result is null either when neither button is selected,
        // after an error dialog, or when the SQL connection dialog is not completed.
        Nortedor returns = null;

        if ( isInternalStorage() )
        {
            returns = createInternalProject(pm);
        }
        else if ( isSqlStorage() )
        {
            returns = createSqlProject(pm);
        }
        else
        {
            // Fallback error dialog, parented to this panel so it centers over the form.
            JComponent message = MessagePane.createMessagePane("Unrecognized project storage type.", new String[] { "At this time WebLight can store projects in internal and SQL databases", "Please report this problem to \"http://support.example/\"" });
            JOptionPane.showMessageDialog(this, message, "Unrecognized Project Storage", JOptionPane.ERROR_MESSAGE);
        }

        return returns;
    }



    /**
     * Attempts to build an internal project database.
     * @throws SystemException if the project database cannot be created.
     * @throws DuplicateProjectException if the project name indicated is already in use.
     */
    protected Nortedor createInternalProject(ProjectManager pm) throws SystemException, DuplicateProjectException
    {
        // The name handed over is the trimmed text from getProjectName; duplicate-name and storage
        // failures arrive as the declared exceptions.
        return pm.createInternalProject(getProjectName());
    }



    protected SqlConnectionDialog getSqlConnectionDialog() throws SystemException
    {
        // The dialog title embeds the current trimmed project name in quotes, for example Setup
        // Database Connection For "demo".
        SqlConnectionDialog jdbcWizard = SqlConnectionDialog.createDialog(this, "Setup Database Connection For \"" + getProjectName() + "\"", true);
        // The offered types come from DatabaseTypesFactory, which yields an empty array when no
        // types file exists.
        jdbcWizard.setDatabaseTypes(DatabaseTypesFactory.getDefaultDatabaseTypes());
        return jdbcWizard;
    }



    /**
     * Attempts to build an SQL project database.
     * @throws SystemException if the project database cannot be created.
     * @throws DuplicateProjectException if the project name indicated is already in use.
     */
    protected Nortedor createSqlProject(ProjectManager pm) throws SystemException, DuplicateProjectException
    {
        Nortedor returns = null;

        SqlConnectionDialog jdbcWizard = getSqlConnectionDialog();
        // start is called before the dialog is shown, preparing it for this run.
        jdbcWizard.start();

        jdbcWizard.setVisible(true);

        // isComplete is checked only after setVisible returns; an unfinished or cancelled dialog
        // leaves returns null and no project is created.
        if ( jdbcWizard.isComplete() )
        {
            // The connection URL, driver class name and connection properties collected by the
            // dialog are passed with the project name.
            returns = pm.createJDBCProject(getProjectName(), jdbcWizard.getURL(), jdbcWizard.getDriverClassName(), jdbcWizard.getConnectionProperties());
        }

        return returns;
    }



    //
    // EventListener API
    //



    private EventListenerList listenerList = null;

    /** Storage for listeners for ChangeEvent. */
    private transient ArrayList changeListenerList;



    /**
     * Adds an ChangeListener.
     */
    public synchronized void addChangeListener(ChangeListener listener)
    {
        // The list is created on first add; duplicates are kept, so a listener added twice is
        // notified twice, and each remove drops one occurrence.
        if (changeListenerList == null)
        {
            changeListenerList = new ArrayList();
        }
        changeListenerList.add(listener);
    }



    /**
     * Removes an ChangeListener.
     */
    public synchronized void removeChangeListener(ChangeListener listener)
    {
        if (changeListenerList != null)
        {
            changeListenerList.remove(listener);
        }
    }



    /**
     * Notify all listeners that have registered interest for notification on this event type.
     */
    private void fireChangeListenerStateChanged(ChangeEvent event)
    {
        // if we have no listeners, do nothing...
        ArrayList list = null;
        // The copy is taken under the lock and walked outside it, so a listener may add or remove
        // listeners during notification without disturbing the loop, and callbacks run without
        // holding this panel's monitor.
        synchronized(this)
        {
            if (changeListenerList == null) return;

            // since we can remove as we go, need to walk a copy...
            list = (ArrayList)changeListenerList.clone();
        }

        for (int i=0; i<list.size(); i++)
        {
            ((ChangeListener)list.get(i)).stateChanged(event);
        }
    }



    private void stateChanged()
    {
        // Skips building an event when nobody listens; the fire method checks for a null list
        // again under the lock.
        if ( changeListenerList == null || changeListenerList.size() <= 0 ) return;
        // else there are events to fire
        fireChangeListenerStateChanged(new ChangeEvent(this));
    }



    /**
     * Handles text changes made to the project name field.
     */
    public class NameTextFieldListener implements DocumentListener
    {
        /**
         * changedUpdate covers attribute changes; all three callbacks route the same way, so any
         * change to the name text notifies listeners.
         */
        public void changedUpdate(DocumentEvent documentEvent)
        {
            stateChanged();
        }

        public void insertUpdate(DocumentEvent documentEvent)
        {
            stateChanged();
        }

        public void removeUpdate(DocumentEvent documentEvent)
        {
            stateChanged();
        }
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JRadioButton internalStorageButton;
    private javax.swing.JTextArea internalStorageTextArea;
    private javax.swing.JLabel nameLabel;
    /**
     * Read by getProjectName and observed by NameTextFieldListener; its document is the source of
     * name change events.
     */
    private javax.swing.JTextField nameTextField;
    private javax.swing.JRadioButton sqlStorageButton;
    private javax.swing.JTextArea sqlStorageTextArea;
    private javax.swing.ButtonGroup storageGroup;
    private javax.swing.JLabel storageLabel;
    // End of variables declaration//GEN-END:variables

}
