/*
 * Gives callers the URLPattern held by whatever implements this interface.
 */
package com.nortedor.nortedor;

public interface URLPatternSource {
	public URLPattern getURLPattern();
}
