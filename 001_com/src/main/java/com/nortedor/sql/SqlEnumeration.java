/*
 * Wraps a JDBC ResultSet as an Enumeration whose every element is the same ResultSet moved to its
 * next row, and closes the ResultSet and its Statement once the rows run out. SQLExceptions reach
 * Enumeration callers as SqlRuntimeException.
 */
package com.nortedor.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class SqlEnumeration implements Enumeration {
  /**
   * Shared empty instance: with no ResultSet, the first hasMoreResults call reports false.
   */
  private static final SqlEnumeration EMPTY= new SqlEnumeration(null,null);
  public static SqlEnumeration getEmptySqlEnumeration() { return(EMPTY); }
  protected ResultSet Results;
  private Statement statement;
  
  public SqlEnumeration(Statement statement, ResultSet from) {
    this.Results=from;
    setStatement(statement);
  }
  
  protected Statement getStatement() { return (statement); }
  protected void setStatement(Statement v) { this.statement=v; }
  
  protected boolean hasMore=true;
  protected boolean isReady=false;
  public boolean hasMoreResults() throws SQLException {
    // isReady records that next() already ran for the pending row, so repeated hasMore calls don't
    // skip rows; nextResults clears it to allow the next advance.
    if (hasMore && !isReady) { 
      isReady=true; 
      hasMore= (Results==null) ? false : Results.next();
      
      if (!hasMore) {
        if (Results!=null) Results.close();
        Statement statement=getStatement();
        if (statement!=null) statement.close();
      }      
    }
    return (hasMore); 
  }    
  public boolean hasMoreElements() throws SqlRuntimeException {
    try {
      return(hasMoreResults());
    } catch (SQLException sqle) {
      throw new SqlRuntimeException(sqle);
    }
  }
  public ResultSet nextResults() throws NoSuchElementException, SQLException {
    if (!hasMoreResults()) throw new NoSuchElementException("No more results");
    isReady=false;
    return(Results);
  }
  public Object nextElement() throws NoSuchElementException,SqlRuntimeException {
    try {
      return(nextResults());
    } catch (SQLException sqle) {
      throw new SqlRuntimeException(sqle);
    }
  }
}
