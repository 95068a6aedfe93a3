/*
 * Error for a single failed link, adding the target URI and response code to the SourceError
 * fields.
 */
package com.bellelor.wrt.swing.diagnostics;

/**
 * An error encountered when a single link fails
 */
public class LinkError extends SourceError {

    protected LinkError() {
    }

    public LinkError(String uri, String message, String toUri, int responseCode) {
        super(uri, message);
        setToUri(toUri);
        setResponseCode(responseCode);
    }

    public String getToUri() {
        return toUri;
    }

    public void setToUri(String toUri) {
        this.toUri = toUri;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * The result is computed once and cached, so later setToUri calls do not change it; message
     * "Not found" with target "a.html" gives "Not found a.html".
     */
    public String getLongMessage() {
        if (longMessage == null) {
            longMessage = getMessage() + " " + getToUri();
        }
        return longMessage;
    }

    /**
     * Overridden only to make the inherited protected setters public.
     */
    public void setLineNumber(Integer lineNumber) {
        super.setLineNumber(lineNumber);
    }

    public void setCharacterNumber(Integer characterNumber) {
        super.setCharacterNumber(characterNumber);
    }

    private String toUri;

    private int responseCode;

    private String longMessage;

}
