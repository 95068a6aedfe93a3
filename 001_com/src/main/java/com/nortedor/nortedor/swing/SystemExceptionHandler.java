/*
 * Prints any exception's stack trace and ends the process with exit status 1.
 */
package com.nortedor.nortedor.swing;

public class SystemExceptionHandler implements ExceptionHandler {

	public void handleException(Throwable ex){
		ex.printStackTrace();
		System.exit(1);
	}
	
}
