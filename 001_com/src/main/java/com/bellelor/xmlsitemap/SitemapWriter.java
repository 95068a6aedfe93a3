package com.bellelor.xmlsitemap;

import java.io.IOException;
import java.util.Collection;

 /**
 * Writes a specification compliant XML sitemap.
 * 
 * <p>There can be up to {@value #SITEMAP_URL_LIMIT} entries in a sitemap. A
 * {@link SitemapDirectoryWriter} spreads larger sets over several files.
 */
public interface SitemapWriter {
    
    /**
     * Maximum urls per file. SitemapDirectoryWriter starts a new file once a file holds this many.
     */
    public static int SITEMAP_URL_LIMIT = 49999;
    
    /**
     * Property names start with this interface's full name, e.g.
     * com.bellelor.xmlsitemap.SitemapWriter.lastModDateOnly.
     */
    public static String PROPERTY_NAME_LAST_MOD_DATE_ONLY = SitemapWriter.class
            .getName()
            + ".lastModDateOnly";

    public static String PROPERTY_NAME_LAST_MOD_DEFAULT = SitemapWriter.class
            .getName() + ".lastModDefault";

    public static String PROPERTY_NAME_CHANGE_FREQ_DEFAULT = SitemapWriter.class
            .getName() + ".changeFreqDefault";

    public static String LAST_MOD_NONE = "None";
    public static String LAST_MOD_RESPONSE = "Response";
    /**
     * How many urls have been written to this writer
     * 
     * @return the count written
     */
    public long getWrittenCount();

    /**
     * Is this stopped. Once this is stopped, it cannot be restarted and should
     * be discarded
     * 
     * @return whether stopped
     */
    public boolean isStopped();

    /**
     * Writes a <code>&lt;url&gt;</code> element.
     * 
     * @param url the <code>&lt;loc&gt;</code>
     * @param lastmod the <code>&lt;lastmod&gt;</code>
     * @param priority the <code>&lt;priority&gt;</code>
     * @param changefreq the <code>&lt;changefreq&gt;</code>
     * @param extensions The extensions for this url element
     */
    public void write(String url, String lastmod, String priority,
            String changefreq, Collection<SitemapExtension> extensions)
            throws IOException;

    /**
     * Writes a <code>&lt;url&gt;</code> element without extensions.
     * 
     * @param url the <code>&lt;loc&gt;</code>
     * @param lastmod the <code>&lt;lastmod&gt;</code>
     * @param priority the <code>&lt;priority&gt;</code>
     * @param changefreq the <code>&lt;changefreq&gt;</code>
     */
    public void write(String url, String lastmod, String priority,
            String changefreq) throws IOException;

    /**
     * Close the sitemap writer.
     */
    public void close() throws IOException;

    /**
     * Call before the first url is written so the namespace is declared on the root element with
     * its own prefix.
     */
    public void registerExtension(String uri);
}
