/*
 * Static helpers that turn fetched-resource metadata into link errors and map HTTP response codes
 * to their default messages. createLinkErrorToFrom makes the linking page the error's source and
 * uses the target's URL, response code and message as the error's subject. getRedirectMessages
 * collects the messages for four redirect codes, so callers can recognise redirect errors by their
 * message text.
 */
package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.net.http.ResponseCodeMessageFactory;
import com.bellelor.wrt.swing.diagnostics.LinkError;
import com.nortedor.nortedor.Metadata;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

public class LinkErrorFactory {
    private LinkErrorFactory() {
    }
    
    public static LinkError createLinkErrorToFrom(Metadata to, String from, Integer fromLine, Integer fromChar){
        LinkError returns = new LinkError(from, getResponseMessage(to), to.getURL().toExternalForm(), to.getResponseCode());
        // A column is recorded only together with a line; a column given without a line is
        // dropped.
        if(fromLine != null){
            returns.setLineNumber(fromLine);
            if(fromChar != null){
                returns.setCharacterNumber(fromChar);
            }
        }
        return returns;
    }
    
    public static String getResponseMessage(Metadata metadata) {
        return getResponseMessage(metadata.getResponseCode());
    }

    public static String getResponseMessage(int responseCode) {
        return ResponseCodeMessageFactory.getDefaultMessage(responseCode);
    }
    
    public static Set<String> getRedirectMessages(){
        // Each call returns a new set. Codes that share a message give a single entry.
        HashSet<String> messages = new HashSet<String>();
        messages.add(getResponseMessage(HttpURLConnection.HTTP_MOVED_PERM));
        messages.add(getResponseMessage(HttpURLConnection.HTTP_MOVED_TEMP));
        messages.add(getResponseMessage(HttpURLConnection.HTTP_SEE_OTHER));
        // 307 Temporary Redirect
        messages.add(getResponseMessage(307));
        
        return messages;
    }
}
