package com.bellelor.io;

import com.bellelor.log.Factory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;

/**
 * URLContentCache is a class which caches content to a temporary
 * file for future access. The content is saved to a temporary file and then
 * future requests can be serviced by a file input stream of this temporary file.
 */
public class URLContentCache  {

	/**
	 * Constructor required so the compiler nor peers can see a default one.
	 * Constructor is protected because this is a singleton.
	 */
	protected URLContentCache() {}
	
	/**
	 * Hide the log so derivives are always forced to use this class LOG level.
	 */
	private static Log LOG = Factory.getJCLog(URLContentCache.class);

	/**
	 * The singleton instance of this class.
	 */
	private static final URLContentCache instance = new URLContentCache();

	/**
	 * Get the singleton instance of this class.
	 *
	 * @return the singleton instance of the URLContentCache class
	 */
	public static URLContentCache getURLContentCache() {
		// Created when the class loads, so every caller shares this one instance.
		return instance;
	}

	/**
	 * The prefix of the temporary URL content file.
	 */
	protected static final String TEMP_PREFIX = "wlc";

	/**
	 * The suffix of the temporary URL content file.
     */
	protected static final String TEMP_SUFFIX = "tmp";

	/**
	 * The directory where the temporary content files will be stored.
	 * Null means the system default temporary directory.
	 */
	protected static final File TEMP_FILE_DIRECTORY = null;

	/**
	 * Copies all of input to a new temp file before returning. The input is read to its end but
	 * not closed here. Empty input gives an empty file.
	 */
	public InputStreamSource getInputStreamSource(InputStream input) throws URLContentCacheException, IOException {
		FileInputStreamSource fileInputStreamSoure = new FileInputStreamSource();
		fileInputStreamSoure.copy(input);
		return fileInputStreamSoure;
	}

	/**
	 * FileInputStreamSource is an InputStreamSource whose contents are copied to a temporary file.
	 * Its close() deletes the temporary file.
	 */
	public class FileInputStreamSource implements InputStreamSource {

		/**
		 * Generate a new input stream for the contents of the source.
		 * The content is read from the temporary file the source was copied to.
		 * @return an InputStream from an opened temporary file.
		 * @exception URLContentCacheException if the temp file could not be opened, the temp file does not exist
		 */
		public InputStream getInputStream() throws URLContentCacheException {

			try {
				File file = getFile();
				// Each call opens a fresh stream over the same copy, so several readers can use
				// it; each stream must be closed by whoever gets it.
				return new BufferedInputStream(new FileInputStream(file));
			} catch (IOException ioe) {
				// Also reached after close(), because the field still names the deleted file and
				// opening it fails.
				close();
				throw new URLContentCacheException(ioe);
			}
		}

		/**
		 * Closing the input stream source attempts to delete the
		 * temporary file.
		 */
		public void close() {
			//deleting the source file will free up the server's temp file cache
			if (file != null) {
				// The file field is kept, so later getInputStream calls fail instead of recreating
				// the file. A failed delete is ignored.
				file.delete();
			}
		}

		/**
		 * Get the default input buffer to be used.
		 */
		protected byte[] getInputBuffer() {
			// A new buffer for each copy; override this to change the chunk size.
			return new byte[3072];
		}

		/**
		 * The count of bytes copied from the source.
		 */
		private int contentLength = 0;

		/**
		 * Copy the given input stream into the temporary file of
		 * this input stream source instance.
		 */
		protected void copy(InputStream input) throws URLContentCacheException, IOException {

			OutputStream output = createOutputStream();
			byte[] buffer = getInputBuffer();

			contentLength = 0;
			// read returns -1 at end of stream, which ends the loop. Read errors from input
			// propagate unwrapped, while write and close errors are wrapped.
			for (int n = input.read(buffer); n > 0; n = input.read(buffer)) {
				try {
					output.write(buffer, 0, n);
					// This is an int, so totals above Integer.MAX_VALUE bytes wrap negative.
					contentLength += n;
				} catch (IOException ioe) {
					throw new URLContentCacheException(ioe);
				}
			}
			try {
				output.close();
			} catch (IOException ioe) {
				throw new URLContentCacheException(ioe);
			}
		}

		/**
		 * Open the buffered output stream for temporary content file.
		 */
		protected OutputStream createOutputStream() throws URLContentCacheException {
			try {
				// Creates the temp file on first use. FileOutputStream truncates it if it already
				// holds content.
				File file = getFile();
				OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
				return output;
			} catch (IOException ioe) {
				throw new URLContentCacheException(ioe);
			}
		}

		/**
		 * The temporary file where the content from the source is copied to.
		 */
		private File file = null;

		/**
		 * Get the temporary file if it exists otherwise creating one.
		 * @return the file to which the contend will be/has been copied.
		 */
		protected File getFile() throws IOException {
			if (file == null) {
				file = createTempFile();
			}
			return file;
		}

		/**
		 * Create the temporary file with the prefix, suffix, and directory configured for this cache,
		 * marked to be deleted on exit.
		 * @return the file object create and prepared.
		 */
		protected File createTempFile() throws IOException {
			// The suffix has no leading dot, so names look like wlc123456tmp. A null directory
			// means the java.io.tmpdir location.
			File temp = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, TEMP_FILE_DIRECTORY);
			// Cleanup at VM exit for sources that are never closed.
			temp.deleteOnExit();
			return temp;
		}

	}

	public class URLContentCacheException extends IOException {
		
		/**
		 * Construct a new exception that wraps an IOException.
		 * @param cause the exception for this to wrap.
		 */
		public URLContentCacheException(IOException cause) {
			// The cause is kept in a private field and not passed to super, so getCause() returns
			// null. The message and trace methods below expose it instead.
			this.cause = cause;
		}
		
		/**
		 * The wrapped exception.
		 */
		private Exception cause;
		
		/**
		 * @return the localized message of the cause exception if there is one,
		 * otherwise the localized message of this exception.
		 */
		public String getLocalizedMessage() {
			String message;
			if (cause != null) {
				message = cause.getLocalizedMessage();
			} else {
				message = super.getLocalizedMessage();
			}
			return message; 
		}

		/**
		 * Print the stack trace of this and the cause of the same.
		 * @param printStream a nn PrintStream instance.
		 */
		public void printStackTrace(PrintStream printStream) {
			super.printStackTrace(printStream);
			if (cause != null) {
				// This uses print, not println, so the cause's first trace line continues on the
				// same line.
				printStream.print("        <Caused By -");
				cause.printStackTrace(printStream);
			}
		}

		/**
		 * Print the stack trace of this and the cause of the same.
		 * @param printWriter a nn PrintWriter instance.
		 */
		public void printStackTrace(PrintWriter printWriter) {
			super.printStackTrace(printWriter);
			if (cause != null) {
				printWriter.print("        <Caused By -");
				cause.printStackTrace(printWriter);
			}
		}

		/**
		 * @return the message of the cause exception if there is one,
		 * otherwise the message of this exception.
		 */
		public String getMessage() {
			String message;
			if (cause != null) {
				message = cause.getMessage();
			} else {
				message = super.getMessage();
			}
			return message; 
		}

		/**
		 * Print the stack trace of this and the encapsulated cause of the same
		 * to System.err
		 */
		public void printStackTrace() {
			// Goes through the PrintStream overload so the cause is printed as well.
			printStackTrace(System.err);
		}

		
	}
	
}
