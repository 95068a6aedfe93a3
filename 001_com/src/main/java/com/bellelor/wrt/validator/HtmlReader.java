package com.bellelor.wrt.validator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.Range;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.ParseError;
import org.jsoup.parser.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.LocatorImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Reads HTML as browsers do, with jsoup, and reports the parse errors that HTML5 defines to the
 * error handler and the document to the content handler as SAX events: element and attribute
 * names in lower case, without name space. Like an XML parser's, the locator gives the end of
 * the tag or text of each event.
 */
class HtmlReader extends XMLFilterImpl {

    private final String defaultDoctype;

    /**
     * @param defaultDoctype the doctype a document without one is reported to miss
     */
    HtmlReader(String defaultDoctype) {
        this.defaultDoctype = defaultDoctype;
    }

    @Override
    public void parse(InputSource input) throws SAXException, IOException {
        Reader reader = input.getCharacterStream();
        if (reader == null) {
            reader = new InputStreamReader(input.getByteStream(),
                input.getEncoding() == null ? "UTF-8" : input.getEncoding());
        }
        String systemId = input.getSystemId();
        Parser parser = Parser.htmlParser().setTrackErrors(Integer.MAX_VALUE)
            .setTrackPosition(true);
        Document document = parser.parseInput(reader, systemId == null ? "" : systemId);

        for (ParseError parseError : parser.getErrors()) {
            // The cursor position is "line:column".
            String[] position = parseError.getCursorPos().split(":");
            error(new SAXParseException(parseError.getErrorMessage(), input.getPublicId(),
                systemId, Integer.parseInt(position[0]), Integer.parseInt(position[1])));
        }
        if (document.documentType() == null) {
            error(new SAXParseException("Missing DOCTYPE, expected " + defaultDoctype,
                input.getPublicId(), systemId, 1, 1));
        }

        LocatorImpl locator = new LocatorImpl();
        locator.setPublicId(input.getPublicId());
        locator.setSystemId(systemId);
        locator.setLineNumber(1);
        locator.setColumnNumber(1);
        setDocumentLocator(locator);
        startDocument();
        emitChildren(document, locator);
        endDocument();
    }

    private void emitChildren(Element parent, LocatorImpl locator) throws SAXException {
        for (Node node : parent.childNodes()) {
            if (node instanceof Element) {
                Element element = (Element) node;
                String name = element.normalName();
                AttributesImpl atts = new AttributesImpl();
                for (Attribute attribute : element.attributes())
                    atts.addAttribute("", attribute.getKey(), attribute.getKey(), "CDATA",
                        attribute.getValue());
                locate(locator, element.sourceRange());
                startElement("", name, name, atts);
                emitChildren(element, locator);
                locate(locator, element.endSourceRange());
                endElement("", name, name);
            } else if (node instanceof TextNode || node instanceof DataNode) {
                // A DataNode holds the text of a script or style element.
                char[] text = (node instanceof TextNode ? ((TextNode) node).getWholeText()
                    : ((DataNode) node).getWholeData()).toCharArray();
                locate(locator, node.sourceRange());
                characters(text, 0, text.length);
            }
        }
    }

    /**
     * Moves the locator to the end of range; a tag that the parser implied has no position,
     * which leaves the locator where it is.
     */
    private static void locate(LocatorImpl locator, Range range) {
        Range.Position end = range.end();
        if (end.isTracked()) {
            locator.setLineNumber(end.lineNumber());
            locator.setColumnNumber(end.columnNumber());
        }
    }
}
