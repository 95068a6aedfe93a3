package com.bellelor.weblight;

import com.bellelor.log.Factory;
import com.bellelor.urlrule.AndCondition;
import com.bellelor.urlrule.Condition;
import com.bellelor.urlrule.URLPatternCondition;
import com.bellelor.urlrule.URLRule;
import com.nortedor.nortedor.Nortedor;
import com.nortedor.nortedor.URLPattern;
import com.nortedor.nortedor.URLPatternComparator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Translates Nortedor URLPatterns into URLPatternConditions,
 * combined in an AndCondition when there is more than one.
 * 
 */
public class URLPatternTranslator
implements Serializable
{
	private static final Log LOG =
		Factory.getJCLog(URLPatternTranslator.class);

	/**
	 * Null-safe and case-insensitive: "HTTP" counts, null does not.
	 */
	protected boolean isCommonSchema(String schema) {
		return schema != null
			&& ("https".equalsIgnoreCase(schema) || "http".equalsIgnoreCase(schema));
	}
	
	/**
	 * Constructs and returns a Condition matching the parts of the
	 * given pattern. For https or http the port is appended to the
	 * host; otherwise it is matched separately.
	 * 
	 * @param pattern URLPattern to transform into a Condition
	 * @return a likely Condition to metonymize the given pattern,
	 *         or null if the pattern has no parts.
	 */
	public Condition transform(URLPattern pattern) {
		LinkedList conditions = new LinkedList();
		
		// add protocol
		String proto = pattern.getProtocol();
		if (proto != null) {
			URLPatternCondition protoCondition = new URLPatternCondition();
			protoCondition.setMatchStart(true);
			protoCondition.setMatchCase(false);
			protoCondition.setMatchEnd(false);
			protoCondition.setMatch(proto +":");
			conditions.add(protoCondition);
		}

		String host = pattern.getHost();
		if (host != null) {
			if (isCommonSchema(proto)) { // server
				// convert port to approved string
				int port = pattern.getPort();
				// Both 0 and -1 mean no port. Host "h.org" with port 8080 becomes "h.org:8080",
				// matched anywhere in the URL.
				if (port != -1 && port != 0) host = host + ":" + Integer.toString(port);
				URLPatternCondition cond = new URLPatternCondition();
				cond.setMatch(host);
				cond.setMatchCase(false);
				cond.setMatchEnd(false);
				cond.setMatchStart(false);
				conditions.add(cond);
			} else {
				URLPatternCondition cond = new URLPatternCondition();
				cond.setMatch(host);
				cond.setMatchCase(false);
				cond.setMatchEnd(false);
				cond.setMatchStart(false);
				conditions.add(cond);
				
				// For other schemes the port is a separate substring condition, not joined to the
				// host.
				int port = pattern.getPort();
				if (port != 0 && port != -1) {
					URLPatternCondition portCond = new URLPatternCondition();
					portCond.setMatch(Integer.toString(port));
					portCond.setMatchCase(false);
					portCond.setMatchEnd(false);
					portCond.setMatchStart(false);
					conditions.add(portCond);
				}
			}
		} else {
			// With no host, a port alone still yields a condition.
			int port = pattern.getPort();
			if (port != 0 && port != -1) {
				URLPatternCondition portCond = new URLPatternCondition();
				portCond.setMatch(Integer.toString(port));
				portCond.setMatchCase(false);
				portCond.setMatchEnd(false);
				portCond.setMatchStart(false);
				conditions.add(portCond);
			}
		}
		
		// add local path
		String file = pattern.getFile();
		// The file part is matched anywhere, not anchored to the path.
		if (file != null) {
			URLPatternCondition cond = new URLPatternCondition();
			cond.setMatch(file);
			cond.setMatchCase(false);
			cond.setMatchEnd(false);
			cond.setMatchStart(false);
			conditions.add(cond);
		}
		
		int numConditions = conditions.size();
		// Returns null when the pattern has no parts. A single condition is returned without an
		// AndCondition around it.
		if (numConditions == 0) {
			return null;
		} else if (numConditions == 1) {
			return (Condition) conditions.get(0);
		} else {
			AndCondition returns = new AndCondition();
			returns.setConditions((Condition[]) (Condition[])conditions.toArray(new Condition[numConditions]));
			return returns;
		}
	}
	
	/**
	 * Returns a set of condition/action pairs that will imitate the
	 * given Nortedor. The returned URLRule[] array is in the
	 * reverse of the URLPatternComparator order of the patterns.
	 * @param nortedor Nortedor to translate
	 * @return array of URLRules roughly equivalent to given Nortedor
	 */
	public URLRule[] transformActionPatterns(Nortedor nortedor) {
		
		// Order the set of patterns by URLPatternComparator
		Comparator order = new URLPatternComparator();
		// The TreeSet keeps only one of any patterns the comparator treats as equal, so they
		// produce only one rule.
		TreeSet patterns = new TreeSet(order);
		
		Enumeration pe = nortedor.getActionPatterns();
		while (pe.hasMoreElements()) patterns.add(pe.nextElement());
		
		// Each rule is added at the front, reversing the order
		LinkedList returns = new LinkedList();
		Iterator ie = patterns.iterator();
		while (ie.hasNext())
		{
			URLPattern pattern = (URLPattern)ie.next();
			URLRule rule = new URLRule();
			rule.setCondition(transform(pattern));
			rule.setActions( transformAction(nortedor.getAction(pattern)) );
			rule.setDescription(URLAction.toString(rule));
			// addFirst reverses the sorted order, so the last pattern in comparator order comes
			// first.
			returns.addFirst(rule);
		}
		return (URLRule[])returns.toArray(new URLRule[returns.size()]);
	}
	
	/**
	 * Converts an Nortedor action constant to an array of
	 * URLAction objects, returned as Objects.
	 * @param action Nortedor action constant
	 * @return URLAction array returned as Objects
	 */
	public Object[] transformAction(int action) {
		// Unknown action codes log a warning and give an empty action array, not null.
		switch (action)
		{
			case 0: 
				return new Object[] {
					URLAction.getCheckHtml(),
					URLAction.getCheckLinks()
				};
			case 1:
				return new Object[] {URLAction.getLeaf()};
			case 2:
				return new Object[] {URLAction.getDontCheck() };
			case 3:
				return new Object[] { URLAction.getCheckLinks() };
			case 4:
				return new Object[] { URLAction.getCheckHtml() };
			default:
				LOG.warn("Unrecognized action " + action);
				return new Object[0];
		}
	}
}
