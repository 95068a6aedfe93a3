/*
 * Orders URLs by comparing their external forms as strings, with nulls placed last.
 */
package com.bellelor.weblight;

import java.net.URL;
import java.util.Comparator;

public class
URLComparator
				implements Comparator
{
	protected URLComparator()
	{  }
	public int compare(Object obj1, Object obj2)
	{ if (obj1 == obj2) return 0;
		int returns = 0;
		URL one = (URL)obj1;
		URL two = (URL)obj2;
		// A null URL sorts after any non-null one. For example, comparing null with a URL returns
		// 1, and two nulls return 0.
		if (one == null)
		{ returns = (two == null)? 0: 1; }
		else
		{ if (two == null)
			{ returns = -1; }
			else
				returns = one.toExternalForm().compareTo(two.toExternalForm());
		}
		return returns;
	}
	/**
	 * The constructor is protected, so callers share this single instance.
	 */
	private static final URLComparator singleton = new URLComparator();

	public static URLComparator getInstance()
	{ return singleton; }
};
