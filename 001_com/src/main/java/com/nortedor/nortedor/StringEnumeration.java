/*
 * Passes on only the String elements of a wrapped Enumeration by reading one element ahead:
 * getNext, first called by the constructor, skips non-Strings and sets MoreElements.
 */
package com.nortedor.nortedor;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class StringEnumeration implements Enumeration {
    String Next;

    Enumeration Enum;

    boolean MoreElements = false;

    public StringEnumeration(Enumeration e) {
        Enum = e;
        getNext();
    }

    protected void getNext() {
        MoreElements = false;
        // Stops at the first String or at the end of the wrapped enumeration; non-String elements
        // are consumed and lost.
        while (!MoreElements && Enum.hasMoreElements()) {
            Object obj = Enum.nextElement();
            if (obj instanceof String) {
                MoreElements = true;
                Next = (String) obj;
            }
        }
    }

    public boolean hasMoreElements() {
        return MoreElements;
    }

    public Object nextElement() {
        return nextString();
    }

    public String nextString() {
        if (MoreElements) {
            String returns = Next;
            // Advances before returning, so the lookahead is ready for the next hasMoreElements.
            getNext();
            return returns;
        } else {
            throw new NoSuchElementException("No More Strings");
        }
    }

    public String toString() {
        String sep = "";
        String returns = "";
        while (hasMoreElements()) {
            returns += sep + nextString().toString();
            sep = ", ";
        }
        return returns;
    }

}
