/*
 * Lets a sitemap extension emit its elements as paired start and end tags in its own namespace.
 */
package com.bellelor.xmlsitemap;

import java.io.IOException;

public interface ExtensionWriter {
	public void startTag(String namespaceUri, String localName) throws IOException;
	public void endTag(String namespaceUri, String localName) throws IOException;
}
