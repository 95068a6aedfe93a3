package com.bellelor.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Returns the set of labels available for priorities in the system.
 */
public class PrioritySet implements Serializable {
    public PrioritySet() {
        // Registers value 0 under "Unknown".
        this(DEFAULT_UNKNOWN_VALUE, DEFAULT_UNKNOWN_LABEL);
    }

    public PrioritySet(final Double defVal, final String defLabel) {
        // Field initializers, including prioritiesByValue, have run before this body, so setLabel
        // can use the map.
        setLabel(defVal, defLabel);
    }

    private Double defaultValue = DEFAULT_UNKNOWN_VALUE;
    /**
     * Get the default site Priority for the system.
     */
    public Priority getDefault() {
        return findPriorityByValue(defaultValue);
    }
    /**
     * Returns the value of the default site Priority.
     */
    public Double getDefaultValue() {
        return defaultValue;
    }
    private String defaultLabel = DEFAULT_UNKNOWN_LABEL;
    /**
     * Returns the default label for Priorities.
     */
    public String getDefaultLabel() {
        return defaultLabel;
    }
    public static final String DEFAULT_UNKNOWN_LABEL = "Unknown";
    /**
     * Keys are ordered by Double.compareTo, so list() returns priorities in ascending value order.
     */
    public static final Double DEFAULT_UNKNOWN_VALUE = new Double(0);
    /**
     * Sets the Priority to the given name. If the name is already
     * in use then the set is left in tact returning false. If there
     * is no Priority with the given index or if the name is set
     * successfully returns true.
     */
    public synchronized boolean setLabel(final Double priorityValue, final String name) {
        {
            // A label already held by another value is refused. Relabeling a value with its own
            // current label is allowed. priorityValue must not be null, and name must not be null
            // once any priority exists.
            Iterator entries = prioritiesByValue.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                if (!priorityValue.equals(entry.getKey()) && name.equals(((Priority)entry.getValue()).getLabel())) {
                    return false;
                }
            }
        }

        Priority p = (Priority)prioritiesByValue.get(priorityValue);
        if (p == null) {
            prioritiesByValue.put(priorityValue, new Priority(priorityValue, name));
        } else {
            // The existing object is relabeled in place, so priorities already handed out show the
            // new label.
            p.setLabel(name);
        }
        return true;
    }

    /**
     * Returns all the configured values in the table.
     */
    public Priority [] list() {
        final Collection labels = prioritiesByValue.values();
        return (Priority [])labels.toArray(new Priority [labels.size()]);
    }

    private TreeMap prioritiesByValue = new TreeMap();
    public Priority findPriorityByValue(final Double priorityValue) {
        // Returns null when the value is absent, whereas getPriority creates it.
        final Priority returns = (Priority)prioritiesByValue.get(priorityValue);
        return returns;
    }
    public synchronized Priority getPriority(final Double priorityValue) {
        Priority returns = findPriorityByValue(priorityValue);
        if (returns == null) {
                // A new value is labeled with its own text, as 2.5 giving "2.5". It is added
                // without the label check setLabel makes.
                returns = new Priority(priorityValue, priorityValue.toString());
                prioritiesByValue.put(priorityValue, returns);
        }
        return returns;
    } // getPriority(Double)
    /**
     * Ordered by numeric value, matching the order of the map keys.
     */
    public class Priority
        implements Serializable, Comparable {
        protected Priority(final Double value, final String name) {
            this.value = value;
            setLabel(name);
        }

        private Double value = getDefaultValue();
        public Double getValue() {
            return value;
        }
        private String label = null;
        protected void setLabel(final String name) {
            label = name;
        }
        public String getLabel() {
            // A null label falls back to the value's text.
            return label == null ? value.toString() : label;
        }
        public String toString() {
            return getLabel();
        }
        /**
         * Implementation of Comparable's compareTo method. Compares
         * Priorities by their numeric value.
         */
        public int compareTo(final Object obj) {
            // Comparing with anything but a Priority throws ClassCastException.
            return value.compareTo(((PrioritySet.Priority)obj).getValue());
        }
    } // Priority
}
