/*
 * Unchecked exception that carries another exception and an optional message, reporting the
 * carried exception's message and stack trace along with its own.
 */
package com.nortedor.sql;

public class SqlRuntimeException extends RuntimeException {
  protected Exception CausedBy;
  protected String Message;
  public SqlRuntimeException(Exception cause) {
    setCausedBy(cause);
  }
  public SqlRuntimeException(String message,Exception cause) {
    setMessage(message);
    setCausedBy(cause);
  }
  public void setCausedBy(Exception by) { this.CausedBy=by; }
  public Exception getCausedBy() { return(CausedBy); }
  public void setMessage(String message) { this.Message=message; }
  /**
   * Explicit message first, then the carried exception's message; otherwise the base message,
   * which these constructors leave null.
   */
  public String getMessage() { 
    if (Message!=null) return Message;
    if (CausedBy!=null) return CausedBy.getMessage();
    return super.getMessage();
  }
  /**
   * Prints this trace, then the carried exception's trace after a tab and Caused By.
   */
  public void printStackTrace(java.io.PrintStream to) {
    super.printStackTrace(to);
    if (CausedBy!=null) {
      to.print("\tCaused By "); CausedBy.printStackTrace(to);
    }
  }
  public void printStackTrace() {
    printStackTrace(System.err);
  }
  public void printStackTrace(java.io.PrintWriter to) {
    super.printStackTrace(to);
    if (CausedBy!=null) {
      to.print("\tCaused By "); CausedBy.printStackTrace(to);
    }
  }
}
