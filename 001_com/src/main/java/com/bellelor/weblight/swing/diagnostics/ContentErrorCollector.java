package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.wrt.swing.diagnostics.SourceError;
import com.bellelor.wrt.swing.diagnostics.SourceErrorComparator;
import com.nortedor.nortedor.ContentErrorHandler;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Adds a source error for each content error it is handed to a collection.
 */
public class ContentErrorCollector implements ContentErrorHandler {

    /**
     * Collects into a set ordered by SourceErrorComparator.
     */
    public ContentErrorCollector() {
        this(new TreeSet<SourceError>(SourceErrorComparator.getSourceErrorComparator()));
    }

    /**
     * @param errors Receives the errors.
     */
    public ContentErrorCollector(Collection<SourceError> errors) {
        this.errors = errors;
    }

    /**
     * The arguments come in the order every caller passes them: the URI first, the description
     * last. A line or character number of 0 or less is unknown.
     */
    public void handleContentError(String uri, int lineNumber, int charIndex, String description) {
        errors.add(new SourceError(uri, lineNumber, charIndex, description));
    }

    public Collection<SourceError> getSourceErrors() {
        return errors;
    }

    private final Collection<SourceError> errors;
}
