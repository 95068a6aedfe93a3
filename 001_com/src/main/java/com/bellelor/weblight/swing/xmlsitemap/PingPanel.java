/*
 * Builds the Swing panel that appears after a sitemap is saved: it shows where the sitemap files
 * came from and where they go, and it lets the user enter the sitemap location and submit it to
 * the targets listed in a table backed by PingTargetsModel. Submit starts one SwingWorker per
 * enabled row. Each worker requests that target's URL off the event thread, then writes the
 * outcome back into the model on the event thread. Events from the model turn the Submit and
 * Cancel actions on or off and start or stop a timer that repaints rows still busy.
 * Double-clicking a row, or the Info action, opens a dialog showing that row's status and URL.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import com.bellelor.net.URLFactory;
import com.bellelor.swing.ViewInBrowserAction;
import com.bellelor.swing.action.BaseAction;
import com.bellelor.swing.action.CloseWindowAction;
import com.bellelor.swing.icon.BusyIcon;
import com.bellelor.swing.list.GenericListModel;
import com.bellelor.util.ExceptionMessageFactory;
import com.bellelor.xmlsitemap.ping.SitemapPingTarget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingworker.SwingWorker;

public class PingPanel extends javax.swing.JPanel {
	/**
	 * One logger for the panel and its inner classes. Failures are logged here as well as shown to
	 * the user as status text.
	 */
	private final static Logger logger = Logger.getLogger(PingPanel.class.getName());
	
    /** Creates new form PingPanel */
    public PingPanel() {
        // Java runs all field initializers before the constructor body, so the models and actions
        // that initComponents attaches (filesListModel, pingTargetsModel, the three actions and
        // browseAction) already exist even though they are declared lower in the class.
        initComponents();

        // Sets the first enabled state of the Submit and Cancel actions from the initial model. It
        // must run after initComponents, which creates the table this method may enable or
        // disable.
        pingTargetsModelChanged();
		
    }
    /**
     * Shared by the info dialog's Browse button. showTargetInfo gives it the URL of whichever
     * target the dialog currently describes.
     */
    private ViewInBrowserAction browseAction = new ViewInBrowserAction();

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        targetInfoDialog = new javax.swing.JDialog();
        // Has to run right after targetInfoDialog is assigned on the line above, because it passes
        // that field to CloseWindowAction.
        targetInfoWindowPostInit();
        jLabel2 = new javax.swing.JLabel();
        statusTextField = new javax.swing.JTextField();
        infoUrlTextField = new javax.swing.JTextField();
        infoPingButton = new javax.swing.JButton();
        copyFilesLabel = new javax.swing.JLabel();
        copyFilesSeparator = new javax.swing.JSeparator();
        fromLabel = new javax.swing.JLabel();
        fromTextField = new javax.swing.JTextField();
        filesLabel = new javax.swing.JLabel();
        filesScrollPane = new javax.swing.JScrollPane();
        filesList = new javax.swing.JList();
        toLabel = new javax.swing.JLabel();
        toTextField = new javax.swing.JTextField();
        pingLabel = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        locationLabel = new javax.swing.JLabel();
        locationTextField = new javax.swing.JTextField();
        targetsScrollPane = new javax.swing.JScrollPane();
        targetsTable = new javax.swing.JTable();
        pingButton = new javax.swing.JButton();
        stopButton = new javax.swing.JButton();
        headerLabel = new javax.swing.JLabel();
        promptLabel = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();

        targetInfoDialog.setTitle("Search Engine Information");

        jLabel2.setText("Status");

        statusTextField.setColumns(40);
        statusTextField.setEditable(false);
        statusTextField.setBorder(null);
        statusTextField.setOpaque(false);

        infoUrlTextField.setColumns(48);
        infoUrlTextField.setEditable(false);
        infoUrlTextField.setToolTipText("Ping URL");
        // Selecting the whole URL when the field gains focus lets the user copy it in one step.
        // The field is read-only, so copying is all they can do with it.
        infoUrlTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                infoUrlTextFieldFocusGained(evt);
            }
        });

        // Calling setText after setAction replaces the action's own name on the button. The same
        // order is used for the Submit, Cancel and Info buttons below.
        infoPingButton.setAction(browseAction);
        infoPingButton.setText("Browse");
        infoPingButton.setToolTipText("Ping search engine in browser");

        org.jdesktop.layout.GroupLayout targetInfoDialogLayout = new org.jdesktop.layout.GroupLayout(targetInfoDialog.getContentPane());
        targetInfoDialog.getContentPane().setLayout(targetInfoDialogLayout);
        targetInfoDialogLayout.setHorizontalGroup(
            targetInfoDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(targetInfoDialogLayout.createSequentialGroup()
                .addContainerGap()
                .add(targetInfoDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(infoUrlTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, targetInfoDialogLayout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(statusTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, infoPingButton))
                .addContainerGap())
        );
        targetInfoDialogLayout.setVerticalGroup(
            targetInfoDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(targetInfoDialogLayout.createSequentialGroup()
                .addContainerGap()
                .add(infoUrlTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(targetInfoDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(statusTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel2))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(infoPingButton)
                .addContainerGap())
        );

        copyFilesLabel.setFont(new java.awt.Font("Dialog", 1, 13));
        copyFilesLabel.setText("Copy Files");

        fromLabel.setText("From");

        fromTextField.setEditable(false);
        fromTextField.setForeground(fromTextField.getDisabledTextColor());
        fromTextField.setToolTipText("Folder containing sitemap files");

        filesLabel.setText("Files");

        filesScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        filesScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // Copies the disabled colour from fromTextField so the file list matches it visually.
        filesList.setForeground(fromTextField.getDisabledTextColor());
        filesList.setModel(filesListModel);
        filesList.setVisibleRowCount(5);
        filesScrollPane.setViewportView(filesList);

        toLabel.setText("To");

        toTextField.setEditable(false);
        toTextField.setForeground(fromTextField.getForeground());
        toTextField.setToolTipText("Sitemap Base URL");

        pingLabel.setFont(copyFilesLabel.getFont());
        pingLabel.setText("Submit");

        locationLabel.setLabelFor(locationTextField);
        locationLabel.setText("Location");

        locationTextField.setToolTipText("Enter the location of your sitemap or siteindex file");

        targetsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        targetsScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The model has to be in place before targetsTablePostInit, because that method builds the
        // table's columns from the model's columns.
        targetsTable.setModel(getPingTargetsModel());
        targetsTable.setToolTipText("Search engines that support the sitemap protocol");
        targetsTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        targetsTable.setShowVerticalLines(false);

        targetsTablePostInit();
        targetsTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                targetsTableMouseClicked(evt);
            }
        });
        targetsScrollPane.setViewportView(targetsTable);

        // The action's name "Ping" is replaced by the label "Submit". Enabling and disabling still
        // follow pingButtonAction.
        pingButton.setAction(pingButtonAction);
        pingButton.setText("Submit");

        // The action's name "Stop" is replaced by the label "Cancel". pingTargetsModelChanged
        // turns this on only while the model reports busy.
        stopButton.setAction(stopButtonAction);
        stopButton.setText("Cancel");
        stopButton.setToolTipText("Stop Ping");

        headerLabel.setFont(new java.awt.Font("Dialog", 1, 13));
        headerLabel.setText("Your sitemap has been saved");

        promptLabel.setText("<html><body><p>You should <strong>copy the sitemap</strong> to your web server and <strong>submit</strong> it to search engines to ensure that your site is indexed as soon as possible.</p></body><html>");
        promptLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        // The Info button follows getInfoAction, which starts disabled and is enabled only while a
        // table row is selected.
        jButton1.setAction(getInfoAction);
        jButton1.setText("Info");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                .add(73, 73, 73))
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .addContainerGap()
                        .add(promptLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 561, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, locationLabel)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, toLabel)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, filesLabel)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, fromLabel))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(filesScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)
                            .add(toTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)
                            .add(fromTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)
                            .add(targetsScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, locationTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(20, 20, 20)
                        .add(pingLabel)
                        .add(6, 6, 6)
                        .add(jSeparator1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .addContainerGap(344, Short.MAX_VALUE)
                        .add(jButton1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(stopButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pingButton))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .addContainerGap()
                        .add(copyFilesLabel))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(100, 100, 100)
                        .add(copyFilesSeparator, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 481, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(promptLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 32, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, copyFilesLabel)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, copyFilesSeparator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(fromTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(fromLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(filesLabel)
                    .add(filesScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(toTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(toLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(pingLabel)
                    .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(locationLabel)
                    .add(locationTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(targetsScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(pingButton)
                    .add(stopButton)
                    .add(jButton1))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Catches Throwable so that a problem while selecting text is logged and never escapes the
     * focus event.
     */
    private void infoUrlTextFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_infoUrlTextFieldFocusGained
        try {
            infoUrlTextField.selectAll();
        }
        catch (Throwable thrown) {
            logger.log(Level.WARNING,"Cannot select url text", thrown);
        }
    }//GEN-LAST:event_infoUrlTextFieldFocusGained

    /**
     * Only a double click opens the info dialog. The first click of the pair has already selected
     * the row that showTargetInfo reads.
     */
    private void targetsTableMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_targetsTableMouseClicked
        if (evt.getClickCount() == 2) {
            showTargetInfo();
        }
    }//GEN-LAST:event_targetsTableMouseClicked

    /**
     * Shows a file or folder in the read-only From field. A null file shows as an empty field.
     */
    protected void setFrom(File file) {
        this.fromTextField.setText(toString(file));
    }

    /**
     * Prefers the canonical path, which resolves relative parts and links. If that throws
     * IOException, it falls back to File.toString so the field still shows something. A null file
     * gives "", never null.
     */
    protected String toString(File file) {
        String string;
        
        if (file != null) {
            try {
                string =  file.getCanonicalPath();
            }
            catch (IOException ex) {
                logger.log(Level.WARNING,"Cannot get canonical path for " + file, ex);
                string = file.toString();
            }
        }
        else  {
            string = "";
        }
        
        return string;
    }
    /**
     * Holds the file names shown in filesList. It is filled only when more than one file is set,
     * and cleared otherwise.
     */
    private GenericListModel<String> filesListModel = new GenericListModel<String>();

    /**
     * With two or more names, From shows the folder and the names appear in the list. With exactly
     * one name and a non-null folder, From shows the full path of that one file and the list is
     * hidden. With no names, or a null folder, From is cleared. fileNames must not be null,
     * because .length is read on the first line.
     */
    public void setFiles(File directory, String[] fileNames) {
        if (fileNames.length > 1) {
            setFrom(directory);

            this.filesListModel.setAll(Arrays.asList(fileNames));
            
            filesLabel.setVisible(true);
            filesScrollPane.setVisible(true);
        }
        else {
            filesLabel.setVisible(false);
            filesScrollPane.setVisible(false);
            filesListModel.clear();
            // Example: directory "/out" with names {"sitemap.xml"} shows the canonical form of
            // /out/sitemap.xml. Names {"a.xml","b.xml"} instead took the first branch and show
            // "/out" with both names listed.
            if (directory != null && fileNames.length == 1) {
                File file = new File(directory, fileNames[0]);
                setFrom(file);
            }
            else {
                this.fromTextField.setText("");
            }
        }
        // The list and its label may have been shown or hidden just above, so the layout must be
        // redone.
        revalidate();
    }

    /**
     * The single-file form of setFiles. It always hides and empties the file list, then shows the
     * file (or "" for null) in From.
     */
    public void setFile(File file) {
        filesLabel.setVisible(false);
        filesScrollPane.setVisible(false);
        filesListModel.clear();
        setFrom(file);
        revalidate();
    }

    /**
     * Fills the Location field, which both the ping URLs and isLocationValid read.
     */
    public void setSitemapUrl(String url) {
        this.locationTextField.setText(url);
    }

    /**
     * Builds the custom columns, then keeps the Info action enabled only while some row is
     * selected.
     */
    private void targetsTablePostInit() {
        initTargetsTableColumnModel();

        targetsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events sent while a selection is being dragged or
                // extended, so the action is updated once, for the final selection.
                if (!e.getValueIsAdjusting()) {
                    getInfoAction.setEnabled(PingPanel.this.targetsTable.getSelectedRow() != -1);
                }
            }
        });
        
    }

    /**
     * Produces the column layout: a narrow fixed checkbox column, a fixed status-icon column moved
     * to the far left, and a target text column. The status and target columns both draw from
     * model column 1 but use different renderers.
     */
    private void initTargetsTableColumnModel() {
        

        // With automatic creation off, a later setModel call (as in setPingTargetsModel) keeps
        // these hand-made columns instead of rebuilding them from the new model and losing the
        // extra status column. Because of that, the default columns must be created explicitly
        // once on the next line.
        targetsTable.setAutoCreateColumnsFromModel(false);
        targetsTable.createDefaultColumnsFromModel();

        TableColumnModel columnModel = targetsTable.getColumnModel();

        // Fixed-width checkbox column
        TableColumn enabledColumn = targetsTable.getColumn(PingTargetsModel.COLUMN_NAME_ENABLED);
        Object enabledColumnId = enabledColumn.getIdentifier();
        // Sets the checkbox column's preferred width from a Boolean.TRUE sample and the value 16.
        // The width it ends up with is read back below and becomes the fixed minimum, maximum and
        // current width.
        com.nortedor.swing.TableView.setColumnPreferredWidth(targetsTable, enabledColumnId,Boolean.TRUE,16);
        int enabledWidth = enabledColumn.getPreferredWidth();
        enabledColumn.setMaxWidth(enabledWidth);
        enabledColumn.setMinWidth(enabledWidth);
        enabledColumn.setWidth(enabledWidth);
        enabledColumn.setResizable(false);

        TableColumn targetColumn = targetsTable.getColumn(PingTargetsModel.COLUMN_NAME_TARGET);
        targetColumn.setCellRenderer(targetTextCellRenderer);

        // Status column shares the target column's model index and shows the status icon
        TableColumn statusColumn = new TableColumn(1);
        statusColumn.setCellRenderer(targetStatusCellRenderer);
        statusColumn.setHeaderValue("Status");
        columnModel.addColumn(statusColumn);

        // The status column is one and a half times the checkbox width, with integer division. For
        // example 16 gives 24 and 17 gives 25.
        int statusWidth = enabledWidth*3/2;
        statusColumn.setMaxWidth(statusWidth);
        statusColumn.setMinWidth(statusWidth);
        statusColumn.setWidth(statusWidth);
        statusColumn.setResizable(false);

        // The status column was appended last, and this moves it to COLUMN_INDEX_STATUS (0). The
        // checkbox and target columns each shift one place to the right.
        columnModel.moveColumn(columnModel.getColumnCount()-1,COLUMN_INDEX_STATUS);
    }
    /**
     * The view position of the status column, used only by the move at the end of
     * initTargetsTableColumnModel.
     */
    private static int COLUMN_INDEX_STATUS = 0;
    /**
     * Draws the target column. The table's status column uses the renderer below, built with false
     * instead of true.
     */
    private SitemapPingTargetTableCellRenderer targetTextCellRenderer = new SitemapPingTargetTableCellRenderer(true);
    private SitemapPingTargetTableCellRenderer targetStatusCellRenderer = new SitemapPingTargetTableCellRenderer(false);

    /**
     * Shows the destination in the read-only To field. Nothing else in the panel reads it back.
     */
    public void setDestination(String destination) {
        this.toTextField.setText(destination);
    }

    /**
     * Exposes the Submit button, whose action starts pinging every enabled target.
     */
    public JButton getDefaultButton() {
        return pingButton;
    }
    /**
     * The table's model. setPingTargetsModel replaces it, and every ping and status update goes
     * through it.
     */
    private PingTargetsModel pingTargetsModel = new PingTargetsModel();

    /**
     * Swaps in a new target list. A null argument becomes a fresh empty model, so pingTargetsModel
     * is never left null. Passing the model already in use does nothing, so its listener is never
     * attached twice.
     */
    public void setPingTargetsModel(PingTargetsModel pingTargetsModel) {
        if (pingTargetsModel == null) {
            pingTargetsModel = new PingTargetsModel();
        }
        // Moving the listener from the old model to the new one stops button updates from reacting
        // to a model that is no longer shown.
        if (this.pingTargetsModel != pingTargetsModel) {
            if (this.pingTargetsModel != null) {
                this.pingTargetsModel.removeTableModelListener(pingTargetsModelListener);
            }
            this.pingTargetsModel = pingTargetsModel;
            if (pingTargetsModel != null) {
                pingTargetsModel.addTableModelListener(this.pingTargetsModelListener);
            }
            // Since automatic column creation is off, the custom columns stay and now read from
            // the new model.
            targetsTable.setModel(pingTargetsModel);
            
            pingTargetsModelChanged();            
        }

        
    }

    /**
     * Returns the live model, the same object the table and the ping workers use.
     */
    public PingTargetsModel getPingTargetsModel() {
        return pingTargetsModel;
    }

    private boolean isLocationValid() {
        String location = this.locationTextField.getText().trim().toLowerCase();
        return location.startsWith("http");
    }

    /**
     * Brings the controls in line with the model's busy flag. It runs from the constructor, after
     * a model swap, and on every model event except the animation repaints.
     */
    private void pingTargetsModelChanged() {
        PingTargetsModel model = this.pingTargetsModel;

        if (model != null) {
            // While any ping is busy, only Cancel is available and the table is disabled, so
            // checkboxes cannot change mid-run. The timer keeps the busy icons moving.
            if (model.isBusy()) {
                stopButtonAction.setEnabled(true);
                pingButtonAction.setEnabled(false);
                targetsTable.setEnabled(false);

                enableTimer();
            }
            else {
                // Re-enables the table only if it was disabled, which avoids a needless repaint on
                // every model event.
                if (!targetsTable.isEnabled()) {
                    targetsTable.setEnabled(true);
                }
                stopButtonAction.setEnabled(false);
                // pingButtonAction is only switched on here. The busy branch above is what
                // switched it off. Submit needs at least one enabled target (model.isEnabled) and
                // an http location.
                if (model.isEnabled() && isLocationValid()) {
                    pingButtonAction.setEnabled(true);
                }
                disableTimer();
            }
        }
    }

    

    /**
     * A repaint-only event. PingTargetsModelListener recognises this type and ignores it, so the
     * timer's ticks do not recompute button states.
     */
    private class AnimateTableModelEvent extends TableModelEvent {

        public AnimateTableModelEvent(int row) {
            // Covers the single row given and only model column 1, the column that both the target
            // and status columns render.
            super(PingPanel.this.pingTargetsModel,row,row,1);
        }
    };
    /**
     * On each timer tick, fires one update event for each row whose status is Busy, so its cells
     * are repainted and the busy icon advances. Rows in any other status stay untouched.
     */
    private void animate() {
        for (int row=0;pingTargetsModel != null && row < pingTargetsModel.getRowCount();row++) {
            if (pingTargetsModel.getSitemapPingTarget(row).getStatus().equals(SitemapPingTarget.Status.Busy)) {
                pingTargetsModel.fireTableChanged(new AnimateTableModelEvent(row));            
            }
        }
    }
    /**
     * Connects the animation timer to animate. Like any Swing Timer listener, it runs on the event
     * thread.
     */
    private ActionListener timerListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            animate();
        }
    };
    /**
     * Created lazily on the first busy state and reused after that. stop only pauses it.
     */
    private Timer animateTimer = null;
    /**
     * Safe to call on every model event: the timer is created once and started only if not already
     * running.
     */
    private void enableTimer() {
        if (animateTimer == null) {
            animateTimer = BusyIcon.createTimer(timerListener);
        }
        if (!animateTimer.isRunning()) {
            animateTimer.start();
        }                
    }

    /**
     * Does nothing if no ping has ever made the model busy, since the timer is then still null.
     */
    private void disableTimer() {
        if (animateTimer != null) {
            animateTimer.stop();
        }
    }
    /**
     * Attached to the current model by setPingTargetsModel and detached when that model is
     * replaced.
     */
    private PingTargetsModelListener pingTargetsModelListener = new PingTargetsModelListener();

    /**
     * Listens for external changes in the model & updates button states.
     */
    private class PingTargetsModelListener implements TableModelListener {

        /**
         * Every model event except the repaint-only animation events can change the busy or
         * enabled state, so the button state is recomputed.
         */
        public void tableChanged(TableModelEvent e) {
            if (!(e instanceof AnimateTableModelEvent)) {
                pingTargetsModelChanged();
            }
        }
    }

    /**
     * Marks the row Busy in the model before the worker starts. That is what lets StopButtonAction
     * and animate find the row, and the worker is recorded so cancelPing can reach it by row
     * number.
     */
    private void ping(int row) {
        pingTargetsModel.setStatus(SitemapPingTarget.Status.Busy, "Updating",row);
        PingWorker pinger = new PingWorker(row);
        pingers.add(pinger);
        pinger.execute();
    }

    /**
     * Called from PingWorker.done once a worker has finished or been cancelled, so pingers holds
     * only workers that are still pending.
     */
    private void removePinger(PingWorker pinger) {
        pingers.remove(pinger);
    }



    /**
     * Workers still in progress. Entries are added in ping and removed in done. Both run on the
     * event thread, as does cancelPing, which scans the set.
     */
    private HashSet<PingWorker> pingers = new HashSet<PingWorker>();

    /**
     * Pings one target. The constructor and done run on the event thread, and doInBackground runs
     * on a worker thread. The background part touches only this worker's own SitemapPingTarget,
     * never the shared model or Swing components. The result reaches the model in done.
     */
    private class PingWorker extends SwingWorker<SitemapPingTarget, Void> {

        private String pingUri;
        /**
         * Runs on the event thread, so the Location field is read here rather than from the
         * background thread. The URL is fixed for the life of the worker even if the field changes
         * afterwards.
         */
        public PingWorker(int row) {
            this.row = row;

            SitemapPingTarget srcTarget = pingTargetsModel.getSitemapPingTarget(row);

            // The source row's target turns the current location text into the full URL to
            // request.
            pingUri = srcTarget.getURL(PingPanel.this.locationTextField.getText());

            // target already exists here: its field initializer, though written below, runs before
            // this constructor body.
            target.setStatusMessage("Pinging " + pingUri);
            target.setStatus(SitemapPingTarget.Status.Busy);
        }

        /**
         * Lets cancelPing match workers to table rows. The row is the index captured when the ping
         * started.
         */
        public int getRow() {
            return row;
        }
        /**
         * A private result object. The model's copy of the row is updated from it only in done.
         */
        private SitemapPingTarget target = new SitemapPingTarget();
        private int row;


        

        /**
         * Requests the ping URL and records the outcome in target. It never throws. URL and I/O
         * problems become a Failed status with a message.
         */
        private void ping() {
            try {
                URL pingUrl = URLFactory.getInstance().getSupportedURL(pingUri);
                

                URLConnection connection = pingUrl.openConnection();

                // Turning caches off makes each ping reach the server even if the same URL was
                // requested before. User interaction is off so the request never waits on a
                // prompt.
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setAllowUserInteraction(false);

                connection.connect();

                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) connection;

                    // read the response code
                    int responseCode = httpURLConnection.getResponseCode();
                    String responseMessage = httpURLConnection.getResponseMessage();
                    // Only 200 counts as success, recorded as "Complete OK (200)". Any other code,
                    // such as 404, gives "Failed Not Found (404)". Redirects that
                    // HttpURLConnection does not follow fall here too.
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        target.setStatus(SitemapPingTarget.Status.Succeeded);
                        target.setStatusMessage(String.format("Complete %s (%d)",responseMessage, responseCode));
                    }
                    else {
                        target.setStatus(SitemapPingTarget.Status.Failed);
                        target.setStatusMessage(String.format("Failed %s (%d)", responseMessage , responseCode));
                    }
                }
                else {
                    // A URL whose connection is not HTTP is still opened and connected above, but
                    // it is always recorded as Failed because there is no response code to check.
                    logger.log(Level.WARNING, "Attempted to ping non-HTTP URL " + pingUri);
                    target.setStatus(SitemapPingTarget.Status.Failed);
                    target.setStatusMessage(String.format("Ping non-HTTP URL '%s' complete", pingUri));
                }
            }
            catch (java.net.MalformedURLException ex) {
                // Thrown when the URL cannot be built from pingUri. The message asks the user to
                // check the sitemap location, since that text went into the URL.
                logger.log(Level.WARNING, "Malformed URL " + pingUri, ex);
                target.setStatus(SitemapPingTarget.Status.Failed);
                target.setStatusMessage(String.format("Unrecognized URL '%s' verify your sitemap location", pingUri));
            }
            catch (IOException ex) {
                // Covers failed connections and reads, including a worker thread interrupted by
                // cancel(true). The status text comes from ExceptionMessageFactory.
                logger.log(Level.WARNING,"GET " + pingUri + " failed." ,ex);
                target.setStatus(SitemapPingTarget.Status.Failed);
                target.setStatusMessage(ExceptionMessageFactory.getLocalizedMessage(ex));                
            }
        } 

        /**
         * Runs off the event thread. Because ping catches its own failures, get() in done normally
         * returns target rather than throwing.
         */
        @Override
        protected SitemapPingTarget doInBackground() throws Exception {
            ping();
            return target;
        }

        /**
         * Runs on the event thread after the worker finishes or is cancelled. It turns every
         * outcome into a status and message, then writes them to the model row.
         */
        @Override
        protected void done() {

            SitemapPingTarget.Status status;
            String message;

            // After cancel(true), isCancelled is true and get() would throw CancellationException,
            // so that case is handled directly in the else branch.
            if (!isCancelled()) {
                
                try {
                    SitemapPingTarget completeTarget = get();
                    
                    status = completeTarget.getStatus();
                    message = completeTarget.getStatusMessage();
                }
                catch (ExecutionException ex) {
                    // An exception that escaped doInBackground arrives wrapped. The message is
                    // built from its cause, not from the wrapper.
                    logger.log(Level.SEVERE,"Unexpected Exception Pinging " + pingUri,ex);

                    status = SitemapPingTarget.Status.Failed;
                    message = "Unexpected error " + ExceptionMessageFactory.getLocalizedMessage(ex.getCause());
                }
                catch (InterruptedException ex) {
                    logger.log(Level.WARNING,"Ping " + pingUri + " interrupted",ex);
                    status = SitemapPingTarget.Status.Failed;
                    message = "Interrupted";
                }
                catch (CancellationException ex) {
                    logger.log(Level.FINE,"Ping " + pingUri + " cancelled",ex);
                    status = SitemapPingTarget.Status.Failed;
                    message = "Cancelled";
                }
            }
            else {
                logger.log(Level.FINE,"Ping " + pingUri + " cancelled");
                status = SitemapPingTarget.Status.Failed;
                message = "Cancelled";
            }

            // Updates the shared model on the event thread. The model's events then refresh the
            // buttons and, once nothing is busy, stop the animation timer.
            pingTargetsModel.setStatus(status,message,row);
            // Removal comes last, after the model has the final status for this row.
            PingPanel.this.removePinger(this);
        }

    }

    /**
     * Cancels every worker whose row matches, including several started for the same row.
     * cancel(true) also interrupts a worker that is already running, so its network call can end
     * in IOException.
     */
    private void cancelPing(int row) {

        for (PingWorker pinger : pingers) {
            if (row == pinger.getRow()) {
                // Cancellation does not reset the row directly. The worker's done method writes
                // "Cancelled" with status Failed.
                pinger.cancel(true);
            }
        }        
        
    }
    /**
     * Wired to the Submit button. pingTargetsModelChanged enables and disables it from the model's
     * busy and enabled state and the location check.
     */
    private PingButtonAction pingButtonAction = new PingButtonAction();
    private class PingButtonAction extends AbstractAction {

        private PingButtonAction() {
            super("Ping");
        }

        

        /**
         * Starts a separate worker for each row whose target is enabled, so all checked targets
         * are pinged at the same time. Unchecked rows keep their current status.
         */
        public void actionPerformed(ActionEvent e) {
            
            if (PingPanel.this.pingTargetsModel != null) {
                for (int targetIndex=0;targetIndex<PingPanel.this.pingTargetsModel.getRowCount();targetIndex++) {
                    if (PingPanel.this.pingTargetsModel.getSitemapPingTarget(targetIndex).isEnabled()) {
                        ping(targetIndex);
                    }
                }                
            }
        }
    }
    /**
     * Wired to the Cancel button, which is enabled only while the model is busy.
     */
    private StopButtonAction stopButtonAction = new StopButtonAction();
    private class StopButtonAction extends AbstractAction {

        private StopButtonAction() {
            super("Stop");
        }

        

        /**
         * Cancels the workers of every row currently Busy. Rows that have already finished are
         * left alone.
         */
        public void actionPerformed(ActionEvent e) {
            if (PingPanel.this.pingTargetsModel != null) {
                for (int targetIndex=0;targetIndex<PingPanel.this.pingTargetsModel.getRowCount();targetIndex++) {
                    if (PingPanel.this.pingTargetsModel.getSitemapPingTarget(targetIndex).getStatus() == SitemapPingTarget.Status.Busy) {
                        cancelPing(targetIndex);
                    }
                }
            }
        }
    }

    /**
     * Passes the info dialog to CloseWindowAction.createCloseWindowAction. The value it returns is
     * not kept.
     */
    private void targetInfoWindowPostInit() {
        CloseWindowAction.createCloseWindowAction(this.targetInfoDialog);
    }

    /**
     * Fills and shows the info dialog for the selected row. With no selection, or a null target,
     * it does nothing.
     */
    private void showTargetInfo() {
            int selectedRow = targetsTable.getSelectedRow();
            if (selectedRow != -1) {
                SitemapPingTarget target = pingTargetsModel.getSitemapPingTarget(selectedRow);
                if (target != null ) {
                    String title = "Submit Sitemap to " + target.getLabel() + " Info";
                    targetInfoDialog.setTitle(title);

                    // When the target has no status message yet, a fixed word is derived from its
                    // status, for example "Not submitted" for Ready.
                    String status = target.getStatusMessage();
                    if (status == null || status.length() == 0) {
                        switch (target.getStatus()) {
                            case Ready: status = "Not submitted"; break;
                            case Failed: status = "Failed"; break;
                            case Busy: status = "Submitting"; break;
                            case Succeeded: status = "Submitted"; break;
                            default: status = "???"; break;
                        }
                    }
                    statusTextField.setText(status);
                    // Builds the URL from the current Location text. It can therefore differ from
                    // the URL an earlier ping used if the field has changed since.
                    String targetUri = target.getURL(locationTextField.getText());
                    
                    infoUrlTextField.setText(targetUri);
                    // Moves the caret to the start so a long URL shows its beginning rather than
                    // its end.
                    infoUrlTextField.setCaretPosition(0);
                    try {
                        browseAction.setUrl(URLFactory.getInstance().getSupportedURL(targetUri));
                    }
                    catch (MalformedURLException mue) {
                        logger.log(Level.WARNING, "Unrecognized URL " + targetUri, mue);
                    }

                    // Resizes the dialog to the new title and URL text, then centres it over this
                    // panel before showing it.
                    targetInfoDialog.pack();
                    targetInfoDialog.setLocationRelativeTo(this);

                    targetInfoDialog.setVisible(true);
                    
                    
                }
            }
        }
    /**
     * Wired to the Info button. The table's selection listener turns it on and off.
     */
    private GetInfoAction getInfoAction = new GetInfoAction();
    private class GetInfoAction extends BaseAction {

        /**
         * Sets the action's name, description and accelerator key (I).
         */
        private GetInfoAction() {
            super("Info");
            

            setDescription("View search engine info.");
            setAcceleratorKey(java.awt.event.KeyEvent.VK_I);

            // Starts disabled because no row is selected yet. The selection listener enables it
            // once a row is chosen.
            setEnabled(false);
        }

        

        public void actionPerformed(ActionEvent e) {
            showTargetInfo();
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel copyFilesLabel;
    /**
     * The separator under the "Copy Files" heading. jSeparator1 is the matching one beside the
     * "Submit" heading.
     */
    private javax.swing.JSeparator copyFilesSeparator;
    private javax.swing.JLabel filesLabel;
    private javax.swing.JList filesList;
    private javax.swing.JScrollPane filesScrollPane;
    private javax.swing.JLabel fromLabel;
    private javax.swing.JTextField fromTextField;
    private javax.swing.JLabel headerLabel;
    private javax.swing.JButton infoPingButton;
    private javax.swing.JTextField infoUrlTextField;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel locationLabel;
    private javax.swing.JTextField locationTextField;
    private javax.swing.JButton pingButton;
    private javax.swing.JLabel pingLabel;
    private javax.swing.JLabel promptLabel;
    private javax.swing.JTextField statusTextField;
    private javax.swing.JButton stopButton;
    private javax.swing.JDialog targetInfoDialog;
    private javax.swing.JScrollPane targetsScrollPane;
    private javax.swing.JTable targetsTable;
    private javax.swing.JLabel toLabel;
    private javax.swing.JTextField toTextField;
    // End of variables declaration//GEN-END:variables

}
