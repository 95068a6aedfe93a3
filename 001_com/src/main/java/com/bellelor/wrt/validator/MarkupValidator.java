package com.bellelor.wrt.validator;

import com.bellelor.wrt.validator.css.WarningLevel;
import com.steadystate.css.parser.HandlerBase;
import com.steadystate.css.parser.SACParser;
import com.steadystate.css.parser.SACParserCSS1;
import com.steadystate.css.parser.SACParserCSS2;
import com.steadystate.css.parser.SACParserCSS21;
import com.steadystate.css.parser.SACParserCSS3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Parses a document, reporting its events to the content handler and its problems to the
 * error handler, and collects the references of its style sheets.
 * <ul>
 * <li>HTML (html compatible) is read as browsers read it, and the parse errors HTML5 defines
 * are reported, as is a missing DOCTYPE.</li>
 * <li>XML is read by a name space aware SAX parser; a fatal error ends the parse.</li>
 * <li>CSS, in style sheets, style elements and style attributes, is parsed with the grammar of
 * the chosen CSS version.</li>
 * </ul>
 */
public class MarkupValidator extends XMLFilterImpl {

    /**
     * The doctype that an HTML document without one is reported to miss, one of
     * getDefaultPublicIds().
     */
    public static final String PROPERTY_DEFAULT_SCHEMA_HTML =
        "com.bellelor.wrt.validator.MarkupValidator.defaultSchemaHtml";

    public static final String CSS_VERSION_DEFAULT = "css3";

    private static final String[] CSS_VERSIONS = {"css1", "css2", "css21", CSS_VERSION_DEFAULT};

    private static final String[] DEFAULT_PUBLIC_IDS = {
        "HTML5",
        "-//W3C//DTD HTML 4.01//EN",
        "-//W3C//DTD HTML 4.01 Transitional//EN",
        "-//W3C//DTD HTML 4.01 Frameset//EN",
        "-//W3C//DTD XHTML 1.0 Strict//EN",
        "-//W3C//DTD XHTML 1.0 Transitional//EN",
        "-//W3C//DTD XHTML 1.0 Frameset//EN",
        "-//W3C//DTD XHTML 1.1//EN"
    };

    /**
     * A pseudo attribute of a processing instruction, like href="style.css".
     */
    private static final Pattern PSEUDO_ATTRIBUTE =
        Pattern.compile("([\\w:-]+)\\s*=\\s*([\"'])(.*?)\\2", Pattern.DOTALL);

    /**
     * @return the CSS versions setCssVersion knows
     */
    public static String[] getCssVersions() {
        return CSS_VERSIONS.clone();
    }

    /**
     * @return the values of PROPERTY_DEFAULT_SCHEMA_HTML: "HTML5" and the public ids of the
     * HTML 4.01 and XHTML doctypes
     */
    public static String[] getDefaultPublicIds() {
        return DEFAULT_PUBLIC_IDS.clone();
    }

    private boolean htmlCompatible = true;
    private boolean validation = true;
    private String cssVersion = CSS_VERSION_DEFAULT;
    private WarningLevel cssWarningLevel = WarningLevel.All;
    private String defaultSchemaHtml = DEFAULT_PUBLIC_IDS[0];
    private URLFactory urlFactory = new URLFactory() {
        public URL getURL(String uri) throws MalformedURLException {
            return new URL(uri);
        }

        public URL getURL(URL base, String uri) throws MalformedURLException {
            return new URL(base, uri);
        }
    };
    private List<StyleSheetRef> styleSheetRefs = new ArrayList<StyleSheetRef>();
    private boolean fatalErrorReported;
    private Locator locator;
    /**
     * The URL the references of the document are relative to.
     */
    private URL baseURL;
    /**
     * The text of the style element being read; null outside one.
     */
    private StringBuilder styleText;
    private int styleLine;
    private int styleColumn;

    /**
     * @param html true to read HTML, false to read XML
     */
    public void setHtmlCompatible(boolean html) {
        this.htmlCompatible = html;
    }

    /**
     * @param validation false to report no problems, only the document
     */
    public void setValidation(boolean validation) {
        this.validation = validation;
    }

    /**
     * @param cssVersion one of getCssVersions(); another value stands for the default
     */
    public void setCssVersion(String cssVersion) {
        this.cssVersion = Arrays.asList(CSS_VERSIONS).contains(cssVersion) ? cssVersion
            : CSS_VERSION_DEFAULT;
    }

    /**
     * @param level None to leave out the CSS warnings, which tell what the CSS parser skipped
     */
    public void setCssWarningLevel(WarningLevel level) {
        this.cssWarningLevel = level;
    }

    /**
     * @param urlFactory makes the base URLs of the style sheet references
     */
    public void setUrlFactory(URLFactory urlFactory) {
        this.urlFactory = urlFactory;
    }

    /**
     * Knows only PROPERTY_DEFAULT_SCHEMA_HTML.
     */
    @Override
    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        if (!PROPERTY_DEFAULT_SCHEMA_HTML.equals(name))
            throw new SAXNotRecognizedException(name);
        if (!Arrays.asList(DEFAULT_PUBLIC_IDS).contains(value))
            throw new SAXNotSupportedException(name + " cannot be " + value);
        defaultSchemaHtml = (String) value;
    }

    /**
     * @return the references of the style sheets of the last document or style sheet parsed
     */
    public StyleSheetRef[] getStyleSheetRefs() {
        return styleSheetRefs.toArray(new StyleSheetRef[styleSheetRefs.size()]);
    }

    @Override
    public void parse(InputSource input) throws SAXException, IOException {
        styleSheetRefs = new ArrayList<StyleSheetRef>();
        fatalErrorReported = false;
        styleText = null;
        setParent(htmlCompatible ? new HtmlReader(defaultSchemaHtml) : createXMLReader());
        try {
            super.parse(input);
        } catch (SAXParseException ex) {
            // The XML parser ends with the fatal error that it has reported already.
            if (!fatalErrorReported)
                throw ex;
        }
    }

    private static XMLReader createXMLReader() throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // The DTD a document names, like that of XHTML, is not fetched.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                false);
            return reader;
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * @param in the style sheet, closed by the caller
     * @param url the URL its references are relative to
     * @param systemId the source of its references and problems
     * @param charset the encoding of in; null for UTF-8
     */
    public void parseStyleSheet(InputStream in, URL url, String systemId, String charset)
        throws SAXException, IOException {
        styleSheetRefs = new ArrayList<StyleSheetRef>();
        Reader reader = new BufferedReader(
            new InputStreamReader(in, charset == null ? "UTF-8" : charset));
        // A byte order mark is no CSS.
        reader.mark(1);
        if (reader.read() != '\uFEFF')
            reader.reset();
        parseCss(reader, false, systemId, url, 1, 1);
    }

    /**
     * Parses CSS; its references become StyleSheetRefs and its problems are reported at their
     * place in the document, whose text from line and column on is the CSS. The problems of a
     * declaration (a style attribute) are all reported at line and column.
     */
    private void parseCss(Reader css, boolean declaration, String systemId, URL base, int line,
        int column) throws SAXException, IOException {
        CssHandler handler = new CssHandler(declaration, systemId, base, line, column);
        SACParser parser;
        switch (cssVersion) {
        case "css1":
            parser = new SACParserCSS1();
            break;
        case "css2":
            parser = new SACParserCSS2();
            break;
        case "css21":
            parser = new SACParserCSS21();
            break;
        default:
            parser = new SACParserCSS3();
            break;
        }
        parser.setDocumentHandler(handler);
        parser.setErrorHandler(handler);
        org.w3c.css.sac.InputSource source = new org.w3c.css.sac.InputSource(css);
        source.setURI(systemId);
        if (declaration)
            parser.parseStyleDeclaration(source);
        else
            parser.parseStyleSheet(source);
        for (SAXParseException warning : handler.warnings)
            warning(warning);
        for (SAXParseException error : handler.errors)
            error(error);
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        if (validation)
            super.warning(e);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        if (validation)
            super.error(e);
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        fatalErrorReported = true;
        if (validation)
            super.fatalError(e);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        super.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        baseURL = null;
        try {
            if (locator != null && locator.getSystemId() != null)
                baseURL = urlFactory.getURL(locator.getSystemId());
        } catch (MalformedURLException ex) {
            // The references are then made without a base.
        }
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
        String href = atts.getValue("href");
        if (localName.equals("base") && href != null) {
            try {
                baseURL = baseURL == null ? urlFactory.getURL(href.trim())
                    : urlFactory.getURL(baseURL, href.trim());
            } catch (MalformedURLException ex) {
                // The LinkHandler reports it.
            }
        }
        String style = atts.getValue("style");
        if (style != null) {
            try {
                parseCss(new StringReader(style), true, locator.getSystemId(), baseURL,
                    locator.getLineNumber(), locator.getColumnNumber());
            } catch (IOException ex) {
                throw new SAXException(ex);
            }
        }
        if (localName.equals("style")) {
            styleText = new StringBuilder();
            styleLine = locator.getLineNumber();
            styleColumn = locator.getColumnNumber();
        }
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (styleText != null)
            styleText.append(ch, start, length);
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (styleText != null && localName.equals("style")) {
            try {
                parseCss(new StringReader(styleText.toString()), false, locator.getSystemId(),
                    baseURL, styleLine, styleColumn);
            } catch (IOException ex) {
                throw new SAXException(ex);
            }
            styleText = null;
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * &lt;?xml-stylesheet href="..." type="..."?&gt; gives a StyleSheetRef.
     */
    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        if (target.equals("xml-stylesheet")) {
            Map<String, String> pseudoAttributes = new HashMap<String, String>();
            Matcher matcher = PSEUDO_ATTRIBUTE.matcher(data);
            while (matcher.find())
                pseudoAttributes.put(matcher.group(1), matcher.group(3));
            if (pseudoAttributes.get("href") != null) {
                StyleSheetRef ref = new StyleSheetRef();
                ref.setHref(pseudoAttributes.get("href").trim());
                ref.setBaseURL(baseURL);
                ref.setInline(true);
                // Only CSS is given its type: an XSLT style sheet is XML of its own type.
                if ("text/css".equals(pseudoAttributes.get("type")))
                    ref.setType("text/css");
                ref.setSource(locator.getSystemId());
                ref.setLineNumber(locator.getLineNumber());
                ref.setCharacterNumber(locator.getColumnNumber());
                styleSheetRefs.add(ref);
            }
        }
        super.processingInstruction(target, data);
    }

    /**
     * Receives the parse of CSS and keeps its references and problems.
     */
    private class CssHandler extends HandlerBase {

        private final boolean declaration;
        private final String systemId;
        private final URL base;
        private final int line;
        private final int column;
        private final List<SAXParseException> warnings = new ArrayList<SAXParseException>();
        private final List<SAXParseException> errors = new ArrayList<SAXParseException>();

        CssHandler(boolean declaration, String systemId, URL base, int line, int column) {
            this.declaration = declaration;
            this.systemId = systemId;
            this.base = base;
            this.line = line;
            this.column = column;
        }

        @Override
        public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI,
            org.w3c.css.sac.Locator locator) {
            addRef(uri, "text/css", locator.getLineNumber(), locator.getColumnNumber());
        }

        @Override
        public void property(String name, LexicalUnit value, boolean important,
            org.w3c.css.sac.Locator locator) {
            for (LexicalUnit unit = value; unit != null; unit = unit.getNextLexicalUnit()) {
                if (unit.getLexicalUnitType() == LexicalUnit.SAC_URI)
                    addRef(unit.getStringValue(), null, locator.getLineNumber(),
                        locator.getColumnNumber());
            }
        }

        private void addRef(String href, String type, int cssLine, int cssColumn) {
            StyleSheetRef ref = new StyleSheetRef();
            ref.setHref(href.trim());
            ref.setType(type);
            ref.setBaseURL(base);
            ref.setInline(true);
            ref.setSource(systemId);
            ref.setLineNumber(toLine(cssLine));
            ref.setCharacterNumber(toColumn(cssLine, cssColumn));
            styleSheetRefs.add(ref);
        }

        @Override
        public void warning(CSSParseException e) {
            if (cssWarningLevel != WarningLevel.None)
                warnings.add(toSAXParseException(e));
        }

        @Override
        public void error(CSSParseException e) {
            errors.add(toSAXParseException(e));
        }

        @Override
        public void fatalError(CSSParseException e) {
            errors.add(toSAXParseException(e));
        }

        /**
         * The parser's message may end with the token found and the tokens expected in
         * parentheses; they are left out, so that the same problem has the same message.
         */
        private SAXParseException toSAXParseException(CSSParseException e) {
            String message = String.valueOf(e.getMessage());
            int detail = message.indexOf(" (");
            if (detail > 0)
                message = message.substring(0, detail);
            return new SAXParseException("CSS: " + message, null, systemId,
                toLine(e.getLineNumber()), toColumn(e.getLineNumber(), e.getColumnNumber()));
        }

        private int toLine(int cssLine) {
            return declaration ? line : line + cssLine - 1;
        }

        private int toColumn(int cssLine, int cssColumn) {
            if (declaration)
                return column;
            return cssLine == 1 ? column + cssColumn - 1 : cssColumn;
        }
    }
}
