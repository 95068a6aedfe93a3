/*
 * Parses lastmod text into a Date, choosing the date-time or the date-only pattern by the length
 * of the trimmed text, with GMT as the time zone.
 */
package com.bellelor.xmlsitemap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility to parse lastmod dates in either the W3C date-time or the date only format.
 *
 */
public class LastModDateFormat {

	private static final Logger logger = Logger.getLogger(LastModDateFormat.class.getName());

	/**
	 * Stays null if the GMT lookup throws, and the formats then keep the default time zone.
	 */
	private static TimeZone gmt = null;
	static {
		try {
			gmt = TimeZone.getTimeZone("GMT");
		} catch (Throwable thrown) {
			logger.log(Level.WARNING, "Cannot find GMT", thrown);
		}
	}
	protected static SimpleDateFormat w3cDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	protected static SimpleDateFormat w3cDateOnlyFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);

	private static void updateTimeZone(DateFormat format) {
		if (gmt != null)
			format.setTimeZone(gmt);
	}

	/**
	 * Text longer than DATE_ONLY_LENGTH (10) uses the date-time pattern, so "2005-07-01T12:00:00Z"
	 * (20 characters) takes that branch and "2005-07-01" takes the date-only one. Null, empty or
	 * whitespace-only input returns null. The 'Z' in the pattern is a literal, so the time zone
	 * comes from the format (GMT), not from the text.
	 */
	public static Date parseLastMod(String date) throws ParseException {
		Date returns;
		if (date != null) {
			date = date.trim();
			if (date.length() > SitemapOutputStreamWriter.DATE_ONLY_LENGTH) {
				updateTimeZone(w3cDateTimeFormat);
				returns = LastModDateFormat.w3cDateTimeFormat.parse(date);
			} else if (date.length() > 0) {
				updateTimeZone(w3cDateOnlyFormat);
				returns = LastModDateFormat.w3cDateOnlyFormat.parse(date);
			} else {
				returns = null;
			}
		} else {
			returns = null;
		}

		return returns;
	}

	private LastModDateFormat() {
	}

}
