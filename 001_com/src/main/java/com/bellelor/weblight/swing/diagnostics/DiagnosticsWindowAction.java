/*
 * Window action for the diagnostics window. It owns a fixed set of proxy actions that the menus
 * and the action map hold from construction on, while the real actions live in a DiagnosticsPanel
 * that exists only while the window's component is open. makeComponent builds the panel and points
 * each proxy at the panel's matching action. closeComponent detaches the proxies and releases the
 * panel. Menus and keys therefore stay the same across open and close cycles.
 */
package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.swing.ActionComponentFactory;
import com.bellelor.swing.ActionProxy;
import com.bellelor.weblight.swing.IconFactory;
import com.bellelor.weblight.swing.WebLightWindowAction;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class DiagnosticsWindowAction extends WebLightWindowAction{
    
    /**
     * Null until makeComponent runs and again after closeComponent.
     */
    private DiagnosticsPanel diagnosticsPanel;
    
    public DiagnosticsWindowAction(){
        // reportAction comes from its field initializer, which runs before this constructor body.
        // The other proxies are created here and must exist before createActionMap and setMenu
        // read them.
        reportAction.putValue(Action.NAME, "Report");
        deleteAction = new ActionProxy();
        deleteAction.putValue(Action.NAME, "Delete");
        // Backspace with no modifier key triggers Delete.
        deleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
        browseAction = new ActionProxy();
        browseAction.putValue(Action.NAME, "Browse");
        browseAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_B));
        detailsAction = new ActionProxy();
        detailsAction.putValue(Action.NAME, "Get Info");
        detailsAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_I, false, false));
        findAction = new ActionProxy();
        findAction.putValue(Action.NAME, "Find");
        findAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_F));
        findNextAction = new ActionProxy();
        findNextAction.putValue(Action.NAME, "Find Next");
        findNextAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_G));
        findPreviousAction = new ActionProxy();
        findPreviousAction.putValue(Action.NAME, "Find Previous");
        // Find Previous uses the same G key as Find Next and sets the first flag to true to tell
        // the two apart.
        findPreviousAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_G, true, false));
        refreshAction = new ActionProxy();
        refreshAction.putValue(Action.NAME, "Refresh");
        refreshAction.putValue(Action.SHORT_DESCRIPTION, "Refresh Diagnostics");
        refreshAction.putValue(Action.LONG_DESCRIPTION, "Refresh Diagnostics");
        refreshAction.putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_R));
        refreshAction.putValue(Action.MNEMONIC_KEY, new Integer(114));
        
        // Built only after every proxy above exists, because the map reads each proxy's name.
        setActionMap(createActionMap());
        setSmallIcon(IconFactory.getResourceIcon("resources/FindBug.gif"));
        setShortDescription("Diagnostics");
        setName("Diagnostics");
        
        // Each menu receives the proxies, not panel actions, so its items exist before any panel
        // does.
        setMenu("File", new Action[]{refreshAction,reportAction});
        setMenu("Edit", new Action[]{deleteAction, findAction, findNextAction, findPreviousAction});
        setMenu("Window", new Action[]{detailsAction, browseAction});
    }

    @Override
    protected JComponent makeComponent() {
        // Each call builds a new panel. The field keeps the latest one so closeComponent can
        // release it.
        diagnosticsPanel = new DiagnosticsPanel();
        // The panel gets the web light before any proxy delegates to it.
        diagnosticsPanel.setWebLight(getWebLight());
        setComponentHelpId(diagnosticsPanel);
        reportAction.setEnabled(true);
        reportAction.setDelegate(diagnosticsPanel.getReportAction());
        deleteAction.setDelegate(diagnosticsPanel.getDeleteAction());
        browseAction.setDelegate(diagnosticsPanel.getOpenInBrowser());
        detailsAction.setDelegate(diagnosticsPanel.getGetInfoAction());
        refreshAction.setDelegate(diagnosticsPanel.getRefreshAction());
        findAction.setDelegate(diagnosticsPanel.getFindAction());
        findNextAction.setDelegate(diagnosticsPanel.getFindNextAction());
        findPreviousAction.setDelegate(diagnosticsPanel.getFindPreviousAction());
        
        return diagnosticsPanel;
    }

    private ActionProxy reportAction = new ActionProxy();
    private ActionProxy deleteAction;
    private ActionProxy browseAction;
    private ActionProxy detailsAction;
    private ActionProxy findAction;
    private ActionProxy findNextAction;
    private ActionProxy findPreviousAction;
    private ActionProxy refreshAction;

    
/**
     * Create a global ActionMap for this Widget, keyed by action name.
     * @return an ActionMap loaded with the proxy actions.
     */
    protected ActionMap createActionMap(){
        // Keys are the NAME values set in the constructor, so renaming an action changes its key
        // here too.
        ActionMap returns = new ActionMap();
        returns.put(refreshAction.getValue(Action.NAME), refreshAction);
        returns.put(reportAction.getValue(Action.NAME), reportAction);
        returns.put(deleteAction.getValue(Action.NAME), deleteAction);
        returns.put(browseAction.getValue(Action.NAME), browseAction);
        returns.put(detailsAction.getValue(Action.NAME), detailsAction);
        returns.put(findAction.getValue(Action.NAME), findAction);
        returns.put(detailsAction.getValue(Action.NAME), detailsAction);
        return returns;
    }
    
    @Override
    public void closeComponent(JComponent comp) {
        // The superclass handles the component first. Only then are the delegates dropped, so the
        // proxies stop pointing at the closed panel.
        super.closeComponent(comp); 
        deleteAction.setDelegate(null);
        reportAction.setDelegate(null);
        browseAction.setDelegate(null);
        detailsAction.setDelegate(null);
        findAction.setDelegate(null);
        refreshAction.setDelegate(null);
        // The null check covers a close that comes before any makeComponent call, or a second
        // close.
        if(diagnosticsPanel != null){
            diagnosticsPanel.setWebLight(null);
        }
        diagnosticsPanel = null;
    }
    
}
