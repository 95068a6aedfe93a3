package com.bellelor.util;

import com.bellelor.log.Factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Represents a file, usually a system properties file, but in general, any file
 * in the java.util.Properties format.  This class contains methods for reading
 * the file, making safe copies and writing the file.
 */
public class PropertiesFile extends Properties
{
    /**
     * Shared by all instances and used only for debug tracing of backup and copy steps.
     */
    private static Log LOG = Factory.getJCLog( PropertiesFile.class);
    
    // Associated file.
    private File file;

    
    /** For subclasses only, use new PropertiesFile( File) */
    protected PropertiesFile()
    {
    }
    
    /**
     * Create a PropertiesFile instance for the Properties in the specified File.
     * @param file   the system properties file.
     * @exception IOException   if the File cannot be read.
     */
    public PropertiesFile( File file)
        throws IOException
    {
        // A null defaults table means getProperty falls back to nothing beyond this file's own
        // entries.
        this( null, file);
    }
    
    /**
     * Create a PropertiesFile instance for the Properties in the specified File.
     * @param defaults default property values.
     * @param file the system properties file.
     * @exception IOException   if the File cannot be read.
     */
    protected PropertiesFile( Properties defaults, File file)
        throws IOException
    {
        // Defaults answer getProperty lookups but live in a separate table, so store writes only
        // this file's own entries.
        super( defaults);
        // The file must be set before load, because load reads it back through getFile.
        setFile( file);
        load();
    }

    
    /**
     * Return associated File.
     * @return associated File.
     */
    public File getFile()
    {
        return this.file;
    }
    
    /**
     * Set associated File.  This should only be called by the constructor and
     * only if the file variable has not been set.
     * @param file new associated File.
     */
    protected void setFile( File file)
    {
        this.file = file;
    }
    
    /**
     * Read properties into this instance.
     * @exception IOException  if the File cannot be read.
     */
    protected void load()
        throws IOException
    {
        // A missing file is not an error: the instance stays empty and is written out on the first
        // save.
        file = getFile();
        if (file.exists())
        {
            FileInputStream in = new FileInputStream( file);
            load( in);
            in.close();
            // Loading goes through put, which marks the instance dirty, so the flag is reset only
            // after the read finishes.
            setDirty( false);
        }
    }
    
    /**
     * Return the temporary directory where temporary files are created and 
     * where backups will be copied.
     * @return temporary directory.
     */
    protected File getTempDirectory()
    {
        // A bare name such as "system.properties" has no parent, so this returns null.
        File returns = getFile();
        if (returns != null)
        {
            // File.createTempFile treats a null directory as the platform temp directory, which
            // may be on another filesystem.
            returns = returns.getParentFile();  // Note: returns may be null
        }
        return returns;
    }
    
    String copyPrefix = "bak";
    String suffix = ".properties";
    /**
     * Make a copy of the current File in the temp directory.
     * @return generated File or null if none needed.
     * @exception IOException  if temporary file cannot be created or the file
     *      cannot be copied.
     */
    protected File backup()
        throws IOException
    {
        LOG.debug( "backup");
        // With no existing file there is nothing to preserve, and save then skips the .bak step.
        if (!getFile().exists())
        {
            return null;
        }
        File dir = getTempDirectory();
        File returns = File.createTempFile( copyPrefix, suffix, dir);
        copyFromTo( getFile(), returns);
        return returns;
    }
    
    String tempPrefix = "prp";
    /**
     * Write the current system properties values to a temp File.
     * @return generated File.
     * @exception IOException  if temporary file cannot be created or the file
     *      cannot be copied.
     */
    protected File storeTemp()
        throws IOException
    {
        // Writing in the target's own directory keeps the final rename on one filesystem whenever
        // the parent is known.
        File returns = File.createTempFile( tempPrefix, suffix, getTempDirectory());
        FileOutputStream out = new FileOutputStream( returns);
        try
        {
            store( out, getHeader());
        }
        finally
        {
            out.close();
        }
        return returns;
    }
    
    /**
     * Returns the File to which backups are copied.
     * @returns the File to which backups are copied.
     */
    protected File getBackupFile()
    {
        String name = getFile().getName();
        // The name is cut at the first dot, so "a.b.properties" gives "a.bak", "system.properties"
        // gives "system.bak", and a name with no dot gains ".bak".
        int extIndex = name.indexOf( ".");
        if (extIndex > -1)
        {
           name = name.substring( 0, extIndex);
        }
        name = name + ".bak";
        // A null parent resolves the name against the working directory.
        return new File( getFile().getParentFile(), name);
    }
    
    /**
     * Saves the system properties file.
     * @exception IOException  if there's a problem with the file.
     */
    public void save()
        throws IOException
    {
        // The order matters: copy the old file, write the new content to a temp file, move the
        // copy to .bak, then move the temp file into place.
        File backupCopy = backup();
        File tmp = storeTemp(); 
        try
        {
            if (backupCopy != null)
            {
                // Rename the backup file to the backup file name with
                // extension .bak.
                File backupFile = getBackupFile();
                renameFromTo( backupCopy, backupFile);
                backupCopy = backupFile;  // to be used for error recovery
            }
            renameFromTo( tmp, getFile());
        }
        catch (IOException ioe)
        {
            // Try to restore the backup.
            if (backupCopy != null)
            {
                // Put the previous content back so that a failed save leaves the original file.
                renameFromTo( backupCopy, getFile());
            }
            else
            {
                // With no earlier file there is nothing to restore, so a partly written target is
                // removed.
                getFile().delete();
            }
            throw ioe;
        }
        // The instance is marked clean only after the new content reaches the target.
        clean();
    }
    
    /**
     * Rename file to, deleting "to" file if necessary.
     * @param from   originating file.
     * @param to   destination file.
     * @exception IOException  if temporary file cannot be created or the file
     *      cannot be copied.
     */
    protected void renameFromTo( File from, File to)
        throws IOException
    {
        // The target is deleted first because File.renameTo can fail when the destination exists.
        to.delete();
        if (!from.renameTo( to))
        {
            // Renaming fails across filesystems, so the content is copied instead.
            copyFromTo( from, to);
        }
    }
    
    /**
     * Copy the from File to the to File.
     * @param from   originating file.
     * @param to   destination file.
     * @exception IOException  if the file
     *      cannot be copied.
     */
    protected void copyFromTo( File from, File to)
        throws IOException
    {
        LOG.debug( "copyFrom(" + from + ", " + to + ")");
        FileInputStream in = new FileInputStream( from);
        try
        {
            FileOutputStream out = new FileOutputStream( to);
            try
            {
                // Only the br bytes read on each pass are written, so the last short chunk is not
                // padded.
                byte[] buffer = new byte[512];
                for (int br = in.read( buffer);
                    br != -1; 
                    br = in.read( buffer))
                {
                    out.write( buffer, 0, br);
                }
            }
            finally
            {
                // Nested finally blocks close both streams even when opening the output or copying
                // fails.
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
    
    // Header displayed when file stored
    String header;
    /**
     * Return the header displayed when file stored
     * @return header displayed when file stored
     */
    public String getHeader()
    {
        if (header == null)
        {
            // With no explicit header, the file's path becomes the comment line written by store.
            return getFile().toString();
        }
        else
        {
            return header;
        }
    }
    
    /**
     * Set header.
     * @param value new header.
     */
    public void setHeader( String value)
    {
        header = value;
    }
    
    /**
     * Main processing method for PropertiesFile.
     * @param args Command line arguments.
     * @exception Exception  if there's an error.
     */
    public static void main( String[] args)
        throws Exception
    {
        // Loads the named file and writes it straight back, which also leaves a .bak copy when the
        // file existed.
        String name = "default.properties";
        if (args.length > 0)
        {
            name = args[0];
        }
        PropertiesFile pf = new PropertiesFile( new File( name));
        pf.save();
    }

    public Object put( Object key, Object value)
    {
        Object retValue = super.put( key, value);
        // Dirty only on a real change: putting the same reference or an equal value twice marks it
        // dirty once.
        if (retValue != value)
        {
            if (retValue == null || !retValue.equals( value))
            {
                makeDirty();
            }
        }
        return retValue;
    }
    
    public Object setProperty( String key, String value)
    {
        Object retValue = super.setProperty( key, value);
        // Setting "a" to "1" twice marks the instance dirty only the first time.
        if (retValue != value)
        {
            if (retValue == null || !retValue.equals( value))
            {
                makeDirty();
            }
        }
        return retValue;
    }
        
    public Object remove( Object key)
    {
        Object retValue = super.remove( key);
        // Removing a key that was absent leaves the dirty flag unchanged.
        if (retValue != null)
        {
            makeDirty();
        }
        return retValue;
    }

    public void putAll( Map map)
    {
        super.putAll( map);
        // Always marks dirty, even for an empty map.
        makeDirty();
    }

    public void clear()
    {
        super.clear();
        // Always marks dirty, even when already empty.
        makeDirty();
    }

    // dirty marker used to note as to whether the file is out-of-date.
    private boolean dirty;
    
    /**
     * Returns true if the file might be out-of-date, false otherwise.
     * @return true if the file might be out-of-date, false otherwise.
     */
    public boolean isDirty()
    {
        return dirty;
    }
    
    private synchronized void setDirty( boolean dirty)
    {
        this.dirty = dirty;
    }
    
    /** Marked dirty.  This should only be called within this class. */
    protected void makeDirty()
    {
        setDirty( true);
    }
    
    /** Marked not dirty.  This should only be called within this class. */
    protected void clean()
    {
        setDirty( false);
    }
}
