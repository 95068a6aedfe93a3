package com.nortedor.nortedor.swing;

import com.bellelor.swing.ExtensionFileFilter;
import com.bellelor.swing.LayoutGuide;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * GUI for adding and removing URLs to a list
 */
public class URLListEditor extends JPanel {
	protected DefaultListModel listModel;
	protected JList listView;
	protected JButton addURLButton;
	protected JButton removeSelectedButton;

	/**
	 * Constructor for the URLListEditor object
	 */
	public URLListEditor() {
		super(false);	// no doublebuffer
		// Field initializers have already run here, in source order, so fileButton exists and was
		// labelled from fileButtonLabel, which is declared above it. Calling setFileButtonLabel
		// afterwards does not relabel this button.
		fileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile();
			}
		}
		);
		filters = new FileFilter[]{
				new ExtensionFileFilter(HTML_EXTENSIONS, "HTML Files")
		};
		// Must be set before initInstance, because createListView copies this value into the new
		// JList.
		visibleRowCount = 4;		
		// The components must exist before layoutInstance adds them to the panel.
		initInstance();
		layoutInstance();
	}


	/**
	 * Adds a URL to the end of the list of URLs
	 *
	 * @param newURL The URL to be added to the end of the list
	 */
	public void addURL(URL newURL) {
		listModel.addElement(newURL);
	}


	/**
	 * Returns an enumeration of the URLs in the list
	 *
	 * @return An enumeration of the URLs in the list. Each element in the enumeration is a URL
	 */
	public Enumeration getURLs() {
		return listModel.elements();
	}


	/**
	 * Returns an array of the URLs
	 *
	 * @return The URLArray value
	 */
	public URL[] getURLArray() {
		int size = listModel.getSize();
		URL[] returns = new URL[size];
		// copyInto requires every element to be a URL. Anything else added through getListModel
		// makes this throw ArrayStoreException.
		listModel.copyInto(returns);
		return returns;
	}


	/**
	 * Removes the URL at the specifed index
	 *
	 * @param index The index of the URL to be removed
	 */
	public void removeElementAt(int index) {
		listModel.removeElementAt(index);
	}


	/**
	 * Removes the URL at the start of the specfied range to the end of the specified range. The range is inclusive
	 *
	 * @param fromIndex The index of the first element to be removed
	 * @param toIndex   The index of the last element to be removed
	 */
	public void removeRange(int fromIndex, int toIndex) {
		// Both ends are included, so (2, 4) removes three entries. A fromIndex greater than
		// toIndex, or an index outside the list, throws.
		listModel.removeRange(fromIndex, toIndex);
	}


	/**
	 * This method removes all of the URLs from the list
	 */
	public void removeAll() {
		listModel.removeAllElements();
	}


	/**
	 * This method returns the ListModel for the list of URLs
	 *
	 * @return The ListModel for the list of URLs
	 */
	public DefaultListModel getListModel() {
		return listModel;
	}


	/**
	 * This method initializes the instance variables and GUI components
	 */
	protected void initInstance() {
		// The model comes first because createListView reads it through getListModel.
		listModel = createListModel();
		listView = createListView();
		newURLField = createNewURL();
		addURLButton = createAddURLButton();
		removeSelectedButton = createRemoveSelectedButton();
	}
	
	
	/**
	 * Label of the "Add File(s)..." button
	 */
	private String fileButtonLabel = "Add File(s)...";
	
	
	/**
	 * Gets the label of the "Add File(s)..." button
	 *
	 * @return <I>fileButtonLabel</I> property [de]
	 */
	public String getFileButtonLabel() {
		return fileButtonLabel;
	}
	
	
	/**
	 * Sets the label of the "Add File(s)..." button
	 *
	 * @param v Value to assign to the <I>fileButtonLabel</I> property [ad]
	 */
	public void setFileButtonLabel(String v) {
		fileButtonLabel = v;
	}


	/**
	 * A widget that, when pressed, brings up a file selection dialog
	 */
	JButton fileButton = new JButton(getFileButtonLabel());

	/**
	 * File extensions accepted by the default HTML file filter
	 */
	private final static String[] HTML_EXTENSIONS = {"html", "htm"};

	/**
	 * File filters available for the file chooser dialog
	 */
	private FileFilter[] filters;

	/**
	 * Gets the filters for the file chooser
	 *
	 * @return <I>filters</I> property [de]
	 */
	public FileFilter[] getFilters() {
		return filters;
	}


	/**
	 * Sets the filters for the file chooser
	 *
	 * @param v Value to assign to <I>filters</I> property [ad]
	 */
	public void setFilters(FileFilter[] v) {
		filters = v;
	}


	/**
	 * A text box where the user can enter a URL to be added to the list
	 */
	protected JTextField newURLField;

	/**
	 * The number of rows that will be visible (and by implication the height of the list box)
	 */
	protected int visibleRowCount;


	/**
	 * Brings up a file chooser and adds each selected file to the list as a URL
	 */
	protected void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		FileFilter[] filters = getFilters();
		if (filters != null && filters.length > 0) {
			for (int filtersIndex = 0; filtersIndex < filters.length; filtersIndex++) {
				chooser.addChoosableFileFilter(filters[filtersIndex]);
			}
			// The first filter becomes the active one, and the chooser's own accept-all filter
			// stays available alongside it.
			chooser.setFileFilter(filters[0]);
		}
		int opt = chooser.showOpenDialog(this);
		System.err.println(getClass().getName() + " chooser returns " + opt);
		if (opt == JFileChooser.APPROVE_OPTION) {
			File[] selectedFiles = chooser.getSelectedFiles();
			if (selectedFiles != null) {
				System.err.println(getClass().getName() + " chooser " + selectedFiles.length + " selectedFiles");
				// fall back to the single selection when the multi selection is empty
				if (selectedFiles.length == 0) {
					File selected = chooser.getSelectedFile();
					if (selected != null) {
						selectedFiles = new File[1];
						selectedFiles[0] = selected;
					}
				}
				for (int selectedFilesIndex = 0; selectedFilesIndex < selectedFiles.length; selectedFilesIndex++) {
					File file = selectedFiles[selectedFilesIndex];
					if (file != null) {
						try {
							// A file that cannot be converted only reports an error, and the
							// remaining selected files are still added.
							addURL(file.toURL());
						}
						catch (Exception ex) {
							addURLException(file.toString(), ex);
						}
					}
				}
			}
		}
	}


	/**
	 * Gets the button that brings up the file selection dialog
	 *
	 * @return <I>fileButton</I> property
	 */
	public JButton getFileButton() {
		return fileButton;
	}


	/**
	 * Sets the button that brings up the file selection dialog
	 *
	 * @param v Value to assign to <I>fileButton</I> property
	 */
	public void setFileButton(JButton v) {
		fileButton = v;
	}


	/**
	 * Set the value to be used for the visible row count
	 *
	 * @param count The new visible row count. Note that this is not a minimum row count
	 */
	public void setVisibleRowCount(int count) {
		visibleRowCount = count;
		// listView is still null if this runs before initInstance. In that case only the field is
		// stored, and createListView applies it later.
		if (listView instanceof JList) {
			listView.setVisibleRowCount(count);
		}
	}


	/**
	 * This method returns the currently set visible row count
	 *
	 * @return The VisibleRowCount value
	 */
	public int getVisibleRowCount() {
		return visibleRowCount;
	}


	/**
	 * This method does the following:
	 * <OL>
	 * <LI> Sets up the GridBagLayout
	 * <LI> Places the newURLField and addURLButton in the first row</LI>
	 * <LI> Places the URL list, the file button and the remove button below</LI>
	 * </OL>
	 */
	protected void layoutInstance() {
		GridBagLayout grid = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(grid);

		// first row is new URL
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		LayoutGuide.setInsets(gbc.insets, false, false);
		add(newURLField, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0.0;
		// REMAINDER ends the first row after the Add button.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		LayoutGuide.setInsets(gbc.insets, false, true);
		add(addURLButton, gbc);

		// second row is URL list and file/remove buttons
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		// The list spans every remaining row, so both buttons stack in the column to its right.
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		JScrollPane listScroller = new JScrollPane(listView);
		LayoutGuide.setInsets(gbc.insets, false, false);
		add(listScroller, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// weighty is still 1.0, so the button rows also get extra height, and NORTH keeps each
		// button at the top of its cell.
		gbc.anchor = GridBagConstraints.NORTH;
		// Resetting to one row lets the Remove button, which reuses these constraints, land in the
		// row below the file button.
		gbc.gridheight = 1;
		LayoutGuide.setInsets(gbc.insets, false, true);
		add(getFileButton(), gbc);

		LayoutGuide.setInsets(gbc.insets, true, true);
		add(removeSelectedButton, gbc);
	}


	/**
	 * This method returns the string the user has entered into the new URL text field
	 *
	 * @return The NewURLText value, or null if the field is empty
	 */
	public String getNewURLText() {
		String returns = newURLField.getText();
		// Only the empty string maps to null. Whitespace is not trimmed and is passed on as
		// entered.
		if (returns != null && returns.length() == 0) {
			return null;
		}
		else {
			return returns;
		}
	}


	/**
	 * This method creates the model that will back the URL list
	 *
	 * @return A newly created ListModel
	 */
	protected DefaultListModel createListModel() {
		return new DefaultListModel();
	}


	/**
	 * This method creates the JList that displays the URL
	 *
	 * @return A new list view for the URLs
	 */
	protected JList createListView() {
		JList returns = new JList(getListModel());
		returns.setVisibleRowCount(getVisibleRowCount());
		return returns;
	}


	/**
	 * The number of characters for the URL field
	 */
	protected static int URLNumCharacters = 32;

	/**
	 * This method creates the text field for URLs and attaches an add listener to it
	 *
	 * @return JTextField
	 */
	protected JTextField createNewURL() {
		JTextField returns = new JTextField(URLNumCharacters);
		returns.addActionListener(getAddURLActionListener());
		return returns;
	}


	/**
	 * This method creates the Add Button and attaches an add listener to it
	 *
	 * @return JButton
	 */
	protected JButton createAddURLButton() {
		JButton returns = new JButton("Add");
		returns.addActionListener(getAddURLActionListener());
		return returns;
	}


	/**
	 * This method creates an action listener that triggers an add operation
	 *
	 * @return ActionListener
	 */
	protected ActionListener getAddURLActionListener() {
		return new ActionListener() {
					   public void actionPerformed(ActionEvent e) {
						   addNewURL();
					   }
				   }
				;
	}


	/**
	 * This method gets the URL currently in the new URL field and adds it the the list If the URL is null, or an
	 * empty string ("") it ignores the operation
	 */
	protected void addNewURL() {
		String text = getNewURLText();
		if (text != null && text.length() > 0) {
			try {
				URL newURL = stringToURL(text);
				addURL(newURL);
				// The field is cleared only after a successful add, so rejected text stays in it
				// for correction.
				newURLField.setText("");
			}
			catch (Exception ex) {
				addURLException(text, ex);
			}
		}
	}


	/**
	 * This method's responsibility is to convert a URL string to a URL object
	 *
	 * @param url The URL string
	 * @return The URL object that corresponds to the specified URL string
	 * @exception MalformedURLException Thrown for invalid, or [unrecognizable] URLs
	 */
	protected URL stringToURL(String url) throws MalformedURLException {
		if (url == null) {
			throw new MalformedURLException(getNullURLExceptionDescription());
		}
		try {
			return new URL(url);
		}
		catch (MalformedURLException mue) {
			// try prepending http://
			if (url.indexOf("//") < 0) {
				return new URL("http://" + url);
			}
			else {
				throw mue;
			}
		}
	}


	/**
	 * This method returns the string description of the MalformedURLException that is thrown when a null URL is
	 * specified.
	 *
	 * @return The NullURLExceptionDescription value
	 */
	protected String getNullURLExceptionDescription() {
		return "No URL Specified";
	}


	/**
	 * This method is called when a URL fails to be added and informs the user of the condition by displaying a popup
	 *
	 * @param badURL The URL that could not be added
	 * @param ex	 The exception that was thrown
	 */
	public void addURLException(String badURL, Exception ex) {
		// The exception message becomes the dialog title, and the rejected input goes in the body.
		JOptionPane.showMessageDialog(this, "Invalid URL - " + badURL, ex.getMessage(), JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * This method creates the Remove Selected button
	 *
	 * @return JButton
	 */
	protected JButton createRemoveSelectedButton() {
		JButton returns = new JButton("Remove");
		returns.addActionListener(getRemoveSelectedActionListener());
		return returns;
	}


	/**
	 * This method creates an action listener that triggers an remove selected operation
	 *
	 * @return ActionListener
	 */
	protected ActionListener getRemoveSelectedActionListener() {
		return new ActionListener() {
					   public void actionPerformed(ActionEvent e) {
						   removeSelected();
					   }
				   }
				;
	}


	/**
	 * This method removes the selected items from the list
	 */
	public void removeSelected() {
		// getSelectedIndices is ascending. Runs of contiguous indices are removed starting from
		// the highest, so the lower indices still point at the same rows. For {1, 2, 3, 7, 8} this
		// calls removeRange(7, 8) and then removeRange(1, 3). An empty selection skips the loop.
		int[] indices = listView.getSelectedIndices();
		if (indices != null) {
			// first compress range
			int end = indices.length - 1;
			while (end >= 0) {
				int startIndex = end;
				int indexContiguous = indices[end] - 1;
				end--;

				while (end >= 0) {
					if (indices[end] == indexContiguous) {
						indexContiguous--;
						--end;
					}
					else {
						break;
					}
				}
				// The inner loop stops one below the run, so end + 1 is the run's lowest index.
				removeRange(indices[end + 1], indices[startIndex]);
			}
		}
	}


	/**
	 * Do a little testing
	 *
	 * @param args Command line arguments
	 */
	public static void main(String[] args) {
		URLListEditor listEditor = new URLListEditor();
		JFrame mainFrame = new JFrame("Edit URLs");
		mainFrame.getContentPane().add(listEditor);
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the test frame ends the JVM.
				System.exit(0);
			}
		}
		);
		mainFrame.pack();
		mainFrame.setVisible(true);
	}

}
