/*
 * Displays the progress of a link-checking run: a small grid of URL and diagnostic counts with
 * their change since the session start, a one-line status text, and a scrolling list of the URLs
 * currently being checked. A caller passes an updater to refresh, which fans out to helpers. These
 * read dates and counts from the updater and session totals from the WebLight given through
 * setWebLight, then write formatted text into the fields built by initComponents. Two buttons are
 * wired to window actions found by name through the enclosing window's WindowManager, and are
 * re-wired only when the action object found changes. The checking list is reconciled in place
 * rather than rebuilt on each refresh.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.WindowManager;
import com.bellelor.weblight.NortedorUpdater;
import com.nortedor.nortedor.StorageException;

import java.awt.Component;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.Date;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;

/**
 * Show status of updater and provide actions to launch resource
 * and problem exploration views.
 */
public
class CheckingStatusPanel
extends JPanel
{
    /**
     * Creates new form and initiates UI components.
     */
    public
    CheckingStatusPanel()
    {
        // Field initializers, including checkingListModel, have already run before this body, so
        // initComponents can hand that model to the list.
        initComponents();
    }

    // This method is called from within the constructor to
    // initialize the form.
    private javax.swing.JButton debugButton;
    /**
     * Components created and laid out by initComponents; the setters and refresh helpers
     * afterwards only change their text and enabled state.
     */
    private javax.swing.JTextField checkedTextField;
    private javax.swing.JLabel changeLabel;
    private javax.swing.JTextField statusTextField;
    private javax.swing.JButton exploreButton;
    private javax.swing.JTextField diagnosticCountChangeText;
    private javax.swing.JTextField urlCountText;
    private javax.swing.JPanel explorePanel;
    private javax.swing.JLabel currentLabel;
    private javax.swing.JTextField urlCountChangeText;
    private javax.swing.JTextField diagnosticCountText;
    private javax.swing.JList checkingList;
    /**
     * Builds two nested layouts. explorePanel uses a GroupLayout grid whose columns are buttons,
     * Change, Current and Checked, and whose rows are the header labels, the URLs row and the
     * Diagnostics row. The panel itself uses GridBagLayout to stack explorePanel, the status line
     * and the scrolling list, with only the list taking extra height.
     */
    private void initComponents()
    {
        explorePanel = new javax.swing.JPanel();
        javax.swing.JLabel checkedLabel = new javax.swing.JLabel();
        checkedTextField = new javax.swing.JTextField();
        exploreButton = new JButton();
        debugButton = new JButton();
        changeLabel = new javax.swing.JLabel();
        currentLabel = new javax.swing.JLabel();
        urlCountChangeText = new javax.swing.JTextField();
        diagnosticCountChangeText = new javax.swing.JTextField();
        urlCountText = new javax.swing.JTextField();
        diagnosticCountText = new javax.swing.JTextField();
        statusTextField = new javax.swing.JTextField();
        javax.swing.JScrollPane checkingScrollPane = new javax.swing.JScrollPane();
        checkingList = new JList();

        setLayout(new java.awt.GridBagLayout());

        // Both buttons get their first wiring here, before their icons, texts and enabled flags
        // are set further down, so those later lines decide how the buttons look right after
        // construction.
        refreshExploreButton();
        refreshDebugButton();

        checkedLabel.setText("Checked");

        checkedTextField.setColumns(5);
        checkedTextField.setEditable(false);
        checkedTextField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // Count fields start with placeholder text: the checked count shows 0 and the other four
        // show ? until the first refresh replaces them.
        checkedTextField.setText("0");
        checkedTextField.setBorder(null);
        checkedTextField.setMinimumSize(new java.awt.Dimension(60, 20));
        checkedTextField.setOpaque(false);

        exploreButton.setIcon(IconFactory.getResourceIcon("resources/Explore.gif"));
        exploreButton.setText("URLs");
        exploreButton.setToolTipText("Open Explore window to review resources and links");
        exploreButton.setBorder(null);
        exploreButton.setBorderPainted(false);
        exploreButton.setContentAreaFilled(false);
        exploreButton.setDefaultCapable(false);
        // Stays disabled until refreshExploreButton finds an Explore action and enables it.
        exploreButton.setEnabled(false);
        exploreButton.setHorizontalAlignment(SwingConstants.TRAILING);
        exploreButton.setHorizontalTextPosition(SwingConstants.LEADING);

        debugButton.setIcon(IconFactory.getResourceIcon("resources/FindBug.gif"));
        debugButton.setText("Diagnostics");
        debugButton.setToolTipText("Open Diagnostics window to review potential problems");
        debugButton.setBorder(null);
        debugButton.setBorderPainted(false);
        debugButton.setContentAreaFilled(false);
        debugButton.setDefaultCapable(false);
        // Stays disabled until refreshDebugButton finds a Diagnostics action and enables it.
        debugButton.setEnabled(false);
        debugButton.setHorizontalAlignment(SwingConstants.TRAILING);
        debugButton.setHorizontalTextPosition(SwingConstants.LEADING);

        changeLabel.setText("Change");

        currentLabel.setText("Current");

        urlCountChangeText.setColumns(8);
        urlCountChangeText.setEditable(false);
        urlCountChangeText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        urlCountChangeText.setText("?");
        urlCountChangeText.setToolTipText("");
        urlCountChangeText.setBorder(null);
        urlCountChangeText.setOpaque(false);

        diagnosticCountChangeText.setColumns(8);
        diagnosticCountChangeText.setEditable(false);
        diagnosticCountChangeText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        diagnosticCountChangeText.setText("?");
        diagnosticCountChangeText.setToolTipText("");
        diagnosticCountChangeText.setBorder(null);
        diagnosticCountChangeText.setOpaque(false);

        urlCountText.setColumns(8);
        urlCountText.setEditable(false);
        urlCountText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        urlCountText.setText("?");
        urlCountText.setToolTipText("");
        urlCountText.setBorder(null);
        urlCountText.setOpaque(false);

        diagnosticCountText.setColumns(8);
        diagnosticCountText.setEditable(false);
        diagnosticCountText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        diagnosticCountText.setText("?");
        diagnosticCountText.setToolTipText("");
        diagnosticCountText.setBorder(null);
        diagnosticCountText.setOpaque(false);

        org.jdesktop.layout.GroupLayout explorePanelLayout = new org.jdesktop.layout.GroupLayout(explorePanel);
        explorePanel.setLayout(explorePanelLayout);
        // Horizontal axis: four columns from left to right, holding the buttons, the change
        // values, the current values, then the checked label and field, with each column
        // right-aligned.
        explorePanelLayout.setHorizontalGroup(
            explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(explorePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, exploreButton)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, debugButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, diagnosticCountChangeText, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, urlCountChangeText, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, changeLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, diagnosticCountText, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, urlCountText, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, currentLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, checkedLabel)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, checkedTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Forces both change fields to the same width so the URL and diagnostic deltas line up.
        explorePanelLayout.linkSize(new Component[] {diagnosticCountChangeText, urlCountChangeText}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        // Vertical axis: a header row, then the URLs row that also carries the checked field, then
        // the Diagnostics row, which has no checked value.
        explorePanelLayout.setVerticalGroup(
            explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(explorePanelLayout.createSequentialGroup()
                .add(14, 14, 14)
                .add(explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(changeLabel)
                    .add(checkedLabel)
                    .add(currentLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, exploreButton)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, urlCountChangeText, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, urlCountText, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, checkedTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(explorePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, debugButton)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, diagnosticCountChangeText, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, diagnosticCountText, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the GridBag row, so explorePanel, the status field and the scroll pane
        // each sit on their own row.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        add(explorePanel, gridBagConstraints);

        statusTextField.setBackground(getBackground());
        statusTextField.setEditable(false);
        statusTextField.setText("Not Checked");
        statusTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        statusTextField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // weightx 1.0 together with horizontal fill lets the status line stretch across the panel
        // width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 12);
        add(statusTextField, gridBagConstraints);

        checkingScrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        checkingScrollPane.setToolTipText("URLs being checked");
        checkingScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        checkingScrollPane.setOpaque(false);
        // The list shares checkingListModel with setChecking, which edits that model in place.
        checkingList.setModel(checkingListModel);
        checkingScrollPane.setViewportView(checkingList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        // Only the scroll pane has weighty, so it takes all of the extra vertical space.
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 12, 12);
        add(checkingScrollPane, gridBagConstraints);
    }

    public
    void setStatus(String status)
    {
        statusTextField.setText(status);
    }

    /**
     * Format count, no leading spaces.
     */
    protected
    String formatCount(long count)
    {
        // Zero and negative counts show as an empty string, and that includes the
        // Integer.MIN_VALUE marker used when no count is available. A positive count uses the
        // default locale's grouping, so 12345 may show as 12,345.
        if(count > 0L)
        {
            NumberFormat f = NumberFormat.getNumberInstance();
            return(f.format(count));
        }
        else
        {
            return("");
        }
    }

    public
    void setCheckedCount(long count)
    {
        checkedTextField.setText(formatCount(count));
    }

    public
    void setProblemsCount(long count)
    {
        diagnosticCountText.setText(formatCount(count));
    }

    public
    void refresh(NortedorUpdater updater)
    {
        // A null updater blanks the status, the checked count and the checking list; the URL and
        // diagnostic count fields keep whatever text they already had.
        if(updater == null)
        {
            setStatus("");
            setCheckedCount(0L);
            setChecking(new URL[0]);
        }
        else
        {
            // Button wiring is checked again on every non-null refresh, so an action that becomes
            // available later is picked up at that point.
            refreshExploreButton();
            refreshDebugButton();
            refreshStatus(updater);
            refreshCheckedCount(updater);
            refreshProblemsCount(updater);
            refreshChecking(updater);
        }
    }

        // -------------------
        //  Explore & Debug
        // -------------------

        private Action exploreAction = null;
        /**
         * Class-wide logger used for button wiring, list reconciliation and URL count failures.
         */
        private static Log LOG = Factory.getJCLog(CheckingStatusPanel.class);

    private
    void refreshExploreButton()
    {
        // Actions are compared by identity. When the same object comes back nothing is touched, so
        // a single listener stays attached instead of being added again on each refresh.
        Action action = findExplorerAction();
        if(action != exploreAction)
        {
            if(exploreAction != null)
            {
                // The previous action is detached first, so a click never fires both the old and
                // the new action.
                exploreButton.removeActionListener(exploreAction);
                LOG.debug("refreshExploreButton removedActionListener "
                    + exploreAction);
            }
            if(action != null)
            {
                try
                {
                    // Icon and name are taken from the action, and a missing value is null and
                    // clears that property. If a value has the wrong type the cast throws and the
                    // catch leaves the remaining property as it was, so the icon may change while
                    // the text does not.
                    exploreButton.setIcon((Icon) action.getValue(Action.SMALL_ICON));
                    exploreButton.setText((String) action.getValue(Action.NAME));
                }
                    catch(ClassCastException cce)
                    {
                    }
                exploreButton.addActionListener(action);
                LOG.debug("refreshExploreButton addActionListener "
                    + action);
                exploreButton.setEnabled(true);
            }
            else
            {
                exploreButton.setEnabled(false);
            }
        }
        // Recorded whether or not it changed, so the next refresh compares against the current
        // action.
        exploreAction = action;
    }

    private Action debugAction = null;

    private
    void refreshDebugButton()
    {
        // Same rewiring as refreshExploreButton, here for the Diagnostics action. debugAction is
        // assigned only inside the change branch, which has the same effect, since it would be
        // unchanged otherwise.
        Action action = findDebugAction();
        if(action != debugAction)
        {
            if(debugAction != null)
            {
                debugButton.removeActionListener(debugAction);
            }
            if(action != null)
            {
                try
                {
                    debugButton.setIcon((Icon) action.getValue(Action.SMALL_ICON));
                    debugButton.setText((String) action.getValue(Action.NAME));
                }
                    catch(ClassCastException cce)
                    {
                    }
                debugButton.addActionListener(action);
                debugButton.setEnabled(true);
            }
            else
            {
                debugButton.setEnabled(false);
            }
            debugAction = action;
        }
    }

    /**
     * Locate Explorer window for this component. Expect
     * encapsulating Frame to have a WindowManager with an
     * Action named "Explore".
     *@return Explore Window Action or null if cannot locate one.
     */
    private
    Action findExplorerAction()
    {
        return(findWindowActionByName("Explore"));
    }

    /**
     * Locate Diagnostic Explorer window for this component. Expect
     * encapsulating Frame to have a WindowManager with an
     * Action named "Diagnostics".
     *@return Diagnostic Explore Window Action or null if cannot locate one.
     */
    private
    Action findDebugAction()
    {
        return(findWindowActionByName("Diagnostics"));
    }

    /**
     * Locate Action enabling window for this component. Expect
     * encapsulating Frame to have a WindowManager with an
     * Action with given name.
     *@param name Window Action name
     *@return Window Action or null if cannot locate one.
     */
    private
    Action findWindowActionByName(String name)
    {
        if(name == null)
        {
            return(null);
        }
        // The WindowManager is looked up from this component; when none is found the result stays
        // null and the callers disable their buttons.
        WindowManager wm = WindowManager.getWindowManager(this);
        Action returns = null;
        if(wm != null)
        {
            returns = wm.getMainWindowActionByName(name);
        }
        return(returns);
    }

    protected
    void refreshStatus(NortedorUpdater updater)
    {
        // Three states: no start date means Not Checked; a finish date gives Cancelled or Finished
        // followed by that date; otherwise the text is Checking started followed by the start
        // date.
        Date startDate = updater.getStartedDate();
        if(startDate == null)
        {
            setStatus("Not Checked");
        }
        else
        {
            Date finishedDate = updater.getFinishedDate();
            if(finishedDate != null)
            {
                StringBuffer finishedCheckingDate = new StringBuffer();
                if(updater.isCancelled())
                {
                    finishedCheckingDate.append("Cancelled ");
                }
                else
                {
                    finishedCheckingDate.append("Finished ");
                }
                // format appends to the buffer after the prefix, giving for example Finished
                // followed by the locale's date and time. The shared dateFieldPosition only
                // receives the position of the seconds field and does not change the output.
                DateFormat.getDateTimeInstance().format(
                        finishedDate, finishedCheckingDate,
                        dateFieldPosition
                );
                setStatus(finishedCheckingDate.toString());
            }
            else
            {
                StringBuffer checkingStarted = new StringBuffer();
                checkingStarted.append("Checking started ");
                DateFormat.getDateTimeInstance().format(
                        startDate, checkingStarted,
                        dateFieldPosition
                );
                setStatus(checkingStarted.toString());
            }
        }
    }

    /**
     * Field position for Date formatting.
     */
    private
    FieldPosition dateFieldPosition
        = new java.text.FieldPosition(DateFormat.SECOND_FIELD);

    protected
    void refreshChecking(NortedorUpdater updater)
    {
        URL[] checkingUrls = updater.getCheckingUrls();
        setChecking(checkingUrls);
    }

    protected
    void refreshCheckedCount(NortedorUpdater updater)
    {
        // Without a WebLight both counts are set to Integer.MIN_VALUE, which setChange shows as
        // N/A and formatCount shows as blank.
        WebLight wl = getWebLight();
        long origCount;
        long count;
        if(wl != null)
        {
            origCount = wl.getUrlCountSessionStart();
            try
            {
                count = wl.getURLCount();
            }
                catch(StorageException sex)
                {
                    LOG.fatal("Cannot count URLs", sex);
                    // On a storage failure the pair MAX_VALUE and MIN_VALUE is used. The negative
                    // current count alone is enough for setChange to show N/A and for the current
                    // field to go blank.
                    origCount = Integer.MAX_VALUE;
                    count = Integer.MIN_VALUE;
                }
        }
        else
        {
            origCount = Integer.MIN_VALUE;
            count = Integer.MIN_VALUE;
        }
        setChange(urlCountChangeText, origCount, count);
        urlCountText.setText(formatCount(count));
        // The checked count comes from the updater, not from the WebLight, so it is filled in even
        // when no WebLight is set.
        setCheckedCount(updater.getCheckedCount());
    }

    protected
    void refreshProblemsCount(NortedorUpdater updater)
    {
        WebLight wl = getWebLight();
        long origCount;
        long count;
        if(wl != null)
        {
            // Session-start and current diagnostic totals feed the Change and Current cells of the
            // Diagnostics row.
            origCount = wl.getDiagnosticCountSessionStart();
            count = wl.getDiagnosticCount();
        }
        else
        {
            origCount = Integer.MIN_VALUE;
            count = Integer.MIN_VALUE;
        }
        setChange(diagnosticCountChangeText, origCount, count);
        setProblemsCount(count);
    }

        // ---------------
        //  Checking List
        // ---------------

        private DefaultListModel checkingListModel = new DefaultListModel();
        /**
         * Source of the session-start and current URL and diagnostic totals; while it is null the
         * count cells show N/A and blank.
         */
        private WebLight webLight;

        public
        void setChecking(URL[] urls)
        {
            // A null array is treated as empty, which clears the whole list.
            if(urls == null)
            {
                urls = new URL[0];
            }
            debug ("setChecking(" + urls.length + " urls");
            // Bit i marks model index i as still being checked. New URLs are appended at the end,
            // so the indexes recorded for earlier elements stay valid throughout this loop.
            BitSet retained = new BitSet();
            for(int l = 0; l < urls.length; l++)
            {
                URL url = urls[l];
                int i = checkingListModel.indexOf(url);
                if(i < 0)
                {
                    debug("adding " + url);
                    checkingListModel.addElement(url);
                    i = checkingListModel.indexOf(url);
                }
                retained.set(i);
            }
            Object[] e = checkingListModel.toArray();
            // Removal walks the snapshot from the end and removes by value. Example: model [a, b,
            // c] with urls [c, d] appends d at index 3, sets bits 2 and 3, then removes b and a,
            // leaving [c, d] with c kept in place.
            for(int l = e.length - 1; l >= 0; l--)
            {
                if(! retained.get(l))
                {
                    debug("removing " + e[l]);
                    checkingListModel.removeElement(e[l]);
                }
            }
            // The sizes differ when urls holds duplicates, since each duplicate maps to the same
            // list entry; the mismatch is only logged.
            if(urls.length != checkingListModel.getSize())
            {
                debug("setChecking failed");
            }
        }

    protected
    void debug(String message)
    {
        // The guard skips the logger call when debug output is off, though callers still build the
        // message string first.
        if(LOG.isDebugEnabled())
        {
            LOG.debug(message);
        }
    }

	public
	WebLight getWebLight ()
	{
		return (webLight);
	}

	public
	void setWebLight (WebLight weblight)
	{
		this.webLight = weblight;
	}

        // -------
        //  Misc
        // -------

        private
        void setChange(JTextField text, long c1, long c2)
        {
            String s;
            // Both counts must be non-negative, so either MIN_VALUE marker gives N/A; a difference
            // of zero shows blank.
            if( c1 >= 0 && c2 >= 0 )
            {
                long c = c2 - c1;
                if( c != 0 )
                {
                    // The pattern puts + before positive values. The negative subpattern only
                    // supplies the - prefix and reuses the grouping, so going from 100 to 1250
                    // shows +1,150 and from 1250 to 100 shows -1,150.
                    DecimalFormat f  = new DecimalFormat("+#,###;-#");
                    s = f.format(c);
                }
                else
                {
                    s="";
                }
            }
            else
            {
                s="N/A";
            }
            text.setText(s);
        }
} // CheckingStatusPanel
