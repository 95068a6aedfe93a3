/*
 * Extends MainWindowAction so the component it makes or holds gets this action's WebLight and a
 * help ID, and loses its WebLight when closed. The action is enabled only while a WebLight with a
 * non-null Nortedor is set. The help ID is kept in a field and mirrored in the value map under
 * "helpID", so putValue and setHelpID stay in step.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.MainWindowAction;

import java.io.Serializable;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;

public class WebLightWindowAction extends MainWindowAction implements Serializable {
    /**
     * Creates a new instance of WebLightWindowAction
     */
    public WebLightWindowAction() {
    }

    private static Log LOG = Factory.getJCLog(WebLightWindowAction.class);

    @Override
    public void closeComponent(JComponent comp) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("closeComponent(" + comp + ")");
        }
        // Only the action's own component is released. Components that are not WebLightComponents
        // are skipped through the caught ClassCastException.
        if (comp != null && comp.equals(component))
            try {
                WebLightComponent webLightComp = (WebLightComponent) comp;
                webLightComp.setWebLight(null);
            } catch (ClassCastException ignored) {}
        super.closeComponent(comp);
    }
    

    /**
     * Makes a new instance of the component that will be shown
     * in this Window.
     */
    protected JComponent makeComponent() {
        JComponent retValue = super.makeComponent();
        
        // The new component gets the current WebLight, which may be null. Results that are not
        // WebLightComponents are ignored.
        try {
            WebLightComponent comp = (WebLightComponent) retValue;
            comp.setWebLight(getWebLight());
        } catch (ClassCastException cce) {
        } catch (NullPointerException npe) {
        }

        setComponentHelpId(retValue);

        return retValue;
    }
    
    protected void setComponentHelpId(JComponent comp) {
        String helpId = getHelpID();
        LOG.debug("setComponentHelpId(" + comp + ") helpId=" + helpId);
        if (helpId != null)
            Help.setHelpIDString(comp, helpId);
    }
    
    public boolean isEnabled() {
        boolean retValue = super.isEnabled();
        if (retValue)
            return getWebLight() !=null && getWebLight().getNortedor() != null;
        else return retValue;
    }
    
    private transient WebLight webLight;
    public WebLight getWebLight() {
        return webLight;
    }
    
    /**
     * Passes the new WebLight straight to an already made component, so an open window follows the
     * change.
     */
    public void setWebLight(WebLight webLight) {
        this.webLight = webLight;
        if (component != null)
            try {
                WebLightComponent comp = (WebLightComponent) component;
                comp.setWebLight(getWebLight());
            } catch (ClassCastException cce) {
            } catch (NullPointerException npe) {
            }
    }

    public final static String HELP_ID_PROPERTY = "helpID";
    
    private String helpID;
    public String getHelpID() {
        return helpID;
    }

    /**
     * Stores the value through super.putValue so the override below is not entered again, which
     * would otherwise recurse.
     */
    public void setHelpID(String helpID) {
        this.helpID = helpID;
        super.putValue(HELP_ID_PROPERTY, helpID);
    }
    
    /**
     * A "helpID" value is routed to setHelpID as its string form, with null clearing it. All other
     * keys pass straight through.
     */
    public void putValue(String key, Object value) {
        if (HELP_ID_PROPERTY.equals(key)) {
            if (value == null)
                setHelpID(null);
            else
                setHelpID(value.toString());
        } else
            super.putValue(key, value);
    }
}
