/*
 * Receives URLChangeEvent notifications, whose getURL reads the source's current URL.
 */
package com.nortedor.nortedor.swing;

import java.util.EventListener;

public interface URLChangeListener extends EventListener { 
	public void urlChange(URLChangeEvent event);
}
