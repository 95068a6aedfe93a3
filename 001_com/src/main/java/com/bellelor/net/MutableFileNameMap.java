package com.bellelor.net;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A FileNameMap whose content types by file extension can be set. Names with other extensions
 * are answered by the map that was in use when this one was installed.
 */
public class MutableFileNameMap implements FileNameMap {

    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();

    private FileNameMap defaultMap;

    public MutableFileNameMap() {
    }

    public String getContentTypeFor(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String type = contentTypes.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return defaultMap != null ? defaultMap.getContentTypeFor(fileName) : null;
    }

    /**
     * Makes this the JVM's file name map, keeping the current one for the other extensions.
     */
    public void install() {
        defaultMap = URLConnection.getFileNameMap();
        URLConnection.setFileNameMap(this);
    }

    /**
     * @param ext extension without the dot, e.g. "css"
     * @param type content type, e.g. "text/css"
     */
    public void setContentTypeForExtension(String ext, String type) {
        contentTypes.put(ext.toLowerCase(Locale.ROOT), type);
    }
}
