package com.bellelor.swing.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * A text field character filter which rejects any character which is not valid to be in an
 * arpa message field name.
 *
 * Here is what the RFC822 Specification says about
 * message field names:<p>

 * <i>
 * field          =  field-name ":" [ field-body ] CRLF<p>
 *
 * field-name     =  1*&lt;any CHAR, excluding CTLs, SPACE, and ":"&gt;<p>
 *
 * field-body     =  field-body-contents<p>
 *                  [CRLF LWSP-char field-body]<p>
 *
 * field-body-contents = <the ASCII characters making up the field-body, as<p>
 *                        defined in the following sections, and consisting<p>
 *                        of combinations of atom, quoted-string, and<p>
 *                        specials tokens, or else consisting of texts><p>
 * </i>

 */
public class ArpaMessageFieldNameFilter extends PassFilter {

    /**
     * Constructor is declared protected, since we use the singleton
     * pattern.
     */
    protected ArpaMessageFieldNameFilter() {
    }

    /**
     * Provides the default filter for HTTP message field names.
     *
     * @return an HTTP Message Field Name filter instance which can be used to filter strings
     */
    static public ArpaMessageFieldNameFilter getDefault() {
        // The one shared instance; the constructor is protected.
        return defaultInstance;
    }

    /**
     * @see PassFilter#insertString
     */
    public void insertString(DocumentManipulator fb, int offset, String string,
            AttributeSet attr)
            throws BadLocationException {
        char        chars[];
        int         len;
        StringBuffer toInsert = null;
        boolean     isStart = offset == 0;

        chars = string.toCharArray();
        len = chars.length;

        // Each character is tested on its own. Rejected ones are dropped with one notification
        // each, and the rest go in together at offset. For example, typing "Content Type" inserts
        // "ContentType" and beeps once.
        for (int charsIndex = 0; charsIndex < chars.length; charsIndex++) {
            char ch;
            boolean isAcceptable = false;

            ch = chars[charsIndex];

            isAcceptable = isHttpFieldNamePart(ch);

            // if we are acceptable here, add to the string
            if (isAcceptable) {
                // The buffer is created lazily, so an empty string or all-rejected input inserts
                // nothing.
                if (toInsert == null) {
                    toInsert = new StringBuffer();
                }

                toInsert.append(ch);
            } else {
                notifyRejected(ch);
            }
        }

        // Here we add to the document buffer
        if (toInsert != null && toInsert.length() > 0) {
            // Passed on at the original offset, so positions within the accepted text close up
            // over the dropped characters.
            super.insertString(fb, offset, toInsert.toString(), attr);
        }
    }

    /**
     * @see PassFilter#replace
     */
    public void replace(DocumentManipulator fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        // Replacement is a remove followed by a filtered insert. The range is removed even when
        // every new character is rejected.
        remove(fb, offset, length);
        insertString(fb, offset, text, attrs);
    }

    /**
     * Notifies the user that the inputted character is not acceptable, by a beep (the user could be
     * notified in any other way based on the implementation of this method).
     *
     * @param c A character which did not pass the filter 
     */
    protected void notifyRejected(char c) {
        // One beep for each rejected character.
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Tests the character to see if it is a valid character in a field name: it must not
     * be a control character or one of <code>HEADER_FIELD_NAME_TSPECIALS</code>.
     *
     * @param ch the character to test
     *
     * @return true if the character is an HTTP message field name character other than ':', false otherwise
     */
    protected boolean isHttpFieldNamePart(char ch) {
        // isISOControl covers U+0000 to U+001F and U+007F to U+009F. Characters above U+009F pass.
        return !Character.isISOControl(ch) &&
                HEADER_FIELD_NAME_TSPECIALS.indexOf(ch) == -1;
    }


    private static final ArpaMessageFieldNameFilter defaultInstance = new ArpaMessageFieldNameFilter();
    /**
     * Space and ':' are in this set, so they are rejected along with the separators. The escaped
     * backslash and quote are single characters.
     */
    public static final String HEADER_FIELD_NAME_TSPECIALS = "()<>@,;:\\\"/[]?={|} \t\n";
}
