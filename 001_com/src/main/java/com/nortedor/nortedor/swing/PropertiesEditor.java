package com.nortedor.nortedor.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;

/**
 * Editor panel for editing Properties, backed by a PropertiesTableModel.
 */
public class PropertiesEditor extends JPanel {
	/**
	 * TableModel we are tied to.
	 */
	protected PropertiesTableModel TableModel;
	/**
	 * The table showing the model.
	 */
	protected JTable table;

	/**
	 * Accessor for the internally constructed JTable.
	 */
	protected JTable getTable() {
		return table;
	}

	/**
	 * Create a Properties Editor with its own PropertiesTableModel.
	 */
	public PropertiesEditor() {
		this(new PropertiesTableModel());
	}

	/**
	 * The Constructor - wraps the actual PropertiesTableModel creating a tabular
	 * view for editing.
	 * 
	 * @param model
	 *            the Model to back editor up with
	 */
	public PropertiesEditor(PropertiesTableModel model) {
		// The panel is created without double buffering.
		super(false);
		setLayout(new BorderLayout());
		TableModel = model;
		// initPropertiesEditor can be overridden and runs inside this constructor, so an override
		// runs before any subclass field initializers.
		initPropertiesEditor();
	}

	/**
	 * Automatically called during construction to actually populate the editor
	 */
	protected void initPropertiesEditor() {
		// The table is built first so that getTable is set before any button listener can use it.
		addPropertiesTable();
		// The actions container must exist before addButtons, because addActionComponent adds
		// straight into actionsContainer.
		Component part = createActionsContainer();
		add(part, BorderLayout.SOUTH);
		addButtons();
	}

	/**
	 * Accessor generally used to get to TableModel for programatic control or
	 * extension.
	 * 
	 * @return My PropertiesTableModel
	 */
	public PropertiesTableModel getTableModel() {
		return TableModel;
	}

	//---------------------------------------
	// Table Stuff
	//---------------------------------------
	/**
	 * Called to construct and add the actual table - calls
	 * decoratePropertiesTable to allow extensions to add "decoration" such as a
	 * JScrollPane.
	 */
	protected void addPropertiesTable() {
		// table keeps the bare JTable even when decoratePropertiesTable wraps it, so getTable
		// never returns the scroll pane.
		table = createTable();
		JComponent toAdd = decoratePropertiesTable(table);
		add(toAdd, BorderLayout.CENTER);
	}

	/**
	 * Called to "decorate" the Properties Table component.  Default implementation
	 * puts the JTable in a JScrollPane.
	 * 
	 * @param toAdd the actual JTable created.
	 * @return the JComponent to add.
	 */
	protected JComponent decoratePropertiesTable(JTable toAdd) {
		JScrollPane scrollpane = new JScrollPane(toAdd);
		return scrollpane;
	}

	/**
	 * Simple factory method for actual JTable create.
	 * 
	 * @return the JTable created for the PropertiesTableModel.
	 */
	protected JTable createTable() {
		// Goes through getTableModel so that a subclass overriding the accessor also changes the
		// table's model.
		return new JTable(getTableModel());
	}

	//---------------------------------------
	// Buttons...
	//---------------------------------------
	/**
	 * Set from a JPanel when we are constructed.  Holds new, delete, save, save as and load.
	 */
	Container actionsContainer;

	/**
	 * Factory method for PropertiesEdit actions Container.
	 * 
	 * @return the actions Container created.
	 */
	protected Container createActionsContainer() {
		JPanel buttonsPanel = new JPanel(false);
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel,BoxLayout.X_AXIS));
		// An override of this factory must set actionsContainer too, or addActionComponent has no
		// container to add to.
		actionsContainer = buttonsPanel;
		return buttonsPanel;
	}
	/**
	 * Helper method to easily add items to our action container.
	 * 
	 * @param toAdd Component to add there.
	 */
	protected void addActionComponent(Component toAdd) {
		actionsContainer.add(toAdd);
	}

	/**
	 * Called to construct and add the action buttons.
	 */
	protected void addButtons() {
		// The buttons appear left to right in this order along the X axis.
		addActionComponent(createNewButton());
		addActionComponent(createDeleteButton());
		addActionComponent(createSaveButton());
		addActionComponent(createSaveAsButton());
		addActionComponent(createLoadButton());
	}

	/**
	 * Factory method for New button.
	 * 
	 * @return New JButton created.
	 */
	protected JComponent createNewButton() {
		JButton returns = new JButton("New Property");
		// The listener comes from the model, so New adds its row to the model directly and the
		// table follows from the insert event.
		returns.addActionListener(getTableModel().getNewPropertyActionListener());
		return returns;
	}
	/**
	 * Factory method for Delete button.
	 * 
	 * @return New JButton created.
	 */
	protected JComponent createDeleteButton() {
		JButton returns = new JButton("Delete Property");
		returns.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Removes rows from the table's own model, not from TableModel; when that
					// model is not a PropertiesTableModel, nothing is removed.
					PropertiesTableModel.removeSelectedProperties(getTable());
				}
			}
		);
		return returns;
	}

	/**
	 * Looks if table is currently being edited and if so
	 * stops and accepts that edit.
	 * 
	 * @param source to use for the ChangeEvent.
	 */
	public void stopEditingTable(Object source) {
		JTable table = getTable();
		if (table.isEditing()) {
			// editingStopped writes the editor value through setValueAt without calling the cell
			// editor's stopCellEditing, so a duplicate key typed here is reported by
			// getValidProperties rather than by the key editor.
			table.editingStopped(new ChangeEvent(source));
		}
	}
	/**
	 * Factory method to create a valid java.util.Properties from underlying
	 * PropertiesTableModel.  Can return null if duplicate keys exist!
	 * 
	 * @return the Properties packaged from the table values.
	 */
	public Properties getValidProperties() {
		stopEditingTable(this);
		PropertiesTableModel ptm = getTableModel();
		// getValue has to run before getDuplicateKeys, because each getValue call refills the
		// model's duplicate list.
		Properties returns = getValue();
		String[] dups = ptm.getDuplicateKeys();
		if (dups.length > 0) {
			// The result comes from duplicateKeys, so a subclass can return the Properties anyway;
			// the default returns null.
			return duplicateKeys(returns, dups);
		}

		return returns;
	}

	/**
	 * Indicate there are duplicate keys in the Properties.  Default
	 * implementation shows an error and returns null so nothing is saved.
	 * 
	 * @param value
	 *            Properties being constructed.
	 * @param dups
	 *            the keys which are duplicates
	 * @return the Properties to use
	 */
	protected Properties duplicateKeys(Properties value, String[] dups) {
		// join starts empty so no separator comes before the first key, e.g. dups {"a","b"} gives
		// "... duplicate keys - a, b".
		String join = "";
		StringBuffer message = new StringBuffer();
		message.append("Properties contain duplicate keys - ");
		for (int i = 0; i < dups.length; i++) {
			message.append(join).append(dups[i]);
			join = ", ";
		}
		JOptionPane.showMessageDialog(this, message, "Duplicate Keys Error", JOptionPane.ERROR_MESSAGE);
		// A null result makes save write nothing.
		return null;
	}

	/**
	 * Centralized handler for load errors.  Reports the error to the user.
	 * 
	 * @param ex
	 *            the Exception to report on.
	 */
	protected void loadException(Exception ex) {
		String title = "Error Loading " + getFileName();
		JOptionPane.showMessageDialog(this, title + " " + ex, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Centralized handler for save errors.  Reports the error to the user.
	 * 
	 * @param ex
	 *            the Exception to report on.
	 */
	protected void saveAsException(Exception ex) {
		String title = "Error Saving " + getFileName();
		JOptionPane.showMessageDialog(this, title + " " + ex, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Centralized handler for save errors.  Reports the error and offers Save As.
	 * 
	 * @param ex
	 *            the Exception to report on.
	 */
	protected void saveException(Exception ex) {
		saveAsException(ex);
		// After the error is shown, the user gets the Save As prompt, which keeps asking until a
		// save succeeds or is cancelled.
		saveAs();
	}

	/**
	 * Factory method for SaveAs button.
	 * 
	 * @return New JButton created.
	 */
	protected JComponent createSaveAsButton() {
		JButton returns = new JButton("Save As...");
		returns.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						saveAs();
					} catch (Exception ex) {
						// saveAs handles its own IOExceptions, so only other exceptions reach this
						// handler.
						saveException(ex);
					}
				}
			}
		);
		return returns;
	}

	/**
	 * Factory method for Save button.
	 * 
	 * @return New JButton created.
	 */
	protected JComponent createSaveButton() {
		JButton returns = new JButton("Save");
		returns.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						save();
					} catch (Exception ex) {
						saveException(ex);
					}
				}
			}
		);
		return returns;
	}
	/**
	 * Factory method for Load button.
	 * 
	 * @return New JButton created.
	 */
	protected JComponent createLoadButton() {
		JButton returns = new JButton("Load...");
		returns.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					load();
				}
			}
		);
		return returns;
	}
	//---------------------------------------
	// Backing Properties Stuff
	//---------------------------------------
	/**
	 * File name being edited - if any.   Set by client (see also load and
	 * saveAs).
	 */
	protected String FileName;


	/**
	 * Mutator for the file name being edited.
	 * 
	 * @param name new file name.
	 */
	public void setFileName(String name) {
		FileName = name;
	}
	/**
	 * Routine for client to call to go from Properties to records for user to edit.
	 * 
	 * @param value to set and display in editor
	 */
	public void setValue(Properties value) {
		getTableModel().setValue(value);
	}

	/**
	 * Routine for client to call to get current editor state to Properties.
	 * 
	 * Note - If you need to check for duplicate keys call getValidProperties;
	 * if it comes back null you have duplicate records.
	 * 
	 * @return the Properties packaged from the table values.
	 */
	public Properties getValue() {
		return getTableModel().getValue();
	}

	/**
	 * Saves to the current file name, asking for one if none is set.
	 * Nothing is saved when duplicate keys exist.
	 * 
	 * @throws IOException for client to handle.
	 */
	public void save() throws IOException {
		Properties props = getValidProperties();
		// null means duplicate keys were already reported; nothing is written and no file is asked
		// for.
		if (props != null) {
			String fileName = getFileName();
			if (fileName == null) {
				// saveAs stores the chosen name before it calls save again, so the second call
				// takes the file branch.
				saveAs();
			} else {
				OutputStream saveTo = new FileOutputStream(fileName);
				// store writes the description as a header comment, then a timestamp comment, then
				// the entries.
				props.store(saveTo,getDescription());
				System.err.println("Saved " + getFileName());
				props.list(System.err);
				saveTo.close();
			}
		}
	}

// FileDialog stuff...
		/**
		 * Walks up parent chain until a Frame is reached.  If
		 * there is none, null is returned.
		 * 
		 * @return the closest enclosing frame.
		 */
		public Frame getFrameAncestor() {
			// The search starts at this panel itself and returns null while the editor is not yet
			// inside a Frame.
			for (Component returns = this; returns != null; returns = returns.getParent()) {
				if (returns instanceof Frame) {
					return (Frame) returns;
				}
			}
			return null;
		}

		/**
		 * Cached FileDialog instance.
		 */
		protected FileDialog FileDialog = null;
		/**
		 * Integer representing load mode.
		 */
		public static int FileDialogModeLoad = java.awt.FileDialog.LOAD;
		/**
		 * Integer representing save mode.
		 */
		public static int FileDialogModeSave = java.awt.FileDialog.SAVE;

		/**
		 * Shows the FileDialog in the given mode, preset to the
		 * currently defined file name of this editor.
		 * @param mode FileDialogModeLoad or FileDialogModeSave
		 * @return returns the File Dialog being used
		 */
		public FileDialog showFileDialog(int mode) {
			if (FileDialog == null) {
				// The dialog is created once, with the frame found at the first call, and then
				// reused by load and save.
				FileDialog = new FileDialog(getFrameAncestor());
			}
			FileDialog returns = FileDialog;

			// set current filename if previously known...
			String fileName = getFileName();
			if (fileName != null) {
				File file = new File(fileName);
				// The dialog opens in the current file's folder with that file preselected.
				returns.setDirectory(file.getParent());
				returns.setFile(file.getName());
			}

			// put into mode asked and show....
			returns.setMode(mode);
			// FileDialog is modal, so this blocks until the user picks a file or cancels, and
			// getFile is valid afterwards.
			returns.setVisible(true);

			return returns;
		}
	/**
	 * Asks the user for a file name and saves there, repeating on errors
	 * until saved or cancelled.
	 */
	public void saveAs() {
		boolean done = false;
		do {
			String file = requestNewFileName(FileDialogModeSave);
			// A null name means the user cancelled, which ends the loop.
			done = file == null;
			if (!done) {
				try {
					save();
					done = true;
				} catch (IOException ioe) {
					// Only IOExceptions repeat the prompt; any other exception leaves the loop.
					saveAsException(ioe);
				}
			}
		} while (!done);
	}

	/**
	 * Asks the user for a file name and sets it as FileName. Used by load or save.
	 * 
	 * @param mode FileDialogModeLoad or FileDialogModeSave
	 * @return the chosen file name, or null if cancelled
	 */
	public String requestNewFileName(int mode) {
		FileDialog dialog = showFileDialog(mode);
		// null when the dialog was cancelled.
		String file = dialog.getFile();
		if (file != null) {
			String directory = dialog.getDirectory();
			if (directory != null) {
				File f = new File(directory);
				f = new File(f,file);
				try {
					// The canonical path removes relative parts such as "..".
					String tempf = f.getCanonicalPath();
					file = tempf;
				} catch(IOException ioe) {
					// just use passed constructed name...
				}
			}
			// The name is stored before loading or saving is tried, so it stays set even if that
			// step then fails.
			setFileName(file);
		}
		return file;
	}

	/**
	 * Asks the user for a file name and loads it, repeating on errors
	 * until loaded or cancelled.
	 */
	public void load() {
		boolean done = false;
		do {
			String file = requestNewFileName(FileDialogModeLoad);
			done = file == null;
			if (!done) {
				try {
					loadFileName(file);
					done = true;
				} catch (IOException ioe) {
					loadException(ioe);
				}
			}
		} while (!done);
	}

	/**
	 * Routine exposed for client to load the given file into the editor.
	 * 
	 * @param fileName - file to load the Properties from.
	 * @throws IOException if the file cannot be read.
	 */
	public void loadFileName(String fileName) throws IOException {
		// accept any pending edit first
		stopEditingTable(this);
		// setup...
		InputStream from = new FileInputStream(fileName);
		// A fresh Properties, so nothing from the previous contents is carried over.
		Properties returns = new Properties(); 

		// load and set as values...
		returns.load(from);
		// Replaces every row; the pending edit was committed beforehand so it cannot be applied to
		// the new rows.
		setValue(returns);
		from.close();
	}

	/**
	 * String to use as save description.  We just pass it along to Properties store().
	 */
	public String getDescription() {
		String returns = getFileName();
		if (returns == null) {
			// Header used when no file name is set.
			return "Editted Properties";
		}
		return returns;

	}
	/**
	 * Accessor for currently configured File Name - if any.
	 */
	public String getFileName() {
		return FileName;
	}
	/**
	 * Test client - creates a PropertiesEditor with a PropertiesTableModel and shows it.
	 * 
	 * @param args one or none array entry can be a filename to load.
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
		} else {
			// The model copies names and values, so edits never change the system properties
			// themselves.
			dbProps = System.getProperties();
		}
		// create Table model from Properties...
		PropertiesTableModel ptm = new PropertiesTableModel(dbProps);

		PropertiesEditor tableView = new PropertiesEditor(ptm);
		// With a name preset, Save writes to it without asking.
		tableView.setFileName("z:\\petest.properties");

		JFrame frame = new JFrame("PropertiesTable");
		frame.getContentPane().add(tableView);
		frame.addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					// Closing the window ends the whole JVM.
					System.exit(0);
				}
			}
		);
		frame.pack();
		frame.setVisible(true);
	}
}
