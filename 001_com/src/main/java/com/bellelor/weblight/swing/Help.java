/*
 * Gives the whole application one JavaHelp setup through static methods that all delegate to a
 * single shared instance. That instance builds a HelpSet from the classpath resource
 * /UserGuide/helpset.xml on first use, then builds a HelpBroker from that HelpSet, and caches
 * both. Components, buttons and help keys are registered against that broker and set. When the
 * resource is absent or cannot be parsed, an empty HelpSet built from the class loader is used
 * instead, and parse errors go to a replaceable exception handler.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.nortedor.nortedor.swing.ExceptionHandler;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.JButton;

import org.apache.commons.logging.Log;

/**
 * Access to primary default helpset.
 *
 */
public class Help {
    private static Log LOG = Factory.getJCLog( Help.class );
    /**
     * Created during class initialization; every static method works through it, so the cached
     * HelpSet and HelpBroker are shared across the application.
     */
    private static Help singleton = new Help();

    /**
     * Gets the default HelpSet.
     */
    public static HelpSet getDefaultHelpSet() {
        return singleton.getHelpSet();
    }

    /**
     * Gets default ActionListener for help sources (i.e. menu items).
     * The listener is a CSH.DisplayHelpFromSource on the default HelpBroker.
     */
    public static ActionListener getDefaultSourceActionListener() {
        // Returns a new listener on each call, but each one wraps the same cached broker, so the
        // first call also builds the HelpSet and broker.
        return new CSH.DisplayHelpFromSource( singleton.getHelpBroker() );
    }

    public static void setDefaultExceptionHandler( ExceptionHandler handler ) {
        // Passing null restores the system default handler.
        singleton.setExceptionHandler( handler );
    }

    public static void setHelpIDString(Component comp, String id) {
        singleton.getHelpBroker().enableHelp( comp, id, singleton.getHelpSet() );
    }

    public static void enableHelpKey(Component comp, String id) {
        singleton.getHelpBroker().enableHelpKey( comp, id, singleton.getHelpSet() );
    }

    public static void enableHelpOnButton(JButton button, String id) {
        singleton.getHelpBroker().enableHelpOnButton(button, id, singleton.getHelpSet());
    }

    /**
     * Shows help for quickStart.
     */
    public static void showQuickStart() {
        HelpBroker broker = singleton.getHelpBroker();
        if (broker != null) {
            try {
                // Topic and navigator are set before display so the window opens on the quick
                // start page in the table of contents; an unknown ID or view raises
                // IllegalArgumentException, which goes to the exception handler instead of the
                // caller.
                broker.setCurrentID( "quickStart" );
                broker.setCurrentView( "TOC" );
                broker.setDisplayed(true);
            }
            catch( javax.help.UnsupportedOperationException uoe ) {
                singleton.handleException( uoe );
            }
            catch( IllegalArgumentException iae ) {
                singleton.handleException( iae );
            }
        }
    }

    /**
     * Shows help for quickStart with the parentWindow
     * @param parentWindow to show quickStart over.
     */
    public static void showQuickStart(Component parentWindow) {
        showQuickStart();   // TODO fix use of parentWindow
    }

    /**
     * Protected so subclasses can override the creation and URL lookup hooks; callers normally go
     * through the static methods.
     */
    protected Help() {
    }

    /**
     * Lazy load helpSet.
     * Creates it using createHelpSet if needed.
     */
    public HelpSet getHelpSet() {
        if ( helpSet == null ) {
            helpSet = createHelpSet();
        }
        return helpSet;
    }

    protected HelpSet createHelpSet() {
        HelpSet result;
        URL url = getHelpSetURL();
        if ( url != null ) {
            try {
                // A parse or load failure is reported and replaced by an empty HelpSet, so callers
                // get a non-null result either way.
                result = new HelpSet( getClass().getClassLoader(), url );
            }
            catch ( HelpSetException hse ) {
                handleException( hse );
                result = new HelpSet( getClass().getClassLoader() );
            }
        }
        else {
            result = new HelpSet( getClass().getClassLoader() );
        }
        return result;
    }

    protected URL getHelpSetURL() {
        if ( helpsetURL == null ) {
            // If the resource is missing this stays null, so the lookup and the debug log repeat
            // on each call.
            helpsetURL = getDefaultHelpSetURL();
            LOG.debug( "helpsetURL="+helpsetURL );
        }
        return helpsetURL;
    }

    protected URL getDefaultHelpSetURL() {
        URL url = getClass().getResource( "/UserGuide/helpset.xml" );
        return url;
    }

    private HelpSet helpSet;
    protected URL helpsetURL;

    private ExceptionHandler exceptionHandler = SystemExceptionHandler.getInstance();

    public void setExceptionHandler( ExceptionHandler handler ) {
        if ( handler == null ) {
            handler = SystemExceptionHandler.getInstance();
        }
        exceptionHandler = handler;
    }
    protected void handleException( Exception ex ) {
        exceptionHandler.handleException( ex );
    }

    public HelpBroker getHelpBroker() {
        if ( helpBroker == null ) {
            helpBroker = getHelpSet().createHelpBroker();
            LOG.debug( "Created HelpBroker" );
        }
        return helpBroker;
    }

    public void setHelpBroker( HelpBroker helpBroker ) {
        this.helpBroker = helpBroker;
    }

    private HelpBroker helpBroker;
}
