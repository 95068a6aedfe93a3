package com.bellelor.wrt.validator.html;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the robots directives of &lt;meta name="robots" content="..."&gt; in a document.
 * Chained behind a LinkHandler, it makes all the document's links nofollow when the page asks
 * that its links not be followed.
 */
public class MetaHandler extends DefaultHandler {

    private boolean nofollow;

    @Override
    public void startDocument() {
        nofollow = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        String name = atts.getValue("name");
        String content = atts.getValue("content");
        if ("meta".equals(localName) && name != null && "robots".equalsIgnoreCase(name.trim())
            && content != null) {
            // The directives are separated by commas; "none" stands for noindex, nofollow.
            for (String directive : content.trim().split("[\\s,]+")) {
                if (directive.equalsIgnoreCase("nofollow") || directive.equalsIgnoreCase("none"))
                    nofollow = true;
            }
        }
    }

    /**
     * @return true when the last document parsed asks robots not to follow its links
     */
    public boolean isNofollow() {
        return nofollow;
    }
}
