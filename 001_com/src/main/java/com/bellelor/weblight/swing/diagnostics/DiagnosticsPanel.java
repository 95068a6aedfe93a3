/*
 * Shows the markup and link diagnostics known to a WebLight, grouped into user categories, above a
 * pane that shows the selected resource's source, its outgoing links or its referrers. When the
 * panel is showing and a WebLight is set, a background task sends every content error and broken
 * link into allTableModel and registers a metadata listener. Later metadata events are batched by
 * ViewUpdater, which swaps a resource's old errors for new ones on the event thread. Selecting an
 * error sets selectedError; a new URI starts a LoaderThread, and finish() passes its result back
 * to the event thread for the status bar and views. Link and markup totals live in two int fields
 * shown in the Types panel, and the find, report, delete, refresh and get-info actions are exposed
 * through getters.
 */
package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.io.InputStreamSource;
import com.bellelor.io.ResourceReader;
import com.bellelor.net.URLConnectionUtilities;
import com.bellelor.net.URLFactory;
import com.bellelor.net.http.ResponseCodeMessageFactory;
import com.bellelor.swing.StatusComponent;
import com.bellelor.swing.ViewInBrowserAction;
import com.bellelor.swing.WindowUtilities;
import com.bellelor.swing.action.BaseAction;
import com.bellelor.swing.action.CloseWindowAction;
import com.bellelor.swing.dialogs.FindPanel;
import com.bellelor.swing.filechooser.FileChooser;
import com.bellelor.swing.icon.BusyIcon;
import com.bellelor.swing.list.GenericListModel;
import com.bellelor.swing.table.EditableTable;
import com.bellelor.swing.table.TableLinkRenderer;
import com.bellelor.swing.text.AlwaysBlinkCaret;
import com.bellelor.swing.text.CurrentLineHighlighter;
import com.bellelor.swing.text.StaticTextField;
import com.bellelor.swing.text.search.DocumentSearcher;
import com.bellelor.weblight.LinkMetadataCollector;
import com.bellelor.weblight.MetadataUpdater;
import com.bellelor.weblight.report.HtmlReportWriter;
import com.bellelor.weblight.swing.IconFactory;
import com.bellelor.weblight.swing.MetadataTableModelLarge;
import com.bellelor.weblight.swing.Notifier;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.WebLightApplication;
import com.bellelor.weblight.swing.WebLightComponent;
import com.bellelor.weblight.swing.details.DetailsAction;
import com.bellelor.wrt.swing.diagnostics.CategoriesList;
import com.bellelor.wrt.swing.diagnostics.ErrorCategory;
import com.bellelor.wrt.swing.diagnostics.ErrorCategoryTableListModel;
import com.bellelor.wrt.swing.diagnostics.ErrorCategoryTableModel;
import com.bellelor.wrt.swing.diagnostics.ErrorTableModel;
import com.bellelor.wrt.swing.diagnostics.ErrorTableTree;
import com.bellelor.wrt.swing.diagnostics.LinkError;
import com.bellelor.wrt.swing.diagnostics.SourceError;
import com.bellelor.wrt.swing.diagnostics.SourceErrorComparator;
import com.bellelor.wrt.validator.WebLink;
import com.nortedor.nortedor.ContentErrorHandler;
import com.nortedor.nortedor.LinkMetadataHandler;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.MetadataEvent;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.WWContentHandlerException;
import com.nortedor.swing.TableView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;

import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

/**
 * Displays the diagnostics in a JTable.  
 */
public class DiagnosticsPanel extends JPanel implements WebLightComponent
{

    private static final Logger logger = Logger.getLogger(DiagnosticsPanel.class.getName());

    /**
     * Creates new form DiagnosticsPanel
     */
    public DiagnosticsPanel()
    {
        // Field initialisers run before this constructor body, so openInBrowserAction already
        // exists and only needs its label. The other actions are built here, before
        // initComponents, because initComponents passes them to setAction on menu items and
        // buttons.
        openInBrowserAction.putValue(Action.NAME, "Browse");
        openMetadataWindowAction = new DetailsAction();
        findAction = new FindAction();
        findNextAction = new FindNextAction();
        findPreviousAction = new FindPreviousAction();
        refreshAction = new RefreshAction();
        markupErrorCount = 0;
        linkErrorCount = 0;
        getInfoAction = new GetInfoAction();
        // Called before initComponents, so categoriesListModel already holds the Main and Trash
        // categories when categoriesList receives it. categoriesList is still null at this point,
        // so the selection step inside the method is skipped.
        initErrorCategoriesListModel(null);
        initComponents();
        // Any failure to copy the look-and-feel scroll-pane border is only logged, so a missing or
        // unusual border cannot stop the panel from being built.
        try {
            typesPanel.setBorder(
                    UIManager.getLookAndFeelDefaults().getBorder("ScrollPane.border"));
            categoriesScrollPane.setBorder(
                    UIManager.getLookAndFeelDefaults().getBorder("ScrollPane.border"));
        } catch (Throwable ex) {
            logger.log(Level.WARNING,
                    "Cannot set type panel border",
                    ex);
        }
        // Registers copyAction in the panel's action map; this needs no other component and can
        // run once the components exist.
        initActionMap();
        // Two independent ancestor listeners. The first starts loading errors whenever the panel
        // joins a showing hierarchy. The second follows keyboard focus only while the panel is in
        // one.
        addAncestorListener(new LoadOnVisibleListener());
        addAncestorListener(new FocusTracker());
    }


    /**
     * Records the JComponent that has permanent focus and retargets copyAction to it, so the copy
     * command always acts on whatever the user last focused inside or outside this panel.
     */
    private void setFocusedComponent(JComponent comp)
    {
        this.focusedComponent = comp;
        copyAction.setComponent(comp);
    }


    /**
     * Forwards a "copy" request to the focused component's own copy action. The panel's action map
     * exposes it under "copy-to-clipboard".
     */
    FocusedComponentAction copyAction = new FocusedComponentAction("copy");


    /**
     * The action's NAME doubles as the key it looks up in the focused component's ActionMap. For
     * example, name "copy" finds a text field's built-in copy action, so a single action object
     * serves every kind of focused component.
     */
    private class FocusedComponentAction extends AbstractAction
    {

        /**
         * The component whose action map is consulted; null when focus is on something that is not
         * a JComponent.
         */
        private JComponent component;


        public FocusedComponentAction(String name)
        {
            putValue(NAME, name);
        }


        /**
         * Returns null both when there is no component and when its action map has no entry under
         * this action's name.
         */
        private Action getDelegateAction()
        {
            if (component != null) {
                return component.getActionMap().get(getValue(NAME));
            } else {
                return null;
            }
        }


        /**
         * The enabled state is copied from the delegate at the moment focus changes. With no
         * component, or no matching delegate, the action is disabled.
         */
        public void setComponent(JComponent comp)
        {
            this.component = comp;
            if (comp != null) {
                Action delegate = getDelegateAction();
                setEnabled(delegate != null && delegate.isEnabled());
            } else {
                setEnabled(false);
            }
        }


        @Override
        public void actionPerformed(ActionEvent e)
        {
            Action action = getDelegateAction();
            if (action != null) {
                // Swing text actions locate their target from the event source, so the event is
                // rebuilt with the focused component as source while keeping the original command
                // string.
                action.actionPerformed(new ActionEvent(
                        this.component,
                        ActionEvent.ACTION_PERFORMED,
                        e.getActionCommand()));
            }
        }

    }


    /**
     * Listens to the global KeyboardFocusManager's "permanentFocusOwner" property. The listener is
     * added when the panel or an ancestor is added or shown, and removed again when it is removed
     * or hidden, so the focus manager holds it only meanwhile.
     */
    private class FocusTracker implements AncestorListener, PropertyChangeListener
    {

        @Override
        public void ancestorAdded(AncestorEvent event)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
                    "permanentFocusOwner",
                    this);
        }


        @Override
        public void ancestorRemoved(AncestorEvent event)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(
                    "permanentFocusOwner",
                    this);
        }


        @Override
        public void ancestorMoved(AncestorEvent event)
        {
        }


        /**
         * A new owner that is not a JComponent, including null when focus leaves all windows,
         * passes null on and so disables copyAction.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            Object newValue = evt.getNewValue();
            if (newValue instanceof JComponent) {
                setFocusedComponent((JComponent) newValue);
            } else {
                setFocusedComponent(null);
            }
        }

    }


    /**
     * A map is created only when the panel has none. Any input-map binding to the
     * "copy-to-clipboard" key then fires copyAction.
     */
    private void initActionMap()
    {
        ActionMap map = getActionMap();
        if (map == null) {
            map = new ActionMap();
            setActionMap(map);
        }
        map.put("copy-to-clipboard", copyAction);
    }


    /**
     * Only ancestorAdded does any work. Each time the panel becomes part of a showing hierarchy it
     * asks for the errors to be loaded, which does nothing until a WebLight has been set.
     */
    private class LoadOnVisibleListener implements AncestorListener
    {

        @Override
        public void ancestorAdded(AncestorEvent event)
        {
            loadErrorsIfVisible();
        }


        @Override
        public void ancestorRemoved(AncestorEvent event)
        {
        }


        @Override
        public void ancestorMoved(AncestorEvent event)
        {
        }

    }

    /**
     * Starts true, matching linksCheckBox, which initComponents creates already selected.
     */
    private boolean linkDiagnosticsEnabled = true;


    /**
     * Are link diagnostics enabled?
     * @return true if link diagnostics are enabled; false otherwise.
     */
    public boolean isLinkDiagnosticsEnabled()
    {
        return linkDiagnosticsEnabled;
    }


    /**
     * Enable or disable link diagnostics.
     * <br/>
     * If the state changes this method updates the diagnostics.
     *
     * @param enable 
     */
    private void enableLinkDiagnostics(boolean enable)
    {
        // Only a real change does any work, so repeated clicks leave the table alone. Enabling
        // re-reads every broken link from webLight; disabling removes every LinkError from
        // allTableModel. Neither branch changes the type counters, so the Links count keeps
        // showing the total.
        if (enable != this.linkDiagnosticsEnabled) {
            this.linkDiagnosticsEnabled = enable;
            if (enable) {
                addLinkErrors();
            } else {
                removeLinkErrors();
            }
        }
    }

    /**
     * Starts true, matching markupCheckBox, which initComponents creates already selected.
     */
    private boolean markupDiagnosticsEnabled = true;


    /**
     * Are markup diagnostics enabled?
     * @return true if markup diagnostics are enabled; false otherwise.
     */
    public boolean isMarkupDiagnosticsEnabled()
    {
        return markupDiagnosticsEnabled;
    }


    /**
     * Enable or disable markup diagnostics.
     * <br/>
     * If the state changes this method updates the diagnostics.
     *
     * @param enable 
     */
    private void enableMarkupDiagnostics(boolean enable)
    {
        // Mirrors enableLinkDiagnostics for every error that is not a LinkError. Only a state
        // change re-reads or removes errors, and the counters stay as they were.
        if (enable != this.markupDiagnosticsEnabled) {
            this.markupDiagnosticsEnabled = enable;
            if (enable) {
                addMarkupErrors();
            } else {
                removeMarkupErrors();
            }
        }
    }


    /**
     * Walks every content error that webLight knows and files each one through ContentErrorAdder.
     * Requires webLight to be set.
     */
    private void addMarkupErrors()
    {
        webLight.foreachContentError(new ContentErrorAdder());
    }

    private NewCategoryAction addCategoryAction = new NewCategoryAction();

    /**
     * Its target category is set from categoriesListValueChanged whenever the list selection
     * changes.
     */
    private DeleteCategoryAction deleteCategoryAction = new DeleteCategoryAction();

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        reportPanel = new javax.swing.JPanel();
        previewButton = new javax.swing.JButton();
        saveAsButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        promptTextPane = new javax.swing.JTextPane();
        reportStatusLabel = new javax.swing.JLabel();
        viewButtonGroup = new javax.swing.ButtonGroup();
        sourceView = new javax.swing.JScrollPane();
        sourceTextArea = new javax.swing.JTextArea();
        linksView = new javax.swing.JPanel();
        linksScrollPane = new javax.swing.JScrollPane();
        linksTable = new EditableTable();
        loadingPanel = new javax.swing.JPanel();
        loadingLabel = new javax.swing.JLabel();
        diagnosticPopupMenu = new javax.swing.JPopupMenu();
        getDiagnosticInfoMenuItem = new javax.swing.JMenuItem();
        moveDiagnosticMenu = new javax.swing.JMenu();
        uriPopupMenu = new javax.swing.JPopupMenu();
        uriInfoMenuItem = new javax.swing.JMenuItem();
        uriBrowseMenuItem = new javax.swing.JMenuItem();
        diagnosticsSplitPane = new javax.swing.JSplitPane();
        diagnosticCategoriesSplitPane = new javax.swing.JSplitPane();
        errorScrollPane = new javax.swing.JScrollPane();
        errorTableTree = new com.bellelor.wrt.swing.diagnostics.ErrorTableTree();
        categoriesPanel = new javax.swing.JPanel();
        categoriesScrollPane = new javax.swing.JScrollPane();
        categoriesList = new CategoriesList();
        categoriesLabel = new javax.swing.JLabel();
        deleteCategoryButton = new javax.swing.JButton();
        addCategoryButton = new javax.swing.JButton();
        typesLabel = new javax.swing.JLabel();
        typesPanel = new javax.swing.JPanel();
        markupCheckBox = new javax.swing.JCheckBox();
        markupCount = new javax.swing.JTextField();
        linksCheckBox = new javax.swing.JCheckBox();
        linksCount = new javax.swing.JTextField();
        sourcePanel = new javax.swing.JPanel();
        statusPanel = new javax.swing.JPanel();
        statusIcon = new javax.swing.JLabel();
        responseMessageTextField = new StaticTextField();
        // Applies the shared status-component look right after creation, before the properties
        // below are set on the same field.
        statusPostInit(responseMessageTextField);
        referrerViewButton = new javax.swing.JToggleButton();
        sourceViewButton = new javax.swing.JToggleButton();
        linksViewButton = new javax.swing.JToggleButton();
        locationTextField = new StaticTextField();
        statusPostInit(locationTextField);
        uriTextField = new StaticTextField();
        viewPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextPane1 = new javax.swing.JTextPane();

        previewButton.setText("Preview");
        previewButton.setToolTipText("Preview Diagnostics Report");
        previewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                previewButtonActionPerformed(evt);
            }
        });

        saveAsButton.setText("Save As...");
        saveAsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveAsButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.setToolTipText("Cancel diagnostics report");

        promptTextPane.setEditable(false);
        promptTextPane.setText("Generate an HTML-formated diagnostic report for the currently selected category.\n\nUse Save As to save the report or Preview to view the report in your browser.");
        promptTextPane.setOpaque(false);

        // Style 0 is Font.PLAIN; the small font and disabled colour mark the label as secondary
        // status text.
        reportStatusLabel.setFont(new java.awt.Font("Dialog", 0, 10));
        reportStatusLabel.setForeground(UIManager.getDefaults().getColor("Label.disabledForeground"));

        org.jdesktop.layout.GroupLayout reportPanelLayout = new org.jdesktop.layout.GroupLayout(reportPanel);
        reportPanel.setLayout(reportPanelLayout);
        reportPanelLayout.setHorizontalGroup(
            reportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, reportPanelLayout.createSequentialGroup()
                .add(reportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(reportPanelLayout.createSequentialGroup()
                        .addContainerGap(214, Short.MAX_VALUE)
                        .add(cancelButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(saveAsButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(previewButton))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, reportPanelLayout.createSequentialGroup()
                        .add(20, 20, 20)
                        .add(reportStatusLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 518, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, reportPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(promptTextPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives Cancel, Save As and Preview the same width.
        reportPanelLayout.linkSize(new java.awt.Component[] {cancelButton, previewButton, saveAsButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        reportPanelLayout.setVerticalGroup(
            reportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, reportPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(promptTextPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(64, 64, 64)
                .add(reportStatusLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 13, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(reportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(previewButton)
                    .add(saveAsButton)
                    .add(cancelButton))
                .add(14, 14, 14))
        );

        sourceView.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        sourceView.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        sourceView.setAutoscrolls(true);

        sourceTextArea.setColumns(20);
        sourceTextArea.setEditable(false);
        sourceTextArea.setRows(5);
        // Installs the caret and caret listeners. The fields it uses are initialised before the
        // constructor body runs.
        sourceTextAreaPostInit();
        sourceView.setViewportView(sourceTextArea);

        linksScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        linksScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The model is set before linksTablePostInit because that method takes column identifiers
        // and names from it.
        linksTable.setModel(linksTableModel);
        linksTablePostInit();
        linksTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                linksTableMouseClicked(evt);
            }
        });
        linksScrollPane.setViewportView(linksTable);

        org.jdesktop.layout.GroupLayout linksViewLayout = new org.jdesktop.layout.GroupLayout(linksView);
        linksView.setLayout(linksViewLayout);
        linksViewLayout.setHorizontalGroup(
            linksViewLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(linksScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 529, Short.MAX_VALUE)
        );
        linksViewLayout.setVerticalGroup(
            linksViewLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(linksViewLayout.createSequentialGroup()
                .add(linksScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Alpha 32 makes this panel a faint translucent layer. BusyInputBlocker lays it over the
        // whole frame as its glass pane while errors are loading, together with the wait cursor.
        loadingPanel.setBackground(new java.awt.Color(0, 0, 0, 32));
        loadingPanel.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

        loadingLabel.setFont(new java.awt.Font("Dialog", 0, 18));
        loadingLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        loadingLabel.setText("Categorizing Diagnostics...");
        loadingLabel.setAlignmentX(0.5F);

        org.jdesktop.layout.GroupLayout loadingPanelLayout = new org.jdesktop.layout.GroupLayout(loadingPanel);
        loadingPanel.setLayout(loadingPanelLayout);
        loadingPanelLayout.setHorizontalGroup(
            loadingPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(loadingPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(loadingLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                .addContainerGap())
        );
        loadingPanelLayout.setVerticalGroup(
            loadingPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(loadingPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(loadingLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 164, Short.MAX_VALUE)
                .addContainerGap())
        );

        // setText after setAction overrides the label that setAction copied from the action's
        // name; the action still supplies behaviour and enabled state.
        getDiagnosticInfoMenuItem.setAction(getInfoAction);
        getDiagnosticInfoMenuItem.setText("Get Info");
        getDiagnosticInfoMenuItem.setToolTipText("Display Diagnostic Info Window");
        diagnosticPopupMenu.add(getDiagnosticInfoMenuItem);

        moveDiagnosticMenu.setText("Move");
        moveDiagnosticMenu.setToolTipText("Move diagnostic to category");
        diagnosticPopupMenu.add(moveDiagnosticMenu);

        uriInfoMenuItem.setAction(openMetadataWindowAction);
        uriInfoMenuItem.setText("Get Info");
        uriInfoMenuItem.setToolTipText("Display URI Info Window");
        // Clears any accelerator copied from the action, so the popup item shows no shortcut.
        popupMenuItemPostInit(uriInfoMenuItem);
        uriPopupMenu.add(uriInfoMenuItem);

        uriBrowseMenuItem.setAction(openInBrowserAction);
        uriBrowseMenuItem.setText("Show in Browser");
        popupMenuItemPostInit(uriBrowseMenuItem);
        uriPopupMenu.add(uriBrowseMenuItem);

        diagnosticsSplitPane.setDividerLocation(250);
        diagnosticsSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        diagnosticsSplitPane.setResizeWeight(0.5);

        diagnosticCategoriesSplitPane.setBorder(null);
        // A resize weight of 1.0 gives all extra width to the error table, so the categories side
        // keeps its size when the window grows.
        diagnosticCategoriesSplitPane.setResizeWeight(1.0);
        diagnosticCategoriesSplitPane.resetToPreferredSizes();

        errorScrollPane.setBorder(null);
        errorScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        errorScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // Only the last column absorbs width changes, so the leading columns keep their widths
        // when the table is resized.
        errorTableTree.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
        errorTableTree.setAutoscrolls(false);
        // Integer.MAX_VALUE in both directions places no upper limit on the size.
        errorTableTree.setMaximumSize(new java.awt.Dimension(2147483647, 2147483647));
        errorTableTree.setMinimumSize(new java.awt.Dimension(82, 82));
        errorTableTreePostInit();
        errorTableTree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                errorTableTreeMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                errorTableTreeMouseReleased(evt);
            }
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                errorTableTreeMouseClicked(evt);
            }
        });
        errorScrollPane.setViewportView(errorTableTree);

        diagnosticCategoriesSplitPane.setLeftComponent(errorScrollPane);

        categoriesScrollPane.setBorder(null);
        categoriesScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        categoriesScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        categoriesScrollPane.setAutoscrolls(true);

        categoriesList.setModel(categoriesListModel);
        categoriesList.setModel(categoriesListModel);
        categoriesList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                categoriesListValueChanged(evt);
            }
        });
        categoriesScrollPane.setViewportView(categoriesList);

        categoriesLabel.setText("Categories");

        deleteCategoryButton.setAction(deleteCategoryAction);
        // The action supplies behaviour and enabled state; the icon replaces the text, and null
        // text leaves an icon-only button.
        deleteCategoryButton.setIcon(com.bellelor.weblight.swing.IconFactory.getResourceIcon("ListDelete"));
        deleteCategoryButton.setText(null);
        deleteCategoryButton.setToolTipText("Delete the selected category");

        addCategoryButton.setAction(addCategoryAction);
        addCategoryButton.setIcon(com.bellelor.weblight.swing.IconFactory.getResourceIcon("ListAdd"));
        addCategoryButton.setText(null);
        addCategoryButton.setToolTipText("Create a category");

        typesLabel.setText("Types");

        // Copies the list's colours so the Types box matches the Categories list below it.
        typesPanel.setBackground(categoriesList.getBackground());
        typesPanel.setForeground(categoriesList.getForeground());
        typesPanel.setLayout(new java.awt.GridBagLayout());

        markupCheckBox.setBackground(typesPanel.getBackground());
        markupCheckBox.setSelected(true);
        markupCheckBox.setText("Markup and CSS");
        markupCheckBox.setToolTipText("Show or hide css, html and xml diagnostics");
        markupCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        markupCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        markupCheckBox.setMaximumSize(null);
        markupCheckBox.setMinimumSize(null);
        markupCheckBox.setPreferredSize(null);
        markupCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                markupCheckBoxActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        typesPanel.add(markupCheckBox, gridBagConstraints);

        markupCount.setColumns(5);
        markupCount.setEditable(false);
        markupCount.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        markupCount.setText("0");
        markupCount.setBorder(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the grid row, so each check box and its count share one row.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 14);
        typesPanel.add(markupCount, gridBagConstraints);

        linksCheckBox.setBackground(typesPanel.getBackground());
        linksCheckBox.setSelected(true);
        linksCheckBox.setText("Links");
        linksCheckBox.setToolTipText("Show or hide link diagnostics");
        linksCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        linksCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        linksCheckBox.setMaximumSize(null);
        linksCheckBox.setMinimumSize(null);
        linksCheckBox.setPreferredSize(null);
        linksCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                linksCheckBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        typesPanel.add(linksCheckBox, gridBagConstraints);

        linksCount.setColumns(5);
        linksCount.setEditable(false);
        linksCount.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        linksCount.setText("0");
        linksCount.setBorder(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 14);
        typesPanel.add(linksCount, gridBagConstraints);

        org.jdesktop.layout.GroupLayout categoriesPanelLayout = new org.jdesktop.layout.GroupLayout(categoriesPanel);
        categoriesPanel.setLayout(categoriesPanelLayout);
        categoriesPanelLayout.setHorizontalGroup(
            categoriesPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(categoriesPanelLayout.createSequentialGroup()
                .add(categoriesPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, categoriesPanelLayout.createSequentialGroup()
                        .add(categoriesLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(addCategoryButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(deleteCategoryButton))
                    .add(typesLabel))
                .addContainerGap())
            .add(categoriesScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
            .add(typesPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
        );
        categoriesPanelLayout.setVerticalGroup(
            categoriesPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(categoriesPanelLayout.createSequentialGroup()
                .add(typesLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(typesPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(categoriesPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(categoriesLabel)
                    .add(deleteCategoryButton)
                    .add(addCategoryButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(categoriesScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE))
        );

        diagnosticCategoriesSplitPane.setRightComponent(categoriesPanel);

        diagnosticsSplitPane.setTopComponent(diagnosticCategoriesSplitPane);

        statusIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bellelor/weblight/swing/resources/DocumentEmpty16.png")));
        statusIcon.setVerticalAlignment(javax.swing.SwingConstants.CENTER);

        responseMessageTextField.setColumns(32);
        responseMessageTextField.setEditable(false);
        responseMessageTextField.setHorizontalAlignment(javax.swing.JTextField.LEFT);
        responseMessageTextField.setText("Server Response");
        responseMessageTextField.setToolTipText("Response from server");

        viewButtonGroup.add(referrerViewButton);
        referrerViewButton.setFont(new java.awt.Font("Dialog", 0, 10));
        referrerViewButton.setText("Referrers");
        referrerViewButton.setToolTipText("Show Referrers");
        // The three view buttons stay disabled until updateResourceView has metadata for a loaded
        // resource.
        referrerViewButton.setEnabled(false);
        referrerViewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                referrerViewButtonviewButtonActionPerformed(evt);
            }
        });

        viewButtonGroup.add(sourceViewButton);
        sourceViewButton.setFont(new java.awt.Font("Dialog", 0, 10));
        sourceViewButton.setText("Source");
        sourceViewButton.setToolTipText("Show Source");
        sourceViewButton.setEnabled(false);
        sourceViewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sourceViewButtonviewButtonActionPerformed(evt);
            }
        });

        viewButtonGroup.add(linksViewButton);
        linksViewButton.setFont(new java.awt.Font("Dialog", 0, 10));
        linksViewButton.setText("Links");
        linksViewButton.setToolTipText("Show Links");
        linksViewButton.setEnabled(false);
        linksViewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                linksViewButtonviewButtonActionPerformed(evt);
            }
        });

        locationTextField.setColumns(9);
        locationTextField.setEditable(false);
        locationTextField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        locationTextField.setText("line:char");
        locationTextField.setToolTipText("Line:Column");
        locationTextField.setEnabled(false);
        locationTextPostInit();

        uriTextField.setEditable(false);
        uriTextField.setText("Location");

        org.jdesktop.layout.GroupLayout statusPanelLayout = new org.jdesktop.layout.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(statusPanelLayout.createSequentialGroup()
                .add(statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(statusPanelLayout.createSequentialGroup()
                        .add(statusIcon)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(uriTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(referrerViewButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(linksViewButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(sourceViewButton))
                    .add(statusPanelLayout.createSequentialGroup()
                        .add(responseMessageTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 561, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(locationTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(statusPanelLayout.createSequentialGroup()
                .add(statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(sourceViewButton)
                        .add(linksViewButton)
                        .add(referrerViewButton)
                        .add(uriTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(statusPanelLayout.createSequentialGroup()
                        .add(6, 6, 6)
                        .add(statusIcon)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(responseMessageTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(locationTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );

        viewPanel.setBackground(UIManager.getDefaults().getColor("EditorPane.background"));
        viewPanel.setLayout(new java.awt.GridBagLayout());

        jScrollPane1.setViewportView(jTextPane1);

        // Holds a placeholder scroll pane until the first view is chosen. getCurrentView treats
        // child 0 as the current view, and setCurrentView replaces it.
        viewPanel.add(jScrollPane1, new java.awt.GridBagConstraints());

        org.jdesktop.layout.GroupLayout sourcePanelLayout = new org.jdesktop.layout.GroupLayout(sourcePanel);
        sourcePanel.setLayout(sourcePanelLayout);
        sourcePanelLayout.setHorizontalGroup(
            sourcePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(sourcePanelLayout.createSequentialGroup()
                .add(6, 6, 6)
                .add(statusPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(viewPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE)
        );
        sourcePanelLayout.setVerticalGroup(
            sourcePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(sourcePanelLayout.createSequentialGroup()
                .add(statusPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 48, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(viewPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE))
        );

        diagnosticsSplitPane.setRightComponent(sourcePanel);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(diagnosticsSplitPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 723, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, diagnosticsSplitPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A left click on model column 0 opens that row's URL through webLight.displayURL. Nothing
     * happens without a WebLight, on a click outside any row, or on an empty cell, and any failure
     * is logged.
     */
    private void linksTableMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_linksTableMouseClicked
    {//GEN-HEADEREND:event_linksTableMouseClicked

        if (webLight != null && evt.getButton() == MouseEvent.BUTTON1) {
            // Converting to the model index keeps the check correct after the user reorders
            // columns.
            int col = linksTable.convertColumnIndexToModel(linksTable.columnAtPoint(evt.getPoint()));
            if (col == 0) {
                int row = linksTable.rowAtPoint(evt.getPoint());
                if (row != -1) {
                    // The table can be sorted, so the view row is converted like the column.
                    Object url = linksTableModel.getValueAt(linksTable.convertRowIndexToModel(row), col);
                    if (url != null) {
                        try {
                            webLight.displayURL(URLFactory.getInstance().getURL(String.valueOf(url)));
                        } catch (Throwable ex) {
                            logger.log(Level.WARNING,
                                    "Cannot display " + url + " details",
                                    ex);
                        }
                    }
                }
            }
        }
    }//GEN-LAST:event_linksTableMouseClicked

    /**
     * Links and Referrers share linksView, so switching between them leaves the current view
     * unchanged. The forced refresh is what reloads the table with the other data.
     */
    private void linksViewButtonviewButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_linksViewButtonviewButtonActionPerformed
    {//GEN-HEADEREND:event_linksViewButtonviewButtonActionPerformed
        updateView(true);
    }//GEN-LAST:event_linksViewButtonviewButtonActionPerformed

    private void referrerViewButtonviewButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_referrerViewButtonviewButtonActionPerformed
    {//GEN-HEADEREND:event_referrerViewButtonviewButtonActionPerformed
        updateView(true);
    }//GEN-LAST:event_referrerViewButtonviewButtonActionPerformed

    /**
     * No forced refresh here: if the source view is already current, its text and caret stay as
     * they are.
     */
    private void sourceViewButtonviewButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_sourceViewButtonviewButtonActionPerformed
    {//GEN-HEADEREND:event_sourceViewButtonviewButtonActionPerformed
        updateView();
    }//GEN-LAST:event_sourceViewButtonviewButtonActionPerformed

    /**
     * The current view is the first child of viewPanel, or null when the panel is empty.
     */
    private Component getCurrentView()
    {
        final Component view;
        if (this.viewPanel != null && this.viewPanel.getComponentCount() > 0) {
            view = this.viewPanel.getComponent(0);
        } else {
            view = null;
        }
        return view;
    }

    /**
     * removeAll and add only invalidate the panel, so validate and repaint are needed for the new
     * view to be laid out and drawn immediately.
     */
    private void setCurrentView(Component view)
    {
        this.viewPanel.removeAll();
        if (view != null) {
            this.viewPanel.add(view, this.viewConstraints);
        }
        this.viewPanel.validate();
        this.viewPanel.repaint();
    }

    /**
     * Built once and reused every time a view is added to viewPanel.
     */
    private Object viewConstraints = createViewConstraints();

    private javax.swing.JButton addCategoryButton;

    private javax.swing.JButton cancelButton;

    private javax.swing.JLabel categoriesLabel;

    private com.bellelor.wrt.swing.diagnostics.CategoriesList categoriesList;

    private javax.swing.JPanel categoriesPanel;

    private javax.swing.JScrollPane categoriesScrollPane;

    private javax.swing.JButton deleteCategoryButton;

    private javax.swing.JSplitPane diagnosticCategoriesSplitPane;

    private javax.swing.JPopupMenu diagnosticPopupMenu;

    private javax.swing.JSplitPane diagnosticsSplitPane;

    private javax.swing.JScrollPane errorScrollPane;

    private com.bellelor.wrt.swing.diagnostics.ErrorTableTree errorTableTree;

    private javax.swing.JMenuItem getDiagnosticInfoMenuItem;

    private javax.swing.JScrollPane jScrollPane1;

    private javax.swing.JTextPane jTextPane1;

    private javax.swing.JCheckBox linksCheckBox;

    private javax.swing.JTextField linksCount;

    private javax.swing.JScrollPane linksScrollPane;

    private com.bellelor.swing.table.EditableTable linksTable;

    private javax.swing.JPanel linksView;

    private javax.swing.JToggleButton linksViewButton;

    private javax.swing.JLabel loadingLabel;

    private javax.swing.JPanel loadingPanel;

    private javax.swing.JTextField locationTextField;

    private javax.swing.JCheckBox markupCheckBox;

    private javax.swing.JTextField markupCount;

    private javax.swing.JMenu moveDiagnosticMenu;

    private javax.swing.JButton previewButton;

    private javax.swing.JTextPane promptTextPane;

    private javax.swing.JToggleButton referrerViewButton;

    private javax.swing.JPanel reportPanel;

    private javax.swing.JLabel reportStatusLabel;

    private javax.swing.JTextField responseMessageTextField;

    private javax.swing.JButton saveAsButton;

    private javax.swing.JPanel sourcePanel;

    private javax.swing.JTextArea sourceTextArea;

    private javax.swing.JScrollPane sourceView;

    private javax.swing.JToggleButton sourceViewButton;

    private javax.swing.JPanel statusPanel;
    // End of variables declaration//GEN-END:variables


    /**
     * Create the constraints used to place the current view in the view panel.
     * @return constraints filling the whole view panel.
     */
    private Object createViewConstraints()
    {
        return new java.awt.GridBagConstraints(
                /*gridx*/ 0,
                /*gridy*/ 0,
                /*gridwidth*/ java.awt.GridBagConstraints.REMAINDER,
                /*gridheight*/ java.awt.GridBagConstraints.REMAINDER,
                /*weightx*/ 1.0,
                /*weighty*/ 1.0,
                /*anchor*/ java.awt.GridBagConstraints.CENTER,
                /*fill*/ java.awt.GridBagConstraints.BOTH,
                /*insets*/ new java.awt.Insets(0, 0, 0, 0),
                /*ipadx*/ 0,
                /*ipady*/ 0);
    }

    /**
     * Last JComponent that held permanent focus, as reported by FocusTracker; null when focus is
     * elsewhere.
     */
    private javax.swing.JComponent focusedComponent;

    private javax.swing.ButtonGroup viewButtonGroup;

    private javax.swing.JLabel statusIcon;

    private javax.swing.JLabel typesLabel;

    private javax.swing.JPanel typesPanel;

    private javax.swing.JMenuItem uriBrowseMenuItem;

    private javax.swing.JMenuItem uriInfoMenuItem;

    private javax.swing.JPopupMenu uriPopupMenu;

    private javax.swing.JTextField uriTextField;

    private javax.swing.JPanel viewPanel;


    /**
     * Both the Links and Referrers buttons map to linksView. With no button selected the result is
     * null, which leaves viewPanel empty.
     */
    private Component getSelectedView()
    {
        final Component view;
        if (linksViewButton.isSelected() || referrerViewButton.isSelected()) {
            view = linksView;
        } else if (sourceViewButton.isSelected()) {
            view = sourceView;
        } else {
            view = null;
        }
        return view;
    }


    private void updateView()
    {
        updateView(false);
    }


    /**
     * Switches the view only when it differs from the current one, otherwise refreshes only on
     * request. For example, going from Links to Referrers keeps linksView, so only forceRefresh
     * true reloads the table.
     */
    private void updateView(boolean forceRefresh)
    {
        final Component currentView = getCurrentView();
        final Component selectedView = getSelectedView();
        if (currentView != selectedView) {
            setCurrentView(selectedView);
            refreshCurrentView();
        } else if (forceRefresh) {
            refreshCurrentView();
        }
    }

    /**
     * The line:column field only applies to the source view. Any other current view, including
     * none, reloads either referrers or links into the shared table. enableActions runs last
     * because the find actions depend on the source view being selected.
     */
    private void refreshCurrentView()
    {
        boolean isSourceView = getCurrentView() == sourceView;
        locationTextField.setEnabled(isSourceView);
        if (isSourceView) {
            gotoSelectedError();
        } else if (referrerViewButton.isSelected()) {
            loadReferrers();
        } else {
            loadLinks();
        }
        enableActions();
    }


    /**
     * The table is cleared before loading so rows from the previous resource never mix with the
     * new ones. Without a WebLight or loaded metadata it is only cleared.
     */
    private void loadReferrers()
    {
        if (webLight != null && loadedMetadata != null) {
            linksTableModel.setWebLight(webLight);
            linksTableModel.clear();
            linksTableModel.loadReferrers(loadedMetadata.getURL());
        } else {
            linksTableModel.clear();
        }
    }


    /**
     * Same steps as loadReferrers, but lists the links going out of the loaded resource.
     */
    private void loadLinks()
    {
        if (webLight != null && loadedMetadata != null) {
            linksTableModel.setWebLight(webLight);
            linksTableModel.clear();
            linksTableModel.loadLinks(loadedMetadata.getURL());
        } else {
            linksTableModel.clear();
        }
    }

    /**
     * A double click forwards to getInfoAction, but only while it is enabled, that is once a
     * source error has been given to it.
     */
    private void errorTableTreeMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_errorTableTreeMouseClicked
    {//GEN-HEADEREND:event_errorTableTreeMouseClicked
        if (evt.getClickCount() > 1 && this.getInfoAction.isEnabled()) {
            ActionEvent actionEvent = new ActionEvent(evt.getComponent(), ActionEvent.ACTION_PERFORMED, "Get Info");
            this.getInfoAction.actionPerformed(actionEvent);
        }
    }//GEN-LAST:event_errorTableTreeMouseClicked

    private void markupCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_markupCheckBoxActionPerformed
    {//GEN-HEADEREND:event_markupCheckBoxActionPerformed
        enableMarkupDiagnostics(markupCheckBox.isSelected());
    }//GEN-LAST:event_markupCheckBoxActionPerformed

    private void linksCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_linksCheckBoxActionPerformed
    {//GEN-HEADEREND:event_linksCheckBoxActionPerformed
        enableLinkDiagnostics(linksCheckBox.isSelected());
    }//GEN-LAST:event_linksCheckBoxActionPerformed

    /**
     * The report buttons are disabled before the file chooser opens so a second report cannot
     * start. Cancelling the chooser enables them again; otherwise SaveAsSwingRunnable does so when
     * writing ends.
     */
    private void saveAsButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_saveAsButtonActionPerformed
    {//GEN-HEADEREND:event_saveAsButtonActionPerformed
        enableReportButtons(false);
        File outputFile = FileChooser.selectOutputFile(
                this,
                new File("diagnostics.html"),
                "Save Diagnostics Report As");
        if (outputFile != null) {
            this.reportStatusLabel.setText("generating preview");
            SaveReportAsRunnable runnable = new SaveReportAsRunnable();
            runnable.file = outputFile;
            // Writing happens on a new thread so the event thread stays responsive while the
            // report is produced.
            new Thread(runnable).start();
        } else {
            enableReportButtons(true);
        }
    }


    private void enableReportButtons(boolean enable)
    {
        previewButton.setEnabled(enable);
        cancelButton.setEnabled(enable);
        saveAsButton.setEnabled(enable);
    }


    /**
     * The buttons stay disabled until PreviewSwingRunnable enables them again on the event thread.
     */
    private void previewButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_previewButtonActionPerformed
    {//GEN-HEADEREND:event_previewButtonActionPerformed
        this.reportStatusLabel.setText("generating preview");
        enableReportButtons(false);
        new Thread(new PreviewRunnable()).start();
    }


    /**
     * Writes the report to a temporary file on a worker thread, then hands over to
     * PreviewSwingRunnable on the event thread. caughtException carries any IOException across the
     * thread switch so the Swing side knows whether to open the file or report failure.
     */
    private class PreviewRunnable implements Runnable
    {

        private Throwable caughtException = null;

        private File file;


        @Override
        public void run()
        {
            OutputStream outputStream = null;
            try {
                // The temp file is scheduled for deletion when the JVM exits, so previews do not
                // pile up.
                file = File.createTempFile("wldiag", ".htm");
                file.deleteOnExit();
                outputStream = new BufferedOutputStream(new FileOutputStream(file, false));
                writeAsHtml(outputStream);
                // Closing inside the try means a failure while flushing buffered output is also
                // caught as an IOException.
                outputStream.close();
            } catch (IOException ioe) {
                caughtException = ioe;
                logger.log(Level.WARNING,
                        "Preview Diagnostic Report Failed",
                        ioe);
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                        logger.log(Level.WARNING,
                                "Error closing diagnostic preview output after error",
                                ex);
                    }
                }
            }
            // Posted whether or not writing succeeded, so the buttons are always re-enabled for an
            // IOException outcome.
            SwingUtilities.invokeLater(new PreviewSwingRunnable());
        }


        /**
         * Runs on the event thread. On success it opens the temp file through a fresh
         * ViewInBrowserAction and clears the status; any failure to open it is logged and shown to
         * the user.
         */
        private class PreviewSwingRunnable implements Runnable
        {

            @Override
            public void run()
            {
                if (caughtException == null) {
                    ViewInBrowserAction viewAction = new ViewInBrowserAction();
                    try {
                        viewAction.setUrl(file.toURL());
                        ActionEvent evt = new ActionEvent(
                                previewButton,
                                ActionEvent.ACTION_PERFORMED,
                                "Open");
                        viewAction.actionPerformed(evt);
                        reportStatusLabel.setText("");
                    } catch (Throwable ex) {
                        logger.log(Level.SEVERE,
                                "Cannot preview diagnostics report",
                                ex);
                        Notifier.notifyError(
                                DiagnosticsPanel.this,
                                "Cannot Preview Report - Weblight",
                                "A problem occured previewing your report",
                                "Please report this problem at http://www.vendor.example/weblight " +
                                "if this happens frequently",
                                ex);
                        reportStatusLabel.setText("report preview failed");
                    }
                } else {
                    reportStatusLabel.setText("report generation failed");
                    Notifier.notifyError(
                            reportPanel,
                            "Cannot Generate Report - Weblight",
                            "A problem occurred while generating your report.",
                            "Please report this problem at http://www.vendor.example/weblight " +
                            "if this happens frequently.",
                            caughtException);
                }
                enableReportButtons(true);
            }

        }

    }


    /**
     * file must be assigned before the thread starts, as saveAsButtonActionPerformed does. The
     * file is overwritten, not appended to.
     */
    private class SaveReportAsRunnable implements Runnable
    {

        private Throwable caughtException = null;

        private File file;


        @Override
        public void run()
        {
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(file, false));
                writeAsHtml(outputStream);
                outputStream.close();
            } catch (IOException ioe) {
                caughtException = ioe;
                logger.log(Level.WARNING,
                        "Save Diagnostic Report Failed",
                        ioe);
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                        logger.log(Level.WARNING,
                                "Error closing diagnostic output after error",
                                ex);
                    }
                }
            }
            SwingUtilities.invokeLater(new SaveAsSwingRunnable());
        }


        private class SaveAsSwingRunnable implements Runnable
        {

            @Override
            public void run()
            {
                if (caughtException == null) {
                    String path;
                    try {
                        // Falls back to the plain path when the canonical path cannot be resolved,
                        // so the status line always names the file.
                        path = file.getCanonicalPath();
                    } catch (Exception ex) {
                        path = file.toString();
                    }
                    reportStatusLabel.setText("Wrote " + path);
                } else {
                    reportStatusLabel.setText("report generation failed");
                    Notifier.notifyError(
                            reportPanel,
                            "Cannot Generate Report - Weblight",
                            "A problem occurred while generating your report.",
                            "Please report this problem at http://www.vendor.example/weblight " +
                            "if this happens frequently.",
                            caughtException);
                }
                enableReportButtons(true);
            }

        }

    }

/**
 * Intermediate adjusting events are ignored. With a selected category, the error table shows its
 * model and the delete action targets it. With no selection but a non-empty list, the first entry
 * is selected, which calls this method again. An empty list clears both.
 */
private void categoriesListValueChanged(ListSelectionEvent evt)//GEN-FIRST:event_categoriesListValueChanged
    {//GEN-HEADEREND:event_categoriesListValueChanged
        if (!evt.getValueIsAdjusting()) {
            ErrorCategory category = this.categoriesList.getSelectedCategory();
            if (category != null) {
                // The list's values are the category table models, so the selected value can be
                // shown directly in errorTableTree.
                ErrorTableModel errorTableModel = (ErrorTableModel)this.categoriesList.getSelectedValue();
                this.errorTableTree.setErrorTableModel(errorTableModel);
                deleteCategoryAction.setCategory(category);
            } else if (this.categoriesList.getModel().getSize() > 0) {
                this.categoriesList.setSelectedIndex(0);
            } else {
                logger.warning("no categories available");
                deleteCategoryAction.setCategory(null);
                this.errorTableTree.setErrorTableModel(null);
            }        }
    }//GEN-LAST:event_categoriesListValueChanged

    /**
     * Shows a context menu on the popup trigger, selecting the clicked row first so the menu acts
     * on it. Summary rows get the URI menu. Other rows get the diagnostic menu, whose Move submenu
     * is rebuilt from the row's message and disabled when there is nothing to move to.
     */
    private void errorTableTreeMousePressed(java.awt.event.MouseEvent evt)//GEN-FIRST:event_errorTableTreeMousePressed
    {//GEN-HEADEREND:event_errorTableTreeMousePressed
        if (evt.isPopupTrigger()) {
            Point point = evt.getPoint();
            int row = errorTableTree.rowAtPoint(point);
            if (row != -1) {
                if (row != errorTableTree.getSelectedRow()) {
                    this.errorTableTree.getSelectionModel().setSelectionInterval(row, row);
                }
                if (this.errorTableTree.isSummaryRow(row)) {
                    this.uriPopupMenu.show(this.errorTableTree, point.x, point.y);
                } else {
                    this.moveDiagnosticMenu.removeAll();
                    SourceError error = this.errorTableTree.getSourceError(row);
                    if (error != null) {
                        String desc = error.getMessage();
                        for (Action action: categoriesList.createMoveDiagnosticActions(desc)) {
                            this.moveDiagnosticMenu.add(action);
                        }
                    }
                    // Also called with null when the row has no source error, which disables Get
                    // Info.
                    this.getInfoAction.setSourceError(error);
                    this.moveDiagnosticMenu.setEnabled(this.moveDiagnosticMenu.getItemCount() > 0);
                    this.diagnosticPopupMenu.show(this.errorTableTree, point.x, point.y);
                }
            }
        }
    }//GEN-LAST:event_errorTableTreeMousePressed

    /**
     * Platforms report the popup trigger on press or on release, so both mouse handlers share one
     * implementation.
     */
    private void errorTableTreeMouseReleased(java.awt.event.MouseEvent evt)//GEN-FIRST:event_errorTableTreeMouseReleased
    {//GEN-HEADEREND:event_errorTableTreeMouseReleased
        errorTableTreeMousePressed(evt);
    }//GEN-LAST:event_errorTableTreeMouseReleased

    private void statusPostInit(JComponent component)
    {
        StatusComponent.configureStatusComponent(component);
    }

    /**
     * Shared by the Links and Referrers views; loadLinks and loadReferrers each clear it before
     * refilling.
     */
    private MetadataTableModelLarge linksTableModel = new MetadataTableModelLarge();


    /**
     * Identifiers must come from the model first so the name lookups below work. Preferred widths
     * are measured from sample values with a minimum. The two removals each look up the current
     * view index afresh, so model columns 2 and 1 are hidden from the view while staying in the
     * model.
     */
    private void linksTablePostInit()
    {
        linksTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        TableView.setColumnIdentifiersFromModel(linksTable);
        TableView.setColumnPreferredWidth(linksTable, "Size", 100000, 32);
        TableView.setColumnPreferredWidth(linksTable, linksTable.getColumnName(5), 999, 32);
        TableView.setColumnPreferredWidth(linksTable,
                linksTable.getColumnName(6),
                ResponseCodeMessageFactory.getDefaultMessage(301),
                64);
        TableView.setColumnPreferredWidth(linksTable,
                "Resource",
                "http://127.0.0.1/12345678901234567890123456789012345678901234567890",
                64);
        TableColumnModel columnModel = linksTable.getColumnModel();
        linksTable.getColumn("Resource").setCellRenderer(new TableLinkRenderer());
        columnModel.removeColumn(columnModel.getColumn(linksTable.convertColumnIndexToView(2)));
        columnModel.removeColumn(columnModel.getColumn(linksTable.convertColumnIndexToView(1)));
    }

    private WebLight webLight;


    /**
     * Set the WebLight.
     * <br/>
     * Updates the diagnostics and adds listeners for future events.
     * @param webLight the WebLight.
     */
    @Override
    public void setWebLight(WebLight webLight)
    {
        // The listener is detached from the previous WebLight so it stops reporting into this
        // panel.
        if (this.webLight != null) {
            this.webLight.removeMetadataEventListener(metadataChangedHandler);
        }
        linksTableModel.clear();
        this.webLight = webLight;
        // Rebuilds the categories and the main and trash models before the tree is pointed at
        // mainTableModel, because that field is reassigned there.
        initErrorCategoriesListModel(webLight);
        allTableModel.clear();
        clearErrorTypeCount();
        errorTableTree.setErrorTableModel(mainTableModel);
        loadErrorsIfVisible();
    }


    /**
     * Loading happens only when both conditions hold. A hidden panel waits until
     * LoadOnVisibleListener calls this again after it is shown.
     */
    private void loadErrorsIfVisible()
    {
        if (webLight != null && isShowing()) {
            updateErrors();
            webLight.addMetadataEventListener(metadataChangedHandler);
        }
    }

    /**
     * Every diagnostic currently shown for any category; categoriesListModel uses it as its
     * parent.
     */
    private ErrorTableModel allTableModel = new ErrorTableModel();

    /**
     * Model for the default category. Messages that belong to no other category are added here.
     */
    private ErrorCategoryTableModel mainTableModel;

    /**
     * Model for the trash category, the target of DeleteAction.
     */
    private ErrorCategoryTableModel trashTableModel;

    private ErrorCategoryTableListModel categoriesListModel = new ErrorCategoryTableListModel();


    /**
     * With a WebLight, its category list and its default and trash categories are used. Without
     * one, two new categories named Main and Trash are made. The error list and counters are reset
     * first. If the list component exists and the main model was found, it is selected and
     * scrolled into view.
     */
    protected void initErrorCategoriesListModel(WebLight webLight)
    {
        allTableModel.clear();
        clearErrorTypeCount();
        categoriesListModel.setParent(allTableModel);
        GenericListModel<ErrorCategory> categories;
        ErrorCategory mainCategory;
        ErrorCategory trashCategory;
        if (webLight != null) {
            categories = webLight.getDiagnosticCategories();
            mainCategory = webLight.getDefaultCategory();
            trashCategory = webLight.getTrashCategory();
        } else {
            categories = new GenericListModel<ErrorCategory>();
            mainCategory = new ErrorCategory("Main");
            categories.add(mainCategory);
            trashCategory = new ErrorCategory("Trash");
            categories.add(trashCategory);
        }
        categoriesListModel.setCategories(categories);
        mainTableModel = categoriesListModel.getTableModel(mainCategory);
        trashTableModel = categoriesListModel.getTableModel(trashCategory);
        if (categoriesList != null && mainTableModel != null) {
            categoriesList.setSelectedValue(mainTableModel, true);
        }
    }


    /**
     * Gives every message a home. A message contained in no category is added to the main
     * category, so the next error with the same text finds it there.
     */
    private void categorizeError(SourceError error)
    {
        String message = error.getMessage();
        if (categoriesListModel.getModelContaining(message) == null) {
            mainTableModel.addShowDescription(message);
        }
    }


    /**
     * Files the message into a category, then adds the error itself to the shared model. Type
     * counters are not touched here.
     */
    private void addSourceError(SourceError error)
    {
        categorizeError(error);
        allTableModel.addError(error);
    }


    private void addErrorType(SourceError error)
    {
        updateErrorTypeCount(error, true);
    }


    private void subtractErrorType(SourceError error)
    {
        updateErrorTypeCount(error, false);
    }

    /**
     * Running totals shown in the Types panel. They include errors whose type is currently hidden.
     */
    private int markupErrorCount;

    private int linkErrorCount;


    /**
     * Any SourceError that is not a LinkError counts as markup. Adding steps by +1 and subtracting
     * by -1.
     */
    private void updateErrorTypeCount(SourceError error, boolean isAdd)
    {
        final int increment = isAdd ? 1 : -1;
        if (error instanceof LinkError) {
            linkErrorCount += increment;
        } else {
            markupErrorCount += increment;
        }
    }


    private boolean isErrorTypeEnabled(SourceError error)
    {
        final boolean enabled;
        if (error instanceof LinkError) {
            enabled = isLinkDiagnosticsEnabled();
        } else {
            enabled = isMarkupDiagnosticsEnabled();
        }
        return enabled;
    }


    private void clearErrorTypeCount()
    {
        linkErrorCount = markupErrorCount = 0;
    }


    /**
     * Returns at once; the work runs on the application's task service.
     */
    private void updateErrors()
    {
        UpdateErrorsTask task = new UpdateErrorsTask();
        WebLightApplication.getWebLightApplication().getContext().getTaskService().execute(task);
    }


    /**
     * doInBackground publishes each error as it is found, and the listener's process receives them
     * in batches on the event thread and adds them to allTableModel. The panel is blocked while
     * the task runs.
     */
    private class UpdateErrorsTask extends Task<Void, SourceError>
    {

        private UpdateErrorsTask()
        {
            super(WebLightApplication.getWebLightApplication());
            listener = new UpdateErrorsListener();
            addTaskListener(listener);
            busyInputBlocker = new BusyInputBlocker();
            setInputBlocker(busyInputBlocker);
        }


        @Override
        protected Void doInBackground() throws Exception
        {
            // Counters restart from zero and are incremented for every published error; process
            // and finished display the running values.
            markupErrorCount = linkErrorCount = 0;
            if (webLight != null) {
                webLight.foreachContentError(new ContentErrorPublisher());
                webLight.foreachBrokenLink(new LinkErrorPublisher());
            }
            return null;
        }

        private UpdateErrorsListener listener;


        private class UpdateErrorsListener implements TaskListener<Void, SourceError>
        {

            @Override
            public void doInBackground(TaskEvent<Void> event)
            {
            }


            /**
             * Shows the counts so far, moves the messages gathered since the last batch into the
             * main category, replacing the set with a fresh one, and only then adds the batch of
             * errors.
             */
            @Override
            public void process(TaskEvent<List<SourceError>> event)
            {

                updateErrorTypeView();

                HashSet<String> oldCat = uncategorized;
                uncategorized = new HashSet<String>();
                mainTableModel.getErrorCategory().addAll(oldCat);

                List<SourceError> errors = event.getValue();
                allTableModel.addAll(errors);
            }


            @Override
            public void succeeded(TaskEvent<Void> event)
            {
            }


            /**
             * Background failures go to the WebLight's exception handling; without a WebLight they
             * are dropped.
             */
            @Override
            public void failed(TaskEvent<Throwable> event)
            {
                if (webLight != null) {
                    webLight.handleException(event.getValue());
                }
            }


            @Override
            public void cancelled(TaskEvent<Void> event)
            {
            }


            @Override
            public void interrupted(TaskEvent<InterruptedException> event)
            {
                logger.log(Level.INFO,
                        "Update Diagnostics task interruped" +
                        event.getValue().getLocalizedMessage());
            }


            /**
             * Runs after the last batch, so the final counts are shown even when errors were
             * counted after the last process call.
             */
            @Override
            public void finished(TaskEvent<Void> event)
            {
                updateErrorTypeView();
            }

        }

        /**
         * Messages found in the background that matched no category; HashSet keeps one entry per
         * text, so 50 errors with the same message add it to the main category once.
         */
        private HashSet<String> uncategorized = new HashSet<String>();


        /**
         * Only messages no category already contains are remembered.
         */
        private void categorize(String message)
        {
            if (categoriesListModel.getModelContaining(message) == null) {
                uncategorized.add(message);
            }
        }


        /**
         * Background counterpart of ContentErrorAdder: it categorises, counts and publishes each
         * content error instead of adding it directly.
         */
        private class ContentErrorPublisher implements ContentErrorHandler
        {

            @Override
            public void handleContentError(String uri,
                                           int lineNumber,
                                           int charIndex,
                                           String description)
            {
                categorize(description);
                SourceError sourceError = createSourceError(
                        uri,
                        lineNumber,
                        charIndex,
                        description);
                markupErrorCount++;
                publish(sourceError);
            }

        }

        /**
         * The message is produced by LinkErrorFactory, so categorisation happens after the error
         * is created.
         */
        private class LinkErrorPublisher implements LinkMetadataHandler
        {

            @Override
            public void handleLinkMetadata(WebLink link, Metadata to)
            {
                LinkError sourceError = createLinkErrorToFrom(
                        to,
                        link.getSource(),
                        link.getLineNumber(),
                        link.getCharacterNumber());
                categorize(sourceError.getMessage());
                linkErrorCount++;
                publish(sourceError);
            }

        }

        private BusyInputBlocker busyInputBlocker;

        /**
         * Blocks the window while busy.
         */
        private class BusyInputBlocker extends InputBlocker
        {

            private BusyInputBlocker()
            {
                // Blocks input only for this panel; the task manages block and unblock.
                super(UpdateErrorsTask.this, BlockingScope.COMPONENT, DiagnosticsPanel.this);
            }

            private JComponent busyComponent;


            /**
             * Shows loadingPanel as the glass pane of the containing frame, sized to it, which
             * puts the translucent overlay and wait cursor over the whole frame. Nothing is shown
             * when the parent window is not a JFrame.
             */
            @Override
            protected void block()
            {
                Window window = WindowUtilities.getParentForDialog(DiagnosticsPanel.this);
                if (window instanceof JFrame) {
                    JFrame frame = (JFrame) window;
                    busyComponent = loadingPanel;
                    busyComponent.setSize(frame.getWidth(), frame.getHeight());
                    frame.setGlassPane(busyComponent);
                    busyComponent.setVisible(true);
                }
            }

            private Timer animateTimer = null;


            private class Animator implements ActionListener
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (busyComponent != null) {
                        busyComponent.repaint();
                    }
                }

            }


            /**
             * Hides the overlay and forgets it; busyComponent is null when block found no frame.
             */
            @Override
            protected void unblock()
            {
                if (busyComponent != null) {
                    busyComponent.setVisible(false);
                }
                if (animateTimer != null) {
                    animateTimer.stop();
                }
                busyComponent = null;
            }

        }

    }


    /**
     * Writes both counters into the Types panel; callers invoke it on the event thread.
     */
    private void updateErrorTypeView()
    {
        linksCount.setText(String.valueOf(linkErrorCount));
        markupCount.setText(String.valueOf(markupErrorCount));
    }


    /**
     * Counterpart of addMarkupErrors for broken links, each filed through LinkErrorAdder. Requires
     * webLight to be set.
     */
    private void addLinkErrors()
    {
        webLight.foreachBrokenLink(new LinkErrorAdder());
    }


    /**
     * Passes errors to a BrokenLinkCollector fed with each broken link leaving from.
     */
    private void addBrokenLinksFrom(Collection<SourceError> errors, Metadata from) throws StorageException
    {
        webLight.foreachBrokenLinkFrom(from, new BrokenLinkCollector(errors));
    }


    /**
     * Same as addBrokenLinksFrom, but for broken links pointing at meta.
     */
    private void addBrokenLinksTo(Collection<SourceError> errors, Metadata meta)
    {
        webLight.foreachBrokenLinkTo(meta, new BrokenLinkCollector(errors));
    }


    /**
     * Reloads the resource of the current selection; nothing happens when no URL is selected.
     */
    public void refresh()
    {
        final SourceError holdError = this.selectedError;
        String systemId = getSelectedSystemId();
        if (systemId != null) {
            load(systemId);
        }
    }


    private boolean isResponseWanted(Metadata meta)
    {
        return true;
    }


    /**
     * Thin wrapper so both error publishers build link errors the same way.
     */
    private LinkError createLinkErrorToFrom(
            Metadata to,
            String from,
            Integer fromLine,
            Integer fromChar)
    {
        LinkError error = LinkErrorFactory.createLinkErrorToFrom(
                to,
                from,
                fromLine,
                fromChar);
        return error;
    }


    private SourceError createSourceError(String uri,
                                          int lineNumber,
                                          int charIndex,
                                          String description)
    {
        SourceError sourceError = new SourceError(uri,
                lineNumber,
                charIndex,
                description);
        return sourceError;
    }


    /**
     * Adds each content error directly to the models; used when markup diagnostics are switched
     * back on, so counters are not touched.
     */
    private class ContentErrorAdder implements ContentErrorHandler
    {

        @Override
        public void handleContentError(String uri,
                                       int lineNumber,
                                       int charIndex,
                                       String description)
        {
            SourceError sourceError = createSourceError(
                    uri,
                    lineNumber,
                    charIndex,
                    description);
            addSourceError(sourceError);
        }

    }

    /**
     * Link counterpart of ContentErrorAdder, used when link diagnostics are switched back on.
     */
    private class LinkErrorAdder implements LinkMetadataHandler
    {

        @Override
        public void handleLinkMetadata(WebLink link, Metadata to)
        {
            LinkError sourceError = createLinkErrorToFrom(
                    to,
                    link.getSource(),
                    link.getLineNumber(),
                    link.getCharacterNumber());
            addSourceError(sourceError);
        }

    }

    /**
     * Only the "selectedError" property is watched.
     */
    private void errorTableTreePostInit()
    {
        errorTableTree.addPropertyChangeListener("selectedError", errorTableTreePropertyChangeListener);
    }

    private ErrorTableTreePropertyChangeListener errorTableTreePropertyChangeListener = new ErrorTableTreePropertyChangeListener();


    private class ErrorTableTreePropertyChangeListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            ErrorTableTree tree = errorTableTree;
            // Exceptions from updating the selection are logged so they do not propagate into the
            // tree's property-change firing.
            if ("selectedError".equals(evt.getPropertyName())) {
                try {
                    setSelectedError((SourceError) evt.getNewValue());
                } catch (Exception ex) {
                    logger.log(Level.WARNING,
                            "Cannot set selected error to " + evt.getNewValue(),
                            ex);
                }
            } else {
                logger.warning("Unexpected ErrorTableTreePropertyChange:" + evt.getPropertyName());
            }
        }

    }


    /**
     * Error shown in the source view; null when nothing is selected.
     */
    private SourceError selectedError = null;


    /**
     * External form of selectedURL, or null before any URL has been selected.
     */
    private String getSelectedSystemId()
    {
        String systemId = selectedURL != null ? selectedURL.toExternalForm() : null;
        return systemId;
    }

    /**
     * Row of the previous selection, or -1; used to recover a nearby row when the selection is
     * cleared.
     */
    private int lastSelectedRow = -1;


    /**
     * Handles both new selections and cleared ones; the outcome depends on whether the URI
     * changed.
     */
    private void setSelectedError(SourceError sourceError)
    {
        String oldSystemId  = selectedError != null
                ? selectedError.getSystemId()
                : null;
        // When the selection is cleared after a real selection, the rows are scanned upward from
        // the old row (capped at the last row) for an error with the same URI; the scan stops at a
        // URI that sorts before it. Example: old row 7 with 5 rows left starts at row 4; if row
        // 4's URI sorts after the old one, row 3 is tried; a match selects that row and returns
        // without touching selectedError.
        if (sourceError == null && selectedError != null && lastSelectedRow != -1) {
            int chosenRow = Math.min(lastSelectedRow, this.errorTableTree.getRowCount() - 1);
            while (chosenRow > -1) {
                SourceError chosenSourceError = this.errorTableTree.getSourceError(chosenRow);
                if (chosenSourceError != null) {
                    int comparison = compareUri(oldSystemId, chosenSourceError.getSystemId());
                    if (comparison == 0) {
                        this.errorTableTree.getSelectionModel().setSelectionInterval(chosenRow, chosenRow);
                        return;
                    } else if (comparison < 0) {
                        --chosenRow;
                    } else {
                        chosenRow = -1;
                    }
                } else {
                    chosenRow = -1;
                }
            }
        }
        // Recorded before comparing, so a later clear can search near this row.
        lastSelectedRow = this.errorTableTree.getSelectedRow();
        // A different error with a new URI loads that resource; with the same URI the caret only
        // moves to it. A cleared selection just forgets the error.
        if (compare(sourceError, selectedError) != 0) {
            SourceError oldError = selectedError;
            selectedError = sourceError;
            String systemId = sourceError != null
                    ? sourceError.getSystemId()
                    : null;
            if (systemId != null) {
                if (!systemId.equals(oldSystemId)) {
                    setSelectedSystemId(systemId);
                } else {
                    gotoSelectedError();
                }
            }
        } else if (sourceError != null && this.loader == null) {
            // Reselecting the same error moves the caret back to it, unless a load is in progress,
            // in which case the loader positions the caret when the text arrives.
            gotoSelectedError();
        }
        // Each dependent action is re-evaluated on every selection change, including when the
        // selection is cleared.
        deleteAction.updateEnabled();
        getInfoAction.setSourceError(selectedError);
        updateRefreshAction();
    }

    private SourceErrorComparator sourceErrorComparator = SourceErrorComparator.getSourceErrorComparator();


    private int compare(SourceError sourceError, SourceError selectedError)
    {
        return sourceErrorComparator.compare(sourceError, selectedError);
    }


    private int compareUri(String uri1, String uri2)
    {
        return sourceErrorComparator.compareUri(uri1, uri2);
    }


    /**
     * True only for a LinkError whose target URI matches uri.
     */
    private boolean isLinkErrorTo(SourceError error, String uri)
    {
        if (error instanceof LinkError) {
            LinkError linkError = (LinkError) error;
            return compareUri(uri, linkError.getToUri()) == 0;
        }
        return false;
    }


    /**
     * Linear scan over all errors. An error belongs to a URI if it is located there or is a link
     * pointing there, so a broken link from A to B is returned for both A and B.
     */
    private Collection<SourceError> getUriErrors(String uri)
    {
        ArrayList<SourceError> uriErrors = new ArrayList<SourceError>();
        for (SourceError sourceError: allTableModel.getErrors()) {
            if (compareUri(uri, sourceError.getSystemId()) == 0) {
                uriErrors.add(sourceError);
            } else if (isLinkErrorTo(sourceError, uri)) {
                uriErrors.add(sourceError);
            }
        }
        return uriErrors;
    }


    /**
     * A URI that cannot be turned into a URL is logged, and selectedURL, the actions and the
     * location field keep their previous values.
     */
    private void setSelectedSystemId(String systemId)
    {
        if (systemId != null) {
            try {
                selectedURL = URLFactory.getInstance().getURL(systemId);
                updateOpenInBrowserAction();
                updateOpenMetadataWindowAction();
                uriTextField.setText(systemId);
                load(systemId);
            } catch (MalformedURLException ex) {
                logger.log(Level.WARNING,
                        "Cannot set browser url to " + systemId,
                        ex);
            }
        }
    }

    private Icon idleIcon = IconFactory.getResourceIcon("UnknownSmall");

    /**
     * Latest LoaderThread; finish ignores any thread that no longer matches it, and it is null
     * when no load is pending.
     */
    private LoaderThread loader;

    /**
     * Metadata of the last load applied on the event thread; the links and referrers views read
     * their URL from it.
     */
    private Metadata loadedMetadata;


    /**
     * The busy icon and its repaint timer are created once, the icon sized to the idle icon's
     * height. Each timer tick repaints statusIcon so the animation advances.
     */
    private void setStatusBusy(boolean busy)
    {
        if (busy) {
            if (statusBusyIcon == null) {
                statusBusyIcon = new BusyIcon(idleIcon.getIconHeight());
                busyTimer = BusyIcon.createTimer(new ActionListener()
                {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        statusIcon.repaint();
                    }

                });
            }
            busyTimer.start();
            statusIcon.setIcon(statusBusyIcon);
        } else {
            statusIcon.setIcon(idleIcon);
            if (busyTimer != null) {
                busyTimer.stop();
            }
        }
    }


    /**
     * Busy means the animation timer exists and is running.
     */
    private boolean isBusy() {
        return busyTimer != null && busyTimer.isRunning();
    }


    private void setStatusText(final String text)
    {
        setStatusText(text, isBusy());
    }


    /**
     * Swing components must be touched on the event thread, so calls from other threads (such as
     * LoaderThread) are reposted there with the same text and busy flag.
     */
    private void setStatusText(final String text, final boolean busy)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            responseMessageTextField.setText(text);
            setStatusBusy(busy);
        } else {
            SwingUtilities.invokeLater(new Runnable()
            {

                @Override
                public void run()
                {
                    setStatusText(text, busy);
                }

            });
        }
    }


    private void gotoSelectedError()
    {
        if (selectedError != null) {
            Integer lineNumber = selectedError.getLineNumber();
            if (lineNumber != null) {
                final int lineIndex = lineNumber - 1;
				Integer col = selectedError.getCharacterNumber();
                try {
                    int position = sourceTextArea.getLineStartOffset(lineIndex);
					if (col != null) {
						position = Math.min(
								sourceTextArea.getLineEndOffset(lineIndex), 
								position + col - 1);
					}
                    gotoSourcePosition(position);
                } catch (BadLocationException ex) {
                    logger.log(Level.WARNING,
                            "Cannot find selected location " + selectedError,
                            ex);
                }
            } else {
                sourceTextArea.setCaretPosition(0);
            }
        }
    }


    /**
     * Scrolls so the position sits about a third of the view in from the top and left. Example: a
     * 600x300 view and a position at x=900, y=1200 give offsets 200 and 100, so the rectangle is
     * x=700, width 400, y=1100, height 200, each clipped to the text size.
     */
    private void gotoSourcePosition(int position)
    {
        try {
            Rectangle posRec = sourceTextArea.modelToView(position);
            if (posRec != null) {
                Rectangle viewBounds = sourceView.getViewportBorderBounds();
                final int viewWidth = Math.min(sourceTextArea.getWidth(), viewBounds.width);
                final int viewHeight = Math.min(sourceTextArea.getHeight(), viewBounds.height);
                final int widthOffset = viewWidth / 3;
                final int heightOffset = viewHeight / 3;
                posRec.x = Math.max(0, posRec.x - widthOffset);
                posRec.width = Math.min(sourceTextArea.getWidth() - posRec.x, 2 * widthOffset);
                posRec.y = Math.max(0, posRec.y - heightOffset);
                posRec.height = Math.min(sourceTextArea.getHeight() - posRec.y, 2 * heightOffset);
                sourceTextArea.scrollRectToVisible(posRec);
            }
            // The caret starts hidden, so it is shown once it has a real position. When
            // modelToView returns null, only the caret moves.
            sourceTextArea.setCaretPosition(position);
            sourceTextAreaCaret.setVisible(true);
        } catch (BadLocationException ex) {
            logger.log(Level.WARNING,
                    "Cannot find selected location " + selectedError,
                    ex);
        }
    }


    /**
     * Requires non-null meta, unlike the two checks below.
     */
    private boolean isResponseCodeOk(Metadata meta)
    {
        return Metadata.isHttpResponseCodeOK(meta.getResponseCode());
    }


    private boolean isResponseCodeRedirect(Metadata meta)
    {
        return meta != null && Metadata.isHttpResponseCodeRedirect(meta.getResponseCode());
    }


    private boolean isContentTypeHandled(Metadata meta)
    {
        return meta != null && isContentTypeHandled(meta.getContentType());
    }


    private boolean isContentTypeHandled(String contentType)
    {
        return contentType != null && MetadataUpdater.isContentTypeHandled(contentType);
    }


    /**
     * Replaces loader with a new thread; an earlier thread keeps running but finish ignores its
     * result.
     */
    private void load(String systemId)
    {
        loader = new LoaderThread(systemId);
        loader.start();
    }


    /**
     * True while a loader is fetching the same URL and its response requires authentication.
     * Metadata updates for that URL are skipped so finish can handle authentication first. Any
     * failure of the test counts as false.
     */
    private boolean isUpdateDelayed(Metadata meta)
    {
        try {
            return loader != null && loader.meta != null
                    && loader.meta.getURL().equals(meta.getURL())
                    && URLConnectionUtilities.isAuthenticationRequired(meta.getResponseCode());
        } catch (Throwable ex) {
            logger.log(Level.FINE,
                    "Updating test failed",
                    ex);
            return false;
        }
    }


    /**
     * Runs on the event thread. Only a resource with an OK response and a handled content type can
     * show source and gets the OK icon; anything else gets the warning icon and falls back to
     * Referrers when they are available. The links and referrers buttons need loaded metadata.
     */
    private void updateResourceView(LoaderThread loader)
    {
        loadedMetadata = loader.meta;
        boolean viewText;
        if (loadedMetadata != null && isResponseCodeOk(loadedMetadata)) {
            viewText = isContentTypeHandled(loadedMetadata.getContentType());
            statusIcon.setIcon(IconFactory.getResourceIcon("OkSmall"));
        } else {
            viewText = false;
            statusIcon.setIcon(IconFactory.getResourceIcon("WarningSmall"));
        }
        sourceViewButton.setEnabled(viewText);

        linksViewButton.setEnabled(loadedMetadata != null);
        referrerViewButton.setEnabled(loadedMetadata != null);
        if (viewText) {
            sourceViewButton.setSelected(true);
        } else {
            linksViewButton.setSelected(false);
            referrerViewButton.setSelected(referrerViewButton.isEnabled());
        }
        updateView(true);

    }

    /**
     * Called at the end of LoaderThread.run on that thread. Results from superseded loaders are
     * dropped. If no authentication is needed, loader is cleared and the views update on the event
     * thread; otherwise the event thread asks webLight to authenticate.
     */
    private void finish(final LoaderThread loader)
    {
        if (loader == this.loader) {
            final Runnable swingRunnable;
            if (webLight == null || loader == null || loader.meta == null
                    || !URLConnectionUtilities.isAuthenticationRequired(
                            loader.meta.getResponseCode())) {
                this.loader = null;
                swingRunnable = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        updateResourceView(loader);
                        enableActions();
                    }

                };
            } else {
                // Authentication is attempted only if this loader is still current. On success the
                // same URI is loaded again. Otherwise loader is cleared first, because
                // isUpdateDelayed would keep skipping the update while it is set, and the metadata
                // is then processed like any other update.
                swingRunnable = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        boolean doAuthenticate = webLight != null && DiagnosticsPanel.this.loader == loader;
                        if (doAuthenticate && webLight.authenticate(DiagnosticsPanel.this, loader.meta)) {
                            DiagnosticsPanel.this.loader = null;
                            load(loader.systemId);
                        } else {
                            DiagnosticsPanel.this.loader = null;
                            metadataChangedHandler.metadataUpdated(loader.meta);
                        }
                        updateResourceView(loader);
                    }

                };
            }
            SwingUtilities.invokeLater(swingRunnable);
        }
    }


    /**
     * Fetches metadata and source for one URI off the event thread. meta is written here and read
     * on the event thread after finish posts its runnable.
     */
    private class LoaderThread extends Thread
    {

        private LoaderThread(String systemId)
        {
            this.systemId = systemId;
        }

        private String systemId;

        private Metadata meta;


        @Override
        public void run()
        {
            // The selection is checked again before each costly step, because the user may pick
            // another error while this thread fetches or reads.
            if (systemId.equals(getSelectedSystemId())) {
                setStatusText("Opening", true);
                sourceTextArea.setText("");
                try {
                    URL url =  webLight.getURL(systemId);
                    InputStreamSource source;
                    try {
                        meta = webLight.getMetadata(url);
                        String contentType = meta.getContentType();
                        source = webLight.getSource(meta);
                        if (systemId.equals(getSelectedSystemId())) {
                            String status;
                            if (isResponseCodeOk(meta)
                                    && isContentTypeHandled(contentType)) {
                                InputStream sourceStream = null;
                                ResourceReader inputReader = null;
                                try {
                                    sourceStream = source.getInputStream();
                                    inputReader = new ResourceReader(
                                            sourceStream,
                                            contentType);
                                    // read installs a fresh document holding the source, with
                                    // systemId as its stream description.
                                    sourceTextArea.read(inputReader, systemId);
                                    if (systemId.equals(getSelectedSystemId())) {
                                        gotoSelectedError();
                                    }
                                } catch (IOException ex) {
                                    webLight.handleException(ex);
                                } finally {
                                    // Once the reader closes, sourceStream is nulled so the block
                                    // below skips it. The stream is closed directly only when no
                                    // reader was made or closing the reader failed.
                                    if (inputReader != null) {
                                        try {
                                            inputReader.close();
                                            inputReader = null;
                                            sourceStream = null;
                                        } catch (Throwable thrown) {
                                            logger.log(Level.WARNING,
                                                    "Cannot close Source Reader",
                                                    thrown);
                                        }
                                    }
                                    if (sourceStream != null) {
                                        try {
                                            sourceStream.close();
                                        } catch (Throwable thrown) {
                                            logger.log(Level.WARNING,
                                                    "Cannot close Source Stream",
                                                    thrown);
                                        }
                                    }
                                }
                                // Example result: response code, message and content type, such as
                                // 200 OK text/html.
                                status = meta.getResponseCode() 
										+ " " 
										+ meta.getResponseMessage() 
										+ " " + meta.getContentType();
                            } else {
                                // For a redirect, the first outgoing link is taken as its target;
                                // the status shows the code, its default message and that link's
                                // URL, or says no location was given.
                                if (meta.isResponseCodeRedirect()) {
                                    LinkMetadataCollector linkCollection = new LinkMetadataCollector();
                                    webLight.foreachLinkFrom(meta, linkCollection);
                                    Iterable<Metadata> links = linkCollection.getMetadata();
                                    if (links.iterator().hasNext()) {
                                        status = meta.getResponseCode()
                                                + " "
                                                + ResponseCodeMessageFactory.getDefaultMessage(meta.getResponseCode())
                                                + " " + links.iterator().next().getURL();
                                   } else {
                                       status = meta.getResponseCode()
                                                + " "
                                                + ResponseCodeMessageFactory.getDefaultMessage(meta.getResponseCode())
                                                + ". No location given.";
                                   }
                                } else if (meta.isIOError()) {
                                    // For an I/O failure, the response message alone describes the
                                    // problem.
                                    status = meta.getResponseMessage();
                                } else if (meta.isResponseCodeOk())  {
                                    status = meta.getResponseCode()
                                            + " "
                                            + meta.getResponseMessage()
                                            + ". "
                                            + "Content Type: "
                                            +  meta.getContentType();
                                } else {
                                    status = meta.getResponseCode() 
											+ " " + meta.getResponseMessage();
                                }
                            }
                            setStatusText(status, false);
                        }
                        // The source is closed even when the selection changed and its text was
                        // never read.
                        if (source != null) {
                            source.close();
                        }
                    } catch (StorageException ex) {
                        webLight.handleException(ex);
                    }
                } catch (MalformedURLException ex) {
                    // An unparseable URI is reported in the text area instead of the source.
                    sourceTextArea.setText("Unrecognized location: " + systemId);
                }
            }
            // Runs even when the selection changed before loading began, so finish always sees
            // every loader end.
            finish(this);
        }

    }

    private BusyIcon statusBusyIcon;

    private Timer busyTimer;

    private CurrentLineHighlighter currentLineHighlighter = new CurrentLineHighlighter();


    /**
     * The caret stays hidden until gotoSourcePosition gives it a real position. The highlighter
     * and LocationUpdater follow every caret move.
     */
    protected void sourceTextAreaPostInit()
    {
        sourceTextArea.addCaretListener(currentLineHighlighter);
        sourceTextArea.addCaretListener(new LocationUpdater());
        sourceTextArea.setCaret(sourceTextAreaCaret);
        sourceTextAreaCaret.setVisible(false);
    }

    private ErrorCategory getSelectedCategory()
    {
        return categoriesList.getSelectedCategory();
    }


    /**
     * A category must be selected, since its name starts the title. With category Main the title
     * reads "Main Diagnostics" followed by the current date and time in medium style. The errors
     * come from the model currently shown, and link errors also carry their target URI.
     */
    private void writeAsHtml(OutputStream outputStream) throws IOException
    {
        final HtmlReportWriter writer = new HtmlReportWriter();
        final String title = MessageFormat.format(
                "{1} Diagnostics {0,date,medium} {0,time,medium}",
                new Date(),
                getSelectedCategory().getName());
        writer.setTitle(title);
        writer.setOutputStream(outputStream);
        for (SourceError sourceError: errorTableTree.getErrorTableModel().getErrors()) {
            if (sourceError instanceof LinkError) {
                writer.addLinkDiagnostic(
                        sourceError.getSystemId(),
                        sourceError.getMessage(),
                        sourceError.getLineNumber(),
                        sourceError.getCharacterNumber(),
                        ((LinkError) sourceError).getToUri());
            } else {
                writer.addDiagnostic(
                        sourceError.getSystemId(),
                        sourceError.getMessage(),
                        sourceError.getLineNumber(),
                        sourceError.getCharacterNumber());
            }
        }
        writer.close();
    }


    private void locationTextPostInit()
    {
        StatusComponent.configureStatusComponent(locationTextField);
    }
    private AlwaysBlinkCaret sourceTextAreaCaret = new AlwaysBlinkCaret();


    /**
     * Turns the caret offset into a 1-based line:column. Example: offset 25 on line index 2 that
     * starts at offset 20 shows 3:6.
     */
    private class LocationUpdater implements CaretListener
    {

        @Override
        public void caretUpdate(CaretEvent e)
        {
            int offset = e.getDot();
            try {
                int line = sourceTextArea.getLineOfOffset(offset);
                int lineOffset = sourceTextArea.getLineStartOffset(line);
                int col = offset - lineOffset;
                locationTextField.setText((line + 1) + ":" + (col + 1));
            } catch (BadLocationException ex) {
                logger.log(Level.WARNING,
                        "Cannot find line at offset " + offset,
                        ex);
            }
        }

    }

    /**
     * A single instance, so setWebLight can remove the same listener it added.
     */
    private MetadataChangedHandler metadataChangedHandler = new MetadataChangedHandler();


    private class MetadataChangedHandler implements MetadataEventListener
    {

        /**
         * Events that are neither additions, deletions nor updates are ignored.
         */
        @Override
        public void metadataChange(MetadataEvent event)
                throws StorageException, WWContentHandlerException, IOException
        {
            if (event.isAdded()) {
                metadataAdded(event.getMetadata());
            } else if (event.isDeleted()) {
                metadataDeleted(event.getURL());
            } else if (event.isUpdated()) {
                metadataUpdated(event.getMetadata());
            }
        }


        private void metadataDeleted(URL url)
        {
            Metadata meta = new Metadata(url, webLight.getNortedor().getMetadataCache());
            meta.setResponseCode(0);
            meta.setResponseMessage("Deleted");
            Collection<SourceError> errors = Collections.emptySet();
            updateView(meta, errors);
        }


        /**
         * May arrive on any thread, so the reset runs directly on the event thread and is reposted
         * otherwise. Both paths empty the model and zero the counters before showing them.
         */
        @Override
        public void metadataCleared()
                throws StorageException, WWContentHandlerException, IOException
        {
            if (SwingUtilities.isEventDispatchThread()) {
                allTableModel.clear();
                clearErrorTypeCount();
                updateErrorTypeView();
            } else {
                SwingUtilities.invokeLater(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        allTableModel.clear();
                        clearErrorTypeCount();
                        updateErrorTypeView();
                    }

                });
            }
        }


        /**
         * Skipped while an authentication load for the same URL is pending. Content errors are
         * gathered only for an OK response with a handled content type; a 404 page, for instance,
         * passes an empty set, leaving only link errors to find.
         */
        private void metadataUpdated(Metadata meta)
        {
            if (!isUpdateDelayed(meta)) {
                Collection<SourceError> contentErrors = java.util.Collections.emptySet();
                if (isResponseCodeOk(meta) && isContentTypeHandled(meta)) {
                    ContentErrorCollector errorCollector = new ContentErrorCollector();
                    webLight.foreachContentError(meta.getURL(), errorCollector);
                    contentErrors = errorCollector.getSourceErrors();
                }
                updateView(meta, contentErrors);
            }
        }


        private void metadataAdded(Metadata meta)
        {
            metadataUpdated(meta);
        }

    }

    /**
     * Guards viewUpdater between worker threads and the event thread.
     */
    private final transient Object updateViewLock = new Object();

    /**
     * Pending batch of updates; non-null means a run is queued and later updates join it.
     */
    private transient ViewUpdater viewUpdater = null;


    /**
     * Coalesces updates. If no batch is pending, a new ViewUpdater is made and run at once on the
     * event thread or queued for it. Otherwise the data joins the pending batch. For example,
     * three events from a worker thread before the event thread runs produce one run covering
     * three resources.
     */
    private void updateView(Metadata metadata, Collection<SourceError> contentErrors)
    {
        boolean isEventThread = SwingUtilities.isEventDispatchThread();
        synchronized (updateViewLock) {
            if (viewUpdater == null) {
                viewUpdater = new ViewUpdater();
                viewUpdater.add(metadata, contentErrors);
                if (isEventThread) {
                    viewUpdater.run();
                } else {
                    SwingUtilities.invokeLater(viewUpdater);
                }
            } else {
                viewUpdater.add(metadata, contentErrors);
            }
        }
    }


    private class ViewUpdater implements Runnable
    {

        /**
         * Every metadata is recorded, but null or empty error sets add nothing.
         */
        public void add(Metadata metadata, Collection<SourceError> contentErrors)
        {
            updatedMetadata.add(metadata);
            if (contentErrors != null && contentErrors.size() > 0) {
                updatedErrors.addAll(contentErrors);
            } else if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        "queuing refresh " + metadata +" null or empty errors " + contentErrors);
            }
        }

        /**
         * Detaches itself under the lock first, so updates arriving after this point start a new
         * batch instead of being lost in one already running.
         */
        @Override
        public void run()
        {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER,
                        "waiting for lock to update view");
            }
            synchronized (updateViewLock) {
                if (viewUpdater == this) {
                    viewUpdater = null;
                }
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        "updating view " + updatedMetadata.size() +
                        " resources " + updatedErrors.size() + " content errors");
            }
            try {
                TreeSet<SourceError> oldErrors = new TreeSet<SourceError>(
                        sourceErrorComparator);
                Iterator<Metadata> it = updatedMetadata.iterator();
                while (it.hasNext()) {
                    Metadata metadata = it.next();
                    // Collects the current errors of each updated URI into a set ordered by
                    // sourceErrorComparator.
                    oldErrors.addAll(getUriErrors(metadata.getURL().toExternalForm()));
                    // Broken links are looked up only while link diagnostics are enabled. An OK
                    // resource adds links from it; a redirect adds links both from and to it; any
                    // other non-zero code adds links pointing to it; code 0 adds none.
                    if (isLinkDiagnosticsEnabled()) {
                        if (isResponseCodeOk(metadata)) {
                            addBrokenLinksFrom(updatedErrors, metadata);
                        } else if (isResponseCodeRedirect(metadata)) {
                            addBrokenLinksFrom(updatedErrors, metadata);
                            addBrokenLinksTo(updatedErrors, metadata);
                        } else if (metadata.getResponseCode() != 0) {
                            addBrokenLinksTo(updatedErrors, metadata);
                        }
                    }
                }
                replaceErrors(oldErrors);
            } catch (StorageException se) {
                webLight.handleException(se);
            }
        }


        /**
         * Diffs old against new and touches allTableModel once in each direction. Example: old
         * {a,b}, new {b,c}: b is in both and is dropped from both sets, a is subtracted and
         * removed, c is categorised, counted and added. Errors of a hidden type are counted but
         * not added.
         */
        private void replaceErrors(TreeSet<SourceError> oldErrors)
        {
            Iterator<SourceError> it = oldErrors.iterator();
            while (it.hasNext()) {
                SourceError elem = it.next();
                // The remove call both tests membership and drops the shared error, so it is
                // neither re-added nor removed.
                if (updatedErrors.remove(elem)) {
                    it.remove();
                } else {
                    subtractErrorType(elem);
                }
            }
            it = updatedErrors.iterator();
            while (it.hasNext()) {
                SourceError elem = it.next();
                categorizeError(elem);
                addErrorType(elem);
                if (!isErrorTypeEnabled(elem)) {
                    it.remove();
                }
            }
            // Additions run before removals; the shared errors were already dropped from both
            // sets.
            allTableModel.addAll(updatedErrors);
            allTableModel.removeAll(oldErrors);
            updateErrorTypeView();
        }


        /**
         * Metadata of every event in this batch, in arrival order.
         */
        private LinkedList<Metadata> updatedMetadata = new LinkedList<Metadata>();

        /**
         * Ordered by the same comparator as the old errors, so replaceErrors can match identical
         * errors across both sets.
         */
        private TreeSet<SourceError> updatedErrors = new TreeSet<SourceError>(
                sourceErrorComparator);

    }

    /**
     * Created on first use and set back to null when closed, so the next call builds a new dialog
     * around the same reportPanel.
     */
    private JDialog reportDialog;


    /**
     * The first call builds a non-modal dialog holding reportPanel and binds Cancel to a close
     * action with its accelerator. Later calls just repack, centre and raise the dialog, with
     * Preview as the default button.
     */
    private void showReportDialog()
    {
        if (reportDialog == null) {
            reportDialog = WindowUtilities.createDialog(this,
                    "Create Diagnostics Report - Weblight",
                    false);
            Container contentPane = reportDialog.getContentPane();
            contentPane.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(0, 0, 0, 0);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            contentPane.add(reportPanel, constraints);
            CloseWindowAction cancelAction = new CloseWindowAction("Close");
            // Removing the mnemonic keeps the Cancel button from showing one.
            cancelAction.putValue(Action.MNEMONIC_KEY, null);
            cancelAction.setWindow(reportDialog);
            cancelAction.setEnabled(true);
            cancelButton.setAction(cancelAction);
            cancelAction.installAccelleratorKeyStroke(reportDialog);
            reportDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // Both close paths clear the field; windowClosing also disposes the window itself.
            reportDialog.addWindowListener(new WindowAdapter()
            {

                @Override
                public void windowClosed(final WindowEvent e)
                {
                    reportDialog = null;
                }


                @Override
                public void windowClosing(final WindowEvent e)
                {
                    reportDialog = null;
                    e.getWindow().dispose();
                }

            });
        }
        reportDialog.pack();
        reportDialog.setLocationRelativeTo(DiagnosticsPanel.this);
        reportDialog.setVisible(true);
        reportDialog.getRootPane().setDefaultButton(previewButton);
        reportDialog.requestFocus();
        reportDialog.toFront();
        reportPanel.requestFocusInWindow();
    }

    private ReportAction reportAction = new ReportAction();


    public Action getReportAction()
    {
        return reportAction;
    }


    private class ReportAction extends BaseAction
    {

        private ReportAction()
        {
            super("Report");
            setEnabled(true);
        }


        @Override
        public void actionPerformed(ActionEvent e)
        {
            showReportDialog();
        }

    }

    private DeleteAction deleteAction = new DeleteAction();

    private URL selectedURL;


    public Action getDeleteAction()
    {
        return deleteAction;
    }


    /**
     * Moves the selected message out of the selected category into Trash. Disabled when there is
     * no selected error, on a summary row, with no category, or when Trash itself is selected.
     */
    private class DeleteAction extends BaseAction
    {

        private DeleteAction()
        {
            super("Delete");
            setAcceleratorKey(KeyEvent.VK_DELETE);
        }


        private void updateEnabled()
        {
            if (selectedError == null ||
                    errorTableTree.isSummaryRow(errorTableTree.getSelectedRow())) {
                setEnabled(false);
            } else {
                ErrorCategory selectedCategory = categoriesList.getSelectedCategory();
                setEnabled(selectedCategory != null &&
                        !trashTableModel.getErrorCategory().equals(selectedCategory));
            }
        }


        @Override
        public void actionPerformed(ActionEvent e)
        {
            // State is re-checked at the moment of use, since the key accelerator can fire without
            // a recent update; a refusal only beeps.
            updateEnabled();
            if (!isEnabled()) {
                getToolkit().beep();
                return;
            }
            String selectedDesc = selectedError.getMessage();
            ErrorCategory selectedCategory = categoriesList.getSelectedCategory();
            ErrorCategoryTableModel from = categoriesListModel.getTableModel(selectedCategory);
            // The message is added to Trash before it is removed from its old category.
            trashTableModel.addShowDescription(selectedDesc);
            from.removeShowDescription(selectedDesc);
        }

    }


    public Action getOpenInBrowser()
    {
        return openInBrowserAction;
    }


    private void updateOpenMetadataWindowAction()
    {
        this.openMetadataWindowAction.setWebLight(this.webLight);
        this.openMetadataWindowAction.setURL(this.selectedURL);
    }


    private void updateOpenInBrowserAction()
    {
        openInBrowserAction.setUrl(selectedURL);
    }

    private ViewInBrowserAction openInBrowserAction = new ViewInBrowserAction();

    private DetailsAction openMetadataWindowAction;

    private javax.swing.JDialog findDialog;

    /**
     * Last search text; null or empty means the next find opens the dialog.
     */
    private transient String findText;

    /**
     * Created on first use and rebound whenever the source document changes.
     */
    private transient DocumentSearcher documentSearcher;

    private FindAction findAction;

    private FindNextAction findNextAction;

    private FindPreviousAction findPreviousAction;

    private RefreshAction refreshAction;

    private GetInfoAction getInfoAction;


    public Action getGetInfoAction()
    {
        return this.getInfoAction;
    }


    /**
     * The dialog is created once and cleared when closed. The Find Next and Find Previous
     * accelerators are installed in it so they work while it has focus, and it starts with the
     * last search text.
     */
    private void showFindDialog()
    {
        if (findDialog == null) {
            final FindPanel findPanel = new FindPanel();
            findDialog = findPanel.createDialog(DiagnosticsPanel.this);
            findDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            findDialog.addWindowListener(new WindowAdapter()
            {

                @Override
                public void windowClosed(final WindowEvent e)
                {
                    findDialog = null;
                }


                @Override
                public void windowClosing(final WindowEvent e)
                {
                    findDialog = null;
                    e.getWindow().dispose();
                }

            });
            findNextAction.installAccelleratorKeyStroke(findDialog);
            findPreviousAction.installAccelleratorKeyStroke(findDialog);
            findPanel.setFindText(findText);
            findPanel.getNextButton().addActionListener(new FindNextButtonActionListener());
            findPanel.getPreviousButton().addActionListener(new FindPreviousButtonActionListener());
        }
        findDialog.setLocationRelativeTo(DiagnosticsPanel.this);
        findDialog.toFront();
        findDialog.setVisible(true);
    }


    protected javax.swing.text.Document getSourceDocument()
    {
        return this.sourceTextArea.getDocument();
    }


    protected int getSourceLength()
    {
        return getSourceDocument().getLength();
    }


    /**
     * JTextArea.read installs a new document for every loaded resource, so the searcher is rebound
     * whenever the text area's document has changed.
     */
    protected DocumentSearcher getDocumentSearcher()
    {
        if (documentSearcher == null) {
            documentSearcher = new DocumentSearcher();
        }
        final javax.swing.text.Document document = getSourceDocument();
        if (!document.equals(documentSearcher.getDocument())) {
            documentSearcher.setDocument(document);
        }
        return documentSearcher;
    }

    private class FindNextButtonActionListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (updateFindText()) {
                findNext();
            }
        }

    }


    /**
     * Reads the text from the FindPanel, assumed to be the first child of the dialog's content
     * pane. A change only in letter case keeps the old text. Returns true when the dialog exists
     * and its text was read; otherwise it beeps or returns false.
     */
    private boolean updateFindText()
    {
        if (findDialog != null) {
            try {
                FindPanel panel = (FindPanel) ((FindPanel) findDialog.getContentPane().getComponent(0));
                String newText = panel.getFindText();
                if (findText == null || !findText.equalsIgnoreCase(newText)) {
                    findText = newText;
                    getDocumentSearcher().setFindText(findText, true);
                }
                enableActions();
                return true;
            } catch (Exception ex) {
                logger.log(Level.WARNING,
                        "Cannot perform FindNextButton action",
                        ex);
                this.getToolkit().beep();
                return false;
            }
        }
        return false;
    }


    protected void searchProblem(String text)
    {
        getToolkit().beep();
        setStatusText(text);
    }


    /**
     * Searching starts one past the caret so repeated finds advance, then wraps from offset 0.
     * With the caret at 10 on a match, the next search starts at 11. With no search text the
     * dialog opens instead.
     */
    private void findNext()
    {
        if (findText != null && findText.length() > 0) {
            final int startPosition = sourceTextArea.getCaretPosition();
            int newPosition = getDocumentSearcher().findNext(startPosition + 1);
            if (newPosition < 0) {
                newPosition = getDocumentSearcher().findNext(0);
            }
            if (newPosition >= 0) {
                gotoSourcePosition(newPosition);
            } else {
                searchProblem(findText +" not found");
            }
        } else {
            showFindDialog();
        }
    }


    private class FindPreviousButtonActionListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (updateFindText()) {
                findPrevious();
            }
        }

    }


    /**
     * Searches back from the caret, then wraps from the end of the text; a failure beeps and
     * reports in the status field.
     */
    private void findPrevious()
    {
        if (findText != null && findText.length() > 0) {
            final int startPosition = sourceTextArea.getCaretPosition();
            int newPosition = getDocumentSearcher().findPrevious(startPosition);
            if (newPosition < 0) {
                newPosition = getDocumentSearcher().findPrevious(getSourceLength());
            }
            if (newPosition >= 0) {
                gotoSourcePosition(newPosition);
            } else {
                searchProblem(findText +" not found");
            }
        } else {
            showFindDialog();
        }
    }


    public Action getFindAction()
    {
        return findAction;
    }


    /**
     * Disabled until the source view is shown; enableActions switches it.
     */
    private class FindAction extends BaseAction
    {

        private FindAction()
        {
            super("Find");
            setAcceleratorKey(KeyEvent.VK_F);
            setEnabled(false);
        }


        @Override
        public void actionPerformed(ActionEvent e)
        {
            showFindDialog();
        }

    }


    /**
     * Find needs the source view selected; Find Next and Previous also need non-empty search text.
     */
    protected void enableActions()
    {
        boolean enabled = sourceViewButton.isSelected();
        findAction.setEnabled(enabled);
        enabled = enabled && findText != null && findText.length() > 0;
        findNextAction.setEnabled(enabled);
        findPreviousAction.setEnabled(enabled);
    }


    public Action getFindNextAction()
    {
        return findNextAction;
    }


    public Action getFindPreviousAction()
    {
        return findPreviousAction;
    }


    private class FindNextAction extends BaseAction
    {

        private FindNextAction()
        {
            super("Find Next");
            setAcceleratorKey(KeyEvent.VK_G);
        }


        public void actionPerformed(ActionEvent e)
        {
            findNext();
        }

    }


    private class FindPreviousAction extends BaseAction
    {

        private FindPreviousAction()
        {
            super("Find Previous");
            setAcceleratorKey(KeyEvent.VK_G, true, false);
        }


        public void actionPerformed(ActionEvent e)
        {
            findPrevious();
        }

    }


    public Action getRefreshAction()
    {
        return refreshAction;
    }


    /**
     * Enabled only once a non-empty URI has been selected.
     */
    private void updateRefreshAction()
    {
        String uri = getSelectedSystemId();
        boolean enabled = uri != null && uri.length() > 0;
        refreshAction.setEnabled(enabled);
    }


    /**
     * Link errors are gathered into a separate list first and then removed in one call.
     */
    private void removeLinkErrors()
    {
        Collection<SourceError> errors = allTableModel.getErrors();
        Collection<SourceError> linkErrors = new ArrayList<SourceError>();
        Iterator<SourceError> it = errors.iterator();
        while (it.hasNext()) {
            SourceError elem = it.next();
            if (elem instanceof LinkError) {
                linkErrors.add(elem);
            }
        }
        allTableModel.removeAll(linkErrors);
    }


    /**
     * Every error that is not a LinkError counts as markup.
     */
    private void removeMarkupErrors()
    {
        Collection<SourceError> errors = allTableModel.getErrors();
        Collection<SourceError> markupErrors = new ArrayList<SourceError>();
        Iterator<SourceError> it = errors.iterator();
        while (it.hasNext()) {
            SourceError elem = it.next();
            if (!(elem instanceof LinkError)) {
                markupErrors.add(elem);
            }
        }
        allTableModel.removeAll(markupErrors);
    }


    private class RefreshAction extends BaseAction
    {

        private RefreshAction()
        {
            super("Refresh");
            setAcceleratorKey(KeyEvent.VK_R);
            setEnabled(false);
        }


        public void actionPerformed(ActionEvent e)
        {
            refresh();
        }

    }


    /**
     * Caps the minimum sizes of the sub-panels relative to the panel bounds
     * so the split panes can still be resized, then lays out the panel.
     */
    @Override
    public void doLayout()
    {
        // Example: an 800x600 panel caps the categories minimum width at 200, the error list at
        // 600, the top split's minimum height at 450 and the source panel's at 150.
        Rectangle bounds = getBounds();
        Dimension size = categoriesPanel.getMinimumSize();
        size.width = Math.min(size.width, bounds.width / 4);
        categoriesPanel.setMinimumSize(size);
        size = errorScrollPane.getMinimumSize();
        size.width = Math.min(size.width, bounds.width * 3 / 4);
        errorScrollPane.setMinimumSize(size);
        size = diagnosticCategoriesSplitPane.getMinimumSize();
        size.height = Math.min(size.height, bounds.height * 3/ 4);
        diagnosticCategoriesSplitPane.setMinimumSize(size);
        size = sourcePanel.getMinimumSize();
        size.height = Math.min(size.height, bounds.height / 4);
        sourcePanel.setMinimumSize(size);
        super.doLayout();
    }


    /**
     * For a summary row it opens the URI metadata window. For a diagnostic row it shows a details
     * panel in a non-modal dialog; both are created once and reused.
     */
    private class GetInfoAction extends BaseAction
    {

        private GetInfoAction()
        {
            super("Get Info");
            setEnabled(false);
        }

        private SourceError sourceError;


        /**
         * Enabled exactly when an error has been given.
         */
        public void setSourceError(SourceError sourceError)
        {
            this.sourceError = sourceError;
            setEnabled(sourceError != null);
        }


        @Override
        public void actionPerformed(final ActionEvent event)
        {
            SourceError error = this.sourceError;
            if (error != null) {
                int row = errorTableTree.getSelectedRow();
                if (errorTableTree.isSummaryRow(row)) {
                    openMetadataWindowAction.actionPerformed(event);
                    return;
                }
                if (diagnosticDetailsPanel == null) {
                    diagnosticDetailsPanel = new DiagnosticDetailsPanel();
                }
                diagnosticDetailsPanel.setSourceError(error);
                if (diagnosticDetailsDialog == null) {
                    diagnosticDetailsDialog = WindowUtilities.createDialog(DiagnosticsPanel.this,
                            "Diagnostic Info",
                            false);
                    diagnosticDetailsDialog.getContentPane().add(diagnosticDetailsPanel);
                    diagnosticDetailsDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    // The close action is not placed on a button; its accelerator key stroke is
                    // installed on the dialog.
                    CloseWindowAction closeAction = new CloseWindowAction("Close");
                    closeAction.setWindow(diagnosticDetailsDialog);
                    closeAction.setEnabled(true);
                    closeAction.installAccelleratorKeyStroke(diagnosticDetailsDialog);
                }
                diagnosticDetailsDialog.pack();
                diagnosticDetailsPanel.requestFocus();
                diagnosticDetailsDialog.setLocationRelativeTo(DiagnosticsPanel.this);
                diagnosticDetailsDialog.setVisible(true);
                diagnosticDetailsDialog.toFront();
            }
        }
        
    }
    private JDialog diagnosticDetailsDialog;
    
    private DiagnosticDetailsPanel diagnosticDetailsPanel;

    
    /**
     * Removes the accelerator copied from the menu item's action.
     */
    private void popupMenuItemPostInit(JMenuItem item)
    {
        item.setAccelerator(null);
    }
}
