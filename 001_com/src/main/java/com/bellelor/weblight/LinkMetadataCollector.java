/*
 * Gathers the Metadata reported for links during a check, keyed by the metadata's URL. Each URL
 * keeps only the most recently reported entry. Null metadata is ignored and the WebLink itself is
 * not kept. getMetadata returns the map's live values view.
 */
package com.bellelor.weblight;

import com.bellelor.wrt.validator.WebLink;
import com.nortedor.nortedor.LinkMetadataHandler;
import com.nortedor.nortedor.Metadata;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class LinkMetadataCollector
    implements LinkMetadataHandler
{
    private static final Logger logger = 
        Logger.getLogger( LinkMetadataCollector.class.getName());
    
    public void handleLinkMetadata( WebLink link, Metadata metadata)
    {
        if (metadata != null)
        {
            metadataMap.put( metadata.getURL(), metadata);
        }
    }
    
    private Map<URL, Metadata> metadataMap = new HashMap<>();
    
    public Collection<Metadata> getMetadata()
    {
        return metadataMap.values();
    }
}
