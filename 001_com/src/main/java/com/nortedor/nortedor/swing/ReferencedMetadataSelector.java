/*
 * Decides which references a ReferenceTableModel shows; returning true keeps one.
 */
package com.nortedor.nortedor.swing;

import com.nortedor.nortedor.ReferencedMetadata;

public interface ReferencedMetadataSelector {
	
	public boolean isSelected(ReferencedMetadata ref);

}
