/*
 * Spreads url entries over numbered sitemap files in one directory and finishes with an index file
 * that lists them. Each write goes to the current SitemapOutputStreamWriter, which is closed and
 * replaced by a new file once it holds SITEMAP_URL_LIMIT entries. The extension URIs and the
 * compression flag are read whenever a new file is created, so they should be set before the first
 * write. Calling close ends the last file, writes sitemap-index.xml pointing at every file under
 * the URL prefix, and puts the index name at the head of the file list.
 */
package com.bellelor.xmlsitemap;

import com.bellelor.net.URLFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public class SitemapDirectoryWriter implements SitemapWriter {

	private final static Logger logger = Logger.getLogger(SitemapDirectoryWriter.class.getName());

    /**
     * Every sitemap file and the index are created in this directory.
     */
    private File directory;
    /**
     * Holds the file names in creation order. close prepends the index name to this list.
     */
    private LinkedList<String> fileNames = new LinkedList<String>();
	
    // Files opened for writing
    private SitemapOutputStreamWriter currentWriter = null;
    /**
     * Holds the stream under currentWriter. It is closed separately because the writer's close
     * only ends the XML document.
     */
    private OutputStream currentStream = null;
    
    /**
     * Returns a copy of the list. After close the index comes first, e.g. ["sitemap-index.xml",
     * "sitemap-1.xml", "sitemap-2.xml"].
     */
    public String[] getFileNames() {
       return fileNames.toArray(new String[fileNames.size()]); 
    }

    
    /**
     * Holds the last IOException from write. Once it is set, isStopped stays true, since nothing
     * clears it.
     */
    private IOException exception = null;
    public boolean isStopped() {
        return exception!=null;
    }
    
	/**
	 * Counts every url written across all files, unlike the per-file count that drives rollover.
	 */
	private int writtenCount = 0;

    private String urlPrefix;
    
	public void write(String url, String lastmod, String priority,
			String changefreq) throws IOException {
        Collection<SitemapExtension> empty = Collections.emptyList();
        write(url, lastmod, priority, changefreq, empty);
	}

	/**
	 * Rolls over before writing, so the file is changed only when there is another url to put in
	 * it. With the limit of 49999, the 50000th url closes sitemap-1 and opens sitemap-2.
	 */
	public void write(String url, String lastmod, String priority,
			String changefreq, Collection<SitemapExtension> extensions)
			throws IOException {
	    try {
	        // Close the current file once it is full
	        if (currentWriter!=null && 
	                currentWriter.getWrittenCount()>=SITEMAP_URL_LIMIT) {
	            // The writer is closed before its stream so the closing tags reach the stream.
	            // Closing the stream then finishes the gzip data or flushes the buffer.
	            currentWriter.close();
	            currentWriter = null;
	            
	            currentStream.close();
	            currentStream = null;
	        }
	     
	        // Runs on the first write and after each rollover.
	        if (currentWriter==null) 
	            createWriter();
	        
	        // Write to current stream
	        currentWriter.write(url, lastmod, priority, changefreq, extensions);
	        
	        // Increment the count
	        writtenCount++;
	    } catch (IOException ioe) {
	        // Records the failure before rethrowing it.
	        exception = ioe;
	        throw ioe;
	    }
	}

	/**
	 * The last file is ended first. The index is then written, listing every file created,
	 * including the last one.
	 */
	public void close() throws IOException {
	    if (currentWriter!=null) {
            currentWriter.close();
            currentWriter = null;
            
            currentStream.close();
            currentStream = null;
	    }
	    
		// Write the sitemap index
	    writeSiteIndex();
	}


    /**
     * Holds extension URIs that are copied into each writer when its file is created. A URI
     * registered after a file exists affects only later files.
     */
    private final HashSet<String> extensions = new HashSet<String>();
    public void registerExtension(String uri) {
        synchronized (extensions) {
            if (!extensions.contains(uri))
                extensions.add(uri);
        }
    }

    /**
     * The number is one more than the files made so far: with two existing files the next is
     * sitemap-3.xml, or sitemap-3.xml.gz when compressing. Any existing file with that name is
     * truncated.
     */
    private void createWriter() throws IOException {
        // Create the filename
        String name = "sitemap-"+(1+fileNames.size())+getSitemapExtension();
        File file = new File(directory, name);
        currentStream = createOutputStreamFilter(
                new FileOutputStream(file, false));
        currentWriter = new SitemapOutputStreamWriter(currentStream);
        for (String ext : extensions)
            currentWriter.registerExtension(ext);
        
        // Add the filename
        fileNames.add(name);
    }


    public String getSubmitFileName() {
        return "sitemap-index.xml";
    }

    /**
     * Every entry gets the same lastmod, the time close ran, formatted as date-time by the index
     * writer. Each child URL is built by URLFactory from the URL prefix and the file name.
     */
    private void writeSiteIndex() throws IOException {
        Date now = new Date();
        URL baseUrl = URLFactory.getInstance().getURL(getUrlPrefix());
        SitemapIndexWriter siteMapIndexWriter = new SitemapIndexWriter();
        String name = getSubmitFileName();
        File file = new File(directory, name);
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(file, false));
        siteMapIndexWriter.setOutputStream(stream);
        for (String elem : this.fileNames) {
            URL childUrl = URLFactory.getInstance().getURL(baseUrl, elem);
            siteMapIndexWriter.write(childUrl.toExternalForm(), now);
        }
        siteMapIndexWriter.close();
        stream.close();
        
        // Add the index to the head of list
        fileNames.addFirst(name);
    }
    
    /**
     * Uses gzip when compression is on and plain buffering otherwise. This choice must agree with
     * getSitemapExtension, which names the same file.
     */
    private OutputStream createOutputStreamFilter(OutputStream stream) throws IOException {
        if (isCompressSitemaps())
            return new GZIPOutputStream(stream);
        else
            return new BufferedOutputStream(stream);
    }

    public String getSitemapExtension() {
        if (this.isCompressSitemaps())
            return ".xml.gz";
        else
            return ".xml";
    }
    
    
    /**
     * Read at each file creation, so changing it between writes would mix compressed and plain
     * files.
     */
    private boolean compressSitemaps = false;
    
    public void setCompressSitemaps(boolean compressSitemaps) {
        this.compressSitemaps = compressSitemaps;  
    }
    
    public boolean isCompressSitemaps() {
        return this.compressSitemaps;
    }

    
    public String getUrlPrefix() {
        return urlPrefix;
    }
    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }


    public long getWrittenCount() {
        return writtenCount;
    }


    /**
     * baseURL becomes the prefix that the index entries are built against.
     */
    public SitemapDirectoryWriter(File directory, String baseURL) {
        this.directory = directory;
        this.urlPrefix = baseURL;
    }


}
