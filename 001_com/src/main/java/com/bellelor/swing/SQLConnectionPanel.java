/*
 * Adds three labeled text fields, for the JDBC driver class, the connection URL and the password,
 * to a PropertiesPanel and opens a database connection from the combined values.
 * initPropertiesPanel builds the field grid before the superclass setup. The TextFieldProperties
 * map, from property key to field, is what setValue and getValue use to send those three keys to
 * the fields while every other key goes to the superclass. connect reads getValue, loads the
 * driver class, checks the URL and hands the full property set to DriverManager, keeping the
 * Connection, and each failure is reported in a dialog. main shows the panel in a frame with
 * Connect, Load, Save and Save As buttons that share one FileManager.
 */
package com.bellelor.swing;

import com.nortedor.swing.CommandPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SQLConnectionPanel extends PropertiesPanel {
    /**
     * Holds one row per field; addLabeledTextFields builds it and then adds it to this panel as a
     * single full-width row.
     */
    JPanel labeledTextFieldPanel;
    /**
     * Maps each property key (driver, URL, password) to its text field; it is null until
     * initPropertiesPanel has run, so setValue and getValue need that call first.
     */
    protected Dictionary TextFieldProperties;
    /**
     * Shared by every instance: GridBagLayout copies the constraints object when a component is
     * added, so one object serves every label and one serves every field.
     */
    protected static Object labelConstraints;
    protected static Object textConstraints;

    static {
        // Runs at class load, before any instance can call addLabeledTextField, which reads both
        // constraint objects.
        initLabelConstraints();
        initTextFieldConstraints();
    }

    protected void initPropertiesPanel() {
        addLabeledTextFields();
        super.initPropertiesPanel();
    }

    protected void addLabeledTextFields() {
        labeledTextFieldPanel = new JPanel(new GridBagLayout(), true);

        // A fresh Hashtable on each call; its key order is not the insertion order, so the loops
        // in setValue and getValue visit the fields in no fixed order.
        TextFieldProperties = new Hashtable();
        addLabeledTextField(getDriverName(), new JTextField(), new JLabel("SQL Driver Name"));
        addLabeledTextField(getURLName(), new JTextField(), new JLabel("SQL URL"));
        // JPasswordField extends JTextField, so the map's casts to JTextField also cover it; its
        // value is stored under the plain key password.
        addLabeledTextField(getPasswordName(), new JPasswordField(), new JLabel("password"));

        GridBagConstraints gbc = new GridBagConstraints();
        // REMAINDER together with HORIZONTAL makes the whole field grid one row that spans this
        // panel's width.
        gbc.gridwidth = gbc.REMAINDER;
        gbc.fill = gbc.HORIZONTAL;
        gbc.anchor = gbc.NORTH;

        add(labeledTextFieldPanel, gbc);
    }


    /**
     * Each call adds one row: the label at its preferred size on the left, then the field, whose
     * REMAINDER width ends the row. Adding a key twice replaces the map entry but leaves both rows
     * on screen.
     */
    protected void addLabeledTextField(String propName, JTextField field, JLabel label) {
        // Links the label to the field for accessibility and mnemonic focus.
        label.setLabelFor(field);

        TextFieldProperties.put(propName, field);

        labeledTextFieldPanel.add(label, getLabelConstraints());
        labeledTextFieldPanel.add(field, getTextFieldConstraints());
    }

    Object getLabelConstraints() {
        return labelConstraints;
    }

    Object getTextFieldConstraints() {
        return textConstraints;
    }

    protected static void initLabelConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        labelConstraints = constraints;
        constraints.fill = constraints.NONE;
        constraints.anchor = constraints.WEST;
        LayoutGuide.setInsets(constraints.insets, false, false);
    }

    protected static void initTextFieldConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        textConstraints = constraints;
        constraints.fill = constraints.HORIZONTAL;
        // Only the field constraints carry weightx, so the field column takes all extra width
        // while the labels keep their size.
        constraints.weightx = 1.0;
        constraints.gridwidth = constraints.REMAINDER;
        constraints.anchor = constraints.NORTHWEST;
        LayoutGuide.setInsets(constraints.insets, false, true);
    }

    /**
     * Property keys for the three fields; they are static and not final, so a change affects every
     * panel.
     */
    protected static String DriverName = "SQLConnection.driver";

    public static String getDriverName() {
        return DriverName;
    }

    protected static String URLName = "SQLConnection.url";

    public static String getURLName() {
        return URLName;
    }

    /**
     * DriverManager.getConnection hands the connection Properties to the driver, which by JDBC
     * convention looks for the password under this key.
     */
    protected static String PasswordName = "password";

    public static String getPasswordName() {
        return PasswordName;
    }


    /**
     * Fills each field from the incoming properties and removes its key, so the superclass sees
     * only the rest; the caller's Properties object is changed. A missing key sets the field to
     * null text. Example: {SQLConnection.url=jdbc:x, user=a} puts jdbc:x in the URL field and null
     * in the other two, and passes {user=a} on.
     */
    public void setValue(Properties value) {
        // Set the values of any of the textFields, removing them from the incoming properties
        //   the remaining ones get passed through
        Enumeration skeys = TextFieldProperties.keys();
        while (skeys.hasMoreElements()) {
            String key = (String) skeys.nextElement();
            String sval = value.getProperty(key);
            JTextField field = (JTextField) TextFieldProperties.get(key);
            field.setText(sval);
            value.remove(key);
        }

        super.setValue(value);
    }

    /**
     * Starts from the superclass properties and lays the three field values over them. An empty
     * field gives an empty string rather than null, so its key is still put; the remove branch
     * runs only if getText returns null.
     */
    public Properties getValue() {

        // Get the current 'unadorned' properties
        Properties returns = super.getValue();

        // Retrive the values of the textFields putting them in/out of the result properties depending
        //   on wether or not they have values or are null
        Enumeration skeys = TextFieldProperties.keys();
        while (skeys.hasMoreElements()) {
            String key = (String) skeys.nextElement();
            JTextField field = (JTextField) TextFieldProperties.get(key);
            String value = field.getText();

            if (value == null) {
                returns.remove(key);
            } else {
                returns.put(key, value);
            }
        }

        return returns;
    }

    protected Connection connection;

    public Connection getConnection() {
        return connection;
    }

    /**
     * Returns true only after DriverManager has returned a connection, which replaces the stored
     * one. A blank driver name skips loading and leaves driver lookup to DriverManager. A null or
     * empty URL, a missing driver class or an SQLException shows a dialog and returns false, and
     * the stored connection stays unchanged.
     */
    public boolean connect() {
        Properties props = getValue();
        try {
            loadDriver(props.getProperty(getDriverName()));

            String url = props.getProperty(this.getURLName());
            if (url == null || url.length() == 0) {
                nullURLError();
                return false;
            }
            // The whole property set goes to the driver, including the driver and URL keys and any
            // keys held by the superclass.
            connection = DriverManager.getConnection(url, props);
            return true;
        } catch (SQLException sqle) {
            connectionError(sqle);
        } catch (ClassNotFoundException ex) {
            loadDriverError(ex);
        }
        return false;
    }

    protected void nullURLError() {
        JOptionPane.showMessageDialog(this, "URL Must be specified", "No URL Specified Error", JOptionPane.ERROR_MESSAGE);
    }

    protected void connectionError(SQLException sqle) {
        JOptionPane.showMessageDialog(this, sqle.getMessage(), "Database Connection Error", JOptionPane.ERROR_MESSAGE);
    }

    protected void loadDriverError(Exception ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(), "Driver Load Error", JOptionPane.ERROR_MESSAGE);
    }

    protected void loadDriver(String driverName) throws ClassNotFoundException {
        // Class.forName loads and initialises the class; JDBC drivers of this style register
        // themselves with DriverManager during that initialisation.
        if (driverName != null && driverName.length() > 0) Class.forName(driverName);
    }


    /**
     * Builds a standalone window; the first argument, when given, names a properties file that is
     * loaded into the panel before the window is shown.
     */
    public static void main(String[] args) {

        final FileManager manager = new FileManager();

        final SQLConnectionPanel tableView = new SQLConnectionPanel();
        final JFrame frame = new JFrame("SQL Connector");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        JPanel contents = LayoutGuide.createContentPane(new BorderLayout(), true);
        frame.setContentPane(contents);

        contents.add(tableView, BorderLayout.CENTER);

        CommandPanel commandPanel = new CommandPanel();
        Container buttonsPanel = commandPanel.getButtonsContainer();
        contents.add(commandPanel, BorderLayout.SOUTH);

        JButton connectButton = new JButton("Connect");
        buttonsPanel.add(connectButton);
        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Success is only printed to standard error; connect has already shown any failure
                // as a dialog.
                if (tableView.connect()) System.err.println("Connected");
            }
        });

        JButton loadButton = new JButton("Load");
        buttonsPanel.add(loadButton);
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                manager.attemptLoad(frame, "Load Properties", tableView, true);
            }
        });

        JButton saveButton = new JButton("Save");
        buttonsPanel.add(saveButton);
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tableView.attemptSave(manager, "Save Properties", false);
            }
        });

        // The variable is reused; each button keeps its own listener, and the two differ only in
        // the last flag passed to attemptSave.
        saveButton = new JButton("Save As");
        buttonsPanel.add(saveButton);
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tableView.attemptSave(manager, "Save Properties", true);
            }
        });

        if (args.length > 0) {
            manager.setFileName(args[0]);
            manager.attemptLoad(frame, "Load Properties", tableView, false);
        }

        frame.pack();
        frame.setVisible(true);
    }

} // eof SQLConnectionPanel
