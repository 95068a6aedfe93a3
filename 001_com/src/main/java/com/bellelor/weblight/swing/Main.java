/*
 * Starts the WebLight desktop application and serves as its splash frame. Loading the class runs
 * setSystemProperties in a static block, which resolves the data directory and writes logging,
 * license, file chooser and DNS properties. Any exception there is kept for main to report. main
 * then sets the look and feel and URL handlers, shows this frame as a splash, and runs
 * InitializationRunnable on the event thread with invokeAndWait. That runnable decides between the
 * returning-user path and the setup wizard, opens a project into the shared webLight instance and
 * shows the window manager's windows, after which main disposes the splash. License and setup
 * state live in system properties whose names include the product version.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.net.DefaultURLStreamHandlerFactory;
import com.bellelor.swing.ActionComponentFactory;
import com.bellelor.swing.LayoutGuide;
import com.bellelor.swing.WindowManager;
import com.bellelor.swing.filechooser.FileChooser;
import com.bellelor.swing.filechooser.OsxFileChooser;
import com.bellelor.swing.osx.OSXSupport;
import com.bellelor.util.SystemProperties;
import com.bellelor.weblight.LicenseText;
import com.bellelor.weblight.ProjectManager;
import com.bellelor.weblight.ProjectManagerException;
import com.bellelor.weblight.swing.diagnostics.DiagnosticsWindowAction;
import com.bellelor.weblight.swing.explorer.ExplorerWindowAction;
import com.bellelor.weblight.swing.preferences.PreferencesAction;
import com.bellelor.weblight.swing.preferences.WebLightPreferences;
import com.bellelor.weblight.swing.project.OpenProjectAction;
import com.bellelor.weblight.swing.project.OpenProjectDialog;
import com.bellelor.weblight.swing.setup.SetupWizard;
import com.bellelor.weblight.swing.xmlsitemap.XmlSitemapWindowAction;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.swing.URLChangeEvent;
import com.nortedor.nortedor.swing.URLChangeListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class Main extends JFrame {

    // check for initialization exceptions to show to user
    private static Exception initializerException = null;

    /**
     * Starts as a plain SimpleLog so that log calls made inside setSystemProperties, before the
     * static block below finishes, have a logger; this must be declared above that block so it is
     * already assigned when the block runs.
     */
    private static Log LOG = new SimpleLog(Main.class.getName());

    /**
     * When this property is set, its value is used as the data directory as given; when it is
     * absent, getDefaultDataDirectory fills it in with the canonical default path.
     */
    public static final String SYSTEM_PROPERTY_NAME_DATA_DIRECTORY = "com.bellelor.weblight.DataDir";

    static {
        // Runs once when the class loads, before main. Only Exception is caught, so an Error here
        // still fails class initialization; a caught exception is kept in initializerException and
        // main reports it instead of starting.
        try {
            setSystemProperties();
            // Reached only if setSystemProperties succeeded, so the commons-logging implementation
            // property is already set when the factory log is created; otherwise LOG stays the
            // SimpleLog above.
            LOG = Factory.getJCLog(Main.class);
        } catch (Exception ioe) { // clearly you can't handle all exceptions here !
            ioe.printStackTrace();
            initializerException = ioe;
        }
    }

    /**
     * This initializer comes after the static block in the text, so it runs afterwards and resets
     * the value cached during setSystemProperties to null; the next getDataDirectory call resolves
     * it again, this time from the system property that call wrote.
     */
    private static File dataDirectory = null;

    /**
     * Creates new form Main
     */
    public Main() {
        // The instance fields webLight and metadataWindowFactory are initialized right after this
        // super call and before the rest of the body, so the next two lines can already use them.
        super("Starting WebLight");
        metadataWindowFactory.setWebLight(webLight);
        // Every URL change reported by webLight opens a metadata window for that URL through
        // MetadataWindowOpener.
        webLight.addURLChangeListener(new MetadataWindowOpener());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        try {
            // setUndecorated is looked up by name and must run before the frame is first shown;
            // any failure is only logged, and the splash then keeps its decorations.
            Method m = getClass().getMethod("setUndecorated", boolean.class);
            m.invoke(this, Boolean.TRUE);
        } catch (Throwable thrown) {
            // setUndecorated is called reflectively; the splash stays decorated if it fails
            LOG.warn("Splash window decorated", thrown);
        }
        // initComponents must come first because it creates windowManager, openProjectAction,
        // newProjectAction and preferencesAction, which both menu builders dereference.
        initComponents();
        initHelpMenu();
        initFileMenu();
    }

    /**
     * The null in the middle slot of the three-slot array stands for a separator; the About action
     * is also registered as the OS X About handler, so both routes share one instance and its
     * single-window state.
     */
    protected void initHelpMenu() {
        Action[] helpActions = new Action[3];
        helpActions[0] = new HelpContentsAction();
        helpActions[0].putValue(Action.MNEMONIC_KEY, new Integer('c'));

        helpActions[1] = null; // separator

        AboutAction aboutAction = new AboutAction();
        OSXSupport.setAboutHandler(aboutAction);
        helpActions[2] = aboutAction;
        helpActions[2].putValue(Action.MNEMONIC_KEY, new Integer('a'));
        windowManager.setMenu("Help", helpActions);
    }

    /**
     * Throws MissingResourceException if the Text bundle or its "credits" key is missing, which
     * happens while the splash is being built.
     */
    public String getCredits() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/bellelor/weblight/swing/resources/Text");
        return bundle.getString("credits");
    }

    /**
     * Builds the File menu in order License, New Project, Open Project, then Preferences.
     * Preferences goes into the menu only off OS X; on every platform it is also handed to
     * OSXSupport as the preferences handler, and the quit handler is registered here too.
     */
    protected void initFileMenu() {

        ArrayList<Action> fileActionsList = new ArrayList<Action>();

        Action fileAction = null;

        LicenseDialog.LicenseAction licenseAction = new LicenseDialog.LicenseAction();
        licenseAction.setWebLight(webLight);
        licenseAction.putValue(Action.MNEMONIC_KEY, new Integer('l'));
        fileActionsList.add(licenseAction);

        fileAction = newProjectAction;
        fileAction.putValue(Action.MNEMONIC_KEY, new Integer('n'));
        fileActionsList.add(fileAction);

        fileAction = openProjectAction;
        fileAction.putValue(Action.MNEMONIC_KEY, new Integer('o'));
        fileActionsList.add(fileAction);

        if (!OSXSupport.isOSX()) {
            fileActionsList.add(preferencesAction);
        }

        // The quit handler saves window layout through ExitNowActionListener before ending the
        // process.
        OSXSupport.setQuitHandler(new ExitNowActionListener());
        OSXSupport.setPreferencesHandler(preferencesAction);

        windowManager.setMenu("File", fileActionsList.toArray(new Action[fileActionsList.size()]));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // Creates and configures each main-window action, registers them with the shared window
        // manager, then builds the splash labels, credit text area and GroupLayout, and sizes and
        // centers the frame.
        checkURLsWebLightAction = new WebLightWindowAction();
        checkURLsWebLightAction.setWebLight(webLight);
        checkURLsWebLightAction.putValue(Action.MNEMONIC_KEY, new Integer('c'));
        checkURLsWebLightAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_1));

        explorerWebLightAction = new ExplorerWindowAction();
        explorerWebLightAction.setWebLight(webLight);
        diagnosticsWindowAction = new DiagnosticsWindowAction();
        helpContentsAction = new HelpContentsAction();

        openProjectAction = new OpenProjectAction();
        openProjectAction.setWebLight(webLight);
        openProjectAction.putValue(Action.MNEMONIC_KEY, new Integer('o'));
        openProjectAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_O));

        // Same class as openProjectAction, told apart only by the "New" action command, its own
        // name, descriptions, mnemonic and accelerator.
        newProjectAction = new OpenProjectAction();
        newProjectAction.setWebLight(webLight);
        newProjectAction.putValue(Action.MNEMONIC_KEY, new Integer('n'));
        newProjectAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_N));
        newProjectAction.putValue(Action.ACTION_COMMAND_KEY, "New");
        newProjectAction.putValue(Action.NAME, "New Project...");
        newProjectAction.putValue(Action.SHORT_DESCRIPTION, "Create a New WebLight Project");
        newProjectAction.putValue(Action.LONG_DESCRIPTION, "Create a New WebLight Project");

        preferencesAction = new PreferencesAction();

        sitemapWebLightAction = new XmlSitemapWindowAction();
        sitemapWebLightAction.setWebLight(webLight);

        // The shared default window manager is fetched here, after the actions exist and before
        // they are registered and the menus are built.
        windowManager = WindowManager.getDefault();

        webLightLabel = new JLabel();
        JLabel checkLabel = new JLabel();
        JLabel debugLabel = new JLabel();
        JLabel exploreLabel = new JLabel();
        jTextArea1 = new JTextArea();
        copyrightLabel = new JLabel();
        jLabel3 = new JLabel();
        productVersionLabel = new JLabel();
        webLightIcon = new JLabel();
        jLabel1 = new JLabel();

        checkURLsWebLightAction.setComponentName("com.bellelor.weblight.swing.CheckURLsPanel");
        checkURLsWebLightAction.setEnabled(true);
        checkURLsWebLightAction.setHelpID("check");
        checkURLsWebLightAction.setLongDescription("Open Check URL(s) Window");
        checkURLsWebLightAction.setName("Check");
        checkURLsWebLightAction.setShortDescription("Open Check URL(s) Window");
        checkURLsWebLightAction.setSmallIcon(IconFactory.getResourceIcon("resources/Check.gif"));

        explorerWebLightAction.setComponentName("com.bellelor.weblight.swing.ExplorerPanel");
        explorerWebLightAction.setEnabled(true);
        explorerWebLightAction.setHelpID("explore");
        explorerWebLightAction.setLongDescription("Open Explore Window");
        explorerWebLightAction.setName("Explore");
        explorerWebLightAction.setShortDescription("Open Explore Window");
        explorerWebLightAction.setSmallIcon(IconFactory.getResourceIcon("resources/Explore.gif"));
        explorerWebLightAction.putValue(Action.MNEMONIC_KEY, new Integer('e'));
        explorerWebLightAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_3));

        diagnosticsWindowAction.setWebLight(webLight);

        sitemapWebLightAction.setHelpID("sitemap");
        sitemapWebLightAction.putValue(Action.MNEMONIC_KEY, new Integer('S'));
        sitemapWebLightAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_4));

        windowManager.setApplicationName("WebLight");

        // All four actions become main-window actions here; only check, explorer and sitemap get
        // menu accelerators (1, 3 and 4) above.
        windowManager.addMainWindowAction(checkURLsWebLightAction);
        windowManager.addMainWindowAction(diagnosticsWindowAction);
        windowManager.addMainWindowAction(explorerWebLightAction);
        windowManager.addMainWindowAction(sitemapWebLightAction);

        setTitle("Welcome - WebLight");
        setBackground(new Color(163, 161, 168));

        // The "brandForeground" color from Main's resource map is used as the foreground of the
        // frame and of most of the splash text.
        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(Main.class);
        setForeground(resourceMap.getColor("brandForeground"));

        setIconImage(IconFactory.getDefaultFrameIconImage());
        // Closing the splash by the user ends the whole process through exitForm, whatever
        // DISPOSE_ON_CLOSE would otherwise do.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(final java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        webLightLabel.setFont(new java.awt.Font("SansSerif", 0, 36));
        webLightLabel.setForeground(resourceMap.getColor("brandForeground"));
        ResourceBundle bundle = ResourceBundle.getBundle("com/bellelor/weblight/swing/resources/Text");
        webLightLabel.setText(bundle.getString("productName"));

        checkLabel.setFont(new java.awt.Font("SansSerif", 0, 14));
        checkLabel.setForeground(resourceMap.getColor("brandForeground"));
        checkLabel.setIcon(checkURLsWebLightAction.getSmallIcon());
        checkLabel.setText("Analyze entire websites");

        debugLabel.setFont(new java.awt.Font("SansSerif", 0, 14));
        debugLabel.setForeground(resourceMap.getColor("brandForeground"));
        debugLabel.setIcon(IconFactory.getResourceIcon("resources/FindBug.gif"));
        debugLabel.setText("Locate, categorize and filter css, markup and link problems.");

        exploreLabel.setFont(new java.awt.Font("SansSerif", 0, 14));
        exploreLabel.setForeground(resourceMap.getColor("brandForeground"));
        exploreLabel.setIcon(explorerWebLightAction.getSmallIcon());
        exploreLabel.setText("Explore site resources and links.");

        jTextArea1.setBackground(new Color(204, 204, 204));
        jTextArea1.setColumns(32);
        jTextArea1.setEditable(false);
        jTextArea1.setFont(new java.awt.Font("Dialog", 0, 12));
        jTextArea1.setForeground(resourceMap.getColor("brandForeground"));
        jTextArea1.setRows(12);
        jTextArea1.setToolTipText("Please Wait");
        jTextArea1.setBorder(BorderFactory.createEmptyBorder(0, 26, 0, 0));
        jTextArea1.setMargin(new Insets(0, 8, 0, 8));
        jTextArea1.setOpaque(false);

        // The text area starts with the credits; showLicenseText later appends the license text
        // beneath them.
        addText(getCredits());

        copyrightLabel.setFont(new java.awt.Font("SansSerif", 0, 12));
        copyrightLabel.setForeground(resourceMap.getColor("brandForeground"));
        copyrightLabel.setText(MessageFormat.format(ResourceBundle.getBundle("com/bellelor/weblight/swing/resources/Text").getString("webLightCopyright"), new Object[]{}));

        jLabel3.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel3.setForeground(resourceMap.getColor("brandForeground"));
        jLabel3.setIcon(IconFactory.getResourceIcon("bellelor-i-11"));
        jLabel3.setText("Example Software L.L.C.");
        jLabel3.setIconTextGap(0);

        productVersionLabel.setFont(new java.awt.Font("SansSerif", 0, 12));
        productVersionLabel.setForeground(resourceMap.getColor("brandForeground"));
        productVersionLabel.setText("v"+Metadata.getVersion());

        webLightIcon.setFont(new java.awt.Font("SansSerif", 1, 24));
        webLightIcon.setForeground(new Color(237, 237, 150));
        // getResource returns null when this image is absent from the classpath, and the ImageIcon
        // constructor would then fail with a NullPointerException during construction.
        webLightIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bellelor/weblight/swing/resources/weblightSplash.png")));

        jLabel1.setFont(new java.awt.Font("SansSerif", 0, 14));
        jLabel1.setForeground(resourceMap.getColor("brandForeground"));
        jLabel1.setIcon(sitemapWebLightAction.getSmallIcon());
        jLabel1.setText("Generate sitemaps");

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(layout.createSequentialGroup()
                                                .add(jTextArea1, GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
                                                .addContainerGap())
                                        .add(layout.createSequentialGroup()
                                                .add(copyrightLabel)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(jLabel3)
                                                .addContainerGap())
                                        .add(layout.createSequentialGroup()
                                                .add(webLightLabel)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(productVersionLabel, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE))
                                        .add(checkLabel)
                                        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                                .add(exploreLabel)
                                                .addPreferredGap(LayoutStyle.RELATED, 199, Short.MAX_VALUE)
                                                .add(webLightIcon))
                                        .add(layout.createSequentialGroup()
                                                .add(debugLabel)
                                                .addContainerGap(113, Short.MAX_VALUE))
                                        .add(layout.createSequentialGroup()
                                                .add(jLabel1)
                                                .addContainerGap(394, Short.MAX_VALUE)))));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(layout.createSequentialGroup()
                                                .addContainerGap()
                                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(webLightLabel)
                                                        .add(productVersionLabel, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(checkLabel)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(exploreLabel)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(debugLabel))
                                        .add(webLightIcon))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabel1)
                                .add(18, 18, 18)
                                .add(jTextArea1, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED, 13, Short.MAX_VALUE)
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(copyrightLabel)
                                        .add(jLabel3))
                                .addContainerGap()));

        // Centers the fixed 541x421 frame with integer division; on a 1920x1080 screen x =
        // (1920-541)/2 = 689 and y = (1080-421)/2 = 329.
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 541) / 2, (screenSize.height - 421) / 2, 541, 421);
    }

    /**
     * add text at end with line breaks
     *
     * @param text The text to add
     */
    public void addText(String text) {
        // Puts a blank line between blocks only when text is already present: "A" plus "B" gives
        // "A\n\nB", while an empty area just becomes "B".
        String old = jTextArea1.getText();
        if (old != null && old.length() > 0) {
            jTextArea1.setText(old + "\n\n" + text);
        } else {
            jTextArea1.setText(text);
        }
    }

    protected void showLicenseText() {
        addText(LicenseText.getLicenseText());
        // Paints synchronously because this runs inside the initialization runnable on the event
        // thread, where an ordinary repaint would wait until run returns.
        jTextArea1.paintImmediately(jTextArea1.getBounds());
    }

    public void paintImmediately() {
        // Paints the content pane at once so the splash is drawn before main blocks on the lengthy
        // initialization.
        JComponent mainPanel = (JComponent) getContentPane();
        mainPanel.paintImmediately(mainPanel.getBounds());
    }

    /**
     * Ends the JVM with status 0 directly; unlike ExitNowActionListener it saves no layout.
     */
    private void exitForm(java.awt.event.WindowEvent evt) {
        // shutdown here
        System.exit(0);
    }

    /**
     * Resolves the directory once and caches it, but only on success: if getDefaultDataDirectory
     * throws, the field stays null and the next call tries again. No synchronization guards the
     * cache.
     */
    public static File getDataDirectory() throws IOException {
        if (dataDirectory == null) {
            dataDirectory = getDefaultDataDirectory();
        }
        return dataDirectory;
    }

    /**
     * Uses the data-directory property verbatim when set. Otherwise it uses user.home/.weblight,
     * e.g. /home/u/.weblight, and writes the canonical path back to the property so later readers
     * see the same location.
     */
    protected static File getDefaultDataDirectory() throws IOException {
        String property = System.getProperty(SYSTEM_PROPERTY_NAME_DATA_DIRECTORY);
        boolean propertyWasSet = false;

        final File returns;
        if (property != null) {
            returns = new File(property);
        } else {
            returns = new File(System.getProperty("user.home"), ".weblight");
            property = returns.getCanonicalPath();
            System.setProperty(SYSTEM_PROPERTY_NAME_DATA_DIRECTORY, property);
            propertyWasSet = true;
        }

        // A directory that is missing and cannot be created ends in an IOException, which travels
        // through setSystemProperties to the static block and becomes initializerException.
        if (!returns.exists()) {
            if (!returns.mkdirs()) {
                LOG.error("Cannot create directory " + returns);
                throw new IOException("Cannot create directory " + returns);
            }
            LOG.debug("Created directory " + returns);
            // Only a default path has its property rewritten, now from the canonical path of the
            // directory that exists.
            if (propertyWasSet) {
                property = returns.getCanonicalPath();
                System.setProperty(SYSTEM_PROPERTY_NAME_DATA_DIRECTORY, property);
            }
        }
        LOG.debug(SYSTEM_PROPERTY_NAME_DATA_DIRECTORY + "=" + property
                + " DefaultDataDirectory=" + returns);
        return returns;
    }

    /**
     * The commons-logging Log property is set first so that loggers created afterwards, including
     * the factory log in the static block, use SimpleLog. The httpclient simplelog level property
     * at the end must likewise be in place before those loggers are created.
     */
    public static void setSystemProperties() throws IOException {
        // the first thing to do is send log messages to SimpleLog
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        // The data directory must already be resolved here, which may create it, because
        // system.properties is kept inside it.
        File propertiesFile = new File(getDataDirectory(), "system.properties");
        SystemProperties.setFile(propertiesFile);
        SystemProperties.getSystemPropertiesFile();
        // set license property if necessary
        if (System.getProperty("com.bellelor.WebLight.license") == null) {
            // Only fills in the license file location when none was supplied, so a value passed on
            // the command line takes precedence.
            System.setProperty("com.bellelor.WebLight.license",
                    new File(getDataDirectory(), "weblight.ilf").getCanonicalPath());
        }

        // install os dependent file chooser
        if (OSXSupport.isOSX()) {
            // On OS X the FileChooser implementation property names OsxFileChooser.
            System.setProperty(FileChooser.IMPLEMENTATION_PROPERTY_NAME, OsxFileChooser.class.getName());
        }

        // throttle the dns cache a bit
        System.setProperty("networkaddress.cache.ttl", "180");
        // With the line before, sets both the positive and the negative DNS cache TTL properties
        // to 180 seconds.
        System.setProperty("networkaddress.cache.negative.ttl", "180");

        //throttle httpclient default log
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "warn");
    }

    public static void main(final String args[]) throws InterruptedException {

        // A failure stored by the static initializer is shown to the user and the process exits
        // with status 0 before any other setup.
        if (initializerException != null) {
            // tell the user why startup failed
            Notifier.notifyError(null, "Alert - WebLight",
                    "WebLight could not start.", initializerException);
            System.exit(0);
        }

        // Runs before the first component is created so the splash and later windows use the
        // chosen look and feel.
        setLookAndFeel();
        // Installs the URL stream handler factory, then replaces the mailto handler in it with the
        // application's own.
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();

        // replace mailto handler
        DefaultURLStreamHandlerFactory.registerHandler("mailto", new com.bellelor.net.mailto.Handler());

        // The splash is created, shown and painted before the long initialization so the user sees
        // it while that runs.
        Main frame = new Main();
        frame.setVisible(true);
        frame.paintImmediately();

        // now do lengthy initialize on event thread
        try {
            // Blocks the main thread until run finishes on the event thread, including time spent
            // in any modal dialog it opens; an exception escaping run arrives here wrapped and is
            // only printed.
            SwingUtilities.invokeAndWait(frame.getInitializationRunnable());
        } catch (Exception ie) {
            ie.printStackTrace();
        }

        // get rid of the splash screen
        frame.setVisible(false);
        // dispose fires windowClosed, not windowClosing, so the exitForm listener does not end the
        // process when the splash goes away.
        frame.dispose();
        frame = null;

    }
    
    public Runnable getInitializationRunnable() {
        return initializationRunnable;
    }

    /**
     * One runnable per frame; being an inner class it reaches this frame's windowManager and
     * webLight.
     */
    private InitializationRunnable initializationRunnable = new InitializationRunnable();

    public class InitializationRunnable implements Runnable {

        /**
         * Registers exit listeners, then takes either the returning-user path or the setup path,
         * makes sure a project is open, loads the window layout and shows the main windows;
         * several branches end the process with System.exit(0).
         */
        public void run() {
            try {
                // open current project if set and exists and is valid project
                ProjectManager pm = ProjectManager.getProjectManager();

                // Exit listeners are added before any path that can exit through the window
                // manager, so webLight's listener and SystemPropertiesSaver are in place for a
                // later shutdown.
                windowManager.addWindowManagerExitListener(webLight.getExitListener());
                windowManager.addWindowManagerExitListener(new SystemPropertiesSaver());

                WebLightPreferences.isFirstTime();
                WebLightPreferences.upgrade();

                // The returning-user path needs the current version's license acceptance and at
                // least one existing project; anything else goes to the setup wizard.
                if (isLicenseAccepted() && pm.getProjectNames().length != 0) {
                    // The setup-complete flag is written only when absent, so an existing value,
                    // even "false", is left unchanged.
                    String setupComplete = System.getProperty(SYSTEM_PROPERTY_NAME_SETUP_COMPLETE);
                    if (setupComplete == null) {
                        System.setProperty(SYSTEM_PROPERTY_NAME_SETUP_COMPLETE, "true");
                    }

                    // Short-circuit order matters: the reminder shows when the license is invalid
                    // and either no trial license loads or 12 hours have passed. isTimeToNag,
                    // which records the time, runs only after a trial loads; e.g. a trial last
                    // nagged 13 hours ago shows the dialog, one nagged 2 hours ago does not.
                    if (!Metadata.isLicenseValid() && (!loadTrialLicense() || isTimeToNag())) {

                        // The dialog is modal, so run waits here until the user closes it.
                        LicenseDialog dialog = new LicenseDialog(Main.this, true);
                        dialog.setTitle("WebLight Trial Reminder");
                        dialog.setWebLight(webLight);
                        dialog.pack();
                        dialog.setLocationRelativeTo(Main.this);
                        dialog.setVisible(true);
                    }
                    showLicenseText();

                } else {

                    // On the setup path a trial license is tried first; its result is not checked
                    // and the wizard opens either way.
                    if (!Metadata.isLicenseValid()) {
                        loadTrialLicense();
                    }

                    // The modal wizard blocks until dismissed; only its isFinished result and the
                    // license-accepted property are consulted afterwards.
                    SetupWizard setupWizard = new SetupWizard(Main.this, true);
                    setupWizard.setLocationRelativeTo(Main.this);
                    setupWizard.setWebLight(getWebLight());
                    setupWizard.setVisible(true);

                    LOG.debug("isFinished=" + setupWizard.isFinished());

                    // Unless the license was accepted and the wizard finished, the system
                    // properties file is saved, webLight is closed and the process exits; an
                    // IOException on save goes to handleException and the exit still happens.
                    if (isLicenseAccepted() && setupWizard.isFinished()) {
                        System.setProperty(SYSTEM_PROPERTY_NAME_SETUP_COMPLETE, "true");
                    } else {
                        try {
                            SystemProperties.getSystemPropertiesFile().save();
                            webLight.close();
                        } catch (IOException ioe) {
                            handleException(ioe);
                        }
                        System.exit(0);
                    }
                }

                // Project selection runs only when webLight has no Nortedor yet.
                if (webLight.getNortedor() == null) {

                    Nortedor nortedor = null;

                    // The default project is tried first; if opening it throws, the user is told
                    // and selection falls through to the dialog.
                    String projectName = pm.getDefaultProjectName();

                    if (projectName != null) {
                        try {
                            nortedor = pm.openProject(projectName);
                            webLight.setProjectName(projectName);
                        } catch (ProjectManagerException dpme) {
                            Notifier.notifyError(Main.this, "Alert - WebLight",
                                    "The project \"" + projectName + "\" cannot be opened at this time.",
                                    "You should delete the project if the project's data folder is no longer available.",
                                    dpme);
                        }
                    }

                    if (nortedor == null) {
                        // The modal open-project dialog is the last chance to choose a project;
                        // its name is stored in webLight before the result is checked.
                        OpenProjectDialog openProjectDialog = new OpenProjectDialog(Main.this, "Open Project - WebLight", true);
                        openProjectDialog.setProjectManager(pm);
                        openProjectDialog.setLocationRelativeTo(Main.this);
                        openProjectDialog.setVisible(true);
                        nortedor = openProjectDialog.getNortedor();
                        webLight.setProjectName(openProjectDialog.getNortedorProjectName());
                    }

                    // No project from either route, e.g. the dialog was cancelled, ends the
                    // application.
                    if (nortedor == null) {
                        System.exit(0);
                    }

                    setNortedor(nortedor);
                }

                // Saved window layout is applied before the windows are shown.
                webLight.loadLayoutProperties(windowManager);
                // The buy-license action is added for a trial, an invalid license or any nonzero
                // license limit; a valid full license with limit 0 does not get it.
                if (webLight.isTrial() || !Metadata.isLicenseValid() || (Metadata.getLicenseLimit() != 0)) {
                    windowManager.addMainWindowAction(webLight.getBuyLicenseAction());
                }
                windowManager.show();
                webLight.showProjectTip();

            } catch (RuntimeException re) {
                // Runtime failures anywhere in start-up go to the system exception handler, and a
                // ProjectManagerException not caught inside is reported through Notifier; in both
                // cases run then returns normally to main.
                handleException(re);
            } catch (ProjectManagerException pme) {
                Notifier.notifyError(Main.this, "Alert - WebLight", pme);
            }
        }

        private void addBuyLicenseMainAction() {
        }

        /**
         * Delegates to the SystemExceptionHandler singleton.
         */
        protected void handleException(Throwable exception) {
            SystemExceptionHandler.getInstance().handleThrowable(exception);
        }

        /**
         * Reads the last nag time from the WebLightPreferences package node and updates it only
         * when a nag is due.
         */
        private boolean isTimeToNag() {
            Preferences wlPrefs = Preferences.userNodeForPackage(WebLightPreferences.class);
            // With no stored value the default 0 makes the check below true.
            long last = wlPrefs.getLong("last", 0);
            // 43200000 ms is 12 x 60 x 60 x 1000, i.e. twelve hours before now.
            boolean isTime = last < System.currentTimeMillis() - 43200000L; // 12 hours
            if (isTime) {
                wlPrefs.putLong("last", System.currentTimeMillis());
            }
            return isTime;
        }
    }

    private static final String SYSTEM_PROPERTY_NAME_SETUP_COMPLETE;

    static {
        // The version in the name makes setup completion tracked per version, so a new version
        // starts with the flag unset.
        SYSTEM_PROPERTY_NAME_SETUP_COMPLETE = Main.class.getName() + ".setupComplete." + Metadata.getVersion();
    }

    private static final String SYSTEM_PROPERTY_NAME_LICENSE_ACCEPTED;

    static {
        // Likewise, license acceptance is tracked per version and must be given again after a
        // version change.
        SYSTEM_PROPERTY_NAME_LICENSE_ACCEPTED = Main.class.getName() + ".licenseAccepted." + Metadata.getVersion();
    }

    /**
     * Returns whether Metadata accepted trial license properties. They are read from
     * system.properties in the application's local storage; if that file cannot be opened, an
     * empty Properties goes to Metadata instead. Any other Throwable gives false.
     */
    private static final boolean loadTrialLicense() {
        boolean returns = false;
        Properties props = new Properties();
        try {
            // An IOException from opening this stream, such as a missing file, jumps to the
            // IOException handler below rather than to the inner catch.
            final InputStream stream = WebLightApplication.getWebLightApplication().getContext().getLocalStorage().openInputFile("system.properties");

            try {
                // A read error after the file opened gives false; the stream is still closed, and
                // close failures are ignored.
                props.load(stream);
                returns = Metadata.setTrialLicense(props);
            } catch (IOException ioe) {
                returns = false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                    }
                }
            }

        } catch (IOException fnf) {
            // Fallback when the file could not be opened: a fresh, empty Properties is passed to
            // Metadata.
            props = new Properties();
            returns = Metadata.setTrialLicense(props);
            if (returns) {
                Properties sysProps = new Properties();
                // The saved file holds every current system property with the entries of props
                // laid over them, so props wins on duplicate keys; a write failure turns the
                // result into false.
                sysProps.putAll(System.getProperties());
                sysProps.putAll(props);
                OutputStream out = null;
                try {
                    out = WebLightApplication.getWebLightApplication().getContext().getLocalStorage().openOutputFile("system.properties");
                    sysProps.store(out, "system properties");
                } catch (IOException ioe) {
                    returns = false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ee) {
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any other failure, including runtime exceptions from the application context, yields
            // false instead of propagating.
            returns = false;
        }

        return returns;
    }

    /**
     * Delegates to webLight, which holds the open project for the rest of the application.
     */
    public void setNortedor(Nortedor nortedor) {
        webLight.setNortedor(nortedor);
    }

    /**
     * Connects webLight's URL change events to metadataWindowFactory so each changed URL gets a
     * metadata window.
     */
    public class MetadataWindowOpener implements URLChangeListener {

        public void urlChange(URLChangeEvent change) {
            metadataWindowFactory.showMetadataWindow(change.getURL());
        }
    }

    public class AboutAction extends AbstractAction {

        /**
         * Sets the action's name and descriptions as it is built.
         */
        public AboutAction() {
            putValue(LONG_DESCRIPTION, "Display WebLight Credits");
            putValue(SHORT_DESCRIPTION, "WebLight Credits");
            putValue(NAME, "About");
        }

        /**
         * Keeps at most one About window per action: the first call creates, centers and shows it,
         * and later calls bring the existing one to the front.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            if (aboutWindow == null) {
                LOG.debug("About create window");
                createWindow();
                aboutWindow.setVisible(true);
            } else {
                LOG.debug("About raise window");
                aboutWindow.toFront();
            }
        }
        /**
         * Cleared by DialogListener when the window is closed, so the next action builds a new
         * window.
         */
        private Window aboutWindow = null;

        /**
         * The window listener is attached when the window is created, so every About window resets
         * this field when it closes.
         */
        private void createWindow() {
            aboutWindow = new AboutWindow();
            LayoutGuide.centerOnScreen(aboutWindow);
            aboutWindow.addWindowListener(new DialogListener());
        }

// this class listens for the dialog window to close

        public class DialogListener extends WindowAdapter {

            public DialogListener() {
            }

            /**
             * windowClosed fires only after the About window is disposed.
             */
            @Override
            public void windowClosed(WindowEvent windowEvent) {
                if (aboutWindow != null) {
                    aboutWindow = null;
                }
            }
        }
    }
    /**
     * This and the following action and label fields are all assigned in initComponents, so they
     * are null until the constructor has called it.
     */
    private WebLightWindowAction checkURLsWebLightAction;
    private JLabel copyrightLabel;
    private DiagnosticsWindowAction diagnosticsWindowAction;
    private WebLightWindowAction explorerWebLightAction;
    private HelpContentsAction helpContentsAction;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JTextArea jTextArea1;
    private OpenProjectAction newProjectAction;
    private OpenProjectAction openProjectAction;
    private PreferencesAction preferencesAction;
    private JLabel productVersionLabel;
    private WebLightWindowAction sitemapWebLightAction;
    private JLabel webLightIcon;
    private JLabel webLightLabel;
    /**
     * Assigned from WindowManager.getDefault in initComponents; it is shared with the menus, the
     * initialization runnable and the quit handler.
     */
    private WindowManager windowManager;
    /**
     * Created with each Main, before the constructor body, and handed to every action, dialog and
     * wizard that needs it, so they all share one instance.
     */
    private WebLight webLight = new WebLight();

    public WebLight getWebLight() {
        return webLight;
    }
    /**
     * Given webLight in the constructor, then used by MetadataWindowOpener to show windows for
     * changed URLs.
     */
    MetadataWindowFactory metadataWindowFactory = new MetadataWindowFactory();

    /**
     * True only when the version-specific property is exactly "true" (case-sensitive); an absent
     * property counts as not accepted.
     */
    public static final boolean isLicenseAccepted() {
        return String.valueOf(true).equals(System.getProperty(SYSTEM_PROPERTY_NAME_LICENSE_ACCEPTED));
    }

    /**
     * Records acceptance by writing "true" or "false" to the version-specific system property.
     */
    public static final void acceptLicense(boolean isAccepted) {
        System.setProperty(SYSTEM_PROPERTY_NAME_LICENSE_ACCEPTED, String.valueOf(isAccepted));
    }

    /**
     * Installed as the OS X quit handler: it saves window layout, tells the window manager to
     * exit, then ends the process.
     */
    public class ExitNowActionListener implements ActionListener {

        /**
         * Layout is saved only when both windowManager and webLight exist, and it is saved before
         * windowManager.exit runs.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            if (windowManager != null) {
                if (webLight != null) {
                    webLight.saveLayoutProperties(windowManager);
                }
                windowManager.exit();
            }
            // The process ends here whether or not windowManager was set.
            System.exit(0);
        }
    }

    /**
     * Does nothing when swing.defaultlaf is set, since UIManager applies that property itself;
     * otherwise it tries only the platform's system look and feel.
     */
    private static void setLookAndFeel() {
        String lafName = System.getProperty("swing.defaultlaf");
        if (lafName == null) {
            setLookAndFeel(new String[]{UIManager.getSystemLookAndFeelClassName()});
        }
    }

    /**
     * Tries the class names in order, and the first one that installs, or is already active, ends
     * the search. If every one fails, the look and feel active on entry is reinstated; e.g. with
     * one entry that throws, the original stays in place.
     */
    private static void setLookAndFeel(String[] lafPath) {
        LookAndFeel fallback = UIManager.getLookAndFeel();
        for (int lafPathIndex = 0; lafPathIndex < lafPath.length; lafPathIndex++) {
            String laf = lafPath[lafPathIndex];
            try {
                // Reinstalling the look and feel already in use is skipped, but it still counts as
                // success.
                if (!laf.equals(fallback.getClass().getName())) {
                    UIManager.setLookAndFeel(laf);
                }
                LOG.debug("Look And Feel=" + laf);
                return;
            } catch (Throwable ex) {
                LOG.warn(laf + " could not be installed", ex);
            }
        }
        // setLookAndFeel with an instance throws UnsupportedLookAndFeelException when that look
        // and feel is not supported on this platform; that is only logged.
        try {
            UIManager.setLookAndFeel(fallback);
        } catch (UnsupportedLookAndFeelException ule) {
            LOG.error("Cannot set look and feel", ule);
        }
    }
}
