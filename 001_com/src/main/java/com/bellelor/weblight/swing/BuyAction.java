package com.bellelor.weblight.swing;

import com.bellelor.swing.ViewInBrowserAction;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the action to perform when a user wants to buy
 * the application.
 */
public class BuyAction
extends ViewInBrowserAction
{
    /**
     * This must stay above defaultInstance. Static fields initialise in order, and the
     * constructor's catch block uses the logger.
     */
    private static final Logger logger = Logger.getLogger(BuyAction.class.getName());
        
    public BuyAction()
    {
        try
        {
            // A missing key or malformed URL is logged and setUrl is skipped. The action is still
            // fully built.
            setUrl(new URL(ResourceBundle.getBundle("com/bellelor/weblight/swing/resources/Text").getString("buyUrl")));
        }
        catch (Throwable thrown)
        {
            logger.log(Level.WARNING, "Cannot set buy URL", thrown);
        }
        putValue(NAME, "Buy");
        putValue(SMALL_ICON, IconFactory.getResourceIcon("BuySmallIcon"));
        putValue(SHORT_DESCRIPTION, "Buy WebLight");
        // Built once here, so it is not updated if the URL changes later.
        putValue(LONG_DESCRIPTION, "Buy WebLight from " + getUrl());
    }
    
    /**
     * Set the name of the action ("View" "Buy" etc)
     */
    public void setName(String name)
    {
        putValue(NAME, name);
        putValue(SHORT_DESCRIPTION, name + " WebLight");
        // Unlike the constructor, this description uses fixed text rather than the URL.
        putValue(LONG_DESCRIPTION, name + " WebLight from vendor.example");
    }
    /**
     * Get the name of the action.
     */
    public String getName()
    {
        Object value = getValue(NAME);
        return (value != null) ? value.toString() : null;
    }
    
    private static BuyAction defaultInstance = new BuyAction();
    
    /**
     * Get the default instance.
     */
    public static BuyAction getDefaultInstance()
    {
        return defaultInstance;
    }
}
