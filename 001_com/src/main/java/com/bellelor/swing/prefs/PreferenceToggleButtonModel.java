package com.bellelor.swing.prefs;

import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * A toggle button model whose selected state is stored as a boolean under key in a Preferences
 * node. While it has listeners, it also follows outside changes to that key.
 */
public class PreferenceToggleButtonModel extends JToggleButton.ToggleButtonModel {
    private static final Logger logger = Logger.getLogger(PreferenceToggleButtonModel.class.getName());

    protected PreferenceToggleButtonModel() {}

    /**
     * Creates a new PreferenceToggleButtonModel instance, with the button initially
     * being toggled the according to the <code>initialState</code> parameter, and the
     * <code>Preferences node</code> and <code>key</code> to use for reading preferences
     * from.
     *
     * @param preferences     The Preferences node from which configurable preferences
     *                        are used
     * @param key             The key representing this toggle button
     * @param initialState    The initial value for the toggle button (if no preference
     *                        is already stored
     *                        beneath the given key).
     */
    public PreferenceToggleButtonModel(Preferences preferences, String key, boolean initialState) {
        this();

        // first change the model value to match the default value specified
        super.setSelected(initialState);

        // The initial state is applied through super.setSelected above because this.setSelected
        // reads preferences, which is still null until this line.
        this.preferences = preferences;
        this.key = key;

        // quickly update our own model (from preferences) to match any preferences
        // stored already.
        updateModelFromPreferences();
    }

    /**
     * Set the toggled state of this button model, and persist that state to the
     * <code>Preferences</code> node.
     *
     * If the state of this model is already correct, no notification takes place.
     *
     * @param truth The new toggle state of the button
     */
    public void setSelected(boolean truth) {
        super.setSelected(truth);

        // Using !truth as the default makes a missing key compare unequal, so the first call
        // always stores a value. An equal stored value skips the write, so an update that came
        // from the node does not write again and raise another change event.
        if (truth != preferences.getBoolean(key, !truth)) {
            preferences.putBoolean(key, truth);
        }
    }

    /**
     * Listen to this model for events (other than <code>Preferences</code> change events).
     * We must also listen to <code>Preferences</code> events, but we will not do that if
     * there are no change listeners.
     *
     * @param l The listener to be registered for change events
     */
    public void addChangeListener(ChangeListener l) {
        super.addChangeListener(l);

        // The Preferences listener is registered on the first change listener, so a model nobody
        // observes is not referenced from the node.
        addedListener();
    }

    /**
     * When a listener is removed, it is necessary to check whether there are any other
     * listeners remaining. If there are none, we remove our own preferences listener.
     *
     * @param l The listener to remove from the list
     */
    public void removeChangeListener(ChangeListener l) {
        super.removeChangeListener(l);

        removedListener();
    }


    //  Utility methods

    /**
     * A listener has been added: if this is our first, we need to add our listener.
     */
    private void addedListener() {
        // A null field means no adapter is registered; at most one is registered at a time.
        if (preferenceChangeListener == null) {
            addPreferenceChangeListener();
        }
    }

    /**
     * A listener has been removed: if this was our last, we can remove our listener.
     */
    private void removedListener() {
        // The adapter is detached only when no action, change or item listeners remain.
        if (preferences != null &&
                key != null &&
                preferenceChangeListener != null &&
                getActionListeners().length == 0 &&
                getChangeListeners().length == 0 &&
                getItemListeners().length == 0) {
            PreferenceChangeListener listener = preferenceChangeListener;
            // The field is cleared first so that a later addChangeListener registers a fresh
            // adapter.
            preferenceChangeListener = null;
            preferences.removePreferenceChangeListener(listener);
        }
    }

    /**
     * Registers a listener on the preferences node, if there is one.
     */
    private void addPreferenceChangeListener() {
        // Without a node the field stays null, so each later add tries again.
        if (preferences != null) {
            preferenceChangeListener = new PreferenceChangeAdapter();
            preferences.addPreferenceChangeListener(preferenceChangeListener);
        }
    }


    /**
     * Externally set the state of the model to match the preferences node value (this
     * will update the <code>toggled</code> value.
     */
    private void updateModelFromPreferences() {
        if (preferences != null && key != null) {
            // The current selection is the default, so a missing key keeps the state, and
            // setSelected then stores it.
            setSelected(preferences.getBoolean(key, isSelected()));
        }
    }

    // Inner preferences adapter

    /**
     * A class implementing the <code>PreferenceChangeListener</code>, and also the <code>Runnable</code>
     * interfaces, so we can invoke the updates via useful methods of this class in a <code>Runnable</code>
     * method.
     */
    private class PreferenceChangeAdapter implements PreferenceChangeListener, Runnable {

        /**
         * Preference events do not arrive on the Swing event thread, so the update is posted
         * there. Events for other keys in the same node are ignored.
         */
        public void preferenceChange(PreferenceChangeEvent evt) {
            if (key != null && key.equals(evt.getKey())) {
                SwingUtilities.invokeLater(this);
            }
        }

        /**
         * Re-reads the node instead of using the event's value, so several queued events all
         * settle on the latest stored value.
         */
        public void run() {
            updateModelFromPreferences();
        }
    }

    private transient Preferences preferences;
    private String key;
    private PreferenceChangeListener preferenceChangeListener;
}
