/*
 * Wizard step backed by a SetupProxiesPanel. When the panel is attached, the step fills the
 * panel's network connection panel from the stored NetworkConfiguration, then keeps the step's
 * ready flag matched to the panel's readiness. To move on through next or finish, the step must be
 * ready and the base Step must agree; only then are the settings written back.
 */
package com.bellelor.weblight.swing.setup;

import com.bellelor.log.Factory;
import com.bellelor.swing.net.NetworkConnectionPanel;
import com.bellelor.swing.wizard.Step;
import com.bellelor.weblight.swing.preferences.NetworkConfiguration;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.logging.Log;

public class ProxiesStep extends Step {

	private static Log LOG= Factory.getJCLog(ProxiesStep.class);
	public ProxiesStep() {
		super();
	}

	protected SetupProxiesPanel getProxiesPanel() {
		return (SetupProxiesPanel)getPanel();
	}
	
	/**
	 * Loading comes before reading isReady, so the initial ready state reflects the stored
	 * configuration, and the listener tracks later changes; a panel of any other type fails the
	 * cast.
	 */
	public void setPanel(final Component panel) {
		super.setPanel(panel);
		if (panel != null) {
			SetupProxiesPanel proxiesPanel= (SetupProxiesPanel)panel;
			NetworkConfiguration.loadNetworkConfiguration(proxiesPanel.getNetworkConnectionPanel());
			setReady(proxiesPanel.isReady());
			proxiesPanel.getNetworkConnectionPanel().addPropertyChangeListener(
					NetworkConnectionPanel.PROPERTY_NAME_READY,
					new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							if (NetworkConnectionPanel.PROPERTY_NAME_READY.equals(evt.getPropertyName())) {
								setReady(getProxiesPanel().isReady());
							}
						}
					});
		}
	}
	
	private void save() {
		NetworkConfiguration.saveNetworkConfiguration(getProxiesPanel().getNetworkConnectionPanel());
	}

	public boolean next() {
		// A step that is not ready never reaches super.next, and saving happens only when the base
		// transition succeeds.
		boolean retValue= isReady();
		
		if (retValue) {
			retValue = super.next();
		}

		if (retValue) {
			save();
		}

		return retValue;
	}

	public boolean finish() {
		// Same gating as next: readiness, then the base finish, then save.
		boolean retValue= isReady();
		
		if (retValue) {
			retValue = super.finish();
		}

		if (retValue) {
			save();
		}

		return retValue;
	}	
}
