package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;

import java.awt.Image;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;

/**
 * Returns an Icon for an object.
 */
public class IconFactory {
    private static final Log LOG = Factory.getJCLog(IconFactory.class);

    protected static ImageIcon webLightIcon = null;

    private static ResourceBundle resources;

    static {
        try {
            resources = ResourceBundle.getBundle( "com/bellelor/weblight/swing/IconFactoryResources" );
        }
        catch( Exception ex ) {
            LOG.warn( "Cannot load resources", ex );
            // Fallback is an empty bundle, so every lookup throws MissingResourceException and the
            // key itself is used as the resource name.
            resources = new ListResourceBundle() {
                protected Object[][] getContents() { return new Object[0][]; }
            };
        }
        // The map must exist before webLightIcon is loaded below, because getResourceIcon uses it.
        // The resources bundle must also be set first.
        iconByName = new HashMap();
        try {
            // This may stay null. getDefaultFrameIconImage and getDetailsIcon pass that null on.
            webLightIcon = getResourceIcon( "resources/weblight16.gif" );
        }
        catch( Exception ex ) {
            LOG.warn( "weblight icon", ex );
        }
    }

    public static Icon getBackIconSmall() { return getResourceIcon("backSmall"); }
    public static Icon getBackIconLarge() { return getResourceIcon("backLarge"); }

    /**
     * Gets an ImageIcon for a particular resource.
     * Icons are cached by their fully qualified resource name.  Note that
     * nothing will be returned if the corresponding icon was not found for particular case.
     * <p>
     * @param resourceId is resource key within resource bundle,
     * or a resource name if it isn't known by resource bundle.
     * @return ImageIcon for resourceId resource, or null if not available.
     */
    public static ImageIcon getResourceIcon( String resourceId ) {
        // Lookup resource name by key
        String resourceName;
        try {
            resourceName = resources.getString( resourceId );
            if ( resourceName == null ) {
                resourceName = resourceId;
            }
        }
        catch( MissingResourceException mre ) {
            LOG.warn( "Cannot find resource name for "+resourceId );
            resourceName = resourceId;
        }

        // Return or create icon for resourceName
        Object cachedIcon = iconByName.get( resourceName );
        if ( cachedIcon instanceof ImageIcon ) {
            return ( ImageIcon ) cachedIcon;
        }
        else {
            try {
                // A name without a leading slash resolves against this class's package. A missing
                // resource makes this throw, and nothing is cached, so the lookup is retried on
                // every call.
                ImageIcon icon = new ImageIcon( IconFactory.class.getResource( resourceName ) );
                iconByName.put( resourceName, icon );
                return icon;
            }
            catch( Throwable ex ) {
                // Catching Throwable means even image-loading errors produce null instead of
                // propagating.
                LOG.warn( resourceName+" cannot be created", ex );
                return null;
            }
        }
    }

    public static Icon getDetailsIcon() {
        return webLightIcon;
    }

    public static Image getDefaultFrameIconImage() {
        if ( webLightIcon == null ) {
            return null;
        }
        else {
            return webLightIcon.getImage();
        }
    }

    private static HashMap iconByName;
    protected IconFactory() {
    }
}
