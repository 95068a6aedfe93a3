package com.nortedor.nortedor;

import java.io.PrintStream;
import java.io.PrintWriter;

/**Base class for exceptions that wrap another exception
 * <br />Obviously each derived class needs thinking about regarding exception wrapping
 * and which exceptions to wrap, which to wrap and how to treat hidden causes
 * 
 */

public class WrappedException extends Exception {
	public WrappedException() {
		super();
	}

	public WrappedException ( String message ){
		this.setMessage( message );
	}
	
	/**
	 * @param ex
	 */
	public WrappedException(Exception ex) {
		// The cause is held here, not as the Throwable cause, so getCause() stays null. Use
		// getCausedBy().
		this.setCausedBy(ex);
	}
	
	public WrappedException ( String message, Exception ex )
	{
		this.setMessage( message );
		this.setCausedBy( ex );
	}

	protected Exception CausedBy;
	public void setCausedBy( Exception by ){
		this.CausedBy = by;
	}
	public Exception getCausedBy(){
		return this.CausedBy;
	}

	protected String Message;
	public void setMessage( String message )
	{
		this.Message = message;
	}
	
	/** Get the message describing this exception
	  * @return Contents of the message, which may null
	  */
	public String getMessage() {
		// Precedence is this message, then the cause's message, then the base message.
		if ( this.Message != null )
			return this.Message;
		if ( this.CausedBy != null )
			return this.CausedBy.getMessage();
		return super.getMessage();
	}

	/**Print the stack trace to a stream
	 */
	public void printStackTrace( PrintStream to ){
		super.printStackTrace( to );
		// The cause's trace is printed after this one, prefixed "Caused By".
		if ( this.CausedBy != null ){
			to.print("\tCaused By ");
			CausedBy.printStackTrace( to );
		}
	}

	/**Print stack trace to standard error stream
	 */
	public void printStackTrace(){
		// Goes through the PrintStream overload, so the cause is printed too.
		printStackTrace(	System.err );
	}

	/**Print the stack trace to a stream
	 */
	public void printStackTrace( PrintWriter to ){
		super.printStackTrace( to );
		if ( this.CausedBy != null ){
			to.print("\tCaused By ");
			CausedBy.printStackTrace( to );
		}
	}
}
