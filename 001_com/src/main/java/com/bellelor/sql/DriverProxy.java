package com.bellelor.sql;

import com.bellelor.log.Factory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * DriverProxy is a database driver that delegates to another driver so that
 * a driver loaded by another classloader can be registered with the DriverManager.
 */
public class DriverProxy implements Driver {

	/**
	 * The current log for the DriveProxy class
	 */
	private static Log LOG = Factory.getJCLog(DriverProxy.class);


	/**
	 * Register some class to be a Driver.isInstance to some instance in the DriverManager's registered or create a driver proxy for this class to hide a class loader boundary.
	 *
	 * @param driverClass the class of the driver to register
	 * @return true if the driver class was registered or false for all other cases
	 */
	public static boolean registerDriver(Class driverClass) throws SQLException {

		if (LOG.isTraceEnabled()) {
			LOG.trace("registerDriver(" + driverClass + ")");
		}

		// A null class returns false without consulting the DriverManager.
		if (driverClass != null) {
			Enumeration drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				// isInstance also matches subclasses of driverClass. A proxy wrapping such a
				// driver does not match, since the proxy's own class is tested.
				if (driverClass.isInstance(drivers.nextElement())) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("registerDriver(" + driverClass + ") found registered driver");
					}

					return true;
				}
			}

			try {
				// newInstance runs the constructor before the cast, so a non-Driver class is still
				// instantiated once before the ClassCastException.
				return registerDriver((Driver) driverClass.newInstance());

			} catch (ClassCastException cce) {
				// These failures are logged and reported as false instead of thrown. Only the
				// registration itself can throw SQLException.
				LOG.warn("Cannot register non-driver " + (driverClass == null ? "null" : driverClass.getName()), cce);
				return false;

			} catch (InstantiationException ie) {
				LOG.error("Cannot create driver", ie);
				return false;

			} catch (IllegalAccessException iae) {
				LOG.error("Cannot create driver", iae);
				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * Register some driver w/ a DriverManager or a proxy of the driver.
	 * If an equal driver is already registered nothing is done. If the driver
	 * was loaded by another class loader than the DriverManager a new driver
	 * proxy is registered. Othewise just register the driver.
	 *
	 * @param forDriver the driver object to be registered
	 * @return true if the forDriver was found or registered, false if it is null
	 */
	public static boolean registerDriver(Driver forDriver) throws SQLException {

		if (LOG.isTraceEnabled()) {
			LOG.trace("registerDriver(" + forDriver + ")");
		}

		if (forDriver != null) {
			/*
			 * When a driver is loaded, i.e. Class.forName,
			 * it is also registered.  Here we check if it is registered
			 * using forDriver.equals(...)
			 */
			Enumeration drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				// With Object.equals this is identity, so a proxy already wrapping forDriver is
				// not matched.
				if (forDriver.equals(drivers.nextElement())) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("registerDriver(" + forDriver + ") found registered driver");
					}

					return true;
				}
			}

			/*
			 * Driver has not been registered for the DriverManager at this level
			 */
			if (forDriver.getClass().getClassLoader() != DriverManager.class.getClassLoader()) {
				DriverManager.registerDriver(new DriverProxy(forDriver));
				if (LOG.isDebugEnabled()) {
					LOG.debug("registerDriver(" + forDriver + ") registered proxy for driver");
				}

			} else {
				DriverManager.registerDriver(forDriver);
				if (LOG.isDebugEnabled()) {
					LOG.debug("registerDriver(" + forDriver + ") registered driver");
				}

			}
			// True both when registered now and when already present.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Protected constructor for a proxy of the given driver.
	 */
	protected DriverProxy(Driver forDriver) {
		// forDriver may be null, which gives the empty-proxy defaults below.
		this();
		this.forDriver = forDriver;
	}

	/**
	 * The driver for which this instance is a proxy.
	 */
	private Driver forDriver = null;

	/**
	 * @return the Driver instance wrapped by this proxy.
	 */
	public Driver getDriver() {
		return forDriver;
	}

	/**
	 * Protected constructor for a proxy without a driver.
	 */
	protected DriverProxy() {}

	/**
	 * Determine if the wrapped driver can handle the given URL.
	 *
	 * @param url the url to be checked
	 *
	 * @return false is forDriver is null, otherwise the forDriver reponse
	 *
	 * @exception SQLException if the forDriver throws one
	 */
	public boolean acceptsURL(String url) throws SQLException {
		// With no wrapped driver, the proxy accepts no URL.
		return (forDriver == null) ? false : forDriver.acceptsURL(url);
	}

	/**
	 * Return the database connection the wrapped driver creates for the URL.
	 *
	 * @param url <required> the url to connect to
	 * @param properties <required> the property set used to acquire the connection
	 *
	 * @return the connection for the url or null if there is none
	 *
	 * @exception SQLException if the connection cannot be made
	 */
	public Connection connect(String url, Properties properties)  throws SQLException {
		// A null return also signals that the URL is not accepted, and DriverManager then tries
		// the next driver.
		return (forDriver == null) ? null : forDriver.connect(url, properties);
	}

	/**
	 * Get the major version number for the driver.
	 *
	 * @return 1 is forDriver is null, otherwise the forDriver number
	 */
	public int getMajorVersion() {
		// An empty proxy reports version 1.0.
		return (forDriver == null) ? 1 : forDriver.getMajorVersion();
	}

	/**
	 * Get the minor version number for the driver.
	 *
	 * @return 0 if forDriver is null, otherwise the forDriver number
	 */
	public int getMinorVersion() {
		return (forDriver == null) ? 0 : forDriver.getMinorVersion();
	}

	/**
	 * Get the properties associated with the url.
	 *
	 * @param url the url for which the properties are to be fetched
	 * @param properties the callers proposed properties
	 *
	 * @return a non-null array containing the known properties
	 *
	 * @exception SQLException if forDriver is null or the forDriver dies
	 */
	public DriverPropertyInfo[] getPropertyInfo(java.lang.String url, Properties properties) throws SQLException {
		if (forDriver == null) {
			// Unlike the other methods, a missing driver is an error here.
			throw new SQLException("Driver is not configured");
		} else {
			return forDriver.getPropertyInfo(url, properties);
		}
	}

	/**
	 * Determine if the forDriver is JDBCCompliant or not.
	 *
	 * @return false if forDriver is null, otherwise the forDriver value
	 */
	public boolean jdbcCompliant() {
		return (forDriver == null) ? false : forDriver.jdbcCompliant();
	}

	/**
	 * Get the parent logger of the wrapped driver.
	 *
	 * @return the forDriver parent logger
	 * @throws SQLFeatureNotSupportedException if the forDriver does not support it
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		if (forDriver == null) {
			// UnsupportedOperationException is unchecked, so it escapes callers that only catch
			// SQLFeatureNotSupportedException.
			throw new UnsupportedOperationException("Wrapped driver is not set");
		} else {
			return forDriver.getParentLogger();
		}
	}
}
