package com.nortedor.nortedor;

/**Exception specifically to wrap up content handler faults
 */
public class WWContentHandlerException extends WrappedException {
	/**
	 * Adds no state. Each constructor passes straight to WrappedException, which keeps the message
	 * and cause itself.
	 */
	public WWContentHandlerException() {
		super();
	}

	/**
	 * @param message
	 */
	public WWContentHandlerException(String message) {
		super(message);
	}

	/**
	 * @param exception
	 */
	public WWContentHandlerException(Exception exception) {
		super(exception);
	}

	/**
	 * @param message
	 * @param exception
	 */
	public WWContentHandlerException(String message, Exception exception) {
		super(message, exception);
	}
	
}
