package com.nortedor.nortedor;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Content objects like HTML and XML parsers implement this
 * interface to allow inserting assess and returning metadata.
 */
public interface DocumentMetaDataContentObject
{
	/**
	 * Assign the current DocumentMetaData object.
	 */
	public void updateDocumentMetaData(DocumentMetaData documentMetaData)
		throws IOException;
	/**
	 * Return the current java.net.URLConnection object.
	 */
	public URLConnection getURLConnection();

	/**
	 * Assign the current java.net.URLConnection object.
	 */
	public void setURLConnection(URLConnection urlConnection);
}
