/*
 * Builds an XHTML diagnostic report by sending SAX events to a TransformerHandler that serializes
 * them to a caller-supplied stream. setOutputStream creates the handler and writes the doctype,
 * the root element, a head holding the title and an embedded stylesheet, and the opening of the
 * body with a heading. Each addDiagnostic call then appends a table row, and consecutive
 * diagnostics for the same resource URI share one table, tracked through lastSystemid. close ends
 * any open table, adds a footer and closes body, root and document, so calls must go
 * setOutputStream, then diagnostics, then close once. SAX failures reach callers as IOException
 * with the original as cause.
 */
package com.bellelor.weblight.report;

import com.bellelor.net.URLEncoder;
import com.nortedor.nortedor.Metadata;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a diagnostic report in HTML format.
 */
public class HtmlReportWriter
{
    // note: it's not possible to have spaces in element and attribute names

    private static final Logger logger = Logger.getLogger(HtmlReportWriter.class.getName());
    
    /**
     * Passed with every element start and end, and declared as the default namespace both by
     * prefix mapping and by an explicit xmlns attribute on the root.
     */
    protected static final String namespaceUri = "http://www.w3.org/1999/xhtml";

    /**
     * Read by createResult when the handler is built, so it has to be assigned before
     * createTransformerHandler runs.
     */
    private OutputStream outputStream;
    /**
     * Return the stream that the document will be written to.
     */
    public OutputStream getOutputStream()
    {
        return outputStream;
    }
    
    /**
     * Default title fixed at construction time, using the default locale's medium date and medium
     * time styles for the moment the writer was created.
     */
    private String title = MessageFormat.format("Diagnostics {0,date,medium} {0,time,medium}", new Object[] {new Date()});
    /**
     * Set title used for the diagnostic report.
     */
    public void setTitle(String title)
    {
        // Only takes effect if called before setOutputStream, because the title is written into
        // the head and the h1 there.
        this.title = title;
    }
    public String getTitle()
    {
        return title;
    }

    /**
     * Set the output stream for the writer, causing the document header to
     * be output.
     */
    public void setOutputStream(OutputStream outputStream)
    throws IOException
    {
        // Assigned first because createTransformerHandler wraps this field in a StreamResult;
        // reversing the order would wrap the previous stream.
        this.outputStream = outputStream;
        try
        {
            this.createTransformerHandler();
            
            // initialize the document
            handler.startDocument();
            handler.startDTD("html", "-//W3C//DTD XHTML 1.0 Strict//EN", "DTD/xhtml1-strict.dtd");
            handler.endDTD();
            // Mapping the empty prefix to the XHTML namespace lets elements serialize unprefixed,
            // which matches qualify returning local names unchanged.
            handler.startPrefixMapping("", namespaceUri);
            startRootElement();
            
            addHead();
            startElement("body");
            startElement("h1");
            characters(title);
            characters(" ");
            startElement("span", byLineAttribs);
            characters("by ");
            addWebLightLink();
            endElement("span");
            endElement("h1");
        }
        catch (Exception ex)
        {
            // Any exception, including TransformerConfigurationException and SAXException, is
            // rethrown as IOException with the original kept as cause.
            IOException toThrow = new IOException("HTML Report Writer Error");
            toThrow.initCause(ex);
            throw toThrow;
        }
    }


    /**
     * Finish the document.
     */
    public void close()
    throws IOException
    {
        try
        {
            // Relies on the handler created by setOutputStream, so close is only valid after that
            // call.
            characters("\n");
            // Closes the table left open by the most recent addDiagnostic before the footer is
            // written.
            endDiagnostics();
            addFooter();
            endElement("body");
            endElement(getRootTag());
            characters("\n");
            handler.endDocument();
        }
        catch (SAXException ex)
        {
            handleSAXException(ex);
        }
    }
    private void endDiagnostics()
    throws SAXException
    {
        // A non-null lastSystemid means a table is open; resetting it keeps a second call from
        // writing a second end tag.
        if (lastSystemid != null)
        {
            endElement("table");
            lastSystemid = null;
        }
    }
    private void addFooter()
    throws SAXException
    {
        startElement("p", byLineAttribs);
        characters("Produced by ");
        addWebLightLink();
        characters(".");
        endElement("p");
    }


    /**
     * Add a new link diagnostic.
     */
    public void addLinkDiagnostic(String uri, String message, Integer row, Integer col, String toUri)
    throws IOException
    {
        // Equivalent to calling the five-argument addDiagnostic directly.
        addDiagnostic(uri, message, row, col, toUri);
    }
    /**
     * Add a new diagnostic.
     */
    public void addDiagnostic(String uri, String message, Integer row, Integer col)
    throws IOException
    {
        addDiagnostic(uri, message, row, col, null);
    }


    /**
     * URI of the resource whose table is currently open, or null when no table is open.
     */
    private String lastSystemid;
    
    
    /**
     * Add a new link diagnostic.
     */
    public void addDiagnostic(String uri, String message, Integer row, Integer col, String toUri)
    throws IOException
    {
        try
        {
            // if we have a new systemId
            if (lastSystemid == null || !lastSystemid.equals(uri))
            {
                endDiagnostics();
                startElement("h2");
                    AttributesImpl aAttribs = new AttributesImpl();
                    aAttribs.addAttribute("", "href", "href", "CDATA", uri);
                    startElement("a", aAttribs);
                        characters(uri);
                    endElement("a");
                endElement("h2");
                characters("\n");
                
                // Header row: Line and Col headers carry the Numeric class, and the third column
                // holds the message.
                startElement("table");
                characters("\n");
                    startElement("tr");
                        startElement("th", numColAttribs);
                            characters("Line");
                        endElement("th");
                        startElement("th", numColAttribs);
                            characters("Col");
                        endElement("th");
                        startElement("th");
                            characters("Message");
                        endElement("th");
                    endElement("tr");
                lastSystemid = uri;
            }
            startElement("tr");
                // Without a row number, one empty cell spanning two columns keeps the message in
                // the third column; a column number is printed only when a row number exists.
                if (row != null)
                {
                    startElement("td", numColAttribs);
                        characters(row.toString());
                    endElement("td");
                    startElement("td", numColAttribs);
                        if (col != null) characters(col.toString());
                    endElement("td");
                }
                else
                {
                    AttributesImpl tdAttrs = new AttributesImpl();
                    tdAttrs.addAttribute("", "colspan", "colspan", "CDATA", "2");
                    startElement("td", tdAttrs);
                    endElement("td");
                }
                startElement("td");
                    // The message must be non-null, since characters converts it with toCharArray;
                    // a target URI, if given, follows after a space as a link whose text is the
                    // URI.
                    characters(message);
                    if (toUri != null)
                    {
                        characters(" ");
                        AttributesImpl aAttribs = new AttributesImpl();
                        aAttribs.addAttribute("", "href", "href", "CDATA", toUri);
                        startElement("a", aAttribs);
                            characters(toUri);
                        endElement("a");
                        
                    }
                endElement("td");
            endElement("tr");
            characters("\n");
        }
        catch (SAXException ex)
        {
            handleSAXException(ex);
        }
    }
    /**
     * One shared attribute set, filled by the instance initializer, reused for every numeric
     * header and cell.
     */
    private AttributesImpl numColAttribs = new AttributesImpl();
    {
        numColAttribs.addAttribute("", "class", "class", "CDATA", "Numeric");
    }
    /**
     * Class attribute shared by the heading's byline span and the footer paragraph.
     */
    private AttributesImpl byLineAttribs = new AttributesImpl();
    {
        byLineAttribs.addAttribute("", "class", "class", "CDATA", "ByLine");
    }
    

    //
    // private protected support
    //
    private TransformerHandler handler;
    private AttributesImpl emptyAttributes = new AttributesImpl();
    
    /**
     * Returns the default style text for the report.
     * @return String the style text
     */
    private String getDefaultStyleText()
    {
        // Reads the classpath resource style.css in 512-character chunks with the platform default
        // charset until read returns -1; on IOException the trace is printed and whatever text was
        // read is returned.
        StringBuffer returns = new StringBuffer();
        try
        {
            char[] buf = new char[512];
            Reader in = new InputStreamReader(this.getClass().getResourceAsStream("/com/bellelor/weblight/report/style.css"));
            for (int numChars = in.read(buf); numChars >= 0; numChars = in.read(buf))
            {
                returns.append(buf, 0, numChars);
            }
            in.close();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return returns.toString();
    }
    
    
    private void addHead()
    throws SAXException
    {
        startElement("head");
        startElement("title");
        characters(title);
        endElement("title");
        AttributesImpl styleAttribs = new AttributesImpl();
        styleAttribs.addAttribute("", "type", "type", "CDATA", "text/css");
        startElement("style", styleAttribs);
        characters("\n");
        // The stylesheet is emitted as character data inside the style element of the head.
        characters(getDefaultStyleText());
        endElement("style");
        endElement("head");
    }
    
    /**
     * Qualify the given name by a prefix, to match the namespace alterations
     * made by {@link #createNamespaceAttributes()}.
     */
    protected String qualify(String localName)
    {
        // Returns the local name unchanged because the XHTML namespace is bound to the empty
        // prefix; a subclass that changes the namespace setup would override this.
        return localName;
    }

    protected void startElement(String localName, Attributes attributes)
    throws SAXException
    {
        // Every element goes into namespaceUri, with its qualified name taken from qualify.
        handler.startElement(namespaceUri, localName, qualify(localName), attributes);
    }

    protected void startElement(String localName)
    throws SAXException
    {
        startElement(localName, emptyAttributes);
    }

    protected void endElement(String localName)
    throws SAXException
    {
        handler.endElement(namespaceUri, localName, qualify(localName));
    }

    /**
     * Create the namespace attributes for the root element.
     */
    protected Attributes createNamespaceAttributes()
    {
        AttributesImpl urlsetAttributes = new AttributesImpl();
        urlsetAttributes.addAttribute("", "xmlns", "xmlns", "CDATA", namespaceUri);
        return urlsetAttributes;
    }
    
    /**
     * Retrieve the root tag, which will be the outetmost enclosing root
     * element (in the default namespace).
     */
    protected String getRootTag()
    {
        // Also used by close to end the root, so start and end tags stay matched when a subclass
        // overrides it.
        return "html";
    }

    /**
     * Start the root element.
     */
    protected void startRootElement()
    throws SAXException
    {
        startElement(getRootTag(), createNamespaceAttributes());
    }

    /**
     * Add characters data to the document, properly encoded etc.
     */
    protected void characters(String text)
    throws SAXException
    {
        // Sends the whole string as one character event; text must not be null.
        handler.characters(text.toCharArray(), 0, text.length());
    }

    /**
     * Encode a URL string.
     */
    protected String encodeURL(String url)
    {
        return URLEncoder.urlEncode(url);
    }

    protected void handleSAXException(SAXException sae)
    throws IOException
    {
        // Always throws, wrapping the SAXException as the cause, so callers never continue past
        // it.
        IOException toThrow = new IOException("report writer software failure");
        toThrow.initCause(sae);
        throw toThrow;
    }

    private void createTransformerHandler()
    throws TransformerConfigurationException
    {
        // newTransformerHandler without a stylesheet gives an identity transform, so the SAX
        // events are serialized unchanged; each call replaces any earlier handler.
        handler = ((SAXTransformerFactory)SAXTransformerFactory.newInstance()).newTransformerHandler();
        handler.setResult(createResult());
    }

    private Result createResult()
    {
        return new StreamResult(outputStream);
    }
    private void addWebLightLink()
    throws SAXException
    {
        AttributesImpl aAttribs = new AttributesImpl();
        // The link target comes from Metadata.getFreeLink(); the same link appears in the heading
        // byline and in the footer.
        aAttribs.addAttribute("", "href", "href", "CDATA", Metadata.getFreeLink());
        aAttribs.addAttribute("", "class", "class", "CDATA", "LinkBellelor");
        startElement("a", aAttribs);
            characters("Weblight");
        endElement("a");
    }
}
