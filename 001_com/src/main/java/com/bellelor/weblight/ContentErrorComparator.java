/*
 * Orders ContentError objects by URL, then line, then column, then description. HTMLErrorHandler's
 * TreeSet depends on this order. Every caller shares the single instance from
 * getContentErrorComparator.
 */
package com.bellelor.weblight;

import com.nortedor.nortedor.ContentError;

import java.io.Serializable;
import java.util.Comparator;

public class ContentErrorComparator
    implements Comparator, Serializable
{
    protected ContentErrorComparator()
    {
    }
    
    private static ContentErrorComparator myInstance =
        new ContentErrorComparator();
        
    public static ContentErrorComparator getContentErrorComparator()
    {
        return myInstance;
    }
    
    public int compare( Object first, Object second)
    {
        ContentError ce1 = (ContentError) first;
        ContentError ce2 = (ContentError) second;
        int returns = 
            URLComparator.
                getInstance().compare( ce1.getUrl(), ce2.getUrl());
        if (returns != 0)
        {
            return returns;
        }
        int lineNumber;
        lineNumber = ce1.getLineNumber();
        if (lineNumber < 0)
        {
            lineNumber = Integer.MAX_VALUE;
        }
        int lineNumber2 = ce2.getLineNumber();
        if (lineNumber2 < 0)
        {
            lineNumber2 = Integer.MAX_VALUE;
        }
        returns = lineNumber - lineNumber2;
        if (returns == 0)
        {
            returns = ce1.getLineIndex() - ce2.getLineIndex();
            if (returns == 0)
            {
                // When all four keys match, compare returns 0, and a TreeSet using this comparator
                // keeps only the first such error.
                returns = ce1.getDescription()
                    .compareTo( ce2.getDescription());
            }
        }
        return returns;
    }
}
