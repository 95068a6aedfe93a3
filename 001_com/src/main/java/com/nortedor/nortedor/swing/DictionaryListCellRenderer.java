package com.nortedor.nortedor.swing;

import java.awt.Component;
import java.util.Dictionary;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
	A ListCellRenderer which wraps a surrogate ListCellRenderer. Keeps a reference to a Dictionary which decides what values to render in place of the current value. The surrogate is used for all components it returns.
*/
public class DictionaryListCellRenderer implements ListCellRenderer {
	ListCellRenderer surrogate;
	
	/**
		Creates a DictionaryListCellRenderer for the given surrogate ListCellRenderer and the given dictionary. */
	public DictionaryListCellRenderer (
		ListCellRenderer surrogate, Dictionary dict
	) {
		this.surrogate = surrogate;
		setMap (dict);
	}
	
	
	/**
		The Dictionary which we use to map values rendered by the component */
	protected Dictionary dictionaryMapper;
	/**
		Sets the Dictionary that we will use to map values back into the component */
	public void setMap (Dictionary dict) {
		dictionaryMapper = dict;
	}
	/**
		Returns the value mapped to KEY, or KEY itself if the Dictionary has no mapping for it */
	public Object get (Object key) {
	
		// Dictionary.get throws NullPointerException on a null key, so null is answered here
		// before the lookup.
		if (key == null)
			return null;
			
		Object returns = dictionaryMapper .get (key);
		// A Dictionary cannot hold null values, so null always means "no mapping" and the original
		// value is shown.
		if (returns == null)
			returns = key;
		
		return returns;
	}
	// ListCellRenderer methods
	/**
		Returns the surrogate's getListCellRendererComponent(),
		except with a mapped value.
	*/
	public Component getListCellRendererComponent (
		JList list,
		Object value,
		int index,
		boolean isSelected,
		boolean cellHasFocus
	) {
		// Only the value is substituted. List, index, selection and focus pass through, so the
		// surrogate keeps its own look.
		return surrogate .getListCellRendererComponent (
			list,
			get (value),
			index,
			isSelected,
			cellHasFocus
		);
	}
}
