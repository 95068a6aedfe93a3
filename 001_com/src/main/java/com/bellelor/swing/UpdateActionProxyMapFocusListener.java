/*
 * Keeps an action map of proxy actions pointed at whatever the focused component offers. When a
 * JComponent gains permanent focus, focusGained reads that component's action map and calls
 * updateProxies. updateProxies sets each proxy's delegate to the action bound under the same key
 * in that map, or to null when there is none. The proxy map must be passed to the one-argument
 * constructor.
 */
package com.bellelor.swing;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;

public class UpdateActionProxyMapFocusListener implements FocusListener {
    private static final Logger logger = Logger.getLogger(UpdateActionProxyMapFocusListener.class.getName());

    private ActionMap actionMap;
    
    
    public UpdateActionProxyMapFocusListener() {
        // do nothing
    }

    public UpdateActionProxyMapFocusListener(ActionMap actions) {
        this();
        this.actionMap = actions;
    }

    public void focusGained(FocusEvent focusEvent) {
        logger.finest(this.getClass().getName() + "focusGained(" + focusEvent + ")");
        // Temporary focus changes, such as the window itself losing focus, are skipped, so the
        // proxies keep targeting the last permanently focused component.
        if ((!focusEvent.isTemporary()) && (this.actionMap != null)) {
            try {
                JComponent comp = (JComponent) focusEvent.getComponent();
                // get the new map
                ActionMap newMap = comp.getActionMap();
                // transfer
                updateProxies(newMap);
            } catch (ClassCastException cce) {
                // An AWT component that is not a JComponent fails the cast and ends here, and the
                // proxies keep their previous delegates.
                logger.log(Level.WARNING, "Actions cannot be updated", cce);
            }
        }
    }

    public void focusLost(FocusEvent focusEvent) {
        // ignore
    }


    public void updateProxies(
        ActionMap newMap
        ) {
        // transfer actions to existing proxies
        Object[] keys = this.actionMap.keys();
        // ActionMap.keys() lists only keys bound directly in this map, not in its parent, and
        // returns null when there are none; the loop condition covers the null case.
        for (int keysIndex = 0; (keys != null) && (keysIndex < keys.length); keysIndex++) {
            Object key = keys[keysIndex];
            // get existing value
            Action action = this.actionMap.get(key);
            try {
                // Any entry that is not an ActionProxy fails this cast and is logged and skipped,
                // and the loop goes on with the next key.
                ActionProxy proxy = (ActionProxy) action;
                // ActionMap.get also searches the new map's parents; a key found in neither, or a
                // null new map, passes null as the delegate.
                Action newAction = newMap != null ? newMap.get(key) : null;
                proxy.setDelegate(newAction);
            } catch (ClassCastException ignored) {
                // cannot set
                logger.log(Level.WARNING, "Cannot update action(" + key + ")", ignored);
            }
        }
    }
        
    
}
