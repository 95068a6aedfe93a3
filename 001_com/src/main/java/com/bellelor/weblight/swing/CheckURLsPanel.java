/*
 * Builds a tabbed panel for setting up and running a URL check: tabs for starting URLs, rules,
 * headers and status sit above Clear, Clear + Start, Start and Stop buttons. Start loads the
 * non-null starting URLs into the updater held by the WebLight object, starts the update and
 * switches to the status tab, retrying through a dialog when the license limit is exceeded. While
 * an update runs, a repeating Swing timer calls refreshFromUpdater to refresh the status tab and
 * button states; once it stops, the timer is dropped and a completion dialog may appear. Tab
 * switches are posted as undoable edits, and the copy/paste proxies follow the selected tab.
 * setWebLight must be called first, or Start only shows an error dialog.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.ActionProxy;
import com.bellelor.swing.UpdateActionProxyMapFocusListener;
import com.bellelor.swing.WindowManager;
import com.bellelor.swing.action.CloseWindowAction;
import com.bellelor.weblight.swing.preferences.WebLightPreferences;
import com.bellelor.weblight.swing.rules.RulesPanel;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.StorageException;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.apache.commons.logging.Log;

/**
 * The URL Checker Panel.
 */
public class CheckURLsPanel extends JPanel implements WebLightComponent {
    /**
     * Shared logger, used at debug level when the license dialog's parent frame can't be found and
     * at warn level when counts or main-window actions can't be read.
     */
    private static Log LOG = Factory.getJCLog(CheckURLsPanel.class);
    /**
     * Order matters: the proxies are named before they enter the action map, the focus listener is
     * built over that map, and the tabs must exist before the selected tab's actions are
     * installed. The first trackSelectedIndex call only records index 0, because selectedIndex
     * still holds -1.
     */
    public CheckURLsPanel() {
        copyAction.putValue(Action.NAME, "Copy");
        copyAction.putValue(Action.SHORT_DESCRIPTION, "Copy");
        pasteAction = new ActionProxy();
        pasteAction.putValue(Action.NAME, "Paste");
        pasteAction.putValue(Action.SHORT_DESCRIPTION, "Paste");
        initActionMap();
        // Must exist before initComponents, which registers this same listener on the starting
        // URLs panel.
        installActionsFocusListener = new UpdateActionProxyMapFocusListener(getActionMap());

        initComponents();
        installSelectedTabActions();
        trackSelectedIndex();
    }
    /**
     * Registers the copy and paste proxies under the key names Swing text components use for
     * clipboard actions, so bindings that look up those keys reach the proxies. The null check
     * builds a map if none is returned.
     */
    private void initActionMap() {
        ActionMap map = getActionMap();
        if (map == null) {
            map = new ActionMap();
            setActionMap(map);
        }
        map.put( COPY_ACTION_NAME, copyAction);
        map.put( PASTE_ACTION_NAME, pasteAction);
    }
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // clearDataAction is created first because the Clear button later takes its action from
        // it.
        clearDataAction = new ClearDataAction();
        tabbedPane = new JTabbedPane();
        startingURLsPanel1 = new StartingURLsPanel();
        Help.setHelpIDString(startingURLsPanel1, "check.startingUrls");
        rulesPanel1 = new RulesPanel();
        headersPanel1 = new HeadersPanel();
        Help.setHelpIDString(headersPanel1, "check.headers");
        checkingStatusPanel = new CheckingStatusPanel();
        Help.setHelpIDString(checkingStatusPanel, "check.checkStatus");
        controlPanel = new JPanel();
        clearButton = new JButton();
        clearStartButton = new JButton();
        startButton = new JButton();
        stopButton = new JButton();

        setLayout(new GridBagLayout());

        setPreferredSize(new Dimension(700, 500));
        // Gaining focus on the tab strip reinstalls the selected tab's actions into the copy/paste
        // proxies.
        tabbedPane.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                tabbedPaneFocusGained(evt);
            }
        });

        // Each selection change both repoints the proxies and posts a tab undo edit when the index
        // really changed.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                updateTabFocus(evt);
                trackSelectedIndex(evt);
            }
        });

        startingURLsPanel1.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        startingURLsPanel1.addFocusListener(installActionsFocusListener);
        startingURLsPanel1.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent evt) {
                startingURLsPanel1UndoableEditHappened(evt);
            }
        });

        // Tabs are added in a fixed order, so indices are Starting URLs 0, Rules 1, Headers 2 and
        // Status 3; SelectTabUndoableEdit stores these indices.
        tabbedPane.addTab("Starting URLs", null, startingURLsPanel1, "Select Starting URL's");

        rulesPanel1.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        tabbedPane.addTab("URL Checking Rules", null, rulesPanel1, "Configure how URLs should be tested");
        headersPanel1.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        tabbedPane.addTab("Headers", null, headersPanel1, "Set headers sent with requests");
        checkingStatusPanel.setFont(new Font("Dialog", 0, 11));
        checkingStatusPanel.setMinimumSize(new Dimension(51, 58));
        tabbedPane.addTab("Status", null, checkingStatusPanel, "Current Checking Status");

        // The tabbed pane fills the first row and takes all spare space, leaving the control panel
        // its preferred size in the next row, anchored bottom right.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        add(tabbedPane, gridBagConstraints1);

        controlPanel.setLayout(new GridBagLayout());

        clearButton.setAction(clearDataAction);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = new Insets(12, 12, 12, 0);
        controlPanel.add(clearButton, gridBagConstraints1);

        clearStartButton.setText("Clear + Start");
        clearStartButton.setToolTipText("Clear Collected Data then Check");
        clearStartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearStartButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = new Insets(12, 12, 12, 0);
        controlPanel.add(clearStartButton, gridBagConstraints1);

        startButton.setText("Start");
        startButton.setToolTipText("Start Checking Selected URL(s)");
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = new Insets(12, 12, 12, 0);
        controlPanel.add(startButton, gridBagConstraints1);

        stopButton.setText("Stop");
        stopButton.setToolTipText("Stop checking URL(s)");
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stopButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        // The smaller left inset of 6, against 12 elsewhere, sets Stop closer to Start.
        gridBagConstraints1.insets = new Insets(12, 6, 12, 12);
        controlPanel.add(stopButton, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = GridBagConstraints.SOUTHEAST;
        add(controlPanel, gridBagConstraints1);

    }//GEN-END:initComponents

    /**
     * Runs the same clear action as the Clear button, then the full Start logic with the same
     * event, so every Start check and dialog still applies.
     */
    private void clearStartButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_clearStartButtonActionPerformed
        clearDataAction.actionPerformed(evt);
        startButtonActionPerformed(evt);
    }//GEN-LAST:event_clearStartButtonActionPerformed

    /**
     * While an update runs, Stop is disabled at once and stopUpdate runs on a new thread so the
     * event thread isn't blocked while the update winds down; a later timer refresh sees
     * isUpdating turn false and resets the buttons. With no update running it only resyncs the
     * buttons.
     */
    private void stopButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_stopButtonActionPerformed
        if(webLight!=null && webLight.isUpdating()) {
            if(webLight!=null) {
                stopButton.setEnabled(false);
                final WebLight wl = webLight;
                Thread thread = new Thread(new Runnable(){
                    public void run() {
                        wl.stopUpdate();
                    }
                });
                thread.start();
            }
        } else {
            refreshFromUpdater();
        }

    }//GEN-LAST:event_stopButtonActionPerformed

    /**
     * Returns null while no WebLight has been set, which callers such as isUpdateCancelled treat
     * as cancelled.
     */
    protected SwingNortedorUpdater getUpdater() {
        if(webLight != null) {
            return webLight.getUpdater();
        } else {
            return null;
        }
    }

    /**
     * Refuses to run with no WebLight or with an update already running; otherwise queues the
     * starting URLs and loops on startUpdate until it succeeds or the user gives up.
     */
    private void startButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_startButtonActionPerformed
        if(webLight == null) {
            JOptionPane.showMessageDialog(this, "Please Report this Problem",
                                          "Software Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if(webLight.isUpdating() ) {
            refreshFromUpdater();
            JOptionPane.showMessageDialog(this,
                                          "If you want to start a new update,\n"+
                                          "stop the update in progress first.",
                                          "Update in progress",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        SwingNortedorUpdater updater = getUpdater();

        boolean isOk = false;

        // A null array does nothing and shows no message; null entries are skipped. For example
        // [null, u1] queues only u1 and sets isOk, while [null] shows the no-URLs dialog.
        URL[] urls = startingURLsPanel1.getStartingURLs();
        if(urls!=null) {
            for(int urlsIndex = 0; urlsIndex < urls.length; urlsIndex++) {
                URL url = urls[urlsIndex];
                if(url != null) {
                    isOk=true;
                    updater.add(url);
                }
            }

            if(isOk) {
                // Stamped once, after every URL is queued and before the first start attempt, so
                // each retry in the loop below reuses the same time.
                updater.setMinRequested(System.currentTimeMillis());

                boolean isDone = false;
                // Loop outcomes: success ends it; Cancel ends it; Clear leaves isDone false, so
                // the start is retried on the cleared data; License retries only if the license is
                // valid after the dialog closes.
                while(!isDone) {
                    try {
                        webLight.startUpdate();
                        refreshFromUpdater();
                        // switch to status tab
                        tabbedPane.setSelectedComponent(checkingStatusPanel);
                        isDone = true;
                    } catch(LicenseLimitExceededException llee) {
                        String[] message = {
                                                      "The number of URLs that you currently have checked exceeds your licensed limit.",
                                                      "\nSelect an option:",
                                                      " License - to view your license, install a license, or check your licensing options.",
                                                      " Clear - to clear the data that WebLight has collected and allow you to check up to "+Metadata.getLicenseLimit()+" URLs",
                                                      " Cancel - to cancel your request allowing you to view the currently collected data"};
                        String[] options = {
                                                       "License",
                                                       "Clear",
                                                       "Cancel"
                                           };
                        int opt = JOptionPane.showOptionDialog(
                                      this,
                                      message,
                                      "License Limit Exceeded",
                                      JOptionPane.OK_CANCEL_OPTION,
                                      JOptionPane.ERROR_MESSAGE,
                                      null,
                                      options,
                                      options[0]);
                        switch(opt) {
                        case 0: // License
                            Frame parent = null;
                            try {
                                // The window ancestor may not be a Frame, for example a dialog;
                                // the failed cast is caught and the license dialog then opens with
                                // a null parent.
                                parent = (Frame)SwingUtilities.getWindowAncestor(this);
                            }catch(Exception ignored){
                                LOG.debug("license dialog parent not found", ignored);
                            }
                            LicenseDialog dialog = new LicenseDialog(parent, true);
                            dialog.setWebLight(webLight);
                            dialog.setLocationRelativeTo(this);
                            dialog.setVisible(true);
                            // Inverted on purpose: a now-valid license leaves isDone false so the
                            // loop tries startUpdate again, while a still-invalid one ends the
                            // loop.
                            isDone = !Metadata.isLicenseValid();
                            break;
                        case 1: // Clear
                            clearDataAction.actionPerformed(evt);
                            break;
                        case 2: // Cancel
                            isDone = true;
                            break;
                        }
                    }
                }
            } else {
                JOptionPane.showMessageDialog(this,
                                              "No Starting URL(s) are currently selected\n"+
                                              "Select Starting URL(s) then try agin",
                                              "No Starting URL(s)", JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_startButtonActionPerformed

    private void trackSelectedIndex(ChangeEvent evt) {
        trackSelectedIndex();
    }

    private void startingURLsPanel1UndoableEditHappened(UndoableEditEvent evt) {//GEN-FIRST:event_startingURLsPanel1UndoableEditHappened
    }//GEN-LAST:event_startingURLsPanel1UndoableEditHappened

    private void tabbedPaneFocusGained(FocusEvent evt) {//GEN-FIRST:event_tabbedPaneFocusGained
        installSelectedTabActions();
    }//GEN-LAST:event_tabbedPaneFocusGained

    private void updateTabFocus(ChangeEvent evt) {//GEN-FIRST:event_updateTabFocus
        installSelectedTabActions();
    }//GEN-LAST:event_updateTabFocus
    /**
     * A selected tab that is not a JComponent throws ClassCastException, which is caught and
     * clears the proxies by passing null.
     */
    public void installSelectedTabActions() {
        try {
            JComponent comp = (JComponent)tabbedPane.getSelectedComponent();
            installActionsFocusListener.updateProxies(comp.getActionMap());
        }catch(ClassCastException cce) {
            installActionsFocusListener.updateProxies(null);
        }
    }
    /**
     * One listener hears text edits from the starting URLs and headers panels and tab switches
     * from undoSupport, so an undo history can cover all three.
     */
    public synchronized void addUndoableEditListener(UndoableEditListener listener) {
        startingURLsPanel1.addUndoableEditListener(listener);
        headersPanel1.addUndoableEditListener(listener);
        undoSupport.addUndoableEditListener(listener);
    }
    public synchronized void removeUndoableEditListener(UndoableEditListener listener) {
        startingURLsPanel1.removeUndoableEditListener(listener);
        headersPanel1.removeUndoableEditListener(listener);
        undoSupport.removeUndoableEditListener(listener);
    }
    /**
     * Posts tab-switch edits with this panel as their source.
     */
    private transient UndoableEditSupport undoSupport = new UndoableEditSupport(this);
    /**
     * -1 means no selection has been recorded yet, so the first tracking call records without
     * posting an edit.
     */
    private int selectedIndex = -1;
    /**
     * Posts an edit only when a previous index is known and differs: moving from tab 0 to tab 3
     * posts (0, 3), while reselecting 3 posts nothing. Undo and redo set selectedIndex before
     * changing the tab, so the change event they fire finds equal indices and posts no new edit.
     */
    private void trackSelectedIndex() {
        int newIndex = tabbedPane.getSelectedIndex();
        if((selectedIndex != -1) && (selectedIndex != newIndex)) {
            undoSupport.postEdit(new SelectTabUndoableEdit(selectedIndex, newIndex));
        }
        selectedIndex = newIndex;
    }
    /**
     * Not significant, so an undo manager undoes tab switches on the way back to the previous
     * significant edit rather than as steps of their own.
     */
    public class SelectTabUndoableEdit extends AbstractUndoableEdit {
        public SelectTabUndoableEdit(int oldIndex, int newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }
        public String getPresentationName() {
            return "Select Tab";
        }
        public boolean isSignificant() {
            return false;
        }
        public String toString() {
            return super.toString()+" oldIndex="+getOldIndex()+" newIndex="+getNewIndex();
        }
        /**
         * Takes over an earlier edit that ends where this one begins: earlier (0, 1) and this (1,
         * 3) become this (0, 3), and the earlier edit is killed so it can't be undone on its own.
         */
        public boolean replaceEdit(UndoableEdit undoableEdit) {
            boolean returns = false;
            if(undoableEdit instanceof SelectTabUndoableEdit) {
                SelectTabUndoableEdit selectEdit = (SelectTabUndoableEdit)undoableEdit;
                if(getOldIndex() == selectEdit.getNewIndex()) {
                    oldIndex = selectEdit.getOldIndex();
                    returns = true;
                }
            }
            if(returns) {
                undoableEdit.die();
            }
            return returns;
        }
        /**
         * Absorbs a following edit that starts where this one ends: this (0, 1) plus next (1, 3)
         * becomes (0, 3); returning true tells the caller not to store the next edit, which is
         * killed.
         */
        public boolean addEdit(UndoableEdit undoableEdit) {
            boolean returns = false;
            if(undoableEdit instanceof SelectTabUndoableEdit) {
                SelectTabUndoableEdit selectEdit = (SelectTabUndoableEdit)undoableEdit;
                if(getNewIndex() == selectEdit.getOldIndex()) {
                    newIndex = selectEdit.getNewIndex();
                    returns = true;
                }
            }
            if(returns) {
                undoableEdit.die();
            }
            return returns;
        }
        public void die() {
            super.die();
        }
        /**
         * super.undo throws CannotUndoException when undo isn't allowed, so the tab only changes
         * after that check; setting selectedIndex first stops the change listener posting a fresh
         * edit.
         */
        public void undo() throws CannotUndoException {
            super.undo();
            selectedIndex = oldIndex;
            tabbedPane.setSelectedIndex(oldIndex);
        }
        public void redo() throws CannotRedoException {
            super.redo();
            selectedIndex = newIndex;
            tabbedPane.setSelectedIndex(newIndex);
        }
        private int oldIndex = 0;
        public int getOldIndex() {
            return oldIndex;
        }
        private int newIndex = 0;
        public int getNewIndex() {
            return newIndex;
        }
    }
    /**
     * A disabled Start button means the panel last showed an update running, so this fires only on
     * the change from running to stopped; refreshFromUpdater re-enables Start right after, so
     * later ticks don't notify again.
     */
    protected void completeUpdate() {
        if(!startButton.isEnabled()) {
            notifyWhenComplete();
        }
    }
    protected boolean isUpdateCancelled() {
        SwingNortedorUpdater updater = getUpdater();
        return (updater==null) || updater.isCancelled();
    }
    /**
     * Shows a non-modal dialog only when an updater exists, the update wasn't cancelled, and
     * either the license limit was exceeded or the notify-on-complete preference is on.
     */
    protected void notifyWhenComplete() {
        SwingNortedorUpdater updater = getUpdater();
        if((webLight != null) &&
                (updater != null) &&
                (!isUpdateCancelled()) &&
                (updater.isLicenseLimitExceeded() || (WebLightPreferences.isNotifyOnComplete()))) {
            final JDialog completeDialog = new JDialog();
            CloseWindowAction.createCloseWindowAction( completeDialog).setWindow(completeDialog);
            completeDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            CheckCompletePanel completePanel = new CheckCompletePanel();
            completePanel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    completeDialog.dispose();
                }
            });
            completePanel.setBuyAction(webLight.getBuyLicenseAction());
            completePanel.setDiagnosticsAction(getMainWindowActionByName("Diagnostics"));
            completePanel.setExploreAction(getMainWindowActionByName("Explore"));
            completePanel.setExportAction(getMainWindowActionByName("Sitemap"));
            // The license section stays only when the limit was exceeded; the diagnostics section
            // stays only when the count is above zero.
            if(!updater.isLicenseLimitExceeded()) {
                completePanel.hideLicense();
            }
            // If an earlier count read throws StorageException, the later setters in this block
            // are skipped and the dialog shows without them.
            try {
                completePanel.setURLCountSessionStart(webLight.getUrlCountSessionStart());
                completePanel.setURLCount(webLight.getURLCount());
                completePanel.setDiagnosticCountSessionStart(webLight.getDiagnosticCountSessionStart());
            }catch(StorageException ex) {
                LOG.warn("Error getting URL Count", ex);
            }
            int errorCount = updater.getDiagnosticCount();
            if(errorCount > 0) {
                completePanel.setDiagnosticCount(errorCount);
            }else{
                completePanel.hideDiagnostics();
            }
            completeDialog.add(completePanel);

            completeDialog.pack();

            // A null reference component centers the dialog on the screen.
            completeDialog.setLocationRelativeTo(null);
            completeDialog.setTitle("WebLight - Check Complete");
            completeDialog.setModal(false);
            completeDialog.setVisible(true);
        }
    }
    /**
     * Any Throwable, including a missing window manager, is logged and yields null, so the
     * completion panel gets a null action for that name.
     */
    private Action getMainWindowActionByName(String name) {
        try {
            WindowManager wm = getWindowManager();
            return wm.getMainWindowActionByName(name);
        } catch(Throwable thrown) {
            LOG.warn("Cannot find window action("+name+")", thrown);
            return null;
        }
    }
    private WindowManager getWindowManager() {
        return WindowManager.getWindowManager(this);
    }
    /**
     * Three states: running disables Start, Clear + Start and Clear, leaves Stop on unless
     * cancellation was requested, and keeps the timer going; stopped halts the timer and
     * re-enables the buttons; no WebLight disables Start, Clear + Start and Stop, leaving Clear as
     * it was.
     */
    protected void refreshFromUpdater() {
        SwingNortedorUpdater updater = getUpdater();
        if(webLight != null) {
            if(webLight.isUpdating()) {
                startButton.setEnabled(false);
                clearStartButton.setEnabled(false);
                stopButton.setEnabled(!webLight.isUpdateCancelled());
                clearButton.setEnabled(false);
                checkingStatusPanel.refresh(updater);
                startRefreshTimer();
            } else {
                // The timer is stopped and completeUpdate checked before Start is re-enabled;
                // re-enabling first would stop the completion dialog appearing.
                stopRefreshTimer();
                completeUpdate();
                checkingStatusPanel.refresh(updater);
                startButton.setEnabled(true);
                clearStartButton.setEnabled(true);
                stopButton.setEnabled(false);
                clearButton.setEnabled(true);
            }
        } else {
            startButton.setEnabled(false);
            clearStartButton.setEnabled(false);
            stopButton.setEnabled(false);
            checkingStatusPanel.refresh(updater);
            stopRefreshTimer();
        }
    }
    public static final int TIMEOUT_MIN = 1;
    public static final int TIMEOUT_MAX = 600;
    /**
     * Called on every refresh while running; the timer is built once with a 20 ms first tick and
     * 200 ms repeats, and the isRunning check keeps repeat calls from restarting it.
     */
    protected void startRefreshTimer() {
        if(refreshTimer == null) {
            refreshTimer = new Timer(refreshDelay, refreshAction);
            refreshTimer.setRepeats(true);
            refreshTimer.setInitialDelay(initialRefreshDelay);
        }
        if(!refreshTimer.isRunning()) {
            refreshTimer.start();
        }
    }
    /**
     * Drops the timer entirely so the next start builds a fresh one with the current delays.
     */
    protected void stopRefreshTimer() {
        if(refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer.removeActionListener(refreshAction);
            refreshTimer = null;
        }
    }
    private transient Timer refreshTimer;
    /**
     * Milliseconds between status refreshes while an update runs.
     */
    private int refreshDelay = 200;
    /**
     * Milliseconds before the first refresh after the timer starts.
     */
    private int initialRefreshDelay = 20;
    private RefreshStatusActionListener refreshAction = new RefreshStatusActionListener();
    /**
     * Each timer tick re-reads the updater, which stops the timer once the update has finished.
     */
    public class RefreshStatusActionListener implements ActionListener {
        public void actionPerformed(ActionEvent actionEvent) {
            refreshFromUpdater();
        }
    }
    public static final String COPY_ACTION_NAME = "copy-to-clipboard";
    public static final String PASTE_ACTION_NAME = "paste-from-clipboard";
    /**
     * Proxies whose targets are swapped to the selected tab's own actions through
     * installActionsFocusListener.
     */
    private ActionProxy copyAction = new ActionProxy();
    private transient ActionProxy pasteAction;
    private transient UpdateActionProxyMapFocusListener installActionsFocusListener;
    /**
     * Passes this panel as the component for the shared exception handler's warning.
     */
    protected void warn(String text, Exception exception) {
        SystemExceptionHandler.getInstance().warn(this, text, exception);
    }
    /**
     * Hands the same WebLight to the clear action and every tab, then refreshes so buttons and the
     * timer match its state; if an update is already running, the timer starts here.
     */
    public void setWebLight(WebLight webLight) {
        this.webLight = webLight;
        clearDataAction.setWebLight(webLight);
        startingURLsPanel1.setWebLight(webLight);
        headersPanel1.setWebLight(webLight);
        rulesPanel1.setWeblight(webLight);
        checkingStatusPanel.setWebLight(webLight);
        refreshFromUpdater();
    }
    /**
     * Null until setWebLight; Start reports an error while it is null.
     */
    private transient WebLight webLight;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private CheckingStatusPanel checkingStatusPanel;
    private JButton clearButton;
    private ClearDataAction clearDataAction;
    private JButton clearStartButton;
    private JPanel controlPanel;
    private HeadersPanel headersPanel1;
    private RulesPanel rulesPanel1;
    private JButton startButton;
    private StartingURLsPanel startingURLsPanel1;
    private JButton stopButton;
    private JTabbedPane tabbedPane;
    // End of variables declaration//GEN-END:variables
}
