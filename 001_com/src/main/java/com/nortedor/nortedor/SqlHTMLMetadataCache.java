/*
 * Stores content errors (line number, line index and description) per URI in one SQL table and
 * reads them back as rows, description sets, URI lists or handler callbacks. The constructor
 * records the connection and table name and then prepares the one insert statement that
 * addContentError reuses under a lock, while each query prepares its own statement. A URL policy
 * decides which errors are stored at all. A cached row count is cleared on insert, delete, clear
 * and close, and getErrorCount rebuilds it lazily with a count query.
 */
package com.nortedor.nortedor;

import com.bellelor.log.Factory;
import com.bellelor.net.URLFactory;
import com.bellelor.sql.Committer;
import com.bellelor.util.IteratorEnumeration;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/***
 * Stores the content errors found in sgml files like html, xml or sgml
 * in a relational data store, keyed by URL.
 */
public class SqlHTMLMetadataCache {
	
	private static Log LOG = Factory.getJCLog(SqlHTMLMetadataCache.class);
	
	/***
	 * Creates a new Metadata instance using the default table name.
	 * @param db the database connection to store metadata in
	 */
	public SqlHTMLMetadataCache(Connection db) throws SQLException {
		// Delegates with the default table name, so the errors go to the sgmlerror table.
		this(db, ErrorTableNameDefault);
	}
	
	/***
	 * Creates a new Metadata instance.
	 * @param db the database connection to store metadata in
	 * @param errorName the database table to store content errors in
	 */
	public SqlHTMLMetadataCache(Connection db, String errorName) throws SQLException {
		// Both fields must be set before prepareStatements runs, because the insert SQL is built
		// from ErrorTableName and prepared on DB.
		ErrorTableName = errorName;
        DB = db;
        prepareStatements();
    }

    public boolean turnOffAutoCommit() {
        return false;
    }

    public void turnOnAutoCommit() throws SQLException {
        // Hands the connection to Committer and does nothing more itself.
        Committer.turnOnAutoCommit(DB);
    }
    
    public void cancelUpdate() throws SQLException {
		if (DB != null) {
			try {
			// Rollback runs first and the finally block always switches auto-commit off, so even a
			// failed rollback leaves the connection in manual-commit mode.
			DB.rollback();
			} finally {
				cancelAutoCommit();
			}
		}
	}
    
    public void cancelAutoCommit() throws SQLException {
    	if (DB != null) {
    		DB.setAutoCommit(false);
        } else {
			LOG.warn("No connection cancelAutoCommit");
		}
    }

    /***
     * Prepares the insert statement
     * @throws SQLException if a database error occurs creating the statement
     */
    public void prepareStatements() throws SQLException {
        /* Prepared insert */
        AddErrorStatement = DB.prepareStatement(
            "insert into " + ErrorTableName
            + "(uri, linenumber, lineindex, description) "
            + "values(?, ?, ?, ?)"
        );
    }


    /***
     * Closes the insert statement and releases the connection
     * @throws SQLException if a database error occurs closing the statement
     */
    public void close() throws SQLException {
    	// Clears the cached count before the connection is dropped; afterwards the methods that
    	// test DB for null return empty results or do nothing.
    	resetErrorCount();
        if (AddErrorStatement != null) AddErrorStatement.close();
        DB = null;
    }


    /***
     * Stores a content error for a URL, if the policy accepts that URL.
     * @param url the URL the error was found in
     * @param error the content error
     * @throws StorageException if a database error occurs
     */
    public void addContentError(URL url, ContentError error)
    throws StorageException {
    	// A URL the policy rejects is dropped silently, and the cached count stays valid because
    	// nothing is written.
    	if (!isAcceptingContentErrors(url)) return;
    	// The count is invalidated before the insert, so a failed insert costs only one extra
    	// count query later.
    	resetErrorCount();
        try {
        	// The single shared statement holds parameters between calls, so the four setters and
        	// the execute must run as one unit per thread.
        	synchronized (AddErrorStatement) {
        		AddErrorStatement.setString(1, url.toString());
        		AddErrorStatement.setInt(2, error.getLineNumber());
        		AddErrorStatement.setInt(3, error.getLineIndex());
        		AddErrorStatement.setString(4, error.getDescription());
                AddErrorStatement.executeUpdate();
        	}
        } catch (SQLException sqle) {
			LOG.error("addContentError", sqle);
        	throw new StorageException(sqle);
        }
        if (LOG.isDebugEnabled()) {
        	LOG.debug("addContentError complete " + url.toString()
				+ "@" + error.getLineNumber() + ":" + error.getLineIndex()
				+ "=" + error.getDescription());
        }
	}
	public ContentErrorEnumeration listContentErrors(URL url) throws StorageException {
		// Matches on the exact string form of the URL, so two spellings of the same address count
		// as different keys.
		return listContentErrors(url.toString());
	}
	public ContentErrorEnumeration listContentErrors(String url) throws StorageException {
		if (DB == null) return SqlContentErrorEnumeration.getEmptySqlContentErrorEnumeration();
		try {
			// The statement and the open result set are both handed to the returned enumeration
			// and are not closed here; rows come in line order, then index order.
			PreparedStatement select = DB.prepareStatement(
				"select linenumber, lineindex, description, uri "
				+ " from " + ErrorTableName
				+ " where uri = ?"
				+ " order by linenumber, lineindex");
			select.setString(1, url);
			ResultSet results = select.executeQuery();
			return new SqlContentErrorEnumeration(select, results);
		} catch (SQLException sqle) {
			throw new StorageException(sqle);
		}
	}
	public ContentError[] findAllContentErrors(URLPattern pattern) throws StorageException {
    	return findContentErrors(pattern, null);
    }
	/**
	 * A null descriptions array means every description matches; otherwise only exact members of
	 * the array do, so {"A"} keeps rows described A and drops rows described B.
	 */
	public ContentError[] findContentErrors(URLPattern pattern, String[] descriptions) throws StorageException {
		//TODO: Performance: use SQL LIKE operator instead of entire table scan.
		if (DB == null) return new ContentError[0];
		boolean findAll;
		Set dSet;
		if (descriptions == null) {
			findAll = true;
			dSet = null;
		} else {
			findAll = false;
			dSet = new HashSet(Arrays.asList(descriptions));
		}
		LinkedList returns = new LinkedList();
		URLFactory urlFactory = URLFactory.getInstance();
		try {
			PreparedStatement select = DB.prepareStatement(
				"select linenumber, lineindex, description, uri "
					+ " from " + ErrorTableName
					+ " order by uri, linenumber, lineindex");
			ResultSet results = select.executeQuery();
			URL url;
			// Every row of the table is read and filtered in Java; a pattern score of zero or more
			// counts as a match, and a null pattern matches all rows.
			while (results.next()) {
				String desc = results.getString(3);
				if (findAll || dSet.contains(desc)) {
					try {
						url = urlFactory.getURL(results.getString(4));
						if (pattern == null || pattern.score(url) >= 0) {
							ContentError error = new ContentError(desc, results.getInt(1), results.getInt(2));
							error.setUrl(url);
							// The LinkedList keeps the SQL order by uri, line number and index,
							// and the array below preserves it.
							returns.add(error);
						}
					} catch (MalformedURLException mue) {
						// A row whose stored URI cannot be parsed is logged and skipped, so the
						// scan goes on.
						LOG.warn("Ignored URL " + results.getString(4), mue);
					}
				}
			}
			results.close();
			select.close();
			
			ContentError[] errors = new ContentError[returns.size()];
			return (ContentError[]) returns.toArray(errors);
		} catch (SQLException sqle) {
			throw new StorageException(sqle);
		}
	}
	public void foreachContentError(ContentErrorHandler handler) throws StorageException {
		if (DB == null) return;
		PreparedStatement select = null;
		ResultSet results = null;
		try {
			select = DB.prepareStatement(
					"select linenumber, lineindex, description, uri "
					+ " from " + ErrorTableName
					+ " order by uri, linenumber, lineindex");
			results = select.executeQuery();
			int lineNumber, lineIndex;
			String desc, uri;
			while (results.next()) {
				lineNumber = results.getInt(1);
				lineIndex = results.getInt(2);
				desc = results.getString(3);
				uri = results.getString(4);
				// The handler is called once per row in uri, line, index order, and receives the
				// raw URI string without any parsing.
				handler.handleContentError(uri, lineNumber, lineIndex, desc);
			}
		} catch (SQLException sqle) {
			throw new StorageException(sqle);
		} finally {
			// Both resources are closed in finally whichever way the loop ends, and close failures
			// are only logged so they never hide the first exception.
			if (results != null) {
				try {
					results.close();
				} catch (SQLException sqle) {
					LOG.warn("Error closing content error results", sqle);
				}
			}
			if (select != null) {
				try {
					select.close();
				} catch (SQLException sqle) {
					LOG.warn("Error closing content error statement", sqle);
				}
			}
		}
	}

	/**
	 * Once a LIKE query fails this becomes false for the life of the instance, and later calls go
	 * straight to the full-table scan.
	 */
	private boolean isLikePatternSupported = true;
	private String sqlWildCard = "%";
	public SortedSet getContentErrors(URLPattern pattern) throws StorageException {
		if (DB == null) return new TreeSet(Collections.EMPTY_SET);
		PreparedStatement select = null;
		ResultSet results = null;
		if (pattern == null) {
			try {
				select = DB.prepareStatement(
					"select distinct uri, description "
					+ " from " + ErrorTableName);
				results = select.executeQuery();
			} catch (SQLException sqle) {
				throw new StorageException(sqle);
			}
		} else {
			// Narrow the rows in SQL first; fall back to a full scan if LIKE fails
			if (isLikePatternSupported) {
				try {
					select = DB.prepareStatement(
						"select distinct uri, description "
						+ " from " + ErrorTableName
						+ " where uri like ? and uri like ? and uri like ?");
					// A null pattern part becomes a lone wildcard; protocol "http" becomes "http%"
					// and host "h" becomes "%h%", so the LIKE only narrows the rows and
					// pattern.score still makes the final decision.
					String param;
					param = pattern.getProtocol();
					if (param == null) {
						param = sqlWildCard;
					} else {
						param += sqlWildCard;
					}
					select.setString(1, param);
					param = pattern.getHost();
					if (param == null) {
						param = sqlWildCard;
					} else {
						param = sqlWildCard + param + sqlWildCard;
					}
					select.setString(2, param);
					param = pattern.getFile();
					if (param == null) {
						param = sqlWildCard;
					} else {
						param = sqlWildCard + param + sqlWildCard;
					}
					select.setString(3, param);
					results = select.executeQuery();
				} catch (SQLException sqle) {
					// Turning the flag off here makes the full-scan branch below run in this same
					// call, so the caller still gets a result.
					isLikePatternSupported = false;
					sqle.printStackTrace();
				}
			}
			
			if (!isLikePatternSupported) {
				try {
					select = DB.prepareStatement(
						"select distinct uri, description "
						+ " from " + ErrorTableName);
					results = select.executeQuery();
				} catch (SQLException sqle) {
					throw new StorageException(sqle);
				}
			}
		}
		// The set holds descriptions, not URIs, so each description appears once, in natural
		// string order, whenever any matching URL has it.
		SortedSet returns = new TreeSet();
		try {
			URLFactory urlFactory = URLFactory.getInstance();
			URL url;
			while (results.next()) {
				try {
					url = urlFactory.getURL(results.getString(1));
					// The stored URI is parsed again because the LIKE filters only loosely match
					// parts of it.
					if (pattern == null || pattern.score(url) >= 0) {
						returns.add(results.getString(2));
					}
				} catch (MalformedURLException mue) {
					// ignore, advance to next
				}
			}
		} catch (SQLException sqle) {
			throw new StorageException(sqle);
		}
		try {
			results.close();
			select.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		return returns;
	}
	public Enumeration listContentErrors(URLPattern pattern) throws StorageException {
		// Wraps the sorted description set, so the enumeration yields each matching description
		// once, in sorted order.
		return new IteratorEnumeration(getContentErrors(pattern).iterator());
	}
	public Enumeration listContentErrors() throws StorageException {
		try {
			Statement select = DB.createStatement();
			// Distinct descriptions across the whole table; the open statement and result set are
			// handed to the enumeration.
			ResultSet results = select.executeQuery(
				"select distinct description "
				+ " from " + ErrorTableName);
			return new SqlStringEnumeration(select, results);
		} catch (SQLException sqle) {
			throw new StorageException(sqle);
		}
	}
	protected URL toURL(String url) throws MalformedURLException {
		// Parses through the shared URLFactory instance, the same parser the scans use.
		return URLFactory.getInstance().getURL(url);
	}
	public SqlURLEnumeration listContentErrorURLs() throws StorageException {
		try {
			Statement select = DB.createStatement();
			// Each stored URI appears once, whatever its number of errors.
			ResultSet results = select.executeQuery(
				"select distinct uri "
				+ " from " + ErrorTableName);
			return new SqlURLEnumeration(select, results);
		} catch (SQLException sqle) {
			throw new StorageException(sqle);
		}
	}
	public SqlURLEnumeration listContentErrorURLs(String contentError) throws StorageException {
		if (DB == null) return SqlURLEnumeration.getEmptySqlURLEnumeration();
		try {
			PreparedStatement select = DB.prepareStatement(
				"select distinct uri "
					+ " from " + ErrorTableName
					+ " where description = ?");
			// The description must match exactly; the enumeration receives the statement and its
			// open result set.
			select.setString(1, contentError);
			ResultSet results = select.executeQuery();
			return new SqlURLEnumeration(select, results);
		} catch (SQLException sqle) {
			throw new StorageException(sqle);
		}
	}

	/***
     * Removes the content errors of a URL from the database
     * @param url the URL whose content errors are removed
     * @throws StorageException if a database error occurs
     */
    public void deleteContent(URL url) throws StorageException {
		// Delegates to deleteContentErrors, so a null connection makes this a no-op.
		deleteContentErrors(url);
	}
	public void clearContent() throws StorageException {
		try {
			clearContentErrors();
		} catch (SQLException sqle) {
			throw new StorageException("Content cannot be cleared", sqle);
		}
	}
	protected void clearContentErrors() throws SQLException {
		// The count is cleared first because the delete below removes every row in the table.
		resetErrorCount();
		Statement delete = DB.createStatement();
		delete.executeUpdate("delete from " + ErrorTableName);
		delete.close();
	}
    public void deleteContentErrors(URL url)
    throws StorageException {
		if (DB != null) {
			try {
				PreparedStatement delete = DB.prepareStatement(
					"delete from " + ErrorTableName
					+ " where uri = ?");
				delete.setString(1, url.toString());
				// The cached count is cleared only when rows were actually removed, so deleting an
				// unknown URL keeps the cache.
				if (delete.executeUpdate() > 0) {
					resetErrorCount();
				}
				delete.close();
			} catch (SQLException sqle) {
				throw new StorageException(sqle);
			}
		}
	}

    /***
     * The database connection used to gather and store metadata
     */
    protected Connection DB;


    /***
     * The set of columns and column definitions for the Error table
     */
    protected static String ContentErrorColumnDefinitions =
		"uri longvarchar"
		+ ", linenumber integer"
		+ ", lineindex integer"
		+ ", description varchar(255)";

    /***
     * The column or columns to create the Error table index on
     */
    protected static String ContentErrorIndexColumns =
		"uri";


    /***
     * The name of the table holding ContentError metadata
     */
	protected static String ErrorTableNameDefault = "sgmlerror";
    /**
     * Starts as the default, and the two-argument constructor overwrites it before any statement
     * is prepared.
     */
    protected String ErrorTableName = ErrorTableNameDefault;

    /***
     * Creates a table to hold ContentError metadata, along with its index
     * @param db database connection
     * @throws SQLException if database error occurs
     */
    protected static void createErrorTable(Connection db, String name) throws SQLException {
        // Static and independent of any instance: it creates the table and then its index, so a
        // failed create skips the index.
        Statement create = db.createStatement();
        create.executeUpdate(
            "create table " + name
            + " (" + ContentErrorColumnDefinitions + ")"
        );
        create.close();
        createErrorIndex(db, name);
    }
    protected static void createErrorTable(Connection db) throws SQLException {
        createErrorTable(db, ErrorTableNameDefault);
    }

    /***
     * Creates an index on the ContentError table
     * @param db database connection
     * @throws SQLException if database error occurs
     */
    protected static void createErrorIndex(Connection db, String name) throws SQLException {
        Statement create = db.createStatement();
        // The index name is the table name plus byuri, so the default table gets the index
        // sgmlerrorbyuri.
        create.executeUpdate(
            "create index " + name + "byuri on " + name
            + "(" + ContentErrorIndexColumns + ")"
        );
        create.close();
    }

    /***
     * The JDBC insert statement
     */
    PreparedStatement AddErrorStatement;
	
	public boolean isAcceptingContentErrors(URL url) {
		// The default policy answers until setContentErrorsPolicy installs another one.
		return contentErrorsPolicy.isAllowed(url);
	}
	
	private URLPolicy contentErrorsPolicy = new DefaultURLPolicy();

	/**
	 * Sets the policy deciding which URLs accept content errors.
	 * @param policy the policy, or null for the default policy
	 */
	public void setContentErrorsPolicy(URLPolicy policy) {
		// Null restores a fresh default policy, so contentErrorsPolicy is never null and
		// isAcceptingContentErrors cannot fail on it.
		if (policy == null) policy = new DefaultURLPolicy();
		contentErrorsPolicy = policy;
	}
	
	public URLPolicy getContentErrorsPolicy() {
		return contentErrorsPolicy;
	}
	
	/**
	 * Null means unknown; the count is computed on the next getErrorCount call.
	 */
	private Integer errorCount = null;
	
	protected void resetErrorCount() {
		errorCount = null;
	}
	
	public int getErrorCount() throws StorageException {
		// The field is read once into a local, so a reset from another thread during this call
		// cannot turn the returned value null.
		Integer val = errorCount;
		if (val == null) {
			synchronized (this) {
				try {
					// The count query runs under the instance lock, so two callers do not compute
					// the count at the same time in this block.
					errorCount = new Integer(countErrors());
				} catch (SQLException ex) {
					throw new StorageException("Cannot count errors", ex);
				}
				val = errorCount;
			}
		}
		return val.intValue();
	}
	
	protected int countErrors() throws SQLException {
		// Without a connection the count is zero, and getErrorCount caches that zero.
		if (DB == null) return 0;
        
        Statement select = null;
        ResultSet results = null;
        try {
            select = DB.createStatement();
            results = select.executeQuery(
                "select count(*) "
                + " from " + ErrorTableName
            );
            int value;
            // A count query normally returns one row; the zero branch only covers a driver that
            // returns none.
            if (results.next()) {
                value = results.getInt(1);
            } else {
                value = 0;
            }
            return value;
        } finally {
            if (results != null) {
                try {
                    // Close failures are logged and swallowed so that the count, or the original
                    // exception, still reaches the caller.
                    results.close();
                } catch (Exception ex) {
					LOG.warn("Error closing error count", ex);
                }
            }
            if (select != null) {
                try {
                    select.close();
                } catch (Exception ex) {
					LOG.warn("Error closing error count query", ex);
                }
            }
        }
	}
}
