package com.nortedor.nortedor;

import java.io.IOException;

/**
 * LicenseException is thrown based on license data encountered.
 */
public class LicenseException extends java.io.IOException {
	/**
	 * Extends IOException, so any catch of IOException also catches it.
	 */
	public LicenseException() {
		super();
	}
	public LicenseException(String msg) {
		super(msg);
	}
}
