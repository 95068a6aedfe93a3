/*
 * Two callbacks on a URLConnection, one to configure it before connecting and one to process it.
 */
package com.nortedor.nortedor;

import java.io.IOException;
import java.net.URLConnection;

public interface URLConnectionListener {
    /** Call this before connection.connect or connection.getInputStream. */
    void setupConnection(URLConnection connection) throws IOException;

    void processConnection(URLConnection connection) throws IOException;

}
