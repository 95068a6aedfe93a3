/*
 * Checked exception that records the index of the other element holding a duplicate key, and
 * toString appends that index after the message.
 */
package com.nortedor.nortedor.swing;

public class DuplicateKeyException extends Exception {
	protected int dupIndex;
	public DuplicateKeyException (String message, int otherIndex) {
		super (message);
		dupIndex = otherIndex;
	}
	
	public int getDuplicateIndex () {
		return dupIndex;
	}
	
	public String toString () {
		return super.toString () + " at element " + getDuplicateIndex ();
	}
}
