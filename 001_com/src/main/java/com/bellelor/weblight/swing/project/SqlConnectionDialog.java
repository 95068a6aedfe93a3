package com.bellelor.weblight.swing.project;

import com.bellelor.log.Factory;
import com.bellelor.sql.DatabaseType;
import com.bellelor.sql.DriverProxy;
import com.bellelor.swing.MessagePane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;

/**
 * A dialog to host a {@link com.bellelor.weblight.swing.project.SqlConnectionPanel SqlConnectionPanel}.
 */
public class SqlConnectionDialog extends JDialog
{
    private static Log LOG = Factory.getJCLog(SqlConnectionDialog.class);

	/** The title used when none is specified. */
	private static final String DEFAULT_TITLE = "Configure Database Connection";

	/**
	 * Creates a <code>SqlConnectionDialog</code> with the specified owner <code>Dialog</code>.
	 *
	 * @param parent the owning <code>Dialog</code>
	 * @param title the dialog title
	 * @param modal true if the dialog should be modal
	 */
	public SqlConnectionDialog(Dialog parent, String title,  boolean modal)
	{
		super(parent, title, modal);
		initComponents();
	}

	/**
	 * Creates a <code>SqlConnectionDialog</code> with the specified owner <code>Frame</code>.
	 *
	 * @param parent the owning <code>Frame</code>
	 * @param title the dialog title
	 * @param modal true if the dialog should be modal
	 */
	public SqlConnectionDialog(Frame parent, String title,  boolean modal)
	{
		super(parent, title, modal);
		initComponents();
	}

	/**
	 * Creates a <code>SqlConnectionDialog</code> with the specified owner <code>Frame</code>.
	 *
	 * @param parent the owning <code>Frame</code>
	 * @param modal true if the dialog should be modal
	 */
	public SqlConnectionDialog(Frame parent, boolean modal)
	{
		this(parent, DEFAULT_TITLE, modal);
	}

	/**
	 * Creates a <code>SqlConnectionDialog</code> owned by the window of the specified <code>Component</code>.
	 *
	 * @param component optional parent <code>Component</code> for modal <code>Dialog</code>
	 *  (only if not <code>null</code>)
	 * @param title the dialog title
	 * @param modal true if the dialog should be modal
	 */
	public static SqlConnectionDialog createDialog(Component component, String title,  boolean modal)
	{
		// With no component, no window ancestor, or an ancestor that is neither a Frame nor a
		// Dialog, the dialog gets no owner.
		if (component != null)
		{
			Window w = SwingUtilities.getWindowAncestor(component);
			if (w instanceof Frame)
				return new SqlConnectionDialog((Frame)w, title, modal);
			else if (w instanceof Dialog)
				return new SqlConnectionDialog((Dialog)w, title, modal);
		}
		// The cast picks the Frame constructor, because a bare null would match both owner types.
		return new SqlConnectionDialog((Frame)null, title, modal);
	}


	private void initComponents()//GEN-BEGIN:initComponents
	{
		sqlConnectionPanel = new SqlConnectionPanel();
		commandPanel = new JPanel();
		commandButtons = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		setTitle(DEFAULT_TITLE);
		addWindowListener(new WindowAdapter()
		{
			/* Handle the window closing event. */
			public void windowClosing(WindowEvent evt)
			{
				closeDialog(evt);
			}
		});

		// The bottom inset is 0 because the command panel below adds its own 12 pixel top inset.
		sqlConnectionPanel.setBorder(new EmptyBorder(new Insets(12, 12, 0, 12)));
		// A null size makes Swing work out the minimum and maximum sizes from the layout.
		sqlConnectionPanel.setMinimumSize(null);
		// The style value 0 is Font.PLAIN.
		sqlConnectionPanel.setFont(new Font("Dialog", 0, 11));
		sqlConnectionPanel.setMaximumSize(null);
		getContentPane().add(sqlConnectionPanel, BorderLayout.CENTER);

		commandPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

		commandPanel.setBorder(new EmptyBorder(new Insets(12, 12, 12, 12)));
		commandPanel.add(Box.createHorizontalGlue());

		// One row with any number of columns gives equal-width buttons spaced 12 pixels apart.
		commandButtons.setLayout(new GridLayout(1, 0, 12, 0));

		okButton.setToolTipText("Connect to database.");
		okButton.setText("Connect");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				okButtonActionPerformed(evt);
			}
		});

		commandButtons.add(okButton);

		cancelButton.setToolTipText("Activate if you do not wish to create a project.");
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});

		commandButtons.add(cancelButton);

		commandPanel.add(commandButtons);

		getContentPane().add(commandPanel, BorderLayout.SOUTH);

		pack();
	}//GEN-END:initComponents


	/* Handle the cancel button action. */
	private void cancelButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
	{
		// Cancel only hides the dialog, so it can be shown again after start(), and complete keeps
		// its last value.
		setVisible(false);
	}//GEN-LAST:event_cancelButtonActionPerformed

	/**
	 * Specify the enumeration of possible database types.
	 *
	 @param types - an array of {@link com.bellelor.sql.DatabaseType DatabaseType} to
	 * appear in the combo-box
	 */
	public void setDatabaseTypes(DatabaseType[] types)
	{
		sqlConnectionPanel.setDatabaseTypes(types);
	}

	/**
	 * This flag is true only after Connect found a valid connection, so a caller checks it once a
	 * modal show returns.
	 */
	private boolean complete = false;
	/** Initializes the <code>SqlConnectionDialog</code> for display. */
	public void start()
	{
		// Clear the flag from any earlier use and re-pack so the panel's current contents fit.
		complete = false;
		pack();
	}

	public boolean isComplete()
	{
		return complete;
	}

	/** Returns the database type specified by the user. */
	private DatabaseType getSelectedDatabaseType()
	{
		return sqlConnectionPanel.getSelectedDatabaseType();
	}

	/** Returns the driver class name specified by the user. */
	public String getDriverClassName()
	{
		// When a registered driver accepts the URL, that driver's class is reported. Otherwise the
		// selected database type's driver class is used, and null is returned when neither exists.
		Driver driver = getDriver();
		if (driver != null)
		{
			try
			{
				// A DriverProxy is unwrapped so the wrapped driver's class is reported. Any other
				// driver type throws ClassCastException and reports its own class.
				DriverProxy dd = (DriverProxy)driver;
				return dd.getDriver().getClass().getName();
			}
			catch (ClassCastException cce)
			{
				return driver.getClass().getName();
			}
		}
		else
		{
			DatabaseType dt = getSelectedDatabaseType();
			if (dt != null)
				return dt.getDriverClassName();
		}
		return null;
	}

	/** Returns the URL specified by the user. */
	public String getURL()
	{
		if (sqlConnectionPanel != null)
			return sqlConnectionPanel.getURL();
		return null;
	}
	public void setURL(String url)
	{
		sqlConnectionPanel.setURL(url);
	}

	/** Returns the Driver according to the user-specified URL. */
	protected Driver getDriver()
	{
		String url = getURL();
		try
		{
			// DriverManager throws SQLException when no registered driver accepts the URL. That
			// case is logged and returns null.
			return url != null ? DriverManager.getDriver(url) : null;
		} catch (SQLException sqle)
		{
			LOG.warn("getDriver()", sqle);
			return null;
		}
	}

	public Properties getConnectionProperties()
	{
		// With no panel, callers get an empty Properties rather than null.
		if (sqlConnectionPanel == null)
			return new Properties();

		Properties returns = sqlConnectionPanel.getProperties();
		return returns;
	}
	public void setConnectionProperties(Properties connectionProperties)
	{
		sqlConnectionPanel.setConnectionProperties(connectionProperties);
	}

	/* Handle the OK button action. */
	private void okButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
	{
		// The dialog stays open until the panel reports a valid connection.
		complete = isConnectionValid();
		if (complete)
			setVisible(false);
	}//GEN-LAST:event_okButtonActionPerformed


	public boolean isConnectionValid()
	{
		return (sqlConnectionPanel != null) && sqlConnectionPanel.isConnectionValid();
	}

	public Connection getConnection()
	{
		return sqlConnectionPanel != null
			? sqlConnectionPanel.getConnection()
			: null;
	}


	public void reset()
	{
		// Clears the panel's connection by passing it null.
		if (sqlConnectionPanel != null)
			sqlConnectionPanel.setConnection(null);
	}


	private String errorMessage = "A problem occurred.\nPlease report this at <http://www.vendor.example/Support/>.";
	private String errorTitle = "Error";
	protected void error(String message, String title)
	{
		error(message, title, null);
	}
	protected void error(String message, String title, Throwable throwable, String info)
	{
		// A null part shows as "null" in this log line.
		LOG.debug("error " + title + " - " + message + " (" + info + ")");
		// A null message is replaced by the default error text.
		if (message == null)
			message = errorMessage;
		// The detail lines hold the throwable's localized message, then info, in that order. Null
		// values are skipped, so the array may be empty.
		ArrayList infoList = new ArrayList(2);
		if (throwable != null)
		{
			String text = throwable.getLocalizedMessage();
			if (text != null)
				infoList.add(text);
		}
		if (info != null)
			infoList.add(info);

		JComponent panel = MessagePane.createMessagePane(message, (String[])infoList.toArray(new String[infoList.size()]));
		JOptionPane.showMessageDialog(this, panel, title, JOptionPane.ERROR_MESSAGE);
	}
	protected void error(String message, String title, String info)
	{
		error(message, title, null, info);
	}

	/** Closes the dialog. */
	private void closeDialog(WindowEvent evt)//GEN-FIRST:event_closeDialog
	{
		setVisible(false);
		// Closing the window releases the dialog's resources, unlike Cancel, which only hides it.
		dispose();
	}//GEN-LAST:event_closeDialog


	/** Displays the dialog from the command line. */
	public static void main(String args[])
	{
		new SqlConnectionDialog(new JFrame(), true).show();
	}

	private JPanel commandButtons;
	private JButton okButton;
	private JButton cancelButton;
	private SqlConnectionPanel sqlConnectionPanel;
	private JPanel commandPanel;
}
