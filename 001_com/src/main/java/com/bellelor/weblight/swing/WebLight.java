/*
 * Acts as the controller behind the Swing interface. It holds the open nortedor project store and
 * connects it to the URL tree, the URL pattern table, the URL rules list, issue priorities and
 * visibility, per-URL sitemap properties, proxy settings and license actions. setNortedor is the
 * central switch: it detaches listeners from the old store and attaches them to the new one, then
 * reloads the rules and visibility settings and hands the rule set to both policies and the
 * updater. Many accessors delegate to the store and send StorageException to the error handler,
 * returning null, false or an empty array when no project is open. Settings are kept as project
 * properties or as XMLEncoder documents inside the store, and a static block routes http and https
 * through one shared http client stream handler.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.net.DefaultURLStreamHandlerFactory;
import com.bellelor.net.URLConnectionUtilities;
import com.bellelor.net.URLEncoder;
import com.bellelor.net.http.commons.HttpClientURLStreamHandler;

import com.bellelor.swing.list.GenericListModel;
import com.bellelor.urlrule.URLRule;
import com.bellelor.urlrule.URLRuleSet;
import com.bellelor.util.PrioritySet;
import com.bellelor.weblight.CheckReferencePolicy;
import com.bellelor.weblight.ContentErrorPolicy;
import com.bellelor.weblight.MetadataFormat;
import com.bellelor.weblight.ProjectManager;
import com.bellelor.weblight.ProjectManagerException;
import com.bellelor.weblight.URLPatternTranslator;
import com.bellelor.weblight.swing.preferences.NetworkConfiguration;
import com.bellelor.weblight.swing.preferences.WebLightPreferences;
import com.bellelor.weblight.swing.rules.RulesListModel;
import com.bellelor.wrt.swing.diagnostics.ErrorCategory;
import com.bellelor.xmlsitemap.LastModDateFormat;
import com.bellelor.xmlsitemap.SitemapOutputStreamWriter;
import com.bellelor.xmlsitemap.SitemapWriter;
import com.nortedor.nortedor.ContentErrorHandler;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.LinkMetadataHandler;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.MetadataCache;
import com.nortedor.nortedor.MetadataEventListener;
import com.nortedor.nortedor.PasswordAuthenticationManager;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;
import com.nortedor.nortedor.WWContentHandlerException;
import com.nortedor.nortedor.swing.ExceptionHandler;
import com.nortedor.nortedor.swing.PasswordAuthenticator;
import com.nortedor.nortedor.swing.URLChangeEvent;
import com.nortedor.nortedor.swing.URLChangeListener;
import com.nortedor.nortedor.swing.URLSource;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.event.TableModelEvent;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.logging.Log;

/**
 *	This is the controller for the swing interface to Nortedor.
 *
 *  It manages the nortedor itself, help and the project settings.
 */
public class WebLight implements URLChangeListener,java.io.Serializable{

    /**
     * One logger for every instance; the is*Enabled checks further down skip building debug and
     * trace strings when that level is off.
     */
    private static Log LOG=Factory.getJCLog(WebLight.class);
    
    public static final String PROPERTY_NAME_SELECTED_URL="selectedURL";

    /**
     * The default User-Agent header value.
     */
    public static final String DEFAULT_USER_AGENT=URLConnectionUtilities.userAgents[0];

    /**
     * The help objects are transient and supplied from outside through the setters, so a
     * deserialized instance has none until they are set again.
     */
    protected transient javax.help.HelpBroker helpBroker;

    protected transient javax.help.HelpSet helpSet;

    /**
     * Transient, so it is null after deserialization; getErrHandler then falls back to the system
     * handler.
     */
    protected transient ExceptionHandler errHandler=SystemExceptionHandler.getInstance();

    /**
     * The three steps run in this order. The preference listener is registered first so that later
     * network preference changes reach configureNetwork. The current proxy settings are applied
     * next. Last, the shared http handler receives a password source built for this instance;
     * because that handler is static, the most recently constructed instance supplies the
     * authenticator.
     */
    public WebLight(){
        super();

        //Listen for preference changes
        WebLightPreferences.addPreferenceChangeListener(webLightPreferenceListener);
        
        //Apply the network preferences at startup
        configureNetwork();
        
        //Set up password authentication for the shared http client handler.
        initHttpClientURLStreamHandler();
    }

    /**
     * Falls back to the shared system handler when the field was set to null or lost in
     * deserialization, so handleException always has a handler to call.
     */
    public ExceptionHandler getErrHandler() {
        if(errHandler!=null) return errHandler;
        return SystemExceptionHandler.getInstance();
    }
    public void setErrHandler(ExceptionHandler errHandler) {
        this.errHandler = errHandler;
    }

    public javax.help.HelpBroker getHelpBroker(){
        return helpBroker;
    }

    public void setHelpBroker(javax.help.HelpBroker helpBroker) {
        this.helpBroker = helpBroker;
    }

    public javax.help.HelpSet getHelpSet(){
        return helpSet;
    }
    public void setHelpSet(javax.help.HelpSet helpSet) {
        this.helpSet = helpSet;
    }

    /**
     * The open project store, or null when no project is open; most methods below check for null
     * before delegating. Only setNortedor assigns it.
     */
    private transient com.nortedor.nortedor.Nortedor nortedor;
    public Nortedor getNortedor() {
        return nortedor;
    }
    /**
     * Hands every stored content error to the handler. A storage failure goes to the error
     * handler, and with no project open only a warning is logged.
     */
    public void foreachContentError(ContentErrorHandler handler)
    {
        if(nortedor!=null){
            try{
                nortedor.foreachContentError(handler);
            }catch(StorageException se){
                handleException(se);
            }
        }else if(LOG.isWarnEnabled()){
            LOG.warn("nortedor not available");
        }
    }
    /**
     * Reads the errors of one URL and replays each to the handler with the URL's external form,
     * the line number, the index within the line and the description. Unlike the overload above it
     * logs nothing when no project is open.
     */
    public void foreachContentError(URL url,ContentErrorHandler handler)
    {
        if(nortedor!=null){
            try {
                com.nortedor.nortedor.ContentError[] errors=nortedor.getContentErrors(url);
                String uri=url.toExternalForm();
                for(int errorIndex=0;errorIndex<errors.length;errorIndex+=1){
                    com.nortedor.nortedor.ContentError error=errors[errorIndex];
                    handler.handleContentError(uri,error.getLineNumber(),error.getLineIndex(),error.getDescription());
                }
            } catch (StorageException se) {
                handleException(se);
            }
        }
    }

    /**
     * Returns the immutable empty map when no project is open, so callers can iterate without a
     * null check.
     */
    public Map getCommonHeaders()
    {
        if(nortedor==null) return Collections.EMPTY_MAP;
        return nortedor.getCommonHeaders();
    }
    /**
     * Ignored when no project is open; otherwise the map is handed to the store unchanged.
     */
    public void setCommonHeaders(Map commonHeaders)
    {
        if(nortedor!=null) nortedor.setCommonHeaders(commonHeaders);
    }


    /**
     * Added to the cache of each project opened through setNortedor and removed from the old cache
     * when the project changes.
     */
    private MetadataClearListener clearedListener=new MetadataClearListener();
    /**
     * One handler for the whole JVM, registered for http and https in the static block below. Each
     * constructor call replaces its password source and close sets it to null.
     */
    private static HttpClientURLStreamHandler httpClientURLStreamHandler=new HttpClientURLStreamHandler();
    
    /**
     * Builds a fresh manager and authenticator for this instance and makes the authenticator the
     * shared handler's password source; getUpdater and openLicenseUrlConnection use the same pair.
     */
    private void initHttpClientURLStreamHandler(){
        passwordAuthenticationManager=new PasswordAuthenticationManager();
        passwordAuthenticationSource=new PasswordAuthenticator(passwordAuthenticationManager);
        httpClientURLStreamHandler.setPasswordAuthenticationSource(passwordAuthenticationSource);
    }
    
    /** Total URLs in the project when the weblight project was last open
     */
    private long urlCountSessionStart=-1;
    /** Total Issues in the project when the weblight project was last open
     */
    private long diagnosticCountSessionStart=-1;
    
    /**
     * Does nothing when the same store is passed again. Otherwise it drops caches and listeners
     * tied to the old store, installs the new store with default headers and session-start counts,
     * moves the URL tree and the cache listeners, reloads the URL rules from the new store into
     * the rules list, both policies and the updater, and finally reloads the issue visibility
     * maps. Passing null shows no project: the URL count at session start becomes -1 and the
     * diagnostic count becomes Integer.MIN_VALUE.
     */
    public synchronized void setNortedor(com.nortedor.nortedor.Nortedor nortedor) {
        if(nortedor!=this.nortedor){
            // The saver is detached while the rules list is refilled below, so loading the rules
            // of the new store does not immediately write them back.
            rulesListModel.removeListDataListener(rulesSaver);
            
            // Make sure we empty these caches.
            htmlErrorPriorityMap.clear();
            linkErrorPriorityMap.clear();
            
            // Reset the shared url pattern table model to reload from the New nortedor
            // if possible.
            urlPatternTableModel=null;
            
            // An existing updater is pointed at the new store rather than being recreated; it
            // keeps its thread and connection settings.
            if(updater!=null) updater.setNortedor(nortedor);
            
            // Listeners come off the old store's cache before the field is replaced, so events
            // from a store that is about to be closed no longer reach the tree.
            if(this.nortedor!=null){
                if(urlPatternTableModel!=null){
                    urlPatternTableModel.removeTableModelListener(urlPatternTableModelSaveListener);
                }
                com.nortedor.nortedor.MetadataCache cache=this.nortedor.getMetadataCache();
                if(cache!=null){
                    if(urlTreeMetadataEventListener!=null) cache.removeMetadataEventListener(urlTreeMetadataEventListener);
                    cache.removeMetadataEventListener(clearedListener);
                }
            }
            this.nortedor=nortedor;
            com.nortedor.nortedor.MetadataCache cache=null;
            if(nortedor!=null){
                // Each default header is added only if the project has no header of that name yet,
                // so values the user set are kept.
                setDefaultHeaders();
                cache=nortedor.getMetadataCache();
                try {
                    // Snapshot of the URL count at open time, returned by getUrlCountSessionStart.
                    // If the read fails, the previous value stays.
                    urlCountSessionStart=nortedor.getURLCount();
                } catch (StorageException ex) {
                    handleException(ex);
                }

            }else{
                urlCountSessionStart=-1;
            }
            // Read after the field is replaced, so it counts the new store's diagnostics, or is
            // Integer.MIN_VALUE when no project is open.
            diagnosticCountSessionStart=this.getDiagnosticCount();
            // A tree root that already exists takes the new cache, or null when no project is
            // open, instead of being rebuilt.
            if(urlTreeRoot!=null) urlTreeRoot.setMetadataCache(cache);
            if(cache!=null){
                // Added here only if the tree listener already exists; createUrlTreeRoot adds it
                // itself when the tree is built later.
                if(urlTreeMetadataEventListener!=null) cache.addMetadataEventListener(urlTreeMetadataEventListener);
                cache.addMetadataEventListener(clearedListener);
            }

            // Replaces urlRuleSet with the set stored in the new project, or with an empty set
            // when there is none.
            loadURLRules();

            // Fills the list from the rules just loaded before the saver is reattached, so this
            // fill does not trigger a save.
            rulesListModel.setUrlRule(getURLRules());
            rulesListModel.addListDataListener(rulesSaver);
            
            // Both policies share the same rule set object, so rule edits saved later through
            // URLRulesSaver change what they use without another call.
            contentErrorPolicy.setRuleSet(urlRuleSet);
            checkReferencePolicy.setRuleSet(urlRuleSet);
            // The policies are installed only on a real store; with no project open they keep the
            // new rule set but are attached to nothing.
            if(this.nortedor!=null){
                nortedor.setContentErrorPolicy(contentErrorPolicy);
                nortedor.setReferencePolicy(checkReferencePolicy);
            }

            if(updater!=null) updater.setUrlRuleSet(urlRuleSet);
            loadVisibility();
        }
    }
    
    /**
     * Created once and reused for every project; setNortedor swaps its rule set and installs it on
     * each new store.
     */
    private ContentErrorPolicy contentErrorPolicy=new ContentErrorPolicy();
    
    /**
     * Like the content error policy, one instance serves every project, and setNortedor gives it
     * the current rules.
     */
    private CheckReferencePolicy checkReferencePolicy=new CheckReferencePolicy();
    
    
    /**
     * Adds the User-Agent, Accept-Language and Accept defaults in turn; each is skipped when the
     * project already has that header.
     */
    protected void setDefaultHeaders(){
        setDefaultUserAgent();
        setDefaultAcceptLanguage();
        setDefaultAcceptContentType();
    }
    
    /**
     * Asks for HTML and XHTML first, then XML with weight 0.9, then any type with weight 0.8.
     */
    protected void setDefaultAcceptContentType(){
        setDefaultHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    }
    
    protected void setDefaultAcceptLanguage(){
        setDefaultHeader("Accept-Language",URLConnectionUtilities.getDefaultLanguage());
    }
    
    public void setDefaultUserAgent(){
        setDefaultHeader("User-Agent",DEFAULT_USER_AGENT);
    }
    
    /**
     * Header names are compared without regard to case, so a stored "user-agent" keeps
     * "User-Agent" from being added. When the name is absent, a copy of the current map gets the
     * new entry and replaces the project's headers, and the map returned by getCommonHeaders is
     * not changed. The final call goes straight to the store, so an open project is required.
     */
    public void setDefaultHeader(String name,String value) {
        Map headers=getCommonHeaders();
        boolean found=false;
        if(headers!=null){
            Iterator entries=headers.entrySet().iterator();
            // Stops at the first match; entries with a null key never match.
            while(!found&&entries.hasNext()){
                java.util.Map.Entry entry=(java.util.Map.Entry)entries.next();
                Object key=entry.getKey();
                found=key!=null&&name.equalsIgnoreCase(key.toString());
            }
        }
        if(!found){
            Map newHeaders=new HashMap(headers);
            newHeaders.put(name,value);
            nortedor.setCommonHeaders(newHeaders);
        }
    }
    
    /**
     * Built on first request and kept for the life of this instance; when the project changes, its
     * root gets the new cache instead of the model being rebuilt.
     */
    private transient javax.swing.tree.DefaultTreeModel urlTreeModel=null;
    public javax.swing.tree.TreeModel getUrlTreeModel() {
        // The dispatcher receives the model as soon as it exists, so metadata events can reach it.
        if(urlTreeModel==null){
            urlTreeModel=createUrlTreeModel();
            getUrlTreeDispatcher().setTreeModel(urlTreeModel);
        }
        return urlTreeModel;
    }
    
    protected javax.swing.tree.DefaultTreeModel createUrlTreeModel() {
        return new javax.swing.tree.DefaultTreeModel(getUrlTreeRoot());
    }
    
    private transient com.nortedor.nortedor.swing.ProtocolsTreeNode urlTreeRoot=null;
    /**
     * Built lazily; the same root is kept across project switches.
     */
    public javax.swing.tree.TreeNode getUrlTreeRoot(){
        if(urlTreeRoot==null){
            urlTreeRoot=createUrlTreeRoot();
        }
        return urlTreeRoot;
    }
    
    /**
     * Builds the root over the current project's cache and subscribes it to the dispatcher, so
     * store events travel from the cache through the Swing listener and the dispatcher to the
     * root.
     */
    protected com.nortedor.nortedor.swing.ProtocolsTreeNode createUrlTreeRoot() {
        com.nortedor.nortedor.swing.ProtocolsTreeNode root=null;
        com.nortedor.nortedor.MetadataCache cache=null;
        com.nortedor.nortedor.Nortedor source=getNortedor();
        if(source!=null) cache=source.getMetadataCache();
        // The cache is null when no project is open. setNortedor supplies it later.
        root=new com.nortedor.nortedor.swing.ProtocolsTreeNode(cache,errHandler);
        com.nortedor.nortedor.swing.MetadataTreeModelEventDispatcher urlTreeDispatcher=getUrlTreeDispatcher();
        com.nortedor.nortedor.MetadataEventListener metaListener=getUrlTreeMetadataEventListener();
        urlTreeDispatcher.addMetadataEventListener(root);
        // Registered only when a project is open. setNortedor re-registers the listener on
        // each project switch.
        if(cache!=null) cache.addMetadataEventListener(metaListener);
        return root;
    }
    
    /**
     * Static placeholder tree with one node labelled Empty, shared by every instance and
     * independent of any project.
     */
    protected static  javax.swing.tree.DefaultMutableTreeNode defaultUrlTreeRoot=new javax.swing.tree.DefaultMutableTreeNode("Empty");
    protected static  javax.swing.tree.DefaultTreeModel defaultUrlTreeModel=new javax.swing.tree.DefaultTreeModel(defaultUrlTreeRoot);
    
    public static javax.swing.tree.TreeModel getDefaultUrlTreeModel() {
        return defaultUrlTreeModel;
    }
    transient protected com.nortedor.nortedor.swing.MetadataTreeModelEventDispatcher urlTreeDispatcher=null;
    
    /**
     * Created lazily; one dispatcher per instance serves both the tree model and the Swing
     * metadata listener.
     */
    protected com.nortedor.nortedor.swing.MetadataTreeModelEventDispatcher getUrlTreeDispatcher() {
        if(urlTreeDispatcher==null){
            urlTreeDispatcher=new com.nortedor.nortedor.swing.MetadataTreeModelEventDispatcher();
        }
        return urlTreeDispatcher;
    }
    
    private transient com.nortedor.nortedor.MetadataEventListener urlTreeMetadataEventListener=null;
    /**
     * One listener object per controller, wrapping the dispatcher. setNortedor adds this same
     * object to each new cache and removes it from the old one, so it must stay the same instance
     * across project switches.
     */
    protected com.nortedor.nortedor.MetadataEventListener getUrlTreeMetadataEventListener() {
        if(urlTreeMetadataEventListener==null) {
            urlTreeMetadataEventListener=new com.nortedor.nortedor.swing.SwingMetadataEventListener(getUrlTreeDispatcher());
        }
        return urlTreeMetadataEventListener;
    }
    
    /**
     * Created on the first add; every access is guarded by this object's monitor.
     */
    private transient java.util.ArrayList URLChangeListenerList;
    
    public synchronized void addURLChangeListener(URLChangeListener l) {
        if(URLChangeListenerList==null) {
            URLChangeListenerList = new java.util.ArrayList();
        }
        URLChangeListenerList.add(l);
    }
    
    public synchronized void removeURLChangeListener(URLChangeListener l) {
        if(URLChangeListenerList!=null){
            URLChangeListenerList.remove(l);
        }
    }
    
    /**
     * Copies the list under the lock and calls the listeners outside it, so a listener may add or
     * remove listeners, or take a long time, without disturbing the loop or holding the lock.
     */
    private void fireURLChangeListenerUrlChange(com.nortedor.nortedor.swing.URLChangeEvent event) {
        java.util.ArrayList list;
        synchronized (this) {
            if(URLChangeListenerList==null) {
                return;
            }
            list = (java.util.ArrayList) URLChangeListenerList.clone();
        }
        for(int i = 0;i<list.size();i++) {
            ((URLChangeListener)list.get(i)).urlChange(event);
        }
    }
    
    /**
     * Being a listener itself lets this controller pass events from other sources on to its own
     * listeners.
     */
    public void urlChange(com.nortedor.nortedor.swing.URLChangeEvent change) {
        fireURLChangeListenerUrlChange(change);
    }
    
    /**
     * Wraps the URL in an anonymous source and fires a change event to every registered URL change
     * listener.
     */
    public void displayURL(final URL url){
        com.nortedor.nortedor.swing.URLSource source=new com.nortedor.nortedor.swing.URLSource(){
            
            public URL getURL() {
                return url;
            }
            
        };
        com.nortedor.nortedor.swing.URLChangeEvent event=new com.nortedor.nortedor.swing.URLChangeEvent(source);
        urlChange(event);
    }
    
    
    /**
     * Every storage error caught in this class that is not only logged ends up here.
     */
    public void handleException(Throwable ex){
        getErrHandler().handleException(ex);
    }
    
    private transient com.nortedor.nortedor.swing.URLPatternTableModel urlPatternTableModel;

    /**
     * True while the model is being filled from the store, so the save listener does not write
     * each loaded row straight back.
     */
    private boolean isLoadingURLPatternTableModel=false;

    /**
     *  Get the shared URL pattern table model, loading it from the nortedor.
     *
     */
    public synchronized com.nortedor.nortedor.swing.URLPatternTableModel getURLPatternTableModel(){
        // Built once per project; setNortedor clears the field so that a new project gets a new
        // model. With no project open the model stays empty and gets no save listener.
        if(urlPatternTableModel==null){
            urlPatternTableModel=new com.nortedor.nortedor.swing.URLPatternTableModel();
            if(nortedor!=null){
                try{
                // Set inside the try so that the finally clears it even if reading the patterns
                // throws.
                isLoadingURLPatternTableModel=true;
                    Enumeration actionPatterns=nortedor.getActionPatterns();
                    
                    while(actionPatterns.hasMoreElements()){
                        Object actionPattern=actionPatterns.nextElement();
                        // Entries that are not URL patterns are reported
                        // and skipped without stopping the load.
                        try{
                            com.nortedor.nortedor.URLPattern pattern=(com.nortedor.nortedor.URLPattern)actionPattern;
                            urlPatternTableModel.setAction(pattern,nortedor.getAction(pattern));
                        }catch(ClassCastException cce){
                            cce.printStackTrace();
                        }
                    }
                }finally{
                    isLoadingURLPatternTableModel=false;
                }
                // Added after the load, so only later edits to the table trigger saveURLPatterns.
                urlPatternTableModel.addTableModelListener(urlPatternTableModelSaveListener);
            }
        }
        return urlPatternTableModel;
    }
    
    public class UrlPatternTableModelSaveListener implements javax.swing.event.TableModelListener{
        
        /**
         * Any table change outside a load saves the whole table, not just the changed row.
         */
        public void tableChanged(TableModelEvent tableModelEvent) {
            if(!isLoadingURLPatternTableModel) saveURLPatterns();
        }
    }
    
    private transient UrlPatternTableModelSaveListener urlPatternTableModelSaveListener=new UrlPatternTableModelSaveListener();

    /**
     * Rewrites every pattern action: all stored actions are removed, then each table row is
     * written back in row order. A StorageException stops the loop and is passed to the error
     * handler.
     */
    protected synchronized void saveURLPatterns() {
        com.nortedor.nortedor.Nortedor interm=getNortedor();
        if(interm!=null&&urlPatternTableModel!=null){
            try{            
                interm.removePatternActions();
                for(int rowIndex=0;rowIndex<urlPatternTableModel.getRowCount();rowIndex+=1){
                    com.nortedor.nortedor.URLPattern pattern=urlPatternTableModel.getRowPattern(rowIndex);
                    int action=urlPatternTableModel.getRowAction(rowIndex);
                    interm.setAction(pattern,action);
                }
            }catch(StorageException se){
                handleException(se);
            }
        }
    }
    
    /**
     * Order matters. Update work is stopped first. Visibility is saved while the project is still
     * set, because saveAsXml does nothing without one. setNortedor(null) detaches listeners
     * before the old store is closed.
     */
    public void close(){
        stopUpdateNotices();
        stopUpdate();
        saveVisibility();
        // The shared handler drops this instance's password source before the project is released.
        httpClientURLStreamHandler.setPasswordAuthenticationSource(null);
        com.nortedor.nortedor.Nortedor old=nortedor;
        setNortedor(null);
        if(old!=null){
            try{
                // A close failure is reported rather than thrown, so the exit sequence in
                // WebLightExitListener carries on.
                old.close();
            }catch(StorageException se){
                handleException(se);
            }
        }
    }
    
    private transient Thread updateThread=null;

    
    /**
     * At most one update thread runs at a time; a call while one is alive does nothing. A positive
     * license limit smaller than the cache's URL count throws before the thread starts: a limit of
     * 500 with 650 URLs throws, while a limit of 0 skips the check. Requires an open project,
     * since the cache is read from the store.
     */
    public void startUpdate() throws LicenseLimitExceededException{
        if(updateThread==null||!updateThread.isAlive()){
            long limit=Metadata.getLicenseLimit();
            try{
                if(limit>0&&limit<nortedor.getMetadataCache().countURLs()){
                    throw new LicenseLimitExceededException();
                }
                updateThread=new Thread(getUpdater());
                // One step below the caller's priority but not below the minimum: a caller at
                // normal priority 5 gives 4, a caller at 1 gives 1.
                updateThread.setPriority(Math.max(Thread.currentThread().getPriority()-1,Thread.MIN_PRIORITY));
                updateThread.start();
            }catch(StorageException se){
                handleException(se);
            }
        }
    }

    /**
     * Only asks the updater to cancel; this method does not wait for the update thread to end.
     */
    public void stopUpdate() {
        if(updater!=null){
            updater.cancel();
        }
    }

    /**
     * False when no updater has been created.
     */
    public boolean isUpdateCancelled() {
        return updater!=null&&updater.isCancelled();
    }
    
    /**
     * Like stopUpdate, this does nothing until the first getUpdater call has created the updater.
     */
    public void stopUpdateNotices() {
        if(updater!=null){
            updater.stopNotices();
        }
    }

    public void startUpdateNotices() {
        if(updater!=null){
            updater.startNotices();
        }
    }
    
    public javax.swing.JToggleButton.ToggleButtonModel getNotifyOnErrorToggleButtonModel(){
        return WebLightPreferences.getNotifyOnErrorToggleButtonModel();
    }

    /**
     * The error notification flag is read from and written to the updater, creating it if needed,
     * while the authenticate and timeout flags below live in the preferences.
     */
    public boolean isNotifyOnError(){
        return getUpdater().isNotifyOnError();
    }
    
    public void setNotifyOnError(boolean notify){
        getUpdater().setNotifyOnError(notify);
    }
    
    public javax.swing.JToggleButton.ToggleButtonModel getNotifyAuthenticateModel(){
        return WebLightPreferences.getNotifyOnAuthenticateToggleButtonModel();
    }
    
    public boolean isNotifyAuthenticate(){
        return WebLightPreferences.isNotifyOnAuthenticate();
    }
    
    public void setNotifyAuthenticate(boolean notify){
        WebLightPreferences.setNotifyOnAuthenticate(notify);
    }

        
    public javax.swing.JToggleButton.ToggleButtonModel getNotifyOnTimeoutModel(){
        return WebLightPreferences.getNotifyOnTimeoutToggleButtonModel();
    }

    public boolean isNotifyOnTimeout(){
        return WebLightPreferences.isNotifyOnTimeout();
    }

    public void setNotifyOnTimeout(boolean notify){
        WebLightPreferences.setNotifyOnTimeout(notify);
    }


    /**
     * Created lazily by getUpdater and kept across project changes; setNortedor points it at each
     * new store.
     */
    private transient SwingNortedorUpdater updater=null;

    /**
     * Both are set per instance by initHttpClientURLStreamHandler; the authenticator wraps the
     * manager.
     */
    private transient PasswordAuthenticationManager passwordAuthenticationManager;
    private transient PasswordAuthenticator passwordAuthenticationSource;
    
    
    /**
     * A snapshot of the roots
     */
    
    public URL[] getStartingUrls() {
        // Copies the store's roots into a new array, so later root changes do not alter it.
        // Returns an empty array, never null, when no project is open or the read fails.
        com.nortedor.nortedor.Nortedor nortedor=getNortedor();
        if(nortedor!=null){
            try{
                URLEnumeration urls=nortedor.listRoots();
                java.util.ArrayList returns=new java.util.ArrayList();
                while(urls.hasMoreElements()){
                    returns.add(urls.nextURL());
                }
                return (URL[])(URL[])returns.toArray(new URL[returns.size()]);
            }catch(StorageException ex){
                handleException(ex);
                return new URL[0];
            }
        }else{
            return new URL[0];
        }
    }

    /**
     * The first call builds the updater from the current preferences, with the timeout multiplied
     * by 1000 (30 becomes 30000), and gives it the current store and rule set. Later preference
     * changes reach it through WebLightPreferenceListener. The password manager is set again on
     * every call.
     */
    public SwingNortedorUpdater getUpdater() {
        if(updater==null) {
            updater = new SwingNortedorUpdater(WebLightPreferences.getConnectionsTotal());
            updater.setMaxAttempts(WebLightPreferences.getUpdateAttempts());
            updater.setMaxHostConnections(WebLightPreferences.getConnectionsHost());
            updater.setTimeout(WebLightPreferences.getUpdateTimeout()*1000);
            updater.setNortedor(this.getNortedor());
            updater.setUrlRuleSet(urlRuleSet);
        }
        updater.setPasswordAuthenticationManager(this.getPasswordAuthenticationManager());
        return updater;
    }

    /**
     * False before the first startUpdate and after the thread has finished.
     */
    public boolean isUpdating() {
        return updateThread!=null&&updateThread.isAlive();
    }

    public PasswordAuthenticationManager getPasswordAuthenticationManager() {
        return passwordAuthenticationManager;
    }

    /**
     * Returns false without prompting when data is null or its response code does not call for
     * authentication. Otherwise a new authenticator over the shared manager, parented to the given
     * component, decides whether the credentials changed; a StorageException leaves the result
     * true.
     */
    public boolean authenticate(java.awt.Component parent,Metadata data) {
        boolean returns=data!=null&&URLConnectionUtilities.isAuthenticationRequired(data.getResponseCode());
        if(returns){
            try{
                PasswordAuthenticator pa=new PasswordAuthenticator();
                pa.setManager(getPasswordAuthenticationManager());
                pa.setParentComponent(parent);
                returns=pa.isAuthenticationChanged(data);
            }catch(StorageException se){
                handleException(se);
            }
        }
        return returns;
    }
    
    
    
    /**
     * The layout is saved while the project name is still set, then the project is closed, then
     * the application exits.
     */
    public class WebLightExitListener implements com.bellelor.swing.WindowManagerExitListener{
        public void exitPerformed(com.bellelor.swing.WindowManagerExitEvent event) {
            WebLight.this.saveLayoutProperties(event.getWindowManager());
            WebLight.this.close();
            WebLightApplication.getInstance().exit(event);
        }
    }
    
    
    
    private transient WebLightExitListener exitListener=null;
    
    public com.bellelor.swing.WindowManagerExitListener getExitListener() {
        if(exitListener==null) {
            exitListener=new WebLightExitListener();
        }
        return exitListener;
    }
    
    /**
     * Requires an open project, since the string is parsed by the store.
     */
    public URL getURL(String stringFormat) throws MalformedURLException {
        return getNortedor().getURL(stringFormat);
    }
    
    /**
     *  Get the refreshed contents for a piece of metadata.
     *
     *  This is a convenience method that logs the exceptions and returns null
     *  when the contents cannot be read.
     *
     */
    public com.bellelor.io.InputStreamSource getSource(Metadata data){
        com.nortedor.nortedor.Nortedor interm=getNortedor();
        if(interm!=null&&data!=null){
            com.bellelor.io.InputStreamSource source=null;
            try{
                // Last modified is set to 0 before fetching, and the fetched contents are written
                // back to the store with updateContents.
                data.setLastModified(0);
                source=interm.getUpdatedContents(data,true);
                interm.updateContents(data,source);
                if(LOG.isTraceEnabled()) LOG.trace("getSource("+data.getURL()+") returns"+source);
            }catch(com.bellelor.util.SystemException syse){
                LOG.error("Cannot get source",syse);
            }catch(StorageException se){
                LOG.error("Cannot update contents",se);
            }catch(WWContentHandlerException wche){
                LOG.error("Cannot update contents",wche);
            }catch(java.io.IOException ioe){
                LOG.error("Cannot update contents",ioe);
            }
            // After a caught failure this is null if the fetch failed, or the fetched source if
            // only the store update failed.
            return source;
        }else{
            return null;
        }
    }
    
    /**
     * Value 0 is the default priority of every set built by getDefaultPriorities; the lookups
     * below return it when nothing else matches.
     */
    public static final Double PRIORITY_UNKNOWN_VALUE=new Double(0D);
    public static final String PRIORITY_UNKNOWN_LABEL="Unknown";

    /**
     * Builds a new set on each call with Unknown at 0 and High, Medium and Low at 10, 100 and
     * 1000.
     */
    public static PrioritySet getDefaultPriorities(){
        PrioritySet priorities=new PrioritySet(PRIORITY_UNKNOWN_VALUE,PRIORITY_UNKNOWN_LABEL);
        priorities.setLabel(new Double(10D),"High");
        priorities.setLabel(new Double(100D),"Medium");
        priorities.setLabel(new Double(1000D),"Low");
        return priorities;
    }

    /**
     * The priorities for the project.
     */
    private transient PrioritySet priorities=getDefaultPriorities();

    /**
     * One set per instance, built from the defaults; its values are what the stored priority
     * properties refer to.
     */
    public PrioritySet getPrioritySet(){
        return priorities;
    }
    
    /** The property prefix for html error priority (issue) properties.
     */
    private static final String HTML_ERROR_PRIORITY_PREFIX="com.bellelor.weblight.priority.htmlerror.";

    /** create the property name for the priority (issue) associated with
     * a description.
     */
    protected String getHtmlErrorPriorityPropertyName(String htmlDescription){
        // The description is appended unchanged, so "missing alt" becomes the prefix followed by
        // "missing alt".
        return HTML_ERROR_PRIORITY_PREFIX+htmlDescription;
    }
    
    /**
     * Cache from description to priority, filled by both the setter and the getter; setNortedor
     * empties it.
     */
    private transient Map htmlErrorPriorityMap=new HashMap();
    
    /**
     * Writes the priority value of every description as a project property in one putAllProperties
     * call and updates the cache. A null array does nothing and an empty one writes nothing; any
     * other array requires an open project.
     */
    public void setPriorityHtmlDescriptions(PrioritySet.Priority priority, String[] htmlDescriptions) {
        if(htmlDescriptions!=null){
            Properties props=new Properties();
            for(int descIndex=0;descIndex<htmlDescriptions.length;descIndex+=1){
                String htmlDescription=htmlDescriptions[descIndex];
                props.setProperty(getHtmlErrorPriorityPropertyName(htmlDescription),priority.getValue().toString());
                htmlErrorPriorityMap.put(htmlDescription,priority);
            }
            if(props.size()>0){
                try {
                    getNortedor().putAllProperties(props);
                } catch (StorageException se) {
                    handleException(se);
                }
            }
        }
    }
    
    /**
     * Looks in the cache first, then in the project property, then falls back to the set's
     * default. A stored value is parsed as a Double and matched in the priority set, so "100"
     * gives Medium in the default set. An unparsable value is logged and the default is returned.
     * A cache miss requires an open project.
     */
    public PrioritySet.Priority getHtmlErrorPriority(String htmlDescription) {
        PrioritySet.Priority returns=(PrioritySet.Priority)htmlErrorPriorityMap.get(htmlDescription);
        if(returns==null){
            try {
                String value=getNortedor().getProperty(getHtmlErrorPriorityPropertyName(htmlDescription));
                if(value!=null){
                    try{
                        returns=getPrioritySet().findPriorityByValue(Double.valueOf(value));
                        htmlErrorPriorityMap.put(htmlDescription,returns);
                    }catch(NumberFormatException nfe){
                        LOG.warn("getHtmlErrorPriority("+htmlDescription+") "+value,nfe);
                    }
                }
            } catch (StorageException se) {
                handleException(se);
            }
        }
        if(returns==null){
            returns=getPrioritySet().getDefault();
        }
        return returns;
    }

    /** The property prefix for non-html error priority (issue) properties.
     */
    private static final String LINK_ERROR_PRIORITY_PREFIX="com.bellelor.weblight.priority.linkerror.";
    
    /**
     * The response code is appended in decimal, so 404 becomes the prefix followed by "404".
     */
    protected String getResponseCodePriorityPropertyName(int responseCode) {
        return LINK_ERROR_PRIORITY_PREFIX+responseCode;
    }
    
    
    /**
     * Keyed by Integer response code; setNortedor empties it along with the HTML cache.
     */
    private transient Map linkErrorPriorityMap=new HashMap();
    
    /**
     * Same scheme as setPriorityHtmlDescriptions, keyed by response code; here the priority is the
     * second argument.
     */
    public void setResponseCodePriorities(int[] responseCodes,PrioritySet.Priority priority) {
        if(responseCodes!=null){
            Properties props=new Properties();
            for(int descIndex=0;descIndex<responseCodes.length;descIndex+=1){
                int responseCode=responseCodes[descIndex];
                props.setProperty(getResponseCodePriorityPropertyName(responseCode),priority.getValue().toString());
                linkErrorPriorityMap.put(new Integer(responseCode),priority);
            }
            if(props.size()>0){
                try {
                    getNortedor().putAllProperties(props);
                } catch (StorageException se) {
                    handleException(se);
                }
            }
        }
    }
    
    /**
     * Lookup order matches getHtmlErrorPriority: cache, then project property, then the set's
     * default.
     */
    public PrioritySet.Priority getResponseCodePriority(int responseCode){
        Integer code=new Integer(responseCode);
        PrioritySet.Priority returns=(PrioritySet.Priority)linkErrorPriorityMap.get(code);
        if(returns==null){
            try {
                String value=getNortedor().getProperty(getResponseCodePriorityPropertyName(responseCode));
                if(value!=null){
                    try{
                        returns=getPrioritySet().findPriorityByValue(Double.valueOf(value));
                        linkErrorPriorityMap.put(code,returns);
                    }catch(NumberFormatException nfe){
                        LOG.warn("getResponseCodePriority("+code+") "+value,nfe);
                    }
                }
            } catch (StorageException se) {
                handleException(se);
            }
        }
        if(returns==null){
            returns=getPrioritySet().getDefault();
        }
        return returns;

    }

    /**
     * Holds only hidden descriptions, each mapped to FALSE; a missing key means visible. Stored in
     * the project as an XML document.
     */
    private transient Map htmlErrorVisibilityMap=new HashMap();
    
    private static final String HTML_VISIBILITY_MAP_NAME=WebLight.class.getName()+".htmlVisibilityMap";
    
    /**
     * Hiding stores FALSE and showing removes the entry, so this method never puts TRUE in the
     * map.
     */
    public void setVisibilityHtmlDescriptions(boolean visible,String[] htmlDescriptions) {
        Boolean value=visible?Boolean.TRUE:Boolean.FALSE;
        for(int hIndex=0; hIndex<htmlDescriptions.length;hIndex+=1){
            if(!visible){
                htmlErrorVisibilityMap.put(htmlDescriptions[hIndex],value);
            }else{
                htmlErrorVisibilityMap.remove(htmlDescriptions[hIndex]);
            }
        }
    }
    
    /**
     * A missing entry counts as visible; only a stored FALSE hides the description.
     */
    public boolean getVisibilityHtmlDescription(String htmlDescription){
        Object returns=(Boolean)htmlErrorVisibilityMap.get(htmlDescription);
        if(returns instanceof Boolean) return ((Boolean)returns).booleanValue();
        return true;
    }
    
    protected void saveHtmlErrorVisibilityMap() throws java.io.IOException,StorageException {
        saveAsXml(HTML_VISIBILITY_MAP_NAME,htmlErrorVisibilityMap);
    }
    
    /**
     * Merges into the existing map rather than replacing it, which is why loadVisibility clears
     * the map first. A missing or non-map document leaves it unchanged.
     */
    protected void loadHtmlErrorVisibilityMap() throws java.io.IOException,StorageException {
        Object map=loadXml(HTML_VISIBILITY_MAP_NAME);
        if(map instanceof Map){
            htmlErrorVisibilityMap.putAll((Map)map);
        }else if(LOG.isDebugEnabled()){
            LOG.debug("Expected Map for "+HTML_VISIBILITY_MAP_NAME+" got "+(map==null?" null ":map.getClass().getName()));
        }
    }

    /**
     * The single place where encoders for stored documents are made; saveAsXml and saveURLRules
     * both use it.
     */
    private XMLEncoder createXMLEncoder(java.io.OutputStream stream){
        XMLEncoder returns=new XMLEncoder(stream);
        return returns;
    }

    /**
     * Encodes the object with XMLEncoder into memory and stores the text as a named project
     * document. The encoder is closed before the bytes are read so the whole XML, closing tags
     * included, is written. Does nothing when no project is open. The bytes become text in the
     * platform default charset, as getBytes in loadXml uses.
     */
    public void saveAsXml(String name, Object map) throws StorageException {
        Nortedor nortedor=getNortedor();
        if(nortedor!=null){
            try{
                java.io.ByteArrayOutputStream byteStream=new java.io.ByteArrayOutputStream();
                XMLEncoder saver=createXMLEncoder(byteStream);
                saver.writeObject(map);
                saver.flush();
                saver.close();
                byteStream.close();
                if(LOG.isDebugEnabled())LOG.debug("saveAsXml "+byteStream.toString());
                nortedor.putDocument(name,byteStream.toString());
            }catch(java.io.IOException ioe){
                throw new StorageException("Error saving "+name,ioe);
            }
        }
    }

    /**
     * Returns null when no project is open or no document has that name; otherwise decodes and
     * returns the document's first object, leaving the type check to the caller.
     */
    public Object loadXml(String name)throws StorageException{
        if(nortedor==null) return null;
        String doc=nortedor.getDocument(name);
        if(LOG.isDebugEnabled()) LOG.debug("Loaded "+name+" "+doc);
        if(doc!=null){
            try{
                java.io.ByteArrayInputStream docStream=new java.io.ByteArrayInputStream(doc.getBytes());
                XMLDecoder decoder=new XMLDecoder(docStream);
                Object returns=decoder.readObject();
                docStream.close();
                return returns;
            }catch(java.io.IOException ioe){
                throw new StorageException("Error loading "+name,ioe);
            }
        }
        return null;
    }

    
    
    /** Set a project property in the nortedor.
     */
    public void setProperty(String propertyName,String propertyValue) throws StorageException {
        Nortedor nortedor=getNortedor();
        if(nortedor!=null){
            nortedor.setProperty(propertyName,propertyValue);
        }else{
            // Unlike getProperty, which logs and returns null, a closed project is an error here.
            throw new StorageException("Cannot set property "+propertyName+" when the project is closed.");
        }
    }
    
    /** Get a project property from the nortedor, or null when the project is closed.
     */
    public String getProperty(String propertyName) throws StorageException {
        Nortedor nortedor=getNortedor();
        if(nortedor!=null){
            return nortedor.getProperty(propertyName);
        }else{
            LOG.warn("Cannot get property "+propertyName+" when the project is closed.");
            return null;
        }
    }

    /**
     * Same scheme as the HTML visibility map, keyed by Integer response code.
     */
    private transient Map responseCodeVisibilityMap=new HashMap();
    
    private static final String RESPONSE_CODE_VISIBILITY_MAP_NAME=WebLight.class.getName()+".responseCodeVisibilityMap";
    
    protected void saveResponseCodeVisibilityMap() throws java.io.IOException,StorageException {
        saveAsXml(RESPONSE_CODE_VISIBILITY_MAP_NAME,responseCodeVisibilityMap);
    }
    
    protected void loadResponseCodeVisibilityMap() throws java.io.IOException,StorageException {
        Object map=loadXml(RESPONSE_CODE_VISIBILITY_MAP_NAME);
        if(map instanceof Map){
            responseCodeVisibilityMap.putAll((Map)map);
        }else if(LOG.isDebugEnabled()){
            LOG.debug("Expected Map for "+RESPONSE_CODE_VISIBILITY_MAP_NAME+" got "+(map==null?" null ":map.getClass().getName()));
        }
    }
    
    /**
     * Same rule as setVisibilityHtmlDescriptions: hiding {404, 500} stores two FALSE entries, and
     * showing 404 later removes one of them.
     */
    public void setVisibilityResponseCode(boolean visible,int[] responseCodes) {
        Boolean value=visible?Boolean.TRUE:Boolean.FALSE;
        for(int rIndex=0; rIndex<responseCodes.length;rIndex+=1){
            Integer key=new Integer(responseCodes[rIndex]);
            if(!visible){
                responseCodeVisibilityMap.put(key,value);
            }else{
                responseCodeVisibilityMap.remove(key);
            }
        }
    }

    
    /**
     * Any code without a stored FALSE is visible.
     */
    public boolean getVisibilityResponseCode(int responseCode){
        Object returns=(Boolean)responseCodeVisibilityMap.get(new Integer(responseCode));
        if(returns instanceof Boolean) return ((Boolean)returns).booleanValue();
        return true;
    }
    
    /**
     * The two maps go into separate documents; a failure on the first skips the second, and the
     * user is warned instead of an exception being thrown. With no project open nothing is
     * written.
     */
    public void saveVisibility(){
        try {
            saveHtmlErrorVisibilityMap();
            saveResponseCodeVisibilityMap();
        } catch (java.io.IOException ioe){
            LOG.warn("Error saving visibility",ioe);
            warn("Your issue settings cannot be saved at this time.",ioe);
        } catch (StorageException se){
            LOG.warn("Error saving visibility",se);
            warn("Your issue settings cannot be saved at this time.",se);
        }
    }
    
    /**
     * Both maps are emptied first so no settings from the previous project remain, even when
     * loading fails or no project is open.
     */
    public void loadVisibility() {
        responseCodeVisibilityMap.clear();
        htmlErrorVisibilityMap.clear();
        if(nortedor!=null) try {
            loadHtmlErrorVisibilityMap();
            loadResponseCodeVisibilityMap();
        } catch (java.io.IOException ioe) {
            LOG.error("Error loading visibility",ioe);
            warn("Your issue settings cannot be loaded at this time.",ioe);
        } catch (StorageException se) {
            warn("Your issue settings cannot be loaded at this time.",se);
        }
    }
    
    /**
     * Layout save and load use this name to find the project id; while it is null they do nothing.
     */
    private String projectName;
    public void setProjectName(String name) {
        this.projectName=name;
    }
    
    public String getProjectName(){
        return projectName;
    }

    private static int DEFAULT_MAX_HOST_CONNECTIONS=2;
    
    private static int DEFAULT_MAX_THREADS=8;
    
    private static int DEFAULT_TIMEOUT=10*1000;

    private static final boolean DEFAULT_NOTIFY_ON_ERROR=true;

    private static final boolean DEFAULT_NOTIFY_ON_TIMEOUT=true;
    
    private static final boolean DEFAULT_NOTIFY_AUTHENTICATE=true;
    
    private static int DEFAULT_MAX_CONNECTION_ATTEMPTS=1;
        
    /**
     * Writes the window manager's layout to wml<id>.properties in the data directory, so a project
     * id of 7 gives wml7.properties. An unknown project name only logs a warning; manager and file
     * errors warn the user.
     */
    public void saveLayoutProperties(com.bellelor.swing.WindowManager windowManager){
        String name=getProjectName();
        LOG.debug("saveLayoutProperties "+name);
        if(name!=null){
            try {
                String id=ProjectManager.getProjectManager().findProjectId(name);
                if(id!=null){
                    com.bellelor.util.PropertiesFile pf;
                    Properties wmProps=windowManager.getLayoutProperties();
                    pf=new com.bellelor.util.PropertiesFile(new java.io.File(Main.getDataDirectory(), "wml" + id + ".properties"));
                    // Old entries are removed first so keys no longer in the layout do not remain
                    // in the file.
                    pf.clear();
                    pf.putAll(wmProps);
                    pf.save();
                }else{
                    LOG.warn("saveLayoutProperties unknown project "+name);
                }
            } catch (ProjectManagerException pme) {
                LOG.warn("saveLayoutProperties",pme);
                warn("Your project layout cannot be saved at this time.",pme);
            }catch(java.io.IOException ioe){
                LOG.warn("saveLayoutProperties",ioe);
                warn("Your project's layout cannot be saved at this time.",ioe);
            }
        }
    }
    
    /**
     * Warnings go through the shared system handler, not through errHandler.
     */
    public void warn(java.awt.Component parent,String text,Throwable thrown) {
        SystemExceptionHandler.getInstance().warn(parent,text,thrown);
    }
    
    public void warn(String text,Throwable thrown) {
        warn(null,text,thrown);
    }
    
    /**
     * Reads the wml<id>.properties file written by saveLayoutProperties and hands it to the window
     * manager.
     */
    public void loadLayoutProperties(com.bellelor.swing.WindowManager windowManager){
        String name=getProjectName();
        LOG.debug("loadLayoutProperties "+name);
        if(name!=null){
            try {
                String id=ProjectManager.getProjectManager().findProjectId(name);
                if(id!=null){
                    com.bellelor.util.PropertiesFile pf;
                    pf=new com.bellelor.util.PropertiesFile(new java.io.File(Main.getDataDirectory(), "wml" + id + ".properties"));

                    windowManager.setLayoutProperties(pf);
                }else{
                    LOG.warn("loadLayoutProperties unknown project "+name);
                }
            } catch (ProjectManagerException pme) {
                LOG.warn("loadLayoutProperties",pme);
                warn("Your project's layout cannot be restored at this time.",pme);
            }catch(FileNotFoundException fne){
                // No saved layout for this project yet.
            }catch(java.io.IOException ioe){
                LOG.warn("loadLayoutProperties",ioe);
                warn("Your project's layout cannot be restored at this time.",ioe);
            }
        }
    }
    
    /** Return the URL checking rules.
     */
    public URLRule[] getURLRules(){
        // Reads from the list model, the copy the user edits, not from urlRuleSet.
        return rulesListModel.getUrlRule();
    }
    
    /** Returns whether the nofollow statuses should be ignored or not.
     */
    public boolean isIgnoreNofollow() {
        // False when no project is open.
        return this.nortedor!=null && this.nortedor.isIgnoreNofollow();
    }
    
    /** Set whether the nofollow statuses should be ignored.
     * Warns the user if the project is closed.
     */
    public void setIgnoreNofollow(boolean ignoreNofollow) {
        if(this.nortedor!=null){
            this.nortedor.setIgnoreNofollow(ignoreNofollow);
        }else{
            // No exception is passed, so the warning carries only the text.
            warn("Checking rules cannot be updated. The project is closed.",null);
        }
    }
    
    
    
    
    public boolean hasURLRules(){
        return rulesListModel.getSize()>0;
    }

    public boolean hasPatternActions(){
        // True as soon as the store holds one pattern action.
        return nortedor!=null&&nortedor.getActionPatterns().hasMoreElements();
    }
        
    /**
     * True only when the project has pattern actions but no URL rules, for example no rules and
     * three pattern actions.
     */
    public boolean shouldConvertRules(){
        return !hasURLRules()&&hasPatternActions();
    }
    
    /**
     * Translates the store's pattern actions into rules and replaces the rule list with them;
     * requires an open project.
     */
    public void convertPatternActions(){
        URLPatternTranslator trans=new URLPatternTranslator();
        setURLRules(trans.transformActionPatterns(getNortedor()));
    }

    /**
     *  Store the checking rules.
     *  They replace any rules previously set.
     */
    public void setURLRules(URLRule[] rules){
        rulesListModel.setUrlRule(rules);
    }
    
    /**
     * Document name of the encoded rule set in the project store, shared by loadURLRules and
     * saveURLRules.
     */
    private static final String URL_RULES_NAME="url_rules";

    
    /**
     * Blocks saveURLRules while loadURLRules fills the list; the lock alone would not, because it
     * is reentrant and the save runs on the loading thread.
     */
    private boolean isLoadingURLRules=false;
    
    /**
     * Encodes the whole rule set as XML and stores it under url_rules. Requires an open project;
     * failures warn the user and are not thrown.
     */
    protected synchronized void saveURLRules(){
        if(!isLoadingURLRules){
            java.io.ByteArrayOutputStream byteStream=new java.io.ByteArrayOutputStream();
            XMLEncoder saver=createXMLEncoder(byteStream);
            saver.writeObject(urlRuleSet);
            saver.flush();
            saver.close();
            try{
                byteStream.close();
                if(LOG.isDebugEnabled()){
                    LOG.debug("saveURLRules "+byteStream.toString());
                }

                getNortedor().putDocument(URL_RULES_NAME,byteStream.toString());
            }catch(java.io.IOException ioe){
                LOG.error("URLRules cannot be saved",ioe);
                warn("Your URL rules cann be saved at this time.",ioe);
            } catch (StorageException se) {
                warn("Your URL rules cannot be saved at this time.",se);
            }
        }
    }
    
    /**
     * Starts from an empty rule set, so a project with no stored document, or a failed load, gets
     * no rules. The decoded object is cast to URLRuleSet and the list model is then filled from
     * it.
     */
    protected synchronized void loadURLRules(){
        isLoadingURLRules=true;
        urlRuleSet=new URLRuleSet();
        Nortedor nortedor=getNortedor();
        if(nortedor!=null){
            try{
                String rules=nortedor.getDocument(URL_RULES_NAME);
                if(LOG.isDebugEnabled()) LOG.debug("Loaded rules "+rules);
                if(rules!=null){
                    java.io.ByteArrayInputStream rulesStream=new java.io.ByteArrayInputStream(rules.getBytes());
                    XMLDecoder decoder=new XMLDecoder(rulesStream);
                    urlRuleSet=(URLRuleSet)decoder.readObject();
                    rulesStream.close();
                }else{
                    LOG.debug("url_rules not set");
                }
            }catch(java.io.IOException ioe){
                LOG.error("URLRules cannot be loaded",ioe);
                warn("Your URL rules cannot be loaded at this time.",ioe);
            }catch(StorageException se){
                warn("Your URL rules cannot be loaded at this time.",se);
            }
        }
        rulesListModel.setUrlRule(urlRuleSet.getRules());
        isLoadingURLRules=false;
    }

    /**
     * Changes the rule set shared with the policies and the updater, then stores it.
     */
    public void setDefaultURLActions(Object[] actions){
        urlRuleSet.setDefaultActions(actions);
        saveURLRules();
    }

    public Object[] getDefaultURLActions(){
        return urlRuleSet.getDefaultActions();
    }
    
    /**
     * The rule set in force. loadURLRules replaces the object, and setNortedor then gives the new
     * one to the policies and the updater.
     */
    private URLRuleSet urlRuleSet=new URLRuleSet();
    
    /**
     * Added to the rules list model by setNortedor once the list has been filled.
     */
    private transient URLRulesSaver rulesSaver=new URLRulesSaver();
    
    /**
     * Any add, remove or change in the list copies its rules into urlRuleSet and stores the whole
     * set, so each edit is saved at once.
     */
    public final class URLRulesSaver implements javax.swing.event.ListDataListener,java.io.Serializable{
        public void intervalRemoved(javax.swing.event.ListDataEvent e) {
            saveRules();
        }

        public void intervalAdded(javax.swing.event.ListDataEvent e) {
            saveRules();
        }

        public void contentsChanged(javax.swing.event.ListDataEvent e) {
            saveRules();
        }
        
        private void saveRules(){
            urlRuleSet.setRules(rulesListModel.getUrlRule());
            saveURLRules();
        }
    }

    /**
     * One list model kept across projects; setNortedor refills it from each store.
     */
    private RulesListModel rulesListModel=new RulesListModel();
    
    /**
     * Edits made through this model are saved at once by URLRulesSaver after setNortedor has
     * attached it.
     */
    public RulesListModel getURLRulesListModel(){
        return rulesListModel;
    }
    
    /**
     * Listens for metadata clear events and clears the URL tree view.
     */
    public final class MetadataClearListener implements com.nortedor.nortedor.MetadataEventListener{
        /**
         * Only the cleared event matters to this listener, so individual changes are ignored.
         */
        public void metadataChange(com.nortedor.nortedor.MetadataEvent event) {
        }
        
        /**
         * May be called on any thread; off the event dispatch thread it posts itself with
         * invokeLater, so the tree is only changed on that thread. Removing the root's children
         * and then calling nodeStructureChanged tells views to redraw from the empty root.
         */
        public void metadataCleared() {
            LOG.debug("Clearing URL Tree");
            if(javax.swing.SwingUtilities.isEventDispatchThread()){
                if(urlTreeModel!=null){
                    Object o=urlTreeModel.getRoot();
                    if(o instanceof javax.swing.tree.DefaultMutableTreeNode){
                        javax.swing.tree.DefaultMutableTreeNode rootNode=(javax.swing.tree.DefaultMutableTreeNode)o;
                        rootNode.removeAllChildren();
                        urlTreeModel.nodeStructureChanged(rootNode);
                    }else{
                        LOG.info("Expected DefaultMutableTreeNode got "+o);
                    }
                    LOG.debug("URL Tree Cleared");
                }else{
                    LOG.debug("URL Tree is empty");
                }
            }else{
                javax.swing.SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        metadataCleared();
                    }
                });
            }
        }
    }
    
    /**
     * Null when no project is open or the URL is null.
     */
    public Metadata getMetadata(URL url) throws StorageException {
        return nortedor!=null&&url!=null?nortedor.getMetadata(url):null;
    }
    
    
    /**
     * False when no project is open or the URL is null; otherwise the store decides.
     */
    public boolean isAcceptingReferences(URL url){
        if(nortedor!=null&&url!=null){
            return nortedor.isAcceptingReferences(url);
        }else{
            return false;
        }
    }
    
    /**
     * Uses a newly built default MetadataFormat.
     */
    public void writeURLsStatusAsText(Writer writer, String urlPrefix) throws IOException {
        writeURLsStatusAsText(writer,urlPrefix,new MetadataFormat());
    }
    
    /**
     * Writes the formatter's header line, then one formatted line for each URL, in the cache's
     * order, whose external form starts with urlPrefix. A null or empty prefix keeps every URL;
     * the match is a plain string prefix, so it has to include the scheme and host. Storage
     * failures end the output and go to the error handler, while writer IOExceptions are thrown.
     * Requires an open project.
     */
    public void writeURLsStatusAsText(Writer writer, String urlPrefix,MetadataFormat formatter) throws IOException {
        com.nortedor.nortedor.Nortedor nortedor=getNortedor();
        try{
            com.nortedor.nortedor.MetadataCache cache=nortedor.getMetadataCache();
            URLEnumeration urls=cache.getOrderedURLs();
            // The header line ends with this separator, defaulting to CRLF if the property is
            // missing, while each URL line reads the property directly.
            String eol=System.getProperty("line.separator","\r\n");
            writer.write(formatter.getHeader());
            writer.write(eol);
            StringBuffer line=new StringBuffer();
            boolean acceptAll=urlPrefix==null||urlPrefix.length()==0;
            while(urls.hasMoreElements()){
                URL url=urls.nextURL();
                if(acceptAll||url.toExternalForm().startsWith(urlPrefix)){
                    Metadata data=nortedor.getMetadata(url);
                    int len=line.length();
                    // One buffer is reused for every line and emptied before each URL is
                    // formatted.
                    if(len>0) line.delete(0,len);
                    formatter.format(data,line);
                    line.append(System.getProperty("line.separator"));
                    writer.write(line.toString());
                }
            }
                
        }catch(StorageException se){
            handleException(se);
        }
    }

    /**
     * 0 when no project is open, unlike the session-start count, which uses -1.
     */
    public long getURLCount() throws StorageException {
        long count;
        com.nortedor.nortedor.Nortedor term=getNortedor();
        if(term!=null){
            count=term.getURLCount();
        }else{
            count=0;
        }
        return count;
    }
    
    /**
     * Updater settings change live only once the updater exists; before that, getUpdater reads the
     * preferences when it creates it. For example an updateTimeout of 20 becomes
     * setTimeout(20000). A networkConfigurationUpdated key applies the proxy settings again.
     */
    private class WebLightPreferenceListener implements java.util.prefs.PreferenceChangeListener {
        public void preferenceChange(java.util.prefs.PreferenceChangeEvent evt) {
            boolean consumed=false;
            String key=evt.getKey();
            if(updater!=null){
                if("updateTimeout".equals(key)){
                    updater.setTimeout(WebLightPreferences.getUpdateTimeout()*1000);
                    consumed=true;
                }else if("connectionsHost".equals(key)){
                    updater.setMaxHostConnections(WebLightPreferences.getConnectionsHost());
                    consumed=true;
                }else if("connectionsTotal".equals(key)){
                    updater.setMaxThreads(WebLightPreferences.getConnectionsTotal());
                    consumed=true;
                }else if("updateAttempts".equals(key)){
                    updater.setMaxAttempts(WebLightPreferences.getUpdateAttempts());
                    consumed=true;
                }
            }
            if(!consumed&&"networkConfigurationUpdated".equals(key)){
                configureNetwork();
            }
        }
    }
    
    /**
     * Added to the preferences in the constructor.
     */
    private WebLightPreferenceListener webLightPreferenceListener=new WebLightPreferenceListener();


    /**
     * Configure the network according to the current preferences.
     */
    private void configureNetwork(){
        // Direct removes the proxy host system properties and Manual sets them from the
        // preferences; any other type goes to the error handler and leaves the properties as they
        // are. These are JVM-wide system properties, so they apply to every connection that reads
        // them.
        NetworkConfiguration.NetworkConnectionType configType=WebLightPreferences.getNetworkConnectionType();
        switch(configType){
            case Direct:
                configureNetworkDirect();
                break;
            case Manual:
                configureNetworkManual();
                break;
            default:
                handleException(new IllegalArgumentException("Unsupported network configuration type: "+configType));
                break;
        }
    }


    /**
     * Configure weblight for a direct connection. 
     */
    private void configureNetworkDirect(){
        // Make sure system properties are correct.
        System.getProperties().remove("http.proxyHost");
        // Only the host properties are removed; without a host the JDK ignores the port
        // properties, so those can stay.
        System.getProperties().remove("https.proxyHost");
    }

    /**
     * Use the configuration specified explicitly in the preferences.
     */
    private void configureNetworkManual(){
        // Each scheme has its own host and port, falling back to the default host when its host is
        // null or empty and to the default port when its port is zero or less. With an empty http
        // host, an http port of 0 and a default port of 3128, http.proxyHost becomes the default
        // host and http.proxyPort becomes "3128".
        String httpHost;
        
        String defaultHost=WebLightPreferences.getProxyHostDefault();
        int defaultPort=WebLightPreferences.getProxyPortDefault();
        
        httpHost=WebLightPreferences.getProxyHostHttp();
        int httpPort=WebLightPreferences.getProxyPortHttp();
        if(httpHost==null||httpHost.length()==0) httpHost=defaultHost;
        System.setProperty("http.proxyHost",httpHost);
        if(httpPort<=0) httpPort=defaultPort;
        System.setProperty("http.proxyPort",String.valueOf(httpPort));

        String httpsHost=WebLightPreferences.getProxyHostHttps();
        int httpsPort=WebLightPreferences.getProxyPortHttps();
        if(httpsHost==null||httpsHost.length()==0) httpsHost=defaultHost;
        System.setProperty("https.proxyHost",httpsHost);
        if(httpsPort<=0) httpsPort=defaultPort;
        System.setProperty("https.proxyPort",String.valueOf(httpsPort));
    }

    /**
     * Get the referers of a URL that accept references. Referers that do not
     * accept references are followed back to their own referers.
     */
    public URL[] getAcceptedReferers(URL url) {
        // Walks back through the referers one round at a time: referers that accept references are
        // collected, and the others are queued so that their own referers are examined in the next
        // round. The done set ends cycles; if A refers to B, B refers to A and neither accepts,
        // each is visited once and the loop stops. Returns an empty array when no project or cache
        // is open or a storage read fails.
        if(nortedor==null){
            LOG.warn("Cannot get accepted referers when disconnected");
            return new URL[0];
        }
        MetadataCache cache=nortedor.getMetadataCache();
        if(cache==null){
            LOG.warn("Cannot get accepted referers without cache");
            return new URL[0];
        }
        HashSet accepted=new HashSet();
        HashSet toDo=new HashSet();
        HashSet done=new HashSet();
        try{
            segregateReferences(cache.listReferers(url),accepted,toDo);
            HashSet toAdd=new HashSet();
            while(toDo.size()>0){
                // Marked as done before they are expanded, so a URL found again in this round is
                // removed below.
                done.addAll(toDo);
                toAdd.clear();
                Iterator iterateTodo=toDo.iterator();
                while(iterateTodo.hasNext()){
                    URL refUrl=(URL)iterateTodo.next();
                    segregateReferences(cache.listReferers(refUrl),accepted,toAdd);
                }
                toDo.addAll(toAdd);
                toDo.removeAll(done);
            }
            if(LOG.isTraceEnabled()){
                StringBuffer buf=new StringBuffer();
                buf.append("getAcceptedReferers(").append(url).append(")");
                Iterator iterator=accepted.iterator();
                while(iterator.hasNext()){
                    buf.append(" ").append(iterator.next());
                }
                LOG.trace(buf);
            }
            return (URL[])accepted.toArray(new URL[accepted.size()]);
        }catch(com.nortedor.nortedor.StorageException ex){
            LOG.error("Error getting accepted referers for "+url,ex);
            return new URL[0];
        }
    }
    
    /**
     * Seprate urls that can be referenced into accepted, and those that cannot into rejected.
     */
    protected void segregateReferences(URLEnumeration urls,Collection accepted,Collection rejected) throws StorageException {
        while(urls.hasMoreElements()){
            URL url=urls.nextURL();
            // Each URL goes into exactly one of the two collections, and the store decides which.
            if(isAcceptingReferences(url)){
                accepted.add(url);
            }else{
                rejected.add(url);
            }
        }
    }

    /**
     * Add a meta data listeners.
     */
    public void addMetadataEventListener(MetadataEventListener listener){
        // Adds the listener to the current store only; setNortedor does not move it to a new
        // store, and it is ignored when no project is open.
        Nortedor nortedor=getNortedor();
        if(nortedor!=null){
            nortedor.addMetadataEventListener(listener);
        }
    }
    
    /**
     * Remove a meta data listeners.
     */
    public void removeMetadataEventListener(MetadataEventListener listener){
        Nortedor nortedor=getNortedor();
        if(nortedor!=null){
            nortedor.removeMetadataEventListener(listener);
        }
    }


    /**
     * Get a list of diagnostic categories.
     */
    public GenericListModel<ErrorCategory> getDiagnosticCategories(){
        // Categories come from the application object, not from the open project.
        return getDiagnosticManager().getCategories();
    }

    /** Get the default category for issues.
     */
    public com.bellelor.wrt.swing.diagnostics.ErrorCategory getDefaultCategory(){
        return getDiagnosticManager().getDefaultCategory();
    }
    

    /** Get the trash category for issues.
     */
    public com.bellelor.wrt.swing.diagnostics.ErrorCategory getTrashCategory(){
        return getDiagnosticManager().getTrashCategory();
    }

    /**
     *  Get the category manger for easy access.
     */
    protected com.bellelor.weblight.swing.diagnostics.DiagnosticCategories getDiagnosticManager(){
        return WebLightApplication.getWebLightApplication().getDiagnosticCategories();
    }

    /**
     * Recommend updating the project when the nortedor suggests it.
     */
    public void showProjectTip(){
        // Does nothing when no project is open or the store does not recommend an update.
        if(nortedor!=null&&nortedor.isUpdateRecommended()){
            recommendUpdate();
        }
    }


    
    /**
     * Give the "you should update this project" recommendation, in the even
     * dispatch thread.
     */
    private void recommendUpdate(){
        // Shows a non-modal dialog that stays above other windows, so the caller is not blocked;
        // off the event dispatch thread it posts itself with invokeLater first.
        if(javax.swing.SwingUtilities.isEventDispatchThread()){
            java.awt.Component message=com.bellelor.swing.MessagePane.createMessagePane(
                    "This project has been upgraded.",
                    "You should clear collected data and check it when it is convenient."
            );
            javax.swing.JOptionPane messagePane=new javax.swing.JOptionPane(message,javax.swing.JOptionPane.INFORMATION_MESSAGE);
            javax.swing.JDialog dialog=messagePane.createDialog(null,"Weblight Project Updated");
            dialog.setAlwaysOnTop(true);
            dialog.setModal(false);
            dialog.setVisible(true);
        }else{
            javax.swing.SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    recommendUpdate();
                }
            });
       }
    }
    
    /** Call on each broken link.
     */
    public void foreachBrokenLink(LinkMetadataHandler handler){
        // Calls nothing when no project is open; storage errors go to the error handler, as in the
        // link methods below.
        if(nortedor!=null) try {
            nortedor.foreachBrokenLink(handler);
        } catch (StorageException ex) {
            handleException(ex);
        }
    }

    /** Call on each broken link that starts at "from".
     */
    public void foreachBrokenLinkFrom(Metadata from,LinkMetadataHandler handler){
        if(nortedor!=null) try {
            nortedor.foreachBrokenLinkFrom(from,handler);
        } catch (StorageException ex) {
            handleException(ex);
        }
    }

    /** Call on each link that ends at "to".
     */
    public void foreachBrokenLinkTo(Metadata to,LinkMetadataHandler handler){
        if(nortedor!=null) try {
            nortedor.foreachLinkTo(to,handler);
        } catch (StorageException ex) {
            handleException(ex);
        }
    }

    /** Call on each link that starts at "from".
     */
    public void foreachLinkFrom(Metadata from,LinkMetadataHandler handler){
        if(nortedor!=null) try {
            nortedor.foreachLinkFrom(from,handler);
        } catch (StorageException ex) {
            handleException(ex);
        }
    }
    /**
     * Variant that takes a URL, for callers that have no Metadata object.
     */
    public void foreachLinkFrom(URL url, LinkMetadataHandler handler) {
        if(nortedor!=null) try {
            nortedor.foreachLinkFrom(url,handler);
        } catch (StorageException ex){
            handleException(ex);
        }
    }

    public void foreachReferrer(URL url,LinkMetadataHandler handler){
        if(nortedor!=null) try {
            nortedor.foreachReferrer(url,handler);
        } catch (StorageException ex){
            handleException(ex);
        }
    }


    /** Total URLs in the project when the weblight project was last open
     */
    public long getUrlCountSessionStart(){
        return urlCountSessionStart;
    }

    /** Total Issues in the project when the weblight project was last open
     */
    public long getDiagnosticCountSessionStart(){
        return diagnosticCountSessionStart;
    }

    /**
     * Integer.MIN_VALUE marks an unknown count, both with no project open and after a storage
     * error, so callers can tell it apart from a real zero.
     */
    public long getDiagnosticCount(){
        try {
            return nortedor!=null?nortedor.getDiagnosticCount():Integer.MIN_VALUE;
        } catch (StorageException ex) {
            handleException(ex);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Per-URL sitemap values are stored as URL properties named after the sitemap protocol's
     * elements, here lastmod. Null means unset, no project open, or a storage error.
     */
    public String getSitemapLastModifiedAsString(URL url){
        final String returns;
        if(nortedor!=null) try {
            returns=nortedor.getProperty(url, "http://www.sitemaps.org/schemas/sitemap/0.9.lastmod");
        } catch (StorageException se) {
            handleException(se);
            return null;
        }else{
            returns=null;
        }
        return returns;
    }


    /**
     * Any parse failure, not only a format error, is logged and gives null.
     */
    public Date getSitemapLastModified(URL url){
        String asString=getSitemapLastModifiedAsString(url);
        Date date;
        if(asString!=null){
            try{
                date=LastModDateFormat.parseLastMod(asString);
            }catch(Throwable thrown){
                LOG.warn("Unrecogized last modified value "+asString+" for "+url,thrown);
                date=null;
            }
        }else{
            date=null;
        }
        return date;
    }


    /**
     * Formats the date as date only or as date and time, according to the project's date-only flag
     * read at call time; a null date stores null. Requires an open project.
     */
    public void setSitemapLastModified(URL url,Date date){
        final String asString;
        if(date!=null){
            if(getSitemapLastModDateOnly()){
                asString=SitemapOutputStreamWriter.formatLastmodDateOnly(date);
            }else{
                asString=SitemapOutputStreamWriter.formatLastmodDateTime(date);
            }
        }else{
           asString=null;
        }
        try {
            nortedor.setProperty(url,"http://www.sitemaps.org/schemas/sitemap/0.9.lastmod",asString);
        } catch (StorageException ex) {
            handleException(ex);
        }
    }




    /**
     * Returns the stored text unchecked; null means unset, no project open, or a storage error.
     */
    public String getSitemapChangeFrequency(URL url){
        final String returns;
        if(nortedor!=null) try {
            returns=nortedor.getProperty(url, "http://www.sitemaps.org/schemas/sitemap/0.9.changefreq");
        } catch (StorageException ex) {
            handleException(ex);
            return null;
        }else{
            returns=null;
        }

        return returns;
    }

    /**
     * Stores the given text as is, null included; requires an open project.
     */
    public void setSitemapChangeFrequency(URL url,String frequency){
        try {
            nortedor.setProperty(url,"http://www.sitemaps.org/schemas/sitemap/0.9.changefreq",frequency);
        } catch (StorageException ex) {
            handleException(ex);
        }
    }


    public String getSitemapPriorityAsString(URL url){
        final String returns;
        if(nortedor!=null) try {
            returns=nortedor.getProperty(url,"http://www.sitemaps.org/schemas/sitemap/0.9.priority");
        } catch (StorageException ex) {
            handleException(ex);
            return null;
        }else{
            returns=null;
        }
        return returns;
    }

    /**
     * Parses the stored text as a BigDecimal, so "0.5" keeps its exact decimal form; unparsable
     * text is logged and treated as unset.
     */
    public BigDecimal getSitemapPriority(URL url){
        final String priority=getSitemapPriorityAsString(url);
        BigDecimal returns;
        if(priority!=null){
            try{
                returns=new BigDecimal(priority);
            }catch(NumberFormatException nfe){
                LOG.warn("Unrecognized priority("+priority+") for "+url,nfe);
                returns=null;
            }
        }else{
            returns=null;
        }
        return returns;
    }

    /**
     * Stores String.valueOf of the number, so a Double 0.5 becomes "0.5"; a null priority stores
     * null. Requires an open project.
     */
    public void setSitemapPriority(URL url,Number priority){
        final String priorityProp;
        if(priority!=null){
            priorityProp=String.valueOf(priority);
        }else{
            priorityProp=null;
        }
        try {
            nortedor.setProperty(url,"http://www.sitemaps.org/schemas/sitemap/0.9.priority",priorityProp);
        } catch (StorageException ex) {
            handleException(ex);
        }
    }

    /**
     * Stored as "true" or "false"; requires an open project.
     */
    public void setSitemapLastModDateOnly(boolean dateOnly){
        try {
            nortedor.setProperty(SitemapWriter.PROPERTY_NAME_LAST_MOD_DATE_ONLY,String.valueOf(dateOnly));
        } catch (StorageException se) {
            handleException(se);
        }
    }

    /**
     * False when unset, when no project is open or after an error; Boolean.valueOf counts only
     * "true", in any case, as true.
     */
    public boolean getSitemapLastModDateOnly(){
        if(nortedor!=null) try {
            String val=nortedor.getProperty(SitemapWriter.PROPERTY_NAME_LAST_MOD_DATE_ONLY);
            if(val==null){
                return false;
            }else{
                return Boolean.valueOf(val).booleanValue();
            }
        } catch (StorageException se) {
            handleException(se);
            return false;
        }else{
            return false;
        }
    }

    /**
     * A generic way to get a boolean property.
     * @param name the property name.
     * @param defaultValue the value to return if the property is unset.
     */
    protected boolean getBooleanProperty(String name, boolean defaultValue){
        // Same rules as getSitemapLastModDateOnly, with the caller's default in place of false.
        if(nortedor!=null) try {
            String val=nortedor.getProperty(name);
            if(val==null){
                return defaultValue;
            }else{
                return Boolean.valueOf(val).booleanValue();
            }
        } catch (StorageException se) {
            handleException(se);
            return defaultValue;
        }else{
            return defaultValue;
        }
    }
    
    /** A generic way to set a boolean property.
     */
    protected void setBooleanProperty(String name,boolean value){
        // Requires an open project; storage errors go to the error handler.
        try {
            nortedor.setProperty(name,String.valueOf(value));
        } catch (StorageException se) {
            handleException(se);
        }
    }

    /** The name of the property containing the flag specifying
     * whether the sitemap is a Google mobile sitemap.
     */
    public static final String PROPERTY_NAME_SITEMAP_GOOGLE_MOBILE=WebLight.class.getName()+".SitemapGoogleMobile";

    /**
     * False for projects that never set the flag.
     */
    public boolean isSitemapGoogleMobile() {
        return getBooleanProperty(PROPERTY_NAME_SITEMAP_GOOGLE_MOBILE,false);
    }
    public void setSitemapGoogleMobile(boolean isGoogleMobile) {
        setBooleanProperty(PROPERTY_NAME_SITEMAP_GOOGLE_MOBILE,isGoogleMobile);
    }
    
    
    /**
     * Set the default last-modified value to write in sitemaps.
     */
    public void setSitemapLastModDefault(String value) {
        // Stored as given; requires an open project.
        try {
            nortedor.setProperty(SitemapWriter.PROPERTY_NAME_LAST_MOD_DEFAULT,value);
        } catch (StorageException se) {
            handleException(se);
        }
    }
    
    /** Get the default last-modified value to write, or "None" when it is unset.
     */
    public String getSitemapLastModDefault() {
        String lastModDef;
        if(nortedor!=null){
            try {
                lastModDef=nortedor.getProperty(SitemapWriter.PROPERTY_NAME_LAST_MOD_DEFAULT);
            } catch (StorageException se) {
                handleException(se);
                lastModDef=null;
            }
        }else{
            lastModDef=null;
        }
        // An unset value and a failed read both give the text "None".
        return (lastModDef==null)?"None":lastModDef;
    }

    /**
     * Set the default change frequency to write in sitemaps.
     */
    public void setSitemapChangeFrequencyDefault(String value) {
        try {
            nortedor.setProperty(SitemapWriter.PROPERTY_NAME_CHANGE_FREQ_DEFAULT,value);
        } catch (StorageException se) {
            handleException(se);
        }
    }

    /** Get the default change frequency, or an empty string when it is unset.
     */
    public String getSitemapChangeFrequencyDefault() {
        String changeFreqDef;
        if(nortedor!=null){
            try {
                changeFreqDef=nortedor.getProperty(SitemapWriter.PROPERTY_NAME_CHANGE_FREQ_DEFAULT);
            } catch (StorageException se) {
                handleException(se);
                changeFreqDef=null;
            }
        }else{
            changeFreqDef=null;
        }
        return changeFreqDef!=null?changeFreqDef:"";
    }
    
    /** Tell the user interface to open a details for URL.
     *
     * @param selectedUrl the URL to open in a window.
     */
    public void openDetailsWindow(final URL selectedUrl){
        // Builds the same kind of event as displayURL, so every URL change listener reacts to both
        // calls in the same way.
        urlChange(new URLChangeEvent(new URLSource(){
            public URL getURL(){
                return selectedUrl;
            }
        }));
    }

    /** Is this a trial download or not? 
     * @return true if this is a trial download version.
     */
    public boolean isTrial() {
        // True only when the license owner equals one fixed address, compared without regard to
        // case.
        String licensedTo=Metadata.getLicensedTo();
        return licensedTo!=null&&
                "support@vendor.example".equalsIgnoreCase(licensedTo);
    }

    /** Get the name or email of the owner of the license.
     */
    public String getLicensedTo(){
        return Metadata.getLicensedTo();
    }

    /** Get the date the license expires.
     */
    public Date getLicenseExpires(){
        return Metadata.getLicenseExpires();
    }

    /** Get the number of URLs that can be checked before an upgrade is required.
     */
    public long getLicenseLimit() {
        return Metadata.getLicenseLimit();
    }
    
    public Properties getLicenseUpgradeProperties() throws IOException {
        return Metadata.getUserLicenseProperties();
    }
    
    public javax.swing.Action getBuyLicenseAction() {
        // A new action on each call, bound to this controller through setWebLight.
        LicenseDialog.LicenseAction action = new LicenseDialog.LicenseAction();
		action.setWebLight(this);
		action.setName("Buy");
		action.putValue(javax.swing.Action.SMALL_ICON,IconFactory.getResourceIcon("BuySmallIcon"));
		action.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Buy WebLight");
		action.putValue(javax.swing.Action.LONG_DESCRIPTION,"Buy WebLight from vendor.example");
		return action;
    }

    /**
     * Starts as a Buy action pointing at the buyUrl resource. If the user's license names an owner
     * and a serial number but its version is not compatible, it becomes Upgrade, with both values
     * URL-encoded into the upgradeUrl format. A license read error keeps Buy; a malformed final
     * URL disables the action.
     */
    public BuyAction getBuyAction(){
        BuyAction action=BuyAction.getDefaultInstance();
        String url=resourcesText.getString("buyUrl");
        String name="Buy";
        try{
            Properties userLicense=getLicenseUpgradeProperties();
            String licensedTo=userLicense.getProperty("licensed-to");
            String version=userLicense.getProperty("version");
            String serialNo=userLicense.getProperty("serial-no");
            if(licensedTo!=null&&serialNo!=null&&!Metadata.isLicenseVersionCompatible(version)){
                name="Upgrade";
                url=String.format(resourcesText.getString("upgradeUrl"),URLEncoder.urlEncode(licensedTo),URLEncoder.urlEncode(serialNo));
            }
        }catch(java.io.IOException ex){
            LOG.error("Cannot read license file "+ex.getMessage());
        }
        action.setName(name);
        try {
            action.setUrl(new URL(url));
        } catch (MalformedURLException ex) {
            LOG.error("Cannot set buy url to "+url,ex);
            action.setEnabled(false);
        }
        return action;
    }

    /** Get the url to download the license for a license owner and serial number.
     */
    public static String getDownloadLicenseUrl(String emailAddress,String serialNumber) {
        // The format receives the serial number first and the email second, the reverse of the
        // parameter order.
        String format=resourcesText.getString("downloadLicenseUrl");
        return String.format(format,URLEncoder.urlEncode(serialNumber),URLEncoder.urlEncode(emailAddress));
    }


    /**
     * Open a connection for downloading the license. A new connection is
     * opened again while the user's authentication changes.
     * @param emailAddress the license owner's email.
     * @param serialNumber the license serial number.
     */
    public URLConnection openLicenseUrlConnection(String emailAddress,String serialNumber)
    throws MalformedURLException,IOException{
        // Opens a connection and asks the shared password source whether the credentials changed;
        // if they did, that connection is dropped and a new one is opened, until a check reports
        // no change. The cast means the download URL has to give an HttpURLConnection, so it must
        // be http or https.
        String downloadUrl=getDownloadLicenseUrl(emailAddress,serialNumber);
        URLConnection conn=null;
        boolean isComplete=false;
        while(!isComplete){
            URL url=new URL(downloadUrl);
            // The full URL carries the license owner and serial number, so only the host is logged.
            LOG.info("Downloading license from <"+url.getHost()+">");
            conn=(HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setAllowUserInteraction(true);         
            isComplete=!passwordAuthenticationSource.isAuthenticationChanged(conn);

        }
        return conn;
    }

    //********************** Static Fields
    static private java.util.ResourceBundle resourcesText = java.util.ResourceBundle.getBundle("com/bellelor/weblight/swing/resources/Text");

    //********************** Static Initialization

    static {
        // Runs when the class loads, before any constructor, so http goes through the shared
        // handler even before it has a password source.
        DefaultURLStreamHandlerFactory.registerHandler("http",httpClientURLStreamHandler);

        // https goes through the http client as well, with the standard
        // SSL socket factory that validates server certificates.
        Protocol.registerProtocol("https",new Protocol("https",new SSLProtocolSocketFactory(),443));
        // https uses the same handler as http; the protocol registered above gives the http client
        // SSL sockets with 443 as the default port.
        DefaultURLStreamHandlerFactory.registerHandler("https",httpClientURLStreamHandler);
    }
    
    
}
