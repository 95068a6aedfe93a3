package com.bellelor.swing.list;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.RandomAccess;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A <tt>java.util.List</tt> that is also a <tt>ListModel</tt>: every change fires the matching
 * list data event, so a list can be shown and edited at the same time.<p>
 *
 * Being an <tt>AbstractList</tt> with a public no-argument constructor, it is written by
 * <tt>XMLEncoder</tt> as a list (one <tt>add</tt> per element), which is how the diagnostic
 * categories are saved.
 *
 * @param <E> The element type.
 */
public class GenericListModel<E> extends AbstractList<E> implements ListModel<E>, RandomAccess {

    public GenericListModel() {
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    /**
     * Fires contentsChanged for the index, even when the element is the same object, so a
     * renamed element is repainted.
     */
    @Override
    public E set(int index, E element) {
        E returns = elements.set(index, element);
        fireContentsChanged(index, index);
        return returns;
    }

    @Override
    public void add(int index, E element) {
        elements.add(index, element);
        modCount++;
        fireIntervalAdded(index, index);
    }

    @Override
    public E remove(int index) {
        E returns = elements.remove(index);
        modCount++;
        fireIntervalRemoved(index, index);
        return returns;
    }

    /**
     * Appends the elements with a single intervalAdded event.
     */
    @Override
    public boolean addAll(Collection<? extends E> c) {
        int start = elements.size();
        if (!elements.addAll(c)) {
            return false;
        }
        modCount++;
        fireIntervalAdded(start, elements.size() - 1);
        return true;
    }

    /**
     * Removes every element with a single intervalRemoved event; an empty list fires nothing.
     */
    @Override
    public void clear() {
        int size = elements.size();
        if (size > 0) {
            elements.clear();
            modCount++;
            fireIntervalRemoved(0, size - 1);
        }
    }

    /**
     * Replace the contents with the given elements.
     *
     * @param c The new elements.
     */
    public void setAll(Collection<? extends E> c) {
        clear();
        addAll(c);
    }

    /**
     * Tell listeners that an element changed in place. Nothing is fired for an element that is
     * not in the list.
     *
     * @param element The changed element.
     */
    public void elementChanged(Object element) {
        int index = indexOf(element);
        if (index >= 0) {
            fireContentsChanged(index, index);
        }
    }

    //
    //  ListModel
    //

    public int getSize() {
        return size();
    }

    public E getElementAt(int index) {
        return get(index);
    }

    public void addListDataListener(ListDataListener l) {
        listenerList.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
        listenerList.remove(ListDataListener.class, l);
    }

    protected void fireIntervalAdded(int index0, int index1) {
        fire(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index0, index1));
    }

    protected void fireIntervalRemoved(int index0, int index1) {
        fire(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1));
    }

    protected void fireContentsChanged(int index0, int index1) {
        fire(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index0, index1));
    }

    /**
     * Listeners are told last-added first, as AbstractListModel does.
     */
    private void fire(ListDataEvent e) {
        ListDataListener[] listeners = listenerList.getListeners(ListDataListener.class);
        for (int i = listeners.length - 1; i >= 0; i--) {
            switch (e.getType()) {
                case ListDataEvent.INTERVAL_ADDED:
                    listeners[i].intervalAdded(e);
                    break;
                case ListDataEvent.INTERVAL_REMOVED:
                    listeners[i].intervalRemoved(e);
                    break;
                default:
                    listeners[i].contentsChanged(e);
                    break;
            }
        }
    }

    private final ArrayList<E> elements = new ArrayList<E>();

    /**
     * Listeners are not part of the list's value, so there is no getter for them that an
     * XMLEncoder could take for a property.
     */
    private final EventListenerList listenerList = new EventListenerList();
}
