package com.bellelor.urlrule;

import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Met only when every part is met. Parts are checked in the order they were added, stopping at the
 * first failure. With no parts, every URL meets it.
 */
public class AndCondition implements Condition, Serializable {
    public boolean isMet(URL url) {
        Iterator iterateParts = parts.iterator();
        while (iterateParts.hasNext()) {
            Condition nextPart = (Condition)iterateParts.next();
            if (!nextPart.isMet(url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The condition's component parts.
     */
    private List parts = new LinkedList();
    /**
     * Adds a condition to the set of conditions.
     */
    public void addCondition(Condition condition) {
        parts.add(condition);
    }
    /**
     * Returns the conditions that need to be met.
     */
    public Condition [] getConditions() {
        // Returns a new array, so changing it does not change the parts.
        return (Condition[])parts.toArray(new Condition[0]);
    }
    /**
     * Set the conditions.
     */
    public void setConditions(Condition [] conditions) {
        parts.clear();
        // A null array just empties the parts. The elements are copied into the list, so later
        // changes to the array are not seen.
        if (conditions != null) parts.addAll(Arrays.asList(conditions));
    }
    public void removeAllConditions() {
        parts.clear();
    }
    /**
     * Output the pattern's representation as "Contains foo and Ends with bar".
     */
    private static String CONJUNCTION = " and ";
    /**
     * Joins the parts in order, as "A and B and C". With no parts the result is "".
     */
    public String toString() {
        StringBuffer returns = new StringBuffer();
        boolean isFirst = true;
        Iterator conditions = parts.iterator();
        while (conditions.hasNext()) {
            if (!isFirst) returns.append(CONJUNCTION);
            returns.append(conditions.next().toString());
            isFirst = false;
        }
        return returns.toString();
    }
}
