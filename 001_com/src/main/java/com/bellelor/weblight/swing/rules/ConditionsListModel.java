/*
 * Holds a rule's conditions in an array and exposes them to a JList, firing Swing list-data events
 * and also property-change events named "condition" for other listeners. Inserts and deletes build
 * a new array and swap it in, so an array already returned by getCondition() is never resized,
 * though setCondition(int, Condition) writes into it in place. When a single Condition is loaded
 * and it is an AndCondition, it is flattened into its children.
 */
package com.bellelor.weblight.swing.rules;

import com.bellelor.log.Factory;
import com.bellelor.urlrule.AndCondition;
import com.bellelor.urlrule.Condition;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.AbstractListModel;

import org.apache.commons.logging.Log;

public class ConditionsListModel extends AbstractListModel {

  private static Log LOG = Factory.getJCLog(ConditionsListModel.class);

  @Override
  public int getSize() {
    // A null array, which setCondition(Condition[]) accepts, counts as empty.
    return condition != null ? condition.length : 0;
  }

  @Override
  public Object getElementAt(int index) {
    // An out-of-range index gives null instead of throwing, unlike getCondition(int).
    if (index >= 0 && index < getSize()) {
      return condition[index];
    }
    return null;
  }

  private Condition[] condition = new Condition[0];

  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  public Condition getCondition(int index) {
    return condition[index];
  }
  
  public Condition[] getCondition() {
    // Returns the live array, not a copy.
    return condition;
  }

  public void setCondition(int index, Condition condition) {
    this.condition[index] = condition;
    // Old and new values are both null, and PropertyChangeSupport still delivers the event because
    // it only suppresses equal non-null values.
    propertyChangeSupport.firePropertyChange("condition", null, null);
    fireContentsChanged(this, index, index);
  }
  
  public void insertCondition(int index, Condition condition) {
    // Grow the array by one element
    int newSize = getSize() + 1;
    Condition[] newCondition = new Condition[newSize];
    
    // Copy old data into the new data array
    index = Math.min(index, this.condition.length);
    if (index > 0) {
      System.arraycopy(this.condition, 0, newCondition, 0, index);
    }
    newCondition[index] = condition;
    if (index < this.condition.length) { 
      System.arraycopy(this.condition, index, newCondition, index + 1, this.condition.length - index);
    }
    
    Condition[] oldCondition = this.condition;
    this.condition = newCondition;
    // Listeners get the previous array as the old value and the single inserted condition as the
    // new value.
    propertyChangeSupport.firePropertyChange("condition", oldCondition, condition);
    fireIntervalAdded(this, index, index);
    
  }

  public void deleteCondition(int index) {
    if (index >= 0 && index < getSize()) {
      int newSize = getSize() - 1;
      Condition[] newCondition = new Condition[newSize];
      if (index > 0) {
        LOG.debug("deleteCondition(" + index + ") copy start from 0 to 0 count " + (index));
        System.arraycopy(condition, 0, newCondition, 0, index);
      }
      if (index < condition.length) {
        // Count is the number of elements following the removed one.
        LOG.debug("deleteCondition(" + index + ") copy end from " + (index + 1) + " to " + (index) + " count " + (newCondition.length - index));
        // Example: deleting index 1 of 4 copies element 0, then elements 2 and 3 into slots 1 and
        // 2 (count 3 - 1 = 2).
        System.arraycopy(condition, index + 1, newCondition, index, newCondition.length - index);
      }

      Condition[] oldCondition = condition;
      condition = newCondition;
      propertyChangeSupport.firePropertyChange("condition", oldCondition, condition);
      fireIntervalRemoved(this, index, index);
    }
  }

  public void setCondition(Condition condition[]) {
    int oldSize = getSize();
    Condition[] oldCondition = this.condition;
    // Keeps the caller's array itself, so later writes through it change the model without firing
    // events.
    this.condition = condition;
    int newSize = getSize();
    // The overlap gets a contents-changed event and the difference gets an added or removed
    // interval. With old size 2 and new size 5 it fires changed 0..1, then added 2..4. With old
    // size 5 and new size 2 it fires changed 0..1, then removed 2..4.
    int changedLen = Math.min(oldSize, newSize);
    
    if (changedLen > 0) {
      fireContentsChanged(this, 0, changedLen - 1);
    }
    if (newSize > 0 && newSize > changedLen) {
      fireIntervalAdded(this, changedLen, newSize - 1);
    } else if (oldSize > 0 && oldSize > changedLen) {
      fireIntervalRemoved(this, changedLen, oldSize - 1);
    }
    
    propertyChangeSupport.firePropertyChange("condition", oldCondition, condition);
  }
  
  public void setCondition(Condition condition) {
    Condition[] conditions = null;
    // An AndCondition is flattened into its children, null becomes an empty list, and anything
    // else becomes a one-entry list.
    if (condition instanceof AndCondition) {
      conditions = ((AndCondition)condition).getConditions();
    } else if (condition != null) {
      conditions = new Condition[1];
      conditions[0] = condition;
    } else {
      conditions = new Condition[0];
    }
    setCondition(conditions);
  }
}
