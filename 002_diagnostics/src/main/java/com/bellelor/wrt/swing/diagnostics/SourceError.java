/*
 * Holds an error found in a source document: a system id, a message and optional line and
 * character positions, where null means unknown. Constructors turn nonpositive int positions,
 * including those reported by SAX, into null. toString prefixes the known positions to
 * getLongMessage, which subclasses can override. DATA_FLAVOR lets instances be dragged between
 * lists.
 */
package com.bellelor.wrt.swing.diagnostics;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

import org.xml.sax.SAXParseException;

/**
 * A base class for errors found in a source document.
 */
public class SourceError implements Serializable, Cloneable {

    //Flavor used when dragging errors between lists
    public static final DataFlavor DATA_FLAVOR = new DataFlavor(SourceError.class, "Error Message");

    protected SourceError() {
    }

    /**
     * Positions of zero or less are left null, so toString omits them.
     */
    public SourceError(String systemId, int lineNumber, int characterNumber, String message) {
        this(systemId, message);
        if (lineNumber > 0) {
            this.lineNumber = new Integer(lineNumber);
        }
        if (characterNumber > 0) {
            this.characterNumber = new Integer(characterNumber);
        }
    }

    /**
     * Unlike the int form, values pass through unchanged, including null and nonpositive ones.
     */
    public SourceError(String uri, Integer lineNumber, Integer characterNumber, String message) {
        this(uri, message);
        this.lineNumber = lineNumber;
        this.characterNumber = characterNumber;
    }

    private SourceError(String uri, Integer lineNumber, String message) {
        this(uri, message);
        this.lineNumber = lineNumber;
    }

    public SourceError(String systemId, String message) {
        this();
        this.systemId = systemId;
        this.message = message;
    }

    /**
     * SAX uses nonpositive values for unavailable positions, which stay null here; the column
     * number becomes the character number.
     */
    public SourceError(SAXParseException saxException) {
        this(saxException.getSystemId(), saxException.getLocalizedMessage());

        int lineNo = saxException.getLineNumber();
        if (lineNo > 0) {
            lineNumber = new Integer(lineNo);
        }

        int row = saxException.getColumnNumber();
        if (row > 0) {
            characterNumber = new Integer(row);
        }
    }

    public String getSystemId() {
        return systemId;
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    protected void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public Integer getCharacterNumber() {
        return characterNumber;
    }

    protected void setCharacterNumber(Integer characterNumber) {
        this.characterNumber = characterNumber;
    }

    public String getMessage() {
        return message;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    public String getLongMessage() {
        return getMessage();
    }

    public String toString() {
        StringBuffer returns = new StringBuffer();
        if (lineNumber != null) {
            returns.append("Line(").append(lineNumber).append(") ");
        }
        if (characterNumber != null) {
            returns.append("Character(").append(characterNumber).append(") ");
        }
        returns.append(getLongMessage());
        return returns.toString();
    }

    private String systemId;

    private Integer lineNumber;

    private Integer characterNumber;

    private String message;

    private static final long serialVersionUID = 2L;
}
