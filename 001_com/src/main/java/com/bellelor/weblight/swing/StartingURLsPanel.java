/*
 * Maintains an editable list of starting URLs, held in a DefaultListModel, where the user can add
 * a typed URL, add local files, edit, delete and select entries. A typed or edited URL is checked
 * off the event thread: URLValidator resolves the text, OpenURLRunnable opens it on a further
 * thread with a time limit, and complete() returns to the event dispatch thread to ask questions,
 * then add or replace the entry. List additions and removals, plus typing in the add field, are
 * posted through one UndoableEditSupport so registered listeners can undo them. When a WebLight
 * with a Nortedor is set, each added URL is followed by a modal dialog that builds a URL rule.
 * Copy and paste actions are proxies whose targets follow keyboard focus. The model is filled by a
 * data listener tied to the current Nortedor, which is then registered on the model.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.net.URLFactory;
import com.bellelor.swing.ActionProxy;
import com.bellelor.swing.ExtensionFileFilter;
import com.bellelor.swing.MessagePane;
import com.bellelor.swing.TextDragGestureListener;
import com.bellelor.swing.TextDropTargetListener;
import com.bellelor.swing.WindowUtilities;
import com.bellelor.swing.action.CloseWindowAction;
import com.bellelor.swing.net.SelectURLWordAction;
import com.bellelor.urlrule.URLRule;
import com.bellelor.util.ExceptionMessageFactory;
import com.bellelor.weblight.MetadataUpdater;
import com.bellelor.weblight.URLAction;
import com.bellelor.weblight.URLConditionFactory;
import com.bellelor.weblight.swing.rules.RulePanel;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.StorageException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.apache.commons.logging.Log;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Edit URLs to be checked during WebLight operation.
 */
public class StartingURLsPanel extends JPanel implements WebLightComponent {

	/**
	 * Static logger shared by the panel and its inner classes; most calls are guarded by
	 * isDebugEnabled so message strings are only built when debugging.
	 */
	static private Log LOG = Factory.getJCLog(StartingURLsPanel.class);

	/**
	 * Proxy registered under COPY_ACTION_NAME; InstallEditActionsListener retargets it at the copy
	 * action of whichever registered component last gained focus.
	 */
	private ActionProxy copyAction = new ActionProxy();
	{
		// Instance initializer; it runs before the constructor body, so initActionMap always
		// registers an already named proxy.
		copyAction.putValue(Action.NAME, "Copy");
		copyAction.putValue(Action.SHORT_DESCRIPTION, "Copy");
	}
	
	/**
	 * State of the edit dialog: editUrl sets both fields, and cancel, window close or a successful
	 * replacement in complete() clear them.
	 */
	private JDialog editUrlDialog = null;
	/**
	 * Holds the list element being edited; complete() passes this panel field, not the validator's
	 * copy, to replaceStartingUrl.
	 */
	private Object editedUrl = null;
	/**
	 * Built lazily by getRuleDialog and reset to null whenever it closes, so the next call builds
	 * a new dialog.
	 */
	private JDialog ruleDialog = null;
	/**
	 * Upper bound, in milliseconds, that URLValidator.run waits for the opener thread; 15000 gives
	 * 15 seconds before the URL counts as timed out.
	 */
	private long verifyURLWaitMillis = 15000;
	
	/**
	 * Disposes the rule dialog if it is showing; a modal setVisible(true) in addURLRule returns
	 * once the dialog is disposed.
	 */
	protected void closeRuleDialog() {
		if (ruleDialog != null) {
			ruleDialog.dispose();
			ruleDialog = null;
		}
	}

	private WebLight webLight;

	/**
	 * Transient, so neither the busy flag nor the saved cursor is carried through serialization.
	 */
	private transient boolean busy = false;
	private transient Cursor originalCursor = null;

	/**
	 * Saves the window's current cursor and shows the wait cursor; a second call while busy does
	 * nothing, so the first saved cursor is kept.
	 */
	protected synchronized void busyStart() {
		if (!busy) {
			busy = true;
			Window w = SwingUtilities.getWindowAncestor(this);
			if (w != null) {
				originalCursor = w.getCursor();
				w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		}
	}
	/**
	 * Restores the cursor that busyStart saved, looking up the window again in case the panel has
	 * moved.
	 */
	protected synchronized void busyEnd() {
		if (busy) {
			if (originalCursor != null) {
				Window w = SwingUtilities.getWindowAncestor(this);
				if (w != null) {
					w.setCursor(originalCursor);
				}
				busy = false;
			}
		}
	}

	/**
	 * Enables or disables the panel and its direct children only; nested components keep their own
	 * state. startURLValidation uses this to lock the panel while a URL is checked, and complete()
	 * unlocks it.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Component[] children = this.getComponents();
		if (children != null) {
			for (int childIndex = 0; childIndex < children.length; childIndex++) {
				Component child = children[childIndex];
				if (child != null) {
					child.setEnabled(enabled);
				}
			}
		}
	}

	/**
	 * Creates new form StartingURLsPanel
	 */
	public StartingURLsPanel() {
		// Field initializers, including both action proxies and the model, run before this body,
		// so initComponents and initActionMap can use them.
		initComponents();
		initActionMap();
	}
	
	/**
	 * These keys match the names Swing text components use for their clipboard actions in their
	 * ActionMaps, so lookups by these keys find the text component's own actions.
	 */
	public static final String COPY_ACTION_NAME ="copy-to-clipboard";
	public static final String PASTE_ACTION_NAME ="paste-from-clipboard";
	
	/**
	 * Registers the copy and paste proxies under the clipboard keys in the panel's ActionMap,
	 * creating a map only if none exists.
	 */
	private void initActionMap() {
		ActionMap map = getActionMap();
		if (map==null) {
			map = new ActionMap();
			this.setActionMap(map);
		}
		map.put(COPY_ACTION_NAME, copyAction);
		map.put(PASTE_ACTION_NAME, pasteAction);
	}
 	
	/**
	 * Pressing Enter in the add field takes the same path as clicking Add.
	 */
	private void addUrlComponentActionPerformed(ActionEvent evt) {
		addUrlButtonActionPerformed(evt);
	}

	/**
	 * Debug trace only: logs the event and the window's current focus owner.
	 */
	private void focusLost(FocusEvent evt) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("focusLost("+evt+") focus->"+findFocus());
		}
	}

	private Component findFocus() {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null) {
			return w.getFocusOwner();
		} else {
			return null;
		}
	}

	/**
	 * Depth-first search for the focused component beneath from, skipping disabled components and
	 * their subtrees. Containers return their first focused descendant; since every JComponent is
	 * a Container, only plain non-container AWT components reach the catch branch, where the
	 * component itself is returned if it has focus. A focused container with no focused child
	 * yields null.
	 */
	private static Component findFocus(Component from) {
		LOG.debug("findFocus("+from+")");
		if (from != null && from.isEnabled()) {
			try {
				Container container = (Container) from;
				Component[] children = container.getComponents();
				if (children != null) {
					for (int childrenIndex = 0; childrenIndex < children.length; childrenIndex++) {
						Component returns = findFocus(children[childrenIndex]);
						if (returns != null) {
							return returns;
						}
					}
				} else {
					return null;
				}
			} catch (ClassCastException cce) {
				if (from.hasFocus()) {
					return from;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	private void focusGained(FocusEvent evt) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("focusGained("+evt+") focus->"+findFocus());
		}
	}

	/**
	 * Debug dump of every key in the component's ActionMap, including keys inherited from parent
	 * maps, with each action's NAME value.
	 */
	protected void printActions(JComponent component) {
		if (LOG.isDebugEnabled()) {
			ActionMap map = component.getActionMap();
			if (map != null) {
				Object[] keys = map.allKeys();
				if (keys != null) {
					LOG.debug("ActionMap {");
					for (int keyIndex = 0; keys != null && keyIndex < keys.length; keyIndex++) {
						LOG.debug(keys[keyIndex]+"="+map.get(keys[keyIndex]).getValue(Action.NAME));
					}
					LOG.debug("}");
				}
			}
		}
	}

	/**
	 * Debug dump of the text component's own editor actions.
	 */
	protected void printActions(JTextComponent text) {
		if (LOG.isDebugEnabled()) {
			Action[] actions = text.getActions();
			for (int actionIndex = 0; actions != null && actionIndex < actions.length; actionIndex++) {
				LOG.debug("Action="+actions[actionIndex]);
			}
		}
	}

	/**
	 * On a double click, locationToIndex returns the row nearest the pointer, or -1 only for an
	 * empty list; that row is then opened for editing.
	 */
	private void startingUrlsListMouseClicked(java.awt.event.MouseEvent evt) {
		if (evt.getClickCount() > 1) {
			int index = startingUrlsList.locationToIndex(evt.getPoint());
			if (index>=0) {
				Object url = startingUrlsList.getModel().getElementAt(index);
				if (url != null) {
					editUrl(url);
				}
			}
		}
	}

	private void editButtonActionPerformed(ActionEvent evt) {
		Object selectedUrl = startingUrlsList.getSelectedValue();
		if (selectedUrl != null) {
			editUrl(selectedUrl);
		}
	}

	/**
	 * Opens a new modal dialog around the shared editUrlPanel, prefilled with the element's string
	 * form. setVisible(true) blocks until the dialog is hidden by cancel or by a successful
	 * replacement in complete(). The window listener clears the dialog reference, and on
	 * windowClosed also the edited element.
	 */
	private void editUrl(Object url) {
		editedUrl = url;
		// String.valueOf keeps a null element from throwing; here it shows as the text "null".
		editUrlTextField.setText(String.valueOf(editedUrl));
		editUrlDialog = WindowUtilities.createDialog(this, "Edit Starting URL", true);
		editUrlDialog.setContentPane(editUrlPanel);
		editUrlDialog.pack();
		editUrlDialog.getRootPane().setDefaultButton(editUrlOkButton);
		editUrlDialog.setLocationRelativeTo(this);
		editUrlDialog.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
		    	LOG.debug("edit url dialog closing");
		    	editUrlDialog = null;
		    }
		    public void windowClosed(WindowEvent e) {
		    	LOG.debug("edit url dialog closed");
		    	editedUrl = null;
		    	editUrlDialog = null;
		    }
		});
		editUrlDialog.setVisible(true);
	}

	private void editUrlTextFieldPostInit() {
		SelectURLWordAction.install(editUrlTextField);
	}

	/**
	 * Validates the edited text on a new thread. Setting editedUrl marks the validator as an edit,
	 * so complete() replaces the element rather than adding a new one.
	 */
	private void editUrlOkButtonActionPerformed(ActionEvent evt) {
		URLValidator validator = new URLValidator(editUrlTextField.getText());
		validator.setEditedUrl(editedUrl);
		new Thread(validator).start();
	}

	/**
	 * Hiding the modal dialog lets the blocked setVisible call in editUrl return; the dialog
	 * reference is left for the window listener to clear.
	 */
	private void editUrlCancelButtonActionPerformed(ActionEvent evt) {
		editedUrl = null;
		if (editUrlDialog != null) {
			editUrlDialog.setVisible(false);
		}
	}

	private void cancelRuleButtonActionPerformed(ActionEvent evt) {
		closeRuleDialog();
	}

	/**
	 * Inserts the built rule at index 0 of the rules list model so it comes before existing rules;
	 * with no WebLight the rule is dropped. In both cases the dialog closes.
	 */
	private void okRuleButtonActionPerformed(ActionEvent evt) {
		if (webLight != null) {
			webLight.getURLRulesListModel().insertUrlRule(0, rulePanel.getURLRule());
		}
		closeRuleDialog();
	}

	/**
	 * Selection changes recompute whether Delete and Edit apply.
	 */
	private void startingUrlsListValueChanged(javax.swing.event.ListSelectionEvent evt) {
		enableRemoveButton();
		enableEditButton();
	}

	private void addFilesButtonActionPerformed(ActionEvent evt) {
		chooseFile();
	}

	private void selectAll(ActionEvent evt) {
		selectAll();
	}
	/**
	 * Selects every row, or clears the selection when the model is empty, since
	 * setSelectionInterval(0, -1) would be invalid.
	 */
	private void selectAll() {
		int count = startingUrlsList.getModel().getSize();
		if (count > 0) {
			startingUrlsList.setSelectionInterval(0, count - 1);
		} else {
			startingUrlsList.clearSelection();
		}
	}

	private void removeButtonActionPerformed(ActionEvent evt) {
		removeSelectedStartingURLs();
	}

	/**
	 * Returns the selected entries in ascending index order. Each is cast to URL, so a selected
	 * element of any other type throws ClassCastException.
	 */
	public URL[] getStartingURLs() {
		int[] indices = this.startingUrlsList.getSelectedIndices();
		URL[] returns = new URL[indices.length];
		for (int index = 0; index < indices.length; index++) {
			returns[index] = (URL) startingUrlsList.getModel().getElementAt(indices[index]);
		}
		return returns;
	}

	/**
	 * Removes selected rows as runs of consecutive indices, from the bottom up. For selected
	 * indices 1,2,3,6,7 it removes 6..7, then 1..3, and records the elements in the order
	 * 7,6,3,2,1. All removals go into one edit posted after the loop. With nothing selected the
	 * edit is empty and reports canUndo false.
	 */
	public void removeSelectedStartingURLs() {
		int[] indices = startingUrlsList.getSelectedIndices();
		if (indices != null) {
			RemoveStartingURLUndoableEdit edit = new RemoveStartingURLUndoableEdit();
			// remove from bottom so indices of remaining items do not change...
			for (int lastIndex = indices.length - 1; lastIndex >= 0;) {
				// find the range of consecutive selected indices, moving from last
				// to first
				int start = indices[lastIndex];
				edit.add(startingUrlsModel.elementAt(indices[lastIndex]));
				// end stays fixed at the highest index of the run while start walks down to the
				// lowest.
				int end = start;
				lastIndex--; // consider next item for possible range
				// start is decremented only after a match; a break skips that step, so start ends
				// at the lowest index of the run.
				for (; lastIndex >= 0; lastIndex--, start--) {
					// if the current item is the immediate predecessor of the
					// previous...
					if (indices[lastIndex] == start - 1) {
						// add to list
						edit.add(startingUrlsModel.elementAt(indices[lastIndex]));
					} else {
						break; // break the loop
					}
				}
				removeRange(start, end); // remove the range...
			}
			undoableEditHappend(edit);
		}
	}

	protected void removeRange(int fromIndex, int toIndex) {
		startingUrlsModel.removeRange(fromIndex, toIndex); // both ends inclusive
	}

	private void addUrlButtonActionPerformed(ActionEvent evt) {
		startURLValidation();	
	}

	/**
	 * Asks whether to add a URL that did not answer in time. showOptionDialog returns the chosen
	 * option's index, so "Add URL" at index 0 equals YES_OPTION. "Do not add URL" (index 1) or
	 * closing the dialog (-1) returns null and puts focus back in the add field.
	 */
	protected URL getValidURLTimeout(URL url) {
		String msg = "'" + url + "' has not responded yet.";
		JComponent message = MessagePane.createMessagePane(msg, "Are you sure that you want to add '" + url + "'?");
		String optionNo = "Do not add URL";
		String[] options = { "Add URL", optionNo };
		int option = JOptionPane.showOptionDialog(this, // parent
				message, // message
				"Confirm Add URL - WebLight",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, // icon
				options, optionNo);
		if (option == JOptionPane.YES_OPTION) {
			return url;
		} else {
			addUrlComponent.requestFocus();
			return null;
		}
	}

	/**
	 * Same choice pattern as getValidURLTimeout, for a response whose content type is not handled.
	 * Accepting makes complete() record a "sitemap" content type override for the URL.
	 */
	protected URL getValidURLContentType(URL url, String contentType) {
		String msg = "'" + contentType + "' is not a recognized content type.";
		JComponent message = MessagePane.createMessagePane(msg, "Is '" + url + "' a compressed (gzip) sitemap?");
		String optionNo = "Do not add URL";
		String[] options = { "Add Sitemap", optionNo };
		int option = JOptionPane.showOptionDialog(this, // parent
				message, // message
				"Confirm Add URL - WebLight",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, // icon
				options, optionNo);
		if (option == JOptionPane.YES_OPTION) {
			return url;
		} else {
			addUrlComponent.requestFocus();
			return null;
		}
	}
	
	/**
	 * Trims the typed text; if it is empty, shows an error and returns focus to the field.
	 * Otherwise it marks the Add button as validating, shows the wait cursor and disables the
	 * panel's children, then validates on a new thread. complete() undoes all three.
	 */
	protected void startURLValidation() {
		String text = addUrlComponent.getText();
		if (text != null) {
			text = text.trim();
		}
		if (text != null && text.length() > 0) {
			addUrlButton.setText("Validating");
			busyStart();
			setEnabled(false);
			// validate in a separate thread
			Runnable validator = new URLValidator(text);
			new Thread(validator).start();
		} else {
			JComponent message = MessagePane.createMessagePane("You must specify the URL to add.",
					"Type, drop or paste a URL into the area left of the add button");
			JOptionPane.showMessageDialog(this, // parent
					message, // message
					"URL required - WebLight", JOptionPane.ERROR_MESSAGE);
			addUrlComponent.requestFocus();
		}
	}

	/**
	 * Called from the validator's thread, so it re-posts itself with invokeLater and does its UI
	 * work on the event dispatch thread. The outcome is picked in order: a stored exception shows
	 * an error; a timeout asks for confirmation; a handled content type is accepted; any other
	 * type asks whether it is a sitemap. An accepted URL then either replaces the edited entry or
	 * is added. A rejected edit leaves the edit dialog open.
	 */
	protected void complete(URLValidator validator) {
		if (SwingUtilities.isEventDispatchThread()) {
			busyEnd();
			Exception ex = validator.getException();
			URL url;
			if (ex != null) {
				addURLException(validator.getUrlString(), ex);
				url = null;
			} else {
				if (validator.isTimedOut()) {
					url = getValidURLTimeout(validator.getUrl());
				} else if (MetadataUpdater.isContentTypeHandled(validator.getContentType())) {
					url = validator.getUrl();
				} else {
					url = getValidURLContentType(validator.getUrl(), validator.getContentType());
					if (url != null) {
						try {
							// Stores the override only after the user accepts; a storage failure
							// goes to WebLight's handler and the URL is still added.
							getNortedor().setOverrideContentType(url, "sitemap");
						} catch (StorageException ise) {
							getWebLight().handleException(ise);
						}
					}
				}
			}
			setEnabled(true);
			addUrlButton.setText("Add");
			if (url != null) {
				// group the resulting edits into one undoable edit...
				undoableEditSupport.beginUpdate();
				if (validator.isEdit()) {
					replaceStartingUrl(editedUrl, url);
					if (editUrlDialog != null) {
						editUrlDialog.setVisible(false);
						editUrlDialog = null;
						editedUrl = null;
					}
				} else {
					// The add field is cleared before the URL is added; that text removal is also
					// posted through the bridge and so falls inside the same compound edit.
					addUrlComponent.setText("");
					addStartingURL(url);
				}
				undoableEditSupport.endUpdate();
			}
		} else {
			SwingUtilities.invokeLater(new Runnable () {
				public void run() {
					complete(validator);
				}
			});
		}
	}

	/**
	 * Runnable that resolves the typed text to a URL and probes it, storing an exception, a
	 * timeout flag or the content type for complete() to read. Its fields are written on the
	 * worker thread and read by complete() after invokeLater.
	 */
	public class URLValidator implements Runnable {

		public URLValidator(String text) {
			urlString = text;
		}

		/**
		 * A non-null value only marks edit mode; the replacement itself uses the panel's
		 * editedUrl.
		 */
		private Object editedUrl = null;
		public void setEditedUrl(Object url) {
			editedUrl = url;
		}
		
		public boolean isEdit() {
			return editedUrl != null;
		}
		
		private String urlString = null;
		public String getUrlString() {
			return urlString;
		}

		/**
		 * Tries the text as given; if it is malformed and URLFactory finds no scheme in it, tries
		 * again with defaultURLPrefix prepended. If the retry also fails, the first exception is
		 * rethrown so the error describes the text as typed. Text with a scheme that fails is
		 * rethrown unchanged.
		 */
		protected URL getSupportedURL() throws MalformedURLException {
			try {
				return URLFactory.getInstance().getSupportedURL(urlString);
			} catch (MalformedURLException mue) {
				LOG.debug("getSupportedURL(" + urlString + ")", mue);
				if (URLFactory.getSchema(urlString) == null) {
					try {
						return URLFactory.getInstance().getSupportedURL(defaultURLPrefix + urlString);
					} catch (MalformedURLException mue2) {
						LOG.debug("getValidURL(" + defaultURLPrefix + urlString + ")", mue2);
						// throw original
						throw mue;
					}
				}
				throw mue;
			}
		}

		private Exception exception = null;

		public Exception getException() {
			return exception;
		}
		private URL url = null;

		public URL getUrl() {
			return url;
		}
		
		private boolean timedOut = false;
		
		public boolean isTimedOut() {
			return timedOut;
		}

		/**
		 * Resolves the URL, then opens it on a separate thread named after the URL and waits at
		 * most verifyURLWaitMillis. If that thread is still alive, timedOut is set and the opener
		 * keeps running unobserved; its later result is never read. complete(this) runs after both
		 * handled failure paths as well as on success.
		 */
		public void run() {
			try {
				url = getSupportedURL();
				// Replaces the typed text with the resolved form; if resolution fails this line is
				// skipped and error messages show the typed text.
				urlString = url.toString();
				OpenURLRunnable opener = new OpenURLRunnable(url);
				Thread openerThread = new Thread(opener, urlString);
				openerThread.start();
				try {
					LOG.trace("Waiting for response");
					openerThread.join(verifyURLWaitMillis);
					// i.e. has the opener thread timed out without a response (and with no exception)?
					timedOut = openerThread.isAlive();
					if (!timedOut) {
						exception = opener.getRunException();
						if (exception == null) {
							contentType = opener.getContentType();
						}
					}
				} catch ( InterruptedException ie){
					exception = ie;
				}
			} catch ( MalformedURLException mue ){
				exception = mue;
			}
			complete(this);
		}

		/**
		 * Stays "Unknown" after a timeout or exception, and complete() reads it only when neither
		 * occurred.
		 */
		private String contentType = "Unknown";

		public String getContentType() {
			return contentType;
		}
	}
	/**
	 * Scheme prepended to text that URLFactory reports as having none.
	 */
	private static String defaultURLPrefix = "http://";

	/**
	 * A class that just tries to open a URL and reads its content type.
	 */
	private class OpenURLRunnable implements Runnable {
		/**
		 * Probes a URL on its own thread; URLValidator reads its results only after join shows the
		 * thread has finished.
		 */
		private URL url;

		public OpenURLRunnable(URL url) {
			setURL(url);
		}

		public void setURL(URL url) {
			this.url = url;
		}

		private String contentType = "Unknown";
		private IOException runException;

		public String getContentType() {
			return contentType;
		}

		/**
		 * Reads the content type, then opens and immediately closes the input stream; opening the
		 * stream is what surfaces connection and HTTP failures as an IOException. Only IOException
		 * is caught.
		 */
		public void run() {
			try {
				URLConnection connection = url.openConnection();
				contentType = connection.getContentType();
				connection.getInputStream().close();
			} catch (IOException ioe) {
				runException = ioe;
			}
		}

		public IOException getRunException() {
			return runException;
		}

	}

	private String nullURLExceptionDescription = "Enter URL to be added";

	/**
	 * Shows an error naming the failing text, with the exception's localized message, if there is
	 * one, above a spelling hint. With no message, only the hint is shown and a warning is logged.
	 * Focus returns to the add field.
	 */
	public void addURLException(String badURL, Exception ex) {
		String lastInfo = "Please check your spelling and try again.";
		String exMessage = ExceptionMessageFactory.getLocalizedMessage(ex);
		String[] info;
		if (exMessage == null) {
			LOG.warn("addURLException no reason given for exception ", ex);
			info = new String[1];
			info[0] = lastInfo;
		} else {
			info = new String[2];
			info[0] = exMessage;
			info[1] = lastInfo;
		}
		String msg = "'" + badURL + "' cannot be checked.";
		JComponent message = MessagePane.createMessagePane(msg, info);
		String title = "Starting URL cannot be added - WebLight";
		JOptionPane.showMessageDialog(this, // parent
				message, // message
				title, JOptionPane.ERROR_MESSAGE);
		addUrlComponent.requestFocus();
	}

	/**
	 * The model allows duplicates. indexOf finds the first equal entry, so re-adding an existing
	 * URL selects the earlier copy as well. When an Nortedor is present, a modal rule dialog
	 * follows, and this call blocks until that dialog closes.
	 */
	public void addStartingURL(URL url) {
		startingUrlsModel.addElement(url);
		// select the added url
		int indexOfUrl = startingUrlsModel.indexOf(url);
		// Guards against the -1 that indexOf returns when no equal element is found.
		if (indexOfUrl > -1 && indexOfUrl < startingUrlsModel.size()) {
			startingUrlsList.addSelectionInterval(indexOfUrl, indexOfUrl);
		}
		// The edit is posted after the model change; called from complete() or chooseFile() it
		// joins their compound edit.
		undoableEditHappend(new AddStartingURLUndoableEdit(url));
		Nortedor nortedor = getNortedor();
		if (nortedor != null) {
			addURLRule(url);
		}
	}

	/**
	 * Fills placeholder {0} of the bundle's addURLRulePrompt pattern with the URL's external form.
	 */
	protected String getURLRulePrompt(URL url) {
		ResourceBundle rb = ResourceBundle.getBundle("com/bellelor/weblight/swing/resources/Text");
		return MessageFormat.format(rb.getString("addURLRulePrompt"), new Object[] { url.toExternalForm() });
	}

	/**
	 * Creates the modal rule dialog once and reuses it until it closes. Both window handlers and
	 * DISPOSE_ON_CLOSE dispose it and drop the reference, so a closed dialog is never shown again.
	 * The content pane is the shared addRulePane with OK as default button, so Enter confirms the
	 * rule.
	 */
	protected JDialog getRuleDialog() {
		if (ruleDialog == null) {
			ruleDialog = WindowUtilities.createDialog(this, "Add Rule - WebLight", true);
			CloseWindowAction closeAction = new CloseWindowAction();
			closeAction.setWindow(ruleDialog);
			closeAction.installAccelleratorKeyStroke(ruleDialog);
			ruleDialog.addWindowListener(new WindowAdapter() {
			    public void windowClosing(WindowEvent e) {
			    	LOG.debug("rule dialog closing");
			    	if (ruleDialog != null){
				    	ruleDialog.dispose();
			    	}
			    	ruleDialog = null;
			    }
			    public void windowClosed(WindowEvent e) {
			    	LOG.debug("rule dialog closed");
			    	ruleDialog = null;
			    }
			});
			ruleDialog.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
			ruleDialog.setContentPane(addRulePane);
			ruleDialog.pack();
			ruleDialog.getRootPane().setDefaultButton(okRuleButton);
			ruleDialog.setLocationRelativeTo(this);
		}
		return ruleDialog;
	}

	/**
	 * Actions given to every new rule; addURLRule clones the array so each rule owns its own
	 * array, while the action objects themselves are shared.
	 */
	private Object[] defaultRuleActions = new Object[] { URLAction.getCheckHtml(), URLAction.getCheckLinks() };

	/**
	 * Prefills a new rule with the default actions and a default condition derived from the URL,
	 * then shows the modal rule dialog. The call blocks until OK, Cancel or closing ends the
	 * dialog.
	 */
	protected void addURLRule(URL url) {
		rulePrompt.setText(getURLRulePrompt(url));
		URLRule rule = new URLRule();
		rule.setActions((Object[]) defaultRuleActions.clone());
		rule.setCondition(URLConditionFactory.getDefaultCondition(url));
		rulePanel.setURLRule(rule);
		getRuleDialog().setVisible(true);
	}

	/**
	 * Returns the live model; changes made through it reach the list and the data listener.
	 */
	public DefaultListModel getStartingUrlsModel() {
		return startingUrlsModel;
	}

	public synchronized void addUndoableEditListener(UndoableEditListener listener) {
		undoableEditSupport.addUndoableEditListener(listener);
	}

	public synchronized void removeUndoableEditListener(UndoableEditListener listener) {
		undoableEditSupport.removeUndoableEditListener(listener);
	}

	/**
	 * Hands the edit to UndoableEditSupport, which sends it to listeners at once or, inside
	 * beginUpdate/endUpdate, gathers it into a compound edit.
	 */
	protected void undoableEditHappend(UndoableEdit edit) {
		undoableEditSupport.postEdit(edit);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		// Builds three layouts: the rule pane and the edit pane, which become dialog content panes
		// on demand, and the panel itself. The data listener gets the model here, and setWebLight
		// later attaches it.
		startingURLsListDataListener = new StartingURLsListDataListener();
		addRulePane = new JPanel();
		rulePrompt = new JTextArea();
		rulePanel = new RulePanel();
		ruleCommandPanel = new JPanel();
		cancelRuleButton = new JButton();
		okRuleButton = new JButton();
		editUrlPanel = new JPanel();
		editUrlLabel = new JLabel();
		editUrlTextField = new JTextField();
		editUrlOkButton = new JButton();
		editUrlCancelButton = new JButton();
		addUrlComponent = new JTextField();
		addUrlButton = new JButton();
		jScrollPane1 = new JScrollPane();
		startingUrlsList = new JList();
		addFilesButton = new JButton();
		removeButton = new JButton();
		editButton = new JButton();
		selectAllButton = new JButton();

		startingURLsListDataListener.setModel(startingUrlsModel);

		addRulePane.setLayout(new GridBagLayout());

		rulePrompt.setColumns(40);
		rulePrompt.setEditable(false);
		rulePrompt.setLineWrap(true);
		rulePrompt.setRows(3);
		// Unformatted placeholder text; addURLRule replaces it with the formatted prompt for each
		// URL.
		rulePrompt.setText(java.util.ResourceBundle.getBundle("com/bellelor/weblight/swing/resources/Text").getString("addURLRulePrompt"));
		rulePrompt.setWrapStyleWord(true);
		rulePrompt.setOpaque(false);
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new java.awt.Insets(12, 12, 0, 12);
		addRulePane.add(rulePrompt, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.insets = new java.awt.Insets(6, 12, 0, 12);
		addRulePane.add(rulePanel, gridBagConstraints1);

		ruleCommandPanel.setLayout(new GridBagLayout());

		cancelRuleButton.setText("Cancel");
		cancelRuleButton.setToolTipText("Cancel Change");
		cancelRuleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelRuleButtonActionPerformed(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.RELATIVE;
		gridBagConstraints1.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints1.insets = new java.awt.Insets(6, 12, 12, 0);
		ruleCommandPanel.add(cancelRuleButton, gridBagConstraints1);

		okRuleButton.setText("OK");
		okRuleButton.setToolTipText("Update Rule");
		okRuleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okRuleButtonActionPerformed(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints1.insets = new java.awt.Insets(6, 12, 12, 12);
		ruleCommandPanel.add(okRuleButton, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints1.anchor = GridBagConstraints.SOUTHEAST;
		addRulePane.add(ruleCommandPanel, gridBagConstraints1);

		editUrlLabel.setText("URL");

		editUrlTextField.setColumns(48);
		editUrlTextField.setToolTipText("Edit Starting URL");
		editUrlTextFieldPostInit();

		editUrlOkButton.setText("Update URL");
		editUrlOkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				editUrlOkButtonActionPerformed(evt);
			}
		});

		editUrlCancelButton.setText("Cancel");
		editUrlCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				editUrlCancelButtonActionPerformed(evt);
			}
		});

		// Edit pane layout: label and stretching text field in one row, then Cancel and Update
		// right-aligned below, with extra vertical gap at the bottom.
		GroupLayout editUrlPanelLayout = new GroupLayout(editUrlPanel);
		editUrlPanel.setLayout(editUrlPanelLayout);
		editUrlPanelLayout.setHorizontalGroup(
			editUrlPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(editUrlPanelLayout.createSequentialGroup()
				.addContainerGap()
				.add(editUrlPanelLayout.createParallelGroup(GroupLayout.LEADING)
					.add(editUrlPanelLayout.createSequentialGroup()
						.add(editUrlLabel)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(editUrlTextField, GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE))
					.add(GroupLayout.TRAILING, editUrlPanelLayout.createSequentialGroup()
						.add(editUrlCancelButton)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(editUrlOkButton)))
				.addContainerGap())
		);
		editUrlPanelLayout.setVerticalGroup(
			editUrlPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(editUrlPanelLayout.createSequentialGroup()
				.addContainerGap()
				.add(editUrlPanelLayout.createParallelGroup(GroupLayout.BASELINE)
					.add(editUrlLabel)
					.add(editUrlTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(editUrlPanelLayout.createParallelGroup(GroupLayout.BASELINE)
					.add(editUrlOkButton)
					.add(editUrlCancelButton))
				.addContainerGap(228, Short.MAX_VALUE))
		);

		setLayout(new GridBagLayout());

		setToolTipText("Select and/or Add URLs to start checking");
		addUrlComponent.setColumns(20);
		addUrlComponent.setToolTipText("Enter URL to Add");
		addUrlComponent.setMinimumSize(new java.awt.Dimension(240, 22));
		// Wires drag and drop, undo forwarding and Add-button enabling to the add field; it needs
		// both the field and undoableEditListenerBridge to exist.
		addUrlComponentPostInit();
		addUrlComponent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addUrlComponentActionPerformed(evt);
			}
		});
		addUrlComponent.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				StartingURLsPanel.this.focusLost(evt);
			}

			public void focusGained(FocusEvent evt) {
				StartingURLsPanel.this.focusGained(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		gridBagConstraints1.weightx = 1.0;
		add(addUrlComponent, gridBagConstraints1);

		addUrlButton.setIcon(IconFactory.getResourceIcon("resources/Left16.gif"));
		addUrlButton.setText("Add");
		addUrlButton.setToolTipText("Add location on left");
		// Starts disabled; enableAddButton enables it once the field holds non-blank text.
		addUrlButton.setEnabled(false);
		addUrlButton.setHorizontalAlignment(SwingConstants.LEFT);
		addFocusListeners(addUrlButton);
		addUrlButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addUrlButtonActionPerformed(evt);
			}
		});
		addUrlButton.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				StartingURLsPanel.this.focusLost(evt);
			}

			public void focusGained(FocusEvent evt) {
				StartingURLsPanel.this.focusGained(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.insets = new java.awt.Insets(0, 6, 0, 0);
		add(addUrlButton, gridBagConstraints1);

		startingUrlsList.setModel(startingUrlsModel);
		startingUrlsList.setToolTipText("Select URL(s) to Check");
		startingUrlsList.setVisibleRowCount(6);
		// The list's paste key maps to the same Action object the add field registers under that
		// name.
		startingUrlsList.getActionMap().put(PASTE_ACTION_NAME, addUrlComponent.getActionMap().get(PASTE_ACTION_NAME));
		addFocusListeners(startingUrlsList);
		startingUrlsList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
				startingUrlsListValueChanged(evt);
			}
		});
		startingUrlsList.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				startingUrlsListMouseClicked(evt);
			}
		});

		jScrollPane1.setViewportView(startingUrlsList);

		// The list takes column 0 and all remaining rows, growing in both directions; the buttons
		// stack in column 1.
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.insets = new java.awt.Insets(6, 0, 0, 0);
		add(jScrollPane1, gridBagConstraints1);

		addFilesButton.setText("Add File(s)...");
		addFilesButton.setToolTipText("Add File to Check");
		addFilesButton.setHorizontalAlignment(SwingConstants.LEFT);
		addFocusListeners(addFilesButton);
		addFilesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addFilesButtonActionPerformed(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.insets = new java.awt.Insets(6, 6, 0, 0);
		add(addFilesButton, gridBagConstraints1);

		removeButton.setText("Delete");
		removeButton.setToolTipText("Delete Selected URL(s) from List");
		removeButton.setEnabled(false);
		removeButton.setHorizontalAlignment(SwingConstants.LEFT);
		addFocusListeners(removeButton);
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeButtonActionPerformed(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.insets = new java.awt.Insets(6, 6, 0, 0);
		add(removeButton, gridBagConstraints1);

		editButton.setText("Edit");
		editButton.setToolTipText("Edit selected URL");
		editButton.setEnabled(false);
		editButton.setHorizontalAlignment(SwingConstants.LEFT);
		editButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				editButtonActionPerformed(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.NORTH;
		gridBagConstraints1.insets = new java.awt.Insets(6, 6, 0, 0);
		add(editButton, gridBagConstraints1);

		selectAllButton.setText("Select All");
		selectAllButton.setToolTipText("Select All URL's");
		selectAllButton.setHorizontalAlignment(SwingConstants.LEFT);
		addFocusListeners(selectAllButton);
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectAll(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints1.gridheight = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.insets = new java.awt.Insets(6, 6, 0, 0);
		add(selectAllButton, gridBagConstraints1);

	}

	/**
	 * Records the elements removed by one delete. Undo appends them to the end of the model in
	 * recorded order rather than at their old positions. Redo removes every equal entry, including
	 * duplicates that were not part of the delete.
	 */
	public class RemoveStartingURLUndoableEdit extends AbstractUndoableEdit {

		/**
		 * Created on the first add; stays null for a delete with no selection, which makes canUndo
		 * and canRedo false.
		 */
		private List removed;

		protected RemoveStartingURLUndoableEdit() {
		}

		public void add(Object o) {
			if (removed == null) {
				removed = new LinkedList();
			}
			removed.add(o);
		}

	    public boolean canUndo() {
	    	return removed != null && removed.size() > 0 && super.canUndo();
	    }
	    
	    public boolean canRedo() {
	    	return removed != null && removed.size() > 0 && super.canRedo();
	    }
	    
	    public String getPresentationName() {
	    	// Plural only when more than one element was recorded.
	    	return "Delete URL" + (removed != null && removed.size() > 1 ? "s" : "");
	    }
	    
	    public boolean isSignificant() {
	    	return true;
	    }
	    
		@Override
		public void die() {
			// Dropping the list makes canUndo and canRedo false after the edit dies.
			removed = null;
			super.die();
		}

		public void undo() throws CannotUndoException {
			super.undo();
			if (LOG.isDebugEnabled()) {
				LOG.debug("undo() " + getUndoPresentationName());
			}
			if (removed != null) {
				Object[] toAdd = new Object[removed.size()];
				removed.toArray(toAdd);
				for (int toAddIndex = 0; toAddIndex < toAdd.length; toAddIndex++) {
					startingUrlsModel.addElement(toAdd[toAddIndex]);
					if (LOG.isDebugEnabled()) {
						LOG.debug("undo() added " + toAdd[toAddIndex]);
					}
				}
			}
		}

		public void redo() throws CannotRedoException {
			super.redo();
			LOG.debug("redo() " + getRedoPresentationName());
			if (removed != null) {
				Object[] toRemove = new Object[removed.size()];
				removed.toArray(toRemove);
				for (int toRemoveIndex = 0; toRemoveIndex < toRemove.length; toRemoveIndex++) {
					while (startingUrlsModel.removeElement(toRemove[toRemoveIndex])) {
						// remove all occurrences...
					}
				}
			}
		}

		public String getUndoPresentationName() {
			return super.getUndoPresentationName();
		}

		public String getRedoPresentationName() {
			return super.getRedoPresentationName();
		}

	}

	/**
	 * Records one added URL. Undo removes every entry equal to it, including earlier duplicates;
	 * redo appends it once at the end.
	 */
	public class AddStartingURLUndoableEdit extends AbstractUndoableEdit {

		private URL url;

		public AddStartingURLUndoableEdit(URL url) {
			this();
			setUrl(url);
		}

		protected AddStartingURLUndoableEdit() {
		}

		public URL getUrl() {
			return url;
		}

		protected void setUrl(URL url) {
			this.url = url;
		}

	    /**
	     * die() sets url to null, so a dead edit reports it can neither undo nor redo.
	     */
	    public boolean canUndo() {
	    	return url != null && super.canUndo();
	    }
	    
	    public boolean canRedo() {
	    	return url != null && super.canRedo();
	    }
	    
	    public String getPresentationName() {
	    	URL u = getUrl();
	    	if (u == null) {
		    	return "Add URL";
	    	} else {
		    	return "Add " + u;
	    	}
	    }
	    
	    public boolean isSignificant() {
	    	return true;
	    }
	    
		@Override
		public void die() {
			url = null;
			super.die();
		}

		public void undo() throws CannotUndoException {
			super.undo();
			LOG.debug("undo() " + getUndoPresentationName());
			while (url != null && startingUrlsModel.removeElement(url)) {
				// remove all occurrences...
			}
		}

		public void redo() throws CannotRedoException {
			super.redo();
			LOG.debug("redo() " + getRedoPresentationName());
			startingUrlsModel.addElement(getUrl());
		}

	}

	/**
	 * Forwards edits from text documents, here the add field, to the panel's UndoableEditSupport,
	 * so listeners get text edits and list edits in one stream.
	 */
	public class UndoableEditListenerBridge implements UndoableEditListener {
		/**
		 * Receives UndoableEditEvents from text components and posts their
		 * edits to this panel's undoable edit support.
		 * 
		 * @param e The event that we have received from our text components
		 */
		public void undoableEditHappened(UndoableEditEvent e) {
			undoableEditSupport.postEdit(e.getEdit());
		}
	}

	/**
	 * Extensions matched by the default file filter.
	 */
	private static final String[] HTML_EXTENSIONS = { "html", "htm" };

	/**
	 * Filters offered by chooseFile; the first becomes the active filter, and a null or empty
	 * array leaves the chooser's defaults.
	 */
	private FileFilter[] filters = new FileFilter[] { new ExtensionFileFilter(HTML_EXTENSIONS, "HTML Files") };

	public FileFilter[] getFilters() {
		return filters;
	}

	public void setFilters(FileFilter[] v) {
		filters = v;
	}

	private transient UndoableEditSupport undoableEditSupport = new UndoableEditSupport(this);

	/**
	 * Each chosen file is added in turn. With an Nortedor present, each one opens its own rule
	 * dialog. A file that fails shows its own error and does not stop the rest. All adds in one
	 * choice undo as a single step.
	 */
	protected void chooseFile() {
		// Shows a multi-selection open dialog restricted to files and adds each chosen file as a
		// file URL.
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		FileFilter[] filters = getFilters();
		if (filters != null && filters.length > 0) {
			for (int filtersIndex = 0; filtersIndex < filters.length; filtersIndex++) {
				chooser.addChoosableFileFilter(filters[filtersIndex]);
			}
			// use this as the active filter...
			chooser.setFileFilter(filters[0]);
		}
		int opt = chooser.showOpenDialog(this);
		LOG.debug("chooser returns " + opt);
		if (opt == JFileChooser.APPROVE_OPTION) {
			File[] selectedFiles = chooser.getSelectedFiles();
			if (selectedFiles != null) {
				LOG.debug("chooser " + selectedFiles.length + " selectedFiles");
				// An empty multi-selection falls back to the single selected file; if that is null
				// too, the loop runs zero times.
				if (selectedFiles.length == 0) {
					File selected = chooser.getSelectedFile();
					if (selected != null) {
						selectedFiles = new File[1];
						selectedFiles[0] = selected;
					}
				}
				// Opens one compound edit around all adds; endUpdate runs after the loop because
				// each failure is caught inside it.
				undoableEditSupport.beginUpdate();
				for (int selectedFilesIndex = 0; selectedFilesIndex < selectedFiles.length; selectedFilesIndex++) {
					File file = selectedFiles[selectedFilesIndex];
					if (file != null) {
						try {
							addStartingURL(file.toURL());
						} catch (Exception ex) {
							addURLException(file.toString(), ex);
						}
					}
				}
				undoableEditSupport.endUpdate();
			}
		}
	}

	/**
	 * Enables Add when the field has non-blank text and mirrors that in the addingUrl property on
	 * every document change.
	 */
	private void enableAddButton() {
		boolean enabled = addUrlComponent != null && addUrlComponent.getText().trim().length() > 0;
		setAddingUrl(enabled);
		addUrlButton.setEnabled(enabled);
	}

	/**
	 * All three document callbacks recompute the button state, so typing, deleting, pasting and
	 * dropping all count.
	 */
	private void addEnableAddButtonListener() {
		addUrlComponent.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				enableAddButton();
			}
			public void removeUpdate(DocumentEvent e) {
				enableAddButton();
			}
			public void changedUpdate(DocumentEvent e) {
				enableAddButton();
			}
		});
	}

	/**
	 * Delete is enabled while at least one row is selected.
	 */
	private void enableRemoveButton() {
		removeButton.setEnabled(startingUrlsList != null && startingUrlsList.getSelectedIndex() != -1);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		super.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		super.removePropertyChangeListener(l);
	}

	private boolean addingUrl;

	public boolean isAddingUrl() {
		return addingUrl;
	}

	/**
	 * Bound property "addingUrl"; firePropertyChange sends nothing when old and new values are
	 * equal, so repeated calls with the same value notify no one.
	 */
	public void setAddingUrl(boolean addingUrl) {
		boolean oldAddingUrl = this.addingUrl;
		this.addingUrl = addingUrl;
		firePropertyChange("addingUrl", new Boolean(oldAddingUrl), new Boolean(addingUrl));
	}

	/**
	 * Replaces the first entry equal to urlToBeReplaced. If no entry matches, the list is
	 * unchanged, but a rule dialog still opens when an Nortedor exists.
	 */
	private void replaceStartingUrl(Object urlToBeReplaced, URL url) {
		// setElementAt changes the entry in place and posts no undoable edit from this method.
		int urlIndex = this.startingUrlsModel.indexOf(urlToBeReplaced);
		if (urlIndex > -1) {
			startingUrlsModel.setElementAt(url, urlIndex);
		}
		if (getNortedor() != null) {
			addURLRule(url);
		}
	}

	/**
	 * Edit is enabled only when exactly one row is selected.
	 */
	private void enableEditButton() {
		editButton.setEnabled(startingUrlsList != null && startingUrlsList.getSelectedIndices() != null && startingUrlsList.getSelectedIndices().length == 1);
	}

	/**
	 * Focus listener shared by the add field, list and buttons. On focus gain it points the copy
	 * and paste proxies at the focused component's actions. A component that is not a JComponent
	 * clears both. Focus loss changes nothing, so the proxies keep the last targets.
	 */
	public class InstallEditActionsListener implements FocusListener, Serializable {

		public InstallEditActionsListener() {
		}
		
		public void focusGained(FocusEvent focusEvent) {
			if (focusEvent != null) {
				Component comp = focusEvent.getComponent();
				try {
					setEditActions((JComponent)comp);
					return;
				} catch (ClassCastException ignored){
				}
				setEditActions((JComponent)null);
			}
		}

		public void focusLost(FocusEvent focusEvent) {
		}

	}

	/**
	 * Either delegate becomes null when the map has no action under that key.
	 */
	public void setEditActions(ActionMap actions) {
		
		if (actions != null) {
			copyAction.setDelegate(actions.get(COPY_ACTION_NAME));
			pasteAction.setDelegate(actions.get(PASTE_ACTION_NAME));
		} else {
			copyAction.setDelegate(null);
			pasteAction.setDelegate(null);
		}
	}

	public void setEditActions(JComponent comp) {
		ActionMap map = null;
		if (comp != null) {
			map = comp.getActionMap();
		}
		setEditActions(map);
	}

	protected void addFocusListeners(Component comp) {
		comp.addFocusListener(editActionInstaller);
	}
	/**
	 * One shared instance serves every component passed to addFocusListeners.
	 */
	protected FocusListener editActionInstaller = new InstallEditActionsListener();
	/**
	 * Registered on the add field's document in addUrlComponentPostInit.
	 */
	protected UndoableEditListenerBridge undoableEditListenerBridge = new UndoableEditListenerBridge();

	/**
	 * Loads the model from the Nortedor and, once attached, receives the model's change events.
	 */
	private StartingURLsListDataListener startingURLsListDataListener;

	public WebLight getWebLight() {
		return webLight;
	}

	/**
	 * Returns null when no WebLight is set; callers use that to skip content type overrides and
	 * rule dialogs.
	 */
	protected Nortedor getNortedor() {
		if (webLight != null) {
			return webLight.getNortedor();
		}
		return null;
	}

	/**
	 * The exception handler is set before nortedorChanged, which may report load errors.
	 */
	public void setWebLight(WebLight webLight) {
		LOG.debug("setWebLight");
		this.webLight = webLight;
		if (webLight != null) {
			startingURLsListDataListener.setExceptionHandler(webLight.getErrHandler());
		} else {
			startingURLsListDataListener.setExceptionHandler(SystemExceptionHandler.getInstance());
		}
		nortedorChanged(); // sets nortedor...
	}

	/**
	 * Detaches the data listener before clearing and reloading, so neither step is reported back
	 * to it, and reattaches it at the end on every path. After a successful load all entries are
	 * selected; on a StorageException whatever was loaded stays and the error goes to WebLight.
	 * With no WebLight the list stays empty.
	 */
	public void nortedorChanged() {
		startingUrlsModel.removeListDataListener(startingURLsListDataListener);
		startingUrlsModel.removeAllElements();
		if (webLight != null) {
			startingURLsListDataListener.setNortedor(webLight.getNortedor());
			try {
				startingURLsListDataListener.load(startingUrlsModel);
				// select the loaded urls
				selectAll();
				LOG.debug("loaded starting urls");
			} catch (StorageException se) {
				LOG.error("Cannot load starting urls", se);
				webLight.handleException(se);
			}
		} else {
			startingURLsListDataListener.setNortedor(null);
		}
		startingUrlsModel.addListDataListener(startingURLsListDataListener);
	}

	/**
	 * Proxy registered under PASTE_ACTION_NAME, retargeted on focus the same way as copyAction.
	 */
	private ActionProxy pasteAction = new ActionProxy();
	{
		pasteAction.putValue(Action.NAME, "Paste");
		pasteAction.putValue(Action.SHORT_DESCRIPTION, "Paste");
	}

	/**
	 * Single model shared by the list, the data listener, the removal logic and both undoable edit
	 * types.
	 */
	private DefaultListModel startingUrlsModel = new DefaultListModel();

	/**
	 * The field takes part in drag and drop, forwards its text edits to the panel's undo support,
	 * toggles the Add button as its text changes, and gains SelectURLWordAction.
	 */
	private void addUrlComponentPostInit() {
		addFocusListeners(addUrlComponent);
		TextDragGestureListener.createDragGestureRecognizer(addUrlComponent);
		TextDropTargetListener.enableDrop(addUrlComponent);
		addUrlComponent.getDocument().addUndoableEditListener(undoableEditListenerBridge);
		addEnableAddButtonListener();
		SelectURLWordAction.install(addUrlComponent);
	}

	/**
	 * Components built in initComponents; editUrlPanel and addRulePane become content panes of
	 * dialogs created on demand.
	 */
	private JButton addFilesButton;
	private JPanel addRulePane;
	private JButton addUrlButton;
	private JTextField addUrlComponent;
	private JButton cancelRuleButton;
	private JButton editButton;
	private JButton editUrlCancelButton;
	private JLabel editUrlLabel;
	private JButton editUrlOkButton;
	private JPanel editUrlPanel;
	private JTextField editUrlTextField;
	private JScrollPane jScrollPane1;
	private JButton okRuleButton;
	private JButton removeButton;
	private JPanel ruleCommandPanel;
	private RulePanel rulePanel;
	private JTextArea rulePrompt;
	private JButton selectAllButton;
	private JList startingUrlsList;

}
