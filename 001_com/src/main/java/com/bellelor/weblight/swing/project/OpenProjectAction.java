package com.bellelor.weblight.swing.project;

import com.bellelor.log.Factory;
import com.bellelor.swing.LayoutGuide;
import com.bellelor.swing.MessagePane;
import com.bellelor.swing.WindowManager;
import com.bellelor.weblight.ProjectManager;
import com.bellelor.weblight.ProjectManagerException;
import com.bellelor.weblight.swing.IconFactory;
import com.bellelor.weblight.swing.Notifier;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.project.wizard.WizardDialog;
import com.bellelor.weblight.swing.rules.RulesConvertedDialog;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 * Creates or opens an Nortedor-based WebLight project.
 * <p>
 * The action runs in one of 2 modes, chosen by its action command:
 * <ol>
 *  <li>new -- <code>actionPerformed(ActionEvent)</code> shows the create
 *  project dialog
 *  <li>open -- <code>actionPerformed(ActionEvent)</code> shows the open
 *  project dialog
 * </ol>
 */
public class OpenProjectAction extends AbstractAction {
	private static Log LOG = Factory.getJCLog(OpenProjectAction.class);

	private transient WebLight webLight = null;
	public static final String COMMAND_NEW = "New";
	public static final String COMMAND_OPEN = "Open";

	/**
	 * Setting ACTION_COMMAND_KEY to COMMAND_NEW switches the action to the create mode.
	 */
	private static final String COMMAND_DEFAULT = COMMAND_OPEN;

	private JFrame openingWindow;

	/**
	 * Creates a new action with a generic name.
	 *
	 */
	public OpenProjectAction() {
		putValue(ACTION_COMMAND_KEY, COMMAND_DEFAULT);
		putValue(NAME, "Open Project...");
		putValue(SHORT_DESCRIPTION, "Open a WebLight Project");
		putValue(LONG_DESCRIPTION, "Open a WebLight Project");
	}

	/**
	 * Asks the user if update should be stopped when opening a project
	 *
	 * @return true if the update continues and the project should not be
	 *         opened, otherwise false
	 */
	protected boolean isUpdating(Window parent) {
		boolean returns = false;

		// Update notices are paused while the user decides and restarted in both branches. When no
		// update is running, the open goes ahead without a prompt.
		if (webLight != null && webLight.isUpdating()) {
			// The project is being updated -- stop it
			webLight.stopUpdateNotices();

			JComponent message = MessagePane
					.createMessagePane(
							"WebLight is currently checking your project.",
							"Do you want to stop checking the project and open another project?");

			String[] options = { "Stop Update", "Continue Update" };
			int opt = JOptionPane.showOptionDialog(parent, message,
					"Stop Project Check - WebLight",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, options[0]);

			// Only "Stop Update" (index 0) stops the check. Closing the dialog returns
			// JOptionPane.CLOSED_OPTION (-1), which keeps the update running and cancels the open.
			if (opt == 0) {
				webLight.stopUpdate();
				webLight.startUpdateNotices();
			} else {
				webLight.startUpdateNotices();
				returns = true;
			}
		}

		return returns;
	}

	/**
	 * Shows the Open/Create Project Dialog and opens the chosen project.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		Window parent = null;
		Frame frame = null;
		Component component = null;
		Object command = getValue(ACTION_COMMAND_KEY);

		// With a null event there is no parent, so the dialogs are centered on the screen.
		if (actionEvent == null) {
			LOG.warn("actionPerformed(null)");
		} else {
			LOG.debug("command=" + command);

			try {
				component = (Component) actionEvent.getSource();
				parent = SwingUtilities.getWindowAncestor(component);

				// If the ancestor window is not a Frame, parent is kept but frame stays null. If
				// the source is not a Component, all three stay null.
				frame = (Frame) parent;
			} catch (ClassCastException cce) {
				LOG.warn("Cannot find parent from " + actionEvent.getSource(),
						cce);
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("actionPerformed source=" + actionEvent.getSource()
						+ " component=" + component + " parent=" + parent
						+ " frame=" + frame);
			}
		}

		if (isUpdating(parent)) {
			return;
		}

		try {
			ProjectManager projectManager = ProjectManager.getProjectManager();
			Nortedor interm;
			String projectName;

			// Any command other than COMMAND_NEW opens an existing project.
			if (command.equals(COMMAND_NEW)) {
				// Create the project
				CreateProjectDialog dialog;

				dialog = new CreateProjectDialog(frame, true);

				dialog.setProjectManager(projectManager);

				if (component != null) {
					dialog.setLocationRelativeTo(component);
				} else {
					centerOnScreen(dialog);
				}

				dialog.setVisible(true);

				interm = dialog.getNortedor();
				projectName = dialog.getProjectName();
			} else {
				// Open the project
				OpenProjectDialog dialog;

				dialog = new OpenProjectDialog(frame, true);
				dialog.setProjectManager(projectManager);

				String currentName = webLight.getProjectName();
				// The current project is preselected only when one is named.
				if (currentName != null) {
					dialog.setCurrentProjectId(projectManager
							.findProjectId(currentName));
				}

				if (component != null) {
					dialog.setLocationRelativeTo(component);
				} else {
					centerOnScreen(dialog);
				}

				dialog.setVisible(true);

				interm = dialog.getNortedor();
				projectName = dialog.getNortedorProjectName();
			}

			LOG.debug("WebLight=" + webLight);

			// Nothing changes unless the dialog returned an Nortedor.
			if (webLight != null && interm != null) {
				LOG.debug("Nortedor opened");

				// The following code closes all of the windows, persists
				// their layout, and then reopens them with the new project.

				// (1) Remember the open windows
				WindowManager wm = null;

				if (parent != null) {
					wm = WindowManager.getWindowManager(parent);
				}

				// Falls back to the default manager when there is no parent or it has no manager.
				if (wm == null) {
					wm = WindowManager.getDefault();
				}

				LOG.debug("Opening Project " + projectName);

				// (2) Let the user know we're opening a new window
				openingWindow = new JFrame("Opening Project - WebLight");
				openingWindow.setIconImage(IconFactory
						.getDefaultFrameIconImage());

				JComponent panel = MessagePane.createMessagePane(
						"Opening Project View \"" + projectName + '"',
						new String[] { "Please wait" });

				openingWindow.getContentPane().setLayout(new BorderLayout());
				panel.setBorder(BorderFactory.createEmptyBorder(
						LayoutGuide.getSpacingAboveUnrelated(), LayoutGuide
								.getSpacingLeftUnrelated(), LayoutGuide
								.getSpacingAboveUnrelated(), LayoutGuide
								.getSpacingLeftUnrelated()));
				openingWindow.getContentPane().add(panel, BorderLayout.CENTER);
				openingWindow.pack();
				centerOnScreen(openingWindow);
				// Shown before the windows close and dismissed by projectOpened at the end of
				// stage 2.
				openingWindow.setVisible(true);

				// (3) close all windows and save their layout
				wm.closeAll();
				// The layout is saved after the windows close and before the project name changes.
				// It is reloaded in stage 2.
				webLight.saveLayoutProperties(wm);

				// (4) save the current project name for future opens
				webLight.setProjectName(projectName);

				// (5) Set up the new UI
				actionPerformedAfterClose(interm, wm);
			}
		} catch (ProjectManagerException pme) {
			Notifier.notifyError(component, "Alert - WebLight",
					"Your projects could not be opened.", pme);
		}
	}

	/**
	 * Closes the "opening project" window.
	 */
	protected void projectOpened() {
		// Safe to call when no opening window was ever shown.
		if (openingWindow != null) {
			openingWindow.setVisible(false);
			openingWindow.dispose();
		}
	}

	/**
	 * Finishes opening a project in a separate thread.
	 */
	protected void actionPerformedAfterClose(Nortedor nortedor,
			WindowManager wm) {
		AfterCloseRunnable runner = new AfterCloseRunnable(nortedor, wm);
		Thread thread = new Thread(runner);
		// Non-daemon, so the JVM stays alive until every starting URL has been enumerated.
		thread.setDaemon(false);
		thread.start();
	}

	/**
	 * Finishes opening a project. The method will prompt the user if they
	 * need to add starting URLs, or convert the project's rules if needed.
	 * <p>
	 * The <code>Nortedor</code> code runs in a separate thread and the UI
	 * code runs in the event dispatch thread. The runnable is first started
	 * in the separate thread, which then schedules itself on the event
	 * dispatch thread.
	 *
	 */
	public class AfterCloseRunnable implements Runnable {
		/*
		 * This code is executed in two stages after a project is opened. The
		 * first stage is executed in another thread so that it doesn't hang the
		 * UI. The first thread is responsible for reading the starting URLs and
		 * waiting the remaining life of the thread. It does that by enumerating
		 * through the starting URLs.
		 */

		/*
		 * The second stage is executed in the event dispatch thread since it
		 * works with the UI.
		 */

		Nortedor nortedor;

		WindowManager wm;

		public AfterCloseRunnable(Nortedor nortedor, WindowManager wm) {
			this.nortedor = nortedor;
			this.wm = wm;
		}

		/**
		 * Stays true until stage 1 has checked the starting URLs.
		 */
		private boolean isSetup = true; // The assumption is that the project is
										// setup

		/*
		 * This code is executed in two threads. (See the class discussion
		 * above.)
		 */
		@Override
		public void run() {
			// The same instance runs twice: first on the thread from actionPerformedAfterClose,
			// then on the event dispatch thread through invokeLater.
			if (SwingUtilities.isEventDispatchThread()) {
				/*
				 * Stage 2: This step is run in the event dispatch thread. It
				 * happens after the starting URLs have been checked in stage 1.
				 */
				try {
					boolean isConverted = false;

					// The wizard and rule conversion never both run for one open.
					if (!isSetup) {
						setupProject();
					} else {
						// check to convert rules if needed
						isConverted = convertRules();

						if (isConverted) {
							showConvertedDialog();
						}
					}

					// The layout is restored only after the wizard or conversion dialog has been
					// dismissed.
					webLight.loadLayoutProperties(wm);
					wm.show();
					webLight.showProjectTip();
					projectOpened();

				} catch (Exception se) {
					Notifier.notifyError(null, "Project Problem - WebLight",
							"There is a problem with your WebLight project.",
							"The Starting URLs could not be read", se);

					// Any failure while finishing the open ends the application with status 1.
					System.exit(1);
				}
			} else {
				/*
				 * Stage 1: This step happens in a separate non-daemon thread.
				 * The thread finishes when there are no more URLs to be read.
				 */
				setNortedor(nortedor);

				try {
					URLEnumeration urls = nortedor.listRoots();

					// A project with no starting URLs counts as not set up, so stage 2 runs the
					// setup wizard instead of converting rules.
					isSetup = urls.hasMoreElements();

					// Scheduling stage 2 only after isSetup is assigned lets the event dispatch
					// thread read the result of the emptiness check. Draining the URLs afterwards
					// keeps this thread busy, not the UI.
					SwingUtilities.invokeLater(this);

					while (urls.hasMoreElements()) {
						urls.nextElement();
					}
				} catch (StorageException se) {
					Notifier.notifyError(null, "Project Problem - WebLight",
							"There is a problem with your WebLight project.",
							"The Starting URLs could not be read", se);

					// A failure to list the starting URLs ends the application with status 1, and
					// stage 2 is then never scheduled.
					System.exit(1);
				}
			}
		}
	}

	protected void setNortedor(Nortedor nortedor) {
		if (webLight != null) {
			// The current project is closed before the new Nortedor is attached. Without a
			// WebLight nothing is switched.
			webLight.close();
			webLight.setNortedor(nortedor);
		}
	}

	protected void centerOnScreen(Window window) {
		LayoutGuide.centerOnScreen(window);
	}

	/**
	 * This method shows the first time user how to use the program using a
	 * wizard
	 */
	public void setupProject() {

		// prompt the user to add starting URLs and other properties
		WizardDialog wizardDialog = new WizardDialog(openingWindow, true);

		wizardDialog.setWebLight(getWebLight());
		centerOnScreen(wizardDialog);
		wizardDialog.setVisible(true);

	}

	/**
	 * Converts the project's pattern actions if the project needs its rules
	 * converted.
	 *
	 * Returns true if rules have been converted
	 */
	protected boolean convertRules() {
		if (webLight != null && webLight.shouldConvertRules()) {
			webLight.convertPatternActions();

			return true;
		}
		return false;
	}

	protected void showConvertedDialog() {
		RulesConvertedDialog rulesDialog = new RulesConvertedDialog();
		rulesDialog.setWebLight(webLight);
		centerOnScreen(rulesDialog);
		rulesDialog.setVisible(true);
	}

	/**
	 * Returns the webLight (editor) object.
	 *
	 * @return A WebLight
	 */
	public WebLight getWebLight() {
		return webLight;
	}

	/**
	 * Assigns the webLight (editor) object.
	 *
	 * @param weblight
	 *            A WebLight editor
	 */
	public void setWebLight(WebLight weblight) {
		LOG.trace("setWebLight");

		webLight = weblight;
	}
}
