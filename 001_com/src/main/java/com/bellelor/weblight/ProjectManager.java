package com.bellelor.weblight;

import com.bellelor.sql.ConnectionFactory;
import com.bellelor.util.PropertiesFile;
import com.bellelor.util.SystemException;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.SqlNortedor;
import com.nortedor.nortedor.StorageException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  * Manages WebLight projects. Each project is stored as a properties file in
  * the data directory and listed by id in the projects list.
  */
public class
ProjectManager
implements Serializable

{
  private static final Logger logger = Logger.getLogger(ProjectManager.class.getName());

  private static ProjectManager instance;

  /**
   * Returns the one shared instance, creating it on the first call. The constructor is private, so
   * this is the only way to get a ProjectManager.
   */
  public static ProjectManager getProjectManager ()
  { if (instance == null)
      instance = new ProjectManager();
    return instance; }
  private ProjectManager ()
  {  }

 /**
    * The directory on disk that is used to store data files.
    * Taken from the com.bellelor.weblight.DataDir system property, else the user's home directory.
    */
  private String dataDir = System.getProperty("com.bellelor.weblight.DataDir", System.getProperty("user.home"));

  /**
    * Table of projects, keyed by unique id. The value is the user-defined project name.
    * The default project is identified by a the "default" key, the value of which is the value of one of the other keys.
    */
  private PropertiesFile projectsById = null;

 /**
    * The file that lists all projects by id.
    */
  protected File getProjectsPropertiesFile()
  {
    // The projects list is always the file projects.properties directly inside dataDir.
    return new File(dataDir, "projects.properties");
  }
 /**
    * @exception ProjectManagerException thrown if projectsById could not be retrieved.
    */
  protected PropertiesFile getProjectsById()
    throws ProjectManagerException
  { if (projectsById == null)
    {
      // The list is read once and cached, so every caller edits the same object until it is saved.
      // If the read fails, projectsById stays null and the next call tries again.
      try
      { projectsById = new PropertiesFile(getProjectsPropertiesFile()); }
      catch (IOException ioe)
      { throw new ProjectManagerException(ioe, "Cannot retrieve projects list"); }
    }
    return projectsById;
  }
  /**
    * Get an array of all existing projects, by name
    * @return array of all the project labels (names)
    */
  public String[] getProjectNames()
    throws ProjectManagerException
  { //--- Build a list of all the project names then return them as the expected array type.
    // A copy is needed because the map returned is unmodifiable. The "default" entry holds an id
    // rather than a name, so it is dropped. Names come back in hash order, not sorted.
    Map m = new HashMap(getProjectByIdMap());
    m.remove(DEFAULT_PROJECT_KEY);
    Collection names = m.values();
    return (String[])names.toArray(new String[names.size()]);
  }

  /**
    * Get the map of the names. The map is keyed by id and its values are the project names.
    * The default project is identified by a the "default" key, the value of which is the value of one of the other keys.
    */
  protected synchronized Map getProjectByIdMap()
    throws ProjectManagerException
  {
    // This is a read-only view of the live cached table, so later put or remove calls on
    // getProjectsById() show through it.
    return Collections.unmodifiableMap(getProjectsById());
  }

  /**
    * Get the label for the given project.
    * The project is identified by id.
    * @param projectId The id of the project whose label is sought.
    */
  public String getProjectName(String projectId)
  {
    // Returns null both for an unknown id and when the list cannot be read. Passing the "default"
    // key returns an id, not a name.
    try { return (String)getProjectsById().get(projectId); }
    catch (ProjectManagerException ex){}
    return null;
  }
  /**
    * Return true if the given project is the one that's displayed by default.
    */
  public boolean isDefaultProjectName(String name)
  {
    // If the projects list cannot be read, the answer is false.
    try
    { return name != null && name.equals(getDefaultProjectName()); }
    catch (ProjectManagerException ex)
    { return false; }
  }
  /**
    * Return a URL that will be used when attempting to create a database to house the project's data.
    * The database is named after the id of the given project properties file
    * and placed in the data directory.
    * @param props The Properties object that houses the database connection parameters.
    */
  protected String getInternalURL(PropertiesFile props)
  {
    // For example, the file wlp123.properties in /data gives jdbc:hsqldb:/data/123.
    return "jdbc:hsqldb:"+new File(dataDir, getProjectId(props));
  }

  /**
    * Properties used to create an internal hsqldb database.
    */
  private static final Properties internalProperties
    = new Properties();
  /**
   * These same properties are copied into each internal project's file, so openProject later
   * connects with the same user.
   */
  static
  { internalProperties.setProperty("user", "SA");
    internalProperties.setProperty("password", "");
  }

  /**
  * The prefix for strings that are WebLight-specific extensions to the JDBC API
  */
  public static final String EXTENTION_PROPERTY_PREFIX = "X-BELLELOR-";

 /**
    * Extension property: Space-separated list of property names that
    * should not be saved as part of the project properties.
    */
  public static String DONT_SAVE_PROJECT_PROPERTY
    = EXTENTION_PROPERTY_PREFIX + ProjectManager.class.getName() + ".dontSave";

  /**
    * The name of the property that specifies the driver class,
    * e.g., sun.jdbc.odbc.JdbcOdbcDriver.
    */
  public static final String DRIVER_PROPERTY_NAME = "com.bellelor.sql.driver";

  /**
    * The name of the property that specifies the JDBC URL,
    * e.g., jdbc:odbc:wastebasket.
    */
  public static final String JDBC_URL_PROPERTY_NAME = "com.bellelor.sql.url";

  /**
    * The prefix put on default project properties file names.
    */
  public static final String PROJECT_PROPERTIES_FILE_PREFIX = "wlp";
  /**
    * The suffix put on default project properties file names.
    */
  public static final String PROJECT_PROPERTIES_FILE_SUFFIX = ".properties";

  /**
   * Key in the projects table whose value is the id of the default project, not its name. Code
   * that reads the table's values as names must skip it.
   */
  public static final String DEFAULT_PROJECT_KEY = "default";

  /**
    * Return true if the given name is not already in use by an existing project.
    * Names are compared ignoring case.
    * Processing does not continue past the point that the name is found.
    * A null name always returns false.
    * @exception ProjectManagerException Given when the projects table cannot be opened.
    * @param name The project name in question
    */
  public synchronized boolean isNewProjectName(String name)
    throws ProjectManagerException
  {
    // The values scanned include the "default" entry. Its value is an id, so a name equal to the
    // default project's id counts as taken.
    if (name != null)
      for (Iterator names = getProjectByIdMap().values().iterator(); names.hasNext(); )
      { if (name.equalsIgnoreCase(names.next().toString()))
          return false;
      }
    else
      return false;
    // Reached when nothing matched, including when there are no projects.
    return true;
  }
  /**
    * Set or replace the value of the WebLight-specific extension property.
    * @return The previous value or null.
    * @param name The unprefixed property name.
    * @param value The desired value.
    */
  public static String setExtensionProperty(
    Properties props, String name, String value)
  {
    // The previous value is converted with toString because a Properties object may hold
    // non-String values.
    Object returns = props.put(EXTENTION_PROPERTY_PREFIX+name, value);
    if (returns != null)
      return returns.toString();
    return null;
  }
  /**
    * Get the value of the WebLight-specific extension property.
    * @return The current value or null.
    * @param name The unprefixed property name.
    */
  public static String
    getExtensionProperty(Properties props, String name)
  { return props.getProperty(EXTENTION_PROPERTY_PREFIX+name); }
  /**
    * Remove WebLight-specific extension property.
    * @return The previous value or null.
    * @param name The unprefixed property name.
    * @param value Unused.
    */
  public static String removeExtensionProperty(
    Properties props, String name, String value)
  {
    // The value argument is ignored. Only the prefixed name is removed.
    Object returns = props.remove(EXTENTION_PROPERTY_PREFIX+name);
    if (returns != null)
      return returns.toString();
    return null;
  }

 /**
    * Get the list of properties that should not be saved when the project properties are saved.
    * The individual elements are separated by whitespace.
    */
  public static Set //String
    getDontSaveSet(Properties props)
  { Set returns = new HashSet();
    // A missing or whitespace-only value gives an empty set. Any whitespace (space, tab, newline)
    // separates names, and repeated names collapse into one.
    String prop = props.getProperty(DONT_SAVE_PROJECT_PROPERTY);
    if (prop != null)
    { StringTokenizer propToks = new StringTokenizer(prop);
      for (; propToks.hasMoreTokens(); )
      {
        returns.add(propToks.nextToken());
      }
    }
    return returns;
  }

 /**
    * Update the list of properties that should not be saved when the project properties are saved.
    * The individual elements are separated by single spaces.
    */
  protected static void
    updateDontSaveSet(Properties props, Set dontSaveNames)
  { StringBuffer value = new StringBuffer();
    // Names are joined in hash-set order, so the order may change between writes. An empty set
    // writes a property that getDontSaveSet reads back as an empty set.
    for (Iterator iterateNames = dontSaveNames.iterator(); iterateNames.hasNext(); )
    { if (value.length() > 0)
        value.append(" ");
      value.append(iterateNames.next()); }
    props.put(DONT_SAVE_PROJECT_PROPERTY, value.toString());
  }

/**
    * Remove from the given properties object every property named in its don't-save list.
    */
  protected void removeDontSaveProperties(Properties props)
  {
    // The don't-save list itself is kept unless it names itself, so it survives in the saved file.
    for (Iterator iterateNames = getDontSaveSet(props).iterator(); iterateNames.hasNext(); )
      props.remove(iterateNames.next());
  }
   /**
    * Add the name of the property that should not be saved when the project properties are saved.
    */
  public static void dontSave(Properties props, String propertyName)
  { Set dss = getDontSaveSet(props);
    // Adding a name that is already listed leaves the list unchanged, but the property is
    // rewritten.
    dss.add(propertyName);
    updateDontSaveSet(props, dss); }

  /**
    * Remove the name of the property that should not be saved when the project properties are saved.
    */
  public static void doSave(Properties props, String propertyName)
  { Set dss = getDontSaveSet(props);
    // Removing a name that is not listed still writes the property, creating it if it was absent.
    dss.remove(propertyName);
    updateDontSaveSet(props, dss); }
 /**
    * Create a new, uniquely named project properties file in the data directory.
    * @exception java.io.IOException Thrown if the project properties file could not be created.
    */
  protected PropertiesFile
    createProjectPropertyFile()
      throws IOException
  {
    // createTempFile requires a prefix of at least three characters; "wlp" is exactly three. The
    // file is created on disk with a unique name such as wlp123.properties, and the part between
    // prefix and suffix becomes the project id.
    File file = File.createTempFile(PROJECT_PROPERTIES_FILE_PREFIX, PROJECT_PROPERTIES_FILE_SUFFIX, new File(dataDir));
    PropertiesFile returns = new PropertiesFile(file);
    return returns;
  }
  /**
    * Open the project properties file for the given id.
    * @exception java.io.IOException Thrown if the project properties file could not be opened.
    */
  protected PropertiesFile
    openProjectPropertyFile(String id)
      throws IOException
  {
    File file = getFileById(id);
    PropertiesFile returns = new PropertiesFile(file);
    return returns;
  }
  /**
    * Get the (full) file name that contains the given project's properties.
    */
  protected File getFileById(String id)
  {
    // This is the inverse of getProjectId. For example, id 123 gives dataDir/wlp123.properties.
    return new File(new File(dataDir), PROJECT_PROPERTIES_FILE_PREFIX+id + PROJECT_PROPERTIES_FILE_SUFFIX);
  }
  /**
    * Get a key for the projects table for the given project.
    * The key is taken from the name of the file containing the project properties.
    */
  protected String getProjectId(PropertiesFile propFile)
  { File file = propFile.getFile();
    // A properties file with no backing file has no id.
    if (file == null)
      return null;
    try
    { String name = file.getName();
      // For example, "wlp123.properties" gives "123". A name shorter than prefix plus suffix
      // throws, which is reported as a null id.
      name = name.substring(
        PROJECT_PROPERTIES_FILE_PREFIX.length(),
        name.length() - PROJECT_PROPERTIES_FILE_SUFFIX.length());
      return name;
    }
    catch (IndexOutOfBoundsException ioobe)
    { return null; }
  }

  /**
    * Get the key in the projects table for the project with the given name.
    * @return The project id, or null if no project has that name.
    * @exception ProjectManagerException
    */
  public String findProjectId(String name) throws ProjectManagerException
  {
    // The match is exact and case-sensitive, unlike isNewProjectName. The first match ends the
    // loop. A null name never matches, so the result is null.
    String projectId = null;
    for (Iterator iterateProjects = getProjectsById().entrySet().iterator();
      projectId == null && iterateProjects.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)iterateProjects.next();
      if (entry.getValue().equals(name))
        projectId = (String)entry.getKey();
    }
    return projectId;
  }
 /**
    * @exception ProjectManagerException
    */
  public synchronized boolean deleteProject(String name)
    throws ProjectManagerException
  {
    String id = findProjectId(name);
    if (id != null)
    {
      File file = getFileById(id);
      // The entry is removed from the projects list before the file is deleted.
      PropertiesFile projects = getProjectsById();
      projects.remove(id);
      // The list is saved before the file is deleted. If the delete then fails, the project is
      // already gone from the list and the exception names the leftover file.
      try { projects.save(); }
      catch(IOException ioe) { throw new ProjectManagerException(
        ioe, "The projects list could not be saved"); }
      // A delete that returns false while the file no longer exists still counts as success.
      if (file.delete())
        return true;
      else if (file.exists())
        throw new ProjectManagerException("The project file \""+file+
          "\" could not be deleted.");
      else return true;
    }
    else
      return false;
  }
 /**
    * @exception ProjectManagerException
    */
  public synchronized void
    renameProject(String oldName, String newName)
      throws ProjectManagerException, DuplicateProjectException
  {
    // The new name is checked first. A taken name throws DuplicateProjectException even when
    // oldName does not exist, and a change of case only (e.g. "abc" to "ABC") is rejected as a
    // duplicate.
    if (isNewProjectName(newName))
    { String id = findProjectId(oldName);
      if (id != null)
      { //1. Remove existing entry from projects table
        PropertiesFile projects = getProjectsById();
        // The id is kept, so the project's file and internal database name do not change.
        projects.remove(id);
        //2. Put new entry into projects table
        projects.put(id, newName);
        //3. Update the default project key to the new name
        if (isDefaultProjectName(oldName))
          setDefaultProjectName(newName);
        else
        { //3. Save the projects list
          try { projects.save(); }
          catch(IOException ioe) { throw new ProjectManagerException(
            ioe, "The projects list could not be saved"); }
        }
      }
      else throw new ProjectManagerException("The project named \""+
        oldName+"\" is not available.");
    }
    else
      throw new DuplicateProjectException(newName);
  }
  /**
    * Obtain the properties file of the project with the given name.
    * The properties object can be modified but must be saved
    * for those changes to take effect.
    * @param name The name of the project whose properties are sought.
    * @return The project's properties file, or null if no project has that name.
    * @exception ProjectManagerException
    */
  protected synchronized PropertiesFile findProjectPropertiesFile(String name)
    throws ProjectManagerException
  {
    String id = findProjectId(name);
    {
      if (id != null)
      { try
        { return openProjectPropertyFile(id); }
        catch (IOException ioe)
        { throw new ProjectManagerException(ioe,
            "The project named \""+name+
            "\" cannot be opened at this time. There appears to be a problem with the file \""+
            getFileById(id)+"\".");
        }
      }
    }
    // An unknown name gives null rather than an exception.
    return null;
  }
  /**
    * Obtain a new properties object containing a copy of the given project's properties.
    * The returned properties object can be modified and saved back
    * with updateProject if desired.
    * @param name The name of the project whose properties are sought.
    * @exception ProjectManagerException
    */
  public Properties getProjectProperties(String name)
    throws ProjectManagerException
  {
    PropertiesFile pf = findProjectPropertiesFile(name);
    if (pf != null)
    { // A plain copy, so that changes to it do not affect the project file.
      Properties returns = new Properties();
      returns.putAll(pf);
      return returns;
    }
    else
      return null;
  }

 /**
    * Remove all WebLight-specific entries (i.e., those with the
    * EXTENTION_PROPERTY_PREFIX prefix) from the given Properties object.
    */
  public static void
    removeExtensionProperties(Properties props)
  {
    // Entries must be removed through the iterator. Calling props.remove during the walk would
    // throw ConcurrentModificationException. Non-String keys are left in place.
    for (Iterator keys = props.keySet().iterator(); keys.hasNext(); )
    { Object key = keys.next();
      if (key instanceof String)
      {
        if (((String)key).startsWith(EXTENTION_PROPERTY_PREFIX))
          keys.remove();
        //else Ignore it.
      }
      //else Ignore it.
    }
  }
  /**
    * Open a WebLight project.
    * The project must already exist.
    * If the project cannot be opened on the given connection then an exception is
    * thrown.
    * @param name The name of the project to be opened.
    * @param connection The database connection to be used by the project.
    */
  public Nortedor openProject(String name, Connection connection)
    throws ProjectManagerException
  { try
    {
      // The name is used only in error messages. Any project's data is opened from the connection
      // alone.
      SqlNortedor returns = createNortedor(connection);
      return returns;
    }
    catch (SQLException sqle)
    { throw new ProjectManagerException(sqle,
        "The project named \""+name+
        "\" cannot be opened at this time. There appears to be a problem with the \""+getURL(connection)+"\" database");
    }
    catch (StorageException se)
    { throw new ProjectManagerException(se,
        "The project named \""+name+
        "\" cannot be opened. The \""+getURL(connection)+
        "\" database does not contain the expected structure.");
    }
  }
  /**
   * Returns "unknown" when the connection is null or its metadata cannot be read.
   */
  protected String getURL(Connection connection)
  { String url = "unknown";
    if (connection != null)
      try
      { url = connection.getMetaData().getURL(); }
      catch (Exception ex)
      {
        // Failing to get the URL must not stop the error reporting.
      }
    return url;
  }
  /**
    * Open a WebLight project.
    * The project must already exist. If the project record exists but cannot be opened then an exception is thrown.
    * @param name The name of the project to be opened.
    */
  public Nortedor openProject(String name)
    throws ProjectManagerException
  {
    PropertiesFile projectFile = findProjectPropertiesFile(name);
    if (projectFile != null)
    {
      // Create a copy of the properties holding only those properties
      //  that should be used to establish the project's database connection.
      //  Changes to the copy do not affect the project file.
      Properties connectionProperties = new Properties();
      // A copy is used, so the removals below do not touch the project file.
      connectionProperties.putAll(projectFile);
      String url = connectionProperties.getProperty(JDBC_URL_PROPERTY_NAME);
      if (url != null)
      {
        // The JDBC URL is passed separately, not as a connection property.
        connectionProperties.remove(JDBC_URL_PROPERTY_NAME);
      }
      else
        throw new ProjectManagerException("The project named \""+name+"\" is not compatible with this version of WebLight and should be deleted.");
      // The driver may be null; it is passed on to ConnectionFactory as it stands.
      String driver = connectionProperties.getProperty(DRIVER_PROPERTY_NAME);
      // WebLight-specific properties such as the driver class are removed
      //  before connecting.
      if (driver != null)
        connectionProperties.remove(DRIVER_PROPERTY_NAME);
      // This also strips the don't-save list, since its name carries the extension prefix.
      removeExtensionProperties(connectionProperties);
      // A null driver never matches, so ifexists is added only for internal projects.
      if (INTERNAL_DRIVER.equals(driver))
      {
        // Open only an existing HSQLDB database; do not create a new one.
        connectionProperties.setProperty("ifexists", "true");
      }
      try
      {
        // An SQLException here is reported with the URL from the file. Failures inside
        // openProject(name, connection) arrive already wrapped.
        Connection connection = ConnectionFactory.getInstance().createConnection(url, driver, connectionProperties);
        return openProject(name, connection);
      }
      catch (SQLException sqle)
      { throw new ProjectManagerException(sqle,
        "The project named \""+name+
        "\" cannot be opened at this time. There appears to be a problem with the \""+
        url+"\" database");
      }
    }
    else
      throw new ProjectManagerException("The project named \""+name+"\" is not available.");
  }
/**
    * Overwrite (synchronize) the project properties from the given properties object, unless the target object identified by "name" has been removed from this projects manager.
    * @param name The name of the project whose properties are being updated.
    * @param properties The new set of properties for the given project.
    * @exception ProjectManagerException
    */
  public synchronized void
    updateProject(String name, Properties properties)
      throws ProjectManagerException
  {
    // The whole content is replaced, so keys missing from properties are dropped. The don't-save
    // names are taken from the incoming properties.
    PropertiesFile pf = findProjectPropertiesFile(name);
    if (pf != null)
    { pf.clear();
      pf.putAll(properties);
      removeDontSaveProperties(pf);
      try { pf.save(); }
      catch(IOException ioe)
      { throw new ProjectManagerException(ioe,
          "The project named \""+name+
          "\" cannot be updated at this time."); }
    }
    else
      throw new ProjectManagerException("The project named \""+name+"\" is not available.");
  }

  /**
    * Create a new WebLight project.
    * This involves opening a properties file and possibly creating the database tables.
    * @param name The name of the new project to be created.
    * @param url The JDBC URL for connecting to the database the project is to use. This value is required for registering projects.
    * @param properties The JDBC connection properties.
    * @exception SystemException The project could not be created. More information can be found in the detail (cause) if it is available.
    */
  public synchronized Nortedor
    createJDBCProject(
      String name, String url, String driverName, Properties properties) throws SystemException, DuplicateProjectException
  { return createJDBCProject(name, url, driverName, properties, null); }

  /**
    * Create a new WebLight project.
    * This involves opening a properties file and possibly creating the database tables.
    * @param name The name of the new project to be created.
    * @param url The JDBC URL for connecting to the database the project is to use. This value is required for registering projects.
    * @param properties The JDBC connection properties.
    * @param connection An existing connection. If null is given, a connection is created from the url.
    * @exception SystemException The project could not be created. More information can be found in the detail (cause) if it is available.
    */
  public synchronized Nortedor
    createJDBCProject(
      String name, String url, String driverName, Properties properties, Connection connection)
        throws SystemException, DuplicateProjectException
  { if (isNewProjectName(name))
    {
      // A null URL raises an unchecked exception rather than the declared SystemException.
      if (url != null)
      {
        try
        { Properties cp = new Properties();
          // The connection gets a copy without extension properties. The full set, extensions
          // included, goes into the project file.
          cp.putAll(properties);
          removeExtensionProperties(cp);
          // A connection passed in is used as it stands, and cp is then not used.
          if (connection == null)
            connection = ConnectionFactory.getInstance().createConnection(
              url, driverName, cp);
          // The database structure is checked before any project file exists, so a failed
          // connection or schema check leaves no file behind.
          SqlNortedor returns = createNortedor(connection);
          PropertiesFile projectFile = createProjectPropertyFile();
          projectFile.putAll(properties);
          // Done after copying the properties so that these values take precedence.
          if (driverName != null)
            projectFile.put(DRIVER_PROPERTY_NAME, driverName);
          projectFile.put(JDBC_URL_PROPERTY_NAME, url);
          // This runs after the driver and URL are stored, so those two are removed as well if the
          // don't-save list names them.
          removeDontSaveProperties(projectFile);
          registerProject(name, projectFile);
          projectFile.save();
          return returns;
        }
        catch (IOException ioe)
        { logger.log(Level.SEVERE, "Cannot create "+name+" file", ioe);
          throw new ProjectManagerException(ioe, "Cannot create project file");
        }
        catch (SQLException se)
        { logger.log(Level.SEVERE, "Cannot create "+name+" database", se);
          // This also closes a connection that the caller passed in.
          if (connection != null)
            try { connection.close(); } catch (SQLException ignored) {} // Ignore the SQLException.
          // A caller-supplied connection is never null, so its failures always get the "could not
          // be initialized" message.
          throw new SystemException(se,
            (connection != null)? "The database could not be initialized."+
            " See <http://www.vendor.example/Products/weblight/Support/>":
            "Could not connect to database"); }
        catch (StorageException sse)
        { logger.log(Level.SEVERE, "Cannot create "+name+" structure", sse);
          throw new SystemException(sse,
            "A database problem occurred. One or more table(s)"+
            " may be missing or incorrectly specified."+
            " See <http://www.vendor.example/Products/weblight/Support/>"); }
      }
      else // No JDBC URL.
        throw new SystemException("JDBC URL must be given")
          .getRuntimeException();
    }
    else
      throw new DuplicateProjectException(name);
  }
  /**
    * Create a new WebLight project inside an hsqlDbs database.
    * This involves opening a properties file and possibly creating the database tables.
    * @param name The name of the new project to be created.
    * @exception SystemException The project could not be created. More information can be found in the detail (cause) if it is available.
    */
  public synchronized Nortedor
    createInternalProject(String name) throws SystemException, DuplicateProjectException
  {
    if (isNewProjectName(name))
    {
      // Tells the SQLException handler whether the failure came before or after connecting.
      boolean isConnected = false;
        try
        { Class.forName("org.hsqldb.jdbcDriver");
          PropertiesFile projectFile = createProjectPropertyFile();
          projectFile.putAll(internalProperties);
          projectFile.put(DRIVER_PROPERTY_NAME, INTERNAL_DRIVER);
          // This must follow file creation, because the URL is derived from the file name. For
          // example, wlp123.properties gives jdbc:hsqldb:<dataDir>/123.
          String url = getInternalURL(projectFile);
          projectFile.put(JDBC_URL_PROPERTY_NAME, url);
          // No ifexists property is set here, so hsqldb creates the database. openProject adds
          // ifexists=true so that reopening never creates a new one.
          Connection connection = DriverManager.getConnection(url, internalProperties);
          isConnected = true;
          SqlNortedor returns = createNortedor(connection);
          registerProject(name, projectFile);
          projectFile.save();
          return returns;
        }
        catch (ClassNotFoundException cnfe)
        { throw new SystemException(cnfe,
            "Internal project driver org.hsqldb.jdbcDriver not available").getRuntimeException();
        }
        catch (IOException ioe)
        { throw new SystemException(ioe, "Cannot create project file"); }
        catch (SQLException se)
        { throw new SystemException(se,
            isConnected? "The database could not be initialized."+
            " See <http://www.vendor.example/Products/weblight/Support/>":
            "Could not connect to database"); }
        catch (StorageException sse)
        { throw new SystemException(sse,
            "A database problem occurred. One or more table(s)"+
            " may be missing or incorrectly specified."+
            " See <http://www.vendor.example/Products/weblight/Support/>"); }
    }
    else
      throw new DuplicateProjectException(name);
  }
  /**
   * Also compared by openProject to decide whether to add ifexists.
   */
  private static final String INTERNAL_DRIVER = "org.hsqldb.jdbcDriver";
  protected void registerProject(String name, PropertiesFile projectProps)
    throws SystemException
  { try
    { PropertiesFile projects = getProjectsById();
      // The id comes from the project file name, and the user's name becomes the value. The list
      // is saved before the project file itself.
      projects.put(getProjectId(projectProps), name);
      projects.save();
    }
    catch (IOException ioe)
    { throw new SystemException(ioe, "Cannot register project"); }
  }

  /**
    * Set the name of the default project, used as the default selection in contexts where no specific project is selected.
    * @param name The new default project.
    * A non-null name must exist in the projects table.
    * Specify null or a zero-length name to reset the default.
    * @exception ProjectManagerException The requested default does not exist.
    */
  public void setDefaultProjectName(String name)
    throws ProjectManagerException
  { PropertiesFile pf = getProjectsById();
    // Reset changes only the cached table. It reaches disk with the next save of the projects
    // list.
    if (name == null || name.length() == 0)
      pf.remove(DEFAULT_PROJECT_KEY);
    else
    { String id = findProjectId(name);
      if (id != null)
      {
        // Nothing is written when the project is already the default.
        if (!id.equals(pf.get(DEFAULT_PROJECT_KEY)))
        { try
          { pf.put(DEFAULT_PROJECT_KEY, id);
            pf.save(); }
          catch(IOException ioe)
          { throw new ProjectManagerException(ioe, "WebLight projects are not available."); }
        }
        //else Do nothing.
      }
      else
        throw new ProjectManagerException("Unknown project \""+name+"\"");
    }
  }
  /**
    * Get the name of the default project, used as the default selection in contexts where no specific project is selected.
    * @return The current default project name. This is null if no project name exists.
    * @exception ProjectManagerException
    */
  public String getDefaultProjectName()
    throws ProjectManagerException
  {
    PropertiesFile pf = getProjectsById();
    // The stored value is an id and is resolved to a name by a second lookup. An id no longer in
    // the table gives null.
    String id = pf.getProperty(DEFAULT_PROJECT_KEY);
    if (id != null)
      return pf.getProperty(id);
    else
      return null;
  }

  /**
    * Create an Nortedor object on the given connection, with auto-commit turned on.
    *@exception StorageException Thrown if the database does not contain the
    *   expected table(s) or columns.
    */
  protected SqlNortedor createNortedor(Connection connection)
    throws SQLException, StorageException
  { connection.setAutoCommit(true);
    // Auto-commit is turned on before the Nortedor is built on the connection.
    return new SqlNortedor(connection, false); }
}
