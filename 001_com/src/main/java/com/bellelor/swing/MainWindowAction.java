/*
 * Opens a component in a window by passing this action and its event to the shared WindowManager
 * when it fires. The component is built lazily by a factory that instantiates the bean named by
 * componentName, and it stays cached until closeComponent or setComponent clears or replaces it.
 * The action also carries per-window settings: frame size, toolbar and menubar flags, an
 * ActionMap, and menus keyed by title.
 */
package com.bellelor.swing;

import com.bellelor.log.Factory;

import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.commons.logging.Log;

public class MainWindowAction
        extends AbstractAction
        implements Serializable {

    private static Log LOG = Factory.getJCLog(MainWindowAction.class);
    protected transient JComponent component;
    /**
     * Transient, and deserialisation does not rerun field initialisers for a Serializable class,
     * so after a round trip this is null and makeComponent returns null.
     */
    private transient ComponentFactory componentFactory =
            new BeanComponentFactory();
    private String componentName;
    private int frameWidth;
    private int frameHeight;
    private ActionMap actionMap;

    public MainWindowAction() {
    }

    public MainWindowAction(JComponent component) {
        this();
        setComponent(component);
    }

    public MainWindowAction(String componentName) {
        this();
        setComponentName(componentName);
    }

    public void actionPerformed(ActionEvent e) {
        // The work is done by WindowManager, which receives this action so it can read the
        // component, menus and flags from it.
        WindowManager.getDefault().activate(this, e);
    }

    public JComponent getComponent() {
        // A null result is not cached, so the factory is asked again on the next call; a non-null
        // result is reused until closeComponent or setComponent changes it.
        if (component == null) {
            component = makeComponent();
        }
        return component;
    }

    public String getComponentName() {
        return componentName;
    }

    protected JComponent makeComponent() {
        if (componentFactory != null) {
            return componentFactory.makeComponent();
        }
        return null;
    }

    public void setComponent(JComponent component) {
        this.component = component;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName,
            Object oldValue, Object newValue) {
        super.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
    }

    public boolean isEnabled() {
        boolean retValue = super.isEnabled();
        return retValue;
    }

    /** "LongDescription" property of this Action.
     *
     * @see #setLongDescription(String)
     *
     */
    public String getLongDescription() {
        return (String) getValue(LONG_DESCRIPTION);
    }

    /** Set the LongDescription property of this Action.
     *
     * @param longDescription the long description for this property.
     * @see #getLongDescription()
     */
    public void setLongDescription(String longDescription) {
        putValue(LONG_DESCRIPTION, longDescription);
    }

    /** "ShortDescription" property of this Action.
     *
     * @see #setShortDescription(String)
     *
     */
    public String getShortDescription() {
        return (String) getValue(SHORT_DESCRIPTION);
    }

    /** Set the ShortDescription property of this Action.
     *
     * @param shortDescription the short description for this property.
     * @see #getShortDescription()
     */
    public void setShortDescription(String shortDescription) {
        putValue(SHORT_DESCRIPTION, shortDescription);
    }

    /** "Name" property of this Action.
     *
     * @see #setName(String)
     *
     */
    public String getName() {
        return (String) getValue(NAME);
    }

    /** Set the Name property of this Action.
     *
     * @param name the name for this property.
     * @see #getName()
     */
    public void setName(String name) {
        putValue(NAME, name);
    }

    /** "SmallIcon" property of this Action.
     *
     * @see #setSmallIcon(Icon)
     *
     */
    public Icon getSmallIcon() {
        return (Icon) getValue(SMALL_ICON);
    }

    /** Set the SmallIcon property of this Action.
     *
     * @param smallIcon the smallIcon for this property.
     * @see #getSmallIcon()
     */
    public void setSmallIcon(Icon smallIcon) {
        putValue(SMALL_ICON, smallIcon);
    }

    /**
     * Frame size is only stored here and defaults to 0; nothing in this class reads it.
     */
    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void closeComponent(JComponent comp) {
        LOG.trace("closeComponent(" + comp + ")");
        if (comp != null) {
            // Only the cached component is forgotten, and any other component is ignored; the next
            // getComponent call then builds a fresh one.
            if (comp.equals(component)) {
                component = null;
            }
        }
    }

    /**
     * As an inner class it reads componentName from the enclosing action at call time, so a name
     * set after construction still affects the next build.
     */
    public class BeanComponentFactory implements ComponentFactory, Serializable {

        public JComponent makeComponent() {
            if (getComponentName() != null) {
                try {
                    // Beans.instantiate loads the named class or serialised bean through this
                    // inner class's loader; the cast throws ClassCastException if the result is
                    // not a JComponent.
                    return (JComponent) Beans.instantiate(
                            getClass().getClassLoader(),
                            MainWindowAction.this.getComponentName());

                } catch (IOException ioe) {
                    // Only the message is carried over here; the branch below attaches the
                    // original exception as the cause.
                    throw new RuntimeException(ioe.getMessage());

                } catch (ClassNotFoundException cnfe) {
                    throw new RuntimeException("Class '" +
                            MainWindowAction.this.getComponentName() +
                            "' Not Found",
                            cnfe);

                }

            } else {
                return null;

            }

        }
    }

    public ActionMap getActionMap() {
        return actionMap;
    }

    public void setActionMap(ActionMap actionMap) {
        this.actionMap = actionMap;
    }

    protected void setAction(ActionMap myActionMap, Action myAction) {
        myActionMap.put(myAction.getValue(Action.NAME), myAction);
    }

    /**
     * Maps a menu title to the actions of that menu; calling setMenu again with the same title
     * replaces the stored array.
     */
    private HashMap menuByName = new HashMap();
    public static final String MENU_NAME_FILE = "File";
    public static final String MENU_NAME_WINDOW = "Window";
    public static final String MENU_NAME_EDIT = "Edit";

    public void setMenu(String title, Action[] actions) {
        menuByName.put(title, actions);
    }
    private static Action[] EMPTY_ACTIONS = new Action[0];

    public Action[] getMenu(String title) {
        Action[] returns = (Action[]) menuByName.get(title);
        // An unknown title yields a shared zero-length array rather than null; a known title
        // returns the stored array itself.
        if (returns == null) {
            return EMPTY_ACTIONS;
        }
        return returns;
    }

    public String[] getMenuNames() {
        // The order of the names follows the HashMap, not the order of the setMenu calls.
        return (String[]) menuByName.keySet().toArray(new String[0]);
    }
    private boolean toolbarWanted = true;

    public boolean isToolbarWanted() {
        return toolbarWanted;
    }

    public void setToolbarWanted(boolean toolbarWanted) {
        this.toolbarWanted = toolbarWanted;
    }
    private boolean menubarWanted = true;

    public boolean isMenubarWanted() {
        return menubarWanted;
    }

    public void setMenubarWanted(boolean menubarWanted) {
        this.menubarWanted = menubarWanted;
    }
}
