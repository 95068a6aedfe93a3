/*
 * Lays out four numeric spinners (total and per-host connection limits, connection attempts, and a
 * timeout in seconds) and keeps each in two-way sync with a matching WebLightPreferences value.
 * Each spinner is paired with a SpinnerPreferenceAdapter whose anonymous subclass supplies the
 * getter and setter for one preference. The adapters listen only between addNotify and
 * removeNotify, so the panel follows preference changes while it is displayable and drops its
 * listeners once removed. A user edit flows from the spinner through stateChanged to the
 * preference setter. An outside change flows from the preference event, via the event dispatch
 * thread, to the spinner. Equality checks on both paths keep them from feeding each other
 * endlessly.
 */
package com.bellelor.weblight.swing.preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PerformancePanel extends JPanel {

    private static final Logger logger = Logger.getLogger(PerformancePanel.class.getName());

    private static final int ATTEMPTS_MAX = 99;
    private static final int ATTEMPTS_MIN = 1;
    
    /**
     * These bounds match the literal range given to the timeout spinner model below; changing one
     * does not change the other.
     */
    public static final int TIMEOUT_MIN = 1;
    public static final int TIMEOUT_MAX = 600;
    
    /**
     * Components must exist before initAdapters runs, since each adapter keeps a reference to its
     * spinner.
     */
    public PerformancePanel() {
        initComponents();
        initAdapters();
    }

    /**
     * Builds a GridBagLayout form where each row is a right-aligned label followed by its
     * controls, and a GridBagConstraints.REMAINDER cell ends the row. No preference is read here:
     * spinners start at their model defaults and are overwritten with stored values when the
     * adapters connect.
     */
    private void initComponents() {
        JLabel connectionsLabel = new JLabel();
        maxConnectionsPanel = new JPanel();
        connectionsTotalSpinner = new JSpinner();
        JLabel connectionsTotalLabel = new JLabel();
        connectionsHostSpinner = new JSpinner();
        JLabel connectionsHostLabel = new JLabel();
        attemptsLabel = new JLabel();
        attemptsSpinner = new JSpinner();
        JLabel timeOutLabel = new JLabel();
        timeoutSpinner = new JSpinner();
        JLabel timeoutScaleLabel = new JLabel();

        setLayout(new GridBagLayout());

        connectionsLabel.setText("Max Connections");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        add(connectionsLabel, gridBagConstraints);

        // The two connection spinners and their captions share one row inside this nested panel,
        // which itself takes the rest of the outer row.
        maxConnectionsPanel.setLayout(new GridBagLayout());

        // Starts at 8 within 1 to 10 in steps of 1; this default shows only until connect() loads
        // the stored preference.
        connectionsTotalSpinner.setModel(new SpinnerNumberModel(8, 1, 10, 1));
        connectionsTotalSpinner.setToolTipText("Select Maximum Open Connections ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        maxConnectionsPanel.add(connectionsTotalSpinner, gridBagConstraints);

        connectionsTotalLabel.setText("Total");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        maxConnectionsPanel.add(connectionsTotalLabel, gridBagConstraints);

        connectionsHostSpinner.setModel(new SpinnerNumberModel(2, 1, 10, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        maxConnectionsPanel.add(connectionsHostSpinner, gridBagConstraints);

        connectionsHostLabel.setText("Per Host");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        maxConnectionsPanel.add(connectionsHostLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(maxConnectionsPanel, gridBagConstraints);

        attemptsLabel.setText("Connection Attempts");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        add(attemptsLabel, gridBagConstraints);

        attemptsSpinner.setModel(new SpinnerNumberModel(1, 1, 99, 1));
        attemptsSpinner.setToolTipText("Number of time to get resource.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        add(attemptsSpinner, gridBagConstraints);

        timeOutLabel.setText("Timeout");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        // weighty 1.0 on every cell of this last row gives it all spare height, and the NORTH
        // anchors keep its widgets at the top, so the form stays packed upward when the container
        // grows.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(14, 12, 0, 0);
        add(timeOutLabel, gridBagConstraints);

        timeoutSpinner.setModel(new SpinnerNumberModel(10, 1, 600, 1));
        timeoutSpinner.setToolTipText("Number of seconds to wait for response");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        add(timeoutSpinner, gridBagConstraints);

        timeoutScaleLabel.setText("Second(s)");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // weightx 1.0 with horizontal fill lets this last cell take the spare width, keeping the
        // labels and spinners on the left.
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(14, 6, 0, 0);
        add(timeoutScaleLabel, gridBagConstraints);
    }
    
    /**
     * The string passed to each adapter is compared with the event key in preferenceChange. If it
     * does not equal the key of the events raised for that preference, outside changes never reach
     * the spinner.
     */
    private void initAdapters() {
        attemptsAdapter = new SpinnerPreferenceAdapter(attemptsSpinner, "updateAttempts") {

            @Override
            protected int getPreferenceValue() {
                return WebLightPreferences.getUpdateAttempts();
            }

            @Override
            protected void setPreferenceValue(int n) {
                WebLightPreferences.setUpdateAttempts(n);
            }

        };

        connectionsHostAdapter = new SpinnerPreferenceAdapter(connectionsHostSpinner, "connectionsHost") {

            @Override
            protected int getPreferenceValue() {
                return WebLightPreferences.getConnectionsHost();
            }

            @Override
            protected void setPreferenceValue(int n) {
                WebLightPreferences.setConnectionsHost(n);
            }

        };

        connectionsTotalAdapter = new SpinnerPreferenceAdapter(connectionsTotalSpinner, "connectionsTotal") {

            @Override
            protected int getPreferenceValue() {
                return WebLightPreferences.getConnectionsTotal();
            }

            @Override
            protected void setPreferenceValue(int n) {
                WebLightPreferences.setConnectionsTotal(n);
            }

        };

        timeoutAdapter = new SpinnerPreferenceAdapter(timeoutSpinner, "updateTimeout") {

            @Override
            protected int getPreferenceValue() {
                return WebLightPreferences.getUpdateTimeout();
            }

            @Override
            protected void setPreferenceValue(int n) {
                WebLightPreferences.setUpdateTimeout(n);
            }

        };

    }
    
    /**
     * Connecting before super.addNotify loads current preference values into the spinners each
     * time the panel becomes displayable; a repeated connect() while connected does nothing.
     */
    @Override
    public void addNotify() {
        // Hook updates from Preferences
        attemptsAdapter.connect();
        connectionsHostAdapter.connect();
        connectionsTotalAdapter.connect();
        timeoutAdapter.connect();
        super.addNotify();
    }

    /**
     * Dropping the listener registered with WebLightPreferences stops a panel that is no longer
     * shown from receiving events; adding the panel again reconnects it.
     */
    @Override
    public void removeNotify() {
        // Unhook updates from Preferences
        attemptsAdapter.disconnect();
        connectionsHostAdapter.disconnect();
        connectionsTotalAdapter.disconnect();
        timeoutAdapter.disconnect();
        super.removeNotify();
    }

    // Variables declaration - do not modify
    private JLabel attemptsLabel;
    private JSpinner attemptsSpinner;
    private JSpinner connectionsHostSpinner;
    private JSpinner connectionsTotalSpinner;
    private JPanel maxConnectionsPanel;
    private JSpinner timeoutSpinner;
    // End of variables declaration

    private SpinnerPreferenceAdapter attemptsAdapter;
    private SpinnerPreferenceAdapter connectionsHostAdapter;
    private SpinnerPreferenceAdapter connectionsTotalAdapter;
    private SpinnerPreferenceAdapter timeoutAdapter;

    /**
     * Two-way bridge between one JSpinner and one integer preference. Subclasses supply only the
     * read and write of the value; the adapter decides when to copy in each direction and skips
     * the copy when both sides already agree.
     */
    private abstract class SpinnerPreferenceAdapter implements PreferenceChangeListener, ChangeListener {

        private SpinnerPreferenceAdapter(JSpinner spinner, String propertyName) {
            this.spinner = spinner;
            this.propertyName = propertyName;
        }
            
        /**
         * Guards connect and disconnect so listeners are never added twice or removed when not
         * registered.
         */
        private boolean connected = false;
        private String propertyName;
        private JSpinner spinner;
        
        /**
         * Order matters. The preference listener goes first so a change made during the sync is
         * not missed. The spinner is then synced, and its ChangeListener is added only afterwards,
         * so the initial sync does not call back into stateChanged.
         */
        private void connect() {
            if ( ! connected ) {
                WebLightPreferences.addPreferenceChangeListener(this);
                updateSpinnerIfChanged();
                spinner.addChangeListener(this);
                connected = true;
            }
        }
        
        private void disconnect() {
            if ( connected ) {
                WebLightPreferences.removePreferenceChangeListener(this);
                spinner.removeChangeListener(this);
                connected = false;
            }
        }
        
        protected abstract int getPreferenceValue();
        protected abstract void setPreferenceValue(int n);
        
        // PreferenceChangeListener methods
        @Override
        public void preferenceChange(PreferenceChangeEvent evt) {
            // Events for other keys are ignored; for example, an "updateTimeout" change reaches
            // only the timeout adapter.
            if ( propertyName.equals(evt.getKey()) ) {
                updateSpinnerIfChanged();
            }
        }
        
        /**
         * Set while an invokeLater run is pending, so a burst of preference events from other
         * threads queues one refresh instead of one per event.
         */
        private boolean updateQueued = false;

        private void updateSpinnerIfChanged() {
            // Swing components belong to the event dispatch thread, so calls from any other thread
            // are rescheduled there instead of setting the spinner directly.
            if ( SwingUtilities.isEventDispatchThread() ) {
                // Cleared before the preference is read, so an event arriving after this point
                // queues a fresh run rather than being dropped.
                updateQueued = false;
                int preferenceValue = getPreferenceValue();
                Object value = spinner.getValue();
                // Writes only when the spinner is empty, holds a non-Integer, or differs. For
                // example, with preference 5 and spinner 3, setValue(5) fires stateChanged, which
                // finds 5 equal to 5 and writes nothing back, ending the loop.
                if ( null == value || !( ( value instanceof Integer ) && ( (Integer) value ).intValue() == preferenceValue ) ) {
                    spinner.setValue(preferenceValue);
                }
            } else if ( !updateQueued ) {
                updateQueued = true;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The rescheduled run reads the preference again on the EDT, so it applies
                        // the latest value, not the one current when it was queued.
                        updateSpinnerIfChanged();
                    }
                });
            }
        }
        
        // ChangeListener methods
        @Override
        public void stateChanged(ChangeEvent evt) {
            // Fires for user edits and also for setValue from updateSpinnerIfChanged; in the
            // second case the equality check below turns it into a no-op.
            updatePreferenceIfChanged();
        }
        
        private void updatePreferenceIfChanged() {
            int preferenceValue = getPreferenceValue();
            Object value = spinner.getValue();
            // A null or non-Integer value cannot be stored, so it is logged and the spinner is
            // reset to the stored value. That reset fires stateChanged again, which then finds
            // matching values.
            if ( null == value || !( value instanceof Integer) ) {
                logger.log(Level.WARNING,"Unexpected spinner " + propertyName + " value: " + value);
                spinner.setValue(preferenceValue);
            } else {
                int spinnerValue = ((Integer) value).intValue();
                // Writing only on a difference avoids a redundant store, and any preference event
                // it triggers finds the spinner already matching.
                if ( spinnerValue != preferenceValue ) {
                    setPreferenceValue(spinnerValue);
                }
            }
        }

    }
    
}
