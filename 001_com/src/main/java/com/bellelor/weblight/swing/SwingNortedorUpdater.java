/*
 * Drives a NortedorUpdater run with Swing dialogs for cases the worker threads can't settle alone:
 * authentication-required responses, a -1 response code, timeouts and non-storage exceptions.
 * Worker callbacks such as done, threadTimeout and handleException pick the case and queue a
 * Runnable on the notifier queue. Each Runnable shows a non-modal dialog through getOption, blocks
 * until the user answers, then continues, retries or cancels the run. Notification choices are
 * read from and written to WebLightPreferences. A per-run list of timed-out URLs stops a skipped
 * URL from prompting again, and both run and cancel reset it.
 */
package com.bellelor.weblight.swing;

import com.bellelor.io.InputStreamSource;
import com.bellelor.log.Factory;
import com.bellelor.net.URLConnectionUtilities;
import com.bellelor.swing.ComboSupport;
import com.bellelor.swing.MessagePane;
import com.bellelor.swing.text.IntegerDocument;
import com.bellelor.threads.DefaultRunnableQueue;
import com.bellelor.weblight.NortedorUpdater;
import com.bellelor.weblight.swing.preferences.WebLightPreferences;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.PasswordAuthenticationManager;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.WWContentHandlerException;
import com.nortedor.nortedor.swing.PasswordAuthenticator;
import com.nortedor.swing.PasswordPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 *  Convenience class which uses SwingNortedor dialogs
 * to get the user's actions. This is where authentication requests,
 * connection timeouts, and other problems which might occur when
 * processing a series of URLs are handled.
 * 
 */
public class SwingNortedorUpdater extends NortedorUpdater
{
	private static Log LOG = Factory.getJCLog(SwingNortedorUpdater.class);
	/**
	 * URLs skipped after a timeout in the current run; null until the first one is added.
	 */
	private List timedOut;
	
	/**
	 * super(size) returns before the field initializers run, so passwordPanel and
	 * authenticateCheckBox already exist when the body wires them together. The notifier queue is
	 * only created here; run starts it with startNotices.
	 */
	public SwingNortedorUpdater(int size)
	{
		super(size);
		passwordPanel.addInput(authenticateCheckBox);
		authenticator = new PasswordAuthenticator();
		authenticator.setPasswordPanel(passwordPanel);
		authenticator.setCancelLabel("Skip");
		authenticator.setOkLabel("Login");	
		notifier = new DefaultRunnableQueue();
	}
	
	public void stopNotices()
	{
		notifier.stopQueue();
	}

	public void startNotices()
	{
		notifier.startQueue();
	}

	/*
	 *  (non-Javadoc)
	 * @see com.bellelor.weblight.NortedorUpdater#updateContents(com.bellelor.weblight.NortedorUpdater.UpdaterThread, com.bellelor.io.InputStreamSource)
	 */
	protected void updateContents(UpdaterThread thread, InputStreamSource inSource) throws StorageException
	{
		Metadata data = thread.getMetadata();
		// Null metadata gives responseCode 0, and isAuthenticationRequired(null) is false, so such
		// a thread takes the normal super path.
		int responseCode = (data != null) ? data.getResponseCode() : 0;
		if((responseCode != -1) && !isAuthenticationRequired(data)) {
			super.updateContents(thread, inSource);
		}
		else {
			// ignore timeout
			thread.setTimeout(Long.MAX_VALUE);
			// For a -1 or authentication-required response the content is stored directly here;
			// done later routes these same cases to a dialog.
			Nortedor nortedor = getNortedor();
			if(nortedor != null) {
				try {
					nortedor.updateContents(data, inSource);
				}
				catch(WWContentHandlerException che) {
					// Each failure is recorded on the thread and passed to the superclass overload
					// updateContents(Metadata, exception). A StorageException is not caught and
					// leaves this method.
					thread.setException(che);
					updateContents(data, che);
				}
				catch(IOException ioe) {
					thread.setException(ioe);
					updateContents(data, ioe);
				}
				catch(RuntimeException re) {
					thread.setException(re);
					updateContents(data, re);
				}
			}
			else LOG.warn("updateContents nortedor not set");
		}
	}
		
	/* (non-Javadoc)
	 * @see com.bellelor.weblight.NortedorUpdater#done(com.bellelor.weblight.NortedorUpdater.UpdaterThread)
	 */
	public synchronized void done(UpdaterThread finished)
	{
		// After a cancel every thread finishes through super.done. Otherwise a -1 code goes to
		// handleBadResponseCode and an authentication-required code goes to authenticate; only the
		// remaining codes finish through super.done directly.
		if(this.isCancelled()) {
			super.done(finished);
		}
		else {
			Metadata data = finished.getMetadata();
			if(data.getResponseCode() == -1) {
				handleBadResponseCode(finished);
			}
			else {
				if(this.isAuthenticationRequired(data)) {
					authenticate(finished);
				}
				else {
					super.done(finished);
				}
			}
		}
	}

	/**
	 * Starting the queue and clearing the previous run's timed-out URLs before super.run means
	 * notices from workers find a running queue, and no URL is skipped because of an earlier run.
	 */
	public void run()
	{
		startNotices();
		clearTimedOut();
		super.run();
	}
	
	/**
	 * A StorageException cancels the whole run and goes to the system handler, which offers to
	 * exit. Any other throwable is shown in a queued Continue/Cancel dialog, which notice drops if
	 * the run is cancelled or not running.
	 */
	protected void handleException(Throwable se)
	{
		LOG.debug("handleException ", se);
		if(se instanceof StorageException) {
			cancel();
			SystemExceptionHandler.getInstance().handleThrowable(se);
		}
		else notice(new ExceptionRunnable(se, null));
	}


	/**
	 * Shared with passwordPanel; AuthenticatorRunnable binds it to the authenticate preference
	 * model each time it runs.
	 */
	private JCheckBox authenticateCheckBox = new JCheckBox("Notify when authentication is required?");

	/**
	 * Queued by authenticate for a thread whose response asks for authentication; it captures that
	 * thread's metadata when constructed.
	 */
	public class AuthenticatorRunnable implements Runnable
	{
		private UpdaterThread updater;
		private Metadata metadata;
		
		protected AuthenticatorRunnable() { // default constructor
			super();
		}
		
		public AuthenticatorRunnable(UpdaterThread thread) {
			this();
			this.updater = thread;
			this.metadata = thread.getMetadata();
		}
		
		public void run()
		{
			authenticateCheckBox.setModel(getNotifyAuthenticateModel());
			boolean doAuthenticate = true;
			try {
				 // isAuthenticationRequired is checked again because the run may have been
				 // cancelled, or the preference switched off, while this notice waited. A retry
				 // also needs isAuthenticationChanged to be true; otherwise the URL is counted and
				 // dropped as after a bad response.
				 doAuthenticate = isAuthenticationRequired(this.metadata) && authenticator.isAuthenticationChanged(this.metadata);
				 if(doAuthenticate) retry(this.metadata);
				 else continueAfterBadResponse(this.metadata);
			}
			catch(StorageException se) {
				handleException(se);
			}
			finally {
				// Releases the worker whether it retried, continued or hit a StorageException.
				releaseThread(this.updater);
			}
		}
	}
	
	private PasswordPanel passwordPanel = new PasswordPanel();
	private PasswordAuthenticator authenticator;
	
	protected boolean isAuthenticationRequired(Metadata data)
	{
		// False after a cancel, when authentication notices are off, or with null metadata;
		// otherwise URLConnectionUtilities judges the response code.
		return 
			!isCancelled() &&
			isNotifyAuthenticate() && 
			data != null && 
			URLConnectionUtilities.isAuthenticationRequired(data.getResponseCode());
	}
	
	protected void authenticate(UpdaterThread updater) 
	{
		this.notice(new AuthenticatorRunnable(updater));
	}
	
	public PasswordAuthenticationManager getPasswordAuthenticationManager()
	{
		return this.authenticator.getManager();
	}
	
	public void setPasswordAuthenticationManager(PasswordAuthenticationManager manager)
	{
		this.authenticator.setManager(manager);
	}
	
	protected void interrupted(InterruptedException ie)
	{
		LOG.debug("interrupted", ie);
	}
	
	private DefaultRunnableQueue notifier;
	
	public void notice(Runnable notice) 
	{
		// Notices are accepted only while the run is active and not cancelled; otherwise the
		// Runnable is dropped without ever running.
		if(!this.isCancelled() && this.isRunning()) {
			this.notifier.add(notice);
		}
		LOG.debug("notice complete");
	}
	
	public void cancel()
	{
		// Clearing after the superclass cancel discards prompts still waiting in the queue and
		// forgets the timed-out URLs.
		super.cancel();
		this.notifier.clear();
		clearTimedOut();
	}
	
	/**
	 * Dialog for a -1 response code, offering Continue, Retry or Cancel for the thread it was
	 * built from.
	 */
	public class BadResponseCodeRunnable implements Runnable
	{
		protected BadResponseCodeRunnable() {
			super();
		}

		private Metadata metadata;
		private UpdaterThread thread;
				
		public BadResponseCodeRunnable(UpdaterThread thread) {
			this();
			this.thread = thread;
			setMetadata(thread.getMetadata());
		}


		public void run()
		{
			LOG.debug("run BadResponseCodeRunnable for " + getMetadata().getURL());
			String title = "Server or Network Error";
			String[] options = { "Continue", "Retry", "Cancel" };
			// With error notices off, no dialog is shown and the URL is continued past.
			if(!isNotifyOnError()) {
				runContinue(); 
				return;
			}
			// Toggle button
			JCheckBox notifyCheckbox = new JCheckBox("Notify when server or network errors occur", isNotifyOnError());
			Object message[] = 
				{
				 MessagePane.createMessagePane(getMetadata().getURL() + " could not be retrieved",  getMetadata().getResponseMessage()),
				 notifyCheckbox,
				};
				 
				 JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[0]);
				 
				 // getOption blocks the running thread until the user answers. The checkbox state
				 // is then written back, so unticking it stops later error dialogs.
				 int option = getOption(title, pane);
				 setNotifyOnError(notifyCheckbox.isSelected());
				 // getOption returns the option index: Continue 0 (OK_OPTION), Retry 1, Cancel 2.
				 // Closing the window gives CLOSED_OPTION, which is handled as Continue.
				 switch(option) {
					 
				 case JOptionPane.CLOSED_OPTION :
					 runContinue();
					 break;
				 case JOptionPane.OK_OPTION : 
					 runContinue();
					 break;
				 case 1 :
					 runRetry();
					 break;
				 case 2 :
					 runCancel();
					 break;
				 }
		}

		protected void runContinue()
		{
			LOG.debug("continue");
			// Releases the worker first, then counts the URL as checked and removes it through
			// continueAfterBadResponse.
			releaseThread(this.thread);
			continueAfterBadResponse(getMetadata());
		}
		
		protected void runRetry()
		{
			Metadata data = getMetadata();
			retry(data);
			releaseThread(this.thread);
		}
		
		protected void runCancel()
		{
			cancel();
		}

		public Metadata getMetadata() {
			return metadata;
		}

		public void setMetadata(Metadata metadata) {
			this.metadata = metadata;
		}
		
	}
	
	protected void handleBadResponseCode(UpdaterThread finished)
	{
		Metadata data = finished.getMetadata();
		LOG.debug("handleBadResponseCode " + data.getURL());
		// The dialog appears only if error notices are on and this URL was not already skipped for
		// a timeout in this run. Otherwise the thread finishes through super.done like any other.
		if(isNotifyOnError() && !isTimedOut(data.getURL())) {
			LOG.debug("notice " + data.getURL());
			notice(new BadResponseCodeRunnable(finished));
		}
		else super.done(finished);
	}
	
	protected void continueAfterBadResponse(Metadata data)
	{
		// Null metadata or a null URL changes nothing. Otherwise the checked count rises by one,
		// e.g. from 4 to 5, and the URL is passed to remove.
		URL url = (data != null) ? data.getURL() : null;
		if(url != null) {
			setCheckedCount(getCheckedCount() + 1);
			remove(url);
		}
	}
	
	protected void threadTimeout(UpdaterThread thread)
	{
		LOG.debug("threadTimeout(" + thread.getURL() + ")");
		// A URL that already timed out once in this run is skipped at once, and so is any timeout
		// while timeout notices are off.
		if(thread != null && isNotifyOnTimeout()) {
			if(isTimedOut(thread.getURL())) {
				threadTimeoutSkip(thread);
			}
			else {
				// Don't timeout again.
				thread.setTimeout(Long.MAX_VALUE);
				// The dialog is queued rather than shown, so this callback returns at once.
				notice(new TimeoutRunnable(thread));
			}
		}
		else threadTimeoutSkip(thread);
	}

	protected void threadTimeoutSkip(UpdaterThread thread)
	{
		// Recording the URL before threadCancel is what makes later error and timeout callbacks
		// for it skip their dialogs.
		addTimedOut(thread.getURL());
		threadCancel(thread, "Timeout");
	} 
	
	protected void addTimedOut(URL url)
	{
		if(this.timedOut == null) this.timedOut = new LinkedList();
		this.timedOut.add(url);
	}
	
	protected void clearTimedOut()
	{
		this.timedOut = null;
	}

	protected boolean isTimedOut(URL url) {
		return this.timedOut != null && this.timedOut.contains(url);
	}

	/**
	 * Timeout dialog for one worker. It remembers the URL from the metadata at queue time, so a
	 * stale notice can be told apart.
	 */
	public class TimeoutRunnable implements Runnable
	{
		protected TimeoutRunnable() {
			super();
		}
		
		public TimeoutRunnable(UpdaterThread updater) {
			this();
			this.updater = updater;
			if(updater != null) {
				Metadata data = updater.getMetadata();
				if(data != null) this.url = data.getURL();
			}
		}
		
		private URL url = null;
		private UpdaterThread updater;
		
		protected URL getURL() {
			return this.url;
		}
		
		protected boolean isRelevant()
		{
			// Stale when the worker has ended, or has moved on to another URL, before the dialog
			// came up. A null URL also counts as stale.
			return this.updater.isAlive() && this.url != null && this.url.equals(this.updater.getURL());
		}
		
		public void run()
		{
			if(isRelevant()) {
				// If timeout notices were switched off while this notice was queued, the thread is
				// skipped without a dialog.
				if(!isNotifyOnTimeout()) { 
					runSkip(); 
					return;
				}
				String title = "Timeout";
				String[] options = { "Skip", "Retry", "Cancel" };
				JCheckBox checkBox = new JCheckBox("Notify when timeout occurs");
				checkBox.setModel(getNotifyOnTimeoutModel());
				JPanel panel = new JPanel();
				panel.add(new JLabel("Timeout"), BorderLayout.WEST);
				JComboBox timeoutValue = new JComboBox();
				DefaultComboBoxModel timeoutModel = new DefaultComboBoxModel(
						new String[] { "10", "20", "30", "40", "50", "60" });
				timeoutValue.setModel(timeoutModel);  
				IntegerDocument document = new IntegerDocument();
				ComboSupport.setDocument(timeoutValue, document);
				// Seeds the editor with the current timeout in seconds, e.g. a getTimeout() of
				// 30000 ms shows 30.
				ComboSupport.setComboBoxValue(timeoutValue, Integer.toString(getTimeout() / 1000));
				ComboBoxEditor editor = timeoutValue.getEditor();
				// "999" is set only to measure the editor's preferred size, which then fixes the
				// combo's width for three digits.
				editor.setItem(Integer.toString(999));
				Dimension size = editor.getEditorComponent().getPreferredSize();
				LOG.debug("timeout size=" + size.width + "x" + size.height);
				timeoutValue.setPreferredSize(size);
				timeoutValue.setToolTipText("Number of seconds to wait for response");
				timeoutValue.setEditable(true);
				panel.add(timeoutValue, BorderLayout.EAST);
				Object message[] =
					{
						 MessagePane.createMessagePane(this.url + " has not been retrieved yet."),						
						 checkBox,
						 panel,
					};
				JOptionPane pane = new JOptionPane(
						message, 
						JOptionPane.INFORMATION_MESSAGE, 
						JOptionPane.OK_CANCEL_OPTION, null, 
						options, options[0]);

				int option = getOption(title, pane);

				// The typed or picked value is applied for every choice, Cancel included. For
				// example "45" becomes setTimeout(45000), while zero, negatives and non-numbers
				// leave the timeout unchanged.
				Object selected = timeoutValue.getSelectedItem();
				if(selected != null) {
					try {
						int seconds = Integer.parseInt(selected.toString());
						if(seconds > 0) setTimeout(seconds * 1000);
					}
					catch(NumberFormatException nfe) {					
					}
				}
				// Skip is index 0 (YES_OPTION), Retry 1 (NO_OPTION), Cancel 2; closing the window
				// also skips.
				switch(option) {
				case JOptionPane.CLOSED_OPTION :
					runSkip();
					break;
				case JOptionPane.YES_OPTION :
					runSkip();
					break;
				case JOptionPane.NO_OPTION :
					runRetry();
					break;
				case 2 :
					runCancel();
				}
			}
			else {
				LOG.warn("irrelevent timeout notice " + this.url);
				// A stale notice only releases the worker and shows no dialog.
				releaseThread(this.updater);
			}
		}
		
		protected void runCancel()
		{
			cancel();
		}
		
		protected void runSkip()
		{
			// Records the URL as timed out and cancels the thread with "Timeout".
			threadTimeoutSkip(this.updater);
		}
		
		protected void runRetry()
		{
			retry(this.updater.getMetadata());
			releaseThread(this.updater);
		}
		
	}
	
	protected Component getDialogParent()
	{
		// A null parent gives the dialogs no parent component; override this to place them over a
		// window.
		return null;
	}
	
	protected int getOption(String title, JOptionPane pane) 
	{
		// Shows the pane in a non-modal dialog and blocks the calling thread until the user
		// answers. It returns the chosen option's index, or CLOSED_OPTION when the dialog closes
		// without a listed choice or the wait is interrupted. It must not run on the event
		// dispatch thread, because waiting there would stop the queued setVisible from ever
		// running.
		LOG.debug("getOption " + title);
		Component parent = getDialogParent();
		final JDialog dialog = pane.createDialog(parent, title);
		dialog.setModal(false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ClosingNotifier listener = new ClosingNotifier(pane);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, listener);
		// The pane's monitor is held from before the dialog is shown until wait releases it.
		// Because of this, a ClosingNotifier notify cannot arrive before this thread is waiting
		// and be lost.
		synchronized(pane) {
			dialog.addWindowListener(listener);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					LOG.debug("getOption " + title + " making visible");
					dialog.setVisible(true);
				}
			});
			try {
				LOG.debug("getOption(" + title + ") waiting");
				pane.wait();
				LOG.debug("getOption(" + title + ") wait over");
			}
			catch(InterruptedException ie) {
				interrupted(ie);
				return JOptionPane.CLOSED_OPTION;
			}
		}
		// With an options array the value is the chosen option object, so it is mapped back to its
		// index: "Retry" in { "Continue", "Retry", "Cancel" } gives 1. An Integer value is
		// returned as it is.
		Object returns = pane.getValue();
		if(returns != null) {
			if(returns instanceof Integer) {
				return ((Integer) returns).intValue();
			}
			else {
				Object[] options = pane.getOptions();
				for(int optionIndex = 0; options != null && optionIndex < options.length; optionIndex++) {
					if(returns.equals(options[optionIndex])) {
						return optionIndex;
					}
				}
			}
			if(LOG.isDebugEnabled()) LOG.debug("getOption(" + title + ", " + pane.getMessage() + " value=" + returns.getClass().getName() + "=" + returns);
		}
		// A null value, or one matching no option, counts as closed.
		return JOptionPane.CLOSED_OPTION;
	}

	/**
	 * These flags and toggle models live in WebLightPreferences rather than here, so every updater
	 * sees the same setting, and so does any checkbox bound to the models.
	 */
	public JToggleButton.ToggleButtonModel getNotifyOnErrorToggleButtonModel() {
		return WebLightPreferences.getNotifyOnErrorToggleButtonModel();
	}

	public boolean isNotifyOnError() {
		return WebLightPreferences.isNotifyOnNetError();
	}
	
	public void setNotifyOnError(boolean doNotify) {
		WebLightPreferences.setNotifyOnNetError(doNotify);
	}

	public boolean isNotifyOnTimeout()
	{
		return WebLightPreferences.isNotifyOnTimeout();
	}

	public void setNotifyOnTimeout(boolean notifyOnTimeout)
	{
		WebLightPreferences.setNotifyOnTimeout(notifyOnTimeout);
	}

	public JToggleButton.ToggleButtonModel getNotifyOnTimeoutModel()
	{
		return WebLightPreferences.getNotifyOnTimeoutToggleButtonModel();
	}
	
	/**
	 * Wakes the thread waiting in getOption on either a value change or the window closing.
	 */
	public class ClosingNotifier extends WindowAdapter implements PropertyChangeListener
	{
		private Object toNotify;
		
		protected ClosingNotifier() 
		{
			super();
		}
		
		public ClosingNotifier(Object notify)
		{
			this();
			this.toNotify = notify;
		}
		
		public void windowClosed(WindowEvent event)
		{
			notifyIt();
		}
		
		protected void notifyIt()
		{
			if(this.toNotify != null) {
				synchronized(this.toNotify) {
					this.toNotify.notify();
					// Cleared after the first notify, so the second event of a choice that also
					// closes the window sends no extra notify.
					this.toNotify = null;
				}
			}
		}

		public void propertyChange(PropertyChangeEvent propertyChangeEvent)
		{
			if(LOG.isDebugEnabled()) LOG.debug("propertyChange(" + propertyChangeEvent + ")");
			if(JOptionPane.VALUE_PROPERTY.equals(propertyChangeEvent.getPropertyName())) {
				notifyIt();
			}	
		}
	}
	
	/**
	 * Notice dialog for a non-storage throwable. The constructor logs the error at once, on the
	 * creating thread, whether or not the notice is ever shown.
	 */
	public class ExceptionRunnable implements Runnable
	{
		private Throwable exception;
		private String message = "A problem has occurred.";
		
		protected ExceptionRunnable() 
		{
			super();
		}
		
		public ExceptionRunnable(Throwable exception, String message)
		{
			this();
			LOG.error((message != null) ? message : exception.getMessage(), exception);
			this.exception = exception;
			if(message != null) this.message = message;
		}
		
		public void run()
		{
			String title = "Notice";
			String[] options = { "Continue", "Cancel" };
			
			Component messagePane = MessagePane.createExceptionMessagePane(this.message, (String) null, this.exception);
			
			JOptionPane pane = new JOptionPane(
					messagePane, 
					JOptionPane.WARNING_MESSAGE, 
					JOptionPane.OK_CANCEL_OPTION, null, 
					options, options[0]);
					int option = getOption(title, pane);
					// Continue is index 0 (YES_OPTION) and does nothing further. Cancel is index
					// 1, equal to NO_OPTION, and cancels the run. Closing the window continues.
					switch(option) {
						
						case JOptionPane.CANCEL_OPTION :
						case JOptionPane.CLOSED_OPTION :
							runContinue();
							break;
						case JOptionPane.YES_OPTION : 
							runContinue();
							break;
						case JOptionPane.NO_OPTION :
							runCancel();
							break;
					}			
		}

		private void runContinue()
		{
		}
		
		private void runCancel()
		{
			cancel();
		}
	}
	
	/**
	 * @return Returns the notifyAuthenticate.
	 */
	public boolean isNotifyAuthenticate()
	{
		return WebLightPreferences.isNotifyOnAuthenticate();
	}
	/**
	 * @param notifyAuthenticate The notifyAuthenticate to
	 * set.
	 */
	public void setNotifyAuthenticate(boolean notifyAuthenticate)
	{
		WebLightPreferences.setNotifyOnAuthenticate(notifyAuthenticate);
	}

	public JToggleButton.ToggleButtonModel getNotifyAuthenticateModel() {
		return WebLightPreferences.getNotifyOnAuthenticateToggleButtonModel();
	}
}
