package com.bellelor.util;

import java.util.Iterator;

/**
 * An Enumeration over the elements of an Iterator.
 */
public class IteratorEnumeration extends org.apache.commons.collections.iterators.IteratorEnumeration {
    public IteratorEnumeration(Iterator iterator) {
        super(iterator);
    }
}
