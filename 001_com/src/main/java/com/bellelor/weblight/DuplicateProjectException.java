/*
 * Signals that a project name is already taken. It keeps the name and builds its localized text
 * from the com/bellelor/weblight/Resources bundle, falling back to fixed English text.
 */
package com.bellelor.weblight;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DuplicateProjectException
    extends Exception
{
    private String projectName;
    
    protected DuplicateProjectException()
    {
    }
    
    public DuplicateProjectException( String projectName)
    {
        this();
        this.projectName = projectName;
    }
    
    public String getLocalizedMessage()
    {
        try
        {
            if (projectName != null)
            {
                // MessageFormat receives the project name as its single argument, so the bundle
                // entry refers to it as {0}. A null name uses the separate unknown-name key.
                return 
                    MessageFormat.format( 
                        ResourceBundle.getBundle( 
                            "com/bellelor/weblight/Resources").
                            getString( 
                                "DuplicateProjectException.projectName"), 
                        projectName);
            }
            else
            {
                return 
                    ResourceBundle.getBundle( 
                        "com/bellelor/weblight/Resources").
                        getString( 
                            "DuplicateProjectException.unknown");
            }
        }
        catch (MissingResourceException mre)
        {
            // If the bundle or the key is absent, the plain English text from getMessage is
            // returned instead of letting MissingResourceException escape.
            return getMessage();
        }
    }
    
    public String getMessage()
    {
        if (projectName != null)
        {
            return 
                "A project named \"" + projectName+ "\" already exists";
        }
        else
        {
            return "A project with that name already exists";
        }
        
    }
}
