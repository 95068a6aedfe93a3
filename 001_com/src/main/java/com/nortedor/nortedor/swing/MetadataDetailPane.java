/*
 * Builds a Swing panel that shows the details of one URL's Metadata: a read-only URL field, four
 * tabs (General, Links, Source/Diagnostics, Referred By) and a status line with a busy icon and a
 * cursor position label. setURL or setMetadata drives the display. It updates the URL field and
 * history, pushes metadata and sitemap values into the info and reference panels, starts a daemon
 * thread to load referers, and recomputes the source errors. Selecting the Source/Diagnostics tab
 * calls refresh, which fetches the source on a background thread and hands the result to finished
 * on the event thread, where isCurrent drops stale results. URL changes from the Links panel and
 * from the Referred By list are passed on to listeners registered on this pane.
 */
package com.nortedor.nortedor.swing;

import com.bellelor.io.InputStreamSource;
import com.bellelor.io.ResourceReader;
import com.bellelor.log.Factory;
import com.bellelor.swing.LayoutGuide;
import com.bellelor.swing.StatusComponent;
import com.bellelor.swing.TextDragGestureListener;
import com.bellelor.swing.UpdateActionProxyMapFocusListener;
import com.bellelor.swing.icon.BusyIcon;
import com.bellelor.swing.text.SelectAllFocusListener;
import com.bellelor.weblight.MetadataUpdater;
import com.bellelor.weblight.URLComparator;
import com.bellelor.weblight.swing.IconFactory;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.details.MetadataInfoPanel;
import com.bellelor.weblight.swing.diagnostics.BrokenLinkCollector;
import com.bellelor.weblight.swing.diagnostics.ContentErrorCollector;
import com.bellelor.weblight.swing.diagnostics.DetailsDiagnosticsPanel;
import com.bellelor.wrt.swing.diagnostics.SourceError;
import com.bellelor.wrt.swing.diagnostics.SourceErrorComparator;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;

/**
 * Displays the Metadata &#38; Source content of a selected URL.
 */
@SuppressWarnings("serial")
public class MetadataDetailPane extends JPanel
{
  /** The static commons logging Log. */
  private static final Log LOG = Factory.getJCLog( MetadataDetailPane.class );

  /**
   * Proxies the installed action map to the URL field when it gains focus; it is created in
   * initActionMap.
   */
  private UpdateActionProxyMapFocusListener editActionsFocusListener;
  private WebLight webLight;

  /**
   * Store used by setURL to look up Metadata and handed to the reference panel. The constructor
   * sets it directly; later changes go through setNortedor.
   */
  protected Nortedor Spider;
  /**
   * Receives the StorageExceptions raised by setURL and by the referer loader.
   */
  protected ExceptionHandler ErrorsTo;

  /** Creates new MetadataDetailPane. */
  public MetadataDetailPane( WebLight webLight )
  {
    // The null-safe lookups give a null store and handler when webLight is null. The field is
    // assigned only after the protected constructor has built every component.
    this(
      webLight != null ? webLight.getNortedor() : null,
      webLight != null ? webLight.getErrHandler() : null
    );
    this.webLight = webLight;
  }

  /**
   * Field initializers such as urlView run before this body. The order here matters: metadataPanel
   * must exist before initActionMap uses its action map, and refs and referredByComponent must
   * exist before layoutComponents adds them as tabs.
   */
  protected MetadataDetailPane( Nortedor spider, ExceptionHandler errorsTo )
  {
    // The second argument turns off double buffering for this panel.
    super( new GridBagLayout(), false );
    urlView.setEditable( false );
    urlView.setToolTipText( "Copy or drag URL" );
    TextDragGestureListener.createDragGestureRecognizer( urlView );
    urlView.addFocusListener( editActionsFocusListener );
    urlView.addFocusListener( new SelectAllFocusListener() );
    metadataPanel = new MetadataInfoPanel();
    // Writes the three sitemap edits back to the WebLight for the URL the info panel shows. Other
    // property names and a null URL are ignored. webLight here is the pane's field and is read
    // when the event fires, so it follows later setWebLight calls.
    metadataPanel.addPropertyChangeListener(
      new PropertyChangeListener()
      {
        public void propertyChange( PropertyChangeEvent event )
        {
          String propertyName = event.getPropertyName();
          URL url = metadataPanel.getURL();
          if ( url != null )
          {
            if ( MetadataInfoPanel.PROPERTY_SITEMAP_PRIORITY.equals( propertyName ) )
            {
              webLight.setSitemapPriority( url, metadataPanel.getSitemapPriority() );
            }
            else if ( "sitemapChangeFreq".equals( propertyName ) )
            {
              webLight.setSitemapChangeFrequency( url, metadataPanel.getSitemapChangeFreq() );
            }
            else if ( "sitemapLastModified".equals( propertyName ) )
            {
              webLight.setSitemapLastModified( url, metadataPanel.getSitemapLastModified() );
            }
          }
        }
      }
      );
    diagnosticsPanel = new DetailsDiagnosticsPanel();
    referredByList = new JList();
    referredByList.addListSelectionListener( getReferredBySelectionListener() );
    refreshOnly = false;
    // History of displayed URLs, newest first, kept by updateUrlView.
    urls = new LinkedList();
    linkIcon = IconFactory.getResourceIcon( "resources/Link16.gif" );
    linkBrokenIcon = IconFactory.getResourceIcon( "resources/BrokenLink16.gif" );
    statusBusyIcon = new BusyIcon( StatusComponent.getStatusFontSize() );
    tabChangeListener = new TabChangeListener();
    // setMetadata selects this tab for each new URL.
    defaultTab = TAB_INFO;
    currentRefreshRunnable = null;
    // Used by setCursorLocation with the line first and then the column. For example, Point(x=5,
    // y=12) shows "12:5".
    cursorLocationFormat = "%d:%d";
    Spider = spider; 
    ErrorsTo = errorsTo; 
    createReferencePanel();
    createReferredByPanel();
    initActionMap();
    layoutComponents();
    // Cursor moves inside the diagnostics panel update the position label in the status line.
    diagnosticsPanel.addPropertyChangeListener(
      DetailsDiagnosticsPanel.PROPERTY_NAME_CURSOR_POINT,
      new CursorLocationListener()
    );
  }

  /** Override this to install your own actions. */
  protected void initActionMap()
  {
    // Shares the metadata panel's ActionMap, so the focus listener created next proxies those same
    // actions.
    setActionMap( metadataPanel.getActionMap() );
    editActionsFocusListener = new UpdateActionProxyMapFocusListener( getActionMap() );
  }

  /**
   * Cancels any refresh when the WebLight differs from the current one or none was set, then
   * switches the store to the new WebLight's store, or to null.
   */
  public void setWebLight( WebLight webLight )
  {
    if ( this.webLight == null || ! this.webLight.equals( webLight ) )
    {
      stopRefresh();
    }
    this.webLight = webLight;
    if ( webLight != null )
    {
      setNortedor( webLight.getNortedor() );
    }
    else
    {
      setNortedor( null );
    }
  }

  /**
   * Acts only when the reference changes, and also pushes the store to the Links panel. refs is
   * null until createReferencePanel has run.
   */
  protected void setNortedor( Nortedor nortedor )
  {
    if ( LOG.isDebugEnabled() )
    {
      LOG.debug( "setNortedor(" + nortedor + ") was " + Spider );
    }
    if ( Spider != nortedor )
    {
      Spider = nortedor;
      if ( refs != null )
      {
        refs.setNortedor( nortedor );
      }
    }
  }

  /**
   * Sized for 40 columns; the constructor makes it read-only, draggable and select-all on focus.
   */
  private JTextField urlView = new JTextField( 40 );
  MetadataInfoPanel metadataPanel;
  protected ReferencePanel refs;
  private DetailsDiagnosticsPanel diagnosticsPanel;
  JList referredByList;
  protected JComponent referredByComponent;
  /**
   * True when setMetadata was called again for the URL already shown. The selected tab and the
   * diagnostics text are then kept, and the source errors are merged instead of replaced.
   */
  private boolean refreshOnly;
  private Metadata metadata;
  private URL url;
  // The list of registered URL change listeners.
  private transient java.util.ArrayList URLChangeListenerList;
  /**
   * Raw list of URL objects, newest at the head.
   */
  LinkedList urls;

  private JTabbedPane tabs;

  private Icon linkIcon;
  private Icon linkBrokenIcon;
  private BusyIcon statusBusyIcon;
  /**
   * Created lazily on the first setBusy(true) and reused after that.
   */
  private Timer busyTimer;

  private JLabel statusText;
  private JLabel positionText;

  private TabChangeListener tabChangeListener;

  private JTextField getUrlView()
  {
    return urlView;
  }

  protected void createReferencePanel()
  {
    // The Links panel uses the current store and handler. Its brokenLinks changes update the tab
    // icon, and its URL changes are re-fired to this pane's listeners, so one listener hears
    // navigation from both the Links tab and the Referred By list.
    refs = new ReferencePanel( Spider, ErrorsTo );
    refs.addPropertyChangeListener(
      "brokenLinks",
      new LinkIconUpdater()
      );
    refs.addURLChangeListener(
      new URLChangeListener()
      {
        public void urlChange( URLChangeEvent e )
        {
          fireURLChangeListenerUrlChange( e );
        }
      } );
  }

  /** Creates the list selection listener to handle the <q>Referred by</q> selection change. */
  protected ListSelectionListener getReferredBySelectionListener()
  {
    return new ReferredBySelectionListener();
  }

  protected JList getReferredByList()
  {
    return referredByList;
  }

  protected void setReferredByList( JList v )
  {
    referredByList = v;
  }

  protected void createReferredByPanel()
  {
    // selectReferredBy selects this component by identity, so an override must still assign
    // referredByComponent.
    referredByComponent = new JScrollPane( getReferredByList() );
  }

  private void setStatus( String text )
  {
    statusText.setText( text );
  }

  /**
   * For the URL already shown, only refreshOnly is set. For a new URL (null counts as new), the
   * URL is added to the history, the Source tab is left for the default tab and any refresh is
   * cancelled. Then the content is reloaded. For example, calling this twice with metadata for the
   * same URL keeps the selected tab on the second call and merges the errors through
   * updateSourceErrors.
   */
  public void setMetadata( Metadata base )
  {
    if ( LOG.isTraceEnabled() )
    {
      LOG.trace( "setMetadata(" + ( base == null ? null : base.getURL() ) + ")" );
    }
    URL newURL = base == null ? null : base.getURL();
    if ( url != null && url.equals( newURL ) )
    {
      refreshOnly = true;
    }
    else
    {
      refreshOnly = false;
      updateUrlView( newURL );
      // Leaving the Source tab goes through TabChangeListener, which clears the position label
      // before the old refresh is cancelled.
      if ( tabs.getSelectedIndex() == TAB_MARKUP_ERRORS )
      {
        tabs.setSelectedIndex( defaultTab );
      }
      stopRefresh();
    }
    // metadata and url are assigned after stopRefresh. A refresher created later snapshots these
    // new values.
    metadata = base;
    url = newURL;
    if ( webLight != null )
    {
      // The date-only setting is applied before the values are pushed, so the last-modified field
      // uses it.
      metadataPanel.setSitemapLastModifiedDateOnly( webLight.getSitemapLastModDateOnly() );
    }
    metadataPanel.setMetadata(
      base,
      webLight.getSitemapPriority( newURL ),
      webLight.getSitemapChangeFrequency( newURL ),
      webLight.getSitemapLastModified( newURL )
    );
    refs.setMetadata( base );
    // Placeholder until RefererLoader posts the real list. The daemon thread does not keep the JVM
    // alive.
    getReferredByList().setListData( new String[]{"Loading..."} );
    Thread thread = new Thread( new RefererLoader() );
    thread.setDaemon( true );
    thread.start();

    // Must run first, because isSourceDiagnosticsEnabled reads the error count this call sets.
    updateSourceDiagnostics( refreshOnly );
    boolean enableMarkupErrorsTab = isSourceDiagnosticsEnabled();
    tabs.setEnabledAt( TAB_MARKUP_ERRORS, enableMarkupErrorsTab );
    // For a new URL, the default tab is selected. If that changes the selection to the Source tab,
    // TabChangeListener starts a refresh.
    if ( ! refreshOnly )
    {
      tabs.setSelectedIndex( defaultTab );
    }
  }

  /**
   * True only with a store, metadata and a non-null preferred content type that MetadataUpdater
   * reports as handled.
   */
  protected boolean isSourceWanted()
  {
    boolean returns = false;
    if ( Spider != null && this.metadata != null )
    {
      String contentType = this.metadata.getPreferredContentType();

      returns = contentType != null && MetadataUpdater.isContentTypeHandled( contentType );
    }
    return returns;
  }


  /**
   * Chooses the Links tab icon from refs.hasBrokenLinks. LinkIconUpdater calls it on each
   * brokenLinks change.
   */
  protected void setLinkIcon()
  {
    if ( refs.hasBrokenLinks() )
    {
      tabs.setIconAt( TAB_REFERENCES, linkBrokenIcon );
    }
    else
    {
      tabs.setIconAt( TAB_REFERENCES, linkIcon );
    }
  }

  /**
   * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise
   * url1.equals decides.
   */
  protected boolean equals( Object url1, Object url2 )
  {
    boolean returns;
    if ( url1 == null )
    {
      returns = url2 == null;
    }
    else
    {
      returns = url1.equals( url2 );
    }
    return returns;
  }

  public URL getURL()
  {
    return url;
  }

  /**
   * Puts a non-null URL at the front of the history unless it equals the current head. For
   * example, showing A, A and then B leaves [B, A]. The field shows an empty text for null, and
   * all of its text is selected for copying.
   */
  protected void updateUrlView( URL url )
  {
    if ( url != null && ( urls.size() == 0 || ! url.equals( urls.getFirst() ) ) )
    {
      urls.addFirst( url );
    }
    JTextField label = getUrlView();
    if ( label != null )
    {
      if ( url == null )
      {
        label.setText( "" );
      }
      else
      {
        label.setText( url.toString() );
      }
    }
    label.selectAll();
  }

  /**
   * Looks up the metadata in the store and shows it. On a StorageException the handler is told and
   * the display is left unchanged.
   */
  public void setURL( URL newURL )
  {
    try 
    {
      setMetadata( Spider.getMetadata( newURL ) );
    } 
    catch( StorageException se )
    {
      ErrorsTo.handleException( se );
    }
  }

  protected String getReferencesTitle()
  {
    return "References";
  }

  protected void selectReferredBy()
  {
    tabs.setSelectedComponent( referredByComponent );
  }

  /**
   * Shows or hides the busy indicator in the status line.
   */
  private void setBusy( boolean busy )
  {
    // The timer is made once. Each tick repaints the status label so the BusyIcon animates. The
    // icon takes the label's foreground so it matches the text colour.
    if ( busy )
    {
      if ( busyTimer == null )
      {
        busyTimer = BusyIcon.createTimer(
          new ActionListener()
          {
            public void actionPerformed( ActionEvent e )
            {
              statusText.repaint();
            }
          } );
      }
      statusBusyIcon.setForeground( statusText.getForeground() );
      busyTimer.start();
      statusText.setIcon( statusBusyIcon );
    }
    else
    {
      // Removes the icon and stops the timer. It does nothing more if busy was never shown.
      statusText.setIcon( null );
      if ( busyTimer != null )
      {
        busyTimer.stop();
      }
    }
  }

  /**
   * Builds three rows: the URL label and field, the tabs filling all spare space, and a status
   * panel whose message stretches while the position label stays at the right. The order in which
   * tabs are added gives General 0, Links 1, Source/Diagnostics 2 and Referred By 3, which must
   * match the TAB_ constants.
   */
  protected void layoutComponents()
  {
    JLabel label;
    GridBagConstraints constraints;

    label = new JLabel( "URL" );
    constraints = new GridBagConstraints();
    constraints = new GridBagConstraints();
    LayoutGuide.setInsets(
      constraints.insets,
      false,
      false,
      false,
      false
    );
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.WEST;
    add( label, constraints );

    constraints = new GridBagConstraints();
    LayoutGuide.setInsets(
      constraints.insets,
      false,
      true,
      false,
      true
    );
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0D;
    // REMAINDER ends the first row after the URL field.
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.anchor = GridBagConstraints.WEST;
    add( getUrlView(), constraints );

    constraints.gridx = 0;
    constraints.gridy = GridBagConstraints.RELATIVE;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 1.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    tabs = new JTabbedPane();
    tabs.add( "General", metadataPanel );
    tabs.add( "Links", refs );
    TAB_REFERENCES = 1;
    tabs.setIconAt( TAB_REFERENCES, linkIcon );
    tabs.add( "Source/Diagnostics", diagnosticsPanel );
    tabs.setIconAt(
      TAB_MARKUP_ERRORS,
      new ImageIcon( getClass().getResource( "/com/nortedor/nortedor/swing/bug.gif" ) )
    );
    tabs.add( "Referred By", referredByComponent );
    constraints = new GridBagConstraints();
    // weighty 1.0 gives the tabs all the extra vertical space.
    constraints.insets.top = LayoutGuide.getSpacingAboveUnrelated();
    constraints.gridx = 0;
    constraints.gridy = GridBagConstraints.RELATIVE;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 1.0D;
    constraints.weighty = 1.0D;
    constraints.anchor = GridBagConstraints.SOUTH;
    constraints.fill = GridBagConstraints.BOTH;
    // The listener is added only after all tabs exist, so selection changes made while the tabs
    // are added do not start a refresh.
    tabs.addChangeListener( tabChangeListener );
    add( tabs, constraints );
          
    JPanel statusPanel = new JPanel( new GridBagLayout() );
    statusText = new JLabel();
    StatusComponent.configureStatusComponent( statusText );
    constraints = new GridBagConstraints();
    constraints.gridy = GridBagConstraints.RELATIVE;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    statusPanel.add( statusText, constraints );

    positionText = new JLabel();
    StatusComponent.configureStatusComponent( positionText );
    // the text is positioned trailing the icon
    positionText.setHorizontalTextPosition( SwingConstants.TRAILING );
    // The position label keeps its natural width at the east end of the status row.
    constraints = new GridBagConstraints();
    constraints.gridy = GridBagConstraints.RELATIVE;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.fill = GridBagConstraints.NONE;
    statusPanel.add( positionText, constraints );

    constraints = new GridBagConstraints();
    constraints.insets.bottom = 4;
    constraints.insets.left = LayoutGuide.getSpacingLeftUnrelated();
    constraints.insets.right = 18;
    constraints.gridx = 0;
    constraints.gridy = GridBagConstraints.RELATIVE;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.SOUTH;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    add( statusPanel, constraints );
  }

  protected String getContentErrorsTitle()
  {
    return "Content Errors";
  }

  /**
   * Adds the specified listener to receive URL change events from this 
   * component.
   */
  public synchronized void addURLChangeListener( URLChangeListener listener )
  {
    // The list is created on first use. These methods and the snapshot in fire share the pane's
    // lock.
    if ( URLChangeListenerList == null )
    {
      URLChangeListenerList = new ArrayList();
    }
    // Duplicates are kept: a listener added twice is notified twice, and each remove takes out one
    // entry.
    URLChangeListenerList.add( listener );
  }


  /**
   * Removes the specified URL change listener so that it no longer receives
   * URL change events from this component. This method performs no function,
   * nor does it throw any exception, if the listener specified by the
   * argument was not previously added to this component. If listener is
   * null, no exception is thrown and no action is performed.
   */
  public synchronized void removeURLChangeListener( URLChangeListener listener )
  {
    if ( URLChangeListenerList != null )
    {
      URLChangeListenerList.remove( listener );
    }
  }


  /**
   * Notifies all listeners that have registered interest for notification on
   * this event type.
   */
  private void fireURLChangeListenerUrlChange( URLChangeEvent e )
  {
    // Notify all listeners that have registered interest for
    // notification on this event type.
    ArrayList list;
    // Only the snapshot is taken under the lock. Listeners run outside it, so they can add or
    // remove listeners without affecting the current pass.
    synchronized ( this )
    {
      if ( URLChangeListenerList == null )
      {
        return;
      }
      // Clone so that if something removes the listener while we're
      // notifying listeners, we won't get
      // ArrayIndexOutOfBoundsException.
      list = ( ArrayList )URLChangeListenerList.clone();
    }
    // Listeners are called in registration order on the caller's thread.
    for ( int i = 0; i < list.size(); i++ )
    {
      ( ( URLChangeListener )list.get( i ) ).urlChange( e );
    }
  }


  /**
   * Fires a URL change when the selection changes.
   */
  public class ReferredBySelectionListener
    implements
    ListSelectionListener, 
    URLSource
  {
    /**
     * Last non-null selection; the event passes this listener as its URLSource.
     */
    private URL currentUrl;

    /** Returns the currently selected URL. */
    public URL getURL()
    {
      return currentUrl;
    }

    public void valueChanged( ListSelectionEvent listSelectionEvent )
    {
      if ( LOG.isTraceEnabled() )
      {
        LOG.trace( "valueChanged(" + listSelectionEvent + ")" );
      }
      // Skips the intermediate events fired while a selection is still being adjusted, and fires
      // nothing for an empty selection. Selecting the "Loading..." placeholder, which is a String,
      // raises ClassCastException, which is only logged.
      if ( ! listSelectionEvent.getValueIsAdjusting() )
      {
        try
        {
          JList list = ( JList )listSelectionEvent.getSource();
          currentUrl = ( URL )list.getSelectedValue();
          if ( currentUrl != null )
          {
            fireURLChangeListenerUrlChange( new URLChangeEvent( this ) );
          }
        }
        catch( ClassCastException cce )
        {
          LOG.warn( cce );
        }
      }
    }
  }

  /**
   * Reads the referers off the event thread into a set sorted and de-duplicated by URLComparator.
   * It posts them to the list only if the pane still shows the starting URL, both before posting
   * and again on the event thread, so a slow load for an earlier URL is dropped.
   */
  public class RefererLoader
    implements
    Runnable
  {
    public void run()
    {
      try
      {
        final URL startURL = getURL();
	    TreeSet urls = new TreeSet( URLComparator.getInstance() );
	    for ( URLEnumeration refs = metadata.listReferers(); refs.hasMoreElements(); )
        {
          urls.add( refs.nextURL() );
	    }
	    if ( startURL.equals( getURL() ) )
        {
          final Object[] data = urls.toArray( new URL[urls.size()] );
          SwingUtilities.invokeLater(
          new Runnable()
          {
            public void run()
            {
              if ( startURL.equals( getURL() ) )
              {
                getReferredByList().setListData( data );
              }
            }
          } );
        }
      }
      catch( StorageException se )
      {
        // The handler is called on this worker thread.
        ErrorsTo.handleException( se );
      }
    }
  }

  /**
   * Updates the Links tab icon when the broken links state changes.
   */
  public class LinkIconUpdater
    implements
    PropertyChangeListener
  {
    public void propertyChange( PropertyChangeEvent propertyChangeEvent )
    {
      setLinkIcon();
    }
  }

  /**
   * Clears the location indicator or does a refresh if indicated. 
   */
  public final class TabChangeListener implements ChangeListener
  {

    /**
     * Entering the Source/Diagnostics tab starts a refresh; any other tab clears the position
     * label.
     */
    public void stateChanged( ChangeEvent e )
    {
      if ( tabs.getSelectedIndex() == TAB_MARKUP_ERRORS )
      {
        refresh();
      }
      else 
      {
        setCursorLocation( null );
      }
    }
  }


  /**
   * Tab indexes; they must match the order of the add calls in layoutComponents.
   */
  public static int TAB_INFO             = 0;
  public static int TAB_REFERENCES       = 1;
  public static int TAB_MARKUP_ERRORS    = 2;

  private int defaultTab;
  /**
   * The only refresher whose result finished accepts; null when idle.
   */
  private RefreshRunnable currentRefreshRunnable;

  /**
   * Fired with the old and new value of isRefreshing.
   */
  public static final String PROPERTY_NAME_REFRESHING = "refreshing";
  private String cursorLocationFormat;

  public int getDefaultTab()
  {
    return defaultTab;
  }

  public void setDefaultTab( int defaultTab )
  {
    this.defaultTab = defaultTab;
  }

  /**
   * Runs on the event thread, posted by RefreshRunnable.run, and ignores stale refreshers. With an
   * OK response and wanted source, the stream is read into the diagnostics panel; otherwise an
   * explanation is shown. Then the errors are merged, the source is closed and the status is
   * cleared. Finally, either another refresh starts when authenticate returns true, or the
   * refresher is cleared.
   */
  protected void finished( RefreshRunnable refresher )
  {
    if ( LOG.isTraceEnabled() )
    {
      LOG.trace( "finished(" + refresher + ")" );
    }
    if ( isCurrent( refresher ) )
    {
      Metadata md = refresher.getMetadata();
      InputStreamSource inputStreamSource = refresher.getSource();
      if ( md != null && md.isResponseCodeOk() && isSourceWanted() )
      {
        InputStream sourceStream = null;
        ResourceReader inputReader = null;
        try
        {
          // Closing the reader is relied on to close the stream too. After a successful reader
          // close both references are nulled. If the reader was never built, the stream is closed
          // directly.
          sourceStream = inputStreamSource.getInputStream();
          inputReader = new ResourceReader(
            sourceStream,
            md.getContentType() );
          diagnosticsPanel.read( inputReader, md.getURL() );
        }
        catch( java.io.IOException ex )
        {
          // Read failures go to the WebLight handler; close failures are only logged.
          webLight.handleException( ex );
        }
        finally
        {
          if ( inputReader != null )
          {
            try
            {
              inputReader.close();
              inputReader = null;
              sourceStream = null;
            }
            catch( Throwable thrown )
            {
              LOG.warn( "Cannot close Source Reader", thrown );
            }
          }
          if ( sourceStream != null )
          {
            try
            {
              sourceStream.close();
            }
            catch( Throwable thrown )
            {
              LOG.warn( "Cannot close Source Stream", thrown );
            }
          }
        }
      }
      else
      {
        // Also reached for an OK response whose source is not wanted. A code of -1 gives "Server
        // or Network Error - " plus the message. Any other code, for example 404 with "Not Found",
        // ends with "Server Response Code 404 - Not Found".
        int responseCode = md != null ? md.getResponseCode() : 0;
        String responseMessage = md != null ? md.getResponseMessage() : "Unknown";
        StringBuffer message = new StringBuffer();
        message.append( "The source for " + md.getURL() + " is not available at this time." );
        if ( responseCode == -1 )
        {
          message.append( "\n\nServer or Network Error - " );
          message.append( responseMessage );
        }
        else
        {
          message.append( "\n\nServer Response Code " );
          message.append( responseCode );
          message.append( " - " );
          message.append( responseMessage );
        }
        diagnosticsPanel.setText( message.toString() );
      }
      // true merges the errors and keeps the text just set.
      updateSourceDiagnostics( true );
      if ( inputStreamSource != null )
      {
        // Closed even when the source was not read.
        inputStreamSource.close();
      }
      setStatus( "" );
      setBusy( false );
      // refresh again once authentication succeeds, otherwise the refresh is done
      if ( webLight != null && md != null && webLight.authenticate( this, md ) )
      {
        refresh();
      }
      else
      {
        // Ends the refresh and fires the refreshing change from true to false.
        setCurrentRefreshRunnable( null );
      }
    }
  }

  /**
   * Accepts a refresher only if it is the current one and its snapshot metadata has the pane's
   * URL. For example, after switching from A to B, setMetadata has cleared the current refresher,
   * so A's result is rejected.
   */
  protected boolean isCurrent( RefreshRunnable refresher )
  {
    boolean returns;
    returns = currentRefreshRunnable != null
      && currentRefreshRunnable.equals( refresher );
    if ( returns )
    {
      URL url = getURL();
      Metadata refreshed = refresher.getMetadata();
      returns = url != null
        && refreshed != null
        && url.equals( refreshed.getURL() );
    }
    return returns;
  }

  /**
   * Fires only on null to non-null transitions and back. Replacing one running refresher with
   * another fires nothing.
   */
  protected void setCurrentRefreshRunnable( RefreshRunnable refreshRunnable )
  {
    boolean was = isRefreshing();
    currentRefreshRunnable = refreshRunnable;
    boolean current = isRefreshing();
    if ( current != was )
    {
      firePropertyChange( PROPERTY_NAME_REFRESHING, was, current );
    }
  }

  /**
   * Calls setCurrentRefreshRunnable to start a new refresher
   * in a background thread.
   */
  public void refresh()
  {
    // The new refresher becomes current before its thread starts, so finished can match it and any
    // earlier one becomes stale.
    setStatus( "Refreshing " + url );
    setBusy( true );
    setCurrentRefreshRunnable( new RefreshRunnable() );
    Thread thread = new Thread( currentRefreshRunnable );
    thread.setDaemon( true );
    thread.start();
  }

  /** Cancels the current RefreshRunnable. */
  public void stopRefresh()
  {
    // "Cancelled" shows only if a refresher was running. Its thread is not interrupted, but
    // isCurrent rejects its result.
    if ( isRefreshing() )
    {
      setStatus( "Cancelled" );
      setBusy( false );
    }
    setCurrentRefreshRunnable( null );
  }

  /** A convenience for checking for a current refresher. */
  public boolean isRefreshing()
  {
    return currentRefreshRunnable != null;
  }

  /**
   * When the display is not just being refreshed, the text is reset to "Loading <url>" or cleared.
   * Content errors for the URL and broken links from the metadata are gathered into a TreeSet
   * ordered by SourceErrorComparator, so entries that the comparator treats as equal collapse.
   * They are then merged or replaced depending on refreshOnly.
   */
  private void updateSourceDiagnostics( boolean refreshOnly )
  {
    if ( ! refreshOnly )
    {
      String diagnosticText;
      if ( url != null )
      {
        diagnosticText = "Loading " + url;
      }
      else
      {
        diagnosticText = "";
      }
      diagnosticsPanel.setText( diagnosticText );
    }
    TreeSet<SourceError> sourceErrors = new TreeSet<SourceError>(
      SourceErrorComparator.getSourceErrorComparator()
    );
    if ( webLight != null && url != null )
    {
      ContentErrorCollector collector = new ContentErrorCollector( sourceErrors );
      webLight.foreachContentError( url, collector );
      if ( metadata != null )
      {
        BrokenLinkCollector linkCollector = new BrokenLinkCollector( sourceErrors );
        webLight.foreachBrokenLinkFrom( metadata, linkCollector );
      }
    }
    if ( refreshOnly )
    {
      diagnosticsPanel.updateSourceErrors( sourceErrors );
    }
    else
    {
      diagnosticsPanel.setSourceErrors( sourceErrors );
    }
  }

  /**
   * The Source tab stays usable when errors exist even if the source itself is not wanted.
   */
  private boolean isSourceDiagnosticsEnabled()
  {
    return isSourceWanted() || diagnosticsPanel.getSourceErrorCount() > 0;
  }

  /**
   * Launches and manages the refresh activity.
   */
  public final class RefreshRunnable implements Runnable
  {
    /**
     * Snapshot taken on creation, so a later setMetadata does not change what is fetched.
     * isCurrent compares this metadata's URL.
     */
    private WebLight webLight;
    private Metadata metadata;
    private InputStreamSource source;

    public RefreshRunnable()
    {
      super();
      webLight = MetadataDetailPane.this.webLight;
      metadata = MetadataDetailPane.this.metadata;
      // Set by run on the worker thread and read later by finished on the event thread.
      source = null;
    }

    public InputStreamSource getSource()
    {
      return source;
    }

    public Metadata getMetadata()
    {
      return metadata;
    }

    public void run()
    {
      if ( LOG.isTraceEnabled() )
      {
        LOG.trace( this + ".run()" );
      }
      if ( webLight != null && metadata != null )
      {
        // The fetch happens off the event thread; finished is then queued on it.
        source = webLight.getSource( metadata );
        SwingUtilities.invokeLater(
          new Runnable()
          {
            public void run()
            {
              finished( RefreshRunnable.this );
            }
          }
        );
      }
      else
      {
        // finished is never called for this refresher, so it stays current until stopRefresh or
        // another refresh replaces it.
        LOG.warn( this + " not run webLight=" + webLight + " metadata=" + metadata );
      }
    }
  }

  /**
   * Sets the location indicator.
   * <p>
   * A null cursorLocation blanks out the indicator.
   * 
   * @param cursorLocation  Column + Line position of the the cursor in 
   *           the current document.
   */
  private void setCursorLocation( Point cursorLocation )
  {
    String text;
    if ( cursorLocation != null )
    {
      String cursorLocationFormat = this.cursorLocationFormat;
      // "%d:%d" with y before x gives "line:column".
      text = String.format(
        this.cursorLocationFormat,
        cursorLocation.y,
        cursorLocation.x
      );
    }
    else
    {
      text = "";
    }
    positionText.setText( text );
  }

  /**
   * Updates location indicator.
   */
  private class CursorLocationListener
    implements
    PropertyChangeListener
  {
    public void propertyChange( PropertyChangeEvent evt )
    {
      // Other property names and non-Point values, including null, are ignored.
      if ( DetailsDiagnosticsPanel.PROPERTY_NAME_CURSOR_POINT.equals( evt.getPropertyName() ) 
           && evt.getNewValue() instanceof Point )
      {
        try
        {
          Point p = ( Point )evt.getNewValue();
          setCursorLocation( p );
        }
        catch( Throwable thrown )
        {
          LOG.warn( "Unsupported property change " + evt, thrown );
        }
      }
    }
  }
}
