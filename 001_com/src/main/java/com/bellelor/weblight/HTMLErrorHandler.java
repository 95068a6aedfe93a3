/*
 * Collects SAX parser problems as ContentError objects. Errors, fatal errors and warnings are all
 * handled the same way: each is converted with its line and column when the parser supplies them
 * and stored in a TreeSet ordered by ContentErrorComparator. None of the callbacks throws, so this
 * handler never stops a parse itself. getContentErrors returns an array in position order, and
 * clear empties the set for the next document.
 */
package com.bellelor.weblight;

import com.nortedor.nortedor.ContentError;

import java.util.Collection;
import java.util.TreeSet;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class HTMLErrorHandler
      implements ErrorHandler
{
    public static final int SAX_LINE_NUMBER_NOT_AVAILABLE = -1;

    public static final int SAX_COLUMN_NUMBER_NOT_AVAILABLE = -1;
    
    public void error( SAXParseException e)
        throws SAXException
    {
        addContentError( e);
    }
    
    public void fatalError( SAXParseException e)
        throws SAXException
    {
        addContentError( e);
    }
    
    public void warning( SAXParseException e)
        throws SAXException
    {
        addContentError( e);
    }
    
    public void addContentError( SAXParseException e)
    {
        ContentError err = new ContentError( e.getMessage());
        int lineNumber = e.getLineNumber();
        // A column is recorded only when the line is known; a column that comes without a line is
        // dropped.
        if (lineNumber != SAX_LINE_NUMBER_NOT_AVAILABLE)
        { 
            err.setLineNumber( lineNumber);
            lineNumber = e.getColumnNumber();
            if (lineNumber != SAX_COLUMN_NUMBER_NOT_AVAILABLE) 
            {
                err.setLineIndex( lineNumber);
            }
        }
        addContentError( err);
    }
    
    // Has to be a Collection in line number order.
    private Collection<ContentError> contentErrors = new TreeSet<>( 
            ContentErrorComparator.getContentErrorComparator());

    protected synchronized void addContentError( ContentError contentError)
    {
        // Errors that are equal under the comparator (same URL, line, column and description) are
        // stored only once.
        contentErrors.add( contentError);
    }
    
    public ContentError[] getContentErrors()
    {
        ContentError[] returns = new ContentError[contentErrors.size()];
        return (ContentError[]) contentErrors.toArray( returns);
    }
        
    public synchronized void clear()
    {
        contentErrors.clear();
    }
}
