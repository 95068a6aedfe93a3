package com.bellelor.swing.net;

import com.bellelor.swing.text.IntegerDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Form for how to connect to servers: directly, or through proxies given by host and port. The
 * default proxy serves HTTP and HTTPS where their own host or port is left empty.
 * <p>
 * Every change, whether typed or set by a setter, sets the bound property "modified"; the
 * caller clears it after loading or saving. The bound property {@link #PROPERTY_NAME_READY}
 * tells whether the settings can be used: always for a direct connection, and for manual proxies
 * once HTTP and HTTPS each have a host and a port (their own or the default one) and every port
 * given is between 1 and 65535. The system proxy type has no button here and is never ready.
 */
public class NetworkConnectionPanel extends JPanel {

    /** Name of the bound property telling whether the settings can be used. */
    public static final String PROPERTY_NAME_READY = "ready";

    /** How to connect to servers. */
    public enum ConfigurationType { DIRECT, SYSTEM, MANUAL }

    /** Creates new form NetworkConnectionPanel */
    public NetworkConnectionPanel() {
        initComponents();
        // Listeners are added last, so building the form does not count as a change.
        EditListener editListener = new EditListener();
        directRadioButton.addItemListener(editListener);
        manualRadioButton.addItemListener(editListener);
        JTextField[] fields = { defaultHostField, defaultPortField, httpHostField, httpPortField,
                httpsHostField, httpsPortField };
        for (JTextField field : fields) {
            field.getDocument().addDocumentListener(editListener);
        }
        ready = isReady();
    }

    private void initComponents() {
        connectionButtonGroup = new ButtonGroup();
        directRadioButton = new JRadioButton();
        manualRadioButton = new JRadioButton();
        defaultHostField = new JTextField();
        defaultPortField = new JTextField();
        httpHostField = new JTextField();
        httpPortField = new JTextField();
        httpsHostField = new JTextField();
        httpsPortField = new JTextField();

        setLayout(new GridBagLayout());

        connectionButtonGroup.add(directRadioButton);
        directRadioButton.setText("Direct connection");
        directRadioButton.setToolTipText("Connect to servers without a proxy");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        add(directRadioButton, gridBagConstraints);

        connectionButtonGroup.add(manualRadioButton);
        manualRadioButton.setText("Manual proxy configuration");
        manualRadioButton.setToolTipText("Connect to servers through the proxies below");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 12, 0, 12);
        add(manualRadioButton, gridBagConstraints);

        addProxyRow("Default Proxy", defaultHostField, defaultPortField, false);
        addProxyRow("HTTP Proxy", httpHostField, httpPortField, false);
        // The last row takes the spare height, so the rows stay at the top.
        addProxyRow("HTTPS Proxy", httpsHostField, httpsPortField, true);

        directRadioButton.setSelected(true);
        configurationType = ConfigurationType.DIRECT;
        enableProxyFields();
    }

    /**
     * Adds a row with a label, a host field and a port field, indented below the manual button.
     */
    private void addProxyRow(String text, JTextField hostField, JTextField portField, boolean last) {
        JLabel label = new JLabel(text);
        label.setLabelFor(hostField);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = last ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST;
        gridBagConstraints.weighty = last ? 1.0 : 0.0;
        gridBagConstraints.insets = new Insets(6, 36, 0, 0);
        add(label, gridBagConstraints);

        hostField.setColumns(20);
        hostField.setToolTipText(text + " host name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = last ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = last ? 1.0 : 0.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(hostField, gridBagConstraints);

        JLabel portLabel = new JLabel("Port");
        portLabel.setLabelFor(portField);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = last ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST;
        gridBagConstraints.weighty = last ? 1.0 : 0.0;
        gridBagConstraints.insets = new Insets(6, 12, 0, 0);
        add(portLabel, gridBagConstraints);

        // Only digits can be typed into a port field.
        portField.setDocument(new IntegerDocument());
        portField.setColumns(5);
        portField.setToolTipText(text + " port, 1 to 65535");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = last ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        gridBagConstraints.weighty = last ? 1.0 : 0.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 12);
        add(portField, gridBagConstraints);
    }

    public String getDefaultHost() {
        return getHost(defaultHostField);
    }

    public void setDefaultHost(String host) {
        setHost(defaultHostField, host);
    }

    public int getDefaultPort() {
        return getPort(defaultPortField);
    }

    public void setDefaultPort(int port) {
        setPort(defaultPortField, port);
    }

    public String getHttpHost() {
        return getHost(httpHostField);
    }

    public void setHttpHost(String host) {
        setHost(httpHostField, host);
    }

    public int getHttpPort() {
        return getPort(httpPortField);
    }

    public void setHttpPort(int port) {
        setPort(httpPortField, port);
    }

    public String getHttpsHost() {
        return getHost(httpsHostField);
    }

    public void setHttpsHost(String host) {
        setHost(httpsHostField, host);
    }

    public int getHttpsPort() {
        return getPort(httpsPortField);
    }

    public void setHttpsPort(int port) {
        setPort(httpsPortField, port);
    }

    public ConfigurationType getConfigurationType() {
        return configurationType;
    }

    /**
     * Selects the button of the type. SYSTEM, which has no button, clears the selection.
     */
    public void setConfigurationType(ConfigurationType configurationType) {
        if (configurationType == ConfigurationType.DIRECT) {
            directRadioButton.setSelected(true);
        } else if (configurationType == ConfigurationType.MANUAL) {
            manualRadioButton.setSelected(true);
        } else {
            connectionButtonGroup.clearSelection();
        }
        if (this.configurationType != configurationType) {
            this.configurationType = configurationType;
            changed();
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        boolean old = this.modified;
        this.modified = modified;
        firePropertyChange("modified", old, modified);
    }

    /**
     * Tells whether the settings can be used, see the class comment.
     */
    public boolean isReady() {
        if (configurationType == ConfigurationType.DIRECT) {
            return true;
        }
        if (configurationType != ConfigurationType.MANUAL) {
            return false;
        }
        int defaultPort = getDefaultPort();
        int httpPort = getHttpPort();
        int httpsPort = getHttpsPort();
        if (defaultPort < 0 || httpPort < 0 || httpsPort < 0) {
            return false;
        }
        String defaultHost = getDefaultHost();
        return (getHttpHost() != null || defaultHost != null)
                && (httpPort > 0 || defaultPort > 0)
                && (getHttpsHost() != null || defaultHost != null)
                && (httpsPort > 0 || defaultPort > 0);
    }

    /**
     * Records a change: the settings are modified, may have become ready or not, and the proxy
     * fields are enabled for manual proxies only.
     */
    private void changed() {
        if (directRadioButton.isSelected()) {
            configurationType = ConfigurationType.DIRECT;
        } else if (manualRadioButton.isSelected()) {
            configurationType = ConfigurationType.MANUAL;
        }
        enableProxyFields();
        setModified(true);
        boolean old = ready;
        ready = isReady();
        firePropertyChange(PROPERTY_NAME_READY, old, ready);
    }

    private void enableProxyFields() {
        boolean manual = configurationType == ConfigurationType.MANUAL;
        defaultHostField.setEnabled(manual);
        defaultPortField.setEnabled(manual);
        httpHostField.setEnabled(manual);
        httpPortField.setEnabled(manual);
        httpsHostField.setEnabled(manual);
        httpsPortField.setEnabled(manual);
    }

    /**
     * An empty host is returned as null.
     */
    private static String getHost(JTextField field) {
        String host = field.getText().trim();
        return host.length() > 0 ? host : null;
    }

    private static void setHost(JTextField field, String host) {
        field.setText(host != null ? host : "");
    }

    /**
     * An empty port is returned as 0, a port outside 1 to 65535 as -1.
     */
    private static int getPort(JTextField field) {
        String text = field.getText().trim();
        if (text.length() == 0) {
            return 0;
        }
        try {
            int port = Integer.parseInt(text);
            return port >= 1 && port <= 65535 ? port : -1;
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * A port of 0 or less is shown as an empty field.
     */
    private static void setPort(JTextField field, int port) {
        field.setText(port > 0 ? Integer.toString(port) : "");
    }

    private class EditListener implements ItemListener, DocumentListener {
        public void itemStateChanged(ItemEvent e) {
            // Switching buttons deselects one and selects the other; the selection counts.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                changed();
            }
        }

        public void insertUpdate(DocumentEvent e) {
            changed();
        }

        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    }

    private ConfigurationType configurationType;
    private boolean modified;
    private boolean ready;

    private ButtonGroup connectionButtonGroup;
    private JRadioButton directRadioButton;
    private JRadioButton manualRadioButton;
    private JTextField defaultHostField;
    private JTextField defaultPortField;
    private JTextField httpHostField;
    private JTextField httpPortField;
    private JTextField httpsHostField;
    private JTextField httpsPortField;
}
