package com.bellelor.wrt.swing.diagnostics;

/**
 * Lets a view fetch the SourceError at a row and ask whether a cell's message is selected.
 */
public interface SourceErrorModel {

    public SourceError getError(int index);

    public boolean isSelectedMessage(Object value, int index, int column);

}
