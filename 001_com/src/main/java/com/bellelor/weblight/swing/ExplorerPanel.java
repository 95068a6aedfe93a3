package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.action.ComponentProxyAction;
import com.bellelor.swing.table.FormatTableCellRenderer;
import com.bellelor.weblight.MetadataFormatFactory;
import com.bellelor.weblight.swing.explorer.ExplorerRowModel;
import com.bellelor.weblight.swing.xmlsitemap.ChangeFreqComboBoxModel;
import com.bellelor.weblight.swing.xmlsitemap.PriorityComboBox;
import com.nortedor.nortedor.swing.ExceptionHandler;
import com.nortedor.nortedor.swing.URLChangeEvent;
import com.nortedor.nortedor.swing.URLChangeListener;
import com.nortedor.nortedor.swing.URLTreeNode;

import java.awt.Font;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeModel;

import org.apache.commons.logging.Log;
import org.jdesktop.layout.GroupLayout;
import org.netbeans.swing.etable.ETableColumnModel;
import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;

/**
 * A panel dedicated to displaying the URL tree model information.
 */
public class ExplorerPanel extends JPanel implements WebLightComponent {
    private static final Log LOG = Factory.getJCLog(ExplorerPanel.class);

    /** The index of the tree column in the table. */
    private static final int TREE_COLUMN = 0;

    /** Handles copying outline selection to the clipboard. */
    private ComponentProxyAction copyAction;

    /** The URL selected in the outline. */
    private transient URL selectedURL;

    /**
     * Creates new form ExplorerPanel.
     */
    public ExplorerPanel() {
        // initComponents must run first: initActionMap hands the outline it creates to the copy
        // action.
        initComponents();
        initActionMap();
    }

    /**
     * Establish some custom actions.
     * 
     */
    private void initActionMap() {
        ActionMap am = getActionMap();
        if (am == null) {
            am = new ActionMap();
            setActionMap(am);
        }
        copyAction = new ComponentProxyAction("copy");
        // Copy starts disabled; the selection listener enables it only while at least one row is
        // selected.
        copyAction.setAllowEnabled(false);
        copyAction.setComponent(outline);
        am.put("copy-to-clipboard", copyAction);
    }

    /**
     * Creates the customized Swing components for the metadata panel.
     */
    private void initComponents() {
        // The renderers must exist before outlinePostInit, which installs them on the outline's
        // columns.
        lastModifiedCellRenderer = new InternetDateCellRenderer();
        lastCheckedCellRenderer = new InternetDateCellRenderer();
        sizeCellRenderer = new FormatTableCellRenderer();
        scrollPane = new JScrollPane();
        outline = new Outline();

        lastModifiedCellRenderer.setText("Last Modified");
        lastModifiedCellRenderer.setFont(new Font("Dialog", 0, 11));

        lastCheckedCellRenderer.setText("Never");
        // A zero timestamp is shown as "Never", the same as the empty header text.
        lastCheckedCellRenderer.setZeroText("Never");
        lastCheckedCellRenderer.setFont(new Font("Dialog", 0, 11));

        sizeCellRenderer.setText("Size");
        sizeCellRenderer.setHorizontalAlignment(SwingConstants.TRAILING);
        sizeCellRenderer.setFormat(MetadataFormatFactory.createSizeFormat());
        sizeCellRenderer.setFont(new Font("Dialog", 0, 11));

        // With no horizontal scroll bar, the columns are fitted to the viewport width.
        scrollPane
                .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane
                .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // The root node is hidden, so its children appear as the top-level rows.
        outline.setRootVisible(false);
        outline.setShowHorizontalLines(false);
        outline.setShowVerticalLines(false);
        // At this point webLight is still null, so the first model is built from
        // WebLight.getDefaultUrlTreeModel(); setWebLight builds it again later.
        outlinePostInit();
        outline.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                outlineMouseClicked(evt);
            }
        });

        scrollPane.setViewportView(outline);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                    .add(scrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                    .add(scrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
    }

    /**
     * Respond to double clicks by notifying WebLight of the selected URL.
     * 
     * @param evt
     *            a mouse event
     */
    private void outlineMouseClicked(java.awt.event.MouseEvent evt) {
        // Only double or more clicks act, and only once a WebLight is attached. The row used is
        // the selected row, which the first click of a double click has already set.
        if (webLight != null && evt.getClickCount() > 1) {
            int row = outline.getSelectedRow();
            if (row < 0) {
                // nothing selected
                return;
            }
            // Column TREE_COLUMN (0) holds the tree node itself; other node types are ignored.
            Object o = outline.getValueAt(row, TREE_COLUMN);
            if (o instanceof URLTreeNode) {
                webLight.urlChange(new URLChangeEvent((URLTreeNode) o));
            }
        }
    }

    /** The model converting nodes into row data. */
    private ExplorerRowModel rowModel = new ExplorerRowModel();

    /** The model displaying our data. */
    private OutlineModel outlineModel;

    /* Swing components */
    private InternetDateCellRenderer lastCheckedCellRenderer;
    private InternetDateCellRenderer lastModifiedCellRenderer;
    private Outline outline;
    private JScrollPane scrollPane;
    private FormatTableCellRenderer sizeCellRenderer;

    /** Handle to main application. */
    private WebLight webLight = null;
    /** A default exception handler to return if no handler is available. */
    private ExceptionHandler exceptionHandler;

    /**
     * Fetch the tree model if possible.
     * 
     * @return the tree model for the outline
     * 
     */
    private TreeModel getMetadataTreeModel() {
        TreeModel tm;
        if (webLight != null) {
            tm = webLight.getUrlTreeModel();
        } else {
            tm = WebLight.getDefaultUrlTreeModel();
        }
        return tm;
    }

    /**
     * Initialize the outline.
     * 
     */
    private void initializeMetadataOutlineModel() {
        TreeModel tm = getMetadataTreeModel();
        // Tell the row model about any web light reference
        rowModel.setWebLight(webLight);
        // "Resource" is the header of the tree column.
        outlineModel = DefaultOutlineModel.createOutlineModel(tm,
                rowModel,
                true,
                "Resource");
        // ETable keeps columns hidden by the previous model hidden in the new one, where
        // getColumn could not find them; clean() shows them again before the model changes.
        ((ETableColumnModel) outline.getColumnModel()).clean();
        outline.setModel(outlineModel);
        // setModel replaces the columns, so their renderers and editors have to be installed again
        // after every model change.
        initTableColumns();
    }

    /**
     * Initialize the table columns that render data in our outline.
     * 
     */
    private void initTableColumns() {
        // Each renderer goes in its own try block, so a column missing by that name (getColumn
        // throws) is logged and only that renderer is skipped.
        try {
            TableColumn col = outline.getColumn("Modified");
            col.setCellRenderer(lastModifiedCellRenderer);
        } catch (Exception ex) {
            LOG.warn("setLastModifiedCellRenderer", ex);
        }
        try {
            TableColumn col = outline.getColumn("Checked");
            col.setCellRenderer(lastCheckedCellRenderer);
        } catch (Exception ex) {
            LOG.warn("setLastCheckedCellRenderer", ex);
        }
        try {
            TableColumn col = outline.getColumn("Size");
            col.setCellRenderer(sizeCellRenderer);
        } catch (Exception ex) {
            LOG.warn("setSizeCellRenderer", ex);
        }
        // Combo editor for Changefreq
        JComboBox chfc = new JComboBox(new ChangeFreqComboBoxModel());
        chfc.setEditable(false);
        // These two lookups are not guarded; if either column is missing, the exception leaves
        // this method and also setWebLight.
        outline.getColumn("Change Frequency")
                .setCellEditor(new DefaultCellEditor(chfc));
        // Combo editor for Priority
        JComboBox pc = new PriorityComboBox();
        outline.getColumn("Priority")
                .setCellEditor(new DefaultCellEditor(pc));
        // Hide the Xml sitemap settings
        try {
            // Any failure here, including a column model that is not an ETableColumnModel, is
            // logged and leaves both sitemap columns visible.
            ETableColumnModel tcm = (ETableColumnModel) outline.getColumnModel();
            tcm.setColumnHidden(outline.getColumn("Change Frequency"),
                    true);
            tcm
                    .setColumnHidden(outline.getColumn("Priority"),
                            true);
        } catch (Throwable thrown) {
            LOG.warn("Column model cannot be updated", thrown);
        }
    }

    /**
     * @return the current web light
     */
    public WebLight getWebLight() {
        return webLight;
    }

    /**
     * Set the currently active web light.
     * 
     * @param webLight
     *            the new {@link WebLight} to set
     */
    public void setWebLight(WebLight webLight) {
        this.webLight = webLight;
        // Every call rebuilds the outline model, even when the same WebLight or null is passed,
        // and the current selection is lost.
        initializeMetadataOutlineModel();
    }

    /**
     * @return the {@link ExceptionHandler}
     */
    public ExceptionHandler getExceptionHandler() {
        // The attached WebLight's handler takes precedence; the default handler is only created
        // when no WebLight is set.
        WebLight wl = getWebLight();
        if (wl != null) {
            return wl.getErrHandler();
        }
        if (exceptionHandler == null) {
            // default handler
            exceptionHandler = SystemExceptionHandler.getInstance();
        }
        return exceptionHandler;
    }

    /**
     * <strong>Not used.</strong>
     * 
     * @param exceptionHandler
     *            <strong>not used</strong>
     */
    @SuppressWarnings("unused")
    private void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /** List of interested parties if the URL changes. */
    private transient ArrayList URLChangeListenerList;

    /**
     * Add a URL change listener.
     * 
     * @param listener
     *            a new listener to add
     */
    public synchronized void addURLChangeListener(URLChangeListener listener) {
        // The list is created on first use, so the fire method must treat null as "no listeners".
        if (URLChangeListenerList == null) {
            URLChangeListenerList = new ArrayList();
        }

        URLChangeListenerList.add(listener);
    }

    /**
     * Remove a URL change listener.
     * 
     * @param listener
     *            an existing listener to remove
     */
    public synchronized void removeURLChangeListener(URLChangeListener listener) {
        if (URLChangeListenerList != null) {
            URLChangeListenerList.remove(listener);
        }
    }

    /**
     * Send URL Change Event notification to all listeners.
     * 
     * @param evt
     *            the Change event
     */
    protected void fireURLChangeListenerUrlChange(URLChangeEvent evt) {
        ArrayList list;
        synchronized (this) {
            if (URLChangeListenerList == null) {
                return;
            }
            // Make a Shallow copy of list for thread safety
            list = (ArrayList) URLChangeListenerList.clone();
        }
        for (int i = 0; i < list.size(); i++) {
            ((URLChangeListener) list.get(i)).urlChange(evt);
        }
    }

    /**
     * Perform any post init operations for the outline object.
     * 
     */
    private void outlinePostInit() {
        initializeMetadataOutlineModel();
        addOutlineSelectionListener();
    }

    /**
     * Attach a selection listener to the outline's selection model. This listener is invoked
     * when the user changes a selection in the outline.
     * 
     */
    private void addOutlineSelectionListener() {
        outline.getSelectionModel().addListSelectionListener(new OutlineSelectionListener());
    }

    /**
     * A Selection listener that updates the copy action and the selected URL.
     * 
     */
    private class OutlineSelectionListener implements ListSelectionListener {

        /**
         * Called whenever the value of the selection changes.
         * 
         * @param e
         *            the event that characterizes the change.
         */
        public void valueChanged(ListSelectionEvent e) {
            // Events sent while the selection is still being adjusted are ignored; only the final
            // selection counts.
            if (!e.getValueIsAdjusting()) {
                // Copy is enabled for any non-empty selection, including selections of several
                // rows.
                copyAction.setAllowEnabled(!(outline.getSelectionModel()
                        .isSelectionEmpty()));
                int[] sr = outline.getSelectedRows();
                // With no row or several rows selected, selectedURL keeps its previous value.
                if (sr == null || sr.length != 1) {
                    // not just 1 row selected
                    return;
                }
                int row = sr[0];
                Object treeNode = outline.getOutlineModel()
                        .getValueAt(row, TREE_COLUMN);
                if (treeNode instanceof URLTreeNode) {
                    setSelectedURL(((URLTreeNode) treeNode).getURL());
                }
            }
        }
    }

    /**
     * @return The value of the currently selected URL.
     */
    public URL getSelectedURL() {
        return selectedURL;
    }

    /** The name of the selected URL property. */
    public static final String PROPERTY_NAME_SELECTED_URL = "selectedURL";

    /**
     * Sets the currently selected URL. Notifies listeners if the selected URL changes.
     * 
     * @param selectedURL
     *            the new URL selected in the outline.
     */
    public void setSelectedURL(URL selectedURL) {
        URL old = this.selectedURL;
        this.selectedURL = selectedURL;
        // This is a reference comparison; Component.firePropertyChange additionally sends nothing
        // when old and new are both non-null and equal.
        if (old != selectedURL) {
            firePropertyChange(PROPERTY_NAME_SELECTED_URL,
                    old,
                    selectedURL);
        }
    }

}
