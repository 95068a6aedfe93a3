/*
 * A form panel that shows fetch metadata for one URL as read-only text and edits three sitemap
 * values (priority, change frequency, last modified) in combo boxes. setMetadata fills everything
 * while isLoading is true, so the setters select combo items without firing property changes.
 * After loading, combo action listeners pass user choices to the same setters, which fire property
 * changes named by the PROPERTY_ constants. Each setter stores the new value first and acts only
 * when the null-tolerant equals finds a change, so the action event from its own setSelectedItem
 * call comes back as a no-op.
 */
package com.bellelor.weblight.swing.details;

import com.bellelor.swing.ComboSupport;
import com.bellelor.weblight.swing.xmlsitemap.ChangeFreqComboBoxModel;
import com.bellelor.weblight.swing.xmlsitemap.LastModifiedComboBox;
import com.bellelor.weblight.swing.xmlsitemap.LastModifiedFormatter;
import com.bellelor.weblight.swing.xmlsitemap.PriorityComboBox;
import com.nortedor.nortedor.Metadata;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

/**
 * MetadataInfoPanel
 * 
 */
@SuppressWarnings("serial")
public class MetadataInfoPanel extends JPanel
{

	/**
	 * Logs rejected or uncastable combo selections and dates that cannot be formatted, instead of
	 * throwing on the event thread.
	 */
	static private final Logger logger = Logger
			.getLogger(MetadataInfoPanel.class.getName());

	/** Creates new form MetadataInfoPanel */
	public MetadataInfoPanel() {
		// Field initializers have already run here, so the formatter and lastModifiedComboBox
		// exist before initComponents wires them in; this formatter serves only the last-modified
		// and last-checked text fields.
		lastModifiedFormatter.setDateOnly(false);
		initComponents();
	}

	/**
	 * Used to prevent firing events when loading data.
	 */
	private boolean isLoading = false;
	

	/**
	 * Assigned only through setMetadata; it appears in the warning for an unrecognized change
	 * frequency.
	 */
	private transient URL url;

	/**
	 * Null metadata clears the fetch fields to their sentinels, while the three sitemap arguments
	 * are applied either way, for example setMetadata(null, 0.5, null, null) shows "Unknown"
	 * dates, a blank length, status "? ", and selects 0.5 and "".
	 */
	public void setMetadata(Metadata metadata, Number priority, String changeFreq, Date lastModified) {
		isLoading = true;

		final Date lastModDate;
		
		if (metadata != null) {
			setURL(metadata.getURL());
			setLastModified(metadata.getLastModified());
			// Kept in a final local so both branches assign it once before it is passed to the
			// combo's init below.
			lastModDate = metadata.getLastModifiedDate(); // For easy access later for JComboBox
			setLastRequested(metadata.getLastRequested());
			setContentLength(metadata.getContentLength());
			setContentType(metadata.getContentType());
			setStatus(metadata.getResponseCode(), metadata.getResponseMessage());
		} else {
			// Sentinels chosen so each formatter prints a placeholder: 0 becomes "Unknown", -1 a
			// blank length, response code 0 "?".
			setURL(null);
			setLastModified(0L);
			lastModDate = null;
			setLastRequested(0L);
			setContentLength(CONTENT_LENGTH_NULL);
			setContentType(CONTENT_TYPE_NULL);
			setStatus(RESPONSE_CODE_NULL, RESPONSE_MESSAGE_NULL);
		}

		setSitemapPriority(priority);
		setSitemapChangeFreq(changeFreq);
		
		// Hands the combo both the sitemap date and the date taken from the metadata.
		lastModifiedComboBox.init(lastModified, lastModDate);
		
		// Assigned directly rather than through setSitemapLastModified, so no comparison,
		// reselection or event occurs here.
		sitemapLastModified = lastModified;
		
		isLoading = false;
	}

	/**
	 * Set the URL.
	 * 
	 * @param value
	 *            the URL of the displayed metadata
	 */
	protected void setURL(URL value) {
		url = value;
	}

	/**
	 * Get the URL.
	 * 
	 * @return the URL of the displayed metadata
	 */
	public URL getURL() {
		return url;
	}
	
	//
	// Handle site map properties
	//
	public static String PROPERTY_SITEMAP_PRIORITY = "sitemapPriority";
	/**
	 * Starts null, so the first non-null priority counts as a change.
	 */
	private transient Number siteMapPriority;
	public final static String PROPERTY_SITEMAP_CHANGE_FREQ = "sitemapChangeFreq";
	
	public Number getSitemapPriority() {
		return siteMapPriority;
	}
	
	/**
	 * Reentry from the combo's action event finds an equal value and stops, because the field is
	 * assigned before setSelectedItem.
	 */
	public void setSitemapPriority(Number value) {
		Number old = siteMapPriority;
		siteMapPriority = value;
		if (!equals(siteMapPriority, old)) {
			priorityComboBox.setSelectedItem(value);
			if (!isLoading) {
				firePropertyChange(PROPERTY_SITEMAP_PRIORITY, old, siteMapPriority);
			}
		}
	}
	
	/**
	 * Starting at "" means that passing null or an unknown value to a fresh panel is no change and
	 * fires nothing.
	 */
	private transient String sitemapChangeFreq = ""; // starts out unspecified
	
	public String getSitemapChangeFreq() {
		return sitemapChangeFreq;
	}
	
	/**
	 * Null and values not among the combo's items both collapse to "", so the stored value is
	 * always "" or a listed item; an unknown value also logs a warning naming the URL.
	 */
	public void setSitemapChangeFreq(String freq) {		
		if (freq == null) {
			freq = "";
		} else if (!ComboSupport.contains(changeFreqComboBox, freq)) {
			logger.warning("Unrecognized change frequency " + freq + " for " + getURL());
			freq = "";
		}
		
		String old = sitemapChangeFreq;
		sitemapChangeFreq = freq;
		
		if (!equals(sitemapChangeFreq, old)) {
			changeFreqComboBox.setSelectedItem(sitemapChangeFreq);
			if (!isLoading) {
				firePropertyChange(PROPERTY_SITEMAP_CHANGE_FREQ, old, sitemapChangeFreq);
			}
		}
	}
	
	/**
	 * Called from initComponents after the combo is created and made editable; a selected item
	 * that is not a Number throws ClassCastException inside setSitemapPriority's call, and the
	 * catch logs it.
	 */
	private void priorityComboBoxPostInit() {
		// Needed to handle edits, etc.
		priorityComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					setSitemapPriority((Number)priorityComboBox.getSelectedItem());
				} catch (Throwable th) {
					logger.log(Level.WARNING, "Unexpected priority " + priorityComboBox.getSelectedItem(), th);
				}
			}
		});
	}
		
	/**
	 * The same object is later aliased as lmComboBox, so both names refer to one component.
	 */
	private transient LastModifiedComboBox lastModifiedComboBox = new LastModifiedComboBox();
	
	/**
	 * Changes only the sitemap combo's setting; formatDate keeps using the panel's own formatter.
	 */
	public void setSitemapLastModifiedDateOnly(boolean value) {
		lastModifiedComboBox.setDateOnly(value);
	}
	
	/**
	 * Value to use when the content length is unknown.
	 */
	private final static int CONTENT_LENGTH_NULL = -1;

	/**
	 * Value to reset when the content type is unrecognized.
	 */
	private final static String CONTENT_TYPE_NULL = null;

	/**
	 * Value to use when we are unable to determine the response code.
	 */
	private final static int RESPONSE_CODE_NULL = 0;
	
	/**
	 * Value to use when we are unable to retrieve the status. Currently, that is
	 * just an empty string.
	 */
	private final static String RESPONSE_MESSAGE_NULL = "";
	
	/**
	 * Label shown when a date is unknown.
	 */
	final static String DATE_UNKNOWN_LABEL = "Unknown";
	
	/**
	 * Separate from the combo so fetch dates and sitemap dates can be formatted with different
	 * date-only settings.
	 */
	private LastModifiedFormatter lastModifiedFormatter = new LastModifiedFormatter();
	
	/**
	 * Zero means unknown and returns the label; otherwise the milliseconds become a Date, and if
	 * the formatter throws ParseException the result falls back to Date.toString.
	 */
	protected String formatDate(long value) {
		if (value == 0L) {
			return DATE_UNKNOWN_LABEL;
		}
		
		Date date = new Date(value);
		
		try {
			return lastModifiedFormatter.valueToString(date);
		} catch (ParseException ex) {
			logger.log(Level.WARNING, "Cannot format last modified " + date, ex);
			return date.toString();
		}

	}

	protected void setLastModified(long value) {
		lastModTextField.setText(formatDate(value));
	}
	
	protected void setLastRequested(long value) {
		lastCheckedTextField.setText(formatDate(value));		
	}

	protected String formatContentLength(int value) {
		// For example -1 gives "" and 2048 gives "2048"; no other value is special.
		if (value == CONTENT_LENGTH_NULL) {
			return "";
		} else {
			return String.valueOf(value);
		}
	}
	
	protected void setContentLength(int value) {
		contentLengthTextField.setText(formatContentLength(value));
	}

	protected void setContentType(String value) {
		contentTypeTextField.setText(value);
	}
	
	protected void setStatus(int responseCode, String responseMessage) {
		// Keeps a null message out of the text, so 404 with null shows "404 " rather than "404
		// null".
		if (responseMessage == null) responseMessage = "";
		final String statusStr = formatResponseCode(responseCode) + " " + responseMessage;
		statusTextField.setText(statusStr);
		
	}
	
	/**
	 * Only 0 maps to "?"; any other code, negative ones included, is printed as a number.
	 */
	protected String formatResponseCode(int responseCode) {
		if (responseCode == RESPONSE_CODE_NULL) {
			return "?";
		} else {
			return String.valueOf(responseCode);
		}
	}

	/**
	 * Creates the labels and fields, makes the fetch fields read-only, connects the three combo
	 * listeners and builds a two-column GroupLayout; the combos must exist before any setter runs,
	 * because every setter selects into them.
	 */
	private void initComponents() {
		statusLabel = new javax.swing.JLabel();
		typeLabel = new javax.swing.JLabel();
		lengthLabel = new javax.swing.JLabel();
		lastModifiedLabel = new javax.swing.JLabel();
		lastCheckedLabel = new javax.swing.JLabel();
		sitemapSeparator = new javax.swing.JSeparator();
		sitemapLabel = new javax.swing.JLabel();
		priorityLabel = new javax.swing.JLabel();
		changeFrequencyLabel = new javax.swing.JLabel();
		sitemapLastModLabel = new javax.swing.JLabel();
		statusTextField = new javax.swing.JTextField();
		contentTypeTextField = new javax.swing.JTextField();
		contentLengthTextField = new javax.swing.JTextField();
		lastModTextField = new javax.swing.JTextField();
		lastCheckedTextField = new javax.swing.JTextField();
		priorityComboBox = new PriorityComboBox();
		changeFreqComboBox = new javax.swing.JComboBox();
		// lmComboBox is the same component as lastModifiedComboBox, so listeners and layout on
		// lmComboBox act on the combo that setMetadata initialises.
		lmComboBox = lastModifiedComboBox;
	
		statusLabel.setText("Status");

		typeLabel.setText("Content Type");

		lengthLabel.setText("Content Length");

		lastModifiedLabel.setText("Last Modified");

		lastCheckedLabel.setText("Last Checked");

		// Style 1 is Font.BOLD, at 10 points, setting the sitemap heading apart from the ordinary
		// labels.
		sitemapLabel.setFont(new Font("Dialog", 1, 10));
		sitemapLabel.setText("Sitemap");

		priorityLabel.setText("Priority");

		changeFrequencyLabel.setText("Change Frequency");

		sitemapLastModLabel.setText("Last Modified");

		// With no border, no opacity and no editing, the text fields look like labels, yet their
		// text can still be selected and copied.
		statusTextField.setColumns(80);

		statusTextField.setEditable(false);

		statusTextField.setBorder(null);
		statusTextField.setOpaque(false);

		contentTypeTextField.setColumns(80);
		contentTypeTextField.setEditable(false);
		contentTypeTextField.setBorder(null);
		contentTypeTextField.setOpaque(false);

		contentLengthTextField.setColumns(80);
		contentLengthTextField.setEditable(false);
		contentLengthTextField.setBorder(null);
		contentLengthTextField.setOpaque(false);

		lastModTextField.setColumns(80);
		lastModTextField.setEditable(false);
		lastModTextField.setBorder(null);
		lastModTextField.setOpaque(false);

		lastCheckedTextField.setColumns(80);
		lastCheckedTextField.setEditable(false);
		lastCheckedTextField.setBorder(null);
		lastCheckedTextField.setOpaque(false);
		
		// Editable so a value can be typed; the listener then casts whatever the combo selects.
		priorityComboBox.setEditable(true);
		priorityComboBoxPostInit();

		// The items of this model are the list that setSitemapChangeFreq checks incoming values
		// against.
		changeFreqComboBox.setModel(new ChangeFreqComboBoxModel());
				changeFreqComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				changeFreqComboBoxActionPerformed(e);
			}
		});
		
		lmComboBox.setEditable(true);
		// Setting the preferred size to the currently computed size fixes it, so later content
		// changes do not resize the combo in the layout.
		lmComboBox.setPreferredSize(lastModifiedComboBox.getPreferredSize());
		lmComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				lmComboBoxActionPerformed(evt);
			}
		});
		
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Right-aligned labels sit in one column and the fields in a second column that starts at
		// 590 and can grow; the combos keep their preferred widths (lmComboBox 201), and the
		// separator spans the full 735-wide row.
		layout.setHorizontalGroup(layout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup().add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING).add(
								org.jdesktop.layout.GroupLayout.TRAILING,
								layout
										.createSequentialGroup()
										.add(sitemapLabel)
										.addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED,
												28, Short.MAX_VALUE).add(priorityLabel))
								.add(org.jdesktop.layout.GroupLayout.TRAILING, changeFrequencyLabel)
								.add(org.jdesktop.layout.GroupLayout.TRAILING, sitemapLastModLabel)
								.add(org.jdesktop.layout.GroupLayout.TRAILING, lastCheckedLabel)
								.add(org.jdesktop.layout.GroupLayout.TRAILING,
										lastModifiedLabel).add(org.jdesktop.layout.GroupLayout.TRAILING, lengthLabel).add(
										org.jdesktop.layout.GroupLayout.TRAILING, typeLabel).add(org.jdesktop.layout.GroupLayout.TRAILING, statusLabel)).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING).add(
								contentTypeTextField,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 590,
								Short.MAX_VALUE)
								.add(statusTextField,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										590, Short.MAX_VALUE)
								.add(contentLengthTextField,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										590, Short.MAX_VALUE).add(
										lastModTextField,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										590, Short.MAX_VALUE).add(
										lastCheckedTextField,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										590, Short.MAX_VALUE).add(priorityComboBox,
										org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(changeFreqComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(lmComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 201, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE) ).addContainerGap()).add(sitemapSeparator, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
				735, Short.MAX_VALUE));
		// Each label and its field share a baseline row; a 2-pixel separator divides fetch data
		// from sitemap data, and the priority row is pushed down 21 pixels so the sitemap heading
		// sits above it at the same level.
		layout.setVerticalGroup(layout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.BASELINE).add(
								statusLabel).add(statusTextField,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.BASELINE).add(
								typeLabel).add(contentTypeTextField,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.BASELINE).add(
								lengthLabel).add(contentLengthTextField,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.BASELINE).add(
								lastModifiedLabel).add(lastModTextField,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.BASELINE).add(
								lastCheckedLabel).add(lastCheckedTextField,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						sitemapSeparator,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 2,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING).add(
								layout.createSequentialGroup().add(21, 21, 21)
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.BASELINE)
														.add(priorityLabel)
														.add(
																priorityComboBox,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
								.add(
										layout.createSequentialGroup().add(0, 0, 0).add(
												sitemapLabel))).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.BASELINE).add(
								changeFrequencyLabel).add(changeFreqComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(
								org.jdesktop.layout.LayoutStyle.RELATED).add(
										layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.BASELINE).add(
								sitemapLastModLabel).add(lmComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addContainerGap(
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE)));
	}

	/**
	 * A typed entry that is not a Date makes the cast throw ClassCastException, and the catch logs
	 * it; a null selection casts cleanly and clears the value.
	 */
	private void lmComboBoxActionPerformed(ActionEvent evt) {
		final Object item = lastModifiedComboBox.getSelectedItem();
		try {
			setSitemapLastModified((Date)item);
		} catch (Throwable th) {
			logger.log(Level.WARNING, "Unexpected last modified date selected " + item, th);
		}

	}

	/**
	 * A null selection passes the cast and is stored as "" by setSitemapChangeFreq.
	 */
	private void changeFreqComboBoxActionPerformed(
			java.awt.event.ActionEvent e) {
		try {
			setSitemapChangeFreq((String)changeFreqComboBox.getSelectedItem());
		} catch (Throwable th) {
			logger.log(Level.WARNING, "Unexpected change frequency selected " + changeFreqComboBox.getSelectedItem(), th);
		}
	}

	private JTextField lastCheckedTextField;
	private JTextField contentLengthTextField;
	private JTextField statusTextField;
	private JComboBox changeFreqComboBox;
	private JLabel sitemapLastModLabel;
	private JLabel sitemapLabel;
	private JLabel priorityLabel;
	private JLabel changeFrequencyLabel;
	private JSeparator sitemapSeparator;
	private JLabel lastCheckedLabel;
	private JLabel lastModifiedLabel;
	private JLabel lengthLabel;
	private JComboBox lmComboBox;
	private JTextField contentTypeTextField;
	private JTextField lastModTextField;
	private JComboBox priorityComboBox;
	private JLabel statusLabel;
	private JLabel typeLabel;
	
	/**
	 * Starts null and is set either directly by setMetadata or through setSitemapLastModified.
	 */
	private transient Date sitemapLastModified;
	
	/**
	 * @return the sitemapLastModified
	 */
	public Date getSitemapLastModified() {
		return sitemapLastModified;
	}

	/**
	 * @param lastModified the sitemapLastModified to set
	 */
	public void setSitemapLastModified(Date lastModified) {
		// Same order as the other setters: store, compare, then reselect, so the combo's echoed
		// action event finds an equal value and returns.
		Date old = sitemapLastModified;
		sitemapLastModified = lastModified;
		
		if (!equals(old, sitemapLastModified)) {			
			lastModifiedComboBox.setSelectedItem(lastModified);
			// While setMetadata is loading, the combo is still updated but listeners are not
			// notified.
			if (!isLoading) {
				firePropertyChange(PROPERTY_SITEMAP_LAST_MODIFIED, old, lastModified);
			}
		}
	}

	public static final String PROPERTY_SITEMAP_LAST_MODIFIED = "sitemapLastModified";
	
	/**
	 * Null-tolerant comparison: two nulls are equal, and a null with a non-null is unequal either
	 * way round. Taking two arguments, it overloads Object.equals rather than overriding it.
	 */
	protected boolean equals(Object d1, Object d2) {
		return d1 != null ? d1.equals(d2) : d2 == null;
	}
}
