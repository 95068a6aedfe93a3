package com.bellelor.wrt.swing.diagnostics;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders source errors by URI, then line, then character, then message, with the long message
 * breaking a last tie (link errors differ there by their target). Unknown values sort first, so
 * a summary error (URI and empty message only) sorts before every error of its URI. Zero means
 * the same error.
 */
public class SourceErrorComparator implements Comparator<SourceError>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final SourceErrorComparator sourceErrorComparator = new SourceErrorComparator();

    /**
     * Singleton instance
     *
     * @return SourceErrorComparator instance.
     */
    public static SourceErrorComparator getSourceErrorComparator() {
        return sourceErrorComparator;
    }

    protected SourceErrorComparator() {
    }

    /**
     * Null errors sort first.
     */
    public int compare(SourceError e1, SourceError e2) {
        if ((e1 == null) || (e2 == null)) {
            return compareNulls(e1, e2);
        }
        int returns = compareUri(e1.getSystemId(), e2.getSystemId());
        if (returns == 0) {
            returns = compareValues(e1.getLineNumber(), e2.getLineNumber());
        }
        if (returns == 0) {
            returns = compareValues(e1.getCharacterNumber(), e2.getCharacterNumber());
        }
        if (returns == 0) {
            returns = compareValues(e1.getMessage(), e2.getMessage());
        }
        if (returns == 0) {
            returns = compareValues(e1.getLongMessage(), e2.getLongMessage());
        }
        return returns;
    }

    /**
     * The URI order used by {@link #compare}; null sorts first.
     */
    public int compareUri(String uri1, String uri2) {
        return compareValues(uri1, uri2);
    }

    private <T extends Comparable<T>> int compareValues(T v1, T v2) {
        if ((v1 == null) || (v2 == null)) {
            return compareNulls(v1, v2);
        }
        return v1.compareTo(v2);
    }

    private int compareNulls(Object v1, Object v2) {
        return (v1 == v2) ? 0 : ((v1 == null) ? -1 : 1);
    }
}
