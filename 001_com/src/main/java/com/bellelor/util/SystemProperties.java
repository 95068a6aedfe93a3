/*
 * Holds one lazily created PropertiesFile that takes the place of the JVM's system properties,
 * loaded from a file that defaults to system.properties in the working directory.
 * getSystemPropertiesFile builds it with the current system properties as defaults, so keys
 * missing from the file still resolve to the JVM's values.
 */
package com.bellelor.util;

import java.io.File;
import java.io.IOException;

public class SystemProperties
{
    
    private static PropertiesFile instance;
    
    private static File file;
    
    public static File getFile()
    {
        if (file == null)
        {
            file = getDefaultFile();
            setFile( file);
        }
        return file;
    }
    
    protected static File getDefaultFile()
    {
        return new File( "system.properties");
    }
    
    /**
     * This only takes effect while no file is set; once getFile has run, the default stays in
     * place.
     */
    public static void setFile( File value)
    {
        if (file == null)
        {
            file = value;
        }
    }
    
    public static PropertiesFile getSystemPropertiesFile()
        throws IOException
    {
        if (instance == null)
        {
            instance = createSystemPropertiesFile();
            System.setProperties( instance);
        }
        return instance;
    }
    
    protected static PropertiesFile createSystemPropertiesFile()
        throws IOException
    {
        PropertiesFile returns = 
            new PropertiesFile( System.getProperties(), 
                getFile());
        System.setProperties( returns);
        return returns;
    }
}
