package com.bellelor.sql;

import com.bellelor.log.Factory;
import com.bellelor.util.DynamicClassLoaderFactory;

import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * ConnectionFactory is a singleton factory that produces {@link Connection} instances.
 *
 * Connections to a database require more then connecting to an resource, the resource is described by URL.
 * Connecting to the resource may require a SQL Driver class, which can be loaded from a
 * per-driver dynamic class path.
 */
public class ConnectionFactory  {

	/**
	 * The log to use for this class.
	 */
	private static Log LOG = Factory.getJCLog(ConnectionFactory.class);

	/**
	 * The connection property key for the user name.
	 */
	public static final String PROPERTY_KEY_USER = "user";

	/**
	 * The connection property key for the password.
	 */
	public static final String PROPERTY_KEY_PASSWORD = "password";

	/**
	 * The singleton instance of this class.
	 */
	private static ConnectionFactory connectionFactory = new ConnectionFactory();

	/**
	 * Obtain a reference to this singleton connection factory instance.
	 *
	 * @return the reference to this connection factory singleton
	 */
	public static ConnectionFactory getInstance() {
		// Created when the class loads, so all callers share one driver cache.
		return connectionFactory;
	}

	/**
	 * Protected constructor so compilers or peers can see no other constructors.
	 */
	protected ConnectionFactory() {}

	/**
	 * Get the class loader name of a specific driver name.
	 */
	protected String getClassLoaderName(String driverName) {
		// For example, driver a.b.Drv uses the loader named a.b.Drv.DynamicClassLoader.path: the
		// driver class name plus a fixed suffix.
		return driverName + ".DynamicClassLoader.path";
	}

	/**
	 * Get the class loader for the specific driver name.
	 */
	protected DynamicClassLoaderFactory.DynamicClassLoader getDynamicClassLoader(String driverName) {
		return DynamicClassLoaderFactory.getDynamicClassLoader(getClassLoaderName(driverName));
	}

	/**
	 * Add a URL to the classloader path used by this factory to load database drivers.
	 */
	public void addDriverClassPath(String driverName, URL url) {
		// Add URLs before the first getDriver call for this name, because getDriver caches the
		// driver it creates.
		getDynamicClassLoader(driverName).addURL(url);
	}

	/**
	 * Get the Driver instance for the given driver class name.
	 * A driver already created by this factory or registered with the
	 * DriverManager is reused; otherwise the driver class is loaded through
	 * its dynamic class loader, wrapped in a DriverProxy if needed, and registered.
	 *
	 * The driver class must implement interface java.sql.Driver if no drivers
	 * could be found in the driver manager.
	 *
	 * ClassNotFoundException, InstantiationException and IllegalAccessException are translated
	 * into CausedSQLException.
	 *
	 * @param driverName non-empty name of the driver to create and use
	 * @return the driver for the name
	 * @exception SQLException if the driver cannot be found, created or accessed
	 */
	public Driver getDriver(String driverName) throws SQLException {

		if (LOG.isTraceEnabled()) {
			LOG.trace("getDriver(" + driverName + ")");
		}

		// First look to see if we have already created the driver
		Driver result = (Driver) driverByName.get(driverName);
		// Lookup order is this factory's cache, then drivers the DriverManager already holds, then
		// loading the class.
		if (result == null) {

			/* Since DriverManager created drivers use the VM system classloader
			   they do not have to be registered again.
			*/
			Enumeration drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				Object driver = drivers.nextElement();
				// Matched by exact class name. A DriverProxy registered here reports DriverProxy's
				// name, so it is found through driverByName instead.
				if (driverName.equals(driver.getClass().getName())) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("getDriver(" + driverName + ") found in DriverManager");
					}

					// Returned without being added to driverByName, so the DriverManager is asked
					// again on the next call.
					return (Driver) driver;
				}
			}

			try {
				//Loading the class is required for the driver manager to accept the driver
				Class driverClass = Class.forName(driverName, true, getDynamicClassLoader(driverName));
				// A class that does not implement Driver fails here with a ClassCastException,
				// which is not translated.
				result = (Driver) driverClass.newInstance();
				if (LOG.isDebugEnabled()) {
					LOG.debug("getDriver(" + driverName + ") created Driver instance");
				}

				//Registration is required for the driver manager to accept the driver.
				if (result.getClass().getClassLoader() != DriverManager.class.getClassLoader()) {
					result = new DriverProxy(result);
					if (LOG.isDebugEnabled()) {
						LOG.debug("getDriver(" + driverName + ") created DriverProxy");
					}
					DriverManager.registerDriver(result);
				}

				// Only reached on success, so a failed lookup is retried on every call.
				driverByName.put(driverName, result);

			} catch (ClassNotFoundException cnfe) {
				// The cause's type sets getErrorCode, which isClassNotFound and isBadDriver rely
				// on.
				throw new CausedSQLException("Cannot find driver", cnfe);
			} catch (InstantiationException ie) {
				throw new CausedSQLException("Cannot create driver", ie);
			} catch (IllegalAccessException iae) {
				throw new CausedSQLException("Cannot access driver", iae);
			}
		}

		return result;
	}

	/**
	 * Map driver names to registered driver instances.
	 */
	private HashMap driverByName = new HashMap();

	/**
	 * The SQL state to use when no connect can be created.
	 */
	private static final String SQL_STATE_CANNOT_CONNECT = "08001";

	/**
	 * Class not found driver error code.
	 */
	public static final int VENDOR_CODE_CLASS_NOT_FOUND = 1;
	/**
	 * Not instantiable driver error code.
	 */
	public static final int VENDOR_CODE_NOT_INSTANTIATABLE = 2;
	/**
	 * Not accessible driver error code.
	 */
	public static final int VENDOR_CODE_NOT_ACCESSIBLE = 3;

	/**
	 * Use the DriverManager.getConnection method with the given properties
	 * and return the resulting connection.
	 *
	 * @param url the non-null URL of the database pointed to by the driver
	 * @param properties the non-null properties to use - specifically this can have the user/password to use
	 * @return the connection to the database
	 */
	public Connection createConnection(String url, Properties properties) throws SQLException {

		// A null driver name selects the DriverManager path.
		return createConnection(url, null, properties);
	}

	/**
	 * Connect with the named driver, or with the DriverManager if no driver name
	 * is given, using the given properties and return the resulting connection.
	 *
	 * @param url the non-null URL of the database pointed to by the driver
	 * @param driverName the class name of the driver to use, or null to use the DriverManager
	 * @param properties the non-null properties to use - specifically this can have the user/password to use
	 * @return the connection to the database
	 */
	public Connection createConnection(String url, String driverName, Properties properties) throws SQLException {

		try {
			if (driverName != null) {
				Driver driver = getDriver(driverName);
				// Under the JDBC Driver contract, connect returns null when the driver does not
				// accept the URL, and that null is returned as is.
				return driver.connect(url, properties);
			} else {
				return DriverManager.getConnection(url, properties);
			}

		} catch (RuntimeException re) {
			/* This should never happen but unfortunately it does.
			   Transforming it this way can only make things better.
			*/
			String message = re.getLocalizedMessage();
			// Some runtime exceptions carry no message, so the class name keeps the text
			// meaningful.
			if (message == null) {
				message = re.getClass().getName();
			}
			// A RuntimeException cause matches no vendor code, so getErrorCode falls back to
			// SQLException's default of 0.
			throw new CausedSQLException("An unhandled database problem \"" + message + "\" prevents connecting to \"" + url + "\"", re);
		}
	}

	/**
	 * Inspect an Exception to see if a {@link ConnectionFactory} encapsulated it
	 * because the driver class was not found.
	 */
	public static boolean isClassNotFound(SQLException sqle) {
		// Only exceptions built here count. Any other SQLException gives false even if its error
		// code is 1.
		return (sqle instanceof CausedSQLException) ? (sqle.getErrorCode() == VENDOR_CODE_CLASS_NOT_FOUND) : false;
	}

	/**
	 * Inspect an Exception to see if a {@link ConnectionFactory} encapsulated it.
	 */
	public static boolean isNotInstantiable(SQLException sqle) {
		return (sqle instanceof CausedSQLException) ? (sqle.getErrorCode() == VENDOR_CODE_NOT_INSTANTIATABLE) : false;
	}

	/**
	 * Inspect an Exception to see if a {@link ConnectionFactory} encapsulated it.
	 */
	public static boolean isNotAcessible(SQLException sqle) {
		return (sqle instanceof CausedSQLException) ? (sqle.getErrorCode() == VENDOR_CODE_NOT_ACCESSIBLE) : false;
	}

    /**
	 * Inspect an Exception to see if a {@link ConnectionFactory} encapsulated it because
	 * the driver could not be instantiated or accessed.
     */
	public static boolean isBadDriver(SQLException sqle) {
		// Class-not-found is not included; use isClassNotFound for that case.
		return isNotInstantiable(sqle) || isNotAcessible(sqle);
	}

	/**
	 * The CausedSQLException class exists to capture exceptions that are not SQLExceptions,
	 * translating them into SQL Exceptions that pass on the message.
	 */
	public class CausedSQLException extends SQLException {

		/**
		 * The exception that caused this one to be thrown/created.
		 */
		private Throwable causedBy;

		/**
		 * Create an exception with the cannot-connect SQL state wrapping the given cause.
		 */
		public CausedSQLException(String reason, Throwable causedBy) {
			// Every instance carries SQL state 08001, whatever the cause.
			super(reason, SQL_STATE_CANNOT_CONNECT);
			this.causedBy = causedBy;
		}

		/**
		 * Return a well know vendor code if one exists.
		 */
		public int getErrorCode() {
			// The code comes from the cause's type: 1, 2 or 3 for the three reflective failures,
			// otherwise the inherited code.
			if (causedBy instanceof ClassNotFoundException) {
				return VENDOR_CODE_CLASS_NOT_FOUND;
			} else if (causedBy instanceof InstantiationException) {
				return VENDOR_CODE_NOT_INSTANTIATABLE;
			} else if (causedBy instanceof IllegalAccessException) {
				return VENDOR_CODE_NOT_ACCESSIBLE;
			} else {
				return super.getErrorCode();
			}
		}

		/**
		 * @return the exception that caused this instance to be constructed.
		 */
		public Throwable getCausedBy() {
			return causedBy;
		}
	}

}
