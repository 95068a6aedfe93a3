/*
 * Maps URL patterns to traversal actions, keeping each rule both as a row in a SQL table and as an
 * entry in the in-memory temp Hashtable that lookups read. putRule and deleteRule change the row
 * and then the entry, load refills temp from the table, and removeAll empties both. The
 * constructors do not read the table, so stored rules reach getAction only after load has run.
 * main is a command-line tool that inserts rules read from property files.
 */
package com.nortedor.nortedor;

import com.bellelor.log.Factory;
import com.nortedor.sql.SqlEscape;

import java.io.FileInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

public class SqlTraversalRules {
    private static Log LOG = Factory.getJCLog(SqlTraversalRules.class);

    /** Database Connection */
    protected Connection DB;

    public SqlTraversalRules(Connection db) {
        DB = db;
    }

    public SqlTraversalRules(Connection db, String name) {
        this(db);
        setTableName(name);
    }

    /**
     * Only the reference is dropped; the connection is not closed here and remains the caller's to
     * close.
     */
    public void close() {
        DB = null;
    }

    protected static String TableNameDefault = "rules";

    protected String TableName = TableNameDefault;

    /**
     * Sets the name of the table used to store rules instead of the one used by
     * default.
     */
    public void setTableName(String name) {
        TableName = name;
    }

    /** Columns in table used to store rules. */
    protected static String ColumnDefinitions = "protocol varchar(16), "
            + "host     varchar(64), " + "port     integer, "
            + "file     longvarchar, " + "actionid   integer";

    /** Creates table used to store rules. */
    protected static void createTable(Connection db, String name)
            throws SQLException {
        Statement create = db.createStatement();
        // The columns named in ColumnDefinitions are the ones deleteRule, putRule and load refer
        // to, so a change to the definition has to be made in those methods as well.
        create.executeUpdate("create table " + name + "(" + ColumnDefinitions
                + ")");
        create.close();
    }

    /** Creates table used to store rules with default name. */
    protected static void createTable(Connection db) throws SQLException {
        createTable(db, TableNameDefault);
    }

    /** Creates table used to store rules with the current name. */
    protected void createTable() throws SQLException {
        createTable(DB, TableName);
    }

    /**
     * Keys are URLPattern objects and values are Integer actions; both getAction methods read only
     * this map, never the table.
     */
    protected Hashtable temp = new Hashtable();

    public Enumeration getURLPatterns() {
        return temp.keys();
    }

    /** Sets a temporal rule. */
    public void putTemporalRule(URLPattern pattern, int action) {
        // Only the in-memory map changes; the rule is never written to the table and is lost on
        // the next load or removeAll.
        temp.put(pattern, new Integer(action));
    }

    public void removeAll() throws StorageException {
        try {
            Statement us = DB.createStatement();
            // The rows are deleted before the map is cleared, so a failed delete leaves the map as
            // it was.
            us.executeUpdate("delete from " + TableName);
            initTemporalRules();
        } catch (SQLException sqle) {
            throw new StorageException(sqle);
        }
    }

    /** Deletes rules for URL pattern. */
    public void deleteRule(URLPattern pattern) throws StorageException {
        try {
            Statement us = DB.createStatement();
            StringBuffer command = new StringBuffer();
            // A null field is matched with "is null" because SQL "= null" matches no row; non-null
            // strings are escaped and quoted. With the default table name and a pattern whose
            // strings are all null and whose port is 80, the command is: delete from rules where
            // protocol is null and host is null and port = 80 and file is null.
            command.append("delete from ").append(TableName).append(" where");
            String s = pattern.getProtocol();
            if (s == null) {
                command.append(" protocol is null");
            } else {
                command.append(" protocol = '").append(SqlEscape.escape(s));
                command.append("'");
            }
            command.append(" and");
            s = pattern.getHost();
            if (s == null) {
                command.append(" host is null");
            } else {
                command.append(" host = '").append(SqlEscape.escape(s));
                command.append("'");
            }
            command.append(" and");
            command.append(" port = ").append(pattern.getPort());
            command.append(" and");
            s = pattern.getFile();
            if (s == null) {
                command.append(" file is null");
            } else {
                command.append(" file = '").append(SqlEscape.escape(s));
                command.append("'");
            }
            us.executeUpdate(command.toString());
            temp.remove(pattern);
        } catch (SQLException sqle) {
            throw new StorageException(sqle);
        }
    }

    /** Sets rules for URL pattern. */
    public void putRule(URLPattern pattern, int action) throws StorageException {
        try {
            Statement us = DB.createStatement();
            // Deleting any row with the same fields first keeps a pattern to one row; deleteRule
            // also removes the map entry, which putTemporalRule puts back after the insert.
            deleteRule(pattern);
            us = DB.createStatement();
            StringBuffer names = new StringBuffer();
            StringBuffer values = new StringBuffer();
            // actionid and port are always written, while protocol, host and file are added only
            // when non-null, leaving those columns null. Example: action 2, port 8080 and all
            // strings null give: insert into rules (actionid, port) values(2, 8080).
            names.append("actionid, port");
            values.append(action).append(", ").append(pattern.getPort());
            String s = pattern.getProtocol();
            if (s != null) {
                names.append(", protocol");
                values.append(", '").append(SqlEscape.escape(s)).append("'");
            }
            s = pattern.getHost();
            if (s != null) {
                names.append(", host");
                values.append(", '").append(SqlEscape.escape(s)).append("'");
            }
            s = pattern.getFile();
            if (s != null) {
                names.append(", file");
                values.append(", '").append(SqlEscape.escape(s)).append("'");
            }
            us.executeUpdate("insert into " + TableName + " (" + names
                    + ") values(" + values + ")");
            // If the insert fails, the old row is already deleted and the pattern is missing from
            // the map.
            putTemporalRule(pattern, action);
        } catch (SQLException sqle) {
            throw new StorageException(sqle);
        }
    }

    /** Initialize temporal store. */
    protected void initTemporalRules() {
        temp.clear();
    }

    /** Load temporal store. */
    protected void load() throws StorageException {
        // Clearing first leaves the map holding only the table's rows, so temporal rules added
        // with putTemporalRule are dropped.
        initTemporalRules();
        try {
            Statement select = DB.createStatement();
            ResultSet rules = select.executeQuery("select protocol, "
                    + "host, port, file, actionid from " + TableName);
            while (rules.next()) {
                URLPattern pattern = new URLPattern();
                pattern.setProtocol(rules.getString(1));
                pattern.setHost(rules.getString(2));
                // JDBC getInt returns 0 for a SQL NULL port.
                pattern.setPort(rules.getInt(3));
                pattern.setFile(rules.getString(4));
                putTemporalRule(pattern, rules.getInt(5));
            }
            rules.close();
            select.close();
        } 
        catch (SQLException sqle) {
            // an unreadable table is logged only; the rules read so far stay
            Logger.getLogger(SqlTraversalRules.class.getName()).log(Level.INFO, "Cannot read old rules table", sqle);
        }
    }

    /**
     * If no rules exists, return this. Default, can be overriden in subclass.
     */
    protected int getDefaultAction() {
        return TraversalRule.Leaf;
    }

    /** Returns action to be taken for URL pattern. */
    public int getAction(URLPattern pattern) {
        // Exact lookup with the pattern as key, using URLPattern's equals and hashCode; nothing is
        // scored.
        Object returns = temp.get(pattern);
        if (returns != null && returns instanceof Integer)
            return ((Integer) returns).intValue();
        else
            return getDefaultAction();
    }

    /** Returns action to be taken for URL. */
    public int getAction(URL url) {
        // best starts at 0, so a pattern counts only if its score is above zero, and a later
        // pattern wins only with a strictly higher score. Example: scores 0.5 and 0.8 give the 0.8
        // pattern's action in either order; two patterns tied at 0.8 give whichever the Hashtable
        // enumerates first. With no score above zero the default action stays.
        float best = 0f;
        int returns = getDefaultAction();
        Enumeration rules = temp.keys();
        while (rules.hasMoreElements()) {
            Object po = rules.nextElement();
            if (po instanceof URLPattern) {
                URLPattern pattern = (URLPattern) po;
                float score = pattern.score(url);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getAction(" + url + ") score(" + pattern + ")="
                            + score);
                }
                if (score > best) {
                    Object io = temp.get(po);
                    if (io instanceof Integer) {
                        Integer i = (Integer)io;
                        best = score;
                        returns = i.intValue();
                    }
                }
            }
        }
        return returns;
    }

    /**
     * Reads connection properties from the file named by nortedor.sqlcache.path. Each argument
     * is a rule file with keys protocol, host, file, port and action. Absent keys leave the
     * URLPattern defaults. A missing or non-numeric action or port throws NumberFormatException,
     * which ends the loop in the outer catch.
     */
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
                System.err
                        .println("Invalid sqlcache URL not specified" + path);
                System.exit(0);
            }
            Connection db = DriverManager.getConnection(jdbcURL, dbProps);
            String name = dbProps.getProperty("sqltraversalrules.tablename");
            // Only the presence of the CreateTables key matters, not its value; the table gets the
            // configured name or the default.
            if (dbProps.get("sqltraversalrules.CreateTables") != null) {
                if (name != null) {
                    createTable(db, name);
                } else {
                    createTable(db);
                }
            }
            // load is never called, so each putRule below works against an empty map and only the
            // table is affected.
            SqlTraversalRules rules = new SqlTraversalRules(db);
            if (name != null) {
                rules.setTableName(name);
            }
            for (int argi = 0; argi < args.length; argi++) {
                Properties ruleProps = new Properties();
                FileInputStream fin = new FileInputStream(args[argi]);
                ruleProps.load(fin);
                fin.close();
                URLPattern pattern = new URLPattern();
                String prop = ruleProps.getProperty("protocol");
                if (prop != null) {
                    pattern.setProtocol(prop);
                }
                prop = ruleProps.getProperty("host");
                if (prop != null) {
                    pattern.setHost(prop);
                }
                prop = ruleProps.getProperty("file");
                if (prop != null) {
                    pattern.setFile(prop);
                }
                prop = ruleProps.getProperty("port");
                if (prop != null) {
                    pattern.setPort(Integer.parseInt(prop));
                }
                int action = Integer.parseInt(ruleProps
                        .getProperty("action"));
                // An IOException or StorageException in any rule file also stops the loop; rules
                // from earlier files stay stored and later files are skipped.
                rules.putRule(pattern, action);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
