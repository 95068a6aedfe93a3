package com.nortedor.swing;

import com.bellelor.swing.LayoutGuide;
import com.bellelor.swing.text.SelectAllFocusListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.PasswordAuthentication;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** A simple password Entry Panel/Dialog
 * @see PasswordAuthentication
 * @see JOptionPane
 * @see CommandPanel
 */
public class PasswordPanel
extends JPanel
{
	/** Construct this component/panel
	 * @see JOptionPane
	 * @see LayoutGuide#createContentPane(LayoutManager, boolean)
	 */
	public PasswordPanel()
	{
		// GridBagLayout places each child by its constraints, in the order children are added. The
		// second argument turns on double buffering for the panel.
		super(new GridBagLayout(), true);

		// Instance field initializers have already run at this point, so the fields and the focus
		// listener exist. An override in a subclass runs before that subclass's own fields are
		// initialized, so it must not rely on them.
		this.initPasswordPanel();
	}

	/**
	 * Overridden to pass request down to <code>usernameField</code>
	 * @see JPanel#requestFocusInWindow()
	 * @see #usernameField
	 */
	public boolean requestFocusInWindow()
	{
		// Focus requested for the panel goes to the user name field. The result is that field's
		// result, so false means the field could not take focus.
		return this.usernameField.requestFocusInWindow();
	}

	/** Internal initialization API
	 * <p>May be overridden to touch up various components</p>
	 * @see #addPrompt()
	 * @see #addLabeledTextFields()
	 * @see #addFocusListener(FocusListener)
	 * @see SelectAllFocusListener
	 * @see #usernameField
	 * @see #passwordField
	 */
	protected void initPasswordPanel()
	{
		// The prompt must be added first. Its constraints end the row, so it sits alone above the
		// label and field rows, which follow in the order they are added.
		this.addPrompt();
		this.addLabeledTextFields();

		// Adding selecting text when one of it's fields get focus
		this.usernameField.addFocusListener(this.selectAllFocusListener);
		this.passwordField.addFocusListener(this.selectAllFocusListener);
	}

	/** The user name text field
	 * @see #setUsername(String)
	 * @see #getUsername()
	 */
	JTextField usernameField = new JTextField();

	public void setUsername(String username)
	{
		this.usernameField.setText(username);
	}

	public String getUsername()
	{
		return this.usernameField.getText();
	}

	/** The password field
	 * @see #setPassword(String)
	 * @see #getPassword()
	 */
	JPasswordField passwordField = new JPasswordField();
	public void setPassword(String password)
	{
		this.passwordField.setText(password);
	}

	public String getPassword()
	{
		return new String(this.passwordField.getPassword());
	}

	/** Add text fields
	 * @see #addLabeledTextField(JTextField, JLabel)
	 */
	protected void addLabeledTextFields()
	{
		this.addLabeledTextField(this.usernameField, new JLabel("User Name"));
		// The call order sets the row order: the user name row goes above the password row.
		this.addLabeledTextField(this.passwordField, new JLabel("Password"));
	}

	/** Prompt to show on top of form
	 * @see #getPrompt()
	 * @see #setPrompt(String)
	 * @see #getPromptConstraints()
	 * @see #add(Component, Object)
	 */
	protected JLabel promptLabel = new JLabel(" ");

	/** Internal API to add the prompt message to panel
	 * > Overrides may extend and append other components to form
	 * @see #add(Component, Object)
	 * @see #promptLabel
	 * @see #getPromptConstraints()
	 */
	protected
	void addPrompt()
	{
		// The prompt label starts as a single space rather than empty text, so it reserves a line
		// of height and the form does not grow when a prompt is set later.
		this.add(this.promptLabel, this.getPromptConstraints());
	}

	/** Change the prompt label
	 * @param prompt The description of what the text fields are for
	 * @see #getPrompt()
	 * @see #promptLabel
	 * @see JLabel#setText(String)
	 */
	public void setPrompt(String prompt)
	{
		this.promptLabel.setText(prompt);
	}

	/** Retrieve the current prompt
	 * @return The text description of this panel purpose
	 * @see #setPrompt(String)
	 * @see #promptLabel
	 * @see JLabel#getText()
	 */
	public String getPrompt()
	{
		return this.promptLabel.getText();
	}

	/** Internal API to add a label/text field pair to top level panel
	 * <p>Top level panel should use {@link GridBagLayout} since this method
	 * gets constraints via {@link #getLabelConstraints()} and
	 * {@link #getTextFieldConstraints()}. The label and the text field behave
	 * as separate horizontal cells. Thus they should be wrapped into a
	 * GridBagConstraints as a group.</p>
	 * @param field The text field to add
	 * @param label The corresponding text label to add for the same field
	 * @see #addInput(Component)
	 * @see #getLabelConstraints()
	 * @see #getTextFieldConstraints()
	 * @see JLabel#setLabelFor
	 */
	protected
	void addLabeledTextField(JTextField field, JLabel label)
	{
		// Ties the label to the field for accessibility and for label mnemonics.
		label.setLabelFor(field);
		this.add(label, this.getLabelConstraints());
		this.add(field, this.getTextFieldConstraints());
	}

	/** Add one component (or composited component) to the panel
	 * @param component The component to add (via call to {@link #getTextFieldConstraints()}
	 * @see #add(Component, Object)
	 * @see #getTextFieldConstraints()
	 */
	public void addInput(Component component)
	{
		// Uses the text field constraints, so the component goes to column 1 and ends its row.
		// Column 0 stays empty on that row.
		this.add(component, this.getTextFieldConstraints());
	}

	/** Constraints when adding the labels
	 * @see #labelConstraints
	 * @see #initLabelConstraints()
	 */
	Object getLabelConstraints()
	{
		return this.labelConstraints;
	}

	/** Constraints when adding the text fields
	 * @see #textConstraints
	 * @see #initTextFieldConstraints()
	 */
	Object getTextFieldConstraints()
	{
		return this.textConstraints;
	}

	/** Constraints for the prompt label
	 * <p>Value was initialized via {@link #initPromptConstraints()} call</p>
	 * @see #promptConstraints
	 * @see #initPromptConstraints()
	 */
	protected Object getPromptConstraints()
	{
		return this.promptConstraints;
	}

	/** Prompt constraints initialization
	 * @see #promptConstraints
	 * @see #getPromptConstraints()
	 */
	protected static void initPromptConstraints()
	{
		// GridBagLayout copies the constraints when a component is added, so one shared static
		// object serves every panel. Editing it later affects only components added afterwards.
		GridBagConstraints constraints = new GridBagConstraints();
		promptConstraints = constraints;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// Weight 1 lets the prompt take any extra width, and REMAINDER ends the row after it.
		constraints.weightx = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		LayoutGuide.setInsets(constraints.insets, false, false);
	}

	/** Label constraints initialization
	 * @see #labelConstraints
	 * @see #getLabelConstraints()
	 */
	protected static void initLabelConstraints()
	{
		GridBagConstraints constraints = new GridBagConstraints();
		labelConstraints = constraints;
		// Labels keep their preferred size. With zero weight they give all extra width to the
		// field column.
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		LayoutGuide.setInsets(constraints.insets, false, false);
	}

	/** Text field constraints initialization
	 * @see #textConstraints
	 * @see #getTextFieldConstraints()
	 */
	protected static void initTextFieldConstraints()
	{
		GridBagConstraints constraints = new GridBagConstraints();
		textConstraints = constraints;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		// The fixed column 1 keeps fields aligned even when no label precedes them, as with
		// addInput. REMAINDER then ends the row.
		constraints.gridx = 1;
		LayoutGuide.setInsets(constraints.insets, false, true);
	}

	/** Constraints for the prompt
	 * <p>Value was initialized via {@link #initPromptConstraints()} call
	 * and retrieved from {@link #getPromptConstraints()}</p>
	 * @see #getPromptConstraints()
	 * @see #initPromptConstraints()
	 */
	protected static Object promptConstraints;

	/** Constraints when adding the labels
	 * <p>Value was initialized via {@link #initLabelConstraints()} call
	 * and retrieved from {@link #getLabelConstraints()}</p>
	 * @see #getLabelConstraints()
	 * @see #initLabelConstraints()
	 */
	protected static Object labelConstraints;

	/** Constraints when adding the text fields
	 * <p>Value was initialized via {@link #initTextFieldConstraints()} call
	 * and retrieved from {@link #getTextFieldConstraints()}</p>
	 * @see #getTextFieldConstraints()
	 * @see #initTextFieldConstraints()
	 */
	protected static Object textConstraints;

	/** Static initialization of the constraints
	 * @see #promptConstraints
	 * @see #labelConstraints
	 * @see #textConstraints
	 */
	static
	{
		// The constraint fields have no initializers, so nothing overwrites the values set here.
		// Class initialization runs this before any panel is built.
		initPromptConstraints();
		initLabelConstraints();
		initTextFieldConstraints();
	}

	/** Retrieve the holding contents as a password authentication
	 * @return <code>getUsername()</code> and <code>getPassword()</code>
	 * @see PasswordAuthentication
	 * @see #getUsername()
	 * @see #getPassword()
	 */
	public PasswordAuthentication getPasswordAuthentication()
	{
		String password = this.getPassword();
		PasswordAuthentication returns = new PasswordAuthentication(this.getUsername(), (null == password) ? null : password.toCharArray());
		return returns;
	}

	/** Show this panel in a modal dialog and return the authentication results
	 * @param parentComponent <code>Component</code> to show this dialog's window over.
	 * If <code>null</code> then this window is centered in the screen
	 * @return The panel holding contents as authentication if user entered,
	 * <code>null</code> otherwise
	 * @see JOptionPane
	 * @see #getPasswordAuthentication()
	 */
	public PasswordAuthentication requestPasswordAuthentication(Component parentComponent)
	{
		String[] options = new String[] { "OK", "Cancel" };
		// showOptionDialog returns the index of the pressed button in options, or CLOSED_OPTION
		// (-1) when the window is closed.
		int opt = JOptionPane.showOptionDialog(parentComponent, this, "Authenticate", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// OK is index 0, which equals OK_OPTION. Cancel (1) and closing the window (-1) both
		// return null.
		if (opt == JOptionPane.OK_OPTION)
		{
			return this.getPasswordAuthentication();
		}
		else
			return null;
	}

	/** Show a password entry panel within a modal dialog and return the authentication results
	 * @param parentComponent <code>Component</code> to show this dialog's window over.
	 * If <code>null</code> then this window is centered in the screen
	 * @param prompt The prompt for the user to view
	 * @return The panel holding contents as authentication if user entered,
	 * <code>null</code> otherwise
	 * @see JOptionPane
	 * @see PasswordPanel
	 * @see #getPasswordAuthentication()
	 */
	public static PasswordAuthentication requestPasswordAuthentication(Component parentComponent, String prompt)
	{
		String[] options = new String[] { "OK", "Cancel" };
		// A new panel is created for each call, so no earlier entries carry over.
		PasswordPanel editor = new PasswordPanel();
		editor.setPrompt(prompt);
		int opt = JOptionPane.showOptionDialog(parentComponent, editor, "Authenticate", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (opt == JOptionPane.OK_OPTION)
		{
			return editor.getPasswordAuthentication();
		}
		else
			return null;
	}

	/** Test the class
	 * @param args The assorted command-line optional parameters
	 * @see #requestPasswordAuthentication(Component, String)
	 * @see CommandPanel
	 * @see JPanel#add(Component, Object)
	 */
	public static void main(String[] args)
	{
		// The modal dialog blocks here until it is dismissed; the frame is built only afterwards.
		PasswordAuthentication auth = PasswordPanel.requestPasswordAuthentication(null, "requestPasswordAuthentication");
		System.out.println("requestPasswordAuthentication=" + auth);


		JFrame frame = new JFrame("Password Dialog");
		// Create a new panel
		final PasswordPanel inputPanel = new PasswordPanel();
		// Set prompt message
		inputPanel.setPrompt("Panel with added checkbox");
		// Add a checkbox
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		// Column 1 lines the checkbox up under the fields, and REMAINDER gives it a row of its
		// own.
		constraints.gridx = 1;
		LayoutGuide.setInsets(constraints.insets, false, true);
		// Added after construction, so it lands below the password row.
		inputPanel.add(new JCheckBox("Added checkbox"), constraints);

		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent ev)
			{
				// Closing the frame ends the JVM.
				System.exit(0);
			}
		});

		JPanel contents = LayoutGuide.createContentPane(new BorderLayout(), true);
		frame.setContentPane(contents);

		contents.add(inputPanel, BorderLayout.CENTER);

		// Add command panel
		CommandPanel commandPanel = new CommandPanel();
		Container buttonsPanel = commandPanel.getButtonsContainer();
		contents.add(commandPanel, BorderLayout.SOUTH);

		JButton okButton = new JButton("OK");
		buttonsPanel.add(okButton);
		okButton.addActionListener(new ActionListener()
		{
			/** After pressing the OK button
			 * @param ev The event source caused this callback
			 */
			public void actionPerformed(ActionEvent ev)
			{
			    String name = inputPanel.getUsername();
			    String password = inputPanel.getPassword();
			    System.err.println("username=" + name + " password=" + password);
			    inputPanel.setPrompt("username=" + name + " password=" + password);
			}
		});

		JButton cancelButton = new JButton("Cancel");
		buttonsPanel.add(cancelButton);
		cancelButton.addActionListener(new ActionListener()
		{
			/** After pressing the Cancel button
			 * @param ev The event source caused this callback
			 */
			public void actionPerformed(ActionEvent ev)
			{
				System.exit(0);
			}
		});

		// Pack before showing so the frame opens at the preferred size of its contents.
		frame.pack();
		frame.setVisible(true);
	}

	/** Listener used to select the entire contents when focused
	 * @see SelectAllFocusListener
	 * @see #initPasswordPanel()
	 */
	private SelectAllFocusListener selectAllFocusListener = new SelectAllFocusListener();
}
