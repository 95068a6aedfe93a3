/*
 * Swing list model holding an array of URLRule; each change notifies list listeners with the
 * affected index range and property change listeners under the name urlRule. Inserts and deletes
 * build a new array and swap it in, so an array returned earlier by getUrlRule() keeps its old
 * contents after those calls, while setUrlRule(int, URLRule) writes into the current array in
 * place.
 */
package com.bellelor.weblight.swing.rules;

import com.bellelor.log.Factory;
import com.bellelor.urlrule.URLRule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

import javax.swing.AbstractListModel;

import org.apache.commons.logging.Log;

public class RulesListModel extends AbstractListModel {
    private static Log LOG = Factory.getJCLog(RulesListModel.class);

	public int getSize() {
		// A null array, which setUrlRule(URLRule[]) accepts, counts as empty.
		return urlRule != null ? urlRule.length : 0;
	}

	public Object getElementAt(int index) {
		// Out-of-range indexes give null here, whereas getUrlRule(int) indexes the array directly
		// and throws.
		if (index >= 0 && index < getSize()) {
			return urlRule[index];
		}
		return null;
	}

    private URLRule[] urlRule = new URLRule[0];
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
   
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    public URLRule getUrlRule(int index) {
        return urlRule[index];
    }

    public URLRule[] getUrlRule() {
        // This method is not replacing URLRules
        // items in this model.
        if (urlRule != null) {
            return urlRule;
        } else {
            return new URLRule[0];
        }
    }

    public void setUrlRule(int index, URLRule urlRule) {
        this.urlRule[index] = urlRule;
        // Old and new values are both null, and PropertyChangeSupport still fires in that case, so
        // listeners learn of the change without any detail.
        propertyChangeSupport.firePropertyChange("urlRule", null, null);
        fireContentsChanged(this, index, index);
    }

    public void setUrlRule(URLRule[] urlRule) {
        int oldSize = getSize();
        URLRule[] oldUrlRule = this.urlRule;
        // The caller's array is kept as is, not copied.
        this.urlRule = urlRule;
        int newSize = getSize();
        // Example: 5 old rules and 3 new give changedLen 3, a contents change for 0..2 and a
        // removal of 3..4; 2 old and 4 new give a change for 0..1 and an add of 2..3.
        int changedLen = Math.min(oldSize, newSize);
        if (changedLen > 0) {
            fireContentsChanged(this, 0, changedLen - 1);
        }
        if (newSize > 0 && newSize > changedLen) {
            fireIntervalAdded(this, changedLen, newSize - 1);
        } else if (oldSize > 0 && oldSize > changedLen) {
            fireIntervalRemoved(this, changedLen, oldSize - 1);
        }
        propertyChangeSupport.firePropertyChange("urlRule", oldUrlRule, urlRule);
    }

    public void insertUrlRule(int index, URLRule urlRule) {
        int newSize = getSize() + 1;
        URLRule[] newUrlRule = new URLRule[newSize];
        // An index past the end appends: with 3 rules, index 10 becomes 3.
        index = Math.min(index, getSize());

        if (index > 0) {
            System.arraycopy(this.urlRule, 0, newUrlRule, 0, index);
        }

        newUrlRule[index] = urlRule;

        if (index < getSize()) {
            // Shifts the tail one slot right to open the gap at index.
            System.arraycopy(this.urlRule, index, newUrlRule, index + 1, this.urlRule.length - index);
        }

        URLRule[] oldRules = this.urlRule;
        this.urlRule = newUrlRule;
        propertyChangeSupport.firePropertyChange("urlRule", oldRules, urlRule);
        fireIntervalAdded(this, index, index);
    }

    public void deleteUrlRule(int index) {
        if (index >= 0 && index < getSize()) {
            int newSize = getSize() - 1;
            URLRule[] newURLRule = new URLRule[newSize];
            if (index > 0) {
                LOG.debug("deleteUrlRule("+index+") copy start from 0 to 0 count "+index);
                System.arraycopy(urlRule, 0, newURLRule, 0, index);
            }
            if (index < urlRule.length) {
                LOG.debug("deleteURLRule("+index+") copy end from "+(index + 1)+" to "+index+" count "+(newURLRule.length - index));
                // Closes the gap by moving the later elements one slot left; with 4 rules and
                // index 1 it copies elements 2..3 into slots 1..2.
                System.arraycopy(urlRule, index + 1, newURLRule, index, newURLRule.length - index);
            }
            URLRule[] oldURLRule = urlRule;
            urlRule = newURLRule;
            propertyChangeSupport.firePropertyChange("urlRule", oldURLRule, urlRule);
            fireIntervalRemoved(this, index, index);
        }
    }

    public void deleteUrlRules(int[] indexes) {
        if (indexes != null && indexes.length > 0) {
            // Delete list is sorted ascending so loop backwards to
            // delete from the back so indexes stay the same
            Arrays.sort(indexes);
            // Arrays.sort reorders the caller's array in place, and each deletion fires its own
            // events. Out-of-range entries are skipped by deleteUrlRule, and a repeated index
            // deletes twice, so [2, 2] removes the rules at 2 and 3.
            for (int indexesIndex = indexes.length - 1; indexesIndex >= 0; indexesIndex--) {
                deleteUrlRule(indexes[indexesIndex]);
            }
        }
    }
}
