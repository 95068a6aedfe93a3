package com.bellelor.swing.list;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list model kept in the order of its comparator, without duplicates: an element that compares
 * equal to one already present is refused. <tt>add(int, E)</tt> and <tt>addAll(int, Collection)</tt>
 * insert where they are told, for callers that know the sorted position already.
 *
 * @param <E> The element type.
 */
public class SortedListModel<E> extends GenericListModel<E> {

    /**
     * @param comparator Orders the elements; 0 means duplicate.
     */
    public SortedListModel(Comparator<? super E> comparator) {
        this.comparator = comparator;
    }

    /**
     * Inserts the element at its sorted position.
     *
     * @return false, without adding, when an equal element is present.
     */
    @Override
    public boolean add(E e) {
        int index = findIndex(e);
        if (index >= 0) {
            return false;
        }
        add(-index - 1, e);
        return true;
    }

    /**
     * Adds each element at its sorted position, one event per element.
     */
    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            changed |= add(e);
        }
        return changed;
    }

    /**
     * Binary search with the comparator.
     *
     * @param e The element to find.
     * @return The index of the element, or -(insertion point) - 1 when absent.
     */
    public int findIndex(E e) {
        return Collections.binarySearch(this, e, comparator);
    }

    /**
     * Decided by the comparator, like the duplicates test.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object o) {
        return findIndex((E) o) >= 0;
    }

    private final Comparator<? super E> comparator;
}
