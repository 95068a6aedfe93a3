/*
 * Holds a numeric action code for a URL rule and turns one action, or an array of them, into a
 * display label. Codes 1 to 4 mean Test Status, Don't Test, Test Links and Test Markup. The static
 * factories and contains-checks share these codes, and the array form of toString checks them in a
 * fixed order of precedence.
 */
package com.bellelor.weblight;

import com.bellelor.urlrule.Condition;
import com.bellelor.urlrule.URLRule;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class
URLAction
	implements Serializable
{
private static final Logger logger
		= Logger.getLogger(URLAction.class.getName());
	public URLAction()
	{ }

	public URLAction(int code)
	{ this(); this.code = code; }
	/**
	 * -1 means no code has been set yet.
	 */
	private int code = -1;
	/**
	 * Changing an already set code to a different value is logged at FINE, while the first
	 * assignment and setting the same code again are not. The new code is stored in every case.
	 */
	public void setCode(int code)
	{ if (this.code == -1 || this.code == code)
		;
		else
			logger.log(Level.FINE, "Mutate from {0} to {1}",
				new Object[] { Integer.valueOf(this.code), Integer.valueOf(code) });
		this.code = code; }
	public int getCode()
	{ return code; }
	/**
	 * Equality needs the exact same class, not a subclass, and the same code, which matches
	 * hashCode returning the code.
	 */
	public boolean equals(Object o)
	{ return o != null && o.getClass().equals(getClass())
			&& ((URLAction)o).code == code; }
	public int hashCode()
	{ return code; }
	public String toString()
	{ switch (code)
		 { case 1: return "Test Status";
			 case 2: return "Don't Test";
			 case 3: return "Test Links";
			 case 4: return "Test Markup";
			 default: return "Action("+code+")";
		 } }
	/**
	 * Don't Test wins over all other codes. Links and Markup together give a combined label. For
	 * example, an array with codes 3 and 4 yields "Test Markup+Links". Code 1 is used only when
	 * none of 2, 3 or 4 is present, and an array with none of these codes yields "?".
	 */
	public static String toString(Object[] actions)
	{ if (containsDontCheck(actions))
		return getDontCheck().toString();
		else if (containsCheckLinks(actions))
		{ if (containsCheckHtml(actions))
			return getCheckHtml()+"+Links";
			else return getCheckLinks().toString();
		}
		else if (containsCheckHtml(actions))
			return getCheckHtml().toString();
		else if (containsLeaf(actions))
			return getLeaf().toString();
		else
			return "?";
	}
	public static String toString(URLRule rule)
	{ StringBuffer returns = new StringBuffer();
		returns.append(toString(rule.getActions()));
		Condition condition = rule.getCondition();
		if (condition != null)
		{ String cs = condition.toString();
			// The " if URL " clause is added only when the condition's text is non-empty.
			if (cs != null && cs.length() > 0)
				returns.append(" if URL ").append(cs); }
		return returns.toString(); }
	public static URLAction getLeaf()
	{ return new URLAction(1); }
	public static URLAction getDontCheck()
	{ return new URLAction(2); }
	public static URLAction getCheckLinks()
	{ return new URLAction(3); }
	public static URLAction getCheckHtml()
	{ return new URLAction(4); }
	/**
	 * Null arrays, null entries and entries that are not URLAction objects never match.
	 */
	protected static boolean containsCode(Object[] object, int code)
	{ if (object != null)
			for (int objectIndex = 0; objectIndex < object.length; objectIndex++)
			{ Object o = object[objectIndex];
				if (o != null && o instanceof URLAction
					&& code == ((URLAction)o).getCode())
					return true; }
		return false; }
	public static boolean containsDontCheck(Object[] object)
	{ return containsCode(object, 2); }
	static boolean containsCheckLinks(Object[] actions)
	{ return containsCode(actions, 3); }
	static boolean containsCheckHtml(Object[] actions)
	{ return containsCode(actions, 4); }
	private static boolean containsLeaf(Object[] actions)
	{ return containsCode(actions, 1); }
};
