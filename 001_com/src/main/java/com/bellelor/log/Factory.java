package com.bellelor.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * Factory is the parent of most factories. It makes use of only protected helper
 * methods so the derivative can make public accessor methods but hide more general constructors.
 */
public class Factory {

	/**
	 * Return the commons log object to use.
	 *
	 * This will use jakarta commons logging and fall back to the old simple log
	 * if the first call fails for any reason.
	 *
	 * @param cls the non-null class whose name is the Log object name.
	 *
	 * @return jakarta commons Log if it exists otherwise Simple Log
	 */
	public static Log getJCLog(Class cls) {

		Log log = null;
		// Catches Throwable so that linkage errors from commons-logging discovery still leave a
		// usable log. The warning goes to the fallback log itself.
		try {
			log = LogFactory.getLog(cls);
		} catch (Throwable t) {
			// cls must be non-null here as well, or getName throws.
			log = new SimpleLog(cls.getName());
			log.warn("Using Simple Logging", t);
		}

		return log;
	}

	/**
	 * Constructor required sos the compiler nor peers can see a default one
	 */
	protected Factory() {}

}
