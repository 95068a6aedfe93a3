package com.bellelor.test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small web site served on loopback by the JDK's HttpServer, for tests that crawl or fetch.
 * Each path answers with a fixed status, content type, body and extra headers; an unknown path
 * answers 404. Every request is recorded with its method and request headers.
 */
public class LoopbackSite implements AutoCloseable {

    public static class Page {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new ConcurrentHashMap<>();

        public Page(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Page header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final com.sun.net.httpserver.Headers headers;

        Request(String method, String path, com.sun.net.httpserver.Headers headers) {
            this.method = method;
            this.path = path;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public LoopbackSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves text in UTF-8 at the path (which may hold a query) with status 200. */
    public Page page(String path, String contentType, String text) {
        return page(path, 200, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public Page page(String path, int status, String contentType, byte[] body) {
        Page p = new Page(status, contentType, body);
        pages.put(path, p);
        return p;
    }

    /** Answers the path with a redirect to the location. */
    public Page redirect(String path, int status, String location) {
        return page(path, status, "text/html", new byte[0]).header("Location", location);
    }

    /** The absolute URL of a path on this site, e.g. url("/index.html"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(new Request(ex.getRequestMethod(), path, ex.getRequestHeaders()));
        Page p = query != null && pages.containsKey(path + "?" + query) ? pages.get(path + "?" + query) : pages.get(path);
        if (p == null) p = new Page(404, "text/html", "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
        if (p.contentType != null) ex.getResponseHeaders().set("Content-Type", p.contentType);
        for (Map.Entry<String, String> h : p.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(p.status, head || p.body.length == 0 ? -1 : p.body.length);
        if (!head && p.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(p.body);
            }
        }
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
