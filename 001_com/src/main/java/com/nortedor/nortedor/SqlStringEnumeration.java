/*
 * Enumerates the first column of a JDBC result set as strings, on top of SqlEnumeration's row
 * access. An SQLException raised while checking for rows is kept and reported by the next
 * nextElement call, because hasMoreElements cannot throw.
 */
package com.nortedor.nortedor;

import com.nortedor.sql.SqlEnumeration;
import com.nortedor.sql.SqlRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

public class SqlStringEnumeration extends SqlEnumeration implements Enumeration
    {
    public SqlStringEnumeration(Statement statement, ResultSet from)
	{
	super(statement, from);
	}

    /**
     * Returning true on error makes the caller call nextElement, which then throws the stored
     * exception.
     */
    @Override
    public boolean hasMoreElements()
	{
	try
	    {
	    return hasMoreResults();
	    }
	catch(SQLException sqle)
	    {
	    MoreElementsException = sqle;
	    return true; // postpone the exception until nextElement
	    }
	}

    @Override
    public Object nextElement()
	{
	try
	    {
	    return nextString();
	    }
	catch(Exception ex)
	    {
	    throw new SqlRuntimeException(ex);
	    }
	}

    protected SQLException MoreElementsException;

    /**
     * Once an error is stored, every later call throws it wrapped in StorageException.
     */
    public String nextString() throws StorageException
	{
	if(MoreElementsException != null)
	    throw new StorageException(MoreElementsException);
	try
	    {
	    ResultSet results = nextResults();
	    return results.getString(1);
	    }
	catch(Exception ex)
	    {
	    throw new StorageException(ex);
	    }
	}

    /**
     * Consumes the remaining rows and joins them with ", "; an error is appended as text instead
     * of being thrown.
     */
    @Override
    public String toString()
	{
	String sep = "";
	String result = "";
	try
	    {
	    while(hasMoreElements())
		{
		result += sep + nextElement().toString();
		sep = ", ";
		}
	    }
	catch(Exception ex)
	    {
	    result += sep + ex.toString();
	    }
	return result;
	}
    }
