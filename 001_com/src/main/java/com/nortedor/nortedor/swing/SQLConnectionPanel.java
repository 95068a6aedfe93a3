/*
 * Edits a set of properties as a table, pulling the driver class name, JDBC URL and password out
 * into three labelled text fields above it, and opens a JDBC connection from them. setValue moves
 * those keys from the given Properties into the fields and hands the rest to the table; getValue
 * merges the field texts back in, so connect works from a single Properties object. connect loads
 * the driver, checks the URL and passes all properties to DriverManager; each failure is shown as
 * an error dialog and makes it return false.
 */
package com.nortedor.nortedor.swing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SQLConnectionPanel extends PropertiesEditor {
    protected static String DriverName = "SQLConnection.driver";
    public static String getDriverName() {return DriverName;}
    protected static String URLName = "SQLConnection.url";
    public static String getURLName() {return URLName;}
    protected static String PasswordName = "password";
    public static  String getPasswordName(){ return PasswordName;}

    /**
     * Maps property name to its text field; it is created in addPropertiesTable, which must have
     * run before setValue or getValue.
     */
    Dictionary TextFieldProperties;
    protected Container labels;
    protected Container inputs;
    protected Connection connection;
    
	/**
	 * Overridden to move the text field properties into their fields
	 * before passing the remaining properties on.
	 */
	
	public void setValue(Properties value) {
        Enumeration skeys = TextFieldProperties.keys();
        while (skeys.hasMoreElements()) {
            String key = (String)skeys.nextElement();
            // A key absent from value leaves its field empty, since setText with null deletes the
            // old text.
            String sval = value.getProperty(key);
            JTextField field = (JTextField)TextFieldProperties.get(key);
            field.setText(sval);
            // This changes the caller's Properties, so these keys appear only in their fields and
            // not again in the table.
            value.remove(key);
        }
		super.setValue(value);
	}
	
	/**
	 * labels and inputs are parallel vertical boxes, so a label and its field line up only because
	 * they are added as a pair.
	 */
	protected void addLabeledTextField(String propName, JTextField field, JLabel label) {
		label.setLabelFor(field);
		labels.add(label);
        TextFieldProperties.put(propName, field);
		inputs.add(field);
	}
    
    /**
     * Places the table in the centre and the three labelled fields in a row above it.
     */
    protected void addPropertiesTable() {
        JPanel propertiesPanel = this;
        table = createTable();
        JComponent toAdd = decoratePropertiesTable(table);
        propertiesPanel.add(toAdd, BorderLayout.CENTER);
        Box specialProps = Box.createHorizontalBox();
        labels = Box.createVerticalBox();
        inputs = Box.createVerticalBox();
        TextFieldProperties = new Hashtable();
        addLabeledTextField(getDriverName(), new JTextField(), new JLabel("SQL Driver Name"));
        addLabeledTextField(getURLName(), new JTextField(), new JLabel("SQL URL"));
        addLabeledTextField(getPasswordName(), new JPasswordField(), new JLabel("password"));
		specialProps.add(labels);
        specialProps.add(inputs);
        propertiesPanel.add(specialProps, BorderLayout.NORTH);
    }

	/**
	 * Puts Connect ahead of the inherited buttons.
	 */
	protected void addButtons() {
		addActionComponent(createConnectButton());
		super.addButtons();
	}
	
	protected JComponent createConnectButton() {
		JButton returns = new JButton("Connect");
		returns.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		});
		return returns;
	}
	
    public Connection getConnection() {return connection;}

    /**
     * Returns true only when a connection opened; a new success replaces the connection field.
     */
    public boolean connect() {
        Properties props = getValue();
		try {
            loadDriver(props.getProperty(getDriverName()));
			String url = props.getProperty(getURLName());
			if (url == null || url.length() == 0) {
				nullURLError();
			} else {
				// Every property, the password and the driver and URL keys included, goes to the
				// driver as connection info.
				connection = DriverManager.getConnection(url, props);
				return true;
			}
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

	/**
	 * A null or empty name skips loading and leaves connecting to a driver already registered.
	 */
	protected void loadDriver(String driverName) throws ClassNotFoundException {
		if (driverName != null && driverName.length() > 0)
			Class.forName(driverName);
	}

	/**
	 * A field's text overrides any table value with the same key; an empty field stores an empty
	 * string, which connect treats as a missing URL.
	 */
	public Properties getValue() {
        Properties returns = super.getValue();
        Enumeration skeys = TextFieldProperties.keys();
        while (skeys.hasMoreElements()) {
            String key = (String)skeys.nextElement();
            JTextField field = (JTextField)TextFieldProperties.get(key);
            String value = field.getText();
            if (value == null) 
                returns.remove(key);
            else
                returns.put(key, value);
        }
        return returns;
	}
	
	/**
	 * Reads properties from the file named by args[0], or uses the system properties when none is
	 * given; a load failure is printed and the panel opens with whatever was read.
	 */
	public static void main(String[] args) {
		Properties dbProps = new Properties();
		if (args.length > 0) {
			try {
              String path = args[0];
	          FileInputStream in = new FileInputStream(path);
              dbProps.load(in);
              in.close();
		    } catch (Exception ex) {
				ex.printStackTrace(); 
			} 
		} else 
			dbProps = System.getProperties();
		

		SQLConnectionPanel tableView = new SQLConnectionPanel();
		tableView.setValue(dbProps);
		tableView.setFileName("z:\\petest.properties");
		
		// Create a container for artifact to display in.
		JFrame frame = new JFrame ("SQLConnectionPanel");    
		// Add table view to frame.
		frame.getContentPane().add (tableView);
		// WindowListener to enable frame to close normally.
		frame.addWindowListener(
			new WindowAdapter() {
				public void windowClosing (WindowEvent e) {
					System.exit (0);
				}
			}
		);
		frame.pack();       // Resize non-variable frame dimensions.
		frame.setVisible (true);    // Show the container.
	}
}
