/*
 * Setup wizard page with a short prompt above a NetworkConnectionPanel, which holds the actual
 * connection settings. The page is ready exactly when the inner panel exists and reports ready.
 * ProxiesStep reaches the inner panel through getNetworkConnectionPanel to load and save the
 * network configuration and to listen for its ready changes.
 */
package com.bellelor.weblight.swing.setup;

import com.bellelor.swing.net.NetworkConnectionPanel;

import javax.swing.JTextArea;

/**
 * SetupProxiesPanel.java
 *
 */
public class SetupProxiesPanel extends javax.swing.JPanel {
	
    private NetworkConnectionPanel networkConnectionPanel;
    private JTextArea prompt;

    /**
     * Creates new form SetupProxiesPanel
     */
    public SetupProxiesPanel() {
        initComponents();
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        prompt = new javax.swing.JTextArea();
        networkConnectionPanel = new NetworkConnectionPanel();

        setLayout(new java.awt.GridBagLayout());

        prompt.setEditable(false);
        prompt.setLineWrap(true);
        prompt.setRows(1);
        prompt.setText("Configure how WebLight should connect to servers.");
        prompt.setWrapStyleWord(true);
        prompt.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(prompt, gridBagConstraints);

        // The network panel takes the remaining rows and all extra vertical space; horizontally it
        // fills the column that the prompt's weightx widens.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weighty = 1.0;
        add(networkConnectionPanel, gridBagConstraints);

    }//GEN-END:initComponents
    
    public boolean isReady() {
    	// The null check keeps this from failing if it is called before the inner panel exists.
    	return networkConnectionPanel != null && networkConnectionPanel.isReady();
    }

	/**
	 * @return the networkConnectionPanel
	 */
	public NetworkConnectionPanel getNetworkConnectionPanel() {
		// Returns the same instance each time, so the configuration loaded by ProxiesStep and the
		// listeners it adds act on the panel the user sees.
		return networkConnectionPanel;
	}

}
