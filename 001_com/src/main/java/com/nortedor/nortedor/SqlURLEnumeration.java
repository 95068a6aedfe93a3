/*
 * Turns the rows of a query into URLs, reading the first column of each row as a string and
 * building the URL through URLFactory. An SQLException from hasMoreResults is held rather than
 * thrown, and hasMoreElements returns true so that the caller's next nextURL call throws it as a
 * StorageException.
 */
package com.nortedor.nortedor;

import com.bellelor.net.URLFactory;
import com.nortedor.sql.SqlEnumeration;
import com.nortedor.sql.SqlRuntimeException;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** An enumeration of URLs read from SQL query results. */
public class SqlURLEnumeration extends SqlEnumeration implements URLEnumeration {
    private static final SqlURLEnumeration EMPTY =
            new SqlURLEnumeration(null, null);

    protected SQLException MoreElementsException;

    public static SqlURLEnumeration getEmptySqlURLEnumeration() {
        return EMPTY;
    }
    public SqlURLEnumeration(Statement statement, ResultSet from) {
        super(statement, from);
    }
    public boolean hasMoreElements() {
        try {
            return hasMoreResults();
        } catch (SQLException sqle) {
            // reported by the next call to nextURL
            MoreElementsException = sqle;
            return true;
        }
    }
    public Object nextElement() {
        try {
            return nextURL();
        } catch (Exception ex) {
            // Enumeration.nextElement cannot throw checked exceptions, so the failure is wrapped
            // in an unchecked one.
            throw new SqlRuntimeException(ex);
        }
    }
    public URL nextURL() throws StorageException {
        // The held exception is never cleared, so once it is set every later call throws.
        if (MoreElementsException != null) {
            throw new StorageException(MoreElementsException);
        }
        try {
            ResultSet results = nextResults();
            String urls = results.getString(1);
            return URLFactory.getInstance().getURL(urls);
        } catch (Exception ex) {
            throw new StorageException(ex);
        }
    }
    public String toString() {
        String sep = "";
        String returns = "";
        try {
            // Building the text drains the enumeration, so no URLs are left afterwards; an error
            // ends the text with the exception's own text.
            while (hasMoreElements()) {
                returns += sep + nextURL().toString();
                sep = ", ";
            }
        } catch (Exception ex) {
            returns += sep + ex.toString();
        }
        return returns;
    }
}
