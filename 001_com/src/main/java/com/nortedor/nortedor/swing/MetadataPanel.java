package com.nortedor.nortedor.swing;

import com.bellelor.swing.ActionProxy;
import com.bellelor.swing.LayoutGuide;
import com.bellelor.swing.UpdateActionProxyMapFocusListener;
import com.nortedor.nortedor.Metadata;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
	Depicts attributes of Metadata
*/
public class MetadataPanel extends JPanel {
	public MetadataPanel () {
		// false turns off double buffering for this panel.
		super (false);

		copyAction .putValue (Action.NAME, "Copy");
		copyAction .putValue (Action.SHORT_DESCRIPTION, "Copy");

		// This listener must exist before the fields below, since each one registers it. It gets
		// this panel's ActionMap, which initActionMap fills later.
		editActionsFocusListener = new UpdateActionProxyMapFocusListener (
			getActionMap ()
		);
		
		// lastModifiedLabel
		lastModifiedView = new JTextField (dateViewLength);
		// Read-only, but a non-editable JTextField can still take focus, so its text can be
		// selected and copied.
		lastModifiedView .setEditable (false);
		lastModifiedView .addFocusListener (editActionsFocusListener);
		
		// lastRequestedLabel
		lastRequestedView = new JTextField (dateViewLength);
		lastRequestedView .setEditable (false);
		lastRequestedView .addFocusListener (editActionsFocusListener);
		
		// contentLengthLabel
		contentLengthView = new JTextField (10);
		contentLengthView .setEditable (false);
		contentLengthView .addFocusListener (editActionsFocusListener);
		
		// contentTypeLabel
		contentTypeView = new JTextField (40);
		contentTypeView .setEditable (false);
		contentTypeView .addFocusListener (editActionsFocusListener);
		
		// responseCodeLabel
		responseCodeView = new JTextField (40);
		responseCodeView .setEditable (false);
		responseCodeView .addFocusListener (editActionsFocusListener);
		
		// Order matters. initInstance installs the GridBagLayout and both constraints that
		// layoutInstance passes to add. Reversed, the views would be added with null constraints
		// under the panel's default layout.
		initInstance ();
		
		layoutInstance ();
	}
	
	//------------------------
	//  Initialization
	//------------------------
	
	protected void initInstance () {
		initLayout ();
		initActionMap ();
	}
	
	protected void initActionMap () {
		ActionMap map = getActionMap ();
		// JComponent normally creates its ActionMap lazily, so this branch runs only if a null map
		// was set.
		if (map == null) {
			map = new ActionMap ();
			setActionMap (map);
		}
		
		// Anything looking up the copy action must use this exact key.
		map .put ("copy-to-clipboard", getCopyAction ());
	}
	
	
	/**
	Action for copying from a view to the clipboard */
	private ActionProxy copyAction = new ActionProxy ();
	private UpdateActionProxyMapFocusListener editActionsFocusListener;
	
	/**
	Answers the Action which copies from a view to the clipboard.
	*/
	protected Action getCopyAction () {
		return copyAction;
	}

	 
	 //=====( views )===========================
	private static int dateViewLength = 30;
	
	private JTextField lastModifiedView;
	private JTextField lastRequestedView;
	private JTextField contentLengthView;
	private JTextField contentTypeView;
	private JTextField responseCodeView;
	
	GridBagConstraints lConstraints;
	GridBagConstraints rConstraints;
	GridBagLayout grid;
	
	//=====( access to views )========================
		
	public JTextField getLastModifiedView () {
		return lastModifiedView;
	}
	public JTextField getLastRequestedView () {
		return lastRequestedView;
	}
	public JTextField getContentLengthView () {
		return contentLengthView;
	}
	public JTextField getContentTypeView () {
		return contentTypeView;
	}
	public JTextField getResponseCodeView () {
		return responseCodeView;
	}

	
	
	//================( internal layout methods )==========================

	protected void initLayout () {
		grid = new GridBagLayout ();
		setLayout (grid);
		
		// create label constraints
		lConstraints = new GridBagConstraints ();
		LayoutGuide.setInsets (lConstraints .insets, false, false, false, false);
		// Labels keep their natural width and sit at the left of their cell.
		lConstraints .fill = GridBagConstraints .NONE;
		lConstraints .anchor = GridBagConstraints .WEST;
	
		// create field constraints
		rConstraints = new GridBagConstraints ();
		LayoutGuide.setInsets (rConstraints .insets, false, true, false, true);
		rConstraints .fill = GridBagConstraints .HORIZONTAL;
		rConstraints .weightx = 1.0;
		// REMAINDER ends the row after each field. So every addLabeledInput call makes one row,
		// and weightx gives the field all the extra width.
		rConstraints .gridwidth = GridBagConstraints .REMAINDER;
		rConstraints .anchor = GridBagConstraints .WEST;
		
	}
	
	/**
	 * Needs initLayout first. GridBagLayout copies the constraints on add, so every row can share
	 * the same two objects.
	 */
	protected void addLabeledInput (JComponent label, JComponent input) {
		add (label, lConstraints);
		add (input, rConstraints);
	}
	
	protected void layoutInstance () {
		addLabeledInput (new JLabel ("Modified"), getLastModifiedView ());
		addLabeledInput (new JLabel ("Checked"), getLastRequestedView ());
		addLabeledInput (new JLabel ("Length"), getContentLengthView ());
		addLabeledInput (new JLabel ("Type"), getContentTypeView ());
		addLabeledInput (new JLabel ("Status"), getResponseCodeView ());
		
		// add vertical glue at the bottom to use up the space
		GridBagConstraints fillerC = new GridBagConstraints ();
		// The only component with weighty, so it takes all spare height and keeps the rows packed
		// at the top.
		fillerC .weighty = 1.0;
		fillerC .gridheight = GridBagConstraints .REMAINDER;
		fillerC .gridwidth = GridBagConstraints .REMAINDER;
		add (Box .createVerticalGlue (), fillerC);
	}

	
	
	//================( Depicting information )==========================
	
	//----------( setting the Metadata to depict )---------------
	
	
	/**
		Depict the given Metadata METADATA
	*/
	public void  setMetadata (Metadata metadata) {
		if (metadata != null) {
			setLastModified (metadata .getLastModified ());
			setLastRequested (metadata .getLastRequested ());
			setContentLength (metadata .getContentLength ());
			setContentType (metadata .getContentType ());
			setStatus (metadata .getResponseCode (), metadata .getResponseMessage ());
		}
		else {
			// Null metadata resets every view to its unknown form. Dates show "Unknown", the
			// length is blank, the type is cleared and the status shows "? ".
			setLastModified (0);
			setLastRequested (0);
			setContentLength (CONTENT_LENGTH_NULL);
			setContentType (CONTENT_TYPE_NULL);
			setStatus (RESPONSE_CODE_NULL, RESPONSE_MESSAGE_NULL);
		}
	}
	
	//------------------( depicting individual values )------------------------
	
	private static final int CONTENT_LENGTH_NULL = -1;
	/**
	 * setText(null) on a JTextField just deletes the old text.
	 */
	private static final String CONTENT_TYPE_NULL = null;
	private static final int RESPONSE_CODE_NULL = 0;
	private static final String RESPONSE_MESSAGE_NULL = "";
	
	/**
		Format for the label for unknown dates */
	static final String DATE_UNKNOWN_LABEL = "Unknown";
	/**
		Takes a time in miliseconds and formats it as a date to display */
	protected String formatDate (long millis) {
		// 0 means unknown, so a real timestamp of exactly 0 also shows "Unknown".
		if (millis == 0)
			return DATE_UNKNOWN_LABEL;
		return new Date (millis) .toString ();
	}
	/**
		Sets the time to represent the last modified date
	*/
	protected void setLastModified (long modified) {
		JTextField label;
		label = getLastModifiedView ();
		if (label != null)
			label .setText (formatDate (modified));
	}
	/**
		Sets the time to represent the last requested date
	*/
	protected void setLastRequested (long requested) {
		JTextField label;
		label = getLastRequestedView ();
		if (label != null)
			label .setText (formatDate (requested));
	}
	/**
		Formats the content length to display; empty when unknown */
	protected String formatContentLength (int len) {
		// Only -1 is blanked; any other negative length prints as a number.
		if (len ==  CONTENT_LENGTH_NULL)
			return "";
		return String .valueOf (len);
	}
	/**
		Sets the length to represent the content length
	*/
	protected void setContentLength (int len) {
		JTextField label;
		label = getContentLengthView ();
		if (label != null)
			label .setText (formatContentLength (len));
	}
	/**
		Sets the type to represent the content type
	*/
	protected void setContentType (String type) {
		JTextField label;
		label = getContentTypeView ();
		if (label != null)
			label .setText (type);
	}
	/**
		sets the display of the text field thet represents the
		 status for MESSAGE and CODE.
	*/
	protected void setStatus (int code, String message) {
		JTextField label;
		label = getResponseCodeView ();
		if (label != null) {
			if (message == null)
				message = "";
			// A code of 404 with message "Not Found" gives "404 Not Found". Code 0 with an empty
			// message gives "? " with a trailing space.
			String status = formatResponseCode (code) + " " + message;
			label .setText (status);
		}
	}
	/**
		Formats the response code to display; "?" when unknown */
	protected String formatResponseCode (int code) {
		// 0 is the "no response code" value set for null metadata.
		if (code == 0)
			return "?";
		return String .valueOf (code);
	}
}
