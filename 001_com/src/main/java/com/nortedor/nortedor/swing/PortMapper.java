package com.nortedor.nortedor.swing;

/**
 * Maps ports for display: -1 becomes "Default", 0 becomes "Any". Other values, including
 * non-Integers, are returned unchanged.
 */
public class PortMapper implements Mapper {
	/**
	 * Convert values -1, 0 to something more readable for the user interface.
	 */
	@Override
	public Object get(Object from) {
		if(from instanceof Integer) {
			int port = ((Integer)from).intValue();
			switch(port) {
			case -1:
				return PORT_LABEL_DEFAULT;
			case 0:
				return PORT_LABEL_ANY;
			default:
				return from;
			}
		}
		return from;
	}
	
	/**
	 * This is the label for "any port" in the UI.
	 */
	protected String PORT_LABEL_ANY = "Any";
	
	/**
	 * This is the label for "use default port" in the UI
	 */
	protected String PORT_LABEL_DEFAULT = "Default";
	
	/**
	 * The assumed maximum number of digits in a port number.
	 */
	protected int MAX_PORT_DIGITS = 5;
	
	/**
	 * Width needed for any displayed value. With the defaults, max(5, 7, 3) = 7.
	 */
	public int getMaxLength() {
		return Math.max(MAX_PORT_DIGITS, 
			Math.max(PORT_LABEL_DEFAULT.length(), PORT_LABEL_ANY.length()));
	}
}
