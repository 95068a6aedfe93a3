/*
 * Backs the Nortedor store with one JDBC connection: traversal rules, root URLs, link metadata,
 * HTML content errors, common headers and a key/value property table each live in their own
 * tables. The constructor builds the components in a fixed order. When createTables is true, a
 * component whose first load fails gets its tables created and, for most components, is loaded
 * again; when it is false, the failure is rethrown. Mutating methods delegate to a component or
 * the superclass and then call commit(), which commits only once the constructor has switched
 * auto-commit off. Properties and documents are read from a map loaded at construction and written
 * through to their table.
 */
package com.nortedor.nortedor;

import com.bellelor.log.Factory;
import com.bellelor.util.SystemException;
import com.bellelor.weblight.swing.project.hsqldb.ProjectCreator;

import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

public class SqlNortedor
    extends Nortedor
    {

    /**
     * Shared connection used by every component built below; close() closes it after the
     * components.
     */
    protected Connection DB;

    public SqlNortedor(Connection db) throws StorageException, SQLException
	{
	this(db, true);
	}

    /**
     * Auto-commit stays on through setup, so each table creation and load takes effect at once. It
     * is turned off only at the end, which is also what enables commit() and rollback().
     */
    public SqlNortedor(Connection db, boolean createTables) throws StorageException, SQLException
	{
	this.createTables = createTables;
	this.DB = db;
	DB.setAutoCommit(true);
	
	initProperties();
	ProjectCreator.updateSchema(this, db);
	
	try
	    {
	    createTraversalRules();
	    }
	catch(StorageException se)
	    {
	    // Without createTables, a rules load failure is fatal; otherwise the rules table is
	    // created and the rules are loaded a second time.
	    if(!createTables)
		throw se;
	    initDBTraversalRules(db);
	    createTraversalRules();
	    }

	try
	    {
	    createRoots();
	    // Reading every root to the end runs inside the same try, so a StorageException from that
	    // read also leads to creating the roots table.
	    if(createTables)
		{
		Enumeration lr = Roots.listURLs();
		while(lr.hasMoreElements())
		    lr.nextElement();
		}
	    }
	catch(StorageException se)
	    {
	    if(!createTables)
		throw se;
	    initDBRoots(db);
	    createRoots();
	    }

	try
	    {
	    createMetadataCache();
	    if(createTables)
		{
		URLPattern p = new URLPattern();
		p.setProtocol("bellelor");
		URLEnumeration ls = MetadataCache.getOrderedURLs(p);
		while(ls.hasMoreElements())
		    ls.nextElement();
		}
	    }
	catch(StorageException sqle)
	    {
	    if(!createTables)
		throw sqle;
	    // A failure here creates both the metadata table and the reference table.
	    initDBMetadataCache(db);
	    initDBReferenceCache(db);
	    }

	try
	    {
	    createHTMLMetadataCache();
	    if(createTables)
		{
		// The content-error query is only a probe: its result is discarded, and a StorageException
		// from it creates the HTML tables.
		try
		    {
		    URLPattern p = new URLPattern();
		    p.setProtocol("bellelor");
		    HTMLMetadata.getContentErrors(p);
		    }
		catch(StorageException se)
		    {
		    initDBHTMLMetadataCache(db);
		    initDBHTMLErrors(db);
		    }
		}
	    }
	catch(SQLException sqle)
	    {
	    // An SQLException while building the HTML cache is swallowed when createTables is false;
	    // otherwise the HTML tables are created.
	    if(createTables)
		{
		initDBHTMLMetadataCache(db);
		initDBHTMLErrors(db);
		}
	    }
	try
	    {
	    initCommonHeaders();
	    }
	catch(StorageException se)
	    {
	    if(!createTables)
		throw se;
	    SqlProperties.createTable(DB, commonHeadersTableName);
	    initCommonHeaders();
	    }
	try
	    {
	    // If the driver refuses, commit stays false and commit() and rollback() do nothing, so
	    // every statement remains auto-committed.
	    db.setAutoCommit(false);
	    commit = true;
	    }
	catch(SQLException sqle)
	    {
	    LOG.warn("Cannot turn off auto commit");
	    }
	}

    /**
     * Set only by the constructor after auto-commit was disabled; it gates both commit() and
     * rollback().
     */
    private boolean commit = false;

    /**
     * Does nothing while commit is false; otherwise a driver failure is wrapped in
     * StorageException.
     */
    private void commit() throws StorageException
	{
	if(commit)
	    {
	    try
		{
		if(LOG.isDebugEnabled())
		    LOG.debug("commit() autocommit=" + 
			DB.getAutoCommit());
		DB.commit();
		}
	    catch(SQLException sqle)
		{
		throw new StorageException("Commit Failed", sqle);
		}
	    }
	   
	}

    /**
     * Errors are logged rather than thrown, so in store() the caller's original StorageException
     * is what propagates.
     */
    private void rollback()
	{
	if(commit)
	    try
		{
		DB.rollback();
		}
	    catch(SQLException ignored)
		{
		LOG.warn("rollback failed", ignored);
		}
	}

   
   private static Log LOG = Factory.getJCLog(SqlNortedor.class);
    
    /**
     * When false, every constructor step rethrows its failure instead of creating tables.
     */
    private boolean createTables = true;

    /**
     * Runs each table-creation step on its own and logs failures at info level. Returns true if at
     * least one step succeeded: for example, six failing steps and one succeeding step still give
     * true.
     */
    public static boolean initDB(Connection db)
	{
	boolean succeeded = false;
	try
	    {
	    initDBTraversalRules(db);
	    succeeded = true;
	    }
	catch(SQLException sqle)
	    {
	    log("initDBTraversalRules failed " + sqle);
	    }
	try
	    {
	    initDBRoots(db);
	    succeeded = true;
	    }
	catch(SQLException sqle)
	    {
	    log("initDBRoots failed " + sqle);
	    }
	try
	    {
	    initDBMetadataCache(db);
	    succeeded = true;
	    }
	catch(SQLException sqle)
	    {
	    log("initDBMetadata failed " + sqle);
	    }
	try
	    {
	    initDBReferenceCache(db);
	    succeeded = true;
	    }
	catch(SQLException sqle)
	    {
	    log("initDBReferenceCache failed " + sqle);
	    }
	try
	    {
	    initDBHTMLMetadataCache(db);
	    succeeded = true;
	    }
	catch(SQLException sqle)
	    {
	    log("initDBHTMLMetadataCache failed " + sqle);
	    }
	try
	    {
	    initDBHTMLErrors(db);
	    succeeded = true;
	    }
	catch(SQLException sqle)
	    {
	    log("initDBHTMLErrors failed " + sqle);
	    }
	try
	    {
	    SqlProperties.createTable(db, commonHeadersTableName);
	    succeeded = true;
	    }
	catch(SQLException sqle)
	    {
	    log("Cannot create common headers table " + sqle);
	    }
	return succeeded;
	}


    @Override
    public void setRoots(URLEnumeration urls) throws StorageException
	{
	Roots.setURLs(urls);
	}

    public void setRoots(URL[] urls) throws StorageException
	{
	Roots.setURLs(urls);
	}

    @Override
    public URLEnumeration listRoots() throws StorageException
	{
	return Roots.listURLs();
	}

    public static void initDBMetadataCache(Connection db)
	throws SQLException
	{
	SqlMetaDataCache.createMetadataTable(db);
	}

    public static void initDBReferenceCache(Connection db)
	throws SQLException
	{
	SqlMetaDataCache.createReferenceTable(db);
	}


    protected void createMetadataCache() throws SQLException
	{
	MetadataCache = new SqlMetaDataCache(DB);
	MetadataCache.setReferencePolicy(this);
	}

    protected SqlMetaDataCache      MetadataCache;
    
    /**
     * Static name used by initDBRoots; instances read RootsName through getRootsName().
     */
    protected static String DefaultRootsName = "rooturls";
    

    protected String getRootsName()
	{
	return RootsName;
	}

    protected String RootsName = DefaultRootsName;

    /**
     * The table name comes from getRootsName(), but initDBRoots always creates DefaultRootsName,
     * so a different name needs its table created elsewhere.
     */
    protected void createRoots() throws StorageException
	{
	LOG.debug("createRoots " + getRootsName());
	Roots = new  SqlURLSet(DB, getRootsName());
	}

    public static void initDBRoots(Connection db)
	throws SQLException
	{
	SqlURLSet.createTable(db, DefaultRootsName);
	}

    protected SqlURLSet Roots;

    @Override
    public MetadataCache getMetadataCache()
	{
	return MetadataCache;
	}

    protected SqlHTMLMetadataCache   HTMLMetadata;

    public static void initDBHTMLMetadataCache(Connection db)
	throws SQLException
	{
	SqlHTMLMetadataCache.createErrorTable(db);
	}

    public static void initDBHTMLErrors(Connection db)
	throws SQLException
	{
	SqlHTMLMetadataCache.createErrorTable(db);
	}

    protected void createHTMLMetadataCache() throws SQLException
	{
	HTMLMetadata = new SqlHTMLMetadataCache(DB);
	HTMLMetadata.setContentErrorsPolicy(getContentErrorPolicy());
	}

    @Override
    public SqlHTMLMetadataCache getHTMLMetadataCache()
	{
	return HTMLMetadata;
	}

    @Override
    public Enumeration listContentErrors() throws StorageException
	{
	return getHTMLMetadataCache().listContentErrors();
	}

    @Override
    public URLEnumeration listContentErrorURLs() throws StorageException
	{
	return getHTMLMetadataCache().listContentErrorURLs();
	}

    @Override
    public URLEnumeration listContentErrorURLs(String contentError) throws StorageException
	{
	return getHTMLMetadataCache().listContentErrorURLs(contentError);
	}

    public static void initDBTraversalRules(Connection db)
	throws SQLException
	{
	SqlTraversalRules.createTable(db);
	}
    


    /**
     * All rules are loaded into the new SqlTraversalRules at once; a StorageException here is what
     * the constructor answers by creating the rules table.
     */
    protected void createTraversalRules()  throws StorageException
	{
	Rules = new SqlTraversalRules(DB);
	Rules.load();
	}

    SqlTraversalRules Rules;

    private SqlTraversalRules getRules()
	{
	return Rules;
	}


    @Override
    public int getAction(URLPattern pattern)
	{
	return Rules.getAction(pattern);
	}

     @Override
     public void setAction(URLPattern url, int action) throws StorageException
	{
	Rules.putRule(url, action);
	commit();
	}

     @Override
     public void removePatternActions() throws StorageException
	{
	Rules.removeAll();
	commit();
	}


   @Override
   public Enumeration getActionPatterns()
	{
	return Rules.getURLPatterns();
	}

   protected static void log(String diag)
	{
	LOG.info(diag);
	}

    /**
     * A NullPointerException from the cache is rethrown as StorageException, so callers see only
     * the declared checked type.
     */
    @Override
    public Iterator iterateReferenceErrorsFrom(URLPattern pattern) throws StorageException
	{
	try
	    {
	    return MetadataCache.iterateReferenceErrorsFrom(pattern);
	    }
	catch(NullPointerException npe)
	    {
	    throw new StorageException(npe);
	    }
	}

    private static final String commonHeadersTableName = "cheaders";

    /**
     * Updates the superclass headers first, then replaces the whole table (delete all rows, insert
     * all entries) and commits. Any storage failure becomes an unchecked exception.
     */
    @Override
    public void setCommonHeaders(Map headers)
	{
	super.setCommonHeaders(headers);
	try
	    {
	    SqlProperties.setProperties(DB, commonHeadersTableName, headers);
	    commit();
	    }
	catch(SQLException sqle)
	    {
	    throw new SystemException(sqle, "Cannot update common headers").getRuntimeException();
	    }
	catch(StorageException se)
	    {
	    throw new SystemException(se, "Cannot update common headers").getRuntimeException();
	    }
	}

    /**
     * The TreeMap hands the loaded headers to the superclass sorted by name. SQL failures become
     * StorageException, so the constructor can create the table and try again.
     */
    protected void initCommonHeaders() throws StorageException
	{
	try
	    {
	    Map map = new TreeMap();
	    SqlProperties.loadProperties(DB, commonHeadersTableName, map);
	    super.setCommonHeaders(map);
	    }
	catch(SQLException sqle)
	    {
	    throw new StorageException(sqle);
	    }

	}



    private static final String propertiesTableName = "iprops";


    /**
     * In-memory copy of the properties table; getProperty reads only this map, so every write must
     * update both the map and the table.
     */
    private Map properties;
    /**
     * If the first load fails, the table is created and loaded again, and only a second failure
     * throws. The field is set only after a load succeeds.
     */
    protected void initProperties() throws StorageException
	{
	Map map = new HashMap();
	try
	    {
	    SqlProperties.loadProperties(DB, propertiesTableName, map);
	    }
	catch(SQLException sqle)
	    {
	    try
		{
		SqlProperties.createTable(DB, propertiesTableName);
		SqlProperties.loadProperties(DB, propertiesTableName, map);
		}
	    catch(SQLException sqle2)
		{
		throw new StorageException(sqle2);
		}
	    }
	properties = map;
	}

    /**
     * The superclass closes first. Then pending work is committed and each component is closed. A
     * file-based HSQLDB database is sent a shutdown statement before the connection closes. Any
     * SQL error becomes StorageException.
     */
    @Override
    public void close()   throws StorageException
	{
	LOG.debug("closing");

	super.close();

	if(DB != null)
	    {
	    commit();
	    try
		{
		Rules.close();
		Roots.close();
		MetadataCache.close();
		HTMLMetadata.close();
		DatabaseMetaData dbd = DB.getMetaData();
		if(dbd.getURL().startsWith("jdbc:hsqldb:file:"))
		    {
		    LOG.debug("shutdown " + dbd.getURL());
		    Statement statement = DB.createStatement();
		    statement.execute("shutdown");
		    LOG.debug("shutdown complete " + dbd.getURL());
		    statement.close();
		    }

		DB.close();
		}
	    catch(SQLException sqle)
		{
		throw new StorageException("The database connection could not be closed", sqle);
		}
	    }
	}

    /**
     * Clearing the store also clears the update-recommended flag, which removes its property row,
     * before a single commit.
     */
    @Override
    public void delete() throws StorageException
	{
	super.delete();
	setUpdateRecommended(false);
	commit();
	}

    @Override
    public void delete(URL url) throws StorageException
	{
	super.delete(url);
	commit();
	}

    @Override
    public void delete(URLPattern pattern) throws StorageException
	{
	super.delete(pattern);
	commit();
	}


    /**
     * A null Metadata is ignored: the superclass is not called and nothing is committed.
     */
    @Override
    public void cancelRefresh(Metadata md, String message) throws StorageException
	{
	if(md != null)
	    {
	    super.cancelRefresh(md, message);
	    commit();
	    }
	
	}

    /**
     * Synchronized on this store, so one store-and-commit pair runs at a time. On failure the
     * transaction is rolled back before the exception is rethrown.
     */
    @Override
    protected void store(Metadata md, ContentsMetadata cm) throws StorageException
	{
	synchronized(this)
	    {
	    try
		{
		super.store(md, cm);
		commit();
		}
	    catch(StorageException se)
		{
		rollback();
		throw se;
		}
	    }
	}

    /**
     * Writes only on change. A null value removes the row and cache entry if a value exists; a
     * different value replaces it; an equal value does nothing. For example, setting "a" to "x"
     * when the cache already holds "x" runs no SQL and no commit.
     */
    @Override
    public void setProperty(String key, String value)
	throws StorageException
	{
	Object current = getProperty(key);
	try
	    {
	    if(value == null)
		{
		if(current != null)
		    {
		    SqlProperties.removeProperty(DB, 
			propertiesTableName, key);
		    properties.remove(key);
		    commit();
		    }
		}
	    else if( ! value.equals(current))
		{
		properties.put(key, value);
		SqlProperties.setProperty(DB, propertiesTableName, key, value);
		commit();
		}
	    }
	catch(SQLException sqle)
	    {
	    throw new StorageException(sqle);
	    }

	}


    /**
     * Served from the cache loaded at construction, never from the database.
     */
    @Override
    public String getProperty(String key) throws StorageException
	{
	Object value =  properties.get(key);
	if(value == null)
	    return null;
	return value.toString();
	}

    /**
     * The rows are written first, and the cache is updated only if that succeeds.
     */
    @Override
    public void putAllProperties(Properties properties)
	throws StorageException
	{
	try
	    {
	    SqlProperties.putAll(DB, propertiesTableName, properties);
	    this.properties.putAll(properties);
	    }
	catch(SQLException sqle)
	    {
	    throw new StorageException(sqle);
	    }
	}

    private static final String DOCUMENT_NAME_PREFIX = "DocName=";

    /**
     * Documents share the properties table under a prefixed key, so putDocument("index", data)
     * stores the key "DocName=index"; null data removes it.
     */
    @Override
    public void putDocument(String name, String data) throws StorageException
	{
	setProperty(DOCUMENT_NAME_PREFIX + name, data);
	}

    @Override
    public String getDocument(String name) throws StorageException
	{
	return getProperty(DOCUMENT_NAME_PREFIX + name);
	}

    @Override
    public void setContentErrorPolicy(URLPolicy policy)
	{
	super.setContentErrorPolicy(policy);
	HTMLMetadata.setContentErrorsPolicy(policy);
	}


    /**
     * Each foreach method below only logs a warning, and calls nothing, when MetadataCache is
     * null.
     */
    @Override
    public void foreachBrokenLink(LinkMetadataHandler handler)
	throws StorageException
	{
	if(MetadataCache != null)
	    MetadataCache.foreachBrokenLink(handler);
	else
	    LOG.warn("foreachBrokenLink metadata base is closed");
	}

    @Override
    public void foreachBrokenLinkFrom(Metadata from, 
	    LinkMetadataHandler handler)
	throws StorageException
	{
	if(MetadataCache != null)
	    MetadataCache.foreachBrokenLinkFrom(from, handler);
	else
	    LOG.warn("foreachBrokenLinkFrom metadata base is closed");
	}

    @Override
    public void foreachLinkTo(Metadata to, 
	    LinkMetadataHandler handler)
	throws StorageException
	{
	if(MetadataCache != null)
	    MetadataCache.foreachLinkTo(to, handler);
	else
	    LOG.warn("foreachLinkTo metadata base is closed");
	}

    @Override
    public void foreachReferrer(URL to, 
	    LinkMetadataHandler handler)
	throws StorageException
	{
	if(MetadataCache != null)
	    MetadataCache.foreachReferrer(to, handler);
	else
	    LOG.warn("foreachReferrer " + to + " base is closed");
	}

    @Override
    public void foreachLinkFrom(Metadata meta, 
	    LinkMetadataHandler handler)
	throws StorageException
	{
	if(MetadataCache != null)
	    MetadataCache.foreachLinkFrom(meta, handler);
	else
	    LOG.warn("foreachLinkFrom metadata cache is closed");
	}


    @Override
    public void foreachLinkFrom(URL url, 
	    LinkMetadataHandler handler)
	throws StorageException
	{
	if(MetadataCache != null)
	    MetadataCache.foreachLinkFrom(url, handler);
	else
	    LOG.warn("foreachLinkFrom url cache is closed");
	}


    /**
     * Class.toString() prepends "class ", so the key is "class
     * com.nortedor.nortedor.SqlNortedor.updateRecommended".
     */
    private static String PROPERTY_NAME_UPDATE_RECOMMENDED =
	SqlNortedor.class + ".updateRecommended";
    /**
     * Only the presence of the row matters: true stores "true", while false deletes the row
     * through setProperty(null).
     */
    @Override
    public void setUpdateRecommended(boolean recommended)
	throws StorageException
	{
	if(recommended)
	    setProperty(PROPERTY_NAME_UPDATE_RECOMMENDED, 
		String.valueOf(recommended));
	else
	    setProperty(PROPERTY_NAME_UPDATE_RECOMMENDED, null);
	}

    /**
     * A read failure is logged and counted as not recommended.
     */
    @Override
    public boolean isUpdateRecommended()
	{
	boolean is;
	try 
	    {
	    is = getProperty(PROPERTY_NAME_UPDATE_RECOMMENDED) != null;
	    }
	catch (StorageException ex)
	    {
	    LOG.error("Cannot get update recommendation", ex);
	    is = false;
	    }
	
	return is;
	}
    }
