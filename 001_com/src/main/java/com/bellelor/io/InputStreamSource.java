package com.bellelor.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for anything handing out InputStream instances of some document.
 */
public interface InputStreamSource {

	/**
	 * May throw an IOException subclass, as the temp-file source does with
	 * URLContentCacheException.
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Close frees any system resources associated with this source.
	 * It should not throw an exception.
	 */
	void close();

}
