package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.ActionComponentFactory;
import com.bellelor.swing.ViewInBrowserAction;
import com.bellelor.swing.WindowManager;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.MetadataEvent;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.WWContentHandlerException;
import com.nortedor.nortedor.swing.MetadataDetailPane;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 * Opens metadata detail windows for URLs, either one shared window with back and forward history
 * or one window per URL.
 */
public class MetadataWindowFactory implements Serializable {

	private static Log LOG = Factory.getJCLog(MetadataWindowFactory.class);

	/**
	 * Property change support
	 */
	private PropertyChangeSupport propertySupport;

	/**
	 * Construct with no associated WebLight
	 */
	public MetadataWindowFactory() {
		propertySupport = new PropertyChangeSupport(this);
	}

	/**
	 * Add a PropertyChangeListener to the listener list.
	 * The listener is registered for all properties.
	 *
	 * @param listener  The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(listener);
	}

	/**
	 * Remove a PropertyChangeListener from the listener list.
	 * This removes a PropertyChangeListener that was registered
	 * for all properties.
	 *
	 * @param listener  The PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(listener);
	}

	/**
	 * Webl light associated with this action
	 */
	private transient WebLight webLight;

	/**
	 * Webl light associated with this action
	 */
	public WebLight getWebLight() {
		return webLight;
	}
	/**
	 * Webl light associated with this action
	 */
	public void setWebLight(WebLight webLight) {
		// Actions already created keep the WebLight they took when constructed, while
		// getNortedor and startRefresh read this field.
		this.webLight = webLight;
	}

	private MetadataWindowAction singleWindow = null;

	public void showMetadataWindow(URL url) {
		if (url != null) {
			// The shared window is created on first use. History is updated even if no window
			// could be made.
			if (singleWindow == null) {
				singleWindow = createSingleWindow();
			}
			if (singleWindow != null) {
				singleWindow.setUrl(url);
				WindowManager wm = WindowManager.getDefault();
				wm.activate(singleWindow);
			}
			updateHistory(url);
		}
	}
	/**
	 * Show metadata details for a URL in a new window
	 * @param url url whose details to view
	 */
	public void showMetadataInNewWindow(URL url) {
		// Each URL gets at most one window while its mapping exists.
		MetadataWindowAction action = findActionByUrl(url);
		if (action == null) {
			action = createActionByUrl(url);
			if (action != null) {
				setActionByUrl(url, action);
			}
		}
		if (action != null) {
			WindowManager wm = WindowManager.getDefault();
			wm.activate(action);
		}
	}

	/**
	 * Mapping from url to weblight action
	 */
	private Map actionByUrl = new HashMap();

	/** Find MetadataWindowAction (if any) for URL
	 * @param url URL whose weblight action to find
	 * @return weblight action
	 */
	protected MetadataWindowAction findActionByUrl(URL url) {
		return (MetadataWindowAction)actionByUrl.get(url);
	}

	/**
	 * Set MetadataWindowAction associated with URL
	 * @param url URL key
	 * @param action associated with url
	 */
	protected void setActionByUrl(URL url, MetadataWindowAction action) {
		actionByUrl.put(url, action);
	}

	/**
	 * Remove mapping from URL to Action
	 * @param url URL to remove
	 */
	protected void removeActionByUrl(URL url) {
		actionByUrl.remove(url);
	}

	/**
	 * Create MetadataWindowAction for a url
	 * @param url url whose details to view
	 * associated with this action
	 */
	protected MetadataWindowAction createActionByUrl(URL url) {
		return new MetadataWindowAction(url);
	}

	/**
	 * Create MetadataWindowAction for single window mode
	 */
	protected MetadataWindowAction createSingleWindow() {
		return new MetadataWindowAction();
	}

	/**
	 * WebLightAction for viewing a single Metadata.
	 */
	public class MetadataWindowAction extends WebLightWindowAction {

		/**
		 * URL whose details are being viewed.
		 */
		private URL url;

		/**
		 * Construct with null URL
		 */
		public MetadataWindowAction() {
			setWebLight(MetadataWindowFactory.this.getWebLight());
			// init components
			setHelpID("urlDetails");
			initComponents();
		}

		/**
		 * Action for Refresh
		 */
		private Action refreshAction = new RefreshAction();
		/**
		 * Action for Cancel
		 */
		private Action cancelAction = new CancelRefreshAction();

		/**
		 * Exception when refreshing url
		 */
		private Exception refreshException;

		/**
		 * Action for Browser
		 */
		private ViewInBrowserAction browseAction;

		/**
		 * Whether refreshing the current url is allowed
		 */
		protected boolean isRefreshAllowed() {
			Nortedor nortedor = getNortedor();
			if (!isRefreshing && nortedor != null) {
				URL url = getUrl();
				if (url != null) {
					/*
					 * Permit up to license limit.
					 */
					long limit = Metadata.getLicenseLimit();
					if ((long)0 != limit) {
						try {
							// With a nonzero license limit, a URL whose stored response code is -6
							// may be refreshed only while the cache holds no more URLs than the
							// limit. Any other code is allowed. A limit of 0 skips the check, and
							// a storage error refuses the refresh.
							Metadata meat = nortedor.getMetadata(url);
							return (meat.getResponseCode() != -6) ||
								nortedor.getMetadataCache().countURLs() <= limit;
						} catch(StorageException se) {
							LOG.warn("isRefreshAllowed", se);
							return false;
						}
					}
					return true;
				}
			}
			return false;
		}
	
		protected void setRefreshException(Exception ex) {
			this.refreshException = ex;
		}

		private void initComponents() {
			ActionMap actions = new ActionMap();
			Action deleteAction = new DeleteAction();
			// Back and Forward are the factory's own actions, shared by every window, so their
			// enabled state is the same in all of them. Entries are keyed by action name.
			actions.put(backAction.getValue(Action.NAME),backAction);
			actions.put(forwardAction.getValue(Action.NAME),forwardAction);
			actions.put(deleteAction.getValue(Action.NAME),deleteAction);
			actions.put(refreshAction.getValue(Action.NAME),refreshAction);
			actions.put(cancelAction.getValue(Action.NAME),cancelAction);
			browseAction = new ViewInBrowserAction();
			browseAction.putValue(Action.ACCELERATOR_KEY,
				ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_B));
			setAction(actions, browseAction);
			setActionMap(actions);
			setMenu("Window", new Action[]{browseAction});
			// File menu
			Action[] fileActions = new Action[] {
				backAction, forwardAction, deleteAction, refreshAction, cancelAction };
			setMenu("File", fileActions);
			try {
				setSmallIcon(IconFactory.getDetailsIcon());
			} catch (Exception ex) {
				LOG.warn("Cannot get small icon");
			}
		}

		/**
		 * Construct with a URL
		 */
		public MetadataWindowAction( URL url ) {
			// this() must come first, because setUrl uses browseAction, which initComponents
			// creates.
			this();
			setUrl(url);
		}

		/**
		 * Url
		 * @return URL whose details are viewed by this action
		 */
		public URL getUrl() {
			return url;
		}

		/**
		 * Set URL to view
		 *
		 */
		public void setUrl(URL url) {
			this.url = url;
			if (url == null) {
				setShortDescription("Details");
			} else {
				setShortDescription(url.toExternalForm());
			}
			setLongDescription( getShortDescription() + " - WebLight");
			setName( getShortDescription() );
			// browse menu
			browseAction.setUrl(url);
			// refresh action
			refreshNortedor();
			refreshAction.putValue(Action.SHORT_DESCRIPTION,"Check " + url);
			refreshAction.setEnabled(isRefreshAllowed());
			// set details
			if (details != null) {
				details.setURL(url);
			}
		}

		/**
		 * Nortedor used to get metadata.
		 * looked up from webLight
		 * @return nortedor to use for refresh or null
		 */
		protected Nortedor getNortedor() {
			if (MetadataWindowFactory.this.webLight != null) {
				return MetadataWindowFactory.this.webLight.getNortedor();
			} else {
				return null;
			}
		}

		/**
		 * Metadata updater
		 */
		private MetadataDetailUpdater updater = null;
		/**
		 * Metadata details
		 */
		private MetadataDetailPane details = null;

		/**
		 * <p>
		 * Refresh Nortedor.  To be called when WebLight
		 * associated with MetadataWindowAction changes.
		 * </p><p>
		 * Updates details
		 * </p>
		 */
		public void refreshNortedor() {
			if ( details != null ) {
				details.setWebLight(getWebLight());
			}
		}

		@Override
		public JComponent getComponent() {
			JComponent returns = super.getComponent();
			// Pushes the current WebLight to the pane each time the component is fetched.
			refreshNortedor();
			return returns;
		}

		private boolean isRefreshing = false;

		/**
		 * Set cache return when refreshing a URL.
		 * @param refreshing set <code>true</code> for refreshing
		 */
		public void setRefreshing(boolean refreshing) {
			isRefreshing = refreshing;
			// Refresh and Stop both require a details pane. Refresh also needs the factory's
			// WebLight.
			refreshAction.setEnabled(!refreshing && details != null && MetadataWindowFactory.this.webLight != null);
			cancelAction.setEnabled(refreshing && details != null);
		}

		/**
		 * Set cache return when refreshing a URL.
		 * @param refreshing <code>Boolean.TRUE</code> if should refresh
		 */
		protected void setRefreshing(Object refreshing) {
			// The value comes from a property change event. Anything but a Boolean is logged and
			// ignored.
			if (refreshing instanceof Boolean) {
				setRefreshing(((Boolean)refreshing).booleanValue());
			} else {
				LOG.debug("Unrecognized refreshing value " + refreshing);
			}
		}

		private RefreshListener refreshListener = new RefreshListener();
		/**
		 * Listen for refresh state changes even if firing from somewhere else
		 */
		public final class RefreshListener implements PropertyChangeListener {
			/** This method gets called when a bound property is changed.
			 * @param evt A PropertyChangeEvent object describing the event source 
			 *          and the property that has changed.
			 */
			public void propertyChange(PropertyChangeEvent evt) {
				if ("refreshing".equals(evt.getPropertyName())) {
					setRefreshing(evt.getNewValue());
				}
			}
		}

                /**
                 * Make details component
                 */
                protected JComponent makeComponent() {
                        if (getWebLight() == null) {
                                return null;
                        } else {
                                Nortedor inter = getWebLight().getNortedor();
                                if (inter == null) {
                                        return null;
                                }
				if (details == null) {
                                	// The pane is created once per action and then reused. The
                                	// refreshing flag starts from the pane's own state.
                                	details = new MetadataDetailPane(getWebLight());
					isRefreshing = details.isRefreshing();
				}
				// Removing before adding keeps the listener registered once when makeComponent is
				// called again for the same pane.
				details.removePropertyChangeListener(refreshListener);
				details.addPropertyChangeListener(refreshListener);

                                details.setURL(url);

				details.addURLChangeListener(getWebLight());

                                // add listener for metadata updates
                                updater = new MetadataDetailUpdater();
                                inter.getMetadataCache().addMetadataEventListener( updater );

				// help
				setComponentHelpId(details);

                                return details;
                        }
                }

                /**
                 * Close this component
                 * @param comp JComponent to be closed
                 */
                public void closeComponent(JComponent comp) {
                        if (LOG.isTraceEnabled()) {
                                LOG.trace("closeComponent(" + comp + ")");
                        }
                        if (details != null) {
				details.removePropertyChangeListener(refreshListener);
			}
			setComponent(null);
			Nortedor nortedor = getNortedor();
			if ( nortedor != null && updater != null ) {
				nortedor.getMetadataCache().removeMetadataEventListener(updater);
			}
			// Dropping the mapping makes the next showMetadataInNewWindow for this URL build a new
			// action.
			MetadataWindowFactory.this.removeActionByUrl(getUrl());
		}

		/**
		 * Action to delete URL from cache
		 */
		public class DeleteAction extends AbstractAction {

			public DeleteAction() {
				putValue(NAME,"Delete");
				putValue(LONG_DESCRIPTION, "Delete URL Data");
				putValue(SHORT_DESCRIPTION, "Delete URL Data");
				putValue(MNEMONIC_KEY,new Integer('D'));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
				putValue(SMALL_ICON,IconFactory.getResourceIcon("resources/Delete.gif"));
			}

			public void actionPerformed(ActionEvent actionEvent) {
				try {
					// If the component is not a MetadataDetailPane, or WebLight, its nortedor
					// or the window is missing, the exception is only printed.
					MetadataDetailPane details = (MetadataDetailPane)getComponent();
					URL url = details.getURL();
					getWebLight().getNortedor().delete(url);
					Window w = SwingUtilities.getWindowAncestor(details);
					w.hide();
					w.dispose();
				} catch (StorageException se) {
					getWebLight().handleException(se);
				} catch (ClassCastException cce) {
					cce.printStackTrace();
				} catch (NullPointerException npe) {
					npe.printStackTrace();
				}
			}
		}
	
		/**
		 * Metadata Listener to update the url whose details are displayed.
		 */
		public class MetadataDetailUpdater implements MetadataEventListener {

			/**
			 * Update metadata if it changes.
			 * @param event MetadataEvent
			 */
			public void metadataChange(MetadataEvent event) throws

				StorageException, WWContentHandlerException, IOException {
				if (LOG.isDebugEnabled()) {
					LOG.debug("metadataChange dispatchThread=" + SwingUtilities.isEventDispatchThread());
				}
				try {
					MetadataDetailPane pane = (MetadataDetailPane)getComponent();
					if ( pane != null ) {
						URL url = pane.getURL();
						// Only events for the URL on display are applied. A deletion re-applies
						// the URL to the pane, and any other change hands the new metadata to it.
						if ( url != null && url.equals(event.getURL()) ) {
							if (event.isDeleted()) {
								pane.setURL(url);
							} else {
								pane.setMetadata(event.getMetadata());
							}
						}
					}
				} catch (ClassCastException cce) {
					LOG.debug("metadataChange", cce);
				}
			}

			/**
			 * Clear all metadata.  Update view if it is displayed already.
			 */
			public void metadataCleared() throws StorageException,
						WWContentHandlerException, IOException {
				MetadataDetailPane pane = (MetadataDetailPane)getComponent();
				if (pane != null) {
					URL url = pane.getURL();
					if (url != null) {
						// Re-applies the current URL, the same step used above for a deleted URL.
						pane.setURL(url);
					}
				}
			}
		}

		/**
		 * Stop a refresh in progress
		 */
		public void stopRefresh() {
			if (details != null) {
				details.stopRefresh();
			}
		}
		/**
		 * Refreshing
		 * @return true if a refresh is in progress
		 */
		public boolean isRefreshing() {
			return isRefreshing;
		}
		/**
		 * Start a refresh
		 */
		public void startRefresh() {
			WebLight wl = MetadataWindowFactory.this.getWebLight();
			URL url = getUrl();
			// No new refresh starts while one is in progress or before the pane exists.
			if ( details != null && wl != null && url != null && !this.isRefreshing() ) {
				details.refresh();
			}
		}

		/**
		 * Action to refresh the current link
		 */
		public class RefreshAction extends AbstractAction {

			public RefreshAction() {
				putValue(NAME,"Refresh");
				putValue(LONG_DESCRIPTION, "Refresh");
				putValue(SHORT_DESCRIPTION, "Check URL");
				putValue(SMALL_ICON,IconFactory.getResourceIcon("resources/Refresh.gif"));
				putValue(ACCELERATOR_KEY,ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_R));
				putValue(MNEMONIC_KEY,new Integer('r'));
				setEnabled(!isRefreshing());
			}

			public void actionPerformed(ActionEvent actionEvent) {
				startRefresh();
			}
		}

		public class CancelRefreshAction extends AbstractAction {

			public CancelRefreshAction() {
				putValue(NAME,"Stop");
				putValue(LONG_DESCRIPTION, "Stop Refresh");
				putValue(SHORT_DESCRIPTION, "Stop Refresh");
				putValue(SMALL_ICON, IconFactory.getResourceIcon("resources/Stop.gif"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0));
                                putValue(MNEMONIC_KEY,new Integer('s'));
				setEnabled(isRefreshing());
			}

			public void actionPerformed(ActionEvent actionEvent) {
				stopRefresh();
			}
		}
	}

	public class BackAction extends AbstractAction {

		public BackAction() {
			super("Back");
			setEnabled(!isFirstInHistory());
			putValue(SHORT_DESCRIPTION,"View Previous URL");
			putValue(LONG_DESCRIPTION,getValue(SHORT_DESCRIPTION));
			putValue(SMALL_ICON,IconFactory.getBackIconSmall());
			putValue(SMALL_ICON,IconFactory.getBackIconSmall());
		}

		public void actionPerformed(ActionEvent actionEvent) {
			MetadataWindowFactory.this.back();

		}
	}
	
	public class ForwardAction extends AbstractAction {

		public ForwardAction() {
			super("Forward");
			setEnabled(isInPast());
			putValue(SHORT_DESCRIPTION,"View Next URL");
			putValue(LONG_DESCRIPTION,getValue(SHORT_DESCRIPTION));
			putValue(SMALL_ICON, IconFactory.getResourceIcon("resources/Forward16.gif"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			MetadataWindowFactory.this.forward();
		}
	}

	protected boolean isInPast() {
		return urlFuture != null && 0 < urlFuture.size();
	}
	/**
	 * These constructors run before urlHistory and urlFuture below are assigned, so
	 * isFirstInHistory and isInPast see null there and both actions start disabled.
	 */
	private BackAction backAction = new BackAction();
	private ForwardAction forwardAction = new ForwardAction();
	private LinkedList urlHistory = new LinkedList();
	private LinkedList urlFuture = new LinkedList();

	protected void clearHistory() {
		urlHistory.clear();
		urlFuture.clear();
	}

	protected void updateHistory(URL url) {
		if (url != null) {
			synchronized (urlHistory) {
				// A URL equal to the last history entry is not appended, so history [a, b] stays
				// as it is when b is shown again. Showing any URL other than the last future entry
				// discards the whole future.
				if (urlHistory == null || urlHistory.size() < 1 || !url.equals(urlHistory.getLast())) {
					// append it to the end
					urlHistory.addLast(url);
					backAction.setEnabled(!isFirstInHistory());
					// if user selects a different url than the next one
					if (urlFuture != null && urlFuture.size() > 0 && !url.equals(urlFuture.getLast())) {
						// cancel future
						urlFuture.clear();
						forwardAction.setEnabled(isInPast());
					}
				}
			}
		}
	}
	protected void back() {
		synchronized (urlHistory) {
			try {
				if (urlHistory.size() > 1) {
					// At least one entry must stay, because the last history entry is the URL on
					// display. With history [a, b, c], Back moves c to the future and shows b.
					// updateHistory does not append b again since it already ends the history.
					urlFuture.addLast(urlHistory.removeLast());
					URL url = (URL) urlHistory.getLast();
					showMetadataWindow(url);
					backAction.setEnabled(!isFirstInHistory());
					forwardAction.setEnabled(isInPast());
				}
			} catch (ClassCastException cce) {
				LOG.warn("unexpected element in history");
			}
		}
	}
	protected void forward() {
		synchronized (urlFuture) {
			try {
				if (urlFuture.size() > 0) {
					// Show before removing: updateHistory keeps the future only when the shown URL
					// equals its last entry, so removing first would clear the remaining forward
					// history. Showing also appends the URL to urlHistory.
					showMetadataWindow((URL) urlFuture.getLast());
					urlFuture.removeLast();
					forwardAction.setEnabled(isInPast());
				}
			} catch (ClassCastException cce) {
				LOG.warn("unexpected element in future");
			}
		}
	}
	protected boolean isFirstInHistory() {
		// The last entry is the URL on display, so going back needs at least two.
		return urlHistory == null || urlHistory.size() < 2;
	}
}
