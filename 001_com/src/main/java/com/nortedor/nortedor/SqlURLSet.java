/*
 * Stores a set of URLs as rows of a one-column SQL table. Each setURLs variant replaces the whole
 * set: it deletes all rows, inserts each URL's string with one prepared statement, then commits.
 * listURLs hands the open statement and result set to a SqlURLEnumeration, which reads rows only
 * as the caller iterates. main connects from a properties file, optionally creates the table,
 * stores URLs given as arguments and prints the stored set.
 */
package com.nortedor.nortedor;

import com.bellelor.log.Factory;
import com.bellelor.sql.Committer;

import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class SqlURLSet {
    private static Log LOG = Factory.getJCLog(SqlURLSet.class);

    /** Database Connection */
    protected Connection DB;

    public SqlURLSet(Connection db) {
        DB = db;
    }

    public SqlURLSet(Connection db, String name) {
        this(db);
        setTableName(name);
    }

    protected static String TableNameDefault = "urls";

    protected String TableName = TableNameDefault;

    public void setTableName(String name) {
        LOG.debug("tableName=" + name);
        TableName = name;
    }

    protected static String URLColumnDefinitions = "uri longvarchar ";

    /** Creates table used to store URLs. */
    protected static void createTable(Connection db, String name)
            throws SQLException {
        Statement create = db.createStatement();
        create.executeUpdate("create table " + name + "(" + URLColumnDefinitions
                + ")");
        create.close();
    }

    /** Creates table used to store URLs with default name. */
    protected static void createTable(Connection db) throws SQLException {
        createTable(db, TableNameDefault);
    }

    /** Creates table used to store URLs with the current name. */
    protected void createTable() throws SQLException {
        createTable(DB, TableName);
    }

    /**
     * Returns a new statement for the current table name; the caller sets the single parameter
     * once per URL and closes it.
     */
    protected PreparedStatement prepareInsertStatement() throws SQLException {
        PreparedStatement returns;
        returns = DB.prepareStatement("insert into " + TableName
                + "(uri)" + " values (?)");
        return returns;
    }

    public void removeAllURLs() throws StorageException {
        try {
            Statement delete = DB.createStatement();
            // No commit is made here; setURLs commits after its inserts, while a direct call
            // depends on the connection's commit mode.
            delete.executeUpdate("delete from " + TableName);
        } catch (SQLException sqle) {
            throw new StorageException(sqle);
        }
    }

    /** Sets the URLs to those in an URLEnumeration. */
    public void setURLs(URLEnumeration urls) throws StorageException {
        try {
            removeAllURLs();
            PreparedStatement insertStatement = prepareInsertStatement();
            while (urls.hasMoreElements()) {
                // A StorageException from nextURL passes straight out, skipping the close and the
                // commit after the delete and any earlier inserts have run.
                insertStatement.setString(1, urls.nextURL().toString());
                insertStatement.executeUpdate();
            }
            insertStatement.close();
            Committer.commitIfNeeded(DB);
        } catch (SQLException sqle) {
            throw new StorageException(sqle);
        }
    }

    /** Sets the URLs to those in an array of URLs. */
    public void setURLs(URL[] urls) throws StorageException {
        try {
            removeAllURLs();
            PreparedStatement insertStatement = prepareInsertStatement();
            for (int ui = 0; ui < urls.length; ui++) {
                insertStatement.setString(1, urls[ui].toString());
                insertStatement.executeUpdate();
                if (LOG.isDebugEnabled())
                    LOG.debug("inserted " + urls[ui]);
            }
            insertStatement.close();
            // Commits directly on the connection, where the URLEnumeration variant goes through
            // Committer.commitIfNeeded.
            DB.commit();
        } catch (SQLException sqle) {
            throw new StorageException(sqle);
        }
    }

    /** List URLs in set. */
    public URLEnumeration listURLs() throws StorageException {
        try {
            Statement select = DB.createStatement();
            ResultSet urls = select.executeQuery("select uri from "
                    + TableName);
            // The statement is not closed here because the returned enumeration reads rows from it
            // as the caller iterates; row order is whatever the database returns.
            return new SqlURLEnumeration(select, urls);
        } catch (SQLException sqle) {
            throw new StorageException(sqle);
        }
    }

    public static void main(String[] args) {
        try {
            String path = System.getProperty("nortedor.sqlcache.path",
                    "sqlcache.properties");
            Properties dbProps = new Properties();
            FileInputStream in = new FileInputStream(path);
            dbProps.load(in);
            in.close();
            String jdbcURL = dbProps.getProperty("URL");
            if (jdbcURL == null) {
                LOG.error("Invalid sqlcache URL not specified" + path);
                System.exit(0);
            }
            Connection db = DriverManager.getConnection(jdbcURL, dbProps);
            SqlURLSet urlSet = new SqlURLSet(db);
            String name = dbProps.getProperty("sqlurl.tablename");
            if (name != null) {
                // The name is set before createTable below, so the table is created under it.
                urlSet.setTableName(name);
            }
            // Only the presence of the key is checked, not its value.
            if (dbProps.get("sqlurl.CreateTables") != null) {
                urlSet.createTable();
            }
            // As URLHashtable keys, duplicate arguments collapse to one row; a malformed argument
            // is printed and skipped.
            URLHashtable toAdd = new URLHashtable();
            // Without arguments the stored set is left as it is and only printed.
            if (args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    try {
                        toAdd.add(new URL(args[i]));
                    } catch (MalformedURLException badURL) {
                        badURL.printStackTrace();
                    }
                }
                urlSet.setURLs(toAdd.listURLs());
            }
            URLEnumeration urls = urlSet.listURLs();
            while (urls.hasMoreElements()) {
                URL url = urls.nextURL();
                System.out.println(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the reference is dropped; closing the connection is left to whoever opened it.
     */
    public void close() {
        DB = null;
    }
}
