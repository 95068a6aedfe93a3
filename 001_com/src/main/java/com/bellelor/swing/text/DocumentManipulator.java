package com.bellelor.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * An object implementing <code>DocumentManipulator</code> allows an inserter, remover or replacer
 * to use the standard Document methods for manipulating a Document, while also allowing the Document
 * object to use Documt-specific methods to perform the Manipulation.  For instance, the following
 * should work in any <code>DocManipulator</code>'s method, as the document represented will be
 * correctly modified through the <code>Document</code> object:<p><pre>
 *
 * manipulator.getDocument.insertString(offset, text, attributeSet);</pre><p>
 *
 * However, the abstraction allows Documents to use Document-specific methods of insertion, removal
 * and replacement (such as GapContent's insert() method) by declaring a
 * <code>DocumentManipulator</code> child of the <code>Document</code> with the appropriate
 * functions:<p><pre>
 *
 * class YouWillFindOutHowInTheFuture is {
 *      ...
 *      Manipulator manipulator = new Manipulator();
 *      ...
 *      class Manipulator implements DocumentManipulator {
 *          public Document getDocument() {return this;}
 *          public void insertString(int offset, String text, AttributeSet attributeSet) throws BadLocationException {super.insert(...)}
 *      }
 * }</pre><p>
 *
 * For inserter, removes and replacers classes to implement the <code>DocumentManipulator</code>
 * specifications, they must:<ol><p>
 *
 *  <li>use <code>manipulator.getDocument()</code> where handling <i>public API</i> calls
 *  <li>use <code>manipulator.insertString()</code>, <code>manipulator.remove()</code> and
 *          <code>manipulator.replace()</code> to complete the respective functions.
 * </ol>
 */
public interface DocumentManipulator {

    /**
     * Provides the <code>Document</code> represented by this
     * <code>DocumentManipulator</code>.
     *
     * @return the <code>Document</code> object represented by this
     *         <code>DocumentManipulator</code>
     */
    public Document getDocument();


    /**
     * May be used to remove a defined region from the document, using the specific
     * technique of removal preferred by the <code>Document</code>.
     *
     * @param offset the start offset >= 0
     * @param length the length to remove >= 0
     * @exception BadLocationException the given remove position is not a valid
     *   position within the document
     */
    public void remove(int offset, int length) throws BadLocationException;


    /**
     * May be used to insert a region into the document using the preferred
     * preferred technique of the the <code>Document</code>.
     *
     * @param offset the start offset in the document
     * @param string the string to insert
     * @param attributes an attribute set (<i>eg</i>. style); this may be null
     *
     * @exception BadLocationException the given insert position is not a valid
     *  position within the document
     */
    public void insertString(int offset, String string, AttributeSet attributes)
            throws BadLocationException;

    /**
     * Executes remove() followed by insertString() on the <code>Document</code>.
     *
     * @param offset the start offset in the document
     * @param length the length to remove
     * @param string the string to insert
     * @param attributes an attribute set (<i>eg</i>. style); this may be null
     *
     * @exception BadLocationException the given insert position is not a valid
     *  position within the document
     */
    public void replace(int offset, int length, String string, AttributeSet attributes)
            throws BadLocationException;
}
