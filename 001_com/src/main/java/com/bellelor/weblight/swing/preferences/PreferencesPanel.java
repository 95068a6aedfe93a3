/*
 * Builds a tabbed preferences view with Performance, Alerts, Network Settings and Validation tabs.
 * The Validation controls write to WebLightPreferences as soon as the user changes them. Network
 * edits stay in a NetworkConnectionPanel until Save Settings stores them through
 * NetworkConfiguration, and Revert Changes reloads the stored values instead. A property listener
 * on that panel's "modified" and ready properties keeps the two buttons enabled only when they
 * apply.
 */
package com.bellelor.weblight.swing.preferences;

import com.bellelor.swing.net.NetworkConnectionPanel;
import com.bellelor.wrt.validator.MarkupValidator;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class PreferencesPanel extends JPanel {

    private static final Logger logger = Logger.getLogger(PreferencesPanel.class.getName());

    public PreferencesPanel() {
        initComponents();
    }

    /**
     * Creates every component before wiring any of them, because the network post-init step sets
     * the enabled state of both network buttons and needs them to exist.
     */
    private void initComponents() {

        tabbedPane = new JTabbedPane();
        performancePanel = new PerformancePanel();
        alertsPanel = new AlertsPanel();
        proxiesPanel = new JPanel();
        networkConnectionPanel = new com.bellelor.swing.net.NetworkConnectionPanel();
        networkSaveButton = new javax.swing.JButton();
        networkRevertButton = new javax.swing.JButton();
        cssPanel = new JPanel();
        cssVersionLabel = new JLabel();
        cssVersionComboBox = new JComboBox<>();
        cssWarningCheckBox = new JCheckBox();
        JLabel htmlDoctypeLabel = new JLabel();
        htmlDoctypeComboBox = new JComboBox<>();

        performancePanel.setToolTipText("Performance preferences");

        tabbedPane.addTab("Performance", performancePanel);

        alertsPanel.setToolTipText("");

        tabbedPane.addTab("Alerts", null, alertsPanel, "Control which events you are notified about.");

        // Must run after both network buttons are constructed, since it loads the stored network
        // settings and then enables or disables those buttons.
        networkConnectionPanelPostInit();

        networkSaveButton.setText("Save Settings");
        networkSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                networkSaveButtonActionPerformed(evt);
            }
        });

        networkRevertButton.setText("Revert Changes");
        networkRevertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                networkRevertButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout proxiesPanelLayout = new org.jdesktop.layout.GroupLayout(proxiesPanel);
        proxiesPanel.setLayout(proxiesPanelLayout);
        // Places the buttons at the bottom right: the flexible leading gap pushes them right, and
        // the flexible gap below the connection panel pushes them down.
        proxiesPanelLayout.setHorizontalGroup(
            proxiesPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, proxiesPanelLayout.createSequentialGroup()
                .addContainerGap(251, Short.MAX_VALUE)
                .add(networkRevertButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(networkSaveButton)
                .addContainerGap())
            .add(proxiesPanelLayout.createSequentialGroup()
                .add(networkConnectionPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(108, Short.MAX_VALUE))
        );
        proxiesPanelLayout.setVerticalGroup(
            proxiesPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, proxiesPanelLayout.createSequentialGroup()
                .add(networkConnectionPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 15, Short.MAX_VALUE)
                .add(proxiesPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(networkSaveButton)
                    .add(networkRevertButton))
                .addContainerGap())
        );

        tabbedPane.addTab("Network Settings", null, proxiesPanel, "Configure how to connect to the Internet");

        cssVersionLabel.setText("CSS Version");

        // The model already carries the stored selection and is installed before the ItemListener
        // is added, so the initial selection does not write back to preferences.
        cssVersionComboBox.setModel(createCssVersionComboBoxModel());
        cssVersionComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cssVersionComboBoxItemStateChanged(evt);
            }
        });

        // Initial state comes from preferences; setSelected fires no ActionEvent, so this line
        // does not write the value back.
        cssWarningCheckBox.setSelected(com.bellelor.weblight.swing.preferences.WebLightPreferences.isCssWarningEnabled());
        cssWarningCheckBox.setText("<html><body>Include diagnostics that may help  <br>you make more reliable style sheets</body></html>");
        cssWarningCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cssWarningCheckBox.setMargin(new Insets(0, 0, 0, 0));
        cssWarningCheckBox.setVerifyInputWhenFocusTarget(false);
        cssWarningCheckBox.setVerticalTextPosition(SwingConstants.TOP);
        cssWarningCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cssWarningCheckBoxActionPerformed(evt);
            }
        });

        htmlDoctypeLabel.setLabelFor(htmlDoctypeComboBox);
        htmlDoctypeLabel.setText("Default HTML Doctype");

        htmlDoctypeComboBox.setModel(createHtmlDoctypeComboBoxModel());
        htmlDoctypeComboBox.setToolTipText("Select default HTML Doctype");
        htmlDoctypeComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                htmlDoctypeComboBoxItemStateChanged(evt);
            }
        });
        htmlDoctypeComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                htmlDoctypeComboBoxActionPerformed(evt);
            }
        });

        GroupLayout cssPanelLayout = new GroupLayout(cssPanel);
        cssPanel.setLayout(cssPanelLayout);
        cssPanelLayout.setHorizontalGroup(
            cssPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(cssPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(cssPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(htmlDoctypeLabel)
                    .add(cssVersionLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(cssPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(cssWarningCheckBox, GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE)
                    .add(cssVersionComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(htmlDoctypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        cssPanelLayout.setVerticalGroup(
            cssPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(cssPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(cssPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(htmlDoctypeLabel)
                    .add(htmlDoctypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(cssPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cssVersionLabel)
                    .add(cssVersionComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(cssWarningCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(135, Short.MAX_VALUE))
        );

        tabbedPane.addTab("Validation", null, cssPanel, "CSS & Markup Validation Preferences");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(tabbedPane)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(tabbedPane)
                .addContainerGap(-1, Short.MAX_VALUE))
        );
    }

    /**
     * Runs only on user action and writes the new checked state straight to preferences.
     */
    private void cssWarningCheckBoxActionPerformed(ActionEvent evt) {
        WebLightPreferences.setCssWarningEnabled(cssWarningCheckBox.isSelected());
    }

    /**
     * A selection change fires DESELECTED for the old item and SELECTED for the new one. Only
     * SELECTED is handled, so each change stores the new item's string form once.
     */
    private void cssVersionComboBoxItemStateChanged(ItemEvent evt) {
        if ( ItemEvent.SELECTED == evt.getStateChange() ) {
            WebLightPreferences.setCssVersion(String.valueOf(evt.getItem()));
        }
    }

    /**
     * Discards unsaved edits by loading the stored network configuration back into the panel.
     */
    private void networkRevertButtonActionPerformed(ActionEvent evt) {
        loadNetworkConfiguration();
    }

    /**
     * Stores the panel's current values; the button is enabled only while the panel reports both
     * modified and ready.
     */
    private void networkSaveButtonActionPerformed(ActionEvent evt) {
        saveNetworkConfiguration();
    }

    /**
     * Reads the selection from the model rather than from the event, and skips null, which the
     * model returns when nothing is selected.
     */
    private void htmlDoctypeComboBoxActionPerformed(ActionEvent evt) {
        final Object selected = htmlDoctypeComboBox.getModel().getSelectedItem();
        if ( null != selected ) {
            WebLightPreferences.setHtmlDoctype(selected.toString());
        }
    }

    /**
     * Same SELECTED-only filtering as the CSS version handler, storing the newly chosen doctype's
     * string form.
     */
    private void htmlDoctypeComboBoxItemStateChanged(ItemEvent evt) {
        if ( ItemEvent.SELECTED == evt.getStateChange() ) {
            WebLightPreferences.setHtmlDoctype(String.valueOf(evt.getItem()));
        }
    }

    /**
     * Loads the stored settings before registering the listener, so the load itself triggers no
     * button update through it. The two enable calls then compute the starting state explicitly.
     */
    private void networkConnectionPanelPostInit() {
        loadNetworkConfiguration();
        networkConnectionPanel.addPropertyChangeListener("modified", connectionPanelListener);
        networkConnectionPanel.addPropertyChangeListener(NetworkConnectionPanel.PROPERTY_NAME_READY, connectionPanelListener);
        enableSaveButton();
        enableRevertButton();
    }

    /**
     * This class keeps no copy of the network settings itself; the connection panel holds the
     * edits, and NetworkConfiguration moves them in and out.
     */
    private void loadNetworkConfiguration() {
        NetworkConfiguration.loadNetworkConfiguration(networkConnectionPanel);
    }

    private void saveNetworkConfiguration() {
        NetworkConfiguration.saveNetworkConfiguration(networkConnectionPanel);
    }

    /**
     * Saving needs both a pending edit and a panel that reports itself ready. For example,
     * modified but not ready leaves Save disabled while Revert is enabled.
     */
    private void enableSaveButton() {
        networkSaveButton.setEnabled(networkConnectionPanel != null
                && networkConnectionPanel.isModified()
                && networkConnectionPanel.isReady());
    }

    /**
     * Reverting needs only a pending edit; readiness does not matter here.
     */
    private void enableRevertButton() {
        networkRevertButton.setEnabled(networkConnectionPanel != null
                && networkConnectionPanel.isModified());
    }

    /**
     * Field initializers run before the constructor body, so this is already non-null when
     * initComponents registers it with the connection panel.
     */
    private ConnectionPanelListener connectionPanelListener = new ConnectionPanelListener();

    /**
     * Maps the two watched properties to button updates: a "modified" change can affect both
     * buttons, a ready change only Save.
     */
    private class ConnectionPanelListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            final String name = evt.getPropertyName();
            if ("modified".equals(name)) {
                enableRevertButton();
                enableSaveButton();
            } else if (NetworkConnectionPanel.PROPERTY_NAME_READY.equals(name)) {
                enableSaveButton();
            }
        }

    }

    /**
     * Lists the validator's CSS versions and preselects the stored one; DefaultComboBoxModel
     * accepts a selected item even if it is not in the list.
     */
    private ComboBoxModel createCssVersionComboBoxModel() {
        DefaultComboBoxModel model = new DefaultComboBoxModel<>(MarkupValidator.getCssVersions());
        model.setSelectedItem(WebLightPreferences.getCssVersion());
        return model;
    }

    /**
     * Same pattern for doctypes, built from the validator's default public identifiers with the
     * stored doctype preselected.
     */
    private ComboBoxModel createHtmlDoctypeComboBoxModel() {
        DefaultComboBoxModel model = new DefaultComboBoxModel<>(MarkupValidator.getDefaultPublicIds());
        model.setSelectedItem(WebLightPreferences.getHtmlDoctype());
        return model;
    }

    private JTabbedPane tabbedPane;
    private PerformancePanel performancePanel;
    private JPanel proxiesPanel;
    private AlertsPanel alertsPanel;
    private JPanel cssPanel;
    private JLabel cssVersionLabel;
    private JComboBox cssVersionComboBox;
    private JCheckBox cssWarningCheckBox;
    private JComboBox htmlDoctypeComboBox;
    private NetworkConnectionPanel networkConnectionPanel;
    private JButton networkRevertButton;
    private JButton networkSaveButton;

}
