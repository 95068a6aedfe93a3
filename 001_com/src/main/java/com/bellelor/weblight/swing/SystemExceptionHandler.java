/*
 * Shows a last-resort error dialog for unexpected throwables and ends the JVM with status 1 unless
 * the user picks Continue. handleException and handleThrowable log the throwable as fatal, then
 * run the dialog on the event dispatch thread, waiting for the answer when called from another
 * thread. warn instead passes its text and the support note to Notifier. One shared instance is
 * reached through getInstance.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.MessagePane;
import com.bellelor.util.ExceptionMessageFactory;
import com.nortedor.nortedor.swing.ExceptionHandler;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 * A singleton class responsible for notifying the user 
 * when an unexpected Throwable is encountered during the 
 * operation of the application.
 * 
 */
public class SystemExceptionHandler implements ExceptionHandler
{
	private static Log LOG = Factory.getJCLog(SystemExceptionHandler.class);
	
	private static SystemExceptionHandler myInstance = new SystemExceptionHandler();
	
	public static SystemExceptionHandler getInstance()
	{
		return myInstance;
	}
	
	public String getMessage(Throwable exception)
	{
		return ExceptionMessageFactory.getLocalizedMessage(exception);
	}
	
	private String reportBugText = "If you need assistance report the problem at: http://www.vendor.example/Support";
	private String warnTitle = "Warning - WebLight";
	
	public void warn(Component parent, String text, Throwable thrown)
	{
		if(thrown != null) Notifier.notifyError(parent, this.warnTitle, text, this.reportBugText, thrown);
		else Notifier.notifyError(parent, this.warnTitle, text, this.reportBugText);
	}
	
	public void handleException(Throwable ex)
	{
		handleThrowable(ex);
	}

	public void handleThrowable(final Throwable ex)
	{
		LOG.fatal("Unhandled exception", ex);
		// On the event dispatch thread the dialog is shown directly, since invokeAndWait cannot be
		// called from that thread.
		if(SwingUtilities.isEventDispatchThread()) {
			this.confirmExit(ex);
		}
		else {
			Runnable confirmExitRunnable = new Runnable()
			{
				public void run()
				{
					confirmExit(ex);
				}
			};
			try {
				// Holds the caller until the user answers. If this fails, for example on
				// interrupt, the dialog is re-queued with invokeLater and the caller goes on
				// without waiting.
				SwingUtilities.invokeAndWait(confirmExitRunnable);
			}
			catch(Exception ie) {
				LOG.error("Error confirming exit. Try again later.", ie);
				SwingUtilities.invokeLater(confirmExitRunnable);
			}
		}
	}
	
	protected void confirmExit(Throwable ex)
	{
		// Starting at true and exiting in finally means that a failure while building or showing
		// the dialog still ends the process.
		boolean doExit = true;
		try {
			Object message = MessagePane.createExceptionMessagePane(
					"An event requiring your attention has occurred.", 
					new String[] { "You should probably exit WebLight now.", this.reportBugText}, ex
			);
			Object[] options = { "Exit", "Continue" };
			int opt = 
				JOptionPane.showOptionDialog(
					null, message, "System Problem - WebLight", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]
				);
			// Exit is index 0; Continue (1) or closing the dialog (-1) keeps the application
			// running.
			doExit = opt == 0;
		}
		finally {
			if(doExit) System.exit(1);
		}
	}
}
