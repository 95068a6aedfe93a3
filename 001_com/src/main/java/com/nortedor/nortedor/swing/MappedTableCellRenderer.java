package com.nortedor.nortedor.swing;

import javax.swing.table.DefaultTableCellRenderer;

/**
	A TableCellRenderer which renders the value its Mapper maps a cell value to, in place of the cell value itself. The table twin of DictionaryListCellRenderer.
*/
public class MappedTableCellRenderer extends DefaultTableCellRenderer {
	/**
		The Mapper which decides what to render in place of the cell value */
	protected Mapper mapper;

	/**
		Creates a MappedTableCellRenderer which renders values through the given Mapper. */
	public MappedTableCellRenderer (Mapper mapper) {
		this.mapper = mapper;
	}

	/**
		Sets the text from the mapped value.
	*/
	protected void setValue (Object value) {
		// A null value is rendered as it is, since a Dictionary based Mapper throws
		// NullPointerException on a null key.
		super.setValue (value == null ? null : mapper.get (value));
	}
}
