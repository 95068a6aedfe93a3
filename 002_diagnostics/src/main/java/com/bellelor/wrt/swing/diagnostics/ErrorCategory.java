package com.bellelor.wrt.swing.diagnostics;

import com.bellelor.swing.list.GenericListModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/**
 * A named category of diagnostics: the list of the messages it shows. Each message is held once.
 * Every change fires a list data event.<p>
 *
 * Categories are equal only to themselves, as they may share a name or contents, and they can be
 * renamed. They are saved with XMLEncoder as the <tt>name</tt> property and the messages.
 */
public class ErrorCategory extends GenericListModel<String> {

    public ErrorCategory() {
    }

    public ErrorCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return false, without adding, when the message is already in the category.
     */
    @Override
    public boolean add(String message) {
        if (contains(message)) {
            return false;
        }
        add(size(), message);
        return true;
    }

    /**
     * A message already in the category is not added again.
     */
    @Override
    public void add(int index, String message) {
        // The set is updated before the event, so listeners see the new contents.
        if (messages.add(message)) {
            super.add(index, message);
        }
    }

    /**
     * Adds the messages not yet in the category, with one event.
     */
    @Override
    public boolean addAll(Collection<? extends String> c) {
        ArrayList<String> added = new ArrayList<String>(c.size());
        for (String message : c) {
            if (messages.add(message)) {
                added.add(message);
            }
        }
        return super.addAll(added);
    }

    @Override
    public String remove(int index) {
        messages.remove(get(index));
        return super.remove(index);
    }

    /**
     * @throws IllegalArgumentException if the message is already held at another index.
     */
    @Override
    public String set(int index, String message) {
        String old = get(index);
        if (!Objects.equals(old, message)) {
            if (contains(message)) {
                throw new IllegalArgumentException("Duplicate message " + message);
            }
            messages.remove(old);
            messages.add(message);
        }
        return super.set(index, message);
    }

    @Override
    public void clear() {
        messages.clear();
        super.clear();
    }

    @Override
    public boolean contains(Object message) {
        return messages.contains(message);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    private String name;

    /** The messages again, for a fast contains. */
    private final HashSet<String> messages = new HashSet<String>();
}
