/*
 * Escapes a string for a SQL literal by putting a backslash before each single quote and each
 * backslash.
 */
package com.nortedor.sql;

import java.util.StringTokenizer;

public class SqlEscape {
  // the quote character itself must be escaped too
  protected static String CharsToQuote="'\\";
  protected static String QuoteChar="\\";
  public static String escape(String literal) {
    // Delimiters come back as tokens, so each quote or backslash arrives alone; e.g. it's becomes
    // it\'s.
    StringTokenizer quoteTokens= new StringTokenizer(literal,CharsToQuote,true);
    StringBuffer returns= new StringBuffer();
    while (quoteTokens.hasMoreTokens()) {
      String token=quoteTokens.nextToken();
      if (CharsToQuote.indexOf(token)<0)
        returns.append(token);
      else returns.append(QuoteChar).append(token);
    }
    return(returns.toString());
  }
  
  public static void main(String[] args) {
    for (int i=0; i<args.length; i++) {
      System.out.println("escape("+args[i]+")="+escape(args[i]));
    }
  }
}
