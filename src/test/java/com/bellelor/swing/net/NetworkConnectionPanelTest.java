package com.bellelor.swing.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Preferences Save and Revert buttons and the setup wizard's proxies step follow the panel's
 * "modified" and "ready" properties.
 */
public class NetworkConnectionPanelTest {

    @Test
    public void editsSetModifiedAndManualProxiesNeedHostAndPort() {
        NetworkConnectionPanel panel = new NetworkConnectionPanel();
        List<String> events = new ArrayList<String>();
        panel.addPropertyChangeListener(e -> events.add(e.getPropertyName() + "=" + e.getNewValue()));

        // Loaded the way NetworkConfiguration.loadNetworkConfiguration does it.
        panel.setHttpHost("proxy.test");
        panel.setHttpPort(3128);
        panel.setConfigurationType(NetworkConnectionPanel.ConfigurationType.DIRECT);
        panel.setModified(false);
        assertFalse(panel.isModified());
        assertTrue(panel.isReady());

        // Manual with an HTTP proxy only: HTTPS has neither its own nor a default proxy.
        events.clear();
        panel.setConfigurationType(NetworkConnectionPanel.ConfigurationType.MANUAL);
        assertEquals(NetworkConnectionPanel.ConfigurationType.MANUAL, panel.getConfigurationType());
        assertTrue(panel.isModified());
        assertFalse(panel.isReady());
        assertTrue(events.toString(), events.contains("modified=true") && events.contains("ready=false"));

        // The default proxy serves HTTPS.
        panel.setDefaultHost("proxy.test");
        panel.setDefaultPort(8080);
        assertTrue(panel.isReady());
        assertTrue(events.toString(), events.contains("ready=true"));

        // A port out of range is not ready; an empty one falls back to the default port.
        panel.setHttpPort(70000);
        assertFalse(panel.isReady());
        panel.setHttpPort(0);
        assertEquals(0, panel.getHttpPort());
        assertTrue(panel.isReady());
    }
}
