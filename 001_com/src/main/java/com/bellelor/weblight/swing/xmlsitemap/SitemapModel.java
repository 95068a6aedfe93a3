/*
 * Backs the sitemap table: holds an array of URL-to-metadata entries sorted by URLComparator,
 * shows each row's URL, priority, change frequency and last-modified date, and writes the rows
 * through a SitemapWriter. Cell values are not kept in the entries. Reads and edits go to the
 * attached WebLight, so with no WebLight set, priority and last-modified read null and change
 * frequency reads the default. RefreshTask builds the rows in the background from the Nortedor
 * metadata cache, filtered by an XMLSitemapFilter, and installs them through setValues when it
 * succeeds. The change-frequency default and the last-modified settings decide which edited values
 * are stored and which fall back.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import com.bellelor.urlrule.URLRule;
import com.bellelor.util.DateUtilities;
import com.bellelor.weblight.URLComparator;
import com.bellelor.weblight.XMLSitemapFilter;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.xmlsitemap.GoogleMobileExtension;
import com.bellelor.xmlsitemap.LastModDateFormat;
import com.bellelor.xmlsitemap.SitemapExtension;
import com.bellelor.xmlsitemap.SitemapOutputStreamWriter;
import com.bellelor.xmlsitemap.SitemapWriter;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.StorageException;
import com.nortedor.nortedor.URLEnumeration;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

@SuppressWarnings("serial")
public class SitemapModel extends AbstractTableModel {
    private static final Logger logger = Logger
            .getLogger(SitemapModel.class.getName());
    
    /**
     * Priority is formatted in US style with no grouping, at most one fraction digit and a leading
     * zero, so 0.5 prints as "0.5", not ".5". lastModDef is assigned directly here, so the
     * response-date fallback keeps its initial true value until setLastModDef is called.
     */
    public SitemapModel () {
        priorityFormat.setGroupingUsed(false);
        priorityFormat.setMaximumFractionDigits(1);
        priorityFormat.setMinimumIntegerDigits(1);
        mobileExtension = new GoogleMobileExtension ();
        lastModDef = "None";
        changeFrequencyDefault = "";
   }   

    
    
    /**
     * Rows in table order. They must be sorted by URLComparator on their keys for findIndexByURL
     * to work. Null means no rows.
     */
    private Map.Entry<URL,Metadata>[] metadataByURLEntries = null;
    
    /**
     * Replaces all rows at once and tells listeners to reload. The array is kept as given.
     */
    public void setValues (Map.Entry<URL,Metadata>[] values)  {
        metadataByURLEntries = values;
        fireTableDataChanged();
    }
    
    
    /**
     * A row outside the array throws ArrayIndexOutOfBoundsException.
     */
    public Map.Entry<URL,Metadata> getMetadataMapEntry (int row) {
        return metadataByURLEntries[row];
    }
    
    
    @Override
    public int getRowCount() {
        return metadataByURLEntries != null ? metadataByURLEntries.length : 0;
    }

    public static final int COLUMN_URL = 0;
    public static final int COLUMN_Priority = 1;
    public static final int COLUMN_Change_Frequency = 2;
    public static final int COLUMN_Last_Modified = 3;

    /**
     * Entries are in the same order as the COLUMN_ constants, which are their indexes.
     */
    private static String[] COLUMN_NAMES = {"URL", "Priority","Change Frequency","Last Modified"};
    
    @Override
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    /**
     * Declaring BigDecimal and Date lets JTable choose matching default renderers and editors for
     * the priority and date columns.
     */
    private static Class[] COLUMN_CLASSES = {URL.class,BigDecimal.class,String.class,Date.class};
    
    @Override
    public Class<?> getColumnClass(int column) {
        return COLUMN_CLASSES[column];
    }
    
    /**
     * Binary search over the rows using a probe entry that only carries the key; the comparator
     * only ever calls getKey, so the probe's null value never matters. Returns the row index, or
     * -(insertion point) - 1 when the URL is absent, as Arrays.binarySearch does. For example, a
     * URL that would sort just before row 2 gives -3. Assumes setValues has supplied rows sorted
     * by URLComparator.
     */
    public int findIndexByURL (final URL url) {
        Map.Entry<URL,Metadata> entry = 
                new Map.Entry<URL, Metadata> () {
                    @Override
                    public URL getKey () {
                        return url;
                    }
                    
                    @Override
                    public Metadata getValue () {
                        return null;
                    }
                    
                    @Override
                    public Metadata setValue (Metadata v) {
                        return null;
                    }
                };
           return Arrays.binarySearch(metadataByURLEntries, entry, searchByURLComparator);
    }
    
    private SearchByURLComparator searchByURLComparator = new SearchByURLComparator ();
    
    /**
     * Orders entries by key with URLComparator. Null entries sort after all non-null ones, and two
     * nulls compare equal.
     */
    private class SearchByURLComparator implements Comparator<Map.Entry<URL,Metadata>>  {
        
        URLComparator urlComparator = URLComparator.getInstance();

        public int compare (Map.Entry<URL,Metadata> t, Map.Entry<URL,Metadata> t1) {
            if (t == null) {
                if (t1 == null) {
                    return 0;
                } else {
                    return 1;
                }
            } else if (t1 == null) {
                return -1;
            } else {
                return  urlComparator.compare(t.getKey(),t1.getKey());
            }
        }

        @Override
        public boolean equals (Object o) {
            return o != null && SearchByURLComparator.class.equals(o.getClass());
        }
    }
    
    
    /**
     * Takes the URL from the metadata, not the row key. The two can differ when the filter rewrote
     * the URL during refresh.
     */
    public URL getURL (int rowIndex) {
        Map.Entry<URL,Metadata> entry = getMetadataMapEntry(rowIndex);
        return entry != null ? entry.getValue().getURL() : null;
    }
    
    public Metadata getMetadata (int rowIndex) {
        Map.Entry<URL,Metadata> entry = getMetadataMapEntry(rowIndex);
        return entry != null ? entry.getValue() : null;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Map.Entry<URL,Metadata> entry = getMetadataMapEntry(rowIndex);
        switch (columnIndex) {
            case COLUMN_URL:
                return entry.getKey();
            case COLUMN_Priority:
                return getPriority(entry);                
            case COLUMN_Change_Frequency:
                return getChangeFrequency(entry);
            case COLUMN_Last_Modified:
                return getLastModified(entry);
            default: 
                return null;
        }
    }

    /**
     * Edits are sent to WebLight, keyed by the row's URL. The URL column is never written.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Map.Entry<URL,Metadata> entry = getMetadataMapEntry(rowIndex);
        switch (columnIndex) {
            case COLUMN_Priority:
                webLight.setSitemapPriority (entry.getKey(),(Number) aValue);
                break;
            case COLUMN_Change_Frequency:
                String s;
                // Null or blank input becomes "". A value equal to the default is then stored as
                // null, so the row keeps following the default if it changes later. For example,
                // with default "weekly", entering " weekly " stores null.
                if (aValue != null) {
                    s = String.valueOf(aValue).trim();
                    if (s.length() == 0) {
                        s = "";
                    }
                } else {
                    s = "";
                }
                // The default value is stored as "not set"
                if (s.equals(getChangeFrequencyDefault())) {
                    s = null;
                }
                webLight.setSitemapChangeFrequency (entry.getKey(), s);
                break;
            case COLUMN_Last_Modified:
                if (aValue != null) {
                    // With the response fallback on, a date equal to the response's Last-Modified
                    // is stored as null so the row keeps following the response. In date-only
                    // mode, any time on the same day counts as equal: a response date at 10:00 and
                    // an entry of 15:00 that day clear the setting.
                    if (isUseResponseLastModifed()) {
                        Date old = entry.getValue().getLastModifiedDate();
                        if (!aValue.equals(old) && (!isLastModDateOnly() || !(aValue instanceof Date) || !DateUtilities.isSameDay((Date)aValue, old))) {
                            webLight.setSitemapLastModified(entry.getKey(),(Date) aValue);
                        } else {
                            webLight.setSitemapLastModified(entry.getKey(), null);
                        }
                    } else {
                        webLight.setSitemapLastModified(entry.getKey(),(Date) aValue);
                    }
                } else {
                    webLight.setSitemapLastModified(entry.getKey(), null);
                }
        }
    }
    
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Rows outside the current range are not editable. Within it, every column except the
            // URL is.
            if (rowIndex < 0 || rowIndex >= getRowCount()) {
                return false;
            } else {
                return columnIndex == 1 || columnIndex == 2 || columnIndex == 3;
            }
    }
    
    
    
    protected BigDecimal getPriority (Map.Entry<URL,Metadata> entry) {

                    BigDecimal priority;
                    if (webLight != null) {
                        priority = webLight.getSitemapPriority(entry.getKey());
                    } else {
                        priority = null;
                    }
                    return priority;
                }
    
    /**
     * A row with no stored value shows the default. The constructor and setter keep the default
     * non-null.
     */
    protected String getChangeFrequency (Map.Entry<URL,Metadata> entry)  {
                    String value;
                    if (webLight != null) {
                        value = webLight.getSitemapChangeFrequency(entry.getKey());
                    } else {
                        value = null;
                    }
                    if (value == null) {
                            value = getChangeFrequencyDefault();
                    }
               return value;
    }
                
    private boolean lastModDateOnly = false;
    
    private boolean useResponseLastModifed = true;
    
    /**
     * lastModDateOnly chooses between the date-only and date-time lastmod format. A null date
     * gives null.
     */
    public String  formatLastmod (Date lastMod) {
        
        String value;
        if (lastMod != null) {
            if (isLastModDateOnly()) {
                value = SitemapOutputStreamWriter.formatLastmodDateOnly(lastMod);
            } else {
                value = SitemapOutputStreamWriter.formatLastmodDateTime(lastMod);
            }
        } else {
            value = null;
        }
        return value;
    }
    
    /**
     * A stored string takes precedence over the response date. With nothing stored, the response
     * date is used only when the fallback is on. A stored string that fails to parse is logged and
     * read as no date, so the cell shows empty instead of failing.
     */
    protected Date getLastModified (Map.Entry<URL,Metadata> entry) {
           
                    Date value;
                if (webLight != null) {
                        String asString = webLight.getSitemapLastModifiedAsString(entry.getKey());
                        if (asString == null) {
                            // Fall back to the response's Last-Modified date if so configured
                            if (isUseResponseLastModifed()) {
                                value = entry.getValue().getLastModifiedDate();
                            } else {
                                value = null;
                            }
                        } else {
                            try {
                                value = LastModDateFormat.parseLastMod(asString);
                            } catch (ParseException ex) {
                                logger.log (Level.WARNING, "Unrecognized lastMod '" + asString + "'", ex);
                                value = null;
                            }
                        }
                    } else {
                            value = null; 
                    }
                    return value;
                }
     
    public Task<SortedMap<URL,Metadata>, Metadata> createRefreshTask (Application app) {
        return new RefreshTask (app);
    }

    
    /**
     * Its result replaces the rows only through succeeded, so a failed run leaves the previous
     * rows in place.
     */
    public class RefreshTask extends Task<SortedMap<URL,Metadata>,Metadata> {

        public RefreshTask (Application app) {
            super (app);
        }
        
        private long progressMax = 0L;
        
        private void setProgressMax (long max) {
           this.progressMax = max;
           updateProgress();
        }
        
        private long progressValue = 0L;
        
        private void setProgressValue (long value) {
             this.progressValue = value;
             updateProgress();
        }
        
        /**
         * Progress is value/max clamped to 0..1; for example, 50 of 200 URLs gives 0.25. With a
         * max of zero nothing is reported, which avoids dividing by zero.
         */
        private void updateProgress () {
            if (progressMax != 0L) {
                setProgress (Math.max (0, Math.min ((float) progressValue / progressMax, 1f)));
            }
        }
        
        @Override
        protected SortedMap<URL,Metadata> doInBackground () 
        throws StorageException {
            
            // Keyed by the rewritten output URL and sorted by URLComparator, so the entry order
            // matches what findIndexByURL searches.
            SortedMap<URL,Metadata> metadataByURLMap = new TreeMap <URL,Metadata> (URLComparator.getInstance());
            
            setProgressMax(
                    (webLight != null) ? 
                        webLight.getURLCount() : 0L
                    );
            
            long progress = 0L;
            String urlPrefix = getUrlPrefix();
            // Without a WebLight, a Nortedor or a non-empty URL prefix, the result is an empty
            // map.
            if (webLight != null && urlPrefix != null && urlPrefix.length() > 0) {
                Nortedor nortedor = webLight.getNortedor();
                
                if (nortedor != null) {

                    URLEnumeration urls = nortedor.getMetadataCache().getOrderedURLs();
                    
                    // Cancellation is checked before each URL, so a cancelled run stops with a
                    // partial map.
                    while (!isCancelled() && urls.hasMoreElements()) {
                        URL url = urls.nextURL();
                        if (!metadataByURLMap.containsKey(url)) {
                            
                            if (siteMapFilter.acceptURL(url)) {
                                URL outputUrl = siteMapFilter.rewriteURL(url);
                                // When two source URLs rewrite to the same output URL, only the
                                // first one enumerated is kept.
                                if (!metadataByURLMap.containsKey(outputUrl)) {

                                    Metadata data = nortedor.getMetadata(url);

                                    int responseCode = data.getResponseCode();
                                    // Only URLs answered with HTTP 200 and an acceptable content
                                    // type become rows.
                                    if (responseCode == 200) {
                                        if (siteMapFilter.isContentTypeAcceptable(data.getContentType())) {
                                            metadataByURLMap.put(outputUrl, data);
                                        }
                                    }
                                }
                            }
                        }

                        // Every enumerated URL counts, filtered or not, so progress advances
                        // toward the getURLCount total whatever the filter decides.
                        progress++;
                        setProgressValue (progress);
                    }
                }
            }
            
            return metadataByURLMap;
        }
        
        @Override
        protected void succeeded (SortedMap<URL,Metadata> result) {
            // Copies the entries into an array in the map's sorted order and installs them as the
            // new rows.
            Map.Entry[] values = new Map.Entry[result.size()];
            values = result.entrySet().toArray(values);
            setValues ((Map.Entry[])values);
            super.succeeded (result);
        }
        
        @Override
        protected void failed (Throwable cause) {
            // The failure is logged and handed to WebLight. The existing rows are not touched.
            logger.log(Level.SEVERE, "Sitemap model could not be updated", cause);
            if (webLight != null) {
                webLight.handleException(cause);
            }
        }
    }
    
    
    private WebLight webLight;

    /**
     * @return the webLight
     */
    public WebLight getWebLight () {
        return webLight;
    }

    /**
     * @param webLight the webLight to set
     */
    public void setWebLight (WebLight webLight) {
        this.webLight = webLight;
    }
    
    
    /**
     * Used only by refresh. The prefix and exclude properties below read and write it directly, so
     * their changes show up only after the next refresh.
     */
    private XMLSitemapFilter siteMapFilter = new XMLSitemapFilter ();
    
    public String[] getExcludeParameters () {
        return siteMapFilter.getExcludeParameters();
    }
    

    public void setExcludeParameters(String[] excludeParameters) {
        siteMapFilter.setExcludeParameters(excludeParameters);
    }
    

    public String getUrlPrefix() {
        return siteMapFilter.getUrlPrefix();
    }
    

    public void setUrlPrefix(String urlPrefix) {
        siteMapFilter.setUrlPrefix(urlPrefix);
    }
    

    public URLRule[] getExcludeURLRules() {
        return siteMapFilter.getExcludeURLRules();
    }
    

    public void setExcludeURLRules(URLRule[] excludeURLRules) {
        siteMapFilter.setExcludeURLRules(excludeURLRules);
    }
    
    
    private NumberFormat priorityFormat = NumberFormat.getNumberInstance(Locale.US);
    
    protected String formatPriority (Number lastmod) {
        if (lastmod != null) {
            return priorityFormat.format(lastmod);
        } else {
            return null;
        }
    }
    
    private GoogleMobileExtension mobileExtension;
    
    private boolean googleMobileSitemap;
    
    /**
     * Called once per write, before any row. Registers the mobile namespace only when the mobile
     * option is on.
     */
    private void registerSitemapExtensions (SitemapWriter writer) {
        if (googleMobileSitemap) {
            writer.registerExtension ("http://www.google.com/schemas/sitemap-mobile/1.0");
        }
    }
    
    /**
     * When the mobile option is on, every row gets the same single mobile extension; otherwise
     * each row gets null.
     */
    private Collection<SitemapExtension> getExtensions (Map.Entry<URL,Metadata> entry) {
            Collection<SitemapExtension> extensions;
            if (googleMobileSitemap) {
                extensions = Collections.<SitemapExtension>singletonList(mobileExtension);
            } else {
                extensions = null;
            }
    return extensions;
        }
    
    public void write (SitemapWriter writer) 
    throws IOException {
        // Holds the model's lock for the whole write. It rereads the mobile option from WebLight
        // first, so the namespace registration and the per-row extensions agree. Each row is
        // written with the same lastmod, priority and change frequency the table shows. Requires a
        // WebLight to be set.
        synchronized (this) {
        googleMobileSitemap = webLight.isSitemapGoogleMobile();
        registerSitemapExtensions (writer);
        for (int row = 0; row < getRowCount(); row++) {
            Map.Entry<URL,Metadata> entry = getMetadataMapEntry(row);

            writer.write(
                entry.getKey().toExternalForm(),
                formatLastmod(getLastModified(entry)),
                formatPriority(getPriority(entry)),
                getChangeFrequency(entry),
                getExtensions(entry));
        }
        }
    }

    /**
     * @return the useResponseLastModifed
     */
    private boolean isUseResponseLastModifed() {
        return useResponseLastModifed;
    }

    /**
     * @param useResponseLastModifed the useResponseLastModifed to set
     */
    private void setUseResponseLastModifed(boolean useResponseLastModifed) {
        // Reloads the table only on a real change, because the last-modified column depends on
        // this flag.
        if (this.useResponseLastModifed != useResponseLastModifed) {
            this.useResponseLastModifed = useResponseLastModifed;
            fireTableDataChanged();
        }
    }

    /**
     * @return the lastModDateOnly
     */
    public boolean isLastModDateOnly() {
        return lastModDateOnly;
    }

    /**
     * @param lastModDateOnly the lastModDateOnly to set
     */
    public void setLastModDateOnly (boolean lastModDateOnly) {
        // Reloads only when there are rows to redraw.
        this.lastModDateOnly = lastModDateOnly;
        if (getRowCount() > 0) {
            fireTableDataChanged();
        }
    }
    
    
    private String lastModDef;

    public String getLastModDef() {
        return lastModDef;
    }

    public void setLastModDef(String lastModDef) {
        this.lastModDef = lastModDef;
        // Only the exact string "Response" turns the response-date fallback on. Any other value,
        // null included, turns it off.
        setUseResponseLastModifed("Response".equals(lastModDef));
    }
    
    private String changeFrequencyDefault;
            
    public String getChangeFrequencyDefault() {
        return changeFrequencyDefault;
    }

    /**
     * @param changeFrequencyDefault default change frequency attribute, maybe null or ""
     */
    public void setChangeFrequencyDefault(String changeFrequencyDefault) {
        // Null is stored as "", so the default is never null. Listeners are notified only when the
        // value actually changes and rows exist.
        if (changeFrequencyDefault == null) {
            changeFrequencyDefault = "";
        }
        if (!changeFrequencyDefault.equals(this.changeFrequencyDefault)) {
            this.changeFrequencyDefault = changeFrequencyDefault;
            if (getRowCount() > 0) {
                fireTableDataChanged();
            }
        }
    }
 
}
