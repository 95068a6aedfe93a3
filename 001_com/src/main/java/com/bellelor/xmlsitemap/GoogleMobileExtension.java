/*
 * Writes an empty mobile element in the Google mobile sitemap namespace inside a url entry,
 * through whatever ExtensionWriter is passed in.
 */
package com.bellelor.xmlsitemap;

import java.io.IOException;

public class GoogleMobileExtension implements SitemapExtension {
	public static final String namespaceUri="http://www.google.com/schemas/sitemap-mobile/1.0";
	private final static String MOBILE_TAG = "mobile";

	@Override
	public String getNamespaceUri() {
		return namespaceUri;
	}

	@Override
	public void writeExtension(ExtensionWriter writer) throws IOException {
		// The start and end calls must use the same namespace and name so the writer chooses the
		// same prefix for both tags.
		writer.startTag(namespaceUri, MOBILE_TAG);
		writer.endTag(namespaceUri, MOBILE_TAG);
	}

}
