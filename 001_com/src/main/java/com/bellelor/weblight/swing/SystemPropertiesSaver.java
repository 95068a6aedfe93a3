/*
 * Writes the system properties file when the window manager exits; an IOException from the save
 * goes to the shared SystemExceptionHandler, which offers to exit.
 */
package com.bellelor.weblight.swing;

import com.bellelor.swing.WindowManagerExitEvent;
import com.bellelor.swing.WindowManagerExitListener;
import com.bellelor.util.SystemProperties;

import java.io.IOException;

/**
 * Save the system properties
 * 
 */
public class SystemPropertiesSaver implements WindowManagerExitListener
{
		
		public void exitPerformed(WindowManagerExitEvent event)
		{
			try {
				SystemProperties.getSystemPropertiesFile().save();
			}
			catch(IOException ioe) {
				SystemExceptionHandler.getInstance().handleException(ioe);
			}
		}
		
}
