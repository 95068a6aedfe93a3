/*
 * Keeps string key/value pairs in a two-column table (pname as primary key, pvalue) through plain
 * JDBC statements. Callers pass the connection and table name on each static call, and createTable
 * must have run for a table before the other methods use it. Apart from the two delete paths,
 * every write goes through putAll, which tries an insert per entry and falls back to an update;
 * setProperty and setProperties both use it.
 */
package com.nortedor.nortedor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SqlProperties
    {
    protected SqlProperties()
	{
	}

    
    /**
     * On the HSQL driver the table is created as a cached table with an unbounded longvarchar;
     * other drivers get longvarchar(1024). For table "iprops" on another driver the SQL is "create
     * table iprops (pname varchar(253) primary key,  pvalue longvarchar(1024))".
     */
    public static void createTable (Connection connection, String table)
	throws SQLException
	{
	Statement statement = connection.createStatement();
	String createSuffix = "";
	String pvalueLen = "(1024)";
	if(connection.getMetaData().
	    getDriverName().
	    equals("HSQL Database Engine Driver"))
	    {
	    createSuffix = " cached ";
	    pvalueLen = "";
	    }
	String sql = "create " + createSuffix + " table " + table +
		" (pname varchar(253) primary key, " +
		" pvalue longvarchar" + pvalueLen + ")";
	try
	    {
	    statement.execute(sql);
	    }
	finally
	    {
	    statement.close();
	    }
	}

    /**
     * Replaces the table contents: every row is deleted first, so keys absent from props
     * disappear.
     */
    public static void setProperties(Connection connection, 
		String table, Map props)
	throws SQLException
	{
	clear(connection, table);
	putAll(connection, table, props);
	}

    /**
     * Rows are added to whatever toLoad already holds. SQL NULL in either column becomes a Java
     * null.
     */
    public static void loadProperties(Connection connection, 
		String table, Map toLoad)
	throws SQLException
	{
	Statement statement = connection.createStatement();
	try
	    {
	    ResultSet results = statement.executeQuery(
		    "select pname, pvalue from " + table);
	    while(results.next())
		{
		String name = results.getString(1);
		if(results.wasNull())
		    name = null;
		String value = results.getString(2);
		if(results.wasNull())
		    value = null;
		toLoad.put(name, value);
		}
	    }
	finally
	    {
	    statement.close();
	    }
	}

    public static void clear(Connection connection, String table)
	throws SQLException
	{
	Statement statement = connection.createStatement();
	try
	    {
	    statement.execute("delete from " + table);
	    }
	finally
	    {
	    statement.close();
	    }
	}

    public static void setProperty(Connection connection, String table,
		String key, String value)
	 throws SQLException
	{
	Map map = new HashMap(1);
	map.put(key, value);
	putAll(connection, table, map);
	}

    public static void removeProperty(Connection connection, String table,
	    String key)
	throws SQLException
	{
	PreparedStatement deleteStatement = 
	    connection.prepareStatement(
		"delete from " + table + " where pname = ?"
		);
	deleteStatement.setString(1, key);
	deleteStatement.executeUpdate();
	}


    public static void putAll(Connection connection, String table, Map props)
	throws SQLException
	{
	// Both statements take pvalue as parameter 1 and pname as parameter 2, so the same indexes
	// fill either one.
	PreparedStatement insertStatement = 
	    connection.prepareStatement(
		"insert into " + table + 
		"(pvalue, pname) values(?, ?)"
		);
	PreparedStatement updateStatement = 
	    connection.prepareStatement(
		"update " + table + " set pvalue=? where pname = ?"
		);

	try
	    {
	    for(Iterator iterateEntries = props.entrySet().iterator();
		    iterateEntries.hasNext(); )
		{
		Map.Entry entry = (Map.Entry)iterateEntries.next();
		Object name = entry.getKey();
		insertStatement.setString(2, name.toString());
		Object value = entry.getValue();
		// Null values are written as SQL NULL, which loadProperties reads back as null.
		if(value != null)
		    insertStatement.setString(1, value.toString());
		else
		    insertStatement.setNull(1, java.sql.Types.CHAR);
		try
		    {
		    insertStatement.executeUpdate();
		    }
		catch(SQLException sqle)
		    {
		    // insert failed, so the name presumably exists: update it
		    updateStatement.setString(2, name.toString());
		    if(value != null)
			updateStatement.setString(1, value.toString());
		    else
			updateStatement.setNull(1, java.sql.Types.CHAR);
		    updateStatement.executeUpdate();
		    }

		}
	    }
	finally
	    {
	    insertStatement.close();
	    updateStatement.close();
	    }
	}


    }
