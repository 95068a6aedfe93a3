/*
 * Contributes extra namespaced elements to a single sitemap url entry.
 */
package com.bellelor.xmlsitemap;

import java.io.IOException;

public interface SitemapExtension {
	public String getNamespaceUri();

	public void writeExtension(ExtensionWriter writer) throws IOException;
}
