/*
 * Callback that receives one content error as a description, a position and HTML text.
 */
package com.nortedor.nortedor;

public interface ContentErrorHandler{
    
    void handleContentError(String description, int lineNumber, int lineIndex, String html);
    
}
