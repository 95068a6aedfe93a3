package com.nortedor.nortedor;

/** Filter for URLs, provides listURLs. */
public interface URLFilter {
    /** Return an enumeration of URLs. */
    URLEnumeration listURLs() throws StorageException;
}
