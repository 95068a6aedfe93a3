/*
 * Shows a dialog that lists the projects held by a ProjectManager and lets the user open, create,
 * rename or delete one, and mark it to open at startup. The caller builds the dialog, then calls
 * setProjectManager and optionally setCurrentProjectId; both fill or select in the sorted list.
 * Each list selection is copied into selectedProjectName, and updateProjectButtons then updates
 * the buttons and the startup check box to match. Opening or creating a project stores the
 * resulting Nortedor through setNortedor, which fires the bound "nortedor" property change,
 * records the project name and hides the dialog. The caller can then read getNortedor and
 * getNortedorProjectName. Progress shows in a small status field, and errors appear in modal
 * JOptionPane message dialogs.
 */
package com.bellelor.weblight.swing.project;

import com.bellelor.log.Factory;
import com.bellelor.swing.MessagePane;
import com.bellelor.weblight.DuplicateProjectException;
import com.bellelor.weblight.ProjectManager;
import com.bellelor.weblight.ProjectManagerException;
import com.bellelor.weblight.swing.Help;
import com.bellelor.weblight.swing.Notifier;
import com.nortedor.nortedor.Nortedor;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;

/**
 * Enables a user to select a WebLight project in order to open it.
 */
public class OpenProjectDialog extends JDialog {
  /**
   * Reference to Log for this class.
   */
  private static Log LOG = Factory.getJCLog( OpenProjectDialog.class );

  /**
   * Creates a new dialog.
   */
  public OpenProjectDialog( Frame parent, boolean modal ) {
    super( parent, modal );
    Help.enableHelpKey( getRootPane(), HELP_ID );
    // initComponents has to run before the next calls, because they use the widgets it creates. No
    // manager or selection exists yet, so updateProjectButtons disables Open, Rename and Delete
    // and clears the check box.
    initComponents();
    setTitle( "Open Project - WebLight" );
    updateProjectButtons();
    // Pressing Enter anywhere in the dialog triggers Open, but only while Open is enabled.
    getRootPane().setDefaultButton( openButton );
  }

  /**
   * Called after every selection change. It enables the selection buttons only when a name is
   * selected.
   */
  public void updateProjectButtons() {
    LOG.trace( "updateProjectButtons selectedProjectName=" + getSelectedProjectName() );
    String name = getSelectedProjectName();
    boolean enabled = name != null;
    openButton.setEnabled( enabled );
    renameButton.setEnabled( enabled );
    deleteButton.setEnabled( enabled );
    try {
      // The check box is ticked when the selected project is the default, or when no default
      // exists at all. For example, with no default and "alpha" selected it is ticked; with
      // default "beta" and "alpha" selected it is cleared.
      boolean isDefault = projectManager != null &&
        name != null &&
        (projectManager.getDefaultProjectName() == null ||
          projectManager.isDefaultProjectName( name ) );
      defaultProjectCheckBox.setSelected( isDefault );
    }
    catch( ProjectManagerException ex ) {
      // On failure the check box keeps its previous state, while the buttons have already been
      // updated.
      notifySystemError( "The default project cannot be determined.", ex );
    }
  }

  /** Enables passing of a custom title.
   *
   * @param parent The parent frame
   *
   * @param title The title of the dialog.
   *
   * @param modal Whether the dialog is modal or not.
   */
  public OpenProjectDialog( Frame parent, String title, boolean modal ) {
    // The delegated constructor sets the standard title first, so the custom title replaces it.
    this( parent, modal );
    setTitle( title );
  }

  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    GridBagConstraints gridBagConstraints;

    JPanel projectsPanel = new JPanel();
    headerPanel = new JPanel();
    JLabel panelLabel = new JLabel();
    statusTextField = new JTextField();
    projectsScrollPane = new JScrollPane();
    projectsList = new JList<>();
    newButton = new JButton();
    deleteButton = new JButton();
    renameButton = new JButton();
    defaultProjectCheckBox = new JCheckBox();
    JPanel commandPanel = new JPanel();
    JSeparator jSeparator1 = new JSeparator();
    JPanel commandButtonsPanel = new JPanel();
    helpButton = new JButton();
    cancelButton = new JButton();
    openButton = new JButton();

    // The projects panel sits in the top row and takes all extra space, and the command panel is
    // fixed to the bottom row.
    getContentPane().setLayout( new GridBagLayout() );

    setTitle( "Open Project - WebLight" );
    setName( "Open Project Dialog" );
    // Closing the window hides and disposes the dialog, whereas Cancel only hides it.
    addWindowListener( new WindowAdapter() {
      @Override
      public void windowClosing( WindowEvent evt ) {
        closeDialog( evt );
      }
    } );

    projectsPanel.setLayout( new GridBagLayout() );

    headerPanel.setLayout( new GridBagLayout() );

    panelLabel.setLabelFor( projectsScrollPane );
    panelLabel.setText( "WebLight Projects" );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    headerPanel.add( panelLabel, gridBagConstraints );

    // The field is read-only, borderless and transparent, so it reads as a right-aligned label
    // beside the heading.
    statusTextField.setColumns( 40 );
    statusTextField.setEditable( false );
    statusTextField.setFont( new Font( "Default", 0, 10 ) );
    statusTextField.setHorizontalAlignment( JTextField.TRAILING );
    statusTextField.setBorder( null );
    statusTextField.setEnabled( false );
    statusTextField.setOpaque( false );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets( 0, 12, 0, 0 );
    headerPanel.add( statusTextField, gridBagConstraints );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    projectsPanel.add( headerPanel, gridBagConstraints );

    projectsList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    projectsList.setToolTipText( "Select project to open or delete" );
    // The list's cell width comes from this 32-character prototype rather than from the project
    // names, so the dialog size does not depend on the list contents.
    projectsList.setPrototypeCellValue( "01234567890123456789012345678900" );
    // Keeps selectedProjectName and the button states in step with the list selection.
    projectsList.addListSelectionListener( new ListSelectionListener() {
      @Override
      public void valueChanged( ListSelectionEvent evt ) {
        projectsListValueChanged( evt );
      }
    } );
    // Double clicks are handled here. The first click of a double click has already selected the
    // row.
    projectsList.addMouseListener( new MouseAdapter() {
      @Override
      public void mouseClicked( MouseEvent evt ) {
        projectsListMouseClicked( evt );
      }
    } );

    projectsScrollPane.setViewportView( projectsList );

    gridBagConstraints = new GridBagConstraints();
    // Spanning three rows lets the list run alongside the New, Delete and Rename buttons stacked
    // on its right. Its weights give it all the growth when the dialog is resized.
    gridBagConstraints.gridheight = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets( 6, 0, 0, 0 );
    projectsPanel.add( projectsScrollPane, gridBagConstraints );

    newButton.setToolTipText( "Create a new project." );
    newButton.setText( "New...");
    newButton.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
        newButtonActionPerformed( evt );
      }
    } );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets( 6, 6, 0, 0 );
    projectsPanel.add( newButton, gridBagConstraints );

    deleteButton.setToolTipText( "Delete selected project." );
    deleteButton.setText( "Delete");
    deleteButton.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
        deleteButtonActionPerformed( evt );
      }
    } );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets( 6, 6, 0, 0 );
    projectsPanel.add( deleteButton, gridBagConstraints );

    renameButton.setToolTipText( "Rename Selected Project" );
    renameButton.setText( "Rename...");
    renameButton.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
        renameButtonActionPerformed( evt );
      }
    } );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets( 6, 6, 0, 0 );
    projectsPanel.add( renameButton, gridBagConstraints );

    // This initial tick is overwritten by the updateProjectButtons call in the constructor.
    defaultProjectCheckBox.setSelected( true );
    defaultProjectCheckBox.setText( "Open at startup" );
    defaultProjectCheckBox.setToolTipText( "Check if you want to open the project when WebLight starts." );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    projectsPanel.add( defaultProjectCheckBox, gridBagConstraints );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets( 12, 12, 0, 12 );
    getContentPane().add( projectsPanel, gridBagConstraints );

    commandPanel.setLayout( new GridBagLayout() );

    jSeparator1.setEnabled( false );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets( 12, 0, 0, 0 );
    commandPanel.add( jSeparator1, gridBagConstraints );

    // A single-row GridLayout makes Help, Cancel and Open equal in width, with 12-pixel gaps
    // between them.
    commandButtonsPanel.setLayout( new GridLayout( 1, 0, 12, 0 ) );

    commandButtonsPanel.setToolTipText( "" );
    helpButton.setText( "Help" );
    helpButton.setToolTipText( "Display project help" );
    // Shares HELP_ID with the F1 binding made in the constructor, so both open the same help
    // topic.
    Help.setHelpIDString( helpButton, HELP_ID );
    helpButton.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
        helpButtonActionPerformed( evt );
      }
    } );

    commandButtonsPanel.add( helpButton );

    cancelButton.setText( "Cancel" );
    cancelButton.setToolTipText( "Do not open project." );
    cancelButton.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
        cancelButtonActionPerformed( evt );
      }
    } );

    commandButtonsPanel.add( cancelButton );

    openButton.setText( "Open" );
    openButton.setToolTipText( "Open selected project." );
    // Open stays disabled until a project is selected.
    openButton.setEnabled( false );
    openButton.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent evt ) {
        openButtonActionPerformed( evt );
      }
    } );

    commandButtonsPanel.add( openButton );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets( 12, 12, 12, 12 );
    commandPanel.add( commandButtonsPanel, gridBagConstraints );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints.weightx = 1.0;
    getContentPane().add( commandPanel, gridBagConstraints );

    // Sizes the dialog to the preferred sizes of its components, with the list's width taken from
    // its prototype value.
    pack();
  }

  /**
   * Deletes without a confirmation step. The list is reloaded only when deleteProject returns
   * true. A reload failure is reported separately, and the status is still cleared.
   */
  private void deleteButtonActionPerformed( ActionEvent evt ) {
    String name = getSelectedProjectName();
    try {
      setStatus( "Deleting " + name );
      if ( name != null && getProjectManager().deleteProject( name ) ) {
        try {
          refreshProjectList();
        }
        catch ( ProjectManagerException pme ) {
          notifySystemError( "The project list cannot be updated.", pme);
          // Give up on the refresh of the list
        }
      }
      clearStatus();
    }
    catch ( ProjectManagerException pme ) {
      // If deleteProject itself throws, clearStatus is not reached before this alert.
      notifySystemError( "The \"" + name + "\" project cannot be deleted.", pme );
    }
  }

  /**
   * The create dialog is modal, so show blocks until it closes. A non-null Nortedor from it means
   * a project was created. This dialog then takes that project as its result and hides; otherwise
   * it stays open.
   */
  private void newButtonActionPerformed( ActionEvent evt ) {
    setStatus( "Creating new project" );
    CreateProjectDialog dialog = new CreateProjectDialog( this, true );
    dialog.setProjectManager( getProjectManager() );
    dialog.setLocationRelativeTo( this );
    dialog.show();
    Nortedor nortedor = dialog.getNortedor();
    if ( nortedor != null ) {
      setNortedor( nortedor );
      nortedorProjectName = dialog.getProjectName();
      if ( defaultProjectCheckBox.isSelected() ) {
        try {
          // Only the created project is made the default. An unticked box leaves any existing
          // default as it is.
          getProjectManager().setDefaultProjectName( nortedorProjectName );
        }
        catch ( ProjectManagerException pme ) {
          // Not a crisis but we won't do anything with the default project
          notifySystemError( "A problem occurred updating your projects.", pme );
        }
      }
      setVisible( false );
    }
    // Single exit
    clearStatus();
  }

  /**
   * A click count of 2 or more opens whatever is selected at that moment.
   */
  private void projectsListMouseClicked( MouseEvent evt ) {
    // A double click opens the selected project
    if ( evt.getClickCount() > 1 ) {
      openSelectedProject();
    }
  }

  /**
   * Builds a confirm panel holding the prompt, a "New Name" label and a 32-column field. The
   * project manager is called only when OK is pressed with a non-blank name.
   */
  private void renameButtonActionPerformed( ActionEvent evt ) {
    String name = getSelectedProjectName();
    if ( name != null ) {
      String message = "Enter the new name for \"" + name + "\".";
      JComponent messageComp = MessagePane.createMessagePane( message );
      JPanel confirmMessage = new JPanel( new GridBagLayout() );

      GridBagConstraints constraints = new GridBagConstraints();
      GridBagConstraints messageConstraints = constraints;
      constraints.weightx = 1.0d;
      constraints.weighty = 1.0d;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      confirmMessage.add( messageComp, constraints );

      constraints = new GridBagConstraints();
      GridBagConstraints labelConstraints = constraints;
      constraints.anchor = GridBagConstraints.WEST;
      confirmMessage.add( new JLabel( "New Name" ), constraints );

      JTextField nameInput = new JTextField( 32 );
      constraints = new GridBagConstraints();
      GridBagConstraints inputAnchorConstraints = constraints;
      constraints.anchor = GridBagConstraints.WEST;
      GridBagConstraints inputConstraints = constraints;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      confirmMessage.add( nameInput, constraints );

      String title = "Rename Project";
      // Only OK returns OK_OPTION. Cancel or closing the window returns another value, and nothing
      // is renamed.
      int opt = JOptionPane.showConfirmDialog( this, confirmMessage, title, JOptionPane.OK_CANCEL_OPTION );

      if ( opt == JOptionPane.OK_OPTION ) {
        String newName = nameInput.getText();
        if ( newName != null )
          newName = newName.trim();
        // If the name is not empty, rename the project
        if ( newName != null && newName.length() > 0 ) {
          setStatus("Renaming " + newName );
          try {
            getProjectManager().renameProject( name, newName );
            // The list is reloaded only after a successful rename. If renameProject throws, the
            // reload is skipped.
            refreshProjectList();
          }
          catch ( ProjectManagerException pme ) {
            // Describe unexpected error
            notifySystemError( "Your project \"" + name + "\" could not be renamed.", pme );
          }
          catch ( DuplicateProjectException dpe ) {
            // Describe user error
            notifyUserError(
              "Your project \"" + name + "\" could not be renamed.",
              "A project named \"" + newName + "\" already exists.");
          }
          clearStatus();
        }
        else {
          // Notify the user that nothing was entered
          notifyUserError(
            "Your project \"" + name + "\" was not renamed",
            "You did not enter new project name."
          );
        }
      }
    }
    else {
      notifyUserError( "No project is selected.", "Select the project that you want to rename." );
    }
  }

  /**
   * getSelectedValue returns null when the selection is cleared, for example while the model is
   * emptied. The stored name then becomes null and the buttons are disabled.
   */
  private void projectsListValueChanged( ListSelectionEvent evt ) {
    Object selected = projectsList.getSelectedValue();
    setSelectedProjectName( selected != null ? selected.toString() : null );
    updateProjectButtons();
  }

  private void openButtonActionPerformed( ActionEvent evt ) {
    openSelectedProject();
  }

  private void helpButtonActionPerformed( ActionEvent evt ) {
    // Display help
    Help.getDefaultSourceActionListener().actionPerformed( evt );
  }

  /**
   * Only hides the dialog, so the stored Nortedor and project name keep their earlier values for
   * the caller to read.
   */
  private void cancelButtonActionPerformed( ActionEvent evt ) {
    // Nothing else to do here
    setVisible( false );
  }

  private void openProjectPanelPropertyChange( PropertyChangeEvent evt ) {
  }

  /** Display a user error.
   *
   * @param message The message to display.
   *
   * @param info Additional information about the error
   *  (could be exception message).
   */
  protected void notifyUserError( String message, String info ) {
    // Wraps the message and detail text in a MessagePane and shows it under the user-error title.
    JComponent comp = MessagePane.createMessagePane( message, info );
    notifyUserError( comp );
  }

  /** Display a user error.
   *
   * @param message The message component.
   */
  protected void notifyUserError( JComponent message ) {
    notifyError( message, "Request Cannot Be Satisfied" );
  }

  /** Alerts the user to a system error.
   *
   * @param message The error message.
   *
   * @param error An exception or other error. Its message may be displayed.
   */
  protected void notifySystemError( String message, Throwable error ) {
    // error must not be null, because its localized message is read for the detail text.
    JComponent comp = MessagePane.createMessagePane( message, error.getLocalizedMessage() );
    notifySystemError( comp );
  }

  /** Alerts the user to a system error.
   *
   * @param message The error message or messages.
   *
   */
  protected void notifySystemError( JComponent message ) {
    notifyError( message, "WebLight Cannot Complete Your Request" );
  }

  /** Alerts the user to an error.
   *
   * @param message The error message.
   *
   * @param title The title of the notification frame or dialog.
   */
  protected void notifyError( JComponent message, String title ) {
    // The dialog is modal and blocks the caller until the user dismisses it.
    JOptionPane.showMessageDialog( this, message, title, JOptionPane.ERROR_MESSAGE );
  }

  /** Sets a status message for the panel.
   *
   * @param status The status message.
   */
  public void setStatus( String status ) {
    // paintImmediately redraws the field at once. This lets the text appear before a long blocking
    // call that runs next on the event thread, such as deleteProject or openProject. An ordinary
    // repaint would wait until that call returned.
    statusTextField.setText( status );
    if ( isVisible() )
      headerPanel.paintImmediately( statusTextField.getBounds() );
  }

  /** Gets the current status message.
   *
   * @return The current status.
   */
  public String getStatus() {
    return statusTextField.getText();
  }

  /** Clears the current status message.
   */
  public void clearStatus() {
    // An empty string blanks the field without removing it from the layout.
    setStatus( "" );
  }

  /**
   * Reached through the window-closing listener.
   */
  private void closeDialog( WindowEvent evt ) {
    setVisible( false );
    dispose();
  }

  /**
   * setProjectManager is never called here, so the list stays empty and every project button is
   * disabled.
   */
  public static void main( String[] args ) {
    new OpenProjectDialog( new JFrame(), true ).show();
  }

  private JButton cancelButton;
  private JCheckBox defaultProjectCheckBox;
  private JButton deleteButton;
  private JPanel headerPanel;
  private JButton helpButton;
  private JButton newButton;
  private JButton openButton;
  private JList projectsList;
  private JScrollPane projectsScrollPane;
  private JButton renameButton;
  private JTextField statusTextField;

  /** The project manager for the projects listed in this panel. */
  private ProjectManager projectManager = null;

  /**
   * Sets up the dialog before it is shown.
   *
   * @param projectManager The project manager with projects.
   *
   * @throws ProjectManagerException if projects from the manager
   *  cannot be listed.
   */
  public void setProjectManager( ProjectManager projectManager ) throws ProjectManagerException {
    // Must be called before New, Delete, Rename or Open use getProjectManager. The list is filled
    // before the current project is selected, because selection looks the name up in the model. If
    // refreshing throws, the manager is still stored but no selection is made.
    this.projectManager = projectManager;
    refreshProjectList();
    selectCurrentProject();
  }

  /** A comparator for sorting the list of projects. */
  protected Comparator projectListComparator = Collator.getInstance();

  /** Relists the projects in the project manager, which may have
   *  changed during the life of this dialog.
   *
   * @throws ProjectManagerException if a project cannot be
   *  read from the ProjectManager.
   */
  protected void refreshProjectList() throws ProjectManagerException {
    // The JList created in initComponents starts with a model that is not a DefaultListModel, so
    // the first call installs one. Later calls empty and refill the same model.
    ListModel currentModel = projectsList.getModel();
    DefaultListModel model;
    if ( currentModel instanceof DefaultListModel ) {
      model = ( DefaultListModel ) currentModel;
      model.removeAllElements();
    }
    else {
      model = new DefaultListModel();
      projectsList.setModel( model );
    }

    // With no manager, the list is left empty.
    if ( projectManager != null ) {
      String[] projectNames = projectManager.getProjectNames();
      // Collator orders the names by locale rules rather than by character codes. For example,
      // {"Beta", "alpha"} becomes "alpha", "Beta", where String ordering would put "Beta" first.
      Arrays.sort( projectNames, projectListComparator );
      for ( int projectIndex = 0; projectIndex < projectNames.length; projectIndex++ )
        model.addElement( projectNames[projectIndex] );
    }
  }

  /**
   * Gets the project manager for the projects listed in the dialog.
   *
   * @return The manager for the projects.
   */
  public ProjectManager getProjectManager() {
    return projectManager;
  }

  /**
   * Name of the project whose Nortedor was last produced by Open or New. It is also set when
   * opening fails, and then the Nortedor is null.
   */
  private String nortedorProjectName = null;

  public String getNortedorProjectName() {
    return nortedorProjectName;
  }

  /**
   * Mirrors the list selection, and is null when nothing is selected.
   */
  public String getSelectedProjectName() {
    return selectedProjectName;
  }

  public void setSelectedProjectName( String selectedProjectName ) {
    this.selectedProjectName = selectedProjectName;
  }

  /**
   * Help topic id used by both the F1 key binding and the Help button.
   */
  private static String HELP_ID = "projectDialog";

  private String selectedProjectName;

  /**
   * Opens the selected project, makes it the default if the box is ticked, and hides the dialog.
   * With no selection, it shows an error instead.
   */
  public void openSelectedProject() {
    String name = getSelectedProjectName();
    if ( name != null ) {
      setStatus( "Opening " + name );
      try {
        // Only open the project if it is not already the current one
        if ( currentProjectId == null || !currentProjectId.equals( getProjectManager().findProjectId( name ) ) ) {
          setNortedor( getProjectManager().openProject( name ) );
          nortedorProjectName = name;
        }
        // An unticked box leaves the existing default unchanged.
        if ( defaultProjectCheckBox.isSelected() )
          getProjectManager().setDefaultProjectName( name );
        setVisible( false );
      }
      catch ( ProjectManagerException pme ) {
        boolean shouldNotify = true;
        Properties projectProperties = null;
        Nortedor noNortedor = null;
        boolean retry = false;
        if ( shouldNotify ) {
          // On failure, the exception is reported through Notifier and the Nortedor is set to
          // null, firing a change if one was stored. The dialog stays visible so the user can
          // choose again.
          Notifier.notifyError( this, "WebLight - Alert", pme );
        }
        setNortedor( noNortedor );
        nortedorProjectName = name;
      }
      // Single exit
      clearStatus();
    }
    else {
      JOptionPane.showMessageDialog(
        this,
        MessagePane.createMessagePane(
          "No project is selected",
          "Select the project that you want to open then try again."
        ),
        "No Project Selected",
        JOptionPane.ERROR_MESSAGE
      );
    }

  }

  /** The Nortedor of the opened project.
   */
  private Nortedor nortedor = null;

  /** The name of the bound {@code nortedor} property. */
  public static final String NORTEDOR_PROPERTY = "nortedor";

  public Nortedor getNortedor() {
    return nortedor;
  }

  /**
   * Compares references, not equals. The property change fires only when the object actually
   * changes, with the old value captured before assignment. For example, null then N fires (null,
   * N), and setting N again fires nothing.
   */
  protected void setNortedor( Nortedor nortedor ) {
    Nortedor old = this.nortedor;
    if ( this.nortedor != nortedor ) {
      this.nortedor = nortedor;
      firePropertyChange( NORTEDOR_PROPERTY, old, nortedor );
    }
  }

  /**
   * Id of the project the caller already has open. It decides which row is selected first and
   * whether Open reopens the project.
   */
  private String currentProjectId;

  public String getCurrentProjectId() {
    return currentProjectId;
  }

  /**
   * Calling selectCurrentProject from both setters means setProjectManager and setCurrentProjectId
   * may be called in either order.
   */
  public void setCurrentProjectId( String currentProjectId ) {
    this.currentProjectId = currentProjectId;
    selectCurrentProject();
  }

  /** Selects the current project.
   *
   * This should be called when either the project manager
   *  or the current project id is set.
   */
  private void selectCurrentProject() {
    // The named project is looked up and selected, with scrolling to show it. A name that is null
    // or not in the list leaves nothing selected.
    if ( projectManager != null && currentProjectId != null ) {
      String name = projectManager.getProjectName( currentProjectId );
      // Triggers events that will enable the buttons properly
      projectsList.setSelectedValue( name, true );
    }
    // Default selection is the first item if any.
    else if ( projectsList.getModel().getSize() > 0 )
      projectsList.setSelectedIndex( 0 );
  }
}
