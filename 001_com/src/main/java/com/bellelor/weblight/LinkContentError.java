package com.bellelor.weblight;

import com.bellelor.net.http.ResponseCodeMessageFactory;
import com.nortedor.nortedor.ContentError;
import com.nortedor.nortedor.MetadataBean;

import java.net.URL;

public class LinkContentError
    extends ContentError
{
    protected LinkContentError()
    {
    }
    
    public LinkContentError( URL url, MetadataBean linkMetadata)
    {
        // formatDescription needs a non-null linkMetadata, because it reads the URL straight away.
        this();
        setUrl( url);
        setDescription( formatDescription( linkMetadata));
        this.linkMetadata = linkMetadata;
    }
    
    private MetadataBean linkMetadata;
    
    /**
     * Return the URL of the link associated with this error.
     * @return the URL of the link associated with this error.
     */
    public URL getLinkUrl()
    {
        if (linkMetadata != null)
        {
            return linkMetadata.getUrl();
        }
        return null;
    }
    
    /**
     * Return the HTTP response code returned by a fetch of the resource at
     * the link URL associated with this error.
     * @return the HTTP response code returned by a fetch of the resource at
     * the link URL associated with this error.
     */
    public int getResponseCode()
    {
        if (linkMetadata != null)
        {
            return linkMetadata.getResponseCode();
        }
        // Without metadata this fixed code is returned.
        return 299;
    }
    
    protected String formatDescription( MetadataBean metadata)
    {
        StringBuffer returns = new StringBuffer();
        returns.append( metadata.getUrl());
        returns.append( " (");
        int responseCode = metadata.getResponseCode();
        // A code of zero or less is left out, so code 0 with message "m" gives "<url> (m)", and
        // code 404 gives "<url> (404 Not Found)" when that is the message.
        if (responseCode > 0)
        {
            returns.append( responseCode).append( " ");
        }
        String message = metadata.getResponseMessage();
        if (message == null)
        {
            // Without a server message, the default text for the code is used.
            message = 
                ResponseCodeMessageFactory.getDefaultMessage( responseCode);
        }
        returns.append( message);
        returns.append( ")");
        return returns.toString();
    }
}
