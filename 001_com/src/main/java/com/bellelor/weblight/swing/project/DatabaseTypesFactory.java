package com.bellelor.weblight.swing.project;

import com.bellelor.sql.DatabaseType;
import com.bellelor.util.SystemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * Provides a place to centralize database configuration.
 * <p>
 * Utility methods for building and obtaining database types.
 * </p>
 */
public class DatabaseTypesFactory
{
    /** Prevents construction. */
    protected DatabaseTypesFactory()
    {
    }



    /** Create DatabaseTypes with the default set of configurations. */
    public static DatabaseType[] getDefaultDatabaseTypes() throws SystemException
    {
        // An empty array, never null, is returned when there is no types file.
        DatabaseType[] returns = new DatabaseType[0];

        // The system property, when set, replaces the default of dbtypes.properties in the user's
        // home directory.
        String fn = System.getProperty("com.bellelor.sql.DatabaseTypes.file");

        File file;
        if ( fn != null ) file = new File(fn);
        else file = new File(System.getProperty("user.home"), "dbtypes.properties");

        try
        {
            // FileInputStream also throws FileNotFoundException for a directory or an unreadable
            // file, so those cases also yield no types.
            FileInputStream reader = new FileInputStream(file);
            try
            {
                Properties props = new Properties();
                props.load(reader);
                returns = DatabaseType.getDatabaseTypes(props);
            }
            finally
            {
                // Closed even when parsing fails. A failure to close also becomes a
                // SystemException.
                reader.close();
            }
        }
        catch ( FileNotFoundException ignored )
        {
            // ignored, we will not consider the file mandatory
        }
        catch ( IOException ioe )
        {
            throw new SystemException(ioe, "Database types could not be read from \"" + file + "\".");
        }

        return returns;
    }
}
