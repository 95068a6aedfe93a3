/*
 * Collects, for one target Metadata, the pages it embeds (followed transitively) and the pages it
 * links to, and turns those the current selector accepts into table rows. setMetadata empties the
 * table and starts a daemon Updater thread that fetches each reference through the Nortedor, sums
 * content lengths and flags any reference whose response code is neither OK nor a temporary
 * redirect. filterRows then rebuilds the rows from the collected references and fires the table
 * change on the event dispatch thread. The target field is shared with the updater: once a new
 * target is set, a running updater sees that its page is no longer the target and stops adding
 * references.
 */
package com.nortedor.nortedor.swing;

import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.MetadataCache;
import com.nortedor.nortedor.ReferencedMetadata;
import com.nortedor.nortedor.SqlNortedor;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.URLHashtable;
import com.nortedor.nortedor.URLToDo;
import com.nortedor.nortedor.URLToDoStack;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * This class displays the references for a Metadata object
 * in a table model.
 */

public class ReferenceTableModel extends AbstractTableModel {
	
	/**
	 * The Updater calls getMetadata on this for every referenced URL, so it must be set whenever a
	 * page with references is shown.
	 */
	Nortedor Spider;
	protected MetadataCache Cache;
	/**
	 * Receives the StorageException that ends an update; main passes a handler that exits the
	 * process.
	 */
	ExceptionHandler ErrorsTo;
	
	/**
	 * spider must be non-null here, because its cache is read at once; setNortedor accepts
	 * null.
	 */
	public ReferenceTableModel(Nortedor spider, ExceptionHandler errorsTo) {
		Spider = spider;
		Cache = spider.getMetadataCache();
		ErrorsTo = errorsTo;
		// Rows must exist before a JTable bound to this model first calls getRowCount.
		initRows();
	}
	
	/**
	 * Keeps Cache in step with the spider; passing null clears both.
	 */
	public void setNortedor(Nortedor nortedor) {
		Spider = nortedor;
		if (nortedor != null)
			Cache = nortedor.getMetadataCache();
		else
			Cache = null;
	}
	
	protected void initRows() {
		Rows = new Vector();
	}
	
	/**
	 * Each element is an Object[] of getColumnCount() cells in ColumnNames order; only filterRows
	 * adds to it.
	 */
	protected Vector Rows;
	
	/**
	 * Cell 0 of a row holds the reference type marker from getRefTypeInline or getRefTypeExternal,
	 * not a Metadata value.
	 */
	protected static int RefTypeColumn = 0;;
	public static final int COLUMN_INDEX_URL = 1;
	public static int COLUMN_INDEX_LAST_MODIFIED = 2;
	public static int COLUMN_INDEX_LAST_REQUESTED = 3;
	/**
	 * ReferenceTable finds the Code, Size and Status columns by these names; a renamed column
	 * makes its lookup throw, and that column's width setting is skipped.
	 */
	protected static String[] ColumnNames = {"Code", "URL", "Modified", "Requested",
		"Size", "Type", "Status", "Message"};

	/**
	 * Must match ColumnNames index by index; the Date and Integer entries let a JTable pick its
	 * date and number renderers.
	 */
	protected static Class[] ColumnClasses = {Object.class, 
		String.class, Date.class, Date.class, Integer.class, 
		String.class, Integer.class, String.class};
	
	public static final int ReferenceColumn = 0;

	public String getColumnName(int column) {return ColumnNames[column];};
	public Class getColumnClass(int column) {return ColumnClasses[column];};
	public int getRowCount() {return Rows.size();}
	/**
	 * A row index past the end returns null instead of throwing.
	 */
	public Object getValueAt(int rowI, int columnI) {
		if (rowI < Rows.size()) {
			Object row = Rows.elementAt(rowI);
			Object[] columns = (Object[])row;
			return columns[columnI];
		} else
			return null;
	}
	/**
	 * Fills cells 1 to 7 and leaves cell 0 null for the caller. The dates are wrapped as
	 * java.sql.Date, a subclass of java.util.Date, so they match the Date column class.
	 */
	public Object[] getMetadataColumns(Metadata data) {
		Object[] columns = new Object[this.getColumnCount()];
		columns[COLUMN_INDEX_URL] = data.getURL();
		columns[2] = new java.sql.Date(data.getLastModified());
		columns[3] = new java.sql.Date(data.getLastRequested());
		columns[4] = new Integer(data.getContentLength());
		columns[5] = data.getContentType();
		columns[6] = new Integer(data.getResponseCode());
		columns[7] = data.getResponseMessage();
		return columns;
	}
	
	public int getColumnCount() {return ColumnNames.length;}
	
	/**
	 * Resets the broken-link flag but not total, which the Updater resets itself.
	 */
	public void clear() {
		Rows.removeAllElements(); 
		References.removeAllElements(); 
		this.setHasBrokenLinks(false);
	}
	
	/**
	 * Listeners always run on the event dispatch thread: directly when already there, otherwise
	 * through invokeLater.
	 */
	public void commitChanges() {
		if (SwingUtilities.isEventDispatchThread())
			fireTableDataChanged();
		else
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						fireTableDataChanged();
					}
				});
	}

	/**
	 * Bytes of the target plus every inline reference; external links are not added. A 1000-byte
	 * page embedding images of 200 and 300 bytes gives 1500.
	 */
	protected long total = 0;
	
	public long estimateTotalSize() {
		return total;	
	}
	
	/**
	 * Set by addReference on the first failing reference and cleared only by clear.
	 */
	private boolean hasBrokenLinks = false;
	
	protected Metadata target;
	protected Vector Inlines = new Vector();
	
	protected void addInline(Metadata toAdd) {
		Inlines.addElement(toAdd);
	}
	
	protected Vector References = new Vector();
	
	/**
	 * A null ref is ignored; a ref with null Metadata is still stored but cannot set the
	 * broken-link flag.
	 */
	protected void addReference(ReferencedMetadata ref) {
		if (ref != null) {
			Metadata md = ref.getMetadata();
			if (md != null) {
				int rc = md.getResponseCode();
				if (!Metadata.isHttpResponseCodeOK(rc) &&
					!Metadata.isHttpResponseCodeTempRedirect(rc))
					this.setHasBrokenLinks(true);
			}
			References.addElement(ref);
		}
	}
	
	protected Enumeration getReferences() {
		return References.elements();
	}
	
	protected void addReference(boolean isInline, Metadata data) {
		addReference(new ReferencedMetadata(isInline, data));
	}
	
	/**
	 * A null target leaves the table empty, since the Updater returns right after clearing.
	 */
	public void setMetadata(Metadata dm) {
		target = dm;
		startUpdate();
	}

	/**
	 * Clearing and committing first empties the view at once; each call starts a new thread, and
	 * earlier ones stop at their next target check.
	 */
	protected void startUpdate() {
		clear();
		commitChanges();

		Thread thread = new Thread(new Updater());
		thread.setDaemon(true);
		thread.start();
	}

	public class Updater implements Runnable {
		public void run() {
			Metadata dm = target;
			clear();
			
			if (dm == null) return;
			
			// done keeps a URL from being queued again; each fetched inline page's own inline
			// references are queued too, so page A embedding frame F, which embeds image I, yields
			// rows for F and I.
			URLToDo toDo = new URLToDoStack();
			URLHashtable done = new URLHashtable();
			total = dm.getContentLength();
			done.add(dm.getURL());
			try {
				URLEnumeration refs = dm.getInlineReferences();
				while (refs.hasMoreElements()) {
					URL url = refs.nextURL();
					if (!done.contains(url)) toDo.add(url);
				}
		
				while (dm == target && toDo.count() > 0) {
					URL url = toDo.nextURL();
					Metadata urlData = Spider.getMetadata(url);
					// The target can change while getMetadata runs; results fetched for an old
					// target are dropped.
					if (dm == target) {
						addReference(true, urlData);
						total += urlData.getContentLength();
						done.add(url);
						URLEnumeration refs1 = urlData.getInlineReferences();
						while (dm == target && refs1.hasMoreElements()) {
							URL ref = refs1.nextURL();
							if (!done.contains(ref)) toDo.add(ref);
						}
					}
				}
				if (dm != target) 
					return;
			
				// Clearing done lets an external link to a URL already listed inline, or to the
				// target itself, still get its own row.
				done.clear();
				URLEnumeration refs1 = dm.getExternalReferences();
				while (dm == target && refs1.hasMoreElements()) {
					URL url = refs1.nextURL();
					if (!done.contains(url)) {
						Metadata urlData = Spider.getMetadata(url);
							if (dm == target) {
							addReference(false, urlData);
							done.add(url);
						}
					}
				}
				// Rows are built only after the whole walk, so the table stays empty until the
				// update finishes.
				if (dm == target)
					filterRows();
			} catch (StorageException se) {
				ErrorsTo.handleException(se);
			}
		}
		

	}	

	/**
	 * Rebuilds rows from the stored references through Selector; setFilter calls it so a new
	 * filter applies without fetching again.
	 */
	public void filterRows() {
		Rows.removeAllElements();
		if (target != null) {
			Enumeration refs = getReferences();
			while (refs.hasMoreElements()) {
				Object ro = refs.nextElement();
				if (ro instanceof ReferencedMetadata) {
					ReferencedMetadata rm = (ReferencedMetadata)ro;
					if (this.isSelected(rm)) {
						Metadata urlData = rm.getMetadata();
						Object[] columns = getMetadataColumns(urlData);
						if (rm.isInline()) 
							columns[RefTypeColumn] = getRefTypeInline();
						else
							columns[RefTypeColumn] = getRefTypeExternal();
						Rows.addElement(columns);
					}
				}
			}
		}
		commitChanges();
	}
	
	protected Object getRefTypeExternal() {
		return "R";
	}
	
	protected Object getRefTypeInline() {
		return "E";
	}
	
	protected Object getRefTypeMain() {
		return "";
	}
	
	/**
	 * Reads JDBC settings from the file named by nortedor.sqlcache.path (default
	 * sqlcache.properties). The "URL" key is required, and args[0] is the page to show.
	 */
	public static void main (String[] args) {
		ExceptionHandler err = new SystemExceptionHandler();
		try {
            String path =
			    System.
				getProperty("nortedor.sqlcache.path", 
						"sqlcache.properties");
            Properties dbProps = new Properties();
            FileInputStream in = new FileInputStream(path);
            dbProps.load(in);
            in.close();
            // The URL key is required, and the whole property set is also passed to getConnection
            // as connection properties.
            String jdbcURL = dbProps.getProperty("URL");
			if (jdbcURL == null) {
		         System.err.println("Invalid sqlcache URL not specified" + path);
				 System.exit(0);
			}
			Connection db = DriverManager.getConnection(jdbcURL, dbProps);
			SqlNortedor spider = new SqlNortedor(db);
			ReferenceTableModel mm = new ReferenceTableModel(spider, err);
			JTable tableView = new JTable(mm);
			// Create a container for artifact to display in.
			JFrame frame = new JFrame ("MetadataTable");    
			// Add table view to frame.
			frame.getContentPane().add ("Center", tableView);
			// Create a scrollable port for table.
			JScrollPane scrollpane = new JScrollPane(tableView);
			scrollpane.setPreferredSize(new Dimension(700,300));
			frame.getContentPane().add(scrollpane);
					// WindowListener to enable frame to close normally.
			frame.addWindowListener(
				new WindowAdapter() {
					public void windowClosing (WindowEvent e) {
						System.exit(0);
					}
				}
			);
			frame.pack();       // Resize non-variable frame dimensions.
			frame.setVisible (true);
			// A missing args[0] throws here and goes to the handler, which exits.
			URL url = new URL(args[0]);
			mm.setMetadata(spider.getMetadata(url));
		} catch (Exception ex) {
			err.handleException(ex);
		}
	}

	protected boolean isSelected(ReferencedMetadata metadata) {
		return Selector.isSelected(metadata);
	}

	/**
	 * SelectAll accepts every reference, so by default every collected reference becomes a row.
	 */
	protected ReferencedMetadataSelector Selector = new SelectAll();
	
	public void setFilter(ReferencedMetadataSelector selector) {
		Selector = selector;
		filterRows();
	}
	
	public boolean hasBrokenLinks() {
		return hasBrokenLinks;
	}

	protected void setHasBrokenLinks(boolean hasBrokenLinks) {
		this.hasBrokenLinks = hasBrokenLinks;
	}

	class SelectAll implements ReferencedMetadataSelector {
		public boolean isSelected(ReferencedMetadata ref) {
			return true;
		}
	}
}
