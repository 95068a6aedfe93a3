package com.bellelor.regex;

/**
 * Regular Expression Utility class.
 */

public class Util {

	/**
	 * These are the regex pattern tokens \Q and \E, with the backslash escaped in Java source.
	 */
	private final static String QUOTE_START = "\\Q";
	private final static String QUOTE_END = "\\E";

    /**
	 * Constructor required so the compiler nor peers can see a default one.
	 */
	protected Util() {}

	/**
	 * Wrap the text in regular expression quotes; inside them a backslash is already literal.
	 * @param toQuote the text needing to be treated like plaintext
	 * @return the quoted pattern text, or null if toQuote is null.
	 */
	public static String quote(String toQuote) {

		// For example, a\b becomes \Qa\b\E, and an empty string becomes \Q\E. Null passes through
		// as null.
		if (toQuote != null) {
			StringBuffer result = new StringBuffer();
			result.append(QUOTE_START);

			char[] chars  = toQuote.toCharArray();
			for (int c = 0, l = chars.length; c < l; c += 1) {
				char ch = chars[c];
				result.append(ch);
			}
			result.append(QUOTE_END);
			return result.toString();
		}
		return null;
	}

}
