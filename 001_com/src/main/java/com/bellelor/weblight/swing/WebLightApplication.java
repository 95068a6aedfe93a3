/*
 * Runs the desktop application on the org.jdesktop Application framework. main installs URL stream
 * handlers and file-extension content types, then launches. startup loads the diagnostic
 * categories from local storage, and shows a Main frame only while its initialization runnable
 * runs. shutdown saves the categories back. When loading fails or returns null, a default set with
 * "Redirected" and "Unverified" categories is used instead.
 */
package com.bellelor.weblight.swing;

import com.bellelor.net.DefaultURLStreamHandlerFactory;
import com.bellelor.net.MutableFileNameMap;
import com.bellelor.net.mailto.Handler;
import com.bellelor.weblight.swing.diagnostics.DiagnosticCategories;
import com.bellelor.weblight.swing.diagnostics.LinkErrorFactory;
import com.bellelor.wrt.swing.diagnostics.ErrorCategory;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.impl.Version;
import org.jdesktop.application.Application;
import org.jdesktop.application.LocalStorage;

/**
 * <p/>
 * Contains all the global application state, which consists of the
 * {@link #getDiagnosticCategories()  Diagnostic categories}.
 */
public class WebLightApplication extends Application {

    /**
     * Protect unusual instantiation.
     */
    protected WebLightApplication() {
    }

    private final static Logger logger = Logger.getLogger(WebLightApplication.class.getName());

    private DiagnosticCategories diagnosticCategories;

    /**
     * The categories are stored under this file name inside the application's LocalStorage
     * directory.
     */
    private static final String FILENAME_CATEGORIES = "categories.xml";

    /**
     * Get Weblight application LocalStorage.
     * 
     * @return Weblight application LocalStorage.
     * 
     * @see ApplicationContext#getLocalStorage()
     */
    private LocalStorage getApplicationStorage() {
        return getContext().getLocalStorage();
    }
    
    private String categoryNameRedirected = "Redirected";

    private String categoryNameUnchecked = "Unverified";

    /**
     * "Redirected" collects every redirect message from LinkErrorFactory, and "Unverified" holds
     * the response message for -4. Each category is found by name right after it is created, so
     * messages are added to that stored instance.
     */
    protected DiagnosticCategories createDiagnosticCategories() {
        DiagnosticCategories categories = new DiagnosticCategories();
        categories.createCategory(categoryNameRedirected);
        ErrorCategory redirected = categories.findCategoryByName(categoryNameRedirected);
        for (String errorMessage : LinkErrorFactory.getRedirectMessages()) {
            redirected.add(errorMessage);
        }
        categories.createCategory(categoryNameUnchecked);
        ErrorCategory unchecked = categories.findCategoryByName(categoryNameUnchecked);
        unchecked.add(LinkErrorFactory.getResponseMessage(-4));
        return categories;
    }

    private void loadDiagnosticCategories() {
        try {
            // The loaded object is cast directly, so a stored object of another type throws
            // ClassCastException, which the Throwable branch below handles.
            setDiagnosticCategories((DiagnosticCategories) getApplicationStorage().load(FILENAME_CATEGORIES));
            logger.fine("Loaded Diagnostic Categories " + getDiagnosticCategories());
            // A null load result also falls back to the defaults, so every path through this
            // method leaves the categories set from load or from createDiagnosticCategories.
            if (getDiagnosticCategories() == null) {
                logger.fine("New Diagnostic Categories created");
                setDiagnosticCategories(createDiagnosticCategories());
            }
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Cannot load categories from " + new File(getApplicationStorage().getDirectory(), FILENAME_CATEGORIES), ioe);
            setDiagnosticCategories(createDiagnosticCategories());
        } catch (Throwable cce) {
            logger.log(Level.WARNING, "Stored categories are unusable", cce);
            setDiagnosticCategories(createDiagnosticCategories());
        }
    }

    private void saveDiagnosticCategories()
    {
        DiagnosticCategories diagnosticCategories = getDiagnosticCategories();
        // The default category is emptied before saving, so its contents are not persisted.
        // Categories must already be set, which startup ensures through loadDiagnosticCategories.
        diagnosticCategories.getDefaultCategory().clear();
        // Only when FINE is logged is the whole category set also written as XML to standard
        // output.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Saving categories " + diagnosticCategories);
            XMLEncoder encoder = new XMLEncoder(System.out);
            encoder.writeObject(diagnosticCategories);
            encoder.flush();
            encoder.close();
        }
        LocalStorage storage = getApplicationStorage();
        try {
            storage.save(diagnosticCategories, FILENAME_CATEGORIES);
            logger.log(Level.FINE, "Saved diagnostic categories to " + new File(storage.getDirectory(), FILENAME_CATEGORIES));
        } catch (Throwable ioe) {
            logger.log(Level.WARNING, "Cannot save diagnostic categories to " + new File(storage.getDirectory(), FILENAME_CATEGORIES), ioe);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startup() {
        // The application class is set only when the context has none yet, before
        // loadDiagnosticCategories uses local storage.
        if (getContext().getApplicationClass() == null) {
            getContext().setApplicationClass(getClass());
        }
        loadDiagnosticCategories();
        // The frame is shown and painted at once, then its initialization runnable runs on this
        // thread. Afterwards the frame is hidden and disposed, so it lasts only through
        // initialization.
        Main frame = new Main();
        frame.setVisible(true);
        frame.paintImmediately();
        frame.getInitializationRunnable().run();
        frame.setVisible(false);
        frame.dispose();
        frame = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void shutdown() {
        saveDiagnosticCategories();
    }

    /**
     * @param args Command Line parameters.
     */
    public static void main(String[] args) {
        // Xerces
        Version.getVersion();

        // URL Factories
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        // Registers the mailto handler with the factory installed on the line before.
        DefaultURLStreamHandlerFactory.registerHandler("mailto", new Handler());

        // Mime Factories
        {
            // Installs a mutable file-name map before launch. It maps css to text/css and maps
            // xml, atom and rss to application/xml.
            MutableFileNameMap fileNameMap = new MutableFileNameMap();
            fileNameMap.install();
            fileNameMap.setContentTypeForExtension("css", "text/css");
            fileNameMap.setContentTypeForExtension("xml", "application/xml");
            fileNameMap.setContentTypeForExtension("atom", "application/xml");
            fileNameMap.setContentTypeForExtension("rss", "application/xml");
        }

        // Standard Desktop Initialization
        launch(WebLightApplication.class, args);
    }

    /**
     * Get the singleton Weblight Application instance.
     * 
     * @return the singleton Weblight Application instance.
     * 
     * @see Application#getInstance(Class)
     */
    public static WebLightApplication getWebLightApplication() {
        return getInstance(WebLightApplication.class);
    }

    public DiagnosticCategories getDiagnosticCategories() {
        return diagnosticCategories;
    }

    protected void setDiagnosticCategories(DiagnosticCategories diagnosticCategories) {
        this.diagnosticCategories = diagnosticCategories;
    }

    /**
     * Get the Weblight singleton's Diagnostic categories.
     * 
     * @return the Weblight singleton's Diagnostic categories.
     * 
     * @see #getWebLightApplication()
     * @see #getDiagnosticCategories()
     */
    public static DiagnosticCategories getWebLightDiagnosticCategories() {
        // Goes through the singleton, so it returns null until startup has set the categories.
        return getWebLightApplication().getDiagnosticCategories();
    }

}
