package com.bellelor.weblight.swing.preferences;

import com.bellelor.swing.net.NetworkConnectionPanel;

import java.io.Serializable;

/**
 * Stores network configurations. Also responsible
 * for loading and storing from NetworkConnectionPanel.
 *
 */
public class NetworkConfiguration implements Serializable, Cloneable {

	/**
	 * Load PENDING should create an interface for access to configData?
	 */
	public static void loadNetworkConfiguration(NetworkConnectionPanel networkConnectionPanel) {
		// Copies the stored preferences into the panel. The proxy fields are filled whatever the
		// connection type is.
		networkConnectionPanel.setDefaultHost(WebLightPreferences.getProxyHostDefault());
		networkConnectionPanel.setDefaultPort(WebLightPreferences.getProxyPortDefault());
		networkConnectionPanel.setHttpHost(WebLightPreferences.getProxyHostHttp());
		networkConnectionPanel.setHttpPort(WebLightPreferences.getProxyPortHttp());
		networkConnectionPanel.setHttpsHost(WebLightPreferences.getProxyHostHttps());
		networkConnectionPanel.setHttpsPort(WebLightPreferences.getProxyPortHttps());
		NetworkConnectionType configType =
			WebLightPreferences.getNetworkConnectionType();
		// Maps each preference constant to the panel constant of the same meaning. A constant
		// added to either enum must be added here and in saveNetworkConfiguration. A null type
		// throws NullPointerException at this switch.
		switch (configType) {
			case Direct:
				networkConnectionPanel.setConfigurationType(NetworkConnectionPanel.ConfigurationType.DIRECT);
				break;
				
			case System:
				networkConnectionPanel.setConfigurationType(NetworkConnectionPanel.ConfigurationType.SYSTEM);
				break;
				
			case Manual:
				networkConnectionPanel.setConfigurationType(NetworkConnectionPanel.ConfigurationType.MANUAL);
				break;
				
			// This should not happen
			default:
				// An unrecognized type only prints a message and leaves the panel's configuration
				// type as it was.
				System.err.println("Unrecognized network configuration type (" + configType + ")");
				break;
		}
		// This is cleared last so the panel starts unmodified after loading, whatever the setters
		// above did.
		networkConnectionPanel.setModified(false);
		return;
	}
	
	/**
	 * Builds a fresh configuration from the panel and stores it as a whole. Nothing from the
	 * previous configuration is merged in.
	 */
	public static void saveNetworkConfiguration(NetworkConnectionPanel networkConnectionPanel) {
		NetworkConfiguration config = new NetworkConfiguration();
		config.setDefaultProxyHost(networkConnectionPanel.getDefaultHost());
		config.setDefaultProxyPort(networkConnectionPanel.getDefaultPort());
		config.setHttpProxyHost(networkConnectionPanel.getHttpHost());
		config.setHttpProxyPort(networkConnectionPanel.getHttpPort());
		config.setHttpsProxyHost(networkConnectionPanel.getHttpsHost());
		config.setHttpsProxyPort(networkConnectionPanel.getHttpsPort());
		NetworkConnectionPanel.ConfigurationType newType = networkConnectionPanel.getConfigurationType();
		switch (newType) {
			case DIRECT:
				config.setNetworkConnectionType(NetworkConnectionType.Direct);
				break;
				
			case SYSTEM:
				config.setNetworkConnectionType(NetworkConnectionType.System);
				break;
				
			case MANUAL:
				config.setNetworkConnectionType(NetworkConnectionType.Manual);
				break;
				
				// Shouldn't happen, but if it does, revert to the default
			default:
				// Direct is also the field's initial value. An unknown panel type is stored as
				// Direct rather than left unset.
				config.setNetworkConnectionType(NetworkConnectionType.Direct);
				System.err.println("Unrecognized network configuration type (" + newType + ")");
		}
		// This is stored before the flag is cleared. If storing throws, the panel stays marked as
		// modified.
		WebLightPreferences.setNetworkConfiguration(config);
		networkConnectionPanel.setModified(false);
	}
	
	/**
	 * Creates a new instance of the object
	 */
	public NetworkConfiguration() {
	}
	
	/**
	 * Creates a new instance of the object.
	 * @param networkConnectionType type of network connection to use
	 */
	public NetworkConfiguration(NetworkConnectionType networkConnectionType) {
		// A null argument replaces the Direct default with null.
		this();
		setNetworkConnectionType(networkConnectionType);
	}
	
	/**
	 * Type of network connection
	 */
	public enum NetworkConnectionType {
		/**
		 * Java serializes enum constants by name. Renaming one stops stored configurations from
		 * being read back, and both switches also match these names.
		 */
		Direct,
		System,
		Manual
	};
	
	/** Getter for property defaultProxyHost.
	 * @return Value of property defaultProxyHost.
	 */
	public String getDefaultProxyHost() {
		return defaultProxyHost;
	}
	
	/** Setter for property defaultProxyHost.
	 * @param defaultProxyHost New value of property defaultProxyHost.
	 */
	public void setDefaultProxyHost(String defaultProxyHost) {
		this.defaultProxyHost = defaultProxyHost;
	}
	
	/** Getter for property defaultProxyPort.
	 * @return Value of property defaultProxyPort.
	 */
	public int getDefaultProxyPort() {
		return defaultProxyPort;
	}
	
	/** Setter for property defaultProxyPort.
	 * @param defaultProxyPort New value of property defaultProxyPort.
	 */
	public void setDefaultProxyPort(int defaultProxyPort) {
		// There is no range check, so any int is kept as it is, such as -1 or 70000. An unset port
		// stays 0.
		this.defaultProxyPort = defaultProxyPort;
	}
	
	/** Getter for property httpProxyHost.
	 * @return Value of property httpProxyHost.
	 */
	public String getHttpProxyHost() {
		return httpProxyHost;
	}
	
	/** Setter for property httpProxyHost.
	 * @param httpProxyHost New value of property httpProxyHost.
	 */
	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}
	
	/** Getter for property httpProxyPort.
	 * @return Value of property httpProxyPort.
	 */
	public int getHttpProxyPort() {
		return httpProxyPort;
	}
	
	/** Setter for property httpProxyPort.
	 * @param httpProxyPort New value of property httpProxyPort.
	 */
	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}
	
	/** Getter for property httpsProxyHost.
	 * @return Value of property httpsProxyHost.
	 */
	public String getHttpsProxyHost() {
		return httpsProxyHost;
	}
	
	/** Setter for property httpsProxyHost.
	 * @param httpsProxyHost New value of property httpsProxyHost.
	 */
	public void setHttpsProxyHost(String httpsProxyHost) {
		this.httpsProxyHost = httpsProxyHost;
	}
	
	/** Getter for property httpsProxyPort.
	 * @return Value of property httpsProxyPort.
	 */
	public int getHttpsProxyPort() {
		return httpsProxyPort;
	}
	
	/** Setter for property httpsProxyPort.
	 * @param httpsProxyPort New value of property httpsProxyPort.
	 */
	public void setHttpsProxyPort(int httpsProxyPort) {
		this.httpsProxyPort = httpsProxyPort;
	}
	
	/** Getter for property networkConnectionType.
	 * @return Value of property networkConnectionType.
	 */
	public NetworkConnectionType
		getNetworkConnectionType() {
			return networkConnectionType;
	}
	
	/** Setter for property networkConnectionType.
	 * @param networkConnectionType New value of property networkConnectionType.
	 */
	public void setNetworkConnectionType(
		NetworkConnectionType
			networkConnectionType) {
		this.networkConnectionType = networkConnectionType;
	}
	
	/** Default host for proxy settings */
	private String defaultProxyHost;
	
	/** Default port for proxy settings */
	private int defaultProxyPort;
	
	/** HTTP host for proxy settings */
	private String httpProxyHost;
	
	/** HTTP port for proxy settings */
	private int httpProxyPort;
	
	/** HTTPS host for proxy settings */
	private String httpsProxyHost;
	
	/** HTTPS port for proxy settings */
	private int httpsProxyPort;
	
	/**
	 * Starts as Direct. The hosts start null and the ports start 0.
	 */
	private NetworkConnectionType
		networkConnectionType = NetworkConnectionType.Direct;
}
