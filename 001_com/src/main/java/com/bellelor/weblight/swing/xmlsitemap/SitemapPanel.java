/*
 * Builds a Swing panel that lists a site's URLs with their sitemap priority, change frequency and
 * last-modified date, lets the user tune how the sitemap is generated, and writes the sitemap to
 * disk. setWebLight must be called before the panel does real work: it loads the saved settings
 * through exportAction and the site object, with the loading flag set so that listeners fired
 * during loading do not write the values straight back. After that, each settings handler pushes
 * its value into the shared SitemapModel and persists it. The base URL, exclude-rule and parameter
 * handlers also call refresh, which runs the model's reload as a background task while a glass
 * pane blocks the frame. Saving picks either one file or a directory of sitemaps plus an index by
 * row count, runs the write as another blocked task, and then opens a non-modal dialog for
 * pinging.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import com.bellelor.net.URLFactory;
import com.bellelor.swing.ActionComponentFactory;
import com.bellelor.swing.BlockingPanel;
import com.bellelor.swing.WindowUtilities;
import com.bellelor.swing.action.BaseAction;
import com.bellelor.swing.action.CloseWindowAction;
import com.bellelor.swing.filechooser.FileChooser;
import com.bellelor.swing.icon.BusyIcon;
import com.bellelor.swing.list.GenericListModel;
import com.bellelor.swing.table.EditableTable;
import com.bellelor.urlrule.AndCondition;
import com.bellelor.urlrule.Condition;
import com.bellelor.urlrule.URLPatternCondition;
import com.bellelor.urlrule.URLRule;
import com.bellelor.weblight.URLAction;
import com.bellelor.weblight.swing.ExportAction;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.WebLightApplication;
import com.bellelor.weblight.swing.details.DetailsAction;
import com.bellelor.weblight.swing.rules.ConditionsListModel;
import com.bellelor.weblight.swing.rules.RulesListModel;
import com.bellelor.weblight.swing.rules.URIConditionPanel;
import com.bellelor.xmlsitemap.SitemapDirectoryWriter;
import com.bellelor.xmlsitemap.SitemapOutputStreamWriter;
import com.bellelor.xmlsitemap.SitemapWriter;
import com.bellelor.xmlsitemap.ping.DefaultSitemapPingTargetsFactory;
import com.bellelor.xmlsitemap.ping.SitemapPingTarget;
import com.nortedor.nortedor.Metadata;
import com.nortedor.swing.TableView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.application.Task;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.netbeans.swing.etable.ETable;

/**
 * The handler for sitemap and configuration of the sitemap generation
 */
public class SitemapPanel extends JPanel {
     /**
      * Receives warnings for unrecognized saved defaults, for an attempt to block a window that is
      * not a frame, for failed sitemap URL building and for errors when closing a sitemap stream.
      */
     private static final Logger logger = Logger.getLogger(SitemapPanel.class.getName());

    /**
     * Property fired by updateSelectedURL with the old and new URL whenever the single selected
     * location changes; the new value is null when zero or several rows are selected.
     */
    public static final String PROPERTY_NAME_SELECTED_URL = "selectedURL";

    /**
     * Creates new form Sitemap
     */
    public SitemapPanel() {
        
        // Field initializers have already run here, so changeFreqComboBox, sitemapModel, the list
        // and table models and exportAction already exist. The combo boxes, renderer, cell editor
        // and actions below are created before initComponents because locTablePostInit, which
        // initComponents calls, installs them on the location table columns. lastModEditorComboBox
        // must also be created before LastModifiedCellEditor, whose constructor hands it to
        // DefaultCellEditor.
        changeFreqComboBox.putClientProperty("JComponent.sizeVariant", "small");
        changeFreqComboBox.putClientProperty("JComboBox.isSquare", Boolean.TRUE);
        changeFreqComboBox.setEditable(false);
        priorityComboBox = new PriorityComboBox();
        priorityComboBox.putClientProperty("JComponent.sizeVariant", "small");
        priorityComboBox.putClientProperty("JComboBox.isSquare", Boolean.TRUE);
        lastModifiedCellRenderer = new LastModifiedCellRenderer();
        refreshAction = new RefreshAction();
        urlFilterAction = new EditUrlFilterAction();
        optionsAction = new OptionsAction();
        lastModEditorModel = new DefaultComboBoxModel<>();
        // The editor model starts with the unknown entry, a null Date; the no-argument
        // initLastModEditorModel trims the model back to this first element.
        lastModEditorModel.addElement(LASTMOD_UNKNOWN);
        lastModEditorComboBox = new LastModifiedComboBox();
        lastModEditorComboBox.setModel(lastModEditorModel);
        lastModCellEditor = new LastModifiedCellEditor();
        getInfoAction = new GetInfoAction();
        initComponents();
        // With nothing selected yet, these two calls leave the rule Edit and Delete buttons and
        // the parameter Delete button disabled until a selection is made.
        updateExcludeButtons();
        excludeParametersTableSelectionChanged();

        // show the busy indicator if the panel is shown while a refresh is running
        addAncestorListener(new AncestorListener() {
            // busy looks up the parent window, which exists only once the panel is in a hierarchy.
            // If refresh started while the panel had no frame, its blocker could not show
            // anything, so the indicator is shown here instead.
            public void ancestorAdded(AncestorEvent event) {
                if (refreshTask != null && refreshTask.isStarted()) {
                    busy(RELOADING_MESSAGE);
                }
            }

            public void ancestorRemoved(AncestorEvent event) {

            }

            public void ancestorMoved(AncestorEvent event) {

            }
        });

    }

    /**
     * Busy label text while the location list reloads; used by refresh's input blocker and by the
     * ancestor listener.
     */
    private static final String RELOADING_MESSAGE = "Reloading locations";

    /**
     * Backs the location table and holds the generation settings: URL prefix, defaults, exclude
     * rules and removed parameters. Every settings handler writes into it, refresh reloads it and
     * both save tasks write from it.
     */
    private SitemapModel sitemapModel = new SitemapModel();
    private WebLight webLight;

    /**
     * Get the WebLight site the model is configured for
     *
     * @return the WebLight site the model is configured for
     */
    public WebLight getWebLight() {
        return webLight;
    }

    /**
     * Set the WebLight site the model is configured for
     *
     * @param webLight the WebLight site the model is configured for
     */
    public void setWebLight(WebLight webLight) {
        // The site is given to the model and to both actions before loadConfiguration runs,
        // because that method reads the saved settings back through exportAction. Loading ends in
        // refresh, which only hands a task to the task service, so the status is cleared while the
        // reload may still be running. Passing null skips the loading.
        this.webLight = webLight;
        sitemapModel.setWebLight(webLight);
        exportAction.setWebLight(webLight);
        getInfoAction.setWebLight(webLight);

        setStatus(LOADING_MESSAGE);
        loadConfiguration();
        setStatus("");

    }

    /**
     * Last-modified chooser of the multi-row info dialog; initComponents also stores it as
     * infoLmComboBox, so both names refer to one combo box.
     */
    private transient LastModifiedComboBox infoLastModifiedComboBox = new LastModifiedComboBox();

    public void setSitemapLastModifiedDateOnly(boolean dateOnly) {
        // Changes only the info dialog's combo; setLastModDateOnly is the method that updates the
        // table renderer, the cell editor and the model together.
        infoLastModifiedComboBox.setDateOnly(dateOnly);
    }

    /**
     * Persists the base URLs, the compress flag, the removed parameters and the exclude rules;
     * loadConfiguration reads them back through its getSaved methods.
     */
    private ExportAction exportAction = new ExportAction();
    /**
     * True only while loadConfiguration runs. Handlers check it so that values set during loading
     * still reach the model but are not written back to storage and do not start their own
     * refresh.
     */
    private boolean loading = false;

    private static final String LOADING_MESSAGE = "Loading";

    private void loadConfiguration() {

        // Setting a radio button or combo selection fires the listeners wired in initComponents.
        // With loading true those listeners update sitemapModel but skip persisting and
        // refreshing, and the single refresh at the end reloads with every setting in place.
        // loading is reset after the if block, so it ends false even when no site is set.
        loading = true;

        if (webLight != null) {

            // setBaseUrl also sets the model's URL prefix directly, because
            // urlComboBoxActionPerformed ignores selection changes while loading is true.
            setBaseUrls(exportAction.getBaseUrls());
            setBaseUrl(exportAction.getSavedBaseUrl());
            setCompress(exportAction.getSavedCompressSitemap());
            setExcludeParameters(exportAction.getSavedExcludeParams());
            setExcludeRules(exportAction.getSavedExcludeUrlRules());

            boolean lastModDateOnly = webLight.getSitemapLastModDateOnly();
            if (lastModDateOnly) {
                lastModDateOnlyRadioButton.setSelected(true);
            } else {
                lastModDateTimeRadioButton.setSelected(true);
            }
            // Called directly because setSelected fires no item event when the button already has
            // that state; without this call the renderer, editors and model would keep their
            // previous format.
            setLastModDateOnly(lastModDateOnly);

            String lastModDef = webLight.getSitemapLastModDefault();
            if (lastModDef == null) {
                // An unset default maps to "None", the action command of the Unknown button, so
                // selectLastModDefButton can find a match and never receives null.
                lastModDef = "None";
            }
            // The model is set here instead of being left to lastModDefStateChanged, which fires
            // only when the selected button actually changes.
            sitemapModel.setLastModDef(lastModDef);
            selectLastModDefButton(lastModDef);


            String defChangeFreq = webLight.getSitemapChangeFrequencyDefault();
            sitemapModel.setChangeFrequencyDefault(defChangeFreq);
            try {
                // Selecting the item fires changeFreqDefComboBoxActionPerformed, which sets the
                // model again but does not persist while loading. Anything thrown here is logged,
                // so the rest of the configuration still loads.
                changeFreqDefComboBox.setSelectedItem(defChangeFreq);
            } catch (Throwable thrown) {
                logger.log(Level.WARNING, "Unrecognized default Change Frequency(" + defChangeFreq + ")", thrown);
            }

            // setSelected fires no action event, so the mobile sitemap handler, which listens for
            // actions, does not write this value back.
            googleMobileCheckBox.setSelected(webLight.isSitemapGoogleMobile());

            // One reload with every setting applied, since each change made during loading was
            // kept from starting its own reload.
            refresh();

        }
        loading = false;
    }

    private void selectLastModDefButton(String lastMod) {

        // Compares the saved value with each button's action command, "None" or "Response", and
        // selects the first match; a value that matches neither leaves the group's selection as it
        // was. The value must not be null, which loadConfiguration ensures. Selecting a button
        // reaches lastModDefStateChanged through the Unknown button's item listener.
        Enumeration<AbstractButton> buttons = lastModDefButtonGroup.getElements();
        boolean found = false;
        while (!found && buttons.hasMoreElements()) {
            AbstractButton button = buttons.nextElement();
            if (lastMod.equals(button.getActionCommand())) {
                button.setSelected(true);
                break;
            }
        }


    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    private void initComponents() {

        // Builds every component once, including ones not placed on this panel: the content panes
        // of the condition and rule dialogs, the busy glass pane, the multi-row info dialog and
        // the options panel with its three tabs. The dialogs that show them are created later and
        // reuse these instances. Where a post-init step reads a model, that step runs after its
        // component's setModel call.
        conditionDialogPanel = new JPanel();
        JLabel prompt = new JLabel();
        uRIConditionPanel = new URIConditionPanel();
        JPanel conditionCommandPanel = new JPanel();
        cancelConditionButton = new JButton();
        okConditionButton = new JButton();
        rulePane = new JPanel();
        rulePromptTextArea = new JTextArea();
        conditionsPanel = new JPanel();
        conditionsScrollPane = new JScrollPane();
        conditionsList = new JList<>();
        addButton = new JButton();
        editButton = new JButton();
        deleteButton = new JButton();
        ruleCommandPanel = new JPanel();
        cancelRuleButton = new JButton();
        okRuleButton = new JButton();
        lastModFormatButtonGroup = new ButtonGroup();
        lastModDefButtonGroup = new ButtonGroup();
        busyComponent = new BlockingPanel();
        busyPanel = new JPanel();
        busyLabel = new JLabel();
        multiInfoDialog = new JDialog();
        multiInfoDialog.getRootPane().setDefaultButton(infoOkButton);
        infoPriorityCheckBox = new JCheckBox();
        infoPriorityComboBox = new PriorityComboBox();
        infoChangeFreqCheckBox = new JCheckBox();
        infoChangeFreqComboBox = new JComboBox<>();
        infoLastModifiedCheckBox = new JCheckBox();
        // Aliases the field-initialized combo instead of creating a new one, so setLastModDateOnly
        // and resetMultiInfoDialog reach the same combo box that the dialog shows.
        infoLmComboBox = infoLastModifiedComboBox;
        infoScrollPane = new JScrollPane();
        infoTable = new JTable();
        infoCancelButton = new JButton();
        infoOkButton = new JButton();
        optionsPanel = new JPanel();
        configPane = new JTabbedPane();
        settingsPanel = new JPanel();
        compressCheckBox = new JCheckBox();
        lastModFormatLabel = new JLabel();
        lastModDateOnlyRadioButton = new JRadioButton();
        lastModDateTimeRadioButton = new JRadioButton();
        lastModDefaultLabel = new JLabel();
        lastModDefNoneRadioButton = new JRadioButton();
        lastModDefRespRadioButton = new JRadioButton();
        changeFreqDefLabel = new JLabel();
        changeFreqDefComboBox = new JComboBox<>();
        googleMobileCheckBox = new JCheckBox();
        excludeUrlsPanel = new JPanel();
        excludeUrlsTextPane = new JTextPane();
        addUrlRuleButton = new JButton();
        editUrlButton = new JButton();
        deleteUrlButton = new JButton();
        excludeScrollPane = new JScrollPane();
        excludeList = new JList<>();
        excludeParamsPanel = new JPanel();
        excludeParamsTextPane = new JTextPane();
        addParameterButton = new JButton();
        deleteParameterButton = new JButton();
        excludeParametersScrollPane = new JScrollPane();
        excludeParametersTable = new JTable();
        okOptionsButton = new JButton();
        urlLabel = new JLabel();
        urlComboBox = new JComboBox<>();
        locScrollPane = new JScrollPane();
        locTable = new EditableTable();
        statusLabel = new JLabel();

        // Content pane of the modal condition dialog; openConditionDialog puts it into a newly
        // built dialog each time.
        conditionDialogPanel.setLayout(new GridBagLayout());

        prompt.setText("Exclude URLs when the path");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        conditionDialogPanel.add(prompt, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        conditionDialogPanel.add(uRIConditionPanel, gridBagConstraints);

        conditionCommandPanel.setLayout(new GridBagLayout());

        cancelConditionButton.setText("Cancel");
        cancelConditionButton.setToolTipText("Cancel Condition Change");
        cancelConditionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelConditionButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        conditionCommandPanel.add(cancelConditionButton, gridBagConstraints);

        okConditionButton.setText("OK");
        okConditionButton.setToolTipText("Change Condition");
        okConditionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okConditionButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        conditionCommandPanel.add(okConditionButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 12, 0);
        conditionDialogPanel.add(conditionCommandPanel, gridBagConstraints);

        // Content pane of the rule dialog opened by openRuleDialog. It holds the prompt, the
        // condition list with its buttons, and OK and Cancel.
        rulePane.setLayout(new GridBagLayout());

        rulePromptTextArea.setColumns(40);
        rulePromptTextArea.setEditable(false);
        rulePromptTextArea.setLineWrap(true);
        rulePromptTextArea.setRows(1);
        rulePromptTextArea.setText("Specify a path that should be excluded from the sitemap.");
        rulePromptTextArea.setWrapStyleWord(true);
        rulePromptTextArea.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        rulePane.add(rulePromptTextArea, gridBagConstraints);

        conditionsPanel.setLayout(new GridBagLayout());

        conditionsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        conditionsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // Bound to the shared ConditionsListModel, which addURLExcludeRule and editURLExcludeRule
        // load before the rule dialog opens.
        conditionsList.setModel(getConditionsListModel());
        conditionsList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                conditionsListValueChanged(evt);
            }
        });
        conditionsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                conditionsListMouseClicked(evt);
            }
        });
        conditionsScrollPane.setViewportView(conditionsList);

        gridBagConstraints = new GridBagConstraints();
        // A grid height of 3 lets the list span the rows of the New, Edit and Delete buttons
        // placed beside it.
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 0);
        conditionsPanel.add(conditionsScrollPane, gridBagConstraints);

        addButton.setText("New");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        conditionsPanel.add(addButton, gridBagConstraints);

        editButton.setText("Edit");
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        conditionsPanel.add(editButton, gridBagConstraints);

        deleteButton.setText("Delete");
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 6, 12, 6);
        conditionsPanel.add(deleteButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 12, 0, 6);
        rulePane.add(conditionsPanel, gridBagConstraints);

        ruleCommandPanel.setLayout(new GridBagLayout());

        cancelRuleButton.setText("Cancel");
        cancelRuleButton.setToolTipText("Cancel Change");
        cancelRuleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelRuleButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(6, 12, 12, 0);
        ruleCommandPanel.add(cancelRuleButton, gridBagConstraints);

        okRuleButton.setText("OK");
        okRuleButton.setToolTipText("Update Rule");
        okRuleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okRuleButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(6, 12, 12, 12);
        ruleCommandPanel.add(okRuleButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        rulePane.add(ruleCommandPanel, gridBagConstraints);

        // Glass pane that busy shows over the whole frame. The etched panel with the busy label
        // sits centred in it, in a GridBag cell with default constraints.
        busyComponent.setLayout(new GridBagLayout());
        busyPanel.setBackground(SystemColor.activeCaption);
        busyPanel.setBorder(BorderFactory.createEtchedBorder());
        busyLabel.setBackground(busyPanel.getBackground());
        // busyTimer repaints this label while blocking is active, which animates busyIcon.
        busyLabel.setIcon(busyIcon);
        busyLabel.setText("Reloading Locations");

        GroupLayout busyPanelLayout = new GroupLayout(busyPanel);
        busyPanel.setLayout(busyPanelLayout);
        busyPanelLayout.setHorizontalGroup(
                busyPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(busyPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(busyLabel)
                                .addContainerGap())
        );
        busyPanelLayout.setVerticalGroup(
                busyPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(busyPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(busyLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );

        busyComponent.add(busyPanel, new GridBagConstraints());

        // The info dialog is disposed when it is closed from the window; GetInfoAction packs and
        // shows it again on each multi-row request.
        multiInfoDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        multiInfoDialog.setTitle("Summary Info");

        infoPriorityCheckBox.setText("Priority");
        infoPriorityCheckBox.setToolTipText("Check to set priority");
        infoPriorityCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
        // All three check boxes share one change listener, which keeps OK enabled only while at
        // least one of them is ticked.
        infoPriorityCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                infoCheckboxChangeListener(evt);
            }
        });

        // Editable so a priority can be typed; infoOkButtonActionPerformed keeps the selected item
        // only when it is a Number.
        infoPriorityComboBox.setEditable(true);
        infoPriorityComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                infoPriorityComboBoxItemStateChanged(evt);
            }
        });

        infoChangeFreqCheckBox.setText("Change Frequency");
        infoChangeFreqCheckBox.setToolTipText("Check to set change frequency");
        infoChangeFreqCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
        infoChangeFreqCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                infoCheckboxChangeListener(evt);
            }
        });

        infoChangeFreqComboBox.setModel(new ChangeFreqComboBoxModel());
        infoChangeFreqComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                infoChangeFreqComboBoxItemStateChanged(evt);
            }
        });

        infoLastModifiedCheckBox.setText("Last Modified");
        infoLastModifiedCheckBox.setToolTipText("Check to set last modified date");
        infoLastModifiedCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
        infoLastModifiedCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                infoCheckboxChangeListener(evt);
            }
        });

        infoLmComboBox.setEditable(true);
        infoLmComboBox.setPreferredSize(infoLastModifiedComboBox.getPreferredSize());
        infoLmComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                infoLmComboBoxItemStateChanged(evt);
            }
        });

        infoScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        infoScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // Placeholder model. GetInfoAction replaces it with a SitemapModel of the selected rows,
        // and until then infoOkButtonActionPerformed changes no rows.
        infoTable.setModel(new DefaultTableModel(
                new Object[][]{
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null}
                },
                new String[]{
                        "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        infoScrollPane.setViewportView(infoTable);
        // Closing comes from the CloseWindowAction; the setText call after setAction replaces the
        // label taken from the action with "Cancel".
        infoCancelButton.setAction(CloseWindowAction.createCloseWindowAction(multiInfoDialog, "Close"));
        infoCancelButton.setText("Cancel");
        infoCancelButton.setToolTipText("Discard Changes");

        infoOkButton.setText("Ok");
        infoOkButton.setToolTipText("Save Changes");
        infoOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                infoOkButtonActionPerformed(evt);
            }
        });

        GroupLayout multiInfoDialogLayout = new GroupLayout(multiInfoDialog.getContentPane());
        multiInfoDialog.getContentPane().setLayout(multiInfoDialogLayout);
        multiInfoDialogLayout.setHorizontalGroup(
                multiInfoDialogLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(multiInfoDialogLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(multiInfoDialogLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(org.jdesktop.layout.GroupLayout.TRAILING, multiInfoDialogLayout.createSequentialGroup()
                                                .add(8, 8, 8)
                                                .add(multiInfoDialogLayout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(GroupLayout.TRAILING, infoPriorityCheckBox)
                                                        .add(GroupLayout.TRAILING, infoChangeFreqCheckBox)
                                                        .add(GroupLayout.TRAILING, infoLastModifiedCheckBox))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(multiInfoDialogLayout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(infoLmComboBox, GroupLayout.PREFERRED_SIZE, 201, GroupLayout.PREFERRED_SIZE)
                                                        .add(infoChangeFreqComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .add(multiInfoDialogLayout.createSequentialGroup()
                                                                .addPreferredGap(LayoutStyle.RELATED, 217, Short.MAX_VALUE)
                                                                .add(infoCancelButton)
                                                                .addPreferredGap(LayoutStyle.UNRELATED)
                                                                .add(infoOkButton)
                                                                .add(8, 8, 8))
                                                        .add(infoPriorityComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                        .add(infoScrollPane, GroupLayout.DEFAULT_SIZE, 543, Short.MAX_VALUE))
                                .addContainerGap())
        );
        multiInfoDialogLayout.setVerticalGroup(
                multiInfoDialogLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, multiInfoDialogLayout.createSequentialGroup()
                                .add(23, 23, 23)
                                .add(infoScrollPane, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)
                                .add(18, 18, 18)
                                .add(multiInfoDialogLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(infoPriorityCheckBox)
                                        .add(infoPriorityComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(multiInfoDialogLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(infoChangeFreqCheckBox)
                                        .add(infoChangeFreqComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(multiInfoDialogLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(infoLastModifiedCheckBox)
                                        .add(infoLmComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .add(18, 18, 18)
                                .add(multiInfoDialogLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(infoOkButton)
                                        .add(infoCancelButton))
                                .add(17, 17, 17))
        );

        // Content of the Sitemap Options dialog, which showOptionsDialog installs the first time
        // it builds that dialog.
        optionsPanel.setLayout(new GridBagLayout());
        compressCheckBox.setText("Compress sitemap(s)?");
        compressCheckBox.setToolTipText("Compress sitemap files using gzip");
        compressCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        compressCheckBox.setMargin(new Insets(0, 0, 0, 0));
        // An action listener, not an item listener, so only user clicks save the flag; setCompress
        // during loading does not.
        compressCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                compressCheckBoxActionPerformed(evt);
            }
        });


        lastModFormatLabel.setText("Last Modified Format");

        lastModFormatButtonGroup.add(lastModDateOnlyRadioButton);
        lastModDateOnlyRadioButton.setText("Date Only");
        lastModDateOnlyRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        lastModDateOnlyRadioButton.setMargin(new Insets(0, 0, 0, 0));
        // Only the Date Only button has a listener. Choosing either button flips this button's
        // selected state, so one item event covers both directions.
        lastModDateOnlyRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                lastModFormatItemListener(evt);
            }
        });

        lastModFormatButtonGroup.add(lastModDateTimeRadioButton);
        lastModDateTimeRadioButton.setText("Date and Time");
        lastModDateTimeRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        lastModDateTimeRadioButton.setMargin(new Insets(0, 0, 0, 0));

        lastModDefaultLabel.setText("Default Last Modified");


        lastModDefButtonGroup.add(lastModDefNoneRadioButton);
        lastModDefNoneRadioButton.setText("Unknown");
        // The action commands are the stored default values; lastModDefStateChanged reads the
        // selected command and selectLastModDefButton matches saved values against them.
        lastModDefNoneRadioButton.setActionCommand(LAST_MOD_NONE);
        lastModDefNoneRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        lastModDefNoneRadioButton.setMargin(new Insets(0, 0, 0, 0));
        // This single listener on the Unknown button also catches a switch to From Response,
        // because that switch deselects this button.
        lastModDefNoneRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                lastModDefStateChanged(evt);
            }
        });
        lastModDefButtonGroup.add(lastModDefRespRadioButton);
        lastModDefRespRadioButton.setText("From Response");
        lastModDefRespRadioButton.setActionCommand(LAST_MOD_RESPONSE);
        lastModDefRespRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        lastModDefRespRadioButton.setMargin(new Insets(0, 0, 0, 0));

        changeFreqDefLabel.setLabelFor(changeFreqDefComboBox);
        changeFreqDefLabel.setText("Default Change Frequency");

        // A separate model instance from the info dialog's combo, so the two combos keep
        // independent selections.
        changeFreqDefComboBox.setModel(new ChangeFreqComboBoxModel());
        changeFreqDefComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeFreqDefComboBoxActionPerformed(evt);
            }
        });


        googleMobileCheckBox.setText("Google Mobile Sitemap");
        googleMobileCheckBox.setToolTipText("Use Google Mobile Sitemap Extension");
        googleMobileCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                googleMobileCheckBoxActionPerformed(evt);
            }
        });

        GroupLayout settingsPanelLayout = new GroupLayout(settingsPanel);
        settingsPanel.setLayout(settingsPanelLayout);
        settingsPanelLayout.setHorizontalGroup(
                settingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(settingsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(settingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(settingsPanelLayout.createSequentialGroup()
                                                .add(settingsPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                                                        .add(compressCheckBox)
                                                        .add(lastModDefaultLabel)
                                                        .add(changeFreqDefLabel)
                                                        .add(lastModFormatLabel))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(settingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(lastModDateTimeRadioButton)
                                                        .add(lastModDefNoneRadioButton)
                                                        .add(lastModDefRespRadioButton)
                                                        .add(lastModDateOnlyRadioButton)
                                                        .add(changeFreqDefComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                        .add(googleMobileCheckBox))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        settingsPanelLayout.setVerticalGroup(
                settingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(settingsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(settingsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(lastModFormatLabel)
                                        .add(lastModDateOnlyRadioButton))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(lastModDateTimeRadioButton, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(settingsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(lastModDefaultLabel)
                                        .add(lastModDefNoneRadioButton))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(lastModDefRespRadioButton)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(settingsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(changeFreqDefLabel)
                                        .add(changeFreqDefComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(compressCheckBox, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(googleMobileCheckBox)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Tabs are added in the order Settings (index 0), Exclude URLs (1) and Delete Parameters
        // (2); showUrlFilterDialog selects index 1.
        configPane.addTab("Settings", settingsPanel);

        excludeUrlsTextPane.setEditable(false);
        excludeUrlsTextPane.setText("URLs matching the rules below will be excluded from the sitemap.");
        excludeUrlsTextPane.setOpaque(false);

        addUrlRuleButton.setText("Add");
        addUrlRuleButton.setToolTipText("Add a rule to exclude URLs");
        addUrlRuleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addUrlRuleButtonActionPerformed(evt);
            }
        });

        editUrlButton.setText("Edit");
        editUrlButton.setToolTipText("Edit URL exclude rule");
        editUrlButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editUrlButtonActionPerformed(evt);
            }
        });

        deleteUrlButton.setText("Delete");
        deleteUrlButton.setToolTipText("Delete URL exclude rule");
        deleteUrlButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteUrlButtonActionPerformed(evt);
            }
        });

        excludeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        excludeScrollPane.setToolTipText("Excluded URLs");
        excludeScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // A zero preferred size lets the GroupLayout sizes, not the list content, decide how large
        // the scroll pane becomes.
        excludeScrollPane.setPreferredSize(new Dimension(0, 0));

        // Bound to rulesListModel before excludeListPostInit, which attaches the data listener to
        // whichever model the list holds at that moment.
        excludeList.setModel(rulesListModel);
        // Single selection means deleteURLExcludeRule removes at most one rule per call and Edit
        // always targets one rule.
        excludeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        excludeList.setToolTipText("URLs excluded from sitemap");
        excludeList.setVisibleRowCount(3);
        excludeListPostInit();
        excludeList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                excludeListValueChanged(evt);
            }
        });
        excludeList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                excludeListMouseClicked(evt);
            }
        });
        excludeScrollPane.setViewportView(excludeList);

        GroupLayout excludeUrlsPanelLayout = new GroupLayout(excludeUrlsPanel);
        excludeUrlsPanel.setLayout(excludeUrlsPanelLayout);
        excludeUrlsPanelLayout.setHorizontalGroup(
                excludeUrlsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(excludeUrlsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(excludeUrlsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(GroupLayout.TRAILING, excludeUrlsTextPane, GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE)
                                        .add(excludeUrlsPanelLayout.createSequentialGroup()
                                                .add(excludeUrlsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(addUrlRuleButton)
                                                        .add(editUrlButton)
                                                        .add(deleteUrlButton))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(excludeScrollPane, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE)))
                                .addContainerGap()));
        // Gives the three rule buttons the same width.
        excludeUrlsPanelLayout.linkSize(new Component[]{addUrlRuleButton, deleteUrlButton, editUrlButton}, GroupLayout.HORIZONTAL);

        excludeUrlsPanelLayout.setVerticalGroup(
                excludeUrlsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(excludeUrlsPanelLayout.createSequentialGroup()
                                .add(excludeUrlsTextPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(excludeUrlsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(excludeUrlsPanelLayout.createSequentialGroup()
                                                .add(addUrlRuleButton)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(editUrlButton)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(deleteUrlButton))
                                        .add(excludeScrollPane, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
                                .addContainerGap()));

        configPane.addTab("Exclude URLs", excludeUrlsPanel);

        excludeParamsTextPane.setEditable(false);
        excludeParamsTextPane.setText("Session IDs should be excluded from URLs in sitemaps.\n\nList session id parameters that should be removed from URLs below.");
        excludeParamsTextPane.setOpaque(false);

        addParameterButton.setText("Add");
        addParameterButton.setToolTipText("Add a parameter that should be removed from URLs");
        addParameterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addParameterButtonActionPerformed(evt);
            }
        });

        deleteParameterButton.setText("Delete");
        deleteParameterButton.setToolTipText("Delete parameter to be removed from URLs");
        // Starts disabled; excludeParametersTableSelectionChanged enables it once rows are
        // selected.
        deleteParameterButton.setEnabled(false);
        deleteParameterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteParameterButtonActionPerformed(evt);
            }
        });

        excludeParametersScrollPane.setToolTipText("Parameters removed from URLs exported");
        excludeParametersScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        excludeParametersScrollPane.setPreferredSize(excludeParametersScrollPane.getMinimumSize());
        excludeParametersScrollPanePostInit();

        // The model must be set first: excludeParametersTablePostInit looks up the editor of
        // column 0, which depends on the column class the model reports.
        excludeParametersTable.setModel(excludeParameterTableModel);
        excludeParametersTablePostInit();
        excludeParametersScrollPane.setViewportView(excludeParametersTable);

        GroupLayout excludeParamsPanelLayout = new GroupLayout(excludeParamsPanel);
        excludeParamsPanel.setLayout(excludeParamsPanelLayout);
        excludeParamsPanelLayout.setHorizontalGroup(
                excludeParamsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(excludeParamsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(excludeParamsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(excludeParamsTextPane, GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE)
                                        .add(excludeParamsPanelLayout.createSequentialGroup()
                                                .add(excludeParamsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(deleteParameterButton)
                                                        .add(addParameterButton))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(excludeParametersScrollPane, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE)))
                                .addContainerGap()));
        excludeParamsPanelLayout.linkSize(new Component[]{addParameterButton, deleteParameterButton}, GroupLayout.HORIZONTAL);

        excludeParamsPanelLayout.setVerticalGroup(
                excludeParamsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(excludeParamsPanelLayout.createSequentialGroup()
                                .add(excludeParamsTextPane, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                                .add(12, 12, 12)
                                .add(excludeParamsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(excludeParamsPanelLayout.createSequentialGroup()
                                                .add(addParameterButton)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(deleteParameterButton))
                                        .add(excludeParametersScrollPane, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE))
                                .addContainerGap()));

        configPane.addTab("Delete Parameters", excludeParamsPanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(14, 14, 0, 14);
        optionsPanel.add(configPane, gridBagConstraints);

        okOptionsButton.setText("Close");
        okOptionsButton.setToolTipText("Close Options");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 14, 14, 14);
        optionsPanel.add(okOptionsButton, gridBagConstraints);

        urlLabel.setLabelFor(urlComboBox);
        urlLabel.setText("Base URL");

        // Editable so a base URL missing from the saved list can be entered;
        // urlComboBoxActionPerformed reads it back through getBaseUrl.
        urlComboBox.setEditable(true);
        urlComboBox.setModel(urlComboBoxModel);
        urlComboBox.setToolTipText("The base URL  would typically be your home page. Example http://www.yoursite.example/");
        urlComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                urlComboBoxActionPerformed(evt);
            }
        });

        locScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        locScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        locScrollPane.setPreferredSize(new Dimension(469, 800));

        // locTablePostInit finds columns by this model's column names, so the model must be
        // installed before it runs.
        locTable.setModel(sitemapModel);
        // Uses the small change frequency combo's font, so the rows match the editors shown inside
        // them.
        locTable.setFont(getDefaultLocTableFont());
        locTablePostInit();
        locTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                locTableMouseClicked(evt);
            }
        });
        locScrollPane.setViewportView(locTable);

        // Style 0 is Font.PLAIN; this 10-point status line sits under the table and shows loading,
        // writing and cancel messages.
        statusLabel.setFont(new Font("Dialog", 0, 10));
        statusLabel.setForeground(UIManager.getDefaults().getColor("Label.disabledForeground"));
        statusLabel.setText("Status");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                                .add(6, 6, 6)
                                                .add(statusLabel, GroupLayout.DEFAULT_SIZE, 603, Short.MAX_VALUE))
                                        .add(layout.createSequentialGroup()
                                                .addContainerGap()
                                                .add(urlLabel)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(urlComboBox, 0, 528, Short.MAX_VALUE)))
                                .addContainerGap())
                        .add(locScrollPane, GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(urlLabel)
                                        .add(urlComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(locScrollPane, GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(statusLabel, GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

    }

    /**
     * A null selection is stored as an empty string. The model always takes the value, while the
     * site stores it only outside loading and only when a site is set, so loading does not rewrite
     * the stored default.
     */
    private void changeFreqDefComboBoxActionPerformed(ActionEvent evt) {
        Object freq = changeFreqDefComboBox.getSelectedItem();
        String frequency;
        if (freq == null) {
            frequency = "";
        } else {
            frequency = String.valueOf(freq);
        }
        sitemapModel.setChangeFrequencyDefault(frequency);
        if (!loading && webLight != null) {
            webLight.setSitemapChangeFrequencyDefault(frequency);
        }

    }
    /**
     * Action command of the Unknown button and the stored value for that default;
     * loadConfiguration uses the same "None" for an unset default.
     */
    private static String LAST_MOD_NONE = "None";


    /**
     * Action command of the From Response button, stored as the default when that button is
     * chosen.
     */
    private static String LAST_MOD_RESPONSE = "Response";
    /**
     * frame is the window whose glass pane busy replaced, and glassPane is the pane it displaced;
     * busyEnd restores that pane. Both are null when the parent is not a frame.
     */
    private JFrame frame;
    private Component glassPane;

    private void lastModDefStateChanged(ItemEvent evt) {
        // Reads the group instead of the event, because the event comes from the Unknown button
        // even when From Response became selected. ButtonGroup records its new selection before
        // deselecting the old button, so this reads the new choice.
        String def = lastModDefButtonGroup.getSelection().getActionCommand();
        sitemapModel.setLastModDef(def);
        if (!loading && webLight != null) {
            webLight.setSitemapLastModDefault(def);
        }
    }

    private void lastModFormatItemListener(ItemEvent evt) {
        // Reads the Date Only button directly; a deselection event here means Date and Time was
        // chosen.
        boolean dateOnly = lastModDateOnlyRadioButton.isSelected();
        setLastModDateOnly(dateOnly);
        if (!loading && webLight != null) {
            webLight.setSitemapLastModDateOnly(dateOnly);
        }
    }

    private void locTableMouseClicked(MouseEvent evt) {
        // A double-click opens details only when selectedUrl is set, which happens only when
        // exactly one row is selected.
        if (evt.getClickCount() > 1) {
            showSelectedDetails();
        }
    }

    private void showSelectedDetails() {
        if (selectedUrl != null && webLight != null) {
            webLight.openDetailsWindow(selectedUrl);
        }
    }

    private void excludeListMouseClicked(MouseEvent evt) {
        // A double-click edits the selected rule, or starts a new rule when nothing is selected.
        if (evt.getClickCount() > 1) {
            editURLExcludeRule();
        }
    }

    private void compressCheckBoxActionPerformed(ActionEvent evt) {
        // Saved without a refresh; in this panel the compress flag is read only when writing files
        // and when choosing the file extension.
        if (webLight != null) {
            exportAction.saveCompressSitemap(compressCheckBox.isSelected());
        }
    }

    private void urlComboBoxActionPerformed(ActionEvent evt) {

        // Ignored while loading, where setBaseUrl sets the prefix itself. Otherwise the typed or
        // chosen URL becomes the model's prefix, is saved, and the locations reload.
        if (!loading) {
            String baseUrl = getBaseUrl();
            sitemapModel.setUrlPrefix(baseUrl);
            exportAction.saveBaseUrl(baseUrl);
            refresh();
        }

    }

    /**
     * busyTimer's only work is repainting busyLabel so busyIcon animates; busy starts the timer
     * and busyEnd stops it.
     */
    private BusyIcon busyIcon = new BusyIcon(24);
    private Timer busyTimer = BusyIcon.createTimer(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            busyLabel.repaint();
        }
    });

    private void busy(String message) {
        // Blocking works only for a JFrame: its glass pane is swapped for busyComponent, sized to
        // the frame. The displaced pane is remembered only when it is not busyComponent, so a
        // second busy call while already blocked, from refresh and the ancestor listener for
        // example, keeps the real pane for busyEnd. Focus is then requested for the blocking
        // panel, away from the controls beneath.
        Window window = WindowUtilities.getParentForDialog(this);
        if (window != null && window instanceof JFrame) {
            frame = (JFrame) window;
            Component glass = frame.getGlassPane();
            if (glass != busyComponent) {
                glassPane = glass;
            }
            busyComponent.setSize(frame.getWidth(), frame.getHeight());
            busyLabel.setText(message);
            frame.setGlassPane(busyComponent);
            busyComponent.setVisible(true);
            busyComponent.requestFocusInWindow();
            busyTimer.start();
        } else {
            // Clearing both fields makes busyEnd skip the restore, since there is no frame pane to
            // give back.
            frame = null;
            glassPane = null;
            logger.warning("Cannot block non-frame " + window);
        }

    }

    private void busyEnd() {
        // Undoes busy: the timer is stopped whenever it is running, while the glass pane is
        // swapped back only when busy had a frame to block, reinstalling the pane busy saved.
        if (busyTimer.isRunning()) {
            busyTimer.stop();
        }

        if (frame != null) {
            busyComponent.setVisible(false);

            frame.setGlassPane(glassPane);
        }

    }
    /**
     * The most recent reload task, kept so the ancestor listener can tell whether a reload was
     * started when the panel is shown; each refresh replaces it.
     */
    private Task<SortedMap<URL, Metadata>, Metadata> refreshTask = null;

    private WebLightApplication getApplication() {
        return WebLightApplication.getWebLightApplication();
    }

    private void refresh() {
        if (webLight != null) {

            // Does nothing without a site. The selection is cleared first, which through the
            // selection listener resets selectedUrl and the selection-based actions before the
            // rows change under them.
            locTable.getSelectionModel().clearSelection();

            WebLightApplication app = getApplication();
            refreshTask = sitemapModel.createRefreshTask(app);

            // The blocker covers the window holding this panel; the task framework calls block
            // before the task runs and unblock after it ends, and both map onto the glass pane
            // helpers.
            Task.InputBlocker blocker = new Task.InputBlocker(refreshTask, Task.BlockingScope.WINDOW, this) {

                protected void block() {
                    busy(RELOADING_MESSAGE);
                }

                protected void unblock() {
                    busyEnd();
                }
            };
            refreshTask.setInputBlocker(blocker);

            // execute returns at once; the reload runs on a worker thread of the application's
            // task service.
            app.getContext().getTaskService().execute(refreshTask);

        }
    }

    private void deleteParameterButtonActionPerformed(ActionEvent evt) {
        deleteSelectedExcludeParameters();
    }

    public void deleteSelectedExcludeParameters() {

        // removeEditor first ends any edit in progress, so an open editor cannot refer to a row
        // that is about to be removed.
        excludeParametersTable.removeEditor();
        int[] rows = excludeParametersTable.getSelectedRows();
        if (rows != null) {

            // Removing from the highest index down keeps the remaining indexes valid: for selected
            // rows 1 and 3, row 3 goes first, then row 1, which has not moved.
            Arrays.sort(rows);
            boolean changed = false;
            for (int rowIndex = rows.length - 1; rowIndex >= 0; rowIndex--) {
                excludeParameterTableModel.removeRow(rows[rowIndex]);
                changed = true;
            }
            // Any removal re-runs the tidy-and-save step, which also puts back a trailing blank
            // row when the last row was the one removed.
            if (changed) {
                excludeParametersTableEditted();
            }
        }
    }
    /**
     * Model of the editable base URL combo; setBaseUrls fills it and setBaseUrl selects in it.
     */
    private DefaultComboBoxModel urlComboBoxModel = new DefaultComboBoxModel<>();

    public void setBaseUrls(String[] urls) {
        // Replaces the whole list; null entries are skipped, and a null array leaves the list
        // empty.
        urlComboBoxModel.removeAllElements();
        if (urls != null) {
            for (int urlsIndex = 0; urlsIndex < urls.length; urlsIndex++) {
                String url = urls[urlsIndex];
                if (url != null) {
                    urlComboBoxModel.addElement(url);
                }
            }
        }
    }

    public void setBaseUrl(String url) {
        // DefaultComboBoxModel accepts an item that is not in its list, so a saved URL is shown
        // even when it is missing from the saved choices; the prefix is set directly because the
        // combo's handler ignores changes while loading.
        urlComboBoxModel.setSelectedItem(url);
        sitemapModel.setUrlPrefix(url);
    }

    public String getBaseUrl() {
        // Returns an empty string when nothing is selected, so callers such as getSitemapURL and
        // the save tasks never receive null.
        Object item = urlComboBox.getSelectedItem();
        if (item != null) {
            return String.valueOf(item);
        } else {
            return "";
        }
    }

    public void setCompress(boolean compress) {
        compressCheckBox.setSelected(compress);
    }

    public boolean isCompress() {
        return compressCheckBox.isSelected();
    }

    private void excludeListValueChanged(ListSelectionEvent evt) {
        updateExcludeButtons();
    }

    private void deleteUrlButtonActionPerformed(ActionEvent evt) {
        deleteURLExcludeRule();
    }

    private void editUrlButtonActionPerformed(ActionEvent evt) {
        editURLExcludeRule();
    }

    private void cancelRuleButtonActionPerformed(ActionEvent evt) {
        closeRuleDialog();
    }

    private void okRuleButtonActionPerformed(ActionEvent evt) {

        ConditionsListModel conditionsListModel = getConditionsListModel();
        // An empty condition list saves nothing and just closes the dialog.
        Condition[] conditions = conditionsListModel.getCondition();

        if (conditions != null && conditions.length > 0) {

            URLRule rule = new URLRule();
            // Every rule built in this dialog carries the DontCheck action.
            rule.setActions(new Object[]{URLAction.getDontCheck()});

            // All conditions are joined with AND and each is forced to match on the Path property,
            // so the rule excludes a URL only when every path condition matches.
            AndCondition condition = new AndCondition();
            for (int conditionIndex = 0; conditionIndex < conditions.length; conditionIndex++) {
                Condition part = conditions[conditionIndex];
                ((URLPatternCondition)part).setUrlProperty("Path");
                condition.addCondition(part);
            }
            rule.setCondition(condition);
            rule.setDescription(condition.toString());

            // A new rule goes to index 0 when no rule is selected, otherwise to one before the
            // selected index, clamped to the list bounds: with rule 3 selected it is inserted at
            // 2, with rule 0 selected at 0. An edited rule replaces the rule at the selected
            // index, and editURLExcludeRule opens the edit path only when a rule is selected.
            int index = excludeList.getSelectedIndex();
            if (isNewRule) {
                if (index < 0) {
                    index = 0;
                } else {
                    index--;
                }
                index = Math.max(0, Math.min(index, rulesListModel.getSize()));
                rulesListModel.insertUrlRule(index, rule);
                excludeList.setSelectedIndex(index);
            } else {
                rulesListModel.setUrlRule(index, rule);
            }
            excludeList.setSelectedIndex(index);

        }
        closeRuleDialog();
    }

    private void cancelConditionButtonActionPerformed(ActionEvent evt) {
        closeConditionDialog();
    }

    private void okConditionButtonActionPerformed(ActionEvent evt) {

        // A null condition from the panel leaves the list unchanged, though the dialog still
        // closes. Editing replaces the selected entry; otherwise the condition is inserted before
        // the selected entry, or appended when none is selected, so with three conditions and no
        // selection it goes in at index 3.
        URLPatternCondition condition = uRIConditionPanel.getURLPatternCondition();
        if (condition != null) {
            int selected = conditionsList.getSelectedIndex();
            if (selected != -1 && !isNewCondition) {
                conditionsListModel.setCondition(selected, condition);
            } else {
                if (selected == -1) {
                    selected = conditionsListModel.getSize();
                }
                conditionsListModel.insertCondition(selected, condition);
            }
        }

        closeConditionDialog();

    }

    private void deleteButtonActionPerformed(ActionEvent evt) {

        // Deletes every selected condition, falling back to the single selected index when the
        // multi-selection is empty. JList gives selected indices in ascending order, so walking
        // from the end keeps the earlier indexes valid; the range check drops the -1 of an empty
        // selection.
        int[] indexes = conditionsList.getSelectedIndices();
        if (indexes == null || indexes.length == 0) {
            indexes = new int[1];
            indexes[0] = conditionsList.getSelectedIndex();
        }

        for (int ii = indexes.length - 1; ii >= 0; ii--) {
            int index = indexes[ii];
            if (index >= 0 && index < conditionsListModel.getSize()) {
                conditionsListModel.deleteCondition(index);
            }
        }

    }

    private void editButtonActionPerformed(ActionEvent evt) {
        editSelectedCondition();
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        addCondition();
    }

    private void conditionsListMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() > 1) {
            editSelectedCondition();
        }
    }

    private void conditionsListValueChanged(ListSelectionEvent evt) {
        conditionsSelectionChanged();
    }

    /**
     * Create a header for the exclude parameters table that renders nothing.
     *
     * @return a header for the exclude parameters table with empty header cells
     */
    private JTableHeader createExcludeParametersHeader() {
        // The empty renderer gives every header cell a zero-size component, so the header takes no
        // visible space and the table shows only the names.
        JTableHeader header = new JTableHeader();
        header.setDefaultRenderer(new EmptyTableCellRenderer());
        return header;
    }

    /**
     * A header renderer that returns an empty, zero sized panel.
     */
    public class EmptyTableCellRenderer implements TableCellRenderer {

        /**
         * One zero-size panel is built per renderer and returned for every cell, whatever value,
         * row or column is asked for.
         */
        public EmptyTableCellRenderer() {

            Dimension dim = new Dimension();
            dim.height = 0;
            dim.width = 0;
            empty.setSize(dim);
            empty.setPreferredSize(dim);
        }
        JPanel empty = new JPanel();

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return empty;
        }
    }

    /**
     * Empty hook, called from initComponents after the scroll pane is configured.
     */
    private void excludeParametersScrollPanePostInit() {
    }

    private void excludeParametersTablePostInit() {

        // The column has no editor of its own, so getCellEditor(0, 0) returns the table's
        // class-based default editor, which every cell of the column uses. Any stop or cancel of a
        // name edit therefore triggers the tidy-and-save step.
        excludeParametersTable.getCellEditor(0, 0).addCellEditorListener(new ParameterNameCellEditorListener());
        // Replaces the default header with one whose cells render empty.
        excludeParametersTable.setTableHeader(createExcludeParametersHeader());
        excludeParametersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                excludeParametersTableSelectionChanged();
            }
        });
    }

    private void excludeParametersTableSelectionChanged() {
        // Delete is enabled exactly when at least one row is selected.
        int[] rows = excludeParametersTable.getSelectedRows();
        deleteParameterButton.setEnabled(rows != null && rows.length > 0);
    }

    private String editParameterName(Object parameterName) {
        // Trims names so leading and trailing spaces never reach the saved list; null becomes an
        // empty string, so callers only need to test the length.
        if (parameterName != null) {
            return String.valueOf(parameterName).trim();
        }
        return "";

    }

    private void excludeParametersTableEditted() {

        // Skipped while loading. Otherwise the table is reduced to trimmed names followed by
        // exactly one blank row, then the names go to the model, the locations reload and the list
        // is saved. Example: rows "a ", "", "b" become "a", "b", "": the non-blank last row gets a
        // blank row after it, the blank middle row is removed and "a " is trimmed.
        if (!loading) {

            // ensure the last row is empty
            int row = excludeParameterTableModel.getRowCount() - 1;
            if (row >= 0) {
                Object obj = excludeParameterTableModel.getValueAt(row, 0);
                String val = editParameterName(obj);
                if (val.length() > 0) {
                    excludeParameterTableModel.addRow(new String[]{""});
                    if (!val.equals(obj)) {
                        excludeParameterTableModel.setValueAt(val, row, 0);
                    }
                } else if (!("".equals(obj))) {
                    excludeParameterTableModel.setValueAt("", row, 0);
                }

                // remove all the other empty rows
                row--;
                for (; row >= 0; row--) {
                    obj = excludeParameterTableModel.getValueAt(row, 0);
                    val = editParameterName(obj);
                    if (val.length() > 0) {
                        if (!val.equals(obj)) {
                            excludeParameterTableModel.setValueAt(val, row, 0);
                        }
                    } else {
                        excludeParameterTableModel.removeRow(row);
                    }
                }

            }

            // getExcludeParameters returns only non-blank trimmed names, so the trailing blank row
            // is never saved or passed to the model.
            String[] excludeParameters = getExcludeParameters();
            sitemapModel.setExcludeParameters(excludeParameters);
            refresh();
            exportAction.saveExcludeParams(excludeParameters);
        }

    }

    /**
     * Runs the tidy-and-save step when an edit ends either way, so a cancelled edit still leaves
     * the table in its normal form.
     */
    public class ParameterNameCellEditorListener implements CellEditorListener {

        public void editingStopped(ChangeEvent e) {
            excludeParametersTableEditted();
        }

        public void editingCanceled(ChangeEvent e) {
            excludeParametersTableEditted();
        }
    }

    private void addParameterButtonActionPerformed(ActionEvent evt) {

        // Reuses the last row when its value is null or exactly empty, otherwise appends a blank
        // row; either way that row is selected and opened for editing with focus. With rows "a"
        // and "" the blank row 1 is reused; with just "a" a row is added at 1; with no rows row
        // starts at -1 and the added row becomes 0.
        int row = excludeParameterTableModel.getRowCount() - 1;
        boolean needsRow = true;
        if (row >= 0) {
            Object val = excludeParameterTableModel.getValueAt(row, 0);
            if (val == null || "".equals(val)) {
                needsRow = false;
            }
        }
        if (needsRow) {
            excludeParameterTableModel.addRow(new String[]{""});
            row++;
        }

        excludeParametersTable.getSelectionModel().setSelectionInterval(row, row);
        excludeParametersTable.editCellAt(row, 0);
        excludeParametersTable.requestFocusInWindow();

    }

    private void addUrlRuleButtonActionPerformed(ActionEvent evt) {
        addURLExcludeRule();
    }

    private void infoOkButtonActionPerformed(ActionEvent evt) {

        // Without a site nothing happens and the dialog stays open.
        if (webLight == null) {
            return;
        }

        TableModel infoTableModel = infoTable.getModel();
        // Only a SitemapModel installed by GetInfoAction is updated; with the placeholder model
        // the dialog simply closes.
        if (infoTableModel instanceof SitemapModel) {
            SitemapModel infoModel = (SitemapModel) infoTableModel;

            boolean setPriority = infoPriorityCheckBox.isSelected();
            Object priority = infoPriorityComboBox.getSelectedItem();
            // A priority that is not a Number, such as the blank text set by resetMultiInfoDialog,
            // is written as null.
            if (!(priority instanceof Number)) {
                priority = null;
            }

            boolean setChangeFrequency = infoChangeFreqCheckBox.isSelected();
            Object changeFrequency = infoChangeFreqComboBox.getSelectedItem();

            boolean setLastModified = infoLastModifiedCheckBox.isSelected();
            Object lastModified = (Object) infoLastModifiedComboBox.getSelectedItem();

            // Each ticked field is written to every row, using the info model's column 1 for
            // priority, 2 for change frequency and 3 for last modified, the same order the column
            // setup uses. The row with the same URL in the main table is then found and an update
            // is fired so it redraws; URLs not found there (index -1) are skipped.
            for (int rowIndex = 0; rowIndex < infoModel.getRowCount(); rowIndex++) {
                if (setPriority) {
                    infoModel.setValueAt(priority, rowIndex, 1);
                }
                if (setChangeFrequency) {
                    infoModel.setValueAt(changeFrequency, rowIndex, 2);
                }
                if (setLastModified) {
                    infoModel.setValueAt(lastModified, rowIndex, 3);
                }

                if (sitemapModel != null && webLight != null) {
                    int mainRow = sitemapModel.findIndexByURL(infoModel.getURL(rowIndex));
                    if (mainRow != -1) {
                        sitemapModel.fireTableRowsUpdated(mainRow, mainRow);
                    }

                }



            }
        }

        multiInfoDialog.setVisible(false);
    }

    private void infoPriorityComboBoxItemStateChanged(ItemEvent evt) {
        // Choosing any value ticks the matching check box, which through its change listener
        // enables OK.
        infoPriorityCheckBox.setSelected(true);
    }

    private void infoChangeFreqComboBoxItemStateChanged(ItemEvent evt) {
        infoChangeFreqCheckBox.setSelected(true);
    }

    private void infoLmComboBoxItemStateChanged(ItemEvent evt) {
        infoLastModifiedCheckBox.setSelected(true);
    }

    private void infoCheckboxChangeListener(ChangeEvent evt) {
        refreshInfoOkState();
    }

    private void googleMobileCheckBoxActionPerformed(ActionEvent evt) {
        // Writes the flag to the site at once; unlike the base URL and exclude handlers, it does
        // not refresh the location list.
        webLight.setSitemapGoogleMobile(googleMobileCheckBox.isSelected());
    }

    private void refreshInfoOkState() {
        // OK stays enabled only while at least one field is ticked, so pressing it always writes
        // at least one field.
        boolean enabled = infoChangeFreqCheckBox.isSelected() || infoLastModifiedCheckBox.isSelected() || infoPriorityCheckBox.isSelected();
        infoOkButton.setEnabled(enabled);
    }

    private void resetMultiInfoDialog() {

        // Each combo is set first and its check box cleared afterwards, because setting a
        // selection fires the item listener that ticks the box; the reverse order would leave
        // boxes ticked. A site is required, since the default change frequency is read from it.
        String defChangeFreq = webLight.getSitemapChangeFrequencyDefault();
        try {
            infoChangeFreqComboBox.setSelectedItem(defChangeFreq);
        } catch (Throwable thrown) {
            logger.log(Level.WARNING, "Unrecognized default Change Frequency(" + defChangeFreq + ")", thrown);
        }
        infoChangeFreqCheckBox.setSelected(false);

        // A fresh model holding only the unknown entry replaces the dates left by the previous
        // use; init then presents unknown as both the current and the response date.
        DefaultComboBoxModel<Object> lastModifiedModel = new DefaultComboBoxModel<>();
        lastModifiedModel.addElement(LASTMOD_UNKNOWN);

        infoLmComboBox.setModel(lastModifiedModel);
        infoLastModifiedComboBox.init(LASTMOD_UNKNOWN, LASTMOD_UNKNOWN);
        infoLastModifiedCheckBox.setSelected(false);

        try {
            // Blank priority text; if its box is ticked without a numeric choice,
            // infoOkButtonActionPerformed writes null.
            infoPriorityComboBox.setSelectedItem("");
        } catch (Throwable ignored) {
            logger.log(Level.WARNING, "Unrecognized priority()", ignored);
        }
        infoPriorityCheckBox.setSelected(false);
        refreshInfoOkState();
    }
    /**
     * Exclude rules shown in excludeList; its data events reach ExcludeListDataListener, which
     * keeps the model and the saved rules in step.
     */
    private transient RulesListModel rulesListModel = new RulesListModel();

    // Variables declaration
    private JButton addButton;
    private JButton addParameterButton;
    private JButton addUrlRuleButton;
    private BlockingPanel busyComponent;
    private JLabel busyLabel;
    private JPanel busyPanel;
    private JButton cancelConditionButton;
    private JButton cancelRuleButton;
    private JComboBox changeFreqDefComboBox;
    private JLabel changeFreqDefLabel;
    private JCheckBox compressCheckBox;
    private JPanel conditionDialogPanel;
    private JList conditionsList;
    private JPanel conditionsPanel;
    private JScrollPane conditionsScrollPane;
    private JTabbedPane configPane;
    private JButton deleteButton;
    private JButton deleteParameterButton;
    private JButton deleteUrlButton;
    private JButton editButton;
    private JButton editUrlButton;
    private JList excludeList;
    private JScrollPane excludeParametersScrollPane;
    private JTable excludeParametersTable;
    private JPanel excludeParamsPanel;
    private JTextPane excludeParamsTextPane;
    private JScrollPane excludeScrollPane;
    private JPanel excludeUrlsPanel;
    private JTextPane excludeUrlsTextPane;
    private JCheckBox googleMobileCheckBox;
    private JButton infoCancelButton;
    private JCheckBox infoChangeFreqCheckBox;
    private JComboBox infoChangeFreqComboBox;
    private JCheckBox infoLastModifiedCheckBox;
    /**
     * The same object as infoLastModifiedComboBox.
     */
    private JComboBox infoLmComboBox;
    private JButton infoOkButton;
    private JCheckBox infoPriorityCheckBox;
    private JComboBox infoPriorityComboBox;
    private JScrollPane infoScrollPane;
    private JTable infoTable;
    private JRadioButton lastModDateOnlyRadioButton;
    private JRadioButton lastModDateTimeRadioButton;
    private ButtonGroup lastModDefButtonGroup;
    private JRadioButton lastModDefNoneRadioButton;
    private JRadioButton lastModDefRespRadioButton;
    private JLabel lastModDefaultLabel;
    private ButtonGroup lastModFormatButtonGroup;
    private JLabel lastModFormatLabel;
    private JScrollPane locScrollPane;
    private ETable locTable;
    private JDialog multiInfoDialog;
    private JButton okConditionButton;
    private JButton okOptionsButton;
    private JButton okRuleButton;
    private JPanel optionsPanel;
    private JPanel ruleCommandPanel;
    private JPanel rulePane;
    private JTextArea rulePromptTextArea;
    private JPanel settingsPanel;
    private JLabel statusLabel;
    private URIConditionPanel uRIConditionPanel;
    private JComboBox urlComboBox;
    private JLabel urlLabel;

    // End of variables declaration
    public RulesListModel getRulesListModel() {
        return rulesListModel;
    }

    public URLRule[] getExcludeRules() {
        return rulesListModel.getUrlRule();
    }

    public void setExcludeRules(URLRule[] rules) {
        // Sets both the list and the model. Any list data events this causes reach rulesChanged,
        // which does nothing while loading, so the model is also set directly here.
        rulesListModel.setUrlRule(rules);
        sitemapModel.setExcludeURLRules(rules);

    }

    protected void excludeListPostInit() {
        // Adds the listener to the list's current model only; a model installed later would not
        // have it.
        excludeList.getModel().addListDataListener(excludeListDataListener);
    }

    private ExcludeListDataListener excludeListDataListener = new ExcludeListDataListener();
    /**
     * URL of the single selected location, or null; kept up to date by updateSelectedURL and used
     * to open the details window.
     */
    private URL selectedUrl;

    /**
     * Treats every change to the exclude rule list the same way: outside loading it copies the
     * rules to the model, saves them and reloads the locations. Each event starts its own reload.
     */
    private class ExcludeListDataListener implements ListDataListener {

        public void intervalAdded(ListDataEvent e) {
            rulesChanged();
        }

        public void intervalRemoved(ListDataEvent e) {
            rulesChanged();
        }

        public void contentsChanged(ListDataEvent e) {
            rulesChanged();
        }

        private void rulesChanged() {
            if (!loading) {
                URLRule[] excludeURLRules = getExcludeRules();
                sitemapModel.setExcludeURLRules(excludeURLRules);
                exportAction.saveExcludeUrlRules(excludeURLRules);
                refresh();
            }
        }
    }

    private void updateSelectedURL() {
        // Get Info is enabled for any non-empty selection, while selectedUrl is set only for
        // exactly one row; none or several rows make it null.
        int[] rows = locTable.getSelectedRows();

        getInfoAction.setEnabled(rows != null && rows.length > 0);

        // update the selectedURL property
        URL url;
        if (rows.length == 1) {
            // The table can be sorted, so the view row is converted to a model row.
            url = sitemapModel.getURL(locTable.convertRowIndexToModel(rows[0]));
        } else {
            url = null;
        }
        // The property fires only when the value differs, carrying both the old and the new value.
        if (url != selectedUrl) {
            URL old = selectedUrl;
            selectedUrl = url;
            firePropertyChange(PROPERTY_NAME_SELECTED_URL, old, selectedUrl);
        }
    }

    private void locTablePostInit() {

        initLocTableColumnModel();

        // Events that are still adjusting, such as during a drag, are ignored, so the
        // selection-based state is recomputed once the selection settles.
        locTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    updateSelectedURL();
                    excludeSelectedAction.setEnabled(locTable.getSelectedRowCount() > 0);
                }
            }
        });
        // Row count changes enable or disable Save through sitemapModelListener.
        sitemapModel.addTableModelListener(sitemapModelListener);
    }
    private SitemapTableModelListener sitemapModelListener = new SitemapTableModelListener();

    private class SitemapTableModelListener implements TableModelListener {

        /**
         * Save stays enabled only while the model has rows, so a reload that yields no rows
         * disables it.
         */
        public void tableChanged(TableModelEvent e) {
            saveAction.setEnabled(sitemapModel.getRowCount() > 0);
        }
    }

    protected void addURLExcludeRule() {

        // Starts from an empty condition list; isNewRule makes OK insert a rule instead of
        // replacing one.
        isNewRule = true;
        conditionsListModel.setCondition(new Condition[0]);
        openRuleDialog();

    }

    protected void editURLExcludeRule() {
        // Falls back to adding a new rule when nothing, or something other than a URLRule, is
        // selected.
        Object rule = excludeList.getSelectedValue();
        if (rule instanceof URLRule) {
            // Loads the selected rule's condition into the editor list; OK later builds a
            // replacement rule from the edited list.
            conditionsListModel.setCondition(((URLRule) rule).getCondition());
            isNewRule = false;
            openRuleDialog();
        } else {
            addURLExcludeRule();
        }

    }

    protected void deleteURLExcludeRule() {

        // The list allows single selection, so at most one rule is removed; clearing the selection
        // afterwards disables Edit and Delete.
        int[] indexes = excludeList.getSelectedIndices();
        if (indexes != null) {
            rulesListModel.deleteUrlRules(indexes);
        }
        excludeList.clearSelection();

    }
    /**
     * Set while the rule dialog is open and cleared by closeRuleDialog; the condition dialog uses
     * it as its owner.
     */
    private JDialog ruleDialog = null;

    /**
     * Open the dialog for editing an excluded URL rule
     */
    protected void openRuleDialog() {

        // A new modal dialog owned by the options dialog is built on each call and given the
        // shared rulePane. The Edit and Delete state is set from the current condition selection
        // before the dialog is shown, and setVisible blocks until OK or Cancel closes it.
        String title = isNewRule ? "New Excluded Path" : "Edit Excluded Path";

        ruleDialog = WindowUtilities.createDialog(optionsDialog, title, true);
        ruleDialog.setContentPane(rulePane);
        ruleDialog.getRootPane().setDefaultButton(okRuleButton);

        ruleDialog.pack();
        ruleDialog.setLocationRelativeTo(optionsDialog);

        conditionsSelectionChanged();
        ruleDialog.setVisible(true);

    }

    protected void closeRuleDialog() {
        // Hides the dialog and drops the reference; openRuleDialog builds a new one next time.
        ruleDialog.setVisible(false);
        ruleDialog = null;

    }
    /**
     * Conditions of the rule being edited, reloaded each time the rule dialog opens.
     */
    private ConditionsListModel conditionsListModel = new ConditionsListModel();

    /**
     * The model for the condition list
     *
     * @return the model for the condition list
     */
    public ConditionsListModel getConditionsListModel() {
        return conditionsListModel;
    }

    /**
     * Edit the selected condition
     */
    protected void editSelectedCondition() {

        // With a selection, the panel is loaded with that condition and OK replaces it. Without
        // one, a warning is logged and a blank panel opens as a new condition, so OK inserts it.
        int selected = conditionsList.getSelectedIndex();
        if (selected != -1) {
            uRIConditionPanel.setCondition((URLPatternCondition) conditionsListModel.getCondition(selected));
            isNewCondition = false;
        } else {
            logger.warning(selected + " cannot be edited. Expected URLPatternCondition");
            uRIConditionPanel.clear();
            isNewCondition = true;
        }

        openConditionDialog();

    }

    protected void addCondition() {
        // Clears the panel so OK inserts a fresh condition.
        isNewCondition = true;
        uRIConditionPanel.clear();
        openConditionDialog();
    }

    protected void openConditionDialog() {

        // Modal and owned by the rule dialog, so it opens while ruleDialog is set; setVisible
        // blocks until OK or Cancel hides it.
        conditionDialog = WindowUtilities.createDialog(ruleDialog, "Condition", true);
        conditionDialog.setContentPane(conditionDialogPanel);
        conditionDialog.pack();
        conditionDialog.setLocationRelativeTo(ruleDialog);
        conditionDialog.getRootPane().setDefaultButton(okConditionButton);
        conditionDialog.setVisible(true);
    }

    protected void conditionsSelectionChanged() {

        // Edit and Delete need a selected condition.
        Object selectedCondition = conditionsList.getSelectedValue();

        boolean isEditable = selectedCondition != null;

        editButton.setEnabled(isEditable);
        deleteButton.setEnabled(isEditable);

    }

    /**
     * Tell the OK handlers whether to insert or replace; each is set just before its dialog opens.
     */
    private boolean isNewCondition = false;
    private boolean isNewRule = true;

    private JDialog conditionDialog;

    /**
     * If the excluded URL dialog is open, close it.
     */
    protected void closeConditionDialog() {
        // Null until the first condition dialog is built; after that the most recently built
        // dialog is hidden.
        if (conditionDialog != null) {
            conditionDialog.setVisible(false);
        }

    }

    private void updateExcludeButtons() {

        int[] selected = excludeList.getSelectedIndices();
        boolean isSelected = selected != null && selected.length > 0;

        editUrlButton.setEnabled(isSelected);
        deleteUrlButton.setEnabled(isSelected);

    }
    /**
     * Table model of the names of parameters removed from URLs; it starts with one blank row.
     */
    private ParameterNameTableModel excludeParameterTableModel = new ParameterNameTableModel();

    public String[] getExcludeParameters() {
        // Returns trimmed, non-blank names only.
        return excludeParameterTableModel.getParameterNames();
    }

    public void setExcludeParameters(String[] names) {
        // Sets the table and the model. Table model events do not trigger the tidy step, which
        // listens only to the cell editor, so no trailing blank row is added here.
        excludeParameterTableModel.setParameterNames(names);
        sitemapModel.setExcludeParameters(names);
    }

    /**
     * One-column table of parameter names that starts with a single empty row, reports String for
     * that column, and converts to and from a plain array of names.
     */
    public class ParameterNameTableModel extends DefaultTableModel {

        public ParameterNameTableModel() {
            // The single initial row gives the table a cell for the first edit.
            super(new String[]{"Parameter"}, 1);

        }

        @Override
        public Class getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return String.class;
            } else {
                return super.getColumnClass(columnIndex);
            }

        }

        private String[] getParameterNames() {

            // Nulls and whitespace-only values are skipped and the rest trimmed: rows " sid ", ""
            // and null give ["sid"].
            ArrayList returns = new ArrayList<>();

            for (int row = 0; row < getRowCount(); row++) {
                Object name = getValueAt(row, 0);
                if (name != null) {
                    String v = String.valueOf(name).trim();
                    if (v.length() > 0) {
                        returns.add(v);
                    }
                }
            }
            return (String[]) returns.toArray(new String[returns.size()]);

        }

        public void setParameterNames(String[] names) {

            // Removes every row, then adds one row per name as given, untrimmed; a null array
            // leaves the table with no rows at all.
            while (getRowCount() > 0) {
                removeRow(0);
            }

            if (names != null) {
                for (int namesIndex = 0; namesIndex < names.length; namesIndex++) {
                    addRow(new String[]{names[namesIndex]});
                }
            }
        }
    }

    private void save() {
        // Save is disabled while the chooser is open and the write is queued, and enabled again
        // once the task has been handed off, not when the file is finished.
        saveAction.setEnabled(false);

        int count = sitemapModel.getRowCount();

        // large sitemaps are split into several files with a sitemap index
        if (count < 49999) {
            // 49998 rows go to a single file; 49999 or more go through the directory writer with
            // an index.
            saveSitemap();
        } else {
            saveSitemapIndex();
        }

        saveAction.setEnabled(true);
    }

    private void setStatus(String status) {
        statusLabel.setText(status);
    }

    private String getSitemapExtension() {
        String extension;
        // The extension follows the compress flag, ".xml.gz" when gzip is on and ".xml" otherwise;
        // it only seeds the suggested file name.
        if (isCompress()) {
            extension = ".xml.gz";
        } else {
            extension = ".xml";
        }
        return extension;
    }

    private void saveSitemap() {

        setStatus("Choose sitemap file");
        // Suggests "sitemap" plus that extension in the user's home directory; a null from the
        // chooser means the user cancelled.
        File file = new File(System.getProperty("user.home"), "sitemap" + getSitemapExtension());

        file = selectOutputFile(file, "Save Sitemap File as - WebLight");

        if (file != null) {
            setStatus("Writing sitemap");
            SaveSitemapTask task = new SaveSitemapTask(file);
            execute(task);
        } else {
            setStatus("Cancelled");
        }

    }

    private void execute(Task task) {
        // Hands the task to the application's task service, which runs it off the event dispatch
        // thread.
        getApplication().getContext().getTaskService().execute(task);
    }

    private void saveSitemapIndex() {

        setStatus("Choose sitemap directory");
        // The chooser starts from a path named sitemap.xml under the user's home directory; a null
        // result means the user cancelled.
        File directory = new File(System.getProperty("user.home"), "sitemap.xml");

        directory = selectDirectory(directory, "Save Sitemaps to Directory - WebLight");

        if (directory != null) {
            setStatus("Writing sitemapindex and sitemaps");
            SaveSitemapIndexTask task = new SaveSitemapIndexTask(directory);
            execute(task);
        } else {
            setStatus("Cancelled");
        }
    }

    private File selectOutputFile(File defaultFile, String title) {
        return FileChooser.selectOutputFile(this, defaultFile, title);
    }

    private File selectDirectory(File defaultDirectory, String title) {
        return FileChooser.selectDirectory(this, defaultDirectory, title, true);
    }

    private transient PingTargetsModel pingTargetsModel = null;

    /**
     * Get the model of the ping targets, created with the default targets on
     * first use
     *
     * @return the model of the ping targets
     */
    protected PingTargetsModel getPingTargetsModel() {
        // Created once. The default targets are marked Ready with the message "Not submitted" only
        // at creation, and the same model goes to every ping panel, so statuses from earlier pings
        // remain on later saves.
        if (pingTargetsModel == null) {
            pingTargetsModel = new PingTargetsModel();
            GenericListModel<SitemapPingTarget> listModel = new GenericListModel<>();
            listModel.addAll(DefaultSitemapPingTargetsFactory.getDefaultSitemapPingTargets());
            for (SitemapPingTarget target : listModel) {
                target.setStatus(SitemapPingTarget.Status.Ready);
                target.setStatusMessage("Not submitted");
            }
            pingTargetsModel.setSitemapPingTargets(listModel);
        }
        return pingTargetsModel;
    }

    protected PingPanel createPingPanel() {
        PingPanel pingPanel = new PingPanel();
        pingPanel.setPingTargetsModel(getPingTargetsModel());
        return pingPanel;
    }

    private void showConfirmed(String sitemapFileName, File directory, String[] fileNames) {

        // For a set of sitemaps, the ping panel lists every written file and pings with the URL of
        // the submit file resolved against the base URL; its destination is the base URL itself.
        final PingPanel pingPanel = createPingPanel();
        pingPanel.setFiles(directory, fileNames);

        String sitemapUrl = getSitemapURL(sitemapFileName);
        pingPanel.setSitemapUrl(sitemapUrl);
        pingPanel.setDestination(getBaseUrl());
        final JDialog dialog = WindowUtilities.createDialog(this, "Sitemap Generation Complete - WebLight", false);

        dialog.getContentPane().add(pingPanel);
        dialog.getRootPane().setDefaultButton(pingPanel.getDefaultButton());

        // Packing, placement and display are posted to the event dispatch thread; the dialog is
        // non-modal, so the user can keep working while it is open.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                dialog.pack();
                dialog.setLocationRelativeTo(SitemapPanel.this);
                CloseWindowAction.createCloseWindowAction(dialog, "Close");
                dialog.setVisible(true);
            }
        });
    }

    private void showConfirmed(String sitemapFileName, File file) {

        final PingPanel pingPanel = createPingPanel();
        // For a single file, the ping URL and the destination are both the sitemap URL built from
        // the file name.
        pingPanel.setFile(file);

        String sitemapUrl = getSitemapURL(sitemapFileName);
        pingPanel.setSitemapUrl(sitemapUrl);
        pingPanel.setDestination(sitemapUrl);

        final JDialog dialog = WindowUtilities.createDialog(this, "Sitemap Generation Complete - WebLight", false);

        dialog.getContentPane().add(pingPanel);
        dialog.getRootPane().setDefaultButton(pingPanel.getDefaultButton());

        // SaveSitemapTask.doInBackground calls this variant from the task's worker thread, so the
        // Swing work is posted to the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                dialog.pack();
                dialog.setLocationRelativeTo(SitemapPanel.this);
                CloseWindowAction.createCloseWindowAction(dialog, "Close");
                dialog.setVisible(true);
            }
        });
    }
    private SaveAction saveAction = new SaveAction();

    /**
     * Get the action that saves the sitemap
     *
     * @return the action that saves the sitemap
     */
    public Action getSaveAction() {
        return saveAction;
    }

    private String getSitemapURL(String name) {

        String value;
        // Resolves the file name against the base URL through URLFactory. If building either URL
        // throws, the name is appended to the base text after a slash instead, so a base of "site"
        // and the name "sitemap.xml" would give "site/sitemap.xml".
        try {
            URL base = getURL(getBaseUrl());
            value = getURL(base, name).toExternalForm();
        } catch (MalformedURLException ex) {
            logger.log(Level.WARNING, "Error getting sitemap url for " + name + " at " + getBaseUrl());
            value = getBaseUrl() + "/" + name;
        }

        return value;

    }

    private URL getURL(String url) throws MalformedURLException {
        return URLFactory.getInstance().getURL(url);
    }

    private URL getURL(URL baseUrl, String file) throws MalformedURLException {
        return URLFactory.getInstance().getURL(baseUrl, file);
    }

    private void writeSitemap(SitemapWriter sitemapWriter) throws IOException {
        // Lets the model write itself through the given writer; both save tasks call this with
        // their own writer.
        sitemapModel.write(sitemapWriter);
    }

    private void excludeSelected() {

        // Builds one exact, case-insensitive rule per selected row from the URL's getFile() value,
        // which is the path plus any query string, and appends the rules to the list in selection
        // order.
        int[] selectedRows = locTable.getSelectedRows();
        if (selectedRows != null && selectedRows.length > 0) {

            URLRule[] rules = new URLRule[selectedRows.length];

            for (int rowIndex = 0; rowIndex < selectedRows.length; rowIndex++) {
                // The table can be sorted, so each view row is converted to a model row.
                int row = locTable.convertRowIndexToModel(selectedRows[rowIndex]);
                Metadata data = sitemapModel.getMetadata(row);
                URLPatternCondition condition = new URLPatternCondition();
                condition.setMatch(data.getURL().getFile());
                condition.setMatchStart(true);
                condition.setMatchEnd(true);
                condition.setMatchCase(false);
                condition.setUrlProperty("Path");

                URLRule rule = new URLRule();
                rule.setCondition(condition);
                rule.setDescription(condition.toString());
                rules[rowIndex] = rule;
            }

            // Rules are appended from the current end, and each is selected after insertion, so
            // the last one added stays selected: with five rules and two rows selected they go in
            // at indexes 5 and 6.
            int index = rulesListModel.getSize();
            for (int ruleIndex = 0; ruleIndex < rules.length; ruleIndex++) {
                index = Math.max(0, Math.min(index, rulesListModel.getSize()));
                rulesListModel.insertUrlRule(index, rules[ruleIndex]);
                excludeList.setSelectedIndex(index);
                index++;
            }

        }

    }
    private ExcludeSelectedAction excludeSelectedAction = new ExcludeSelectedAction();

    public Action getExcludeSelectedAction() {
        return excludeSelectedAction;
    }

    private class ExcludeSelectedAction extends BaseAction {

        private ExcludeSelectedAction() {
            setName("Exclude");
            setEnabled(false);
            // The Delete key without modifiers triggers it; the location selection listener
            // enables it while rows are selected.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }

        public void actionPerformed(ActionEvent e) {
            excludeSelected();
        }
    }
    /**
     * Change frequency editor shared by both sitemap tables; its font also sets the font of the
     * location table and of the date editor and renderer.
     */
    private JComboBox changeFreqComboBox = new JComboBox<>(new ChangeFreqComboBoxModel());
    private JComboBox priorityComboBox;
    private transient LastModifiedCellRenderer lastModifiedCellRenderer;
    private transient RefreshAction refreshAction;
    /**
     * Built by showOptionsDialog on first use and reused; it also owns the rule dialog.
     */
    private JDialog optionsDialog;
    private EditUrlFilterAction urlFilterAction;
    private transient OptionsAction optionsAction;

    private Font getDefaultLocTableFont() {
        return changeFreqComboBox.getFont();
    }

    private void initLocTableColumnModel() {

        // Column 0 gets a wide 500-pixel preference, and columns 1, 2 and 3 are set up as
        // priority, change frequency and last modified, the same indexes
        // infoOkButtonActionPerformed writes.
        locTable.getColumn(sitemapModel.getColumnName(0)).setPreferredWidth(500);

        TableColumn changeFreqColumn = locTable.getColumn(sitemapModel.getColumnName(2));
        changeFreqColumn.setCellEditor(new DefaultCellEditor(changeFreqComboBox));
        Dimension dim = changeFreqComboBox.getPreferredSize();
        TableView.setColumnPreferredWidth(locTable, changeFreqColumn.getIdentifier(), changeFreqColumn.getHeaderValue(), dim.width);
        // Capping the maximum at the computed preferred width keeps the column from stretching
        // past it.
        changeFreqColumn.setMaxWidth(changeFreqColumn.getPreferredWidth());

        TableColumn priorityColumn = locTable.getColumn(sitemapModel.getColumnName(1));
        priorityColumn.setCellEditor(new DefaultCellEditor(priorityComboBox));
        dim = priorityComboBox.getPreferredSize();

        // Priority is pinned to the combo's preferred width, which is used as both the maximum and
        // the preferred width.
        priorityColumn.setMaxWidth(dim.width);
        priorityColumn.setMinWidth(priorityColumn.getMinWidth());
        priorityColumn.setPreferredWidth(dim.width);
        priorityColumn.setMaxWidth(priorityColumn.getPreferredWidth());

        TableColumn lastModColumn = locTable.getColumn(sitemapModel.getColumnName(3));
        lastModEditorComboBox.setFont(getDefaultLocTableFont());
        // Starts in date-and-time form; loadConfiguration later applies the saved format through
        // setLastModDateOnly.
        lastModEditorComboBox.setDateOnly(false);
        lastModColumn.setCellEditor(lastModCellEditor);
        lastModifiedCellRenderer.setFont(getDefaultLocTableFont());
        lastModifiedCellRenderer.setDateOnly(false);
        lastModColumn.setCellRenderer(lastModifiedCellRenderer);
        // The width is computed with the current date as a sample value plus the editor's width,
        // and the maximum allows 1.75 times the preferred width: a preferred width of 120 gives a
        // maximum of 210.
        TableView.setColumnPreferredWidth(locTable, lastModColumn.getIdentifier(), new Date(), lastModEditorComboBox.getPreferredSize().width);
        lastModColumn.setMaxWidth((int) (1.75 * lastModColumn.getPreferredWidth()));
    }

    private void initSitemapColumnModel(JTable table, SitemapModel model) {

        // Applies the same column setup to another sitemap table, the info dialog's. It reuses
        // this panel's combo boxes, renderer and date editor, so the info table and the location
        // table share those instances, and it leaves fonts unchanged.
        table.getColumn(model.getColumnName(0)).setPreferredWidth(500);

        TableColumn changeFreqColumn = table.getColumn(model.getColumnName(2));
        changeFreqColumn.setCellEditor(new DefaultCellEditor(changeFreqComboBox));
        Dimension dim = changeFreqComboBox.getPreferredSize();
        TableView.setColumnPreferredWidth(table, changeFreqColumn.getIdentifier(), changeFreqColumn.getHeaderValue(), dim.width);
        changeFreqColumn.setMaxWidth(changeFreqColumn.getPreferredWidth());

        TableColumn priorityColumn = table.getColumn(model.getColumnName(1));
        priorityColumn.setCellEditor(new DefaultCellEditor(priorityComboBox));
        dim = priorityComboBox.getPreferredSize();

        priorityColumn.setMaxWidth(dim.width);
        priorityColumn.setMinWidth(priorityColumn.getMinWidth());
        priorityColumn.setPreferredWidth(dim.width);
        priorityColumn.setMaxWidth(priorityColumn.getPreferredWidth());

        TableColumn lastModColumn = table.getColumn(model.getColumnName(3));
        lastModColumn.setCellRenderer(lastModifiedCellRenderer);
        lastModColumn.setCellEditor(lastModCellEditor);
        TableView.setColumnPreferredWidth(table, lastModColumn.getIdentifier(), new Date(), lastModEditorComboBox.getPreferredSize().width);
        lastModColumn.setMaxWidth((int) (1.75 * lastModColumn.getPreferredWidth()));

    }

    private class SaveAction extends BaseAction {

        /**
         * Disabled at first; sitemapModelListener enables it once the model has rows. The
         * accelerator is the menu keystroke for S from ActionComponentFactory.
         */
        private SaveAction() {
            setName("Save");
            setEnabled(false);
            putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_S, false, false));
        }

        public void actionPerformed(ActionEvent e) {
            save();
        }
    }

    public Action getRefreshAction() {
        return refreshAction;
    }

    private class RefreshAction extends BaseAction {

        /**
         * Always enabled; reloads the locations with the current settings, using the menu
         * keystroke for R.
         */
        private RefreshAction() {
            setName("Refresh");
            setEnabled(true);
            putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_R, false, false));
        }

        public void actionPerformed(ActionEvent e) {
            refresh();
        }
    }

    private void postInit(JDialog dialog) {
        dialog.pack();
        dialog.setLocationRelativeTo(this);
    }

    private void showOptionsDialog() {
        // The dialog is built once; at that point its Close button is bound to a close-window
        // action and made the default button. Each call re-centres and shows it, and since it is
        // modal, setVisible returns only once it is closed.
        if (optionsDialog == null) {

            optionsDialog = WindowUtilities.createDialog(this, "Sitemap Options", true);
            optionsDialog.setContentPane(optionsPanel);
            okOptionsButton.setAction(CloseWindowAction.createCloseWindowAction(optionsDialog, "Close"));
            optionsDialog.getRootPane().setDefaultButton(okOptionsButton);

            optionsDialog.pack();
        }

        optionsDialog.setLocationRelativeTo(this);
        optionsDialog.setVisible(true);
        optionsDialog.toFront();
    }

    private void showUrlFilterDialog() {
        showOptionsDialog();
        configPane.setSelectedIndex(1);

    }

    public Action getEditResourceFilterAction() {
        return urlFilterAction;
    }

    private class EditUrlFilterAction extends BaseAction {

        private EditUrlFilterAction() {
            setName("URL Filter");
            setEnabled(true);
        }

        public void actionPerformed(ActionEvent e) {
            showUrlFilterDialog();
        }
    }

    public Action getOptionsAction() {
        return optionsAction;
    }

    private class OptionsAction extends BaseAction {

        private OptionsAction() {
            setName("Options");
            setEnabled(true);
        }

        public void actionPerformed(ActionEvent e) {
            showOptionsDialog();
        }
    }
    /**
     * An unknown last-modified date is represented by a null Date; it fills the first slot of the
     * last-modified editor models.
     */
    private static final Date LASTMOD_UNKNOWN = null;
    /**
     * Choices of the last-modified cell editor; it starts with the unknown entry added in the
     * constructor.
     */
    private transient DefaultComboBoxModel lastModEditorModel;

    private transient LastModifiedComboBox lastModEditorComboBox;
    private transient LastModifiedCellEditor lastModCellEditor;
    /**
     * Busy label text while a save task blocks the window.
     */
    private static final String SAVE_SITEMAP_MESSAGE = "Saving Sitemap";

    /**
     * Remove all but the first element from the last modified editor model
     */
    private void initLastModEditorModel() {
        // Trims the model back to its first element, the unknown entry added in the constructor.
        while (lastModEditorModel.getSize() > 1) {
            lastModEditorModel.removeElementAt(1);
        }
    }

    /**
     * Configure the table cell editor to show the appropriate dates for
     * unmodified, current, and response dates
     *
     * @param row the row being edited
     */
    private void initLastModEditorModel(int row) {

        // row is a model index. The cell's current value and the date from the row's metadata are
        // given to the combo; a value that is not a Date, or a row without metadata, is treated as
        // unknown.
        Object current = sitemapModel.getValueAt(row, 3);
        Date currentDate;
        try {
            currentDate = (Date) current;
        } catch (Throwable thrown) {
            currentDate = LASTMOD_UNKNOWN;
            logger.log(Level.WARNING, "Unrecognized current date " + current, thrown);
        }

        Metadata metadata = sitemapModel.getMetadata(row);
        Date realDate;
        if (metadata != null) {
            realDate = metadata.getLastModifiedDate();
        } else {
            realDate = LASTMOD_UNKNOWN;
        }

        lastModEditorComboBox.init(currentDate, realDate);

    }

    /**
     * Gets two lastmod dates and returns whether they are practically
     * equivalent
     *
     * @param current one date
     * @param other another date
     * @return <tt>true</tt> if the dates are to be considered equivalent.
     */
    private boolean isLastModEqual(Date current, Date other) {
        // Delegates to the editor combo's two-date equals, so the rule for equivalent dates lives
        // in that class.
        return lastModEditorComboBox.equals(current, other);
    }

    private void setLastModDateOnly(boolean lastModDateOnly) {
        // Applies the format to the table renderer, the cell editor, the info combo and the model
        // together, so display and editing use the same format.
        lastModifiedCellRenderer.setDateOnly(lastModDateOnly);
        lastModEditorComboBox.setDateOnly(lastModDateOnly);
        infoLastModifiedComboBox.setDateOnly(lastModDateOnly);
        sitemapModel.setLastModDateOnly(lastModDateOnly);
    }

    /**
     * A cell editor for last modified dates that initializes its combo box
     * with the current and the response dates of the edited row.
     */
    private class LastModifiedCellEditor extends DefaultCellEditor {

        /**
         * Edits through lastModEditorComboBox, which must exist before this constructor runs.
         */
        private LastModifiedCellEditor() {
            super(lastModEditorComboBox);
        }

        private transient Object editorValue;

        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected,
                int row, int column) {

            // The combo is filled with this row's dates before super selects the value, so the
            // value can appear among them. The view row is converted, as the table can be sorted.
            initLastModEditorModel(table.convertRowIndexToModel(row));
            editorValue = value;

            return super.getTableCellEditorComponent(table, value, isSelected, row, column);

        }

        @Override
        public Object getCellEditorValue() {
            return super.getCellEditorValue();
        }

        @Override
        public boolean stopCellEditing() {

            if (super.stopCellEditing()) {

                return true;
            } else {
                return false;
            }

        }

        @Override
        public void cancelCellEditing() {
            super.cancelCellEditing();
        }
    }

    /**
     * Writes the whole sitemap to one file on a worker thread while SaveSitemapInputBlocker blocks
     * the window; the output stream is kept in a field so failed can close it.
     */
    private class SaveSitemapTask extends Task<Void, Void> {

        private File file;

        private SaveSitemapTask(File file) {
            super(WebLightApplication.getWebLightApplication());
            this.file = file;

            setInputBlocker(new SaveSitemapInputBlocker(this));
        }

        OutputStream output = null;

        @Override
        protected Void doInBackground() throws Exception {

            // The file stream is wrapped in gzip when compression is on and in a buffer otherwise;
            // the sitemap writer is closed before the stream.
            output = new FileOutputStream(file);

            if (isCompress()) {
                output = new GZIPOutputStream(output);
            } else {
                output = new BufferedOutputStream(output);
            }

            SitemapOutputStreamWriter sitemapWriter = new SitemapOutputStreamWriter(output);
            writeSitemap(sitemapWriter);
            sitemapWriter.close();
            output.close();
            // The status reports the writer's count of written URLs, then the ping dialog opens
            // for this file.
            setStatus("Wrote " + sitemapWriter.getWrittenCount() + " URLs to " + file);
            showConfirmed(file.getName(), file);

            return null;
        }

        @Override
        protected void failed(Throwable ioe) {
            // Any failure from doInBackground is shown with the exception's message, then the
            // stream is closed if it was opened; an error while closing is only logged.
            JOptionPane.showMessageDialog(SitemapPanel.this,
                    "Your sitemap file could not be written.\n" + ioe.getLocalizedMessage(),
                    "Error writing sitemap - WebLight", JOptionPane.ERROR_MESSAGE);
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioe2) {
                    logger.log(Level.WARNING, "Error closing sitemap stream", ioe2);
                }
            }
        }
    }

    /**
     * Writes a directory of sitemaps plus an index on a worker thread; the writer is kept in a
     * field so finished can read the names of the written files.
     */
    private class SaveSitemapIndexTask extends Task<Void, Void> {

        private File directory;
        private SitemapDirectoryWriter writer;

        private SaveSitemapIndexTask(File directory) {
            super(WebLightApplication.getWebLightApplication());
            this.directory = directory;

            setInputBlocker(new SaveSitemapInputBlocker(this));
        }

        @Override
        protected Void doInBackground() throws Exception {

            // The directory writer gets the base URL and the compress flag before the model writes
            // through it.
            writer = new SitemapDirectoryWriter(directory, getBaseUrl());
            writer.setCompressSitemaps(isCompress());
            writeSitemap(writer);
            writer.close();

            return null;
        }

        @Override
        protected void finished() {
            // finished runs when the task is done; it reports how many files were written and
            // opens the ping dialog with the writer's submit file and the full file list.
            String[] fileNames = writer.getFileNames();
            setStatus("Wrote " + fileNames.length + " files to " + directory);
            showConfirmed(writer.getSubmitFileName(), directory, fileNames);
            super.finished();
        }

        @Override
        protected void failed(Throwable cause) {
            // Reports the failure with the exception's message in an error dialog over this panel.
            JOptionPane.showMessageDialog(SitemapPanel.this,
                    "Your sitemap file could not be written.\n" + cause.getLocalizedMessage(),
                    "Error writing sitemap - WebLight", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Blocks the window holding this panel during a save, showing the save message on the glass
     * pane and restoring the previous pane afterwards.
     */
    private class SaveSitemapInputBlocker extends Task.InputBlocker {

        public SaveSitemapInputBlocker(Task task) {
            super(task, Task.BlockingScope.WINDOW, SitemapPanel.this);

        }

        @Override
        protected void block() {
            busy(SAVE_SITEMAP_MESSAGE);
        }

        @Override
        protected void unblock() {
            busyEnd();
        }
    }

    /**
     * Created in the constructor before initComponents; updateSelectedURL enables it while rows
     * are selected.
     */
    private GetInfoAction getInfoAction;

    /**
     * The action for getting info about the selected resources
     *
     * @return the action for getting info about the selected resources
     */
    public Action getGetInfoAction() {
        return getInfoAction;
    }

    /**
     * Details action for the location table: one selected row opens the standard details for its
     * URL, several rows open the summary dialog for bulk edits, and no rows disables the action.
     */
    private class GetInfoAction extends DetailsAction {

        /**
         * Informs this action which WebLight site it is acting on.
         *
         * @param webLight the WebLight site that this action should act upon
         */
        @Override
        public void setWebLight(WebLight webLight) {
            // Also passes the site to the info model when one is installed, and hides the info
            // dialog so it does not keep showing rows of the previous site.
            super.setWebLight(webLight);
            TableModel infoTableModel = infoTable.getModel();
            if (infoTableModel instanceof SitemapModel) {
                ((SitemapModel) infoTableModel).setWebLight(webLight);
            }
            multiInfoDialog.setVisible(false);
        }

        public void actionPerformed(ActionEvent e) {

            int[] rows = locTable.getSelectedRows();
            if (rows.length == 1) {
                // The view row is converted to a model row before the URL is read from the model.
                setURL(sitemapModel.getURL(locTable.convertRowIndexToModel(rows[0])));
                super.actionPerformed(e);
            } else if (rows.length > 1) {

                // A fresh model is built from the selected rows' entries, configured with the
                // site's defaults and installed in the info table; then the columns are set up,
                // the controls reset and the dialog shown.
                SitemapModel infoModel = new SitemapModel();

                infoModel.setLastModDef(webLight.getSitemapLastModDefault());

                String defChangeFreq = webLight.getSitemapChangeFrequencyDefault();

                infoModel.setChangeFrequencyDefault(defChangeFreq);
                infoModel.setWebLight(webLight);

                ArrayList<Map.Entry<URL, Metadata>> infoData = new ArrayList<>();

                int modelRowIndex;
                for (int rowIndex : rows) {
                    modelRowIndex = locTable.convertRowIndexToModel(rowIndex);
                    infoData.add(sitemapModel.getMetadataMapEntry(modelRowIndex));
                }
                Map.Entry[] values = new Map.Entry[infoData.size()];
                values = infoData.toArray(values);

                infoModel.setValues(values);

                infoTable.setModel(infoModel);
                initSitemapColumnModel(infoTable, infoModel);

                resetMultiInfoDialog();

                multiInfoDialog.pack();
                multiInfoDialog.setLocationRelativeTo(SitemapPanel.this);
                multiInfoDialog.setVisible(true);

            } else {
                // Reached with no rows selected; the action disables itself until the selection
                // listener enables it again.
                setEnabled(false);
            }
        }
    }
}
