package com.nortedor.nortedor;

import java.sql.ResultSet;
import java.sql.Statement;

/** An enumeration of URLs read from SQL query results. */
public class SqlURLRefEnumeration extends SqlURLEnumeration implements URLEnumeration {
    /**
     * Behaves exactly as SqlURLEnumeration; only the type differs.
     */
    public SqlURLRefEnumeration(Statement statement, ResultSet from) {
        super(statement, from);
    }
}
