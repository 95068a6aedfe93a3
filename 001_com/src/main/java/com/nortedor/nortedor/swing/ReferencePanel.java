/*
 * Shows in a table the metadata referenced by one selected Metadata, with three checkboxes that
 * filter the rows. The panel is itself the row filter of its ReferenceTableModel: checkbox changes
 * copy their states into flags and ask the model to refilter, and the model calls isSelected for
 * each row. Table changes recompute a bound brokenLinks property, a row selection publishes the
 * selected URL to URLChangeListeners, and a Referred By button lists referring URLs in a dialog.
 * The main method runs the panel on its own against a JDBC-backed SqlNortedor.
 */
package com.nortedor.nortedor.swing;

import com.bellelor.log.Factory;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.ReferencedMetadata;
import com.nortedor.nortedor.SqlNortedor;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;

public class ReferencePanel extends JPanel implements ReferencedMetadataSelector {
    
    private static final Log LOG = Factory.getJCLog(ReferencePanel.class);
    
    /** the metadata being referenced */
    protected Metadata metadata;
    /** Display the list of URLs that refer to the metadata */
    JButton listRefBy;
    
    /** the Nortedor backing the table model */
    protected Nortedor Spider;
    /** Exceptions popup here */
    protected ExceptionHandler ErrorsTo;
    
    /* lets start with a table of embedded objects, the embedded object list */
    ReferenceTable            table;
    /**
     * Created in createTable with this panel as its filter; null only before that.
     */
    ReferenceTableModel       tableModel;        
    
    /**
     * createTable runs before createFilters, so while the model is built the checkboxes are still
     * null and filtering relies on the flags' initial true values. layoutComponents comes last
     * because it adds both the table and the checkboxes.
     */
    public ReferencePanel(Nortedor spider,
            ExceptionHandler errorsTo) {
        super();
        
        Spider = spider;
        
        ErrorsTo = errorsTo;
        
        /*
         *We need a table of embedded objects (images and js)
         */
        createTable();
        createFilters();
        createListReferredByButton();
        
        layoutComponents();
    }
    
    /** Selects metadata -- updates display */
    public void setMetadata(Metadata base)
    {
        // Kept for displayReferBy; the model receives the same metadata to fill its rows.
        metadata = base;
        
        tableModel.setMetadata(base);
        if (LOG.isTraceEnabled()) {
            LOG.trace("setMetadata(" + base.getURL() + ")");
        }
    }
    
    /**
     * Returns the cached property value, which changes only when the table model reports a change.
     */
    public boolean hasBrokenLinks() {
        return isBrokenLinks();
    }

    protected void layoutComponents() {
        
        GridBagLayout grid = new GridBagLayout();
        setLayout(grid);
        
        GridBagConstraints gbc = new GridBagConstraints();
        // REMAINDER gives each component its own row: the scroll pane stretches both ways, while
        // the filter box keeps its natural size.
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbc.gridheight=1;
        gbc.weightx=1;
               
        JScrollPane scrollpane = new JScrollPane(table);
        gbc.fill=GridBagConstraints.BOTH;
        gbc.weighty=1;
        grid.setConstraints(scrollpane, gbc);
        add(scrollpane);
        
        /*
         *Throw the optional filter widget at the bottom.
         */
        Box filters = Box.createHorizontalBox();
        filters.add(InlineCheckBox);
        filters.add(ExternalCheckBox);
        filters.add(ErrorCheckBox);
        gbc.fill=GridBagConstraints.NONE;
        gbc.weighty=0;
        grid.setConstraints(filters, gbc);
        add(filters);
    }            
    
    protected void createListReferredByButton() {
        listRefBy = new JButton("Referred By...");
        listRefBy.addActionListener(getDisplayReferByActionListener());
    }
    
    protected ActionListener getDisplayReferByActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                displayReferBy();
            }
        };
    }
    
    /**
     * Does nothing without metadata. Collects every referring URL from listReferers into a list
     * shown in a modal dialog with one OK option; a StorageException while listing goes to
     * ErrorsTo and no dialog appears.
     */
    protected void displayReferBy() {
        if (metadata != null) {
            
            Vector urls = new Vector(100);
            
            try {
                // The update clause does the copying, so the loop body is empty.
                for (URLEnumeration refs = metadata.listReferers();
                refs.hasMoreElements();
                urls.addElement( refs.nextURL() ) );
                
                if (LOG.isDebugEnabled()) {
                    LOG.debug("refered by " + urls.size());
                }
                
                JList urlList = new JList(urls);
                String [] options = { "OK" };
                
                JOptionPane.showOptionDialog(this, new JScrollPane(urlList), "Refer to " + metadata.getURL(), JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                urlList = null;
            }
            catch (StorageException se) {
                ErrorsTo.handleException(se);
            }
            urls=null;
        }
    }     
    
    /**
     * Sets the Nortedor used by this panel and its table model.
     */    
    public void setNortedor(Nortedor nortedor) {
        // The model exists only after createTable; the new Nortedor is also kept for models
        // made later by getDefaultReferenceModel.
        if (tableModel != null)
            tableModel.setNortedor(nortedor);
        
        Spider = nortedor;
    }
    
    /** Creates the table model, filtered by this panel */
    public ReferenceTableModel getDefaultReferenceModel() {
        
        // Uses the Nortedor and handler current at call time, and registers this panel so the
        // model consults isSelected.
        ReferenceTableModel returns = new ReferenceTableModel(Spider, ErrorsTo);
        returns.setFilter(this);
        return returns;
    }
    
    protected void createTable() {
        
        tableModel = getDefaultReferenceModel();
        tableModel.addTableModelListener(new LinkIconTableModelListener());
        table = new ReferenceTable(tableModel);
        
        TableColumnModel cm = table.getColumnModel();
        // Get rid of the timestamps
        TableColumn modColumn = cm.getColumn(ReferenceTableModel.COLUMN_INDEX_LAST_MODIFIED);
        TableColumn reqColumn = cm.getColumn(ReferenceTableModel.COLUMN_INDEX_LAST_REQUESTED);
        table.removeColumn(modColumn);
        table.removeColumn(reqColumn);
        table.adjustColumnModel();
        
        table.sizeColumnsToFit(-1);
        
        table.getSelectionModel().addListSelectionListener(getTableSelectionListener());
    }
    /**
     * Initialized with the field declarations, before the constructor body runs, so it exists when
     * createTable registers it.
     */
    private ListSelectionListener tableListener = new ReferenceTableModelSelectionListener();
    protected JCheckBox ErrorCheckBox;

    protected ListSelectionListener getTableSelectionListener() {
        return tableListener;
    }
    
    //========================filter
    protected boolean selectErrors = true;
    /**
     * A checkbox not yet created counts as unchecked.
     */
    protected void filterRows() {
        
        selectErrors = ErrorCheckBox != null && ErrorCheckBox.isSelected();
        selectInlines = InlineCheckBox != null && InlineCheckBox.isSelected();
        selectExternals = ExternalCheckBox != null && ExternalCheckBox.isSelected();
        
        if (tableModel != null)
            tableModel.filterRows();
    }
    
    /**
     * A row passes if the box for its own kind is checked; otherwise it passes only when Errors is
     * checked and its response code is not OK. With Embedded off and Errors on, an inline row with
     * an error code is shown and one with an OK code is hidden.
     */
    public boolean isSelected(ReferencedMetadata rm) {
        if (rm.isInline() ? selectInlines : selectExternals)
            return true;
        if (selectErrors)
            return !Metadata.isHttpResponseCodeOK(rm.getMetadata().getResponseCode());
        return false;
    }
    //==============================filter
    //=====filter by inline/external
    protected JCheckBox InlineCheckBox;
    protected boolean selectInlines = true;
    protected JCheckBox ExternalCheckBox;
    protected boolean selectExternals = true;
    protected ItemListener getFilterListener() {
        return new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                filterRows();
            }
        };
    }
    protected void createFilters() {
        ItemListener filterListener = getFilterListener();
        // All three start checked, matching the flags' defaults, so every row is shown at first.
        ErrorCheckBox = new JCheckBox("Errors", true);
        ErrorCheckBox.addItemListener(filterListener);
        InlineCheckBox = new JCheckBox("E - Embedded", true);
        InlineCheckBox.addItemListener(filterListener);
        ExternalCheckBox = new JCheckBox("R - Referenced", true);
        ExternalCheckBox.addItemListener(filterListener);
    }
    //==============================
    public static void main(String [] argv) {
        ExceptionHandler err = new SystemExceptionHandler();
        try
        {
            // Reads connection settings from the file named by the nortedor.sqlcache.path system
            // property; its URL key is the JDBC URL, and the whole property set is passed to the
            // driver.
            String path = System.getProperty("nortedor.sqlcache.path", 
            "sqlcache.properties");   
            
            Properties dbProps = new Properties();
            FileInputStream in = new FileInputStream(path);
            dbProps.load(in); in.close();                       
            String jdbcURL = dbProps.getProperty("URL");
            if (jdbcURL == null)
            {
                System.err.println("Invalid sqlcache URL not specified" + path);
                System.exit(0);
            }
            Connection db = DriverManager.getConnection(jdbcURL, dbProps);
            
            SqlNortedor spider = new SqlNortedor(db);
            ReferencePanel mm = new ReferencePanel(spider, err);
            
            JFrame frame = new JFrame("References");
            frame.setContentPane(mm);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
            
            frame.pack();
            frame.setVisible(true);
            
            // The first argument names the page whose references are shown; any failure, including
            // a missing argument, goes to the handler.
            URL url = new URL(argv[0]);
            mm.setMetadata(spider.getMetadata(url));
            
        }
        catch (Exception ex)
        {
            err.handleException(ex);    
        }        
    }

    /**
     * Created lazily on the first add; transient, so it is left out when the panel is serialized.
     */
    private transient ArrayList URLChangeListenerList;
    
    /** add a listener notified when the selected URL changes */
    public synchronized void addURLChangeListener(URLChangeListener listener)
    {
        if (URLChangeListenerList == null)
            URLChangeListenerList = new ArrayList();
        
        URLChangeListenerList.add(listener);
    }
    
    public synchronized void removeURLChangeListener(com.nortedor.nortedor.swing.URLChangeListener listener) {
        if (URLChangeListenerList != null)
            URLChangeListenerList.remove(listener);
    }
    
    private void fireURLChangeListenerUrlChange(com.nortedor.nortedor.swing.URLChangeEvent event)
    {
        ArrayList list;
        synchronized(this)
        {
            if (URLChangeListenerList == null)
                return;
            // Copies the list under the lock and notifies outside it, so listeners may add or
            // remove listeners during dispatch without disturbing the loop.
            list = (ArrayList)URLChangeListenerList.clone();
        }
        
        for (int i = 0; i < list.size(); i++)
            ((com.nortedor.nortedor.swing.URLChangeListener)list.get(i)).urlChange(event);
    }
    
    /**
     * Remembers the URL of the selected row and serves as the source of each URLChangeEvent, so
     * listeners read the URL through getURL.
     */
    public class ReferenceTableModelSelectionListener implements URLSource, ListSelectionListener {
        private URL selectedUrl = null;

        public URL getURL() {
            return selectedUrl;
        }

        public void valueChanged(ListSelectionEvent listSelectionEvent) {
            // Adjusting events are ignored. The URL is read from model column 1 at the selected
            // row; clearing the selection resets it without notifying listeners, and a wrong type
            // or null is printed and ignored.
            if (!listSelectionEvent.getValueIsAdjusting())
                try {
                    int sRow = table.getSelectedRow();
                    if (sRow > -1) {
                        selectedUrl = (URL) table.getModel().getValueAt(sRow, 1);
                        fireURLChangeListenerUrlChange(new URLChangeEvent(this));
                    } else {
                        selectedUrl = null;
                    }
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
        }

    }
    //---------
    public class LinkIconTableModelListener implements TableModelListener {
        /**
         * Recomputed on every model change, so the brokenLinks property follows filtering and
         * metadata changes.
         */
        public void tableChanged(TableModelEvent tableModelEvent) {
                setBrokenLinks(tableModel != null && tableModel.hasBrokenLinks());
        }        
    }
    private boolean brokenLinks;
    public boolean isBrokenLinks() {
        return brokenLinks;
    }

    /**
     * Fires a brokenLinks PropertyChangeEvent only on an actual change, for example false to true,
     * not true to true.
     */
    protected void setBrokenLinks(boolean brokenLinks) {
        boolean old = this.brokenLinks;
        this.brokenLinks = brokenLinks;
        if (old != brokenLinks) {
            firePropertyChange(PROPERTY_BROKEN_LINKS, old, brokenLinks);
        }
    }
    public static final String      PROPERTY_BROKEN_LINKS = "brokenLinks";
}
