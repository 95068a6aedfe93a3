/*
 * Menu action that opens the Explore window and builds its ExplorerPanel on demand. It also owns a
 * details action, a view-in-browser action and an export action, which go into the window's action
 * map and menus. When the panel's selectedURL changes, an inner listener passes the new URL to the
 * details and browser actions. setWebLight enables the action only while a WebLight is set and
 * forwards it to the panel and the details action.
 */
package com.bellelor.weblight.swing.explorer;

import com.bellelor.swing.ActionComponentFactory;
import com.bellelor.swing.ViewInBrowserAction;
import com.bellelor.weblight.swing.ExplorerPanel;
import com.bellelor.weblight.swing.ExportAction;
import com.bellelor.weblight.swing.IconFactory;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.WebLightWindowAction;
import com.bellelor.weblight.swing.details.DetailsAction;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;

public class ExplorerWindowAction extends WebLightWindowAction {

	private static final Logger logger =
		Logger.getLogger(ExplorerWindowAction.class.getName());

	public ExplorerWindowAction() {
		// exportAction comes from its field initializer, which runs before this body.
		exportAction.putValue(Action.NAME, "Save As...");
		// PENDING prepare constructor for asynchronous loading
		urlChangeListener = new URLTracker();
		setComponentName(ExplorerPanel.class.getName());
		setHelpID("explore");
		setLongDescription("Open Explore Window");
		setName("Explore");
		setShortDescription("Open Explore Window");
		setSmallIcon(IconFactory.getResourceIcon("resources/Explore.gif"));
		putValue(Action.MNEMONIC_KEY, new Integer('e'));
		putValue(Action.ACCELERATOR_KEY,
			ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_3));
		// Must come before setMenu, which reads detailsAction and browseAction; before this call
		// both are null.
		initActions();
		setMenu("Window", new Action[] {detailsAction, browseAction});
		setMenu("File", new Action[] {exportAction});
	}

	private transient ExportAction exportAction = new ExportAction();
	private transient DetailsAction detailsAction;
	private transient ViewInBrowserAction browseAction;
	private transient URLTracker urlChangeListener;

	/**
	 * The panel gets the WebLight that is current at this moment, and so does the export action.
	 */
	protected JComponent makeComponent() {
		explorerPanel = new ExplorerPanel();
		explorerPanel.addPropertyChangeListener("selectedURL", urlChangeListener);
		explorerPanel.setWebLight(getWebLight());
		setComponentHelpId(explorerPanel);
		exportAction.setWebLight(getWebLight());
		return explorerPanel;
	}

	public void closeComponent(JComponent comp) {
		super.closeComponent(comp);
		// Only the panel this action made is detached. Afterwards setWebLight stops forwarding to
		// it.
		if (comp == explorerPanel && explorerPanel != null) {
			explorerPanel.removePropertyChangeListener(urlChangeListener);
			explorerPanel.setWebLight(null);
			explorerPanel = null;
		}
	}

	public void setWebLight(WebLight webLight) {
		super.setWebLight(webLight);
		updateEnabled();
		detailsAction.setWebLight(webLight);
		if (explorerPanel != null) {
			explorerPanel.setWebLight(webLight);
		}
	}

	protected void updateEnabled() {
		setEnabled(getWebLight() != null);
	}

	private void initActions() {
		ActionMap actionMap = new ActionMap();
		detailsAction = new DetailsAction();
		setAction(actionMap, detailsAction);
		browseAction = new ViewInBrowserAction();
		browseAction.putValue(Action.ACCELERATOR_KEY,
			ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_B));
		setAction(actionMap, browseAction);
		setAction(actionMap, exportAction);
		setActionMap(actionMap);
	}

	private transient ExplorerPanel explorerPanel;

	private class URLTracker implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("selectedURL".equals(evt.getPropertyName())) {
				// Any failure, such as a new value that is not a URL, is logged instead of
				// escaping from the panel's property-change firing.
				try {
					URL url = (URL)evt.getNewValue();
					detailsAction.setURL(url);
					browseAction.setUrl(url);
				} catch (Throwable thrown) {
					logger.log(Level.WARNING, "URL Change problem", thrown);
				}
			}
		}
	}
}
