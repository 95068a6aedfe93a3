/*
 * Stores the application's user settings in one per-user java.util.prefs node for this package and
 * exposes them through static getters and setters. Each getter returns a fixed default when its
 * key is absent. The connection setters keep the per-host limit no larger than the total limit.
 * The network settings are written as a group and stamped with the time of writing; upgrade() and
 * isFirstTime() read that stamp to tell whether they were ever stored.
 */
package com.bellelor.weblight.swing.preferences;

import com.bellelor.swing.prefs.PreferenceToggleButtonModel;
import com.bellelor.wrt.validator.MarkupValidator;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JToggleButton.ToggleButtonModel;

public class WebLightPreferences {
	private static final Logger logger = Logger.getLogger(WebLightPreferences.class.getName());
	
	public static final String PROPERTY_UPDATE_TIMEOUT = "updateTimeout";	
	public static final String PROPERTY_UPDATE_ATTEMPTS = "updateAttempts";
	
	public static final String PROPERTY_CONNECTIONS_TOTAL = "connectionsTotal";
	public static final String PROPERTY_CONNECTIONS_HOST = "connectionsHost";

	public static final String PROPERTY_NOTIFY_NET_ERROR = "notifyOnNetError";
	public static final String PROPERTY_NOTIFY_TIMEOUT = "notifyOnTimeout";
	public static final String PROPERTY_NOTIFY_COMPLETE = "notifyOnComplete"; 
	public static final String PROPERTY_NOTIFY_AUTHENTICATE = "notifyOnAuthenticate"; 

	public static final String PROPERTY_PROXY_HOST_DEFAULT = "proxyHostDefault"; 
	public static final String PROPERTY_PROXY_PORT_DEFAULT = "proxyPortDefault"; 

	public static final String PROPERTY_PROXY_HOST_HTTP = "proxyHostHttp"; 
	public static final String PROPERTY_PROXY_PORT_HTTP = "proxyPortHttp"; 

	public static final String PROPERTY_PROXY_HOST_HTTPS = "proxyHostHttps"; 
	public static final String PROPERTY_PROXY_PORT_HTTPS = "proxyPortHttps"; 

	/**
	 * Stores the date when the network configuration was last changed. A value of 0 here means that
	 * the configuration was not initialized yet - it is the first time we are running the Weblight.
	 */
	public static final String PROPERTY_NETWORK_CONFIGURATION_UPDATED = "networkConfigurationUpdated"; 

	public static final String PROPERTY_CSS_VERSION = "cssVersion"; 
	public static final String PROPERTY_CSS_WARNING_ENABLED = "cssWarningEnabled"; 
	
	/**
	 * User preferences used by the Weblight (namespace based).
	 */
	private Preferences userPreferences = Preferences.userNodeForPackage(WebLightPreferences.class);
	
	private WebLightPreferences() {
	}
	
	/**
	 * The single instance is created when the class loads, and the private constructor allows no
	 * other, so every static method works on the same preference node and the same lazily created
	 * toggle models.
	 */
	private static final WebLightPreferences webLightPreferences = new WebLightPreferences();
	
    // Toggle button models bound to the notification preferences, created lazily
    private ToggleButtonModel notifyOnErrorToggleButtonModel;
    private ToggleButtonModel notifyOnTimeoutToggleButtonModel;
    private ToggleButtonModel notifyOnCompleteToggleButtonModel;
    private ToggleButtonModel notifyOnAuthenticateToggleButtonModel;

	public static final String PROPERTY_NETWORK_CONNECTION_TYPE = "networkConnectionType";
	public static final String PROPERTY_HTML_DOCTYPE = "htmlDoctype";
	
    /**
     * The listener is registered on the shared node, so it is told about changes to any key stored
     * here, not just one setting.
     */
    public static void addPreferenceChangeListener(PreferenceChangeListener listener) {
    	webLightPreferences.userPreferences.addPreferenceChangeListener(listener);
    }

    public static void removePreferenceChangeListener(PreferenceChangeListener listener) {
    	webLightPreferences.userPreferences.removePreferenceChangeListener(listener);
    }

	public static int getUpdateTimeout() {
		// Returns 30 until a value has been stored.
		return webLightPreferences.userPreferences.getInt(PROPERTY_UPDATE_TIMEOUT, 30);
	}
	
	public static void setUpdateTimeout(int updateTimeout){
		webLightPreferences.userPreferences.putInt(PROPERTY_UPDATE_TIMEOUT, updateTimeout);
	}
	
	public static int getUpdateAttempts() {
		return webLightPreferences.userPreferences.getInt(PROPERTY_UPDATE_ATTEMPTS, 1);
	}
	
	public static void setUpdateAttempts(int updateAttempts) {
		webLightPreferences.userPreferences.putInt(PROPERTY_UPDATE_ATTEMPTS, updateAttempts);
	}
	
	public static int getConnectionsTotal() {
		return webLightPreferences.userPreferences.getInt(PROPERTY_CONNECTIONS_TOTAL, 8);
	}

	/**
	 * Lowers the per-host limit first when the new total is below it, so host never exceeds total.
	 * Example: total 8, host 4, setConnectionsTotal(3): 3 < 4 calls setConnectionsHost(3), whose
	 * check 3 > 8 fails, so host becomes 3 and then total becomes 3. The two setters call each
	 * other, and this ends only while the stored host does not exceed the stored total, which both
	 * setters keep.
	 */
	public static void setConnectionsTotal(int connectionsTotal) {
		if (connectionsTotal < getConnectionsHost()) {
			setConnectionsHost(connectionsTotal);
		}
		webLightPreferences.userPreferences.putInt(PROPERTY_CONNECTIONS_TOTAL, connectionsTotal);
	}
	
	public static int getConnectionsHost() {
		return webLightPreferences.userPreferences.getInt(PROPERTY_CONNECTIONS_HOST, 2);
	}
	
	// Simultaneous connections to pages from a single host (defaults to 2)
	public static void setConnectionsHost(int connectionsHost) {
		// Raises the total first when the new per-host value would exceed it. Example: total 8,
		// host 2, setConnectionsHost(10): 10 > 8 calls setConnectionsTotal(10), whose check 10 < 2
		// fails, so total becomes 10 and then host becomes 10.
		if (connectionsHost > getConnectionsTotal()) {
			setConnectionsTotal(connectionsHost);
		}
		webLightPreferences.userPreferences.putInt(PROPERTY_CONNECTIONS_HOST, connectionsHost);
	}
	
	public static ToggleButtonModel getNotifyOnErrorToggleButtonModel() {
		return webLightPreferences.getNotifyOnErrorToggleButtonModelInstance();
	}

	/**
	 * The model is built on the first call and the same instance is returned afterwards, so every
	 * button using it shares one model. Its default of true matches the default read by
	 * isNotifyOnNetError().
	 */
	private ToggleButtonModel getNotifyOnErrorToggleButtonModelInstance() {
		if (notifyOnErrorToggleButtonModel == null) {
			notifyOnErrorToggleButtonModel = new PreferenceToggleButtonModel(userPreferences, PROPERTY_NOTIFY_NET_ERROR, true);
		}
		return notifyOnErrorToggleButtonModel;
	}

	public static void setNotifyOnNetError(boolean notify) {
		webLightPreferences.userPreferences.putBoolean(PROPERTY_NOTIFY_NET_ERROR, notify);
	}
	
	public static boolean isNotifyOnNetError() {
		return webLightPreferences.userPreferences.getBoolean(PROPERTY_NOTIFY_NET_ERROR, true);
	}
	
	public static ToggleButtonModel getNotifyOnTimeoutToggleButtonModel() {
		return webLightPreferences.getNotifyOnTimeoutToggleButtonModelInstance();
	}

	/**
	 * Same lazy pattern as the error model, with the default of true used by isNotifyOnTimeout().
	 */
	private ToggleButtonModel getNotifyOnTimeoutToggleButtonModelInstance() {
		if (notifyOnTimeoutToggleButtonModel == null) {
			notifyOnTimeoutToggleButtonModel = new PreferenceToggleButtonModel(userPreferences, PROPERTY_NOTIFY_TIMEOUT, true);
		}
		return notifyOnTimeoutToggleButtonModel;
	}
	
	public static void setNotifyOnTimeout(boolean notify) {
		webLightPreferences.userPreferences.putBoolean(PROPERTY_NOTIFY_TIMEOUT, notify);
	}
	
	public static boolean isNotifyOnTimeout() {
		return webLightPreferences.userPreferences.getBoolean(PROPERTY_NOTIFY_TIMEOUT, true);
	}
	
	public static ToggleButtonModel getNotifyOnCompleteToggleButtonModel() {
		return webLightPreferences.getNotifyOnCompleteToggleButtonModelInstance();
	}

	/**
	 * Same lazy pattern, with the default of true used by isNotifyOnComplete().
	 */
	private ToggleButtonModel getNotifyOnCompleteToggleButtonModelInstance() {
		if (notifyOnCompleteToggleButtonModel == null) {
			notifyOnCompleteToggleButtonModel = new PreferenceToggleButtonModel(userPreferences, PROPERTY_NOTIFY_COMPLETE, true);
		}
		return notifyOnCompleteToggleButtonModel;
	}

	public static void setNotifyOnComplete(boolean notify) {
		webLightPreferences.userPreferences.putBoolean(PROPERTY_NOTIFY_COMPLETE, notify);
	}
	
	public static boolean isNotifyOnComplete() {
		return webLightPreferences.userPreferences.getBoolean(PROPERTY_NOTIFY_COMPLETE, true);
	}
	
	public static ToggleButtonModel getNotifyOnAuthenticateToggleButtonModel() {
		return webLightPreferences.getNotifyOnAuthenticateToggleButtonModelInstance();
	}

	/**
	 * Same lazy pattern, with the default of true used by isNotifyOnAuthenticate().
	 */
	private ToggleButtonModel getNotifyOnAuthenticateToggleButtonModelInstance() {
		if (notifyOnAuthenticateToggleButtonModel == null) {
			notifyOnAuthenticateToggleButtonModel = new PreferenceToggleButtonModel(userPreferences, PROPERTY_NOTIFY_AUTHENTICATE, true);
		}
		return notifyOnAuthenticateToggleButtonModel;
	}

	public static void setNotifyOnAuthenticate(boolean notify) {
		webLightPreferences.userPreferences.putBoolean(PROPERTY_NOTIFY_AUTHENTICATE, notify);
	}
	
	public static boolean isNotifyOnAuthenticate() {
		return webLightPreferences.userPreferences.getBoolean(PROPERTY_NOTIFY_AUTHENTICATE, true);
	}

	/**
	 * A null argument is replaced by a new NetworkConfiguration, so whatever that object holds is
	 * written instead. The connection type is always written. Hosts and ports go through
	 * setProperty, which writes only values that differ from the stored ones.
	 */
	public static void setNetworkConfiguration(NetworkConfiguration networkConfiguration) {
		if (networkConfiguration == null) {
			networkConfiguration = new NetworkConfiguration();
		}
		
		setNetworkConnectionType(networkConfiguration.getNetworkConnectionType());
		
		setProxyHostDefault(networkConfiguration.getDefaultProxyHost());
		setProxyPortDefault(networkConfiguration.getDefaultProxyPort());
		
		setProxyHostHttp(networkConfiguration.getHttpProxyHost());
		setProxyPortHttp(networkConfiguration.getHttpProxyPort());
		
		setProxyHostHttps(networkConfiguration.getHttpsProxyHost());
		setProxyPortHttps(networkConfiguration.getHttpsProxyPort());
		
		// The timestamp is written after all the other values. Once it is nonzero, isFirstTime()
		// returns false and upgrade() no longer seeds the settings.
		webLightPreferences.userPreferences.putLong(PROPERTY_NETWORK_CONFIGURATION_UPDATED, System.currentTimeMillis());
	}
	
	/**
	 * Writes only when the value differs from the stored one, treating null as "no key". A null
	 * value removes the key, so the matching getter falls back to its default. Example: stored
	 * "a", value null removes the key; stored null, value null does nothing; stored "a", value "a"
	 * does nothing.
	 */
	private void setProperty(String key, String value) {
		String current = userPreferences.get(key, null);
		if (value == null && current != null || value != null && ! value.equals(current)) {
			if (value != null) {
				userPreferences.put(key, value);
			} else {
				userPreferences.remove(key);
			}
		}
	}
	
	/**
	 * The comparison uses 0 as the default, the same one the port getters use. Storing 0 while the
	 * key is absent therefore writes nothing, and reads still return 0.
	 */
	private void setProperty(String key, int value) {
		int current = userPreferences.getInt(key, 0);
		
		if (value != current) {			
			userPreferences.putInt(key, value);
		}
	}
	
	public static String getProxyHostDefault() {
		return webLightPreferences.userPreferences.get(PROPERTY_PROXY_HOST_DEFAULT, null);
	}
	
	public static void setProxyHostDefault(String host) {
		webLightPreferences.setProperty(PROPERTY_PROXY_HOST_DEFAULT, host);
	}
	
	public static int getProxyPortDefault() {
		return webLightPreferences.userPreferences.getInt(PROPERTY_PROXY_PORT_DEFAULT, 0);
	}
	
	public static void setProxyPortDefault(int port) {
		webLightPreferences.setProperty(PROPERTY_PROXY_PORT_DEFAULT, port);
	}
	
	public static String getProxyHostHttp() {
		return webLightPreferences.userPreferences.get(PROPERTY_PROXY_HOST_HTTP, null);
	}

	public static void setProxyHostHttp(String host) {
		webLightPreferences.setProperty(PROPERTY_PROXY_HOST_HTTP, host);
	}
	
	public static int getProxyPortHttp() {
		return webLightPreferences.userPreferences.getInt(PROPERTY_PROXY_PORT_HTTP, 0);
		}

	public static void setProxyPortHttp(int port) {
		webLightPreferences.setProperty(PROPERTY_PROXY_PORT_HTTP, port);
	}

	public static String getProxyHostHttps() {
		return webLightPreferences.userPreferences.get(PROPERTY_PROXY_HOST_HTTPS, null);
	}

	public static void setProxyHostHttps(String host) {
		webLightPreferences.setProperty(PROPERTY_PROXY_HOST_HTTPS, host);
	}

	public static int getProxyPortHttps() {
		return webLightPreferences.userPreferences.getInt(PROPERTY_PROXY_PORT_HTTPS, 0);
	}

	public static void setProxyPortHttps(int port) {
		webLightPreferences.setProperty(PROPERTY_PROXY_PORT_HTTPS, port);
	}

	public static NetworkConfiguration.NetworkConnectionType getNetworkConnectionType() {
		// The stored value is the string written by setNetworkConnectionType, and Direct is used
		// when none is stored.
		String name = webLightPreferences.userPreferences.get(PROPERTY_NETWORK_CONNECTION_TYPE, NetworkConfiguration.NetworkConnectionType.Direct.toString());
		try {
			return NetworkConfiguration.NetworkConnectionType.valueOf(name);
		} catch (IllegalArgumentException iae) {
			// An unrecognised stored name is logged and mapped to Direct instead of making callers
			// handle the exception.
			logger.log(Level.WARNING, "Unrecognized networkConnectionType " + name, iae);
			return NetworkConfiguration.NetworkConnectionType.Direct;
		}
	}

	public static void setNetworkConnectionType(NetworkConfiguration.NetworkConnectionType connectionType) {
		webLightPreferences.userPreferences.put(PROPERTY_NETWORK_CONNECTION_TYPE, connectionType.toString());
	}
	
	/**
	 * Checks if the network configuration was ever stored.
	 * @return true if this is the first run, false if the configuration was stored before
	 */
	public static boolean isFirstTime() {
		// True both when the key is absent and when it holds 0.
		return 0 == webLightPreferences.userPreferences.getLong(PROPERTY_NETWORK_CONFIGURATION_UPDATED, 0);
	}
	
	/**
	 * Initializes the network configuration from the Java proxy system properties if it was never stored.
	 */
	public static void upgrade() {
		Long updated = webLightPreferences.userPreferences.getLong(PROPERTY_NETWORK_CONFIGURATION_UPDATED, 0);
		
		// Seeds the settings only while the timestamp is still 0, so stored user choices are never
		// overwritten.
		if (updated == 0) {
			// First run, the configuration was not touched yet
			NetworkConfiguration config = new NetworkConfiguration();
			
			// Proxy settings taken from the standard Java networking system properties
			
			config.setNetworkConnectionType(NetworkConfiguration.NetworkConnectionType.Direct);
	        // The host may be null when the property is not set, and is stored as such.
	        config.setHttpProxyHost(System.getProperty("http.proxyHost"));
	        // The connection type switches to Manual only when the port parses and a host is
	        // present. Example: host set, port "8080 " is trimmed to 8080 and gives Manual. Port
	        // "abc" throws, is logged at FINE, and leaves the type Direct even though a host is
	        // set.
	        String proxyPort = System.getProperty("http.proxyPort"); 
	        if (proxyPort != null) {
	        	try {
	        		config.setHttpProxyPort(Integer.parseInt(proxyPort.trim()));
		        	if (config.getHttpProxyHost() != null) {
		        		config.setNetworkConnectionType(NetworkConfiguration.NetworkConnectionType.Manual);
		        	}
	        	} catch (Exception ex) {
	        		logger.log(Level.FINE, "Unusable http proxy port " + proxyPort, ex);
	        	}
	        }
	        
	        // The HTTPS host and port are copied, but unlike the HTTP pair they never change the
	        // connection type.
	        config.setHttpsProxyHost(System.getProperty("https.proxyHost"));
	        proxyPort = System.getProperty("https.proxyPort"); 
	        if (proxyPort != null) {
	        	try {
	        		config.setHttpsProxyPort(Integer.parseInt(proxyPort.trim()));
	        	} catch (Exception ex) {
	        		logger.log(Level.FINE, "Unusable https proxy port " + proxyPort, ex);
	        	}
	        }
	        
	        // Writing through setNetworkConfiguration also stamps the time, so later calls skip
	        // this block.
	        setNetworkConfiguration(config);
		}
	}

	/**
	 * Calling setHtmlDoctype(null) removes the key, so this default is returned again.
	 */
	public static String getHtmlDoctype() {
		// HTML5 default
		return webLightPreferences.userPreferences.get(PROPERTY_HTML_DOCTYPE, "HTML5");
	}
	
	public static void setHtmlDoctype(String htmlDoctype) {
		webLightPreferences.setProperty(PROPERTY_HTML_DOCTYPE, htmlDoctype);
	}
	
	public static String getCssVersion() {
		// With no stored value, the default comes from MarkupValidator.
		return webLightPreferences.userPreferences.get(PROPERTY_CSS_VERSION, MarkupValidator.CSS_VERSION_DEFAULT);
	}
	
	public static void setCssVersion(String cssVersion) {
		webLightPreferences.setProperty(PROPERTY_CSS_VERSION, cssVersion);
	}
	
	public static void setCssWarningEnabled(boolean enabled) {
		webLightPreferences.userPreferences.putBoolean(PROPERTY_CSS_WARNING_ENABLED, enabled);
	}
	
	public static boolean isCssWarningEnabled() {
		// CSS warnings are off until enabled.
		return webLightPreferences.userPreferences.getBoolean(PROPERTY_CSS_WARNING_ENABLED, false);
	}
}
