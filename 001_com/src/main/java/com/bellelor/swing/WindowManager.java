/*
 * Keeps one frame per MainWindowAction, built on the first activate call and tracked in
 * componentFrames until it closes. Each frame gets a menu bar and toolbar made from shared actions
 * set with setMenu and from the action's own menus and ActionMap. Frame geometry and an open flag
 * are kept in frameProps, which getLayoutProperties and setLayoutProperties copy in and out, so
 * show() can reopen at startup the frames that closeAll recorded. The copy and paste proxies are
 * shared by every Edit menu and are pointed at the focused frame's component. Closing the last
 * tracked frame ends the JVM, either directly or after a confirmation dialog.
 */
package com.bellelor.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.osx.OSXSupport;
import com.bellelor.weblight.swing.Help;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditListener;

import org.apache.commons.logging.Log;

public class WindowManager {
	private final static Log LOG = Factory.getJCLog(WindowManager.class);
	/**
	 * Field initializers run before this body, so builtinMenus, menuByName and componentFrames
	 * already exist here.
	 */
	public WindowManager() {
		super();

		// These three menus are built by makeComponentFrameMenuBar itself, so getMenus leaves them
		// out of the extra menus it adds.
		this.builtinMenus.add("File");
		this.builtinMenus.add("Edit");
		this.builtinMenus.add("Window");
		this.actionComponentFactory = new ActionComponentFactory();
		this.applicationName = null;
		this.mainWindowActions = new ArrayList();
		this.frameOffsetX = 24;
		this.frameOffsetY = 24;
		// One copy proxy and one paste proxy serve every frame; setEditActions changes what they
		// delegate to when a frame becomes active.
		this.copyAction = createCopyActionProxy();

		this.pasteAction = createPasteActionProxy();
		// The exit listener list is created on the first addWindowManagerExitListener call.
		this.listenerList = null;

		Class myClass = getClass();
		
		try {
			// The bundle is looked up by package name through this class's loader; if it is
			// missing, resources stays null and only a debug message is logged.
			this.resources = ResourceBundle.getBundle(myClass.getPackage().getName(), Locale.getDefault(),myClass.getClassLoader());
		} catch(MissingResourceException mre) {
			LOG.debug("Missing resource bundle " + myClass.getPackage().getName(), mre);
		}
	}
    private MainWindowActionPropertyChangeListener mainWindowActionPropertyChangeListener = new MainWindowActionPropertyChangeListener();
	/**
	 * Keeps each open frame's title in step with its action's NAME. activate registers it on the
	 * action and closed removes it.
	 */
	public class MainWindowActionPropertyChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
            try {
                // A source that is not a MainWindowAction throws ClassCastException, which is
                // logged at debug level and otherwise ignored.
                MainWindowAction wa = (MainWindowAction) evt.getSource();
                if (Action.NAME.equals(evt.getPropertyName())) {
                    JFrame cf = (JFrame) componentFrames.get(wa);
                    if (cf != null) {
                        cf.setTitle(getFrameTitle(wa));
                    }
                }
            } catch(ClassCastException cce) {
				LOG.debug("unexpected property change from " + evt.getSource(), cce);
            }
		}
	}
	private ResourceBundle resources = null;
    /**
     * Maps MainWindowAction to its open MainFrame. close treats a size of one or less as closing
     * the last window.
     */
    private HashMap componentFrames = new HashMap();
	private String exitLabel = "Quit";
	private Integer exitMnemonic = new Integer('q');
    /**
     * On the first call the frame is built, sized and placed before it is stored and shown. Later
     * calls reuse the stored frame, raise it, and undo iconification with setState(NORMAL).
     */
    public void activate(MainWindowAction wa, ActionEvent evt) {
		boolean isNewFrame = false;
        JFrame cf = (JFrame) componentFrames.get(wa);
		if ((isNewFrame = cf == null)) {
			cf = makeComponentFrame(wa);
			wa.addPropertyChangeListener(mainWindowActionPropertyChangeListener);
			setBounds(wa, evt, cf);
			componentFrames.put(wa, cf);
			cf.addWindowListener(getComponentFrameWindowListener(wa));
		}
		wa.getName();
		cf.setVisible(true);
		if (!isNewFrame) {
			cf.toFront();
			cf.setState(JFrame.NORMAL);
		}
    }
	/**
	 * Layout store with keys of the form name plus suffix. For example, a frame named "Console" at
	 * (100, 50) sized 640x480 gives Console.x=100, Console.y=50, Console.width=640 and
	 * Console.height=480, plus Console.open=true when closeAll records it.
	 */
	private Properties frameProps = new Properties();
	/**
	 * Returns a copy, so changing the result does not affect the manager's own properties.
	 */
	public Properties getLayoutProperties() {
		Properties returns = new Properties();
		returns.putAll(this.frameProps);
		return returns;
	}
	/**
	 * Replaces every stored entry. Passing null leaves the store empty.
	 */
	public void setLayoutProperties(Properties props) {
		this.frameProps.clear();
		if (props != null) {
			this.frameProps.putAll(props);
		}
	}
	private final static String FRAME_PROP_SUFFIX_OPEN = ".open";
	/**
	 * Dropping the .open flag means a frame closed on its own will not reopen at startup; closeAll
	 * adds the flag back after calling this. If getLocationOnScreen throws, for example because
	 * the frame is not showing, nothing is changed and a warning is logged.
	 */
	protected void saveFrameProperties(MainFrame frame) {
		String name = frame.getMainWindowAction().getName();
		try {
		 	Point loc = ((Component) frame).getLocationOnScreen();
			Dimension dim = frame.getSize();
			if (LOG.isTraceEnabled()) {
				LOG.trace("saveFrameProperties(" + frame.getMainWindowAction().getName() + ") x=" + loc.getX() + " y=" + loc.getY() + " height=" + dim.getHeight() + " width=" + dim.getWidth());
			}
			
			this.frameProps.remove(name + FRAME_PROP_SUFFIX_OPEN);
			this.frameProps.setProperty(name + ".x", String.valueOf(loc.x));
			this.frameProps.setProperty(name + ".y", String.valueOf(loc.y));
			this.frameProps.setProperty(name + ".height", String.valueOf(dim.height));
			this.frameProps.setProperty(name + ".width", String.valueOf(dim.width));
		} catch(Throwable thrown) {
			LOG.warn("saveFrameProperties " + frame, thrown);
		}
	}
	/**
	 * Both width and height must be present and numeric. Otherwise the result is null and
	 * setBounds packs the frame instead.
	 */
	protected Dimension getSavedFrameDimension(MainWindowAction forAction) {
		String name = forAction.getName();
		String heightS = this.frameProps.getProperty(name + ".height");

		if (heightS != null) {
			String widthS = this.frameProps.getProperty(name + ".width");
			if (widthS != null) {
				try {
					return new Dimension(Integer.parseInt(widthS), Integer.parseInt(heightS));
				} catch(NumberFormatException nfe) {
					LOG.warn("getSavedFrameDimension(" + forAction + ")", nfe);
				}
			}
		}
		return null;
	}
	/**
	 * Both x and y must be present and numeric. Otherwise the result is null, which
	 * isValidFrameLocation rejects.
	 */
	protected Point getSavedFrameLocation(MainWindowAction forAction) {
		String name = forAction.getName();
		String xS = (String) this.frameProps.getProperty(name + ".x");

		if (xS != null) {
			String yS = (String) this.frameProps.getProperty(name + ".y");
			if (yS != null) {
				try {
					return new Point(Integer.parseInt(xS), Integer.parseInt(yS));
				} catch(NumberFormatException nfe) {
					LOG.warn("getSavedFrameLocation(" + forAction + ")", nfe);
				}
			}
		}
		return null;
	}
	/**
	 * Saves geometry first. If more frames are open, this one is just hidden and disposed, and its
	 * windowClosed event then calls closed to unregister it. For the last frame, the JVM exits or
	 * the user is asked; if the user cancels, the frame stays open.
	 */
	protected void close(MainFrame frame) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("close MainWindowAction.name=" + frame.getMainWindowAction().getName() + ")");
		}
		saveFrameProperties(frame);
		
		if (this.componentFrames.size() <= 1) {
			if (isExitOnLastClose()) {
				exit();
			} else {
				confirmExitOnLastClose(frame);
			}
		} else {
			frame.setVisible(false);
			frame.dispose();
		}
	}
	protected void logWarn(String message, Throwable thrown) {
		LOG.warn(message, thrown);
	}
	/**
	 * Frames are copied into a list first because closed removes entries from componentFrames,
	 * which would break an iterator over that map.
	 */
	public void closeAll() {
		LOG.debug("closeAll start");
		LinkedList openFrames = new LinkedList();
		for (Iterator iR = this.componentFrames.entrySet().iterator(); iR.hasNext(); ) {
			try {
				Map.Entry entry = (Map.Entry)iR.next();
				openFrames.add((MainFrame)entry.getValue());
				if (LOG.isDebugEnabled()) {
					MainFrame frame = (MainFrame)entry.getValue();
					LOG.debug(" - found frame to close " + frame.getMainWindowAction().getName());
				}
			} catch(ClassCastException cce) {
				 logWarn("closeAll", cce);
			}
		}		
		//remove existing ones, assuming/making sure they'll all get re-added
		for(Iterator iK = this.frameProps.keySet().iterator(); iK.hasNext(); ) {
			Object key = iK.next();
			if (key.toString().endsWith(FRAME_PROP_SUFFIX_OPEN)) {
				iK.remove();
			}
		}
		// After all old .open flags are cleared, each frame still open is saved and marked open
		// again. The next show() therefore reopens exactly this set.
		for (Iterator iF = openFrames.iterator(); iF.hasNext(); ) {
			try {
				MainFrame frame = (MainFrame)iF.next();
				saveFrameProperties(frame);
				this.frameProps.setProperty(frame.getMainWindowAction().getName() + FRAME_PROP_SUFFIX_OPEN, Boolean.TRUE.toString());
				frame.setVisible(false);
				frame.dispose();
				closed(frame);
			} catch(ClassCastException cce) {
				logWarn("closeAll", cce);
			}
		}
		LOG.debug("closeAll complete");
		
	}
	/**
	 * Does nothing if the action has no open frame.
	 */
	public void close(MainWindowAction wa) {
        Object mf = this.componentFrames.get(wa);
        if (mf instanceof MainFrame) {
            close((MainFrame) mf);
        }
    }
	/**
	 * Unregisters the frame and drops its UndoService, so reopening the action starts with fresh
	 * undo history.
	 */
	protected void closed(MainFrame frame) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("closed(" + frame.getMainWindowAction().getName() + ")");
		}
		MainWindowAction wa= frame.getMainWindowAction();
		wa.removePropertyChangeListener(mainWindowActionPropertyChangeListener);
		this.componentFrames.remove(wa);
		this.undoServiceByMainWindowAction.remove(wa);
		wa.closeComponent(frame.getMainComponent());
    }
	/**
	 * The synthetic event's source is this manager, not a Component. setBounds therefore cannot
	 * place the frame relative to a window and falls back to the index-based position.
	 */
	public void activate(MainWindowAction wa) {
        activate(wa, getShowActionEvent());
    }
	/**
	 * Event id that getShowActionEvent gives to the synthetic "show" events.
	 */
	public static final int SHOW_ACTION_EVENT_ID = 1999;
	/**
	 * Opens each registered action whose .open flag is "true". If none is opened, the first
	 * registered action is opened. An empty action list opens nothing.
	 */
	public void show() {
		
		if (this.mainWindowActions.size() > 0) {
			boolean oneVisible = false;
			for (Iterator iR = this.mainWindowActions.iterator(); iR.hasNext(); ) {
				try {
					MainWindowAction wa=(MainWindowAction)iR.next();
					if (isVisibleAtStartup(wa)) {
						activate(wa);
						oneVisible = true;
					}
				} catch(ClassCastException cce) {
					//ignore
				}
			}
			if (!oneVisible) {
				showDefault();
			}
		}
	}
	/**
	 * Any failure is ignored, so a first entry that is not a MainWindowAction simply opens
	 * nothing.
	 */
	protected void showDefault() {
		try {
			activate((MainWindowAction)this.mainWindowActions.get(0), getShowActionEvent());
		} catch(ClassCastException cce) {
			//ignore
		} catch(NullPointerException npe) {
			//ignore
		} catch(IndexOutOfBoundsException iobe) {
			//ignore
		}		
	}
	protected ActionEvent getShowActionEvent() {
		ActionEvent returns = new ActionEvent(this, SHOW_ACTION_EVENT_ID, "show");
		return returns;
	}
	protected boolean isVisibleAtStartup(MainWindowAction forAction) {
		// Only the exact string "true" counts as open.
		return Boolean.TRUE.toString().equals(this.frameProps.getProperty(forAction.getName() + FRAME_PROP_SUFFIX_OPEN));
	}
	/**
	 * Only the top-left corner is checked against the current screen size. For example, on a
	 * 1440x900 screen (1500, 10) is rejected but (1439, 10) is accepted.
	 */
	protected boolean isValidFrameLocation(Point loc) {
		boolean returns;
		if (loc != null) {
			Dimension sSize = Toolkit.getDefaultToolkit().getScreenSize();
			returns = loc.x >= 0 && loc.x < sSize.width && loc.y >= 0 && loc.y < sSize.height;
		} else {
			returns = false;
		}
		return returns;
	}
	/**
	 * Size is settled before location because the fallback positions clamp against frameSize.
	 * Location is taken in this order: the saved point if it is on screen, then a point relative
	 * to the window that sent the event, then a position stacked by registration index.
	 */
	protected void setBounds(MainWindowAction wa, ActionEvent evt, JFrame cf) {
		Dimension frameSize = getSavedFrameDimension(wa);

		
		if (frameSize != null) {
			cf.setSize(frameSize);
		} else {
			cf.pack();
			frameSize = cf.getSize();
		}
		Point frameLoc = getSavedFrameLocation(wa);
		
		if (isValidFrameLocation(frameLoc)) {
			cf.setLocation(frameLoc);
		} else {
			
			try {
				Component wo = (Component) evt.getSource();
				Window w = SwingUtilities.windowForComponent(wo);

				Point rl = w.getLocationOnScreen();

				// For example, with the source window at (300, 200), offsets of 24, a 640x480
				// frame and a 1440x900 screen, x = min(800, 276) = 276 and y = min(224, 420) =
				// 224.
				double locX = rl.getX();
				//point new window at left side relative to event generator to left place on left menu
				locX -= this.frameOffsetX;
				locX= Math.min(screenSize.width-frameSize.width, locX);
				locX = Math.max(locX, 0);

				double locY = rl.getY() + this.frameOffsetY;
				locY = Math.min(locY, screenSize.height - frameSize.height);
				LOG.debug(this + ".setBounds() relative to event x="+locX + "y=" +locY);
				cf.setLocation((int) locX, (int) locY);

			} catch(Exception ex) {
				LOG.debug("setBounds relative failed", ex);

				// indexOf gives -1 for an unregistered action, which makes windex 0. The first
				// registered action gets 1.
				int windex = this.mainWindowActions.indexOf(wa) + 1;
				windex = Math.max(windex, 0);

				LOG.debug("setBounds screenSize.width=" + screenSize.width + " frameSize.width=" + frameSize.width + " windex=" + windex);
				int x = 0;
				// For example, with windex 2, offset 24, screen width 1440 and frame width 640: on
				// OS X x = min(800, 48) = 48, otherwise x = 1440 - 640 - 48 = 752. Frames are
				// stacked from the left on OS X and from the right elsewhere, each starting y =
				// 48.
				if (OSXSupport.isApplicationEventHandlerAvailable()) {
					x = Math.min(screenSize.width - frameSize.width, this.frameOffsetX * windex);
				} else {
					x = screenSize.width - frameSize.width - this.frameOffsetX * windex;
				}
				x = Math.max(0, x);
				LOG.debug(this + ".setBounds() x="+x + "y=" +this.frameOffsetY * windex);
				cf.setLocation(x, this.frameOffsetY * windex);
			}
		}

		 
	}
	/**
	 * Read once when the class loads. It must stay declared before instance, because static fields
	 * are initialized in textual order.
	 */
	private final static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	
	/**
	 * closeAll runs before the listeners, so getLayoutProperties already holds the final geometry
	 * and open flags when exitPerformed is called.
	 */
	public void exit() {
		closeAll();
		fireWindowManagerExitListenerExitPerformed(new WindowManagerExitEvent(this));
		System.exit(0);
	}
	protected WindowListener getComponentFrameWindowListener(MainWindowAction forAction) {
		return new MainWindowListener(forAction);
	}
	/**
	 * Routes frame events back to the manager. Activation points the shared copy and paste proxies
	 * at the frame. Closing goes through close(MainFrame), because frames use DO_NOTHING_ON_CLOSE.
	 * The closed event unregisters the frame.
	 */
	public class MainWindowListener extends WindowAdapter implements Serializable {
		private MainWindowAction mainWindowAction;
		protected MainWindowListener() {
			super();
		}
		public MainWindowListener(MainWindowAction mainWindowAction) {
			this();
			setMainWindowAction(mainWindowAction);
		}
		public void windowActivated(WindowEvent evt) {
			LOG.trace("windowActivated " + evt.getWindow().getName());
			try {
				// For window events the component is the window itself, so this cast succeeds only
				// for a MainFrame.
				MainFrame frame = (MainFrame) evt.getComponent();
				setEditActions(frame.getMainComponent());
			} catch(ClassCastException cce) {
				cce.printStackTrace();
			}
		}
		public void windowDeactivated(WindowEvent evt) {
			LOG.trace("windowDeactivated " + evt.getWindow().getName());
		}
		public void windowClosing(WindowEvent evt) {
			LOG.debug("Closing " + evt.getWindow().getName());
			try {
					close((MainFrame) evt.getWindow());
				} catch(ClassCastException cce) {
					cce.printStackTrace();
				} catch(NullPointerException npe) {
					npe.printStackTrace();
			}
		}
		public void windowClosed(WindowEvent evt) {
			LOG.debug("Closed " + evt.getWindow().getName());
			try {
				WindowManager.this.closed((MainFrame) evt.getWindow());
			} catch(ClassCastException cce) {
				cce.printStackTrace();
			} catch(NullPointerException npe) {
				npe.printStackTrace();
			}
		}
		public MainWindowAction getMainWindowAction() {
			return this.mainWindowAction;
		}
		public void setMainWindowAction(MainWindowAction mainWindowAction) {
			this.mainWindowAction = mainWindowAction;
		}
	}
	/**
	 * For example, with the label "Quit" and the application name "Editor", the title is "Quit -
	 * Editor" and the prompt is "Quit Editor?". The answer is stored in exitOnLastClose: OK exits
	 * now and makes later last-window closes exit without asking, while Cancel clears the flag so
	 * the next last close asks again.
	 */
	protected void confirmExitOnLastClose(Component parent) {
		String an = getApplicationName();
		String title = an != null ? this.exitLabel + " - " + an : this.exitLabel;
		String prompt = an != null ? this.exitLabel + " " + an + "?" : this.exitLabel;
		int option = JOptionPane.showConfirmDialog(parent, prompt, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		setExitOnLastClose(option == JOptionPane.OK_OPTION);
		if (isExitOnLastClose()) {
			exit();
		}
	}
	/**
	 * Built during field initialization. It reads exitLabel and exitMnemonic, which are declared
	 * and initialized earlier.
	 */
	private ExitAction exitAction = new ExitAction();
	public class ExitAction extends AbstractAction {
		public ExitAction() {
			putValue(Action.LONG_DESCRIPTION, exitLabel + " Application");
			putValue(Action.SHORT_DESCRIPTION, exitLabel);
			putValue(Action.NAME, exitLabel);
			putValue(Action.MNEMONIC_KEY, exitMnemonic);
			putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_Q));
		}
		/**
		 * When the source is not a Component, the parent stays null and JOptionPane uses its
		 * default frame. This action always shows the dialog, whatever exitOnLastClose holds.
		 */
		public void actionPerformed(ActionEvent evt) {
			Component parent = null;
			try {
				parent = (Component) evt.getSource();
			} catch(ClassCastException cce) {}
			confirmExitOnLastClose(parent);
		}
		public boolean isEnabled() {
			boolean retValue= super.isEnabled();
			return retValue;
		}
		public String getLongDescription() {
			return (String) getValue(Action.LONG_DESCRIPTION);
		}
		public String getName() {
			return (String) getValue(Action.NAME);
		}
		public String getShortDescription() {
			return (String) getValue(Action.SHORT_DESCRIPTION);
		}
		public Icon getSmallIcon() {
			return (Icon) getValue(Action.SMALL_ICON);
		}
	}
	public Action getExitAction() {
		return this.exitAction;
	}
	/**
	 * Returns a new action on each call, bound to the given window action.
	 */
	public Action getCloseAction(MainWindowAction forAction) {
		return new CloseAction(forAction);
	}
	/**
	 * Holds one UndoService per window action. It is created on first request and removed in
	 * closed.
	 */
	private HashMap undoServiceByMainWindowAction = new HashMap();
	protected UndoService getUndoService(MainWindowAction forAction) {
		Object returns = this.undoServiceByMainWindowAction.get(forAction);
		if (returns instanceof UndoService) {
			return (UndoService) returns;
		} else {
			UndoService service = new UndoService();
			this.undoServiceByMainWindowAction.put(forAction, service);
			return service;
		}
	}
	protected Action getUndoAction(MainWindowAction forAction) {
		return getUndoService(forAction).getUndoAction();
	}
	protected Action getRedoAction(MainWindowAction forAction) {
		return getUndoService(forAction).getRedoAction();
	}
	/**
	 * Uses reflection so that any component with a public
	 * addUndoableEditListener(UndoableEditListener) method gets undo support. Components without
	 * one are only logged at debug level.
	 */
	protected void addUndoableEditListener(JComponent comp, UndoableEditListener l) {
		try {
			Class clazz = comp.getClass();
			Class params[] = {UndoableEditListener.class};
			Method m = clazz.getMethod("addUndoableEditListener", params);
			if (m != null) {
				Object args [] = {l};
				m.invoke(comp, args);
			} else {
				LOG.debug("No undo for " + comp);
			}
		} catch(NoSuchMethodException nsme) {
			//no undo for this component
			LOG.debug(comp + " doesn't support undoableEdit", nsme);
		} catch(IllegalAccessException iae) {
			LOG.debug(comp + " doesn't except undoableEdit", iae);
		} catch(InvocationTargetException ite) {
			LOG.debug("Can't addUndoableEditListener to " + comp, ite);

		}
	}

	
	/**
	 * DO_NOTHING_ON_CLOSE leaves the close decision to windowClosing, which calls
	 * close(MainFrame). The undo listener is attached before the component goes into the center of
	 * the layout.
	 */
	protected JFrame makeComponentFrame(MainWindowAction wa) {
		MainFrame returns = new MainFrame(wa);
		
		returns.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		if (wa.isMenubarWanted() || OSXSupport.isApplicationEventHandlerAvailable()) {
			returns.setJMenuBar(makeComponentFrameMenuBar(wa));
		}
		Container c = returns.getContentPane();

		c.setLayout(new BorderLayout());
		JComponent component = wa.getComponent();

		//set icon for mac os x (and other systems which do pay attention)
		Icon icon = wa.getSmallIcon();

		if (icon instanceof ImageIcon) {
			returns.setIconImage(((ImageIcon) icon).getImage());
		}
		addUndoableEditListener(component, getUndoService(wa).getUndoableEditListener());
		returns.setMainComponent(component);
		c.add(component, java.awt.BorderLayout.CENTER);
		if (wa.isToolbarWanted()) {
			c.add(makeToolBar(wa), java.awt.BorderLayout.NORTH);
		}
		Help.enableHelpKey(returns.getRootPane(), "help");
		returns.pack();
		// Caps the packed size at the current screen size minus 10 pixels. For example, a
		// 1600x1000 preferred size on a 1440x900 screen becomes 1430x890.
		Dimension smax = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension pref = returns.getSize();
		double height = Math.min(smax.getHeight() - 10, pref.getHeight());
		double width = Math.min(smax.getWidth() - 10, pref.getWidth());
		boolean fixSize = height < pref.getHeight() || width < pref.getWidth();
		if (fixSize) {
			Dimension newDim = new Dimension((int) width, (int) height);
			returns.setSize(newDim);
		}
		return returns;
	}
	/**
	 * Shared actions by menu name. They are merged into menus of frames built after setMenu; menu
	 * bars that already exist are not rebuilt.
	 */
	private HashMap menuByName = new HashMap();
	public void setMenu(String name, Action[] actions) {
		synchronized(this.menuByName) {
			this.menuByName.put(name, actions);
		}
	}
	protected Set builtinMenus = new HashSet();
	private ActionComponentFactory actionComponentFactory;
	private String applicationName;
	private List mainWindowActions;
	/**
	 * Shared actions come first, then the action's own actions, with a separator between the two
	 * groups.
	 */
	protected Action[] getMenuActions(MainWindowAction forAction, String menuName) {
		return addMenuActions((Action[])this.menuByName.get(menuName), forAction.getMenu(menuName));
	}
	/**
	 * A null entry in the result becomes a separator in makeMenu. For example, two first and three
	 * second actions give an array of six, with null at index 2. If one side is null or empty, the
	 * other array is returned unchanged, possibly null.
	 */
	protected Action[] addMenuActions(Action[] first, Action[] second) {
		Action [] returns;
		if (first != null && first.length != 0) {
			if (second == null || second.length == 0) {
				returns = first;
			} else {
				returns = new Action[first.length + 1 + second.length];
				System.arraycopy(first, 0, returns, 0, first.length);
				returns[first.length] = null;
				System.arraycopy(second, 0, returns, first.length + 1, second.length);
			}
		} else {
			returns = second;
		}
		return returns;
	}

	/**
	 * Combines the shared and per-action menu names and removes the built-in ones. The menu order
	 * follows HashSet iteration, so it is not predictable.
	 */
	protected JMenu[] getMenus(MainWindowAction forAction) {
		JMenu [] returns;
		synchronized(this.menuByName) {
			Set names = new HashSet(this.menuByName.keySet());
			names.addAll(Arrays.asList(forAction.getMenuNames()));
			names.removeAll(this.builtinMenus);
			returns = new JMenu[names.size()];
			Iterator iN = names.iterator();
			for(int returnsIndex = 0; returnsIndex < returns.length && iN.hasNext(); returnsIndex ++) {
				String name = (String) iN.next();
				returns[returnsIndex] = makeMenu(name, (Action []) this.menuByName.get(name));
			}
		}
		return returns;
	}
	/**
	 * A null array gives an empty menu. A null element adds a separator.
	 */
	protected JMenu makeMenu(String name, Action[] actions) {
		JMenu returns = new JMenu(name);
		setMenuBarMnemonic(returns);

		Action a;
		for (int actionsIndex = 0; actions != null && actionsIndex < actions.length; actionsIndex++) {
			if ((a = actions[actionsIndex]) != null) {
				returns.add(makeMenuItem(a));
			} else {
				returns.addSeparator();
			}
		}
		return returns;
	}
	protected JMenuItem makeMenuItem(Action action) {
		return getActionComponentFactory().createMenuItem(action);
	}
	protected ActionComponentFactory getActionComponentFactory() {
		return this.actionComponentFactory;
	}
	protected JMenuBar makeComponentFrameMenuBar(MainWindowAction forAction) {
		JMenuBar returns = new JMenuBar();
		JMenu menu = null;
		//file menu
		Action[] fileActions;
		// With the OS X application handler, File holds only Close. Otherwise File holds Close and
		// then the exit action. Custom File actions come before these, with a separator between.
		if (OSXSupport.isApplicationEventHandlerAvailable()) {
			fileActions = new Action[1];
			fileActions[0] = getCloseAction(forAction);
		} else {
			fileActions = new Action[2];
			fileActions[0] = getCloseAction(forAction);
			fileActions[1] = getExitAction();
		}
		menu = makeMenu("File", addMenuActions(getMenuActions(forAction, "File"), fileActions));

		returns.add(menu);
		//edit menu
		Action editActions [] = {copyAction, pasteAction, getUndoAction(forAction), getRedoAction(forAction) };
		menu = makeMenu("Edit", addMenuActions(getMenuActions(forAction, "Edit"), editActions));

		returns.add(menu);

		menu = makeWindowMenu(forAction);
		//set windowMnemonic
		setMenuBarMnemonic(menu);
		returns.add(menu);

		JMenu [] menus = getMenus(forAction);

		for(int menuIndex = 0; menuIndex < menus.length; menuIndex++) {
			returns.add(menus[menuIndex]);
		}
		return returns;
	}
	/**
	 * Uses the first letter of the text, for example 'F' for "File". It is skipped on OS X and for
	 * empty text.
	 */
	protected void setMenuBarMnemonic(JMenu menu) {
		if (!OSXSupport.isOSX()) {
			String s = menu.getText();
			if (s != null && s.length() > 0) {
				menu.setMnemonic(s.charAt(0));
			}
		}
	}
	/**
	 * Lists any extra Window actions and a separator, then one item per registered window action.
	 * The item for this frame's own action is disabled. Entries that are not Actions are skipped.
	 */
	protected JMenu makeWindowMenu(MainWindowAction forAction) {
		JMenu returns = new JMenu("Window");
		Action [] extraActions = getMenuActions(forAction, "Window");
		if (extraActions != null && extraActions.length > 0) {
			for(int eaIndex = 0; eaIndex < extraActions.length; eaIndex++) {
				returns.add(this.actionComponentFactory.createMenuItem(extraActions[eaIndex]));
			}
			returns.addSeparator();
		}
		for (Iterator iR = this.mainWindowActions.iterator(); iR.hasNext(); ) {
			try {
				Action a = (Action)iR.next();
				JMenuItem item = this.actionComponentFactory.createMenuItem(a);
				item.setEnabled(forAction == null || !forAction.equals(a));
				returns.add(item);
			} catch(ClassCastException cce) {
				//ignore
			}
		}
		return returns;
	}
	public String getApplicationName() {
		return this.applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	/**
	 * For example, "Console - Editor" when an application name is set, otherwise just "Console".
	 */
	protected String getFrameTitle(MainWindowAction forAction) {
		String an = getApplicationName();
		if (an!=null) {
			return forAction.getName() + " - " + an;
		} else {
			return forAction.getName();
		}
	}
	/**
	 * Buttons come first for each entry in the action's ActionMap, followed by a separator if
	 * there were any. Then comes one button for each other registered window action, so every
	 * frame can open its siblings.
	 */
	protected Component makeToolBar(MainWindowAction forAction) {
		JToolBar returns = new JToolBar();
		returns.setMargin(new Insets(2, 6, 0, 6));
		returns.setBorderPainted(true);

		ActionMap am = forAction.getActionMap();
		if (am != null) {
			int extraActions = 0;
			Object[] actionkeys = am.keys();
			LOG.debug("makeToolbar(" + forAction.getName() + ") actionkeys=" + actionkeys);
			for (int keysIndex = 0; actionkeys != null && keysIndex < actionkeys.length; keysIndex++) {
				returns.add(getActionComponentFactory().createToolBarButton(am.get(actionkeys[keysIndex])));
				extraActions++;
			}
			if (extraActions > 0) {
				returns.addSeparator();
			}
		}
		for (Iterator iR = this.mainWindowActions.iterator(); iR.hasNext(); ) {
			Action a = (Action)iR.next();
			if (!forAction.equals(a)) {
				returns.add(createToolBarComponent(a));
			}
		}
		returns.setFloatable(false);
		return returns;
	}
	protected Component createToolBarComponent(Action a) {
		return getActionComponentFactory().createToolBarButton(a);
	}
	/**
	 * Duplicates are ignored by equals. Registration order sets the default window, the order in
	 * the Window menu and toolbar, and the stacking index.
	 */
	public void addMainWindowAction(Action a) {
		if (!this.mainWindowActions.contains(a)) {
			this.mainWindowActions.add(a);
		}
	}
	public Action[] getMainWindowActions() {
		if (this.mainWindowActions == null) {
			return new Action[0];
		} else {
			Action[] returns = new Action[this.mainWindowActions.size()];
			return (Action[]) this.mainWindowActions.toArray(returns);
		}
	}
	/**
	 * Linear search that returns the first action whose NAME equals the given name, or null.
	 */
	public Action getMainWindowActionByName(String name) {
		if (name == null) {
			return null;
		} else {
			Action returns = null;
			Action[] wmActions = getMainWindowActions();
			for (int wmActionsIndex = 0; returns == null && wmActionsIndex < wmActions.length; wmActionsIndex++) {
				Action wa = wmActions[wmActionsIndex];
				if (wa != null && name.equals(wa.getValue(Action.NAME))) {
					returns = wa;
				}
			}
			return returns;
		}
	}
	/**
	 * Closes through close(MainWindowAction), the same path the window's close button takes. Built
	 * with the no-argument constructor, forWindowAction is null and closing does nothing.
	 */
	public class CloseAction extends AbstractAction {
		MainWindowAction forWindowAction;
		protected CloseAction() {
			super();
			putValue(Action.LONG_DESCRIPTION, "Close Window");
			putValue(Action.SHORT_DESCRIPTION, "Close");
			putValue(Action.NAME, "Close");
			putValue(Action.MNEMONIC_KEY, new Integer('c'));
			putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_W));
		}
		public CloseAction(MainWindowAction forWindowAction) {
			this();
			this.forWindowAction = forWindowAction;
			putValue(Action.LONG_DESCRIPTION, "Close " + forWindowAction.getName());
		}
		public void actionPerformed(ActionEvent evt) {
			close(this.forWindowAction);
		}
	}
	/**
	 * Must stay declared after LOG and screenSize, since the constructor's catch block uses LOG.
	 */
	private static final WindowManager instance = new WindowManager();
	public static WindowManager getDefault() {
		return instance;
	}
	/**
	 * Returns the shared instance only when the component has a window ancestor; otherwise it
	 * returns null. Which window it is does not matter.
	 */
	public static WindowManager getWindowManager(Component fromComponent) {
		WindowManager returns = null;
		if (fromComponent != null && SwingUtilities.getWindowAncestor(fromComponent) != null) {
			returns = getDefault();
		}
		return returns;
	}
	/**
	 * Pixel step for cascading new frames. The constructor sets it to 24.
	 */
	private int frameOffsetX;
	public int getFrameOffsetX() {
		return this.frameOffsetX;
	}
	public void setFrameOffsetX(int frameOffsetX) {
		this.frameOffsetX = frameOffsetX;
	}
	private int frameOffsetY;
	public int getFrameOffsetY() {
		return this.frameOffsetY;
	}
	public void setFrameOffsetY(int frameOffsetY) {
		this.frameOffsetY = frameOffsetY;
	}
	/**
	 * Starts false, so the first close of the last window asks before exiting.
	 */
	private boolean exitOnLastClose;
	public boolean isExitOnLastClose() {
		return this.exitOnLastClose;
	}
	public void setExitOnLastClose(boolean exitOnLastClose) {
		this.exitOnLastClose = exitOnLastClose;
	}
// Clipboard operations

	public static final String COPY_ACTION_NAME = "copy-to-clipboard";
	private ActionProxy copyAction;
	/**
	 * A static factory, so each call returns a separate proxy. This manager keeps its own copy
	 * proxy in copyAction.
	 */
	public static ActionProxy createCopyActionProxy() {
			ActionProxy action = new ActionProxy();

			action.putValue(Action.NAME, "Copy");
			action.putValue(Action.SHORT_DESCRIPTION, "Copy Selection to Clipboard");
			action.putValue(Action.SMALL_ICON, new ImageIcon(WindowManager.class.getResource("/com/bellelor/weblight/swing/resources/Copy16.png"), "Copy"));
			action.putValue(Action.MNEMONIC_KEY, new Integer('c'));
			action.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_C));
			return action;
	}

	public static final String PASTE_ACTION_NAME = "paste-from-clipboard";
	private ActionProxy pasteAction;
	public static ActionProxy createPasteActionProxy() {
		ActionProxy action = new ActionProxy();

		action.putValue(Action.NAME, "Paste");
		action.putValue(Action.SHORT_DESCRIPTION, "Paste From Clipboard");
		action.putValue(Action.SMALL_ICON, new ImageIcon(WindowManager.class.getResource("/com/bellelor/weblight/swing/resources/Paste16.png"), "Paste"));
		action.putValue(Action.MNEMONIC_KEY, new Integer('p'));
		action.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_V));
		return action;
	}

	/**
	 * Looks up the same keys as COPY_ACTION_NAME and PASTE_ACTION_NAME. A missing key or a null
	 * map sets a null delegate.
	 */
	public void setEditActions(ActionMap m) {
		if (m != null) {
			this.copyAction.setDelegate(m.get("copy-to-clipboard"));
			this.pasteAction.setDelegate(m.get("paste-from-clipboard"));
		} else {
			this.copyAction.setDelegate(null);
			this.pasteAction.setDelegate(null);
		}
	}
	/**
	 * Uses the component's own ActionMap, so copy and paste act on whichever main component was
	 * activated last.
	 */
	public void setEditActions(JComponent comp) {
		LOG.trace("setEditActions(" + comp + ")");
		ActionMap m = null;

		if (comp != null) {
			m = comp.getActionMap();
		}
		setEditActions(m);
	}

	private EventListenerList listenerList;

	public synchronized void addWindowManagerExitListener(WindowManagerExitListener l) {
		if (this.listenerList == null) {
			this.listenerList = new EventListenerList();
		}
		this.listenerList.add(WindowManagerExitListener.class, l);
	}
	public synchronized void removeWindowManagerExitListener(WindowManagerExitListener l) {
		if (this.listenerList != null) {
			this.listenerList.remove(WindowManagerExitListener.class, l);
		}
	}
	/**
	 * EventListenerList stores pairs of class and listener. Walking backwards notifies the most
	 * recently added listener first.
	 */
	private void fireWindowManagerExitListenerExitPerformed(WindowManagerExitEvent evt) {
		if (this.listenerList == null) {
			return;
		} else {
			final Object listeners [] = this.listenerList.getListenerList();

			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i] == WindowManagerExitListener.class) {
					((WindowManagerExitListener)listeners[i+1]).exitPerformed(evt);
				}
			}
		}
	}
	/**
	 * A frame that remembers its window action and main component. getPreferredSize caps the size
	 * at the static screen size minus 10 pixels, so pack never makes a frame larger than that.
	 */
	public class MainFrame extends JFrame {
		private JComponent mainComponent;
		private MainWindowAction mainWindowAction;
		public MainFrame(MainWindowAction action) {
			// getFrameTitle is passed the action directly, because the field is not set yet while
			// this() runs.
			this(getFrameTitle(action));
			setMainWindowAction(action);
		}
		public MainFrame(String title) {
			super(title);
		}
		protected MainFrame() {
			super();
		}
		public Dimension getPreferredSize() {
			//compute preferred size - it might not fit the screen
			Dimension pSize = super.getPreferredSize();
			double height = Math.min(screenSize.getHeight() - 10, pSize.getHeight());
			double width = Math.min(screenSize.getWidth() - 10, pSize.getWidth());
			if (height < pSize.getHeight() || width < pSize.getWidth()) {
				pSize = new Dimension((int) width, (int) height);
			}
			return pSize;
		}
		public JComponent getMainComponent() {
			return this.mainComponent;
		}
		public void setMainComponent(JComponent mainComponent) {
			this.mainComponent = mainComponent;
		}
		public MainWindowAction getMainWindowAction() {
			return this.mainWindowAction;
		}
		public void setMainWindowAction(MainWindowAction mainWindowAction) {
			this.mainWindowAction = mainWindowAction;
		}
	}
	/**
	 * Does the same as windowActivated for focus events: when the source is a MainFrame, the
	 * shared copy and paste proxies are pointed at its main component.
	 */
	public class InstallActionsFocusListener implements FocusListener {
		public void focusGained(FocusEvent evt) {
			try {
				if (LOG.isTraceEnabled()) {
					LOG.trace("focusGained(" + evt + ")");
				}
				MainFrame frame = (MainFrame) evt.getComponent();
				setEditActions(frame.getMainComponent());
			} catch(ClassCastException cce) {
				cce.printStackTrace();
			}
		}
		public void focusLost(FocusEvent evt) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("focusLost(" + evt + ")");
			}
		}
	}
	/**
	 * The action property whose changes MainWindowActionPropertyChangeListener turns into new
	 * frame titles.
	 */
	public static final String FRAME_TITLE_PROPERTY_NAME = Action.NAME;
}
