/*
 * Declares one callback that is given any Throwable to handle.
 */
package com.nortedor.nortedor.swing;

public interface ExceptionHandler {
	void handleException (Throwable throwable);
}
