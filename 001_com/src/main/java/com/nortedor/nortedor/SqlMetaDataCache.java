/*
 * Stores per-document crawl metadata (content type, length, three timestamps, response code,
 * message and protocol error) in a metadata table keyed by normalized URI. Links between documents
 * go in a reference table, and both tables are used over the single JDBC connection given to the
 * constructor. Single-document reads go through restore, which checks a synchronized 400-entry LRU
 * map of beans before querying and also caches a URL-only bean when no row exists. put writes the
 * row first and only then refreshes that map. Every change fires an event through a lazily created
 * dispatcher and clears the memoized broken-link count. Link queries join both tables and pass
 * each row to a handler.
 */
package com.nortedor.nortedor;

import com.bellelor.log.Factory;
import com.bellelor.weblight.UrlEnumerationEmpty;
import com.bellelor.wrt.validator.URLFactory;
import com.bellelor.wrt.validator.WebLink;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;

/**
 * Metadata cache that stores document metadata and the references between
 * documents in JDBC tables, with an in-memory LRU cache of metadata beans.
 */
public class SqlMetaDataCache implements MetadataCache, URLFactory
{
	private static Log LOG = Factory.getJCLog( SqlMetaDataCache.class);	

    /**
     * Create new JDBC meta data database.
     * @param db Database connection.
     * @throws SQLException Database error.
     */
    public SqlMetaDataCache( Connection db) throws SQLException
    {
        // The bean map is created before anything else so that getCachedBean and cacheBean always
        // find a map, even though they are first reached only after the connection is set.
        createCache();
        // A null count means "unknown"; getBrokenLinkCount recomputes it from the database on the
        // next call.
        brokenLinkCount = null;//dirty
        this.DB = db;
        // Must follow the assignment of DB, because preparing the shared statements dereferences
        // the connection; the table-name fields are already set by their initializers at this
        // point.
        prepareStatements();
    }
    
    /**
     * Create new JDBC meta data database.
     * @param db Database connection. Used for all transactions.
     * @param normalizer URL Normalizer. Not used; URLs are normalized by the URL factory.
     * @throws SQLException
     */
    public SqlMetaDataCache( Connection db, URLNormalizer normalizer) throws SQLException
    {
        // The normalizer argument is ignored; normalization always goes through the shared URL
        // factory in normalize.
        this( db);
    }
    

    /**
     * Normalizes the URL with the shared URL factory.
     * This method is used internally to normalize the table entries.
     */
    @Override
    public URL normalize( URL url)
    {
        // Every uri and touri value written to the tables, and every lookup parameter, passes
        // through here. That way a lookup with an equivalent but differently written URL still
        // matches the stored row.
        return com.bellelor.net.URLFactory.getInstance().normalize( url);
    }
    
    /** JDBC connection */
    protected Connection DB;
    
    /**
     * Values stored in the one-character inline column: getExternalReferences selects rows with
     * InlineFalse and getInlineReferences rows with InlineTrue.
     */
    protected static String InlineFalse = "N", InlineTrue="Y";
    
    /** Finalize */
    public void close() throws SQLException
    {
        // Listeners are dropped first so that no event reaches them after the connection is
        // released.
        removeAllMetadataEventListeners();
        if( DeleteStatement != null) {
        	DeleteStatement.close();
        }
        if( InsertDataStatement != null) {
        	InsertDataStatement.close();
        }
        if( InsertDataStatement != null) {
        	InsertDataStatement.close();
        }
        // After this getOrderedURLs sees the null connection and returns an empty enumeration
        // instead of querying.
        DB = null;
    }
    
   

    /**
     * Prepared once and reused by every call. deleteReferences synchronizes on DeleteStatement
     * around its set-and-execute, and InsertDataStatement is bound and executed only inside the
     * synchronized put.
     */
    protected PreparedStatement DeleteStatement, InsertDataStatement;

protected void prepareStatements() throws SQLException
{
    // Removes every reference row whose source uri equals parameter 1; deleteReferences is its
    // only user.
    DeleteStatement
        = DB.prepareStatement( "delete from "
            + ReferenceTableName
            + " where uri = ?");
    
    // Parameter 1 is the uri. Parameters 2 to 9 hold the same fields in the same order as the
    // update statement's parameters 1 to 8, each shifted by one, and put binds them accordingly.
    InsertDataStatement
        = DB.prepareStatement ( "insert into "
            + MetadataTableName
            + "(" + "uri, " + "contenttype, "
            + "contentlength," + "lastmodified,"
            + "lastrequested, " + "expires, "
            + "responsecode, "
            + "responsemessage, "
            + "protocolerror) " + "values"
            + "(" + "?, ?, ?, ?, ?, ?, ?, " + "?, ?" + ")");
}

/**
 * Prepared anew on each put and closed there. The uri is the last parameter, number 9, so
 * positions 1 to 8 match the column order that restoreFromResults reads.
 */
protected PreparedStatement prepareUpdateDataStatement() throws SQLException
{
    return DB.prepareStatement ( "update "
        + MetadataTableName + " set "
        + "contenttype = ?, " + "contentlength = ?, lastmodified = ?,"
        + "lastrequested = ?, expires= ?, "
        + "responsecode = ?, " + "responsemessage = ?, "
        + "protocolerror = ?" + " where uri = ?");
}

    /**
     * Get Meta Data for the URL
     */
	public Metadata getMetadata( URL url) throws StorageException 
	{
		// The new object is handed this cache as its URL factory and filled in place by restore.
		// When nothing is stored, it keeps whatever values the Metadata constructor gave it.
		Metadata returns = new Metadata( url, this);
		restore( returns);
		return returns;
	}
	
	/**
	 * Gets the metadata. The HTML metadata cache is not used.
	 */
	@Override
	public Metadata getMetadata( URL url, SqlHTMLMetadataCache htmlCache) throws StorageException
	{
		// The HTML cache argument is ignored; the result is the same as getMetadata(url).
		return getMetadata( url);
	}
    
	/**
	 * Restores the metadata for the destination metadata object.
	 */
	@Override
	public void restore( Metadata doc) throws StorageException
	{
		if( LOG.isTraceEnabled()) {
			LOG.trace( "restore url=" + doc.getURL());
		}
		// Normalizing makes the cache key and the select parameter match the form in which put
		// stored the uri.
		URL url = normalize( doc.getURL());
		//URL minus reference
		if( url.getRef() != null) {
			try {
				url = com.bellelor.net.URLFactory.getInstance().getURL( url.getProtocol(), url.getHost(),
							url.getPort(), url.getFile());
			} catch( MalformedURLException ignored) { }
		}
		// A hit may be a full bean or the URL-only bean that getFromDb caches for a missing row.
		MetadataBean bean = getCachedBean( url);
		if( bean != null) {
			if( LOG.isDebugEnabled()) {
				LOG.debug( "MetadataBeanCache hit (url=" + bean.getUrl() + ", lastRequested="
					+ bean.getLastRequested() + ")");
			}
			// A zero lastRequested is taken to mean nothing is stored: the document is left
			// untouched, restored() is not called, and no query runs. A known miss therefore costs
			// no database round trip.
			if( 0l != bean.getLastRequested()) {
				copyFromBean( bean, doc);
				doc.restored();
			}
		} else {
			// Only a cache miss reaches the database, and getFromDb caches a bean in both of its
			// outcomes.
			getFromDb( url, doc);
		}
	}
		
	private void getFromDb( URL url, Metadata doc) throws StorageException
	{
		PreparedStatement statement = null;
		ResultSet results = null;
		try {                
			// The URL here is already normalized and has no fragment, so it matches the form of
			// the stored uri key.
			statement = prepareSelectMetadataByUriStatement( url);
			results = statement.executeQuery();
			//Empty?
			if( results.next()) {
				restoreFromResults( doc, results);
				doc.restored();
				MetadataBean bean = new MetadataBean();
				// The bean is filled from the restored document, so the cache holds exactly what
				// the document received.
				copyToBean( doc, bean);
				cacheBean( bean);
				LOG.debug( "MetadataBeanCache miss " + url);
			} else {
				//Nothing Restored - Never Touched
				MetadataBean bean = new MetadataBean();
				// Only the URL is set on this bean. Caching it makes the next restore of the same
				// URL a cache hit that skips the query.
				bean.setUrl( url);
				cacheBean( bean);
				LOG.debug( "MetadataBeanCache nak " + url);
			}
		//Couldn't restore
		} catch(SQLException sqle) {
			// The message uses the caller's original URL, which may differ from the normalized,
			// fragment-free one actually queried.
			throw new StorageException("Error restoring " + doc.getURL().toString(), sqle);
		} finally {        
			// Each close has its own try so that a failure closing the results still lets the
			// statement close. Errors are logged rather than thrown, so they cannot replace an
			// exception already propagating.
			if( results != null) {
				try {
					results.close();
				} catch( Throwable thrown) {
					LOG.error( "Cannot close select by uri results", thrown);
				}
			}
			if( statement != null) {
				try {
					statement.close();
				} catch( Throwable thrown) {
					LOG.error( "Cannot close select by uri statement", thrown);
				}
			}
		}
	}
	/**
	 * Restore the doc metadata from the given results assuming a select 
	 * with column order
	 * ContentType, ContentLength, LastModified, LastRequested, Expires,
	 * ResponseCode, ResponseMessage, ProtocolError
	 * @param doc Metadata to populate
	 * @param results SQL result set
	 * @throws SQLException Error restoring (runtime)
	 */
	public void restoreFromResults( Metadata doc, ResultSet results) throws SQLException
	{
		// Column positions are fixed: 1 to 8 as listed above. The join queries reuse the same
		// first eight columns, with m.uri at 9 and r.uri at 10, so reordering any select list
		// breaks this mapping.
		doc.setContentType( results.getString(1));
		// getInt returns 0 for an SQL NULL, so a missing length or response code becomes 0.
		doc.setContentLength( results.getInt( 2));
		// Time columns are converted by getTimeInMillis, which reads a long unless useSqlTimestamp
		// is overridden to return true.
		doc.setLastModified( getTimeInMillis( results, 3));
		doc.setLastRequested( getTimeInMillis( results, 4));
		doc.setExpiration( getTimeInMillis( results, 5));
		doc.setResponseCode( results.getInt(6));
		doc.setResponseMessage( results.getString(7));
		doc.setProtocolError( results.getString(8));
	}
	
	/* Put Convenience */
	private void clearMetadata() throws SQLException
	{
		// Removes every metadata row in one unparameterized statement; clear calls this after
		// clearReferences.
		Statement delete = DB.createStatement();
		delete.executeUpdate( "delete from " + MetadataTableName);
		delete.close();
	}
	
	/**
	 * Expects an already normalized URI string and returns true when at least one row was removed.
	 * put uses the result to choose between an updated and an added event.
	 */
	private boolean deleteMetadata( String urls) throws SQLException
	{
		PreparedStatement delete = DB.prepareStatement( "delete from "
			+ MetadataTableName + " where uri = ?");
		delete.setString( 1, urls);
		int count = delete.executeUpdate();
		delete.close();
		return count > 0;
	}
	
	/**
	 * Delete the metadata for the URL. Any references within the document
	 * are also deleted.
	 * @param url The URL to be removed from the cache.
	 * @throws StorageException Storage exception occurred.
	 */
	@Override
	public void deleteMetadata( URL url) throws StorageException
	{
		// Order: outgoing references, then the metadata row, then the in-memory bean, then the
		// event. The cache entry is dropped so that a later restore reads the database again, and
		// the event also clears the broken-link count.
		try {
			deleteReferences( url);
			deleteMetadata( normalize( url).toString());
			uncache( url);
			fireMetadataDeletedEvent( url);
		} catch(IOException ioe) {
			throw new StorageException( ioe);
		} catch(WWContentHandlerException wche) {
			throw new StorageException( wche);
		} catch(SQLException sqle) {
			throw new StorageException( sqle);
		}
	}
	
	/**
	 * Delete metadata
	 */
	@Override
	public void deleteMetadata( Metadata meta) throws StorageException
	{
		deleteMetadata( meta.getURL());
	}
	
	@Override
	public void clear() throws StorageException
	{
		// Starts false, so if getAutoCommit itself throws, the finally block still runs and sets
		// autocommit to false.
		boolean isAutoCommit = false;
		try {
			isAutoCommit = DB.getAutoCommit();
			if( !isAutoCommit) {
				LOG.trace( "clear turning on autocommit");
				// With autocommit on, each of the two bulk deletes commits by itself and does not
				// wait for a caller's commit.
				DB.setAutoCommit( true);
			}
			// References go before metadata; clearReferences drops and recreates the reference
			// table when its delete fails.
			clearReferences();
			clearMetadata();
			// The bean map is emptied as well; otherwise restore could return beans for rows that
			// no longer exist.
			cache.clear();
			fireMetadataClearedEvent();
		} catch(IOException ioe) {
			throw new StorageException( ioe);
		} catch(WWContentHandlerException wche) {
			throw new StorageException( wche);
		} catch(SQLException sqle) {
			throw new StorageException( sqle);
		} finally {
			// Autocommit is only switched back when it was off on entry, and it is then restored
			// to false; a failure here is only logged.
			if( !isAutoCommit) {	
				try {
					LOG.trace( "clear turning off autocommit");
					DB.setAutoCommit( isAutoCommit);
				} catch( Exception ex) {
					LOG.warn( "Error turning off autocommit", ex);
				}
			}
		}
	}
	/**
	 * An empty hook that receives timing and call messages from put, the URL listings and
	 * countURLs; subclasses can override it to record them.
	 */
	protected void trace(String what)
	{
	}
	
	
	/**
	 * Write the metadata to the DB, updating an existing row or inserting
	 * a new one, then update the cache and fire an updated or added event.
	 */
	@Override
	public synchronized void put( Metadata doc) throws StorageException
	{
		trace( "put(" + doc.getURL()+")");
		
		// This one normalized string is the key for the update, the fallback delete and the
		// insert.
		String urls = normalize( doc.getURL()).toString();
		try {
			//Prepare updating data.
			PreparedStatement updateStatement = prepareUpdateDataStatement();
			// The uri goes in the ninth parameter, the where clause; 1 to 8 are the data columns.
			updateStatement.setString( 9, urls);
			updateStatement.setString( 1, doc.getContentType());
			updateStatement.setInt( 2, doc.getContentLength());
			setTimeInMillis( updateStatement, 3, doc.getLastModified());
			setTimeInMillis( updateStatement, 4, doc.getLastRequested());
			setTimeInMillis( updateStatement, 5, doc.getExpiration());
			updateStatement.setInt( 6, doc.getResponseCode());
			// A null message or protocol error is bound as SQL NULL of type CHAR rather than
			// passed to setString.
			setStringOrNull( updateStatement, 7, doc.getResponseMessage());
			setStringOrNull( updateStatement, 8, doc.getProtocolError());
			// Update is tried first. A positive row count means a row for this uri already
			// existed, so no insert is needed.
			boolean isUpdate = updateStatement.executeUpdate() > 0;
			updateStatement.close();
			if( !isUpdate) {					
				// No row was updated, so the delete normally removes nothing and returns false,
				// which leads to an added event; if it did remove a row, the event is an update.
				isUpdate = deleteMetadata( urls);
				//Insert data
				InsertDataStatement.setString( 1, urls);
				// Insert positions are those of the update shifted by one, because the uri comes
				// first here.
				InsertDataStatement.setString( 2, doc.getContentType());
				InsertDataStatement.setInt( 3, doc.getContentLength());
				setTimeInMillis( InsertDataStatement, 4, doc.getLastModified());
				setTimeInMillis( InsertDataStatement, 5, doc.getLastRequested());
				setTimeInMillis( InsertDataStatement, 6, doc.getExpiration());
				InsertDataStatement.setInt( 7, doc.getResponseCode());
				setStringOrNull( InsertDataStatement, 8, doc.getResponseMessage());
				setStringOrNull( InsertDataStatement, 9, doc.getProtocolError());
				// Reusing the shared insert statement relies on put being synchronized, so that
				// two puts never interleave their parameter bindings.
				InsertDataStatement.executeUpdate();
			}
			//Must update cache after DB, not before
			updateCache( doc);
			// isUpdate is true when the update matched or the fallback delete removed a row.
			if( isUpdate) {
				fireMetadataUpdatedEvent( doc);
			} else {
				fireMetadataAddedEvent( doc);
			}
		} catch(WWContentHandlerException wche) {
			throw new StorageException( wche);
		} catch(SQLException sqle) {
			throw new StorageException( sqle);
		} catch(IOException ioe) {
			throw new StorageException( ioe);
		}
	}
	
	/**
	 * Binds null as SQL NULL of type CHAR; any other value is bound with setString.
	 */
	protected static void setStringOrNull( PreparedStatement statement,
		int position, String value) throws SQLException
	{
		if( value == null) {
			statement.setNull( position, Types.CHAR);
		} else {
			statement.setString( position, value);
		}
	}

	/**
	 * Default name of the metadata table, used by createMetadataTable(Connection) and as the
	 * initial MetadataTableName.
	 */
	protected static String MetadataTableNameDefault = "wwdocmetadata";

	/**
	 * The select text is built once from the table name's value at construction, so assigning
	 * MetadataTableName later does not change this query.
	 */
	protected String MetadataTableName = MetadataTableNameDefault,
		selectMetadataByUriQuery = "select contenttype, contentlength,lastmodified,lastrequested, expires, "
			+ "responsecode, responsemessage, protocolerror from "
			+ MetadataTableName + " where uri = ?";

	/**
	 * Binds the URL's string form as given; callers pass it normalized and without fragment. The
	 * caller must close the returned statement.
	 */
	protected PreparedStatement prepareSelectMetadataByUriStatement( URL url) throws SQLException
	{
		PreparedStatement statement = DB.prepareStatement( selectMetadataByUriQuery);
		statement.setString( 1, url.toString());
		return statement;
	}

	/**
	 * Times are stored as bigint millisecond counts, matching useSqlTimestamp returning false. uri
	 * is the primary key, so the table keeps one row per normalized URL.
	 */
	protected static String getMetadataColumnDefinitions( Connection db) throws SQLException
	{
		String timestampType = "bigint";
		return "uri longvarchar primary key, "
			+ "contenttype varchar(64), contentlength integer, lastmodified " + timestampType + ", "
			+ "lastrequested " + timestampType + ", "
			+ "expires " + timestampType + ", "
			+ "responsecode integer, "
			+ "responsemessage varchar(255), "
			+ "protocolerror varchar(64)";
	}

	/**
	 * Override to return true to store and read time columns as SQL timestamps instead of long
	 * milliseconds; the column type in getMetadataColumnDefinitions would have to match.
	 */
	protected boolean useSqlTimestamp()
	{
		return false;
	}

	/**
	 * In long mode an SQL NULL reads as 0, which restore treats as "never requested" once it is
	 * copied into a cached bean.
	 */
	protected long getTimeInMillis( ResultSet results, int col) throws SQLException
	{
		if( useSqlTimestamp()) {
			return results.getTimestamp( col).getTime();
		} else {
			return results.getLong( col);
		}
	}

	/**
	 * Write counterpart of getTimeInMillis: the millisecond value is wrapped in a Timestamp or
	 * bound as a plain long, depending on useSqlTimestamp.
	 */
	protected void setTimeInMillis( PreparedStatement statement, int col, long millis) throws SQLException
	{
		if( useSqlTimestamp()) {
			Timestamp time = new Timestamp( millis);
			statement.setTimestamp( col, time);
		} else {
			statement.setLong( col, millis);
		}
	}

	/**
	 * Creates the metadata table under the given name with the column layout that the insert,
	 * update and select statements expect.
	 */
	protected static void createMetadataTable( Connection db, String name) throws SQLException
	{
		Statement create = db.createStatement();
		create.executeUpdate( "create table " + name + "(" 
			+ getMetadataColumnDefinitions( db) + ")");
		create.close();
	}

	/**
	 * Creates the table under the default name, which matches the initial MetadataTableName.
	 */
	protected static void createMetadataTable( Connection db) throws SQLException
	{
		createMetadataTable( db, MetadataTableNameDefault);
	}

	/* Reference Table Section */
	/**
	 * References are stored in a table which indicates if a link is
	 * inline.
	 * "inline"  <- "char(1)" : 'Y', 'N'.
	 */
	protected static String ReferenceTableNameDefault = "wwdocreference";

	/**
	 * Per-instance table name, read when the shared statements are prepared and each time a query
	 * string is built.
	 */
	protected String ReferenceTableName = ReferenceTableNameDefault;

	/**
	 * Reference table column definitions.
	 */
	protected static String ReferenceColumnDefinitions =
		"uri longvarchar, touri longvarchar, toref  longvarchar, inline char(1)";

	/**
	 * Adds an index on the source uri, used by the deletes, listReferences and the from queries,
	 * and one on touri, used by listReferers and the to queries.
	 */
	protected static void createReferenceTable( Connection db, String name) throws SQLException
	{
		//Create the table
		Statement create = db.createStatement();
		create.executeUpdate( "create table "
			+ name  + "("+ ReferenceColumnDefinitions + ")");
		create.executeUpdate( "create index reffrom on " + name + "(uri)");
		create.executeUpdate( "create index refto on " + name + "(touri)");
		create.close();
	}

	/**
	 * Creates the reference table under the default name; clearReferences uses this when it falls
	 * back to recreating the table.
	 */
	protected static void createReferenceTable( Connection db) throws SQLException
	{
		createReferenceTable( db, ReferenceTableNameDefault);
	}
	
	@Override
	public void setReferences( URL from, WebLink[] links) throws StorageException
	{
		//Delete references
		from = normalize( from);
		// All existing references from the page are removed first, so setting the same page twice
		// leaves no duplicate rows. A null or empty link array just clears them.
		deleteReferences( from);
		if( (links != null) && (links.length > 0)) {
			PreparedStatement addLinkStatement = null;
			WebLink lastLink = null;
			try {
				// The source uri is bound once as parameter 1 and stays bound across executions,
				// because JDBC keeps parameter values until they are cleared.
				addLinkStatement = prepareInsertReferenceFromStatement(from);
				for( int widx = 0; widx < links.length; ++widx) {
					final WebLink link = links[ widx];
					// Remembered only to name the failing link in the error message.
					lastLink = link;
					// A link whose URL cannot be resolved is logged and skipped inside
					// insertReference; only an SQL error stops the loop. Rows inserted before the
					// error stay written unless the caller rolls back.
					insertReference( addLinkStatement, link);
				}
			} catch( SQLException ex) {
				String message;
				// A null statement means prepareInsertReferenceFromStatement itself failed, so no
				// link was being inserted yet.
				if( addLinkStatement != null) {
					if( lastLink == null) {
						message = "Error inserting unknown reference from " + from;
					} else {
						message = "Error inserting " + lastLink + " from " + from;
					}
				} else {
					message = "Error preparing insert reference statement from " + from;
				}
				throw new StorageException( message, ex);
			} finally {
				if( addLinkStatement != null) {
					try {
						addLinkStatement.close();
					} catch( Exception closeEx) {
						LOG.warn( "Error closing insert reference statement", closeEx);
					}
				}
			}
		}
	}

	/**
	 * Add a non-inline reference from a URL to another URL.
	 * @param from Page containing reference
	 * @param to Page referenced
	 * @throws StorageException SQL Error
	 */
	@Override
	public void addExternalReference( URL from, URL to) throws StorageException
	{
		// Stored with inline set to "N", which is how getExternalReferences finds it.
		addReference( from, to, false);
	}

		
	/**
	 * Add a reference from a URL to another URL.
	 * @param from Page containing reference
	 * @param to Target page being referenced
	 * @param isInline True if the reference is inline, false otherwise
	 * @throws StorageException SQL error
	 */
	@Override
	public void addReference( URL from, URL to, boolean isInline) throws StorageException
	{
		// Prepares and closes one statement for this single reference; setReferences shares one
		// statement across a whole link array instead.
		PreparedStatement statement = null;
		try {
			statement = prepareInsertReferenceFromStatement( from);
			// No source position is known here, so the line number and character index columns are
			// stored as NULL.
			insertReference( statement, to, isInline, null, null);
		} catch(SQLException sqle) {
			throw new StorageException( "Cannot add reference from " + from
				+ " to " + to, sqle);
		} finally {
			if( statement != null) {
				try {
					statement.close();
				} catch( SQLException sqle) {
					LOG.warn( "Error closing insert reference statement from "
						+ from + " to " + to, sqle);
				}
			}
		}
	}
	
	/**
	 * Delete all entries in the reference table for which the URL is
	 * "from" the reference.
	 */
	@Override
	public void deleteReferences( URL from) throws StorageException
	{
		try {
            // Synchronizing on the shared statement keeps another thread from rebinding parameter
            // 1 between set and execute.
            synchronized( DeleteStatement) {
                DeleteStatement.setString( 1, normalize( from).toString());
                DeleteStatement.executeUpdate();
            }
		} catch(SQLException sqle) {
			throw new StorageException( "Cannot delete references", sqle);
		}
	}

	private void clearReferences() throws SQLException
	{
		// Deletes every reference row. If the delete fails, the table is dropped and recreated
		// empty instead.
		Statement statement = DB.createStatement();
		try {
			statement.executeUpdate( "delete from " + ReferenceTableName);
			statement.close();
		//Fall back to recreating the table
		} catch( SQLException sqle) {
			LOG.warn( "References cannot be deleted", sqle);
			statement = DB.createStatement();
			// A fresh statement is used because the first one may be unusable after its failed
			// update.
			statement.executeUpdate( "drop table " + ReferenceTableName);
			statement.close();
			createReferenceTable( DB);
		}
	}
	
	/**
	 * Get non-inline references from a URL 
	 * @param from query URL
	 * @throws StorageException SQL Error
	 */
	@Override
	public URLEnumeration getExternalReferences( URL from) throws StorageException
	{
		try {
			// Selects distinct target URI and fragment pairs for non-inline links. The statement
			// and result set are handed to the enumeration rather than closed here.
			PreparedStatement select = DB.prepareStatement( "select distinct touri, toref from "
				+ ReferenceTableName + " where uri = ?"
				+ " and inline = ?");
			select.setString( 1, normalize( from).toString());
			select.setString( 2, InlineFalse);
			ResultSet urls = select.executeQuery();
			return new SqlURLRefEnumeration( select, urls);
		} catch( SQLException sqle) {
			throw new StorageException( sqle);
		}
	}
	
	/**
	 * Add an inline reference. The reference table stores both
	 * "inline" and normal anchor links.
	 * @param from from URL
	 * @param referTo to URL
	 */
	@Override
	public void addInlineReference( URL from, URL referTo) throws StorageException
	{
		addReference( from, referTo, true);
	}
	
	/**
	 * Iterates over inline URLs from the the URL
	 * @param from Anchor.
	 * @return Enumeration of inline urls.
	 */
	@Override
	public URLEnumeration getInlineReferences( URL from) throws StorageException
	{
		try {
			// Only the target URI is selected, so inline links that differ only in fragment
			// collapse into one row.
			PreparedStatement select = DB.prepareStatement( "select distinct touri from "
				+ ReferenceTableName + " where uri = ?"
				+ " and inline = ?");
			select.setString( 1, normalize( from).toString());
			select.setString( 2, InlineTrue);
			ResultSet urls = select.executeQuery();
			return new SqlURLEnumeration( select, urls);
		} catch( SQLException sqle) {
			throw new StorageException( sqle);
		}
	}
	
	/**
	 * List references from the URL
	 */
	@Override
	public URLEnumeration listReferences( URL from) throws StorageException
	{
		try {
			// Lists inline and non-inline targets together, ordered by target URI, wrapped in
			// UniqueURLEnumeration.
			PreparedStatement select = DB.prepareStatement( "select distinct touri, toref "
				+" from "
				+ ReferenceTableName + " where uri = ?"
				+" order by touri");
			select.setString( 1, normalize( from).toString());
			ResultSet urls = select.executeQuery();
			return new UniqueURLEnumeration( new SqlURLRefEnumeration( select, urls));
		} catch( SQLException sqle) {
			throw new StorageException( sqle);
		}
	}
	
	/**
	 * Add an inline reference if the reference policy accepts
	 * references from the URL.
	 */
	@Override
	public void addReference( URL referredFrom, URL refersTo) throws StorageException
	{
		// The reference is recorded only when the policy accepts references from the source, and
		// it is stored as inline.
		if( isAcceptingReferences( referredFrom)) {
			addReference( referredFrom, refersTo, true);
		}
	}
	
	@Override
	public URLEnumeration listReferers( URL from) throws StorageException
	{
		try {
			// Reverse lookup: sources whose stored target equals the normalized URL. Stored
			// targets have no fragment, so the match is on the fragment-free form.
			PreparedStatement select = DB.prepareStatement( "select distinct uri"
				+" from "
				+ ReferenceTableName + " where touri = ?");
			select.setString( 1, normalize( from).toString());
			ResultSet urls = select.executeQuery();
			return new SqlURLEnumeration( select, urls);
		} catch( SQLException sqle) {
			throw new StorageException( sqle);
		}
	}
	
	/**
	 * URLFactory implementation; WebLink.getURL(this) in insertReference resolves links through
	 * these methods.
	 */
	public URL getURL( String url) throws MalformedURLException
	{
		return com.bellelor.net.URLFactory.getInstance().getURL( url);
	}
	
	/** Local cache of protocols visited */
	protected Hashtable Protocols;
	
	@Override
	public StringEnumeration listProtocols() throws StorageException
	{
		// Built on the first call only. Nothing in this class resets Protocols, so protocols of
		// URLs stored after that first call are not listed.
		if( Protocols == null) {
			long start = System.currentTimeMillis();
			int uc = 0;
			Protocols = new Hashtable();
			try {
				Statement select = DB.createStatement();
				// Full scan of every stored URI, parsing each one; the Hashtable keeps each
				// protocol once.
				ResultSet urls = select.executeQuery( "select uri from " + MetadataTableName);
				while( urls.next()) {
					++uc;
					URL url = getURL( urls.getString( 1));
					String proto = url.getProtocol();
					Protocols.put( proto, Boolean.TRUE);
				}
				urls.close();
				select.close();
			} catch( SQLException sqle) {
				throw new StorageException( sqle);
			} catch( MalformedURLException badURL) {
				throw new StorageException( badURL);
			}
			long millis = System.currentTimeMillis() - start;
			trace( uc + " URLs in " + millis + " millis");
		}
		return new StringEnumeration( Protocols.keys());
	}
	
	@Override
	public StringEnumeration listHostsByProtocol( String protocol) throws StorageException
	{
		// No memoization: every call scans the whole metadata table. The protocol comparison uses
		// equals and so is case-sensitive.
		long start = System.currentTimeMillis();
		int uc = 0;
		Hashtable hosts = new Hashtable();
		try {
			Statement select = DB.createStatement();
			ResultSet urls = select.executeQuery( "select uri from "
				+ MetadataTableName);
			while( urls.next()) {
				++uc;
				URL url = getURL( urls.getString( 1));
				if( protocol.equals( url.getProtocol())) {
					// Hosts are collected as Hashtable keys, so each host appears once however
					// many URIs it has.
					hosts.put( url.getHost(), Boolean.TRUE);
				}
			}
			urls.close();
			select.close();
		} catch( SQLException sqle) {
			throw new StorageException( sqle);
		} catch( MalformedURLException badURL) {
			throw new StorageException( badURL);
		}
		long millis = System.currentTimeMillis() - start;
		trace( "listHostsByProtocol: " + uc + " URLs in " + millis + " millis");
		return new StringEnumeration( hosts.keys());
	}
	
	
	/**
	 * <p>Enumerate the stored URLs in order, keeping those that match
	 * the pattern.
	 */
	@Override
	public URLEnumeration getOrderedURLs( URLPattern pattern) throws StorageException
	{
		trace( getClass().getName()+".getOrderedURLs(" + pattern + ")");
		// Filtering happens in Java, over every stored URI in uri order, not in SQL.
		return new MatchingURLEnumeration( getOrderedURLs(), pattern);
	}

	/**
	 * <p>Get an enumeration of all stored URLs ordered by URI.
	 * Returns an empty enumeration if there is no connection.
	 * </p>
	 */
	
	@Override
	public synchronized URLEnumeration getOrderedURLs() throws StorageException
	{
		trace( getClass().getName()+".getOrderedURLs()");
		URLEnumeration returns;
		if( DB == null) {
			LOG.warn( "getOrderedURLs has no connection");
			// DB is null after close; an empty enumeration is returned instead of an exception.
			returns = UrlEnumerationEmpty.getInstance();
		} else {
			try {
				Statement select = DB.createStatement();
				ResultSet urls = select.executeQuery( "select uri from "
					+ MetadataTableName + " order by uri");
				// The statement and results stay open inside the returned enumeration.
				returns = new SqlURLEnumeration( select, urls);
			} catch( SQLException sqle) {
				throw new StorageException( sqle);
			}
		}
		return returns;
	}
	
		
	@Override
	public long countURLs() throws StorageException
	{
		long startTime = System.currentTimeMillis();
		long returns = 0l;
		PreparedStatement select = null;
		ResultSet urls = null;
		try {
			// SQL treats NULL <> -6 as unknown, so rows with a NULL response code are not counted,
			// along with those whose code is -6.
			select = DB.prepareStatement( "select uri from " + MetadataTableName
				+ " where responsecode <> ?");
			select.setInt( 1, -6);
			urls = select.executeQuery();
			try {
				// On a scrollable result, last() followed by getRow() gives the row count without
				// reading every row; a forward-only result throws here, and that exception is
				// ignored.
				if( urls.last()) {
					returns = urls.getRow();
				}
			} catch( SQLException ignored) {
			}
			// Zero means either that last() failed or that there are no rows. In the empty case
			// the loop simply runs zero times, so the answer stays 0.
			if( returns == 0) {
				while( urls.next()) {
					++returns;
				}
			}
			trace( getClass().getName()+".countURLs() "
				+ " returns " + returns
				+ " in " + (System.currentTimeMillis() - startTime) + "ms");
			return returns;
		} catch( SQLException sqle) {
			throw new StorageException( sqle);
		} finally {
			if( select != null) {
				if( urls != null) {
					try {
						urls.close();
					} catch( Exception ignored) {
					}
				}
				try {
					select.close();
				} catch( Exception ignored) {
				}
			}
		}
	}
	
	/** Wildcard used for SQL */
	private String sqlWildCard = "%";

	/**
	 * The HTML metadata cache is not used.
	 */
	public Iterator iterateReferenceErrorsFrom( URLPattern pattern, SqlHTMLMetadataCache htmlCache)
		throws StorageException
	{
		// The HTML cache argument is ignored; the single-argument form does the work.
		final Iterator returns = iterateReferenceErrorsFrom( pattern);
		return returns;
	}

	/**
	 * <p>Query the metadata database to locate broken HREFs, IMGs, etc.
	 * The iterator returns <code>Metadata</code> objects of the broken link targets
	 * whose response code is outside 200-299.</p>
	 * <p>If the pattern matches any URL, all such targets are returned; otherwise only
	 * targets referenced from documents matching the pattern.</p>
	 */
	public Iterator iterateReferenceErrorsFrom( URLPattern pattern) throws StorageException
	{
		try {
			// A pattern that matches any URL needs no join: every error target is returned once,
			// without looking at who refers to it.
			final boolean anyUrl = pattern.isAny();
			final PreparedStatement select;
			if( anyUrl) {
				// An error is a response code outside 200 to 299: 404 or 0 qualify, while 200 and
				// 204 do not.
				String statement = "select m.contenttype, m.contentlength, "
					+ "m.lastmodified, m.lastrequested, m.expires, "
					+ "m.responsecode, m.responsemessage, m.protocolerror, m.uri from "
					+ MetadataTableName + " m where "
					+ "m.responsecode < " + 200
					+ " or m.responsecode > " + 299;
				if( LOG.isDebugEnabled()) {
					LOG.debug( "iterateReferenceErrorsFrom any pattern " + statement);
				}
				select = DB.prepareStatement( statement);
			} else {
				// Joins each error target to its referring rows and orders by target, so that
				// every row for one target is adjacent for the duplicate check below.
				String statement = "select m.contenttype, m.contentlength, "
					+ "m.lastmodified, m.lastrequested, m.expires, "
					+ "m.responsecode, m.responsemessage, m.protocolerror, m.uri, r.uri from "
					+ ReferenceTableName + " r, " + MetadataTableName + " m where "
					+ "(m.responsecode < " + 200
					+ " or m.responsecode > " + 299 + ") and m.uri = r.touri"
					+ " and r.uri like ? and r.uri like ? and r.uri like ? order by m.uri";
				if( LOG.isDebugEnabled()) {
					LOG.debug( "iterateReferenceErrorsFrom pattern " + statement);
				}
				select = DB.prepareStatement( statement);
				// The protocol is matched as a prefix: "http" becomes "http%". A null pattern part
				// becomes "%", which matches any non-null source uri.
				String param = pattern.getProtocol();
				if( param == null) {
					param = sqlWildCard;
				} else {
					param = param + sqlWildCard;
				}
				select.setString( 1, param);
				param = pattern.getHost();
				if( param == null) {
					param = sqlWildCard;
				} else {
					// The host and the file are matched anywhere in the source uri: host "example"
					// becomes "%example%".
					param = sqlWildCard + param + sqlWildCard;
				}
				select.setString( 2, param);
				param = pattern.getFile();
				if( param == null) {
					param = sqlWildCard;
				} else {
					param = sqlWildCard + param + sqlWildCard;
				}
				select.setString( 3, param);
			}
			long startTime = System.currentTimeMillis();
			ResultSet results = select.executeQuery();
			// Tracks the last target added, so that repeated rows for the same target add it only
			// once.
			String lastUrl = "";	
			final com.bellelor.net.URLFactory urlFactory = com.bellelor.net.URLFactory.getInstance();
			LinkedList returnsList =  new LinkedList();
			while( results.next()) {
				String url = results.getString( 9);
				if( LOG.isTraceEnabled()) {
					LOG.trace( "iterateReferenceErrorsFrom got " + url);
				}
				// lastUrl changes only when a target is added. If target T is referred to by A
				// (score -1) and then B (score 0.5), A's row is skipped and B's row adds T once.
				if( !lastUrl.equals( url)) {
					try {
						// Column 10 exists only in the join query; anyUrl is checked first, so
						// getString(10) is never called on the single-table result.
						if( anyUrl || (pattern.score( urlFactory.getURL( results.getString( 10)))
							>= 0.0f)) {
							final Metadata m = new Metadata( urlFactory.getURL( url), this);
							restoreFromResults( m, results);
							returnsList.add( m);
							lastUrl = url;
						}
					} catch( MalformedURLException ignored) {
						LOG.warn( "iterateReferenceErrorsFrom", ignored);
					}
				}
			}
			// All results are copied into a list before returning, so the statement can be closed
			// here and the iterator needs no open connection.
			results.close();
			select.close();
			return returnsList.iterator();
		} catch( SQLException sqle) {
			LOG.error( "iterateReferenceErrorsFrom SQL Error", sqle);
			throw new StorageException( sqle);
		}
	}
	
	/**
	 * Returns the enumeration of URLs with errors in response
	 * @return URLEnumeration of responses errors.
	 * @throws StorageException SQL Error
	 */
	@Override
	public URLEnumeration listResponseErrors() throws StorageException
	{
		try {
			// Same error range as iterateReferenceErrorsFrom (below 200 or above 299), listing
			// target URIs only; the statement stays open inside the enumeration.
			Statement select = DB.createStatement();
			ResultSet urls = select.executeQuery( "select uri from "
				+ MetadataTableName
				+ " where "
				+ "responsecode < " + 200
				+ " or responsecode > " + 299);
			return new SqlURLEnumeration( select, urls);
		} catch( SQLException sqle) {
			throw new StorageException( sqle);
		}
	}
    
    /** Event Dispatcher */
    protected MetadataEventDispatcher eventGenerator;
    
   
    /* Event Support Methods */
    /**
     * Adds a metadata event listener.
     *
     * @param listener the listener.
     */
    @Override
    public synchronized void addMetadataEventListener(
            MetadataEventListener listener)
    {
        // The dispatcher is created on the first listener. Until then every fire method only
        // clears the broken-link count.
        if(eventGenerator == null) {
            eventGenerator = new MetadataEventDispatcher();
        }
        eventGenerator.addMetadataEventListener(listener);
    }
    
    /**
     * Removes a metadata listener.
     *
     * @param listener the listener.
     */
    @Override
    public synchronized void removeMetadataEventListener(
            MetadataEventListener listener)
    {
        // Without a dispatcher there is no listener to remove, so nothing happens.
        if(eventGenerator != null) {
            eventGenerator.removeMetadataEventListener(listener);
        }
    }
    
    @Override
    public void removeAllMetadataEventListeners()
    {
        if(eventGenerator != null) {
            eventGenerator.removeAllMetadataEventListeners();
        }
        
    }
    
    /**
     * Fire a metadata cleared event.
     */
    protected void fireMetadataClearedEvent() throws IOException, StorageException, WWContentHandlerException
    {
    	// The count is cleared before the listener check, so it is recomputed after any change
    	// even when nobody listens.
    	resetBrokenLinkCount();
        if(eventGenerator != null) {
            eventGenerator.metadataCleared();
        }
    }
    
    /**
     * Fire a metadata updated event.
     */
    protected void fireMetadataUpdatedEvent( Metadata updated)
    	throws IOException, StorageException, WWContentHandlerException
    {
    	resetBrokenLinkCount();
        if( eventGenerator != null) {
            // Each event is a clone of the template, so the template field itself is never filled.
            MetadataEvent updateEvent = getMetadataEvent();
            updateEvent.update( updated);
            eventGenerator.fireMetadataEvent( updateEvent);
        }
    }

    /**
     * Fire a metadata added event.
     */
    protected void fireMetadataAddedEvent( Metadata added) throws IOException, StorageException, WWContentHandlerException
    {
    	resetBrokenLinkCount();
        if(eventGenerator != null) {
            MetadataEvent addEvent = getMetadataEvent();
            addEvent.add(added);
            eventGenerator.fireMetadataEvent( addEvent);
        }
    }
    
    /**
     * Fire a metadata deleted event.
     */
    protected void fireMetadataDeletedEvent( URL deleted) throws IOException, WWContentHandlerException, StorageException
    {
    	resetBrokenLinkCount();
        if(eventGenerator != null) {
            MetadataEvent deleteEvent = getMetadataEvent();
            deleteEvent.delete(deleted);
            eventGenerator.fireMetadataEvent(deleteEvent);
        }
    }
    
    /**
     * Template event whose source is this cache; getMetadataEvent clones it for every
     * notification.
     */
    MetadataEvent event = new MetadataEvent( this);
    
    protected MetadataEvent getMetadataEvent()
    {
        // Callers fill the copy with update, add or delete.
        return (MetadataEvent)event.clone();
    }
    
    
     
    /** Reference Policy */
    private ReferencePolicy referencePolicy = new DefaultReferencePolicy();
    
    /**
     * Gets the reference policy for this cache.
     */
    public ReferencePolicy getReferencePolicy()
    {
        return this.referencePolicy;
    }
     
    /**
     * Sets the link Policy.
     */
    public void setReferencePolicy( ReferencePolicy referencePolicy)
    {
        // A null argument installs the default policy, so referencePolicy is never null and
        // isAcceptingReferences can call it without a check.
        if( referencePolicy == null) {
            referencePolicy = new DefaultReferencePolicy();
        }
        this.referencePolicy = referencePolicy;        
    }
     
    /**
     * Checks the reference policy in order to determine if any given
     * URL accepts referred links.
     */
    @Override
    public boolean isAcceptingReferences( URL url)
    {
        // Decides whether the two-argument addReference records a reference at all.
        return referencePolicy.isAcceptingReferences( url);
    }
    
    /*
     * Caching Section.
     */
     
    private Map cache;
    
    private void createCache()
    {
    	// Holds at most 400 beans, evicting the least recently used. The Commons Collections
    	// LRUMap is not synchronized, so it is wrapped for concurrent callers.
    	cache = Collections.synchronizedMap( new LRUMap( 400));
    }
    
    /**
     * Uses LRU caching.
     */
    private MetadataBean getCachedBean( URL url)
    {
    	try {
    		// Lookup is keyed by URL; restore passes the normalized, fragment-free form.
    		return (MetadataBean)cache.get( url);
    	} catch( Exception ex) {
    		LOG.warn( "getCachedBean(" + url + ")", ex);
    		// Any exception from the map discards the whole cache and starts an empty one; the
    		// lookup then counts as a miss.
    		createCache();
    		return null;
    	}
    }
    
    private void updateCache( Metadata metadata)
    {
    	// An existing bean for the URL is refilled in place; otherwise a new one is made.
    	MetadataBean bean = getCachedBean( metadata.getURL());
    	if( bean == null) {
    		bean = new MetadataBean();
    	}
    	copyToBean( metadata, bean);
     	// Stored under the bean's own URL, which copyToBean takes from the metadata.
     	cacheBean( bean);
    }
    
    private void cacheBean(MetadataBean value)
    {
    	LOG.trace( "cacheBean");
    	// A null bean is ignored, so nothing is stored.
    	if( value != null) {
     		if( LOG.isDebugEnabled()) {
     			LOG.debug( "cacheBean(url=" + value.getUrl()
     				+ ", lastRequested=" + value.getLastRequested() + ")");
     		}
    		try {
    			cache.put( value.getUrl(), value);
    		} catch( Exception ex) {
    			LOG.warn( "cacheBean(" + value + ")", ex);
    			// As in getCachedBean, a failing map is replaced by an empty one, and this bean is
    			// not stored.
    			createCache();
    		}
    	}
    }

    private void copyFromBean( MetadataBean from, Metadata to)
    {
    	// Copies the cached attributes onto the document; used both for restore hits and by
    	// foreachReferrer.
    	to.copyAttributes( from);
    }
    
    private void copyToBean( Metadata from, MetadataBean to)
    {
    	// Reverse direction: the document's attributes are copied into the bean that is about to
    	// be cached.
    	to.copyAttributes( from);
    }
    
    private void uncache( URL url)
    {
    	LOG.trace( "uncache");
    	// Removes only the entry keyed by this exact URL object value.
    	cache.remove( url);
    }
    
    /**
     * Handles links from the selected metadata.
     */
    public void  foreachLinkFrom( Metadata meta, LinkMetadataHandler handler)
    	throws StorageException
    {
    	// With a null metadata or URL nothing happens and the handler is never called.
    	if( meta != null) {
    		URL url = meta.getURL();
    		if( url != null) {
    			foreachLinkFrom( url, handler);
    		}
    	}
    }

    /**
     * Process the links from the URL sequentially.
     * The handler is passed each link and the target's meta data.
     */
    public void foreachLinkFrom( URL fromUrl, LinkMetadataHandler handler)
    	throws StorageException
    {
	ResultSet results = null;
	PreparedStatement select = null;
	try {
		// Each row holds the target's metadata in columns 1 to 8, the target uri in 9, the source
		// uri in 10, and the link's line number and character index in 11 and 12.
		String statement = "select m.contenttype, m.contentlength, "
			+ "m.lastmodified, m.lastrequested, m.expires, "
			+ "m.responsecode, m.responsemessage, m.protocolerror, m.uri, "
			+ " r.uri, r.linenumber, r.lineindex  from "
			+ ReferenceTableName + " r, " + MetadataTableName + " m where "
			+ "m.uri = r.touri"
			+ " and r.uri = ? order by m.uri";
		if( LOG.isDebugEnabled()) {
			LOG.debug( "foreachLinkFrom(" + fromUrl + ") " + statement);
		}
		select = DB.prepareStatement( statement);
		// Bound with toExternalForm and not normalized, so the URL must already be in the stored
		// form for rows to match.
		select.setString( 1, fromUrl.toExternalForm());
		results = select.executeQuery();
		final com.bellelor.net.URLFactory urlFactory = com.bellelor.net.URLFactory.getInstance();
		String lastUrl = "";
		Metadata toMetadata = null;
		// The handler is called once per reference row. Consecutive rows with the same target
		// share one Metadata object, built from the first of them.
		while( results.next()) {
			String toUrl = results.getString( 9);
			if( LOG.isTraceEnabled()) {
				LOG.trace( "foreachLinkFrom got " + toUrl);
			}
			String from = results.getString( 10);
			try {
				// Rows come ordered by target, so a new Metadata is built only when the target
				// changes.
				if( !lastUrl.equals( toUrl)) {
					toMetadata = new Metadata( urlFactory.getURL( toUrl), this);
					restoreFromResults( toMetadata, results);
					lastUrl = toUrl;
				}
				WebLink link = new WebLink();
				link.setSource( from);
				link.setURL( toMetadata.getURL());
				// The character index is read only when a line number is present, matching
				// insertReference, which stores an index only together with a line.
				final int lineNumber = results.getInt( 11);
				if( !results.wasNull()) {
					link.setLineNumber( lineNumber);
					final int charNumber = results.getInt( 12);
					if( !results.wasNull()) {
						link.setCharacterNumber( charNumber);
					}
				}
				handler.handleLinkMetadata( link, toMetadata);
			} catch( MalformedURLException ignored) {
				LOG.warn( "foreachLinkFrom bad url " + from, ignored);
			}
		}
	} catch( SQLException sqle) {
		LOG.error( "foreachLinkFrom SQL Error", sqle);
		throw new StorageException( sqle);
	} finally {
		// Results are closed before the statement, and close errors are only logged.
		close( results);
		close( select);
	}
    }

    /**
     * Scan the link-meta-data database for broken links and handle each broken
     * link with the target's metadata.
     */
    public void foreachBrokenLink( LinkMetadataHandler handler) throws StorageException
    {
        // A null source selects broken links from every page.
        foreachBrokenLinkFrom( (URL)null, handler);
    }

    /**
     * Handles broken links from the selected metadata.
     * @param from Documents to search for broken links.
     * @param handler Handler that receives the broken link.
     * @throws StorageException JDBC error in processing the links.
     */
    public void foreachBrokenLinkFrom( Metadata from, LinkMetadataHandler handler)
    	throws StorageException
    {
    	// The document's URL is passed as it is; a null Metadata throws NullPointerException here.
    	foreachBrokenLinkFrom( from.getURL(), handler);
    }
    
    /**
     * Handles broken links from the selected metaded documents/
     * @param fromUrl Documents to search for broken links.
     * @param handler Handler that receives the broken link.
     * @throws StorageException JDBC error in processing the links.
     */
    public void foreachBrokenLinkFrom( URL fromUrl, LinkMetadataHandler handler) throws StorageException
    {
	ResultSet results = null;
	PreparedStatement select = null;
	try {
		// A null URL means all sources; otherwise only references from that exact stored URI are
		// handled.
		final boolean anyUrl = fromUrl == null;
		if( anyUrl) {
			// The subquery filters the error targets first; the join then gives one row per
			// reference to each, and so one handler call each.
			String statement = "select m.contenttype, m.contentlength, "
				+ "m.lastmodified, m.lastrequested, m.expires, "
				+ "m.responsecode, m.responsemessage, m.protocolerror, m.uri, "
				+ " r.uri, r.linenumber, r.lineindex  from "
				+ "(select contenttype, contentlength, lastmodified, lastrequested, "
				+ "expires, responsecode, responsemessage, protocolerror, uri from "
				+ MetadataTableName + " where responsecode < 200 or responsecode > 299 ) "
				+ "m join " + ReferenceTableName + " r"
				+ " ON r.touri = m.uri"
				+ " order by m.uri";
			if( LOG.isDebugEnabled()) {
				LOG.debug( "foreachBrokenLink any pattern " + statement);
			}
			select = DB.prepareStatement( statement);
		} else {
			String statement = "select m.contenttype, m.contentlength, "
				+ "m.lastmodified, m.lastrequested, m.expires, "
				+ "m.responsecode, m.responsemessage, m.protocolerror, m.uri, "
				+ " r.uri, r.linenumber, r.lineindex  from "
				+ ReferenceTableName + " r, " + MetadataTableName + " m where "
				+ "(m.responsecode < " + 200
				+ " or m.responsecode > " + 299 + ") and m.uri = r.touri"
				+ " and r.uri = ? order by m.uri";
			if( LOG.isDebugEnabled()) {
				LOG.debug( "foreachBrokenLinkFrom url " + statement);
			}
			select = DB.prepareStatement( statement);
			// Not normalized here, so the caller must pass the URL in the stored form.
			select.setString( 1, fromUrl.toExternalForm());
		}
		results = select.executeQuery();
		final com.bellelor.net.URLFactory urlFactory = com.bellelor.net.URLFactory.getInstance();
		String lastUrl = "";
		Metadata toMetadata = null;
		// Same row handling as in foreachLinkFrom, restricted to error targets.
		while( results.next()) {
			String toUrl = results.getString( 9);
			if( LOG.isTraceEnabled()) {
				LOG.trace( "foreachBrokenLinkFrom got " + toUrl);
			}
			String from = results.getString( 10);
			try {
				if( !lastUrl.equals( toUrl)) {
					toMetadata = new Metadata( urlFactory.getURL( toUrl), this);
					restoreFromResults( toMetadata, results);
					lastUrl = toUrl;
				}
				WebLink link = new WebLink();
				link.setSource( from);
				link.setURL( toMetadata.getURL());
				final int lineNumber = results.getInt( 11);
				if( !results.wasNull()) {
					link.setLineNumber( lineNumber);
					final int charNumber = results.getInt( 12);
					if( !results.wasNull()) {
						link.setCharacterNumber( charNumber);
					}
				}
				handler.handleLinkMetadata( link, toMetadata);
			} catch( MalformedURLException ignored) {
				LOG.warn( "foreachBrokenLinkFrom bad url " + from, ignored);
			}
		}
	} catch( SQLException sqle) {
		LOG.error( "foreachBrokenLinkFrom SQL Error", sqle);
		throw new StorageException( sqle);
	} finally {
		close( results);
		close( select);
	}
    }
	
    /**
     * Process the links to the metadata's URL sequentially.
     */
	public void foreachLinkTo( Metadata toMetadata, LinkMetadataHandler handler)
		throws StorageException
	{
		ResultSet results = null;
		PreparedStatement select = null;
		// The target's URL is taken as given, so toMetadata must not be null and its URL must
		// match the stored touri form.
		final String toUri = toMetadata.getURL().toExternalForm();
		try {
			// Reads only the reference table: column 1 is the source uri, 2 the line number, 3 the
			// character index. Rows come ordered by source and position.
			String statement = "select  r.uri, r.linenumber, r.lineindex  from "
				+ ReferenceTableName + " r "
				+ " where " +
				" r.touri = ?"
				+ " order by r.uri, r.linenumber, r.lineindex";
			if( LOG.isDebugEnabled()) {
				LOG.debug( "foreachLinkTo " + statement);
			}
			select = DB.prepareStatement( statement);
			select.setString( 1, toUri);
			results = select.executeQuery();
			com.bellelor.net.URLFactory.getInstance();
			while( results.next()) {
				final String toUrl = results.getString( 1);
				if( LOG.isTraceEnabled()) {
					LOG.trace( "foreachLinkTo got " + toUrl);
				}
				String from = results.getString( 1);
				
				WebLink link = new WebLink();
				link.setSource( from);
				link.setURL( toMetadata.getURL());
				// Column numbers are lower here than in the join queries because no metadata
				// columns come first.
				final int lineNumber = results.getInt( 2);
				if( !results.wasNull()) {
					link.setLineNumber( lineNumber);
					final int charNumber = results.getInt( 3);
					if( !results.wasNull()) {
						link.setCharacterNumber( charNumber);
					}
				}
				// Every call receives the same toMetadata object; only the link changes between
				// calls.
				handler.handleLinkMetadata( link, toMetadata);
			}
		} catch( SQLException sqle) {
			LOG.error( "foreachLinkTo SQL Error", sqle);
			throw new StorageException( sqle);
		} finally {
			close( results);
			close( select);
		}
	}
	
	public void foreachReferrer( Metadata toMetadata, LinkMetadataHandler handler)
		throws StorageException
	{
		// A null metadata or URL means there are no referrers to walk, so the handler is never
		// called.
		if( toMetadata != null) foreachReferrer( toMetadata.getURL(), handler);
	}
	
	public void foreachReferrer( URL toUrl, LinkMetadataHandler handler)
		throws StorageException
	{
		if( toUrl != null) {
		  foreachReferrer( toUrl.toExternalForm(), handler);
		}
	}
	
	public void foreachReferrer( String toUri, LinkMetadataHandler handler)
		throws StorageException
	{
		ResultSet results = null;
		PreparedStatement select = null;
		try {
			// The join is on the source uri, so each row's metadata describes the referring page;
			// column 9 is that page's URI and column 10 the same value from the reference row.
			String statement = "select m.contenttype, m.contentlength, "
				+ "m.lastmodified, m.lastrequested, m.expires, "
				+ "m.responsecode, m.responsemessage, m.protocolerror, m.uri, "
				+ " r.uri, r.linenumber, r.lineindex  from "
				+ ReferenceTableName + " r, " + MetadataTableName + " m where "
				+ "m.uri = r.uri"
				+ " and r.touri = ? order by m.uri";
			if( LOG.isDebugEnabled()) {
				LOG.debug( "foreachLinkTo(" + toUri + ") " + statement);
			}
			select = DB.prepareStatement( statement);
			select.setString( 1, toUri);
			results = select.executeQuery();
			final com.bellelor.net.URLFactory urlFactory = com.bellelor.net.URLFactory.getInstance();
			String lastUrl = "";
			Metadata metadata = null;
			while( results.next()) {
				final String toUrl = results.getString( 9);
				if( LOG.isTraceEnabled()) {
					LOG.trace( "foreachLinkTo got " + toUrl);
				}
				String from = results.getString( 10);
				try {
					if( !lastUrl.equals( toUrl)) {
						final URL metaUrl = urlFactory.getURL( toUrl);
						metadata = new Metadata( metaUrl, this);
						// A cached bean is preferred over the row's values. A missing bean is
						// filled from the row and cached, so later reads of the page can skip the
						// database.
						MetadataBean metaBean = getCachedBean( metaUrl);
						if( metaBean != null) {
						   copyFromBean( metaBean, metadata);
						} else {
						   restoreFromResults( metadata, results);
						   // Unlike the other walks, this one writes to the in-memory cache as it
						   // goes.
						   updateCache( metadata);
						}
						lastUrl = toUrl;
					}
					WebLink link = new WebLink();
					link.setSource( from);
					link.setURL( metadata.getURL());
					final int lineNumber = results.getInt( 11);
					if( !results.wasNull()) {
						link.setLineNumber( lineNumber);
						final int charNumber = results.getInt( 12);
						if( !results.wasNull()) {
							link.setCharacterNumber( charNumber);
						}
					}
					handler.handleLinkMetadata( link, metadata);
				} catch( MalformedURLException ignored) {
					LOG.warn( "foreachLinkTo bad url " + from, ignored);
				}
			}
		} catch( SQLException sqle) {
			LOG.error( "foreachLinkTo SQL Error", sqle);
			throw new StorageException( sqle);
		} finally {
			close( results);
			close( select);
		}
	}
    
	/**
	 * Null is ignored and close failures are logged, not thrown, so cleanup in finally blocks
	 * never replaces the real exception.
	 */
	private void close( Statement statement)
	{
		if( statement != null) {
			try {
				statement.close();
			} catch( SQLException ex) {
				LOG.warn( "Error closing statement " + statement, ex);
			}
		}
	}
	
	/**
	 * Same rules as the statement overload: null is ignored and failures are only logged.
	 */
	private void close( ResultSet resultSet)
	{
		if( resultSet != null) {
			try {
				resultSet.close();
			} catch( SQLException ex) {
				LOG.warn( "Error closing results " + resultSet, ex);
			}
		}
	}
	
	
	private PreparedStatement prepareInsertReferenceFromStatement( URL from) throws SQLException
	{
		// Parameter 1 holds the normalized source and is bound here. Parameters 2 to 6 (target,
		// fragment, inline flag, line number, character index) are bound for each link by
		// insertReference.
		PreparedStatement statement = DB.prepareStatement(
		    "insert into "
		    + ReferenceTableName 
		    + "(uri, touri, toref, inline, LINENUMBER, LINEINDEX)" + " values (?, ?, ?, ?, ?, ?)");
		   statement.setString( 1, normalize( from).toString());
		   if( LOG.isDebugEnabled()) {
			   LOG.debug( "prepared insert reference statement for " + normalize( from));
		   }
		return statement;
	}
        
	private void insertReference( PreparedStatement insertReferenceStatement,
		WebLink link) throws SQLException
	{
        try {
            // The link's target is resolved with this cache as URL factory. A
            // MalformedURLException is logged and the link skipped, so setReferences keeps going
            // with the next link.
            insertReference( insertReferenceStatement,
                link.getURL( this),
                link.isInline(),
                link.getLineNumber(),
                link.getCharacterNumber()
            );
			if( LOG.isDebugEnabled()) {
			  LOG.debug( "inserted reference from " + link.getSource()
			  		+ " to " + link.getHref() + "=>" + link.getURL( this));
		    }
        } catch( MalformedURLException ex) {
        	LOG.warn( "Error inserting link " + link.getHref(), ex); 
        }
	}

	/**
	 * Inserts the reference with the given insert statement, whose
	 * "from" uri has already been set.
	 * The "to" URL is stored without its reference, which is stored separately.
	 * @param insertReferenceStatement Parameterized reference statement dependent
	 * on destination table.
	 * @param to Target URL in link reference pair.
	 * @param isInline True if the link reference pair should an inline link (icon, style, frame, etc.)
	 * @param lineNumber Source reference line number
	 * @param characterNumber Source reference character index
	 * @throws SQLException Database error
	 */
	public void insertReference( PreparedStatement insertReferenceStatement,
		URL to, boolean isInline,
		Integer lineNumber, Integer characterNumber) throws SQLException
	{
		final URL nto = normalize( to);
		String toString = nto.toString();
		final String ref = to.getRef();
		if( ref != null) {
			toString = toString.substring( 0, toString.length() - ref.length()
				- 1/*for the "#" delimiter */);
			insertReferenceStatement.setString( 3, ref);
		} else {
			// A link without a fragment stores NULL in toref.
			insertReferenceStatement.setNull( 3, Types.CHAR);
		}
		insertReferenceStatement.setString( 2, toString);
		String inline = InlineFalse;
		if( isInline) {
			inline = InlineTrue;
		}
		insertReferenceStatement.setString( 4, inline);
		// The character index is stored only together with a line number; an index given without a
		// line is dropped.
		if( lineNumber != null) {
			insertReferenceStatement.setInt( 5, lineNumber);
			if( characterNumber != null) {
				insertReferenceStatement.setInt( 6, characterNumber);
			} else {
				insertReferenceStatement.setNull( 6, Types.INTEGER);
			}
		} else {
			insertReferenceStatement.setNull( 5, Types.INTEGER);
			insertReferenceStatement.setNull( 6, Types.INTEGER);
		}
		// One row per call. Parameter 1 stays bound, so one statement can be executed repeatedly
		// for the same source.
		insertReferenceStatement.executeUpdate();
	}

	public URL getURL( URL base, String uri) throws MalformedURLException
	{
		// Relative URIs are resolved against base by the shared factory.
		return com.bellelor.net.URLFactory.getInstance().getURL( base, uri);
	}
	
    private void resetBrokenLinkCount()
    {
    	// Called by every fire method, so any add, update, delete or clear forces a recount.
    	brokenLinkCount = null;
    }
    
    /**
     * Null means "unknown", as set by the constructor and by resetBrokenLinkCount; otherwise it
     * holds the last computed count.
     */
    private Integer brokenLinkCount;
    
    @Override
    public int getBrokenLinkCount() throws StorageException
    {
    	// The field is read into a local once, so a reset by another thread after the check cannot
    	// make the return dereference null.
    	Integer val = brokenLinkCount;
    	if( val == null) {
    		synchronized( this) {
    			// Two callers that both saw null may each run the count; the lock only keeps the
    			// two from running at the same time.
    			brokenLinkCount = countBrokenLinks();
    			val = brokenLinkCount;
    		}
    	}
    	return val.intValue();
    }
    
    /**
     * Counts reference rows, not distinct targets, whose target has a response code other than 200
     * and 299: a 404 page linked from three pages counts 3.
     */
    protected int countBrokenLinks() throws StorageException
    {
    	Statement select = null;
		ResultSet urls = null;
		try {
		    select = DB.createStatement();
			urls = select.executeQuery( "SELECT count(*) FROM "
				+ "(SELECT uri desturi FROM "
				+ MetadataTableName
				+ " where responsecode != 200 and responsecode != 299) m "
				+ " join "
				+ ReferenceTableName + " r"
				+ " ON R.touri = m.desturi"
				);
			final int returns;
			// A count query always yields one row; the zero branch only covers a driver that
			// returns none.
			if( urls.next()) {
				returns = urls.getInt( 1);
			} else {
				returns = 0;
			}
			return returns;
		} catch( SQLException ex) {
			throw new StorageException( "Cannot count broken links", ex);
		} finally {
			if( select != null) close( select);
			if( urls != null) close( urls);
		}
    }
    
}
