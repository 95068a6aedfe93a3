/*
 * Writes a sitemap index, reusing the urlset writer's SAX machinery but with the root tag
 * sitemapindex and sitemap entries that hold only loc and lastmod. The overridden getRootTag is
 * used both when the root is opened on the first write and again by close.
 */
package com.bellelor.xmlsitemap;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class SitemapIndexWriter extends SitemapOutputStreamWriter {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger
			.getLogger(SitemapIndexWriter.class.getName());

	protected static final String TAG_SITEMAP = "sitemap";

	protected String getRootTag() {
		return "sitemapindex";
	}

	/**
	 * Writes a <code>&lt;sitemap&gt;</code> element to the index.
	 */
	public void write(String url, Date lastmod) throws IOException {
		// Starting the document lazily means no output exists until the first entry.
		if (getWrittenCount() == 0) {
			startSitemap();
		}
		try {
			characters("\n  ");
			startElement(TAG_SITEMAP);

			startElement(TAG_LOC);
			characters(encodeURL(url));
			endElement(TAG_LOC);

			// Always uses the date-time format, whatever lastModDateOnly is set to. A null date
			// omits the element.
			writeLastMod(lastmod);

			endElement(TAG_SITEMAP);

			// Increment the count
			writtenCount++;
		} catch (SAXException sae) {
			// Unlike the parent's write, this does not set thrown, so isStopped does not change
			// after an index failure.
			IOException ioe = new IOException("Error writing " + url
					+ " to sitemap index: " + sae.getMessage());
			ioe.initCause(sae);
			throw ioe;
		}
	}

}
