package com.bellelor.sql;

import com.bellelor.log.Factory;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;

/**
 * Committer is a utility class that really should have been implemented in the SQL standard's Connection.
 *
 * Rollback and Commit are a set of methods that are part of the Connection class but a few points need to be expanded upon.
 */
public class Committer {

	/**
	 * The log to use for this class
	 */
	private static Log LOG = Factory.getJCLog(Committer.class);

	/**
	 * Global switch allowing turnOffAutoCommit to turn auto-commit off.
	 */
	private static boolean allowOff = false;

	/**
	 * Turn auto-commit off for the connection if does not fail only retruns true if turned off,
	 * false otherwise.
	 *
	 * This is an assistance methods to encourage programmers to NOT call
	 * Connection.setAutocommit(false) in their own code.
	 */
	public static boolean turnOffAutoCommit(Connection connection) {

		try {
			// Returns false without touching the connection unless allowOff is set, the connection
			// is non-null and auto-commit is currently on.
			if (allowOff && connection != null && connection.getAutoCommit()) {
				connection.setAutoCommit(false);
				LOG.debug("Turned off autoCommit");
				return true;
			}

		} catch (Exception e) {
			/**
			 * Bad anything can go wrong and autocommit of connection is not as reliable as it should be.
			 */
			LOG.debug("Ignored exception turning off autoCommit", e);
		}
		// Also reached after any exception, so false covers both an error and nothing to do.
		return false;
	}

	/**
	 * Turn auto-commit on for the connection if it is off.
	 *
	 * This is an assistance methods to encourage programmers to NOT call
	 * Connection.setAutocommit(true) in their own code.  The connection will
	 * be committed before auto commits are turned back on.  This is
	 * suitable for try blocks in finally blocks - careful since they DON'T
	 * catch exceptions.
	 */
	public static void turnOnAutoCommit(Connection connection) throws SQLException {

		if (connection != null && !connection.getAutoCommit()) {
			// The commit comes first so pending work is committed explicitly. If it throws,
			// auto-commit stays off and the SQLException reaches the caller.
			connection.commit();
			connection.setAutoCommit(true);
			LOG.debug("Turned on autoCommit");
		}
	}

	/**
	 * Commits the connection's changes since the last commit if it is not in autocommit.
	 *
	 * @param connection the connection that may or may not have autocommit on
	 * @return true if the connection was committed, false otherwise.
	 */
	public static boolean commitIfNeeded(Connection connection) throws SQLException {

		// A null connection throws NullPointerException here, since there is no null check unlike
		// the two methods above.
		if (!connection.getAutoCommit()) {
			connection.commit();
			return true;
		}

		return false;
	}

	/**
	 * Rollback the connection's changes since the last commit if it is not in autocommit.
	 *
	 * @param connection the connection that may or may not have autocommit on
	 * @return true if the connection was rolled back, false otherwise.
	 */
	public static boolean rollbackIfPossible(Connection connection) throws SQLException {

		// In auto-commit mode there is nothing pending to roll back, so false is returned.
		if (!connection.getAutoCommit()) {
			connection.rollback();
			return true;
		}

		return false;
	}

	/**
	 * Constructor do nothing but wont allow the compiler or peers to gen. one either.
	 */
	protected Committer() {}
}
