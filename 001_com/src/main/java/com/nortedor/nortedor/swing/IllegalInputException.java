/*
 * Checked exception whose only state is the message its constructor receives.
 */
package com.nortedor.nortedor.swing;

public class IllegalInputException extends Exception {
	public IllegalInputException (String message) {
		super (message);
	}
}
