package com.bellelor.weblight.swing;

import com.bellelor.swing.MessagePane;
import com.bellelor.util.ExceptionMessageFactory;
import com.bellelor.util.SystemException;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Utility class to notify user of errors, etc.
 */

public class Notifier {
	
	/**
	 * Default ctor to prevent instantiation
	 */
	protected Notifier() {
	}

	/**
	 * Display an error condition in a dialog.
	 *
	 * @param parent component above which to display dialog
	 * @param title dialog title
	 * @param exception exception to display
	 */
	public static void notifyError(final Component parent,final String title,final
		SystemException exception ) {
		// exception must not be null. Its message is localized and its causedBy is shown as the
		// cause.
		notifyError(parent,title,
			ExceptionMessageFactory.getLocalizedMessage(exception),
			exception.getCausedBy());
	}
	
	/**
	 * Display an error condition in a dialog.
	 *
	 * @param parent component above which to display dialog
	 * @param title dialog title
	 * @param message error message
	 * @param exception display exception that caused this condition
	 */
	public static void notifyError(final Component parent,final String title,
						final String message, final Throwable exception) {
	    // No help URI.
	    notifyError(parent,title,message,null,exception);
	}
			
	/**
	 * Display an error condition in a dialog.
	 *
	 * @param parent component above which to display dialog
	 * @param title dialog title
	 * @param message error message
	 * @param infoURIString HTML Help URI string
	 * @param exception display exception that caused this condition
	 */
	public static void notifyError(final Component parent,final String title,
						final String message, final String infoURIString,
						final Throwable exception) {
		JComponent comp = MessagePane.createExceptionMessagePane(message,infoURIString,exception);
		// A JComponent message selects the Object overload, and JOptionPane shows a component as
		// given.
		notifyError(parent,title,comp);
	}
			
	/**
	 * Display an error condition in a dialog.
	 *
	 * @param parent component above which to display dialog
	 * @param title dialog title
	 * @param message error message
	 * @param infoURIString HTML Help URI string
	 */
	public static void notifyError(final Component parent,final String title,
							final String message, final String infoURIString
							) {
		JComponent comp = MessagePane.createMessagePane(message,infoURIString);
		notifyError(parent,title,comp);
	}
	
	/**
	 * Display an error condition in a dialog.
	 *
	 * @param parent component above which to display dialog
	 * @param title dialog title
	 * @param message error message
	 */
	public static void notifyError(final Component parent,final String title,final String message) {
		JComponent comp = MessagePane.createMessagePane(message);
		notifyError(parent,title,comp);
	}
	
	/**
	 * Display an error condition in a dialog.
	 *
	 * @param parent component above which to display dialog
	 * @param title dialog title
	 * @param message error message or component
	 */
	public static void notifyError(final Component parent,final String title,final Object message) {
		// Dialogs must be shown on the event dispatch thread. From any other thread the call is
		// handed over and the caller waits until the dialog is dismissed. If that wait fails, the
		// dialog is queued without waiting.
		if (SwingUtilities.isEventDispatchThread()) {
			JOptionPane.showMessageDialog(parent, message, title,
				JOptionPane.ERROR_MESSAGE);
		} else {
			Runnable notifier = new Runnable() {
				public void run() {
					// Re-enters this method on the event dispatch thread, taking the first branch.
					notifyError(parent,title,message);
				}
			};
			try {
				SwingUtilities.invokeAndWait(notifier);
			} catch (Exception ex) {
				SwingUtilities.invokeLater(notifier);
			}
		}
	}
}
