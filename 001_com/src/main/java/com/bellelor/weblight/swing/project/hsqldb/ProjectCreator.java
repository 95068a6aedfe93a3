package com.bellelor.weblight.swing.project.hsqldb;

import com.bellelor.log.Factory;
import com.bellelor.util.SystemException;
import com.nortedor.nortedor.SqlNortedor;
import com.nortedor.nortedor.StorageException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessControlException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.hsqldb.jdbcDriver;

/**
 * Utility to create a new project from the currently configured parameters.
 */

public class ProjectCreator {
    /**
     * Stored as a compile-time constant, so the static block can use it before the other static
     * fields it initialises.
     */
    private static Log LOG = Factory.getJCLog(ProjectCreator.class);

    private File directory;

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    //Properties to use for the connection to the db.
    private static Properties CONNECTION_PROPERTIES;

    //Name of the database
    private static String DB_NAME;

    //Name of the configuration file
    private static String CONFIG_FILE_NAME;

    //No directory has been specified.
    public final static int DIRECTORY_STATUS_NULL = 0;

    //The directory exists and contains a readable configuration file.
    public final static int DIRECTORY_STATUS_EXISTS = 1;

    //The directory doesn't exist, but can be created
    public final static int DIRECTORY_STATUS_NEW = 2;

    //We don't have permission to create or write to the directory
    public final static int DIRECTORY_STATUS_UNWRITABLE = 3;

    //The directory or its configuration file cannot be read
    public final static int DIRECTORY_STATUS_UNREADABLE = 4;

    /**
     * A subdirectory of the user's home directory.
     */
    private final static String DEFAULT_PARENT_NAME = "WebLight Projects";

    private static File DEFAULT_PROJECT_PARENT;

    //Key under which the schema version was mistakenly stored (class toString instead of name)
    private static final String SCHEMA_VERSION_BUG;


    //Which version of the script has been run?
    private static final String SCHEMA_VERSION;

    //The latest schema version
    private static final String CURRENT_SCHEMA_VERSION = "5.0.b";

    /**
     * Get the properties to use for connecting to and creating the database.
     */
    public Properties getConnectionProperties() {
        // Returns a fresh copy, so callers can add or change entries without altering the shared
        // static defaults.
        Properties returns = new Properties();
        returns.putAll(CONNECTION_PROPERTIES);
        return returns;
    }

    /**
     * What driver will be required in order to retrieve SQLInterminators for projects
     * created by us?
     */
    public String getDriverName() {
        return jdbcDriver.class.getName();
    }

    private static File getConfigFile(File directory) {
        return new File(directory, CONFIG_FILE_NAME);
    }

    public static String describeDirectoryStatus(int directoryStatus) {
        switch (directoryStatus) {
            case DIRECTORY_STATUS_NULL: {
                return "Directory not specified";
            }

            case DIRECTORY_STATUS_EXISTS: {
                return "May contain project";
            }

            case DIRECTORY_STATUS_NEW: {
                return "Ok";
            }

            case DIRECTORY_STATUS_UNWRITABLE: {
                return "Cannot create";
            }

            case DIRECTORY_STATUS_UNREADABLE: {
                return "Cannot read";
            }

            default: {
                return "Unknown";
            }
        }
    }

    /**
     * @param directory
     * @return - DIRECTORY_STATUS_NULL if directory is null,
     *           DIRECTORY_STATUS_EXISTS if the dir exists and contains a readable configuration file,
     *           DIRECTORY_STATUS_NEW if a project can be created in the directory,
     *           DIRECTORY_STATUS_UNWRITABLE if the directory cannot be written to or created,
     *           DIRECTORY_STATUS_UNREADABLE if the directory or its configuration file cannot be read
     */
    public static int getDirectoryStatus(File directory) {
        int returns;

        // An existing directory that cannot be written to is reported as UNWRITABLE even if it
        // already holds a configuration file.
        if (directory == null) {
            returns = DIRECTORY_STATUS_NULL;
        } else {
            if (directory.exists()) {
                try {
                    if (directory.canWrite()) {
                        File configFile = getConfigFile(directory);

                        if (configFile.exists()) {
                            if (configFile.canRead()) {
                                returns = DIRECTORY_STATUS_EXISTS;
                            } else {
                                returns = DIRECTORY_STATUS_UNREADABLE;
                            }
                        } else {
                            returns = DIRECTORY_STATUS_NEW;
                        }
                    } else {
                        returns = DIRECTORY_STATUS_UNWRITABLE;
                    }
                } catch (AccessControlException ace) {
                    // A security manager refusal while probing an existing directory counts as
                    // unreadable.
                    returns = DIRECTORY_STATUS_UNREADABLE;                
                }
            } else {
                try {
                    // A relative name with no separator, such as "proj", has no parent, so it ends
                    // up UNWRITABLE.
                    File parent = directory.getParentFile();

                    //Go up until we find some parent which exists
                    while ((parent != null) && !parent.exists()) {
                        parent = parent.getParentFile();
                    }

                    // For /a/b/c where only /a exists, writability of /a decides, because mkdirs
                    // would have to create b and c under it.
                    if ((parent != null) && parent.canWrite()) {
                        returns = DIRECTORY_STATUS_NEW;
                    } else {
                        returns = DIRECTORY_STATUS_UNWRITABLE;
                    }
                } catch (AccessControlException ace) {
                    // A refusal while probing ancestors counts as not creatable.
                    returns = DIRECTORY_STATUS_UNWRITABLE;
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("getDirectoryStatus(" + directory + ")=" + returns);
        }

        return returns;
    }

    public static File getDefaultProjectParent() {
        return DEFAULT_PROJECT_PARENT;
    }

    /**
     * Returns the configuration file in {@link #directory}. If it does not
     * exist, the directory is created if necessary and the file is written.
     * If the directory cannot be created, an IOException is thrown.
     *
     * @return file
     */
    protected File getProjectConfigurationFile() throws IOException {
        // The file lives directly in the directory, e.g. <directory>/wlhsqldb.properties.
        File returns = getConfigFile(directory);

        if (!returns.exists()) {
            File dir = returns.getParentFile();

            if (!dir.exists()) {
                try {
                    // mkdirs creates every missing ancestor, matching the nearest-existing-parent
                    // check in getDirectoryStatus.
                    if (!dir.mkdirs()) {
                        throw new IOException(dir + " cannot be created");
                    }
                } catch (SecurityException se) {
                    String seMessage = se.getLocalizedMessage();

                    if (seMessage != null) {
                        throw new IOException(
                            dir + " cannot be created - " + seMessage);
                    } else {
                        throw new IOException(dir + " cannot be created");
                    }
                }
            }

            // Only called when the file is absent, so an existing configuration is never
            // overwritten here.
            writeConfigFile(returns);
        }

        return returns;
    }

    /**
     * Does nothing by default; subclasses may write the configuration file.
     */
    protected void writeConfigFile(File confFile) throws IOException {
    }

    public static boolean canCreateProject(File directory) {
        int status = getDirectoryStatus(directory);

        // EXISTS is accepted as well, so a directory that already holds a project passes.
        return (status == DIRECTORY_STATUS_EXISTS)
        || (status == DIRECTORY_STATUS_NEW);
    }

    /**
     * Make sure that the specified project (possibly old) is updated to
     * the latest schema version.
     * @param nortedor
     * @param db
     * @throws java.sql.SQLException
     */
    public static void updateSchema(SqlNortedor nortedor, Connection db)
        throws SQLException, StorageException {
        // Non-file URLs, such as in-memory or server databases, are left untouched.
        DatabaseMetaData dbd = db.getMetaData();

        //The schema update is only done for file based HSQLDB projects.
        if (dbd.getURL().startsWith(URL_PREFIX)) {
            //First fix the project if it fell prey to the schema version bug
            String bug504a = nortedor.getProperty(SCHEMA_VERSION_BUG);

            // The misplaced key is never removed, so this copy runs on every call and overwrites
            // any value already under SCHEMA_VERSION.
            if (bug504a != null) {
                nortedor.setProperty(SCHEMA_VERSION, bug504a);
            }

            // Only null is tested; any stored value, whatever its text, counts as up to date.
            if (nortedor.getProperty(SCHEMA_VERSION) == null) {
                //Run the 5.0.b.txt script, set SCHEMA_VERSION, UpdateRecommended=true
                String scriptName = CURRENT_SCHEMA_VERSION + ".txt";
                // Resolved relative to this class's package, e.g. "5.0.b.txt" beside
                // ProjectCreator.
                InputStream script = ProjectCreator.class.getResourceAsStream(scriptName);

                if (script == null) {
                    throw new StorageException(scriptName + " is missing");
                }

                try {
                    executeScript(db, script);
                    // The version is recorded only after the whole script succeeds, so a failed
                    // run is retried on the next call.
                    nortedor.setProperty(SCHEMA_VERSION, scriptName);
                    nortedor.setUpdateRecommended(true);
                } catch (IOException ex) {
                    throw new StorageException(
                        scriptName + " cannot be read", ex);
                }
            }
        }
    }

    private static void executeScript(Connection connection, InputStream in)
        throws SQLException, IOException {
        // Uses the platform default charset, and each line must hold one complete statement, since
        // lines are executed one by one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        Statement statement = null;

        try {
            statement = connection.createStatement();

            String command = reader.readLine();

            while (command != null) {
                statement.executeUpdate(command);
                LOG.info("executeScript(" + command + ")");
                command = reader.readLine();
            }

            // Commits only when the caller turned auto-commit off; otherwise each statement is
            // already committed.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    LOG.warn("Error closing script", ioe);
                }
            }

            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqle) {
                    LOG.warn("Error closing script statement", sqle);
                }
            }
        }
    }

    protected void initDB(Connection connection)
        throws SystemException {
        // getClass() resolves against the runtime class, so a subclass looks for InitDB.txt in its
        // own package.
        InputStream in = getClass().getResourceAsStream("InitDB.txt");

        if (in != null) {
            BufferedReader reader = null;
            Statement statement = null;

            try {
                reader = new BufferedReader(new InputStreamReader(in));
                statement = connection.createStatement();

                String command = reader.readLine();

                while (command != null) {
                    statement.executeUpdate(command);
                    LOG.info("initDB(" + command + ")");
                    command = reader.readLine();
                }

                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (SQLException sqle) {
                throw new SystemException(sqle);
            } catch (IOException ioe) {
                throw new SystemException(
                    ioe, "Database initialization cannot be read");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                        in = null;
                    } catch (IOException ioe) {
                        LOG.warn("Failed to close InitDB.txt", ioe);
                    }
                } else if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                        LOG.warn("Failed to close InitDB.txt", ioe);
                    }
                }

                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqle) {
                        LOG.warn("Initialization statement failed to close", sqle);
                    }
                }
            }
        } else {
            // A missing script is not an error; the project is left with an empty database.
            LOG.warn("InitDB.txt not found");
        }
    }

    public void createProject()
        throws SystemException {
        // Cleared first, so a failure before the URL is built leaves getURL returning null.
        dbUrl = null;

        if (directory == null) {
            throw new SystemException("Project directory must be specified.");
        }

        try {
            File confFile = getProjectConfigurationFile();
            // Checked after getProjectConfigurationFile, so it reflects whether writeConfigFile
            // left a file behind.
            boolean isNew = !confFile.exists();
            //Build the database URL from the database name in the
            // directory of the config file
            dbUrl = URL_PREFIX + new File(confFile.getParentFile(), DB_NAME)
                .getCanonicalPath();

            Connection connection = jdbcDriver.getConnection(
                dbUrl, getConnectionProperties());

            if (isNew) {
                //Initialize new project
                initDB(connection);
            }

            connection.close();
        } catch (SecurityException se) {
            throw new SystemException(
                se, "The project database could not be created");
        } catch (IOException ioe) {
            throw new SystemException(
                ioe, "The project database configuration could not be saved.");
        } catch (Exception ex) {
            LOG.warn(
                "unexpected problem occurred while attempting to create the project database",
                ex);
            throw new SystemException(
                ex,
                "An unexpected problem occurred while attempting to create the project database.");
        }
    }

    private String dbUrl = null;

    public String getURL() {
        return dbUrl;
    }

    public static void main(String[] args)
        throws Exception {
        ProjectCreator projectCreator = new ProjectCreator();
        // Creates or opens a project in "HsqlDBProject" under the user's home directory.
        projectCreator.setDirectory(
            new File(
                new File(System.getProperty("user.home")), "HsqlDBProject"));
        projectCreator.createProject();
        System.out.println("Created project at " + projectCreator.getURL());
    }

    static {
        CONNECTION_PROPERTIES = new Properties();
        CONNECTION_PROPERTIES.setProperty("user", "sa");
        CONNECTION_PROPERTIES.setProperty("password", "");
        DB_NAME = "wlhsqldb";
        // Gives "wlhsqldb.properties", the file whose presence marks a directory as an existing
        // project.
        CONFIG_FILE_NAME = DB_NAME + ".properties";

        //Initialize default projects parent directory
        String home = System.getProperty("user.home");

        if (home != null) {
            DEFAULT_PROJECT_PARENT = new File(home, DEFAULT_PARENT_NAME);
        } else {
            //Relative to current directory if no home is defined.
            DEFAULT_PROJECT_PARENT = new File(DEFAULT_PARENT_NAME);
        }

        // Adding a Class to a String uses Class.toString, giving "class
        // com.bellelor...ProjectCreator.schemaVersion" rather than the plain class name.
        SCHEMA_VERSION_BUG = ProjectCreator.class + ".schemaVersion";
        SCHEMA_VERSION = ProjectCreator.class.getName() + ".schemaVersion";
    }

    /**
     * A compile-time constant, so its position after the static block does not matter.
     */
    public final static String URL_PREFIX = "jdbc:hsqldb:file:";
}
