package com.bellelor.wrt.validator;

/**
 * A reference found by the MarkupValidator in a style sheet, a style element or attribute
 * (url(), @import), or in an xml-stylesheet processing instruction. It is inline: the resource
 * is loaded with the document.
 */
public class StyleSheetRef extends WebLink {
}
