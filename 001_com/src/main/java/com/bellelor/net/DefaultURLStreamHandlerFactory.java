package com.bellelor.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * The JVM's URLStreamHandlerFactory. It routes a protocol to the handler registered for it,
 * such as the http client handler for http and https. Unregistered protocols go to the JDK's
 * own handler when it has one, and otherwise fail to connect with UnknownURISchemaException,
 * so that URLs of any scheme can be made and stored.
 * <p>
 * The JDK keeps the first handler it gets for a protocol for good, and a handler may be
 * registered after URLs of its protocol exist. The handler given out therefore looks up the
 * registered one each time a connection is opened.
 */
public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory {

    private static Log LOG = com.bellelor.log.Factory.getJCLog(DefaultURLStreamHandlerFactory.class);

    /** The protocol left to the JDK's handler: jar URLs are parsed their own way. */
    private static final String JDK_ONLY_PROTOCOL = "jar";

    /** The JDK protocols an unregistered handler falls back to. */
    private static final String[] JDK_PROTOCOLS = { "http", "https", "ftp", "mailto" };

    private static final Map<String, URLStreamHandler> handlers = new ConcurrentHashMap<>();

    /**
     * URLs made before this factory is installed, one per JDK protocol. They keep the JDK's
     * handler, and a URL made in their context inherits it.
     */
    private static final Map<String, URL> jdkContexts = new ConcurrentHashMap<>();

    private static DefaultURLStreamHandlerFactory instance;

    protected DefaultURLStreamHandlerFactory() {
    }

    /**
     * Installs the factory with URL.setURLStreamHandlerFactory. Later calls do nothing, since
     * the JDK accepts only one factory.
     */
    public static synchronized void setURLStreamHandlerFactory() {
        if (instance != null) {
            return;
        }
        for (String protocol : JDK_PROTOCOLS) {
            try {
                jdkContexts.put(protocol, new URL(protocol, "", ""));
            } catch (MalformedURLException mue) {
                LOG.debug("No JDK handler for " + protocol);
            }
        }
        instance = new DefaultURLStreamHandlerFactory();
        URL.setURLStreamHandlerFactory(instance);
    }

    /**
     * Routes the protocol to the handler, replacing any handler registered before.
     */
    public static void registerHandler(String protocol, URLStreamHandler handler) {
        handlers.put(protocol.toLowerCase(), handler);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (JDK_ONLY_PROTOCOL.equalsIgnoreCase(protocol)) {
            return null;
        }
        return new RegistryHandler(protocol.toLowerCase());
    }

    /**
     * The handler of one protocol, which hands each connection to the handler registered at
     * that time.
     */
    private static class RegistryHandler extends URLStreamHandler {

        private final String protocol;

        RegistryHandler(String protocol) {
            this.protocol = protocol;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            URLStreamHandler handler = handlers.get(protocol);
            if (handler != null) {
                return new URL(null, u.toExternalForm(), handler).openConnection();
            }
            URL jdkContext = jdkContexts.get(protocol);
            if (jdkContext != null) {
                return new URL(jdkContext, u.toExternalForm()).openConnection();
            }
            throw new UnknownURISchemaException("Unknown scheme " + protocol);
        }

        @Override
        protected int getDefaultPort() {
            URL jdkContext = jdkContexts.get(protocol);
            return jdkContext != null ? jdkContext.getDefaultPort() : -1;
        }
    }
}
