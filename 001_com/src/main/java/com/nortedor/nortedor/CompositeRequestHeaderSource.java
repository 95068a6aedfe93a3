/*
 * Fans a single header update out to an ordered list of RequestHeaderSource instances. Each one
 * writes into the same HeaderMap for the same URL, in the order the sources were added.
 */
package com.nortedor.nortedor;

import java.io.Serializable;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class CompositeRequestHeaderSource implements RequestHeaderSource, Serializable{
	
    public void addRequestHeaderSource(RequestHeaderSource source){
        getRequestHeaderSources().add(source);
    }
    public boolean removeRequestHeaderSource(RequestHeaderSource source){
        return getRequestHeaderSources().remove(source);
    }
    
    /**
     * A LinkedList keeps insertion order and allows duplicates; removeRequestHeaderSource removes
     * only the first equal entry.
     */
    private List requestHeaderSources = new LinkedList();
    protected List getRequestHeaderSources() {
        return requestHeaderSources;
    }
    protected void setRequestHeaderSources(List v) {
        this.requestHeaderSources = v;
    }
    
    
    public void updateRequestHeaders(URL url, HeaderMap requestHeaders) {
        // Copying to an array first means a source that adds or removes sources during its update
        // does not disturb this loop's iteration.
        RequestHeaderSource[] sources = new RequestHeaderSource[getRequestHeaderSources().size()];
        sources = (RequestHeaderSource[])getRequestHeaderSources().toArray(sources);
        for(int sourcesIndex = 0; sourcesIndex < sources.length; sourcesIndex++){
            sources[sourcesIndex].updateRequestHeaders(url, requestHeaders);
        }
    }
}
