/*
 * Provides the menu action that opens the Sitemap window, plus the window's own actions for the
 * menus. makeComponent builds a SitemapPanel and points each proxy at the matching panel action;
 * closeComponent detaches them again. The Browse action instead gets its URL from the panel's
 * selected-URL property. The action is enabled only while a WebLight is set, and that WebLight is
 * passed on to any open panel.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import com.bellelor.swing.ActionComponentFactory;
import com.bellelor.swing.ActionProxy;
import com.bellelor.swing.ViewInBrowserAction;
import com.bellelor.weblight.swing.IconFactory;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.WebLightWindowAction;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class XmlSitemapWindowAction extends WebLightWindowAction {
    
    private static final Logger logger = Logger
            .getLogger(XmlSitemapWindowAction.class.getName());
    
    private transient SitemapPanel sitemapPanel;
    
    public XmlSitemapWindowAction () {
        super ();
        
        setComponentName (SitemapPanel.class.getName());
        setHelpID ("sitemap");
        setLongDescription ("Open Sitemap Window");
        setName ("Sitemap");
        setShortDescription("Open Sitemap Window");
        setSmallIcon (IconFactory.getResourceIcon("SitemapToolbar"));
        putValue (MNEMONIC_KEY, Integer.valueOf(115));
        putValue (ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_4));
        
        // The actions must exist before makeComponent runs, because it sets their delegates.
        initActions();
        
   }

    /**
     * @see WebLightWindowAction#closeComponent(javax.swing.JComponent)
     */
    @Override
    public void closeComponent (JComponent comp) {
        super.closeComponent (comp);
        // Runs only when the closed component is this panel. The panel drops its WebLight and
        // every proxy loses its delegate, so menu items stop acting on the closed window, and
        // Browse loses its URL.
        if (comp == sitemapPanel && sitemapPanel != null) {
            sitemapPanel.setWebLight(null);
            sitemapPanel = null;
            infoAction.setDelegate(null);
            saveAction.setDelegate(null);
            optionsAction.setDelegate(null);
            refreshAction.setDelegate(null);
            excludeSelectedAction.setDelegate(null);
            browseAction.setUrl(null);
        }
    }

    /**
     * @see WebLightWindowAction#makeComponent()
     */
    @Override
    protected JComponent makeComponent () {
        // Overwrites any earlier panel reference. The new panel gets the current WebLight before
        // the proxies are pointed at its actions.
        sitemapPanel = new SitemapPanel ();
        sitemapPanel.setWebLight(getWebLight());
        infoAction.setDelegate(sitemapPanel.getGetInfoAction());
        saveAction.setDelegate(sitemapPanel.getSaveAction());
        optionsAction.setDelegate(sitemapPanel.getOptionsAction());
        refreshAction.setDelegate(sitemapPanel.getRefreshAction());
        excludeSelectedAction.setDelegate(sitemapPanel.getExcludeSelectedAction());
        // Browse opens the URL of the single selected row, as in the Explore window.
        sitemapPanel.addPropertyChangeListener(SitemapPanel.PROPERTY_NAME_SELECTED_URL,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        browseAction.setUrl((URL) evt.getNewValue());
                    }
                });
        setComponentHelpId(sitemapPanel);
        return sitemapPanel;
    }

    /**
     * @see WebLightWindowAction#setWebLight(WebLight)
     */
    @Override
    public void setWebLight (WebLight webLight) {
        // The enabled state follows the new WebLight first. An open panel is then switched to it,
        // null included.
        super.setWebLight (webLight);
        updateEnabled();
        if (sitemapPanel != null) {
            sitemapPanel.setWebLight(webLight);
        }
    }

    protected void updateEnabled () {
        setEnabled (getWebLight() != null);
    }

    /* == Actions ===========================================================*/

    private void initActions () {
        
        // Proxies are created once and outlive any panel. browseAction is not a proxy: it follows
        // the open panel's selectedURL property.
        ActionMap actionMap = new ActionMap ();
        
        // Each action is registered in the shared action map and then placed in a menu: Save under
        // File, Exclude under Edit, and the rest under Window.
        infoAction = new ActionProxy ();
        infoAction.putValue (ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_I,false,false));
        infoAction.putValue (NAME, "Get Info");
        setAction (actionMap, infoAction);
        
        browseAction = new ViewInBrowserAction ();
        browseAction.putValue (ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_B));
        setAction (actionMap, browseAction);
        
        saveAction = new ActionProxy () ;
        saveAction.putValue (NAME, "Save As...");
        saveAction.putValue (ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_S));
        setAction (actionMap, saveAction);
        
        optionsAction = new ActionProxy () ;
        optionsAction.putValue (NAME, "Options");
        setAction (actionMap, optionsAction);

        refreshAction = new ActionProxy () ;
        refreshAction.putValue (NAME, "Refresh");
        refreshAction.putValue (ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_R));
        setAction (actionMap, refreshAction);
        
        excludeSelectedAction = new ActionProxy () ;
        excludeSelectedAction.putValue (NAME, "Exclude");
        // Exclude uses plain Backspace with no modifier. The other shortcuts come from
        // getMenuAcceleratorKeystroke.
        excludeSelectedAction.putValue (ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_BACK_SPACE,0));
        setAction (actionMap, excludeSelectedAction);

        setActionMap (actionMap);
        setMenu ("File",new Action[]{saveAction});
        setMenu ("Edit", new Action[]{excludeSelectedAction});
        setMenu ("Window", new Action[]{browseAction,infoAction,optionsAction,refreshAction});
    }
    
    /**
     * Transient like the panel reference. They are assigned only in initActions, which only the
     * constructor calls.
     */
    private transient ActionProxy infoAction;
    private transient ViewInBrowserAction browseAction;
    private transient ActionProxy saveAction;
    private transient ActionProxy optionsAction;
    private transient ActionProxy refreshAction;
    private transient ActionProxy excludeSelectedAction;
    
}
