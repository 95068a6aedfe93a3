/*
 * Builds a Swing form for JDBC connection settings: a sorted list of database types, a URL field,
 * username and password fields with "Save" checkboxes, and a panel for extra driver properties.
 * Picking a type replaces the URL with that type's sample URL. The "Get Properties" button runs
 * updatePropertiesForURL, which goes through getDriver (and, if no driver answers the URL,
 * registerDriver and installADriver) and then feeds the driver's property info back through
 * setDriverProperties. setConnectionProperties and getProperties convert between a Properties
 * object and the widgets, storing the type description and the save choices through ProjectManager
 * helpers. Every failure is reported to the user in a modal dialog through the error overloads.
 */
package com.bellelor.weblight.swing.project;

import com.bellelor.log.Factory;
import com.bellelor.sql.ConnectionFactory;
import com.bellelor.sql.DatabaseType;
import com.bellelor.swing.MessagePane;
import com.bellelor.swing.PropertiesPanel;
import com.bellelor.weblight.ProjectManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;

import org.apache.commons.logging.Log;

/**
 * State is split between the widgets, the description-to-type map behind the list, and the last
 * connection opened by isConnectionValid. Call setDatabaseTypes or addDatabaseTypes before
 * setConnectionProperties, or a stored type description has no list entry to select.
 */
public class SqlConnectionPanel extends JPanel {

    private static final Log LOG = Factory.getJCLog(SqlConnectionPanel.class);

    private JTextField urlTextField;
    private JTextField usernameTextField;
    private JList typeList;
    private PropertiesPanel propertiesPanel1;
    private JCheckBox saveUsernameCheckbox;
    private JLabel usernameLabel;
    private JCheckBox savePasswordCheckBox;
    private JButton checkPropertiesButton;
    private JPasswordField passwordTextField;
    private JLabel passwordLabel;
    private JScrollPane typeListPane;

    /**
     * Standard JDBC connection property keys. They are pulled out of the generic properties panel
     * and mapped to the dedicated username and password widgets instead.
     */
    private static final String EXCLUDE_USERNAME_PROPERTY = "user";
    private static final String EXCLUDE_PASSWORD_PROPERTY = "password";

    /**
     * This is the default constructor
     */
    public SqlConnectionPanel() {
        super();
        initComponents();
    }

    /**
     * Lays out a GridBagLayout in rows: type label and list, URL field with the "Get Properties"
     * button, username and password rows each ending in a "Save" box, and finally the properties
     * panel filling the rest. A constraint of gridwidth REMAINDER ends each row.
     */
    private void initComponents() {

        JLabel typeLabel = new JLabel();
        typeListPane = new JScrollPane();
        typeList = new JList();
        JLabel urlLabel = new JLabel();
        urlTextField = new JTextField();
        checkPropertiesButton = new JButton();
        usernameLabel = new JLabel();
        usernameTextField = new JTextField();
        saveUsernameCheckbox = new JCheckBox();
        passwordLabel = new JLabel();
        passwordTextField = new JPasswordField();
        savePasswordCheckBox = new JCheckBox();
        propertiesPanel1 = new PropertiesPanel();

        setLayout(new GridBagLayout());

        typeLabel.setText("Database Type");
        typeLabel
                .setToolTipText("Select Database Type");
        typeLabel.setLabelFor(typeListPane);

        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(typeLabel, gridBagConstraints);

        typeList
                .setToolTipText("Select Database Type");
        // typeModel is an instance field with an initializer, so it already exists when the
        // constructor calls this method.
        typeList.setModel(typeModel);
        typeList.setPreferredSize(null);
        // The prototype value fixes the list cell width from a 24-character string, so the width
        // does not depend on the longest description.
        typeList.setPrototypeCellValue("MMMMMMMMMMMMMMMMMMMMMMMM");
        typeList.setVisibleRowCount(5);
        typeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each selection change overwrites the URL field with the sample URL of the new type,
        // including selection changes made from code.
        typeList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

            public void valueChanged(ListSelectionEvent evt) {
                typeListValueChanged(evt);
            }

        });

        typeListPane.setViewportView(typeList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 6, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.weighty = 1.0d;
        add(typeListPane, gridBagConstraints);

        urlLabel.setText("Database URL");
        urlLabel.setToolTipText("URL of Database");
        urlLabel.setLabelFor(urlTextField);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(urlLabel, gridBagConstraints);

        urlTextField.setToolTipText("Enter location of database");
        urlTextField.setColumns(24);
        urlTextField.setMaximumSize(new Dimension(384, 22));
        urlTextField.setMinimumSize(new Dimension(384, 22));

        gridBagConstraints = new GridBagConstraints();
        // RELATIVE makes the URL field take the cells up to the last one in the row, leaving that
        // last cell for the button.
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0d;
        add(urlTextField, gridBagConstraints);

        checkPropertiesButton
                .setToolTipText("Get properties used to connect to database.");
        checkPropertiesButton.setText("Get Properties");
        checkPropertiesButton
                .addActionListener(new java.awt.event.ActionListener() {

                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        checkPropertiesButtonActionPerformed(evt);
                    }

                });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        add(checkPropertiesButton, gridBagConstraints);

        usernameLabel.setText("Username");
        usernameLabel
                .setToolTipText("Enter username used to connect to database");
        usernameLabel.setLabelFor(usernameTextField);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(usernameLabel, gridBagConstraints);

        usernameTextField
                .setToolTipText("Enter identity used to connect to database.");
        usernameTextField.setColumns(32);
        usernameTextField.setMaximumSize(new Dimension(384, 22));
        usernameTextField.setMinimumSize(new Dimension(384, 22));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0d;
        add(usernameTextField, gridBagConstraints);

        saveUsernameCheckbox
                .setToolTipText("Indicates if Username should be saved");
        saveUsernameCheckbox.setText("Save");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(saveUsernameCheckbox, gridBagConstraints);

        passwordLabel.setText("Password");
        passwordLabel
                .setToolTipText("Enter password used to connect to database");
        passwordLabel.setLabelFor(passwordTextField);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(passwordLabel, gridBagConstraints);

        passwordTextField
                .setToolTipText("Enter password used to connect to database.");
        passwordTextField.setColumns(32);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0d;
        add(passwordTextField, gridBagConstraints);

        savePasswordCheckBox
                .setToolTipText("Indicates if password should be saved.");
        savePasswordCheckBox.setText("Save");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(savePasswordCheckBox, gridBagConstraints);

        propertiesPanel1.setBorder(new CompoundBorder(new TitledBorder(
                "Properties"), new EmptyBorder(new Insets(0, 0, 12, 12))));
        propertiesPanel1
                .setToolTipText("Specify additional properties used to connect to database.");
        propertiesPanel1.setFont(new Font("Dialog", 0, 11));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // REMAINDER in both directions puts the panel in the last row and column, and the weights
        // of 1.0 give it the extra space when the panel grows.
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.weighty = 1.0d;
        add(propertiesPanel1, gridBagConstraints);

    }

    private void checkPropertiesButtonActionPerformed(
            java.awt.event.ActionEvent evt) {
            updatePropertiesForURL();
    }

    private void typeListValueChanged(ListSelectionEvent evt) {
        updateUrl(); 
    }

    /**
     * With no type selected the URL field is cleared, not left as it was.
     */
    protected void updateUrl() {
        DatabaseType dbType = getSelectedDatabaseType();
        if (dbType == null) {
            urlTextField.setText("");
        } else {
            urlTextField.setText(dbType.getSampleUrl());
        }
    }

    public void setURL(String jdbcUrl) {
        urlTextField.setText(jdbcUrl);
    }

    /**
     * Splits the property info reported by a driver. Entries named "user" or "password" only add a
     * "*" to the matching label, and every other entry goes to addDriverProperty. A label is
     * starred whenever the driver lists the name, whatever that entry's required flag says. Null
     * entries are skipped. A null array, or one without those names, resets both labels to their
     * plain text. Entries already in the properties panel are not removed first, so results from
     * an earlier call add to what is there.
     */
    public void setDriverProperties(DriverPropertyInfo[] driverProperties) {
        LOG.debug("setDriverProperties");
        boolean isUsernameEnabled = false;
        boolean isPasswordEnabled = false;

        if (driverProperties != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("setDriverProperties(DriverPropertyInfo["
                        + driverProperties.length + "]");
            }
            for (int propertyIndex = 0; propertyIndex < driverProperties.length; propertyIndex++) {
                DriverPropertyInfo info = driverProperties[propertyIndex];
                if (info != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("DriverPropertyInfo[" + propertyIndex + "]="
                                + info.name);
                    }
                    if (EXCLUDE_USERNAME_PROPERTY.equals(info.name)) {
                        isUsernameEnabled = true;
                    } else if (EXCLUDE_PASSWORD_PROPERTY.equals(info.name)) {
                        isPasswordEnabled = true;
                    } else {
                        addDriverProperty(info);
                    }
                }
            }
        }
        requirePassword(isPasswordEnabled);
        requireUsername(isUsernameEnabled);
    }

    /**
     * Loads the widgets from stored connection properties. The input is copied first, so removing
     * the username, password and extension keys never changes the caller's object. A missing
     * username or password clears its field.
     */
    public void setConnectionProperties(Properties connectionProperties) {
        Properties otherProperties = new Properties();
        if (connectionProperties != null) {
            otherProperties.putAll(connectionProperties);
        }

        Object userName = otherProperties.remove(EXCLUDE_USERNAME_PROPERTY);
        if (userName != null) {
            setUsername(userName.toString());
        } else {
            setUsername(null);
        }

        Object passwordObject = otherProperties
                .remove(EXCLUDE_PASSWORD_PROPERTY);
        if (passwordObject != null) {
            setPassword(passwordObject.toString());
        } else {
            setPassword(null);
        }

        // The type description is read before removeExtensionProperties runs, because it is stored
        // as an extension property. Selecting it fires the list listener, which replaces the URL
        // text with the type's sample URL. Set the URL after this call.
        String typeDescription = ProjectManager.getExtensionProperty(
                otherProperties, DBTYPE_EXT);
        // With no stored description the current list selection is kept.
        if (typeDescription != null) {
            setSelectedDatabaseType(typeDescription);
        }

        // The save flags are read from the same copy and also before the extension properties are
        // removed. A key missing from the returned set leaves its checkbox ticked.
        Set excludes = ProjectManager.getDontSaveSet(otherProperties);
        saveUsernameCheckbox.setSelected(!excludes
                .contains(EXCLUDE_USERNAME_PROPERTY));
        savePasswordCheckBox.setSelected(!excludes
                .contains(EXCLUDE_PASSWORD_PROPERTY));
        
        ProjectManager.removeExtensionProperties(otherProperties);

        // Only the properties left after removing the credentials and extension keys reach the
        // general panel.
        propertiesPanel1.setValue(otherProperties);
    }

    /**
     * Selects by description string, because the list model holds descriptions and not
     * DatabaseType objects. A null description is ignored instead of clearing the selection.
     */
    public void setSelectedDatabaseType(String desc) {
        if (desc != null) {
            typeList.setSelectedValue(desc, true);
        }
    }

    public void setUsername(String text) {
        if (text == null) {
            usernameTextField.setText("");
        } else {
            usernameTextField.setText(text);
        }
    }

    /**
     * Trims surrounding whitespace. getProperties reads the field text directly and does not trim
     * it.
     */
    public String getUsername() {
        String returns = usernameTextField.getText();
        if (returns != null) {
            returns = returns.trim();
        }
        return returns;
    }

    public void setPassword(String password) {
        if (password != null) {
            passwordTextField.setText(password);
        } else {
            passwordTextField.setText("");
        }
    }

    protected void requirePassword(boolean isRequired) {
        String text = "Password";
        if (isRequired) {
            text = text + "*";
        }
        passwordLabel.setText(text);
    }

    protected void requireUsername(boolean isRequired) {
        String text = "Username";
        if (isRequired) {
            text = text + "*";
        }
        usernameLabel.setText(text);
    }

    /**
     * A required property is filled only when the panel has no value for it, so a value the user
     * typed survives a later "Get Properties". If the driver gives no default, the text "Required"
     * is used as a visible placeholder. An optional property is always written, even with a null
     * value. Entries with a null name are dropped.
     */
    protected void addDriverProperty(DriverPropertyInfo info) {
        if (info.name != null) {
            if (info.required) {
                if (propertiesPanel1.getProperty(info.name) == null) {
                    String value = "Required";
                    if (info.value != null) {
                        value = info.value;
                    }
                    propertiesPanel1.setProperty(info.name, value);
                }
            } else {
                propertiesPanel1.setProperty(info.name, info.value);
            }
        }
    }

    /**
     * Builds the Properties handed to drivers and to project storage. It starts from the panel's
     * valid entries and adds "user" and "password" only while their fields are enabled. An empty
     * field is stored as "", not left out.
     */
    public Properties getProperties() {
        Properties returns = propertiesPanel1.getValidProperties();
        if (usernameTextField.isEnabled()) {
            String name = usernameTextField.getText();
            if (name == null) {
                name = "";
            }
            returns.put(EXCLUDE_USERNAME_PROPERTY, name);
        }
        if (passwordTextField.isEnabled()) {
            // Builds the password as a String from the field's character array. An empty array is
            // stored as "".
            char[] passwordChars = passwordTextField.getPassword();
            if (passwordChars == null || passwordChars.length == 0) {
                returns.put(EXCLUDE_PASSWORD_PROPERTY, "");
            } else {
                returns.put(EXCLUDE_PASSWORD_PROPERTY, new String(
                        passwordChars));
            }
        }
        // The type description is stored under the DBTYPE_EXT extension key so
        // setConnectionProperties can select the type again later. Callers that pass these
        // properties to a driver remove the extension keys first, as openConnection does.
        DatabaseType dbType = getSelectedDatabaseType();
        if (dbType != null) {
            ProjectManager.setExtensionProperty(returns, DBTYPE_EXT, dbType
                    .getDescription());
        }
        // Each credential is marked to be saved or not saved according to its checkbox.
        // setConnectionProperties reads these marks back through ProjectManager.getDontSaveSet.
        if (saveUsernameCheckbox.isSelected()) {
            ProjectManager.doSave(returns, EXCLUDE_USERNAME_PROPERTY);
        } else {
            ProjectManager.dontSave(returns, EXCLUDE_USERNAME_PROPERTY);
        }
        if (savePasswordCheckBox.isSelected()) {
            ProjectManager.doSave(returns, EXCLUDE_PASSWORD_PROPERTY);
        } else {
            ProjectManager.dontSave(returns, EXCLUDE_PASSWORD_PROPERTY);
        }
        return returns;
    }

    /**
     * The extension key is the class name plus ".typeDescription", i.e.
     * "com.bellelor.weblight.swing.project.SqlConnectionPanel.typeDescription".
     */
    private static final String DBTYPE_EXT = SqlConnectionPanel.class.getName()
            + ".typeDescription";

    /**
     * Maps each description to its DatabaseType. Because it is a TreeMap, the list shows
     * descriptions in ascending string order, and a later type with the same description replaces
     * the earlier one.
     */
    private TreeMap databaseTypeMap = new TreeMap();

    private DefaultListModel typeModel = new DefaultListModel();

    /**
     * Merges into the existing map instead of replacing it. Null entries and types with a null
     * description are skipped, and the list model is rebuilt once at the end.
     */
    public void addDatabaseTypes(DatabaseType[] types) {
        if (types == null) {
            return;
        }
        for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
            DatabaseType type = types[typeIndex];
            if (type != null && type.getDescription() != null) {
                databaseTypeMap.put(type.getDescription(), type);
            }
        }
        refreshTypeModel();
    }

    /**
     * Rebuilds the list model from the map keys, so the list order always follows the map's sorted
     * order.
     */
    protected void refreshTypeModel() {
        typeModel.clear();
        if (databaseTypeMap != null) {
            int index = 0;
            for (Iterator names = databaseTypeMap.keySet().iterator(); names
                    .hasNext();) {
                String name = names.next().toString();
                typeModel.addElement(name);
            }
        }

    }

    /**
     * Replaces every known type. The map is cleared first, so passing null leaves the list empty.
     */
    public void setDatabaseTypes(DatabaseType[] types) {
        databaseTypeMap.clear();
        addDatabaseTypes(types);
    }

    /**
     * Returns the field text trimmed. An all-blank entry becomes "", which isURLValid treats as
     * missing.
     */
    public String getURL() {
        String returns = urlTextField.getText();
        if (returns == null) {
            return null;
        }
        return returns.trim();
    }

    /**
     * The selected list value is a description, so this is a map lookup. It is null when nothing
     * is selected.
     */
    public DatabaseType getSelectedDatabaseType() {
        Object selected = typeList.getSelectedValue();
        if (selected == null) {
            return null;
        }
        return (DatabaseType) databaseTypeMap.get(selected);
    }

    /**
     * Reports a missing URL and moves focus to where the user should act next. That is the type
     * list when no type is chosen, or the URL field when a type is chosen and its sample URL can
     * be quoted in the message.
     */
    protected boolean isURLValid() {
        String url = getURL();
        if (url == null || url.length() == 0) {
            DatabaseType dbType = getSelectedDatabaseType();
            if (dbType == null) {
                error(
 "You must set the Database URL",
                        "Database URL Required",
 "It is recommended that you select a Database Type. If you have installed the JDBC Driver that you want to connect to the database with, you can try to connect with out selecting a Database Type by setting the Database URL.");
                typeListPane.requestFocus();
            } else {
                error(
"You must set the Database URL",
                        "Database URL Required",
"The \""
                                + dbType.getDescription()
                                + "\" database connector expects the URL to be in the form of: \""
                                + dbType.getSampleUrl()
 + "\". Set the Database URL to continue.");
                urlTextField.requestFocus();
            }
            return false;
        }
        return true;
    }

    /**
     * DriverManager.getDriver throws SQLException when no registered driver accepts the URL. That
     * case is logged and returned as false.
     */
    protected boolean isDriverRegistered() {
        String url = getURL();
        Driver driver = null;
        try {
            driver = DriverManager.getDriver(url);
        } catch (SQLException sqle) {
            LOG.debug("isDriverRegisted()", sqle);
            driver = null;
        }
        return driver != null;
    }

    private Connection connection = null;

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Driver properties are taken from getProperties, but the extension keys are removed before
     * connecting, so only real connection properties reach ConnectionFactory. On SQLException the
     * user sees a dialog and null is returned.
     */
    protected Connection openConnection() {
        Connection connection = null;
        try {
            String url = getURL();
            if (LOG.isDebugEnabled()) {
                LOG.debug("openConnection url=" + url);
            }
            Properties props = getProperties();
            ProjectManager.removeExtensionProperties(props);
            connection = ConnectionFactory.getInstance().createConnection(url,
                    props);
            LOG.debug("Connection opened");
        } catch (SQLException sqle) {
            error("The database could not be opened.", "Cannot Open Database",
                    sqle, "Check the URL and other settings.");
        }
        return connection;
    }

    /**
     * Always returns false after showing the dialog. The while loops in installADriver and
     * registerDriver therefore give up on their first pass when no type is selected. The message
     * depends only on whether getURL returned null.
     */
    protected boolean requireDatabaseType() {
        String message;
        if (getURL() != null) {
            message = "No driver was found for the URL entered.";
        } else {
            message = "You have not selected the database type.";
        }
        error(message, "Database Type Required",
                "Select a database type and try again.");
        return false;
    }

    /**
     * Asks the user for a driver file for the selected type and adds it to ConnectionFactory's
     * class path under the type's driver class name. It returns true as soon as the file's URL is
     * added. This does not check that the class can load; registerDriver checks that on its next
     * attempt.
     */
    protected boolean installADriver() {
        InstallDriverPanel driverPanel = new InstallDriverPanel();
        DatabaseType dbType = getSelectedDatabaseType();
        while (dbType == null) {
            if (!requireDatabaseType()) {
                return false;
            }
            dbType = getSelectedDatabaseType();
        }

        String message = "The driver for the selected database type \""
                + dbType.getDescription()
                + "\" is not installed as an extension.";
        JComponent messageComp = MessagePane.createMessagePane(message);
        JPanel confirmMessage = new JPanel();
        confirmMessage.setLayout(new BoxLayout(confirmMessage, BoxLayout.Y_AXIS));
        confirmMessage.add(messageComp);
        confirmMessage.add(driverPanel);
        String title = "Driver Not Found";
        // The first dialog shows the explanation together with the file chooser panel. Repeat
        // prompts at the end of the loop show only the driver panel.
        int option = JOptionPane.showConfirmDialog(this, confirmMessage, title,
                JOptionPane.OK_CANCEL_OPTION);

        // keep asking for a driver file until one loads or the user cancels
        while (option == JOptionPane.OK_OPTION) {
            String fileName = driverPanel.getDriverFilename();
            // An empty file name does not leave the loop. After the error dialog the user is
            // prompted again.
            if (fileName == null || fileName.length() == 0) {
                error("You must specify the location of the database driver to install.",
                        "Database Driver Required");
            } else {
                try {
                    ConnectionFactory.getInstance().addDriverClassPath(
                            dbType.getDriverClassName(),
                            new File(fileName).toURL());
                    return true;
                } catch (MalformedURLException mue) {
                    error("The selected file could not be loaded.",
                            "Cannot Load File", mue,
                            "Please check your selection and try again.");
                }
            }

            option = JOptionPane.showConfirmDialog(this, driverPanel, title,
                    64);
        }
        return false;
    }

    /**
     * Returns a driver that accepts the current URL, or null after telling the user why not. It
     * first checks that the URL is present, then asks DriverManager. If that fails it falls back
     * to registerDriver. Because DriverManager.getDriver either returns a driver or throws, the
     * loop body finishes at most once: it either leaves with a driver or returns null.
     */
    protected Driver getDriver() {
        LOG.trace("getDriver");
        Driver driver = null;
        while (driver == null) {
            if (!isURLValid()) {
                return null;
            }
            String url = getURL();
            if (LOG.isTraceEnabled()) {
                LOG.trace("getDriver for " + url);
            }
            try {
                LOG.trace("getDriver DriverManager.getDriver");
                driver = DriverManager.getDriver(url);
            } catch (SQLException sqle) {
                LOG.debug("getDriver cannot get driver", sqle);
                driver = registerDriver();
                if (driver == null) {
                    return null;
                }
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("getDriver found " + driver);
        }

        // The URL is read again for the acceptsURL check. A null URL is turned into "" here.
        String url = getURL();
        if (url == null) {
            url = "";
        }

        try {
            // A driver loaded through registerDriver was chosen by database type and not by URL,
            // so this check catches a URL in the wrong form for that type.
            if (!driver.acceptsURL(url)) {
                DatabaseType dbType = getSelectedDatabaseType();
                if (dbType != null) {
                    error("The \""
                            + dbType.getDescription()
                            + "\" connector does not recogize the URL \""
                            + url + "\".", "Unrecognized URL",
"Please check that the URL is in the form of: \""
                                    + dbType.getSampleUrl());
                } else {
                    error(
"The URL given + \"" + url + "\" is not recognized.",
                            "Unrecognized URL", "Please check the URL");
                }
                return null;
            }

            return driver;

        } catch (SQLException sqle) {
            error("Properties for the database at \"" + url
                    + "\" could not be checked.",
 "Cannot Check Database Properties", sqle, "Check the Database URL.");
            return null;
        }
    }

    /**
     * Asks the driver what properties it supports for the current URL, passing the properties
     * already entered. It then applies the answer through setDriverProperties, which stars the
     * credential labels and adds or updates entries in the panel. It returns false when no usable
     * driver was found or getPropertyInfo failed.
     */
    protected boolean updatePropertiesForURL() {
        LOG.trace("updatePropertiesForURL");
        Driver driver = getDriver();
        if (driver == null) {
            return false;
        }

        String url = getURL();

        LOG.trace("updatePropertiesForURL got driver");

        try {
            Properties props = getProperties();
            LOG.trace("updatePropertiesForURL getting driver property info");
            DriverPropertyInfo[] propertyInfo = driver.getPropertyInfo(url,
                    props);
            LOG.trace("updatePropertiesForURL got driver property info");
            setDriverProperties(propertyInfo);
            return true;

        } catch (SQLException sqle) {
            error("Properties for the database at \"" + url
                    + "\" could not be checked.",
 "Cannot Check Database Properties", sqle, "Check the Database URL.");
            return false;
        }

    }

    /**
     * Succeeds only if a connection actually opens. The result of openConnection is stored in the
     * connection field that getConnection returns, replacing any earlier reference, including with
     * null on failure.
     */
    protected boolean isConnectionValid() {
        LOG.trace("isConnectionValid");
        Driver driver = getDriver();
        if (driver == null) {
            return false;
        }

        LOG.trace("isConnectionValid got driver");

        String url = getURL();

        Properties props = getProperties();
        LOG.trace("isConnectionValid getting driver property info");

        connection = openConnection();
        if (connection != null) {
            return true;
        }
        return false;
    }

    /**
     * Loads the selected type's driver class through ConnectionFactory and keeps retrying until it
     * gets one or the user gives up. Each class-not-found result offers to install a driver file.
     * It returns null when no type is selected or the install dialog is cancelled.
     */
    protected Driver registerDriver() {
        DatabaseType dbType = getSelectedDatabaseType();
        Driver returns = null;
        while (dbType == null) {
            if (!requireDatabaseType()) {
                return returns;
            }
            dbType = getSelectedDatabaseType();
        }

        boolean isRegistered = false;
        boolean isADriverInstalled = false;

        while (returns == null) {
            try {
                returns = ConnectionFactory.getInstance().getDriver(dbType.getDriverClassName());
            } catch (SQLException sqle) {
                if (ConnectionFactory.isClassNotFound(sqle)) {
                    LOG.debug(dbType.getDriverClassName() + " not found", sqle);
                    // A second class-not-found after a successful install means the chosen file
                    // lacked the driver class. The user is told so and offered the install dialog
                    // again.
                    if (isADriverInstalled) {
                        error("The selected file did not contain the expected driver.",
 "Driver Not Found", "Please check your selection and try again.");
                    }
                    isADriverInstalled = installADriver();
                    if (!isADriverInstalled) {
                        return returns;
                    }
                } else if (ConnectionFactory.isBadDriver(sqle)) {
                    LOG.error("Cannot create driver", sqle);
                    error("The driver could not be created.",
 "Cannot Create Driver", "Please report this problem.");
                } else {
                    String message = "The database driver could not be registered.";
                    String title = "Cannot Register Driver";
                    error(
 message, title, sqle,
                            "Please make sure that your driver installation is correct.");
                }
            }
        }
        return returns;
    }

    private String errorTitle = "Error";

    /**
     * Shorthand for an error with no extra information or exception. It passes through the
     * three-argument overload, which passes a null throwable on to the main overload.
     */
    protected void error(String message, String title) {
        error(message, title, null);
    }

    /**
     * Fallback dialog text used when error receives a null message.
     */
    private String errorMessage = "A problem occurred.\nPlease report this at <http://www.support.example/Support/>.";

    /**
     * Logs the error at debug level, then shows a modal error dialog. The dialog body has the
     * message followed by up to two detail lines: the exception's localized message when there is
     * one, then the info text when it is not null.
     */
    protected void error(String message, String title, Throwable throwable,
            String info) {
        LOG.debug("error " + title + " - " + message + " (" + info + ")");

        if (message == null) {
            message = errorMessage;
        }
        ArrayList infoList = new ArrayList(2);
        if (throwable != null) {
            String text = throwable.getLocalizedMessage();
            if (text != null) {
                infoList.add(text);
            }

        }
        if (info != null) {
            infoList.add(info);
        }
        JComponent panel = MessagePane.createMessagePane(message,
                (String[]) infoList.toArray(new String[infoList.size()]));
        JOptionPane.showMessageDialog(this, panel, title,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Passes no exception, so the only detail line shown is info, when it is not null.
     */
    protected void error(String message, String title, String info) {
        error(message, title, null, info);
    }
}
