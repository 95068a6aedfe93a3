/*
 * Turns rows of a JDBC result set, walked by SqlEnumeration, into ContentError objects. Each row
 * gives line number, line index, description and a URL string in columns one to four. SQLException
 * and MalformedURLException become StorageException, and nextElement rewraps that as
 * SqlRuntimeException.
 */
package com.nortedor.nortedor;

import com.bellelor.log.Factory;
import com.bellelor.net.URLFactory;
import com.nortedor.sql.SqlEnumeration;
import com.nortedor.sql.SqlRuntimeException;

import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;

public class SqlContentErrorEnumeration extends SqlEnumeration implements ContentErrorEnumeration
{
	private static Log LOG = Factory.getJCLog(SqlContentErrorEnumeration.class);
	/**
	 * Shared instance built with no statement or result set, handed out by
	 * getEmptySqlContentErrorEnumeration.
	 */
	private static final SqlContentErrorEnumeration EMPTY = new SqlContentErrorEnumeration(null, null);

	public static SqlContentErrorEnumeration getEmptySqlContentErrorEnumeration()
	{
		return EMPTY;
	}

	/**
	 * Constructor for SqlContentErrorEnumeration.
	 */
	public SqlContentErrorEnumeration(Statement statement, ResultSet from)
	{
		super(statement, from);
	}

	public boolean hasMoreErrors() throws StorageException
	{
		try
		{
			return super.hasMoreResults();
		}
		catch (SQLException sqle)
		{
			throw new StorageException(sqle);
		}
	}

	/**
	 * Overridable so a subclass can fill its own ContentError type.
	 */
	protected ContentError createContentError()
	{
		return new ContentError();
	}

	public ContentError nextError() throws NoSuchElementException, StorageException
	{
		try
		{
			ResultSet results = nextResults();
			ContentError returns = createContentError();
			returns.setLineNumber(results.getInt(1));
			returns.setLineIndex(results.getInt(2));
			returns.setDescription(results.getString(3));
			// The guard avoids building the message when debug logging is off.
			if (LOG.isDebugEnabled())
 			  LOG.debug("nextError() url=" + results.getString(4));
			returns.setUrl(URLFactory.getInstance().getURL(results.getString(4)));
			return returns;
		}
		catch (SQLException sqle)
		{
			throw new StorageException(sqle);
		}
		catch (MalformedURLException mue)
		{
			throw new StorageException(mue);
		}
	}

	public Object nextElement() throws NoSuchElementException, SqlRuntimeException
	{
		try
		{
			return nextError();
		}
		catch (StorageException sqle)
		{
			throw new SqlRuntimeException(sqle);
		}
	}
}
