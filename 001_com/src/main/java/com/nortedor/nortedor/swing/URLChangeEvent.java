package com.nortedor.nortedor.swing;

import java.net.URL;

import javax.swing.event.ChangeEvent;

/**
 * The event fired by URLSources when the URL changes.
 */

public class URLChangeEvent extends ChangeEvent {
	public URLChangeEvent(URLSource source) {
		super(source);
	}
	/**
	 * The source must be a URLSource. Its URL is read at call time.
	 */
	public URL getURL() {
		return ((URLSource)getSource()).getURL();
	}
}
