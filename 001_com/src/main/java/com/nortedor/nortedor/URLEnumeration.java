package com.nortedor.nortedor;

import java.net.URL;
import java.util.Enumeration;

/** An enumeration of URLs. */
public interface URLEnumeration extends Enumeration {
    /** True if there are more URLs. */
    boolean hasMoreElements();

    /** Retrieve one at a time. */
    Object nextElement();

    /** Retrieve one at a time. */
    URL nextURL() throws StorageException;

    /** Return all URL Strings, separated with ", ". */
    String toString();
}
