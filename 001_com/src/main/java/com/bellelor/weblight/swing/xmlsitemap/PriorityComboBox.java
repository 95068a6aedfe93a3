/*
 * An editable combo box for choosing a priority from 0 to 1. The model offers eleven preset
 * numbers from 0 to 1 in steps of 0.1. The editor's text field uses a document filter that
 * rebuilds the full text each edit would produce and keeps only its leading part that forms a
 * priority. When the combo box asks the editor for its item, the remaining text becomes a
 * BigDecimal, or null if it is empty or cannot be parsed.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

public class PriorityComboBox extends JComboBox
{
	private static final Logger logger = Logger.getLogger(PriorityComboBox.class.getName());
	public static final Number DEFAULT_VALUE = new Double(0.5d);

	/**
	 * no-arg constructor
	 */
	public PriorityComboBox()
	{
		super(new PriorityComboBoxModel());
		setEditor(new PriorityComboBoxEditor());

		// The preferred width is widened to fit the nine-column editor field, so a typed value is
		// not clipped by a narrower default width.
		final Dimension ps = getPreferredSize();

		ps.width = Math.max(ps.width, getEditor().getEditorComponent().getPreferredSize().width);

		setPreferredSize(ps);

		setEditable(true);
	}

	/**
	 * An ComboBoxEditor subclass
	 * for editing the custom combobox
	 */
	@SuppressWarnings("synthetic-access")
	private class PriorityComboBoxEditor implements ComboBoxEditor
	{

		/**
		 * the component being edited
		 */
		private JTextField component;

		/**
		 * no-arg constructor
		 */
		private PriorityComboBoxEditor()
		{
			final PlainDocument document = new PlainDocument();
			document.setDocumentFilter(new PriorityDocumentFilter());

			component = new JTextField(document,"",9);
		}

		@Override
		public Component getEditorComponent()
		{
			return component;
		}

		@Override
		public void setItem(Object anObject)
		{
			if(anObject != null)
			{
				component.setText(String.valueOf(anObject));
			}
			else
			{
				component.setText("");
			}
		}

		@Override
		public Object getItem()
		{
			// An empty field gives null. Otherwise the text is parsed, so "0.75" gives BigDecimal
			// 0.75, while "." passes the filter but fails to parse, giving null and a warning.
			final String text = component.getText();
			Object value;
			
			if(text.length() > 0)
			{
				try
				{
					value = new BigDecimal(text);
				}
				catch(NumberFormatException nfe)
				{
					value = null;
					
					logger.log(Level.WARNING, "Unrecognized priority(" + text + ")", nfe);
				}
			}
			else
			{
				value = null;
			}
			
			return value;
		}

		@Override
		public void selectAll()
		{
			component.selectAll();
		}

		@Override
		public void addActionListener(ActionListener l)
		{
			component.addActionListener(l);
		}

		@Override
		public void removeActionListener(ActionListener l)
		{
			component.removeActionListener(l);
		}
	}

	/**
	 * This DocumentFilter keeps only the leading part of the input
	 * that forms a priority value between 0 and 1
	 */
	public static class PriorityDocumentFilter extends DocumentFilter
	{

		/**
		 * The first match at the start of the text is kept. "1.5" keeps "1." through the first
		 * alternative, "0.35" keeps all of itself through the third, and "7" matches nothing.
		 */
		private static Pattern pattern = Pattern.compile(" *(^1\\.0*)|(^1)|(^0*\\.[0-9]*)|(^0) *");

		@Override
		public void insertString(DocumentFilter.FilterBypass bypass,int position,String text,AttributeSet attribs) throws BadLocationException
		{
			// An insertion is handled as a zero-length replace, so every edit goes through one
			// filtering path.
			replace(bypass, position, 0, text, attribs);
		}

		@Override
		public void replace(DocumentFilter.FilterBypass bypass,int offset,int length,String text,AttributeSet attrs) throws BadLocationException
		{
			// An edit that neither removes nor inserts anything leaves the document untouched.
			if(length > 0 || text.length() > 0)
			{
				// The whole candidate text is assembled first, because the pattern must judge the
				// complete value rather than only the inserted piece.
				final StringBuffer filtered = new StringBuffer();

				final Document doc = bypass.getDocument();
				final int docLen = doc.getLength();

				if(docLen > 0)
				{
					filtered.append(doc.getText(0, docLen));
				}

				filtered.replace(offset, offset + length, text);

				updateText(bypass, filtered, attrs);
			}
		}

		@Override
		public void remove(DocumentFilter.FilterBypass bypass,int offset,int length) throws BadLocationException
		{
			// Deletions are filtered as well. For example, removing the "0" from "0.5" leaves
			// ".5", which still matches.
			replace(bypass, offset, length, "", null);
		}

		private void updateText(DocumentFilter.FilterBypass bypass,StringBuffer filtered,AttributeSet attribs) throws BadLocationException
		{
			final Matcher matcher = pattern.matcher(filtered);

			final int currentLength = bypass.getDocument().getLength();
			// Writing through the bypass replaces the whole document without re-entering this
			// filter. When nothing matches, the document is cleared.
			if(matcher.find())
			{
				final String matched = matcher.group();

				bypass.replace(0, currentLength, matched, attribs);
			}
			else if(currentLength > 0)
			{
				bypass.remove(0, currentLength);
			}
		}
	}

	/**
	 * the default model for this combo box
	 */
	public static class PriorityComboBoxModel extends DefaultComboBoxModel
	{
		/**
		 * no-arg constructor
		 */
		public PriorityComboBoxModel()
		{
			super(defaultValues);
		}

		private static Number[] defaultValues = new Number[] { 0d, .1d, .2d, .3d, .4d, DEFAULT_VALUE, .6d, .7d, .8d, .9d, 1d };
	}
}
