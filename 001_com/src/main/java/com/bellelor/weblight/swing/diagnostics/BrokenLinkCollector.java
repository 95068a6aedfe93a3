package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.wrt.swing.diagnostics.SourceError;
import com.bellelor.wrt.validator.WebLink;
import com.nortedor.nortedor.LinkMetadataHandler;
import com.nortedor.nortedor.Metadata;

import java.util.Collection;

/**
 * Adds a link error for each broken link it is handed to a collection of source errors.
 *
 * @see LinkErrorFactory#createLinkErrorToFrom(Metadata, String, Integer, Integer)
 */
public class BrokenLinkCollector implements LinkMetadataHandler {

    /**
     * @param errors Receives the errors.
     */
    public BrokenLinkCollector(Collection<SourceError> errors) {
        this.errors = errors;
    }

    /**
     * @param link The link, with its source URI and position.
     * @param to The link's target.
     */
    public void handleLinkMetadata(WebLink link, Metadata to) {
        errors.add(LinkErrorFactory.createLinkErrorToFrom(to, link.getSource(), link.getLineNumber(),
                link.getCharacterNumber()));
    }

    private final Collection<SourceError> errors;
}
