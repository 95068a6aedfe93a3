package com.bellelor.net.http.commons;

import com.bellelor.net.authentication.PasswordAuthenticationSource;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.DateUtil;

/**
 * The http and https handler: its connections are HttpURLConnections that make their request
 * with commons-httpclient.
 * <p>
 * A connection sends a GET, or a HEAD after setRequestMethod("HEAD"), with the request
 * properties set on it and an If-Modified-Since from setIfModifiedSince. It follows redirects
 * only when instanceFollowRedirects is true, keeps to the connect and read timeouts, goes
 * through the proxy named by the http.proxyHost and http.proxyPort (or https.*) system
 * properties, and answers 401 and 407 challenges with the credentials of the
 * PasswordAuthenticationSource. It makes no retries and keeps no cookies: both are the
 * program's own business. Unlike the JDK's connection, getInputStream gives the body of an
 * error response too; closing it closes the connection.
 */
public class HttpClientURLStreamHandler extends URLStreamHandler {

    private volatile PasswordAuthenticationSource passwordAuthenticationSource;

    public HttpClientURLStreamHandler() {
    }

    /**
     * @param source the source of credentials; null answers no challenge
     */
    public void setPasswordAuthenticationSource(PasswordAuthenticationSource source) {
        passwordAuthenticationSource = source;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return new HttpClientURLConnection(u, passwordAuthenticationSource);
    }

    /**
     * One request made with its own HttpClient, whose connection is closed when the response
     * is done with.
     */
    private static class HttpClientURLConnection extends HttpURLConnection {

        private final PasswordAuthenticationSource source;

        private HttpMethodBase httpMethod;

        private boolean proxied;

        /** The failure of the request, given again to later calls instead of a new request. */
        private IOException failure;

        HttpClientURLConnection(URL url, PasswordAuthenticationSource source) {
            super(url);
            this.source = source;
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            } else if (failure != null) {
                throw failure;
            }
            HttpMethodBase request;
            if ("HEAD".equals(method)) {
                request = new HeadMethod();
            } else if ("GET".equals(method)) {
                request = new GetMethod();
            } else {
                throw new ProtocolException("Unsupported request method " + method);
            }
            try {
                request.setURI(new URI(url.toURI().toASCIIString(), true));
            } catch (URISyntaxException use) {
                throw new MalformedURLException(use.getMessage());
            }
            request.setFollowRedirects(getInstanceFollowRedirects());
            for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
                for (String value : property.getValue()) {
                    request.addRequestHeader(property.getKey(), value);
                }
            }
            if (getIfModifiedSince() != 0 && request.getRequestHeader("If-Modified-Since") == null) {
                request.setRequestHeader("If-Modified-Since", DateUtil.formatDate(new Date(getIfModifiedSince())));
            }
            request.getParams().setSoTimeout(getReadTimeout());
            request.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
            request.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);

            SimpleHttpConnectionManager manager = new SimpleHttpConnectionManager(true);
            manager.getParams().setConnectionTimeout(getConnectTimeout());
            HostConfiguration host = new HostConfiguration();
            String proxyHost = System.getProperty(url.getProtocol() + ".proxyHost");
            if (proxyHost != null && proxyHost.length() > 0) {
                int defaultPort = "https".equals(url.getProtocol()) ? 443 : 80;
                host.setProxy(proxyHost, Integer.getInteger(url.getProtocol() + ".proxyPort", defaultPort));
                proxied = true;
            }
            HttpState state = new HttpState();
            if (source != null) {
                PasswordAuthentication auth = source.getPasswordAuthentication(url);
                if (auth != null) {
                    state.setCredentials(AuthScope.ANY, getCredentials(auth));
                }
                auth = source.getProxyAuthentication(url);
                if (auth != null) {
                    state.setProxyCredentials(AuthScope.ANY, getCredentials(auth));
                }
            }
            try {
                new HttpClient(manager).executeMethod(host, request, state);
            } catch (IOException ioe) {
                failure = ioe;
                throw ioe;
            }
            httpMethod = request;
            connected = true;
        }

        private static UsernamePasswordCredentials getCredentials(PasswordAuthentication auth) {
            return new UsernamePasswordCredentials(auth.getUserName(), new String(auth.getPassword()));
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return httpMethod.getStatusCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            connect();
            return httpMethod.getStatusText();
        }

        /**
         * The last response header of that name, or null.
         */
        @Override
        public String getHeaderField(String name) {
            Header[] headers = getResponseHeaders(name);
            return headers.length > 0 ? headers[headers.length - 1].getValue() : null;
        }

        /**
         * Null for 0, the status line, and past the last header.
         */
        @Override
        public String getHeaderFieldKey(int n) {
            Header[] headers = getResponseHeaders(null);
            return n > 0 && n <= headers.length ? headers[n - 1].getName() : null;
        }

        /**
         * The status line for 0, then the header values in the order received.
         */
        @Override
        public String getHeaderField(int n) {
            Header[] headers = getResponseHeaders(null);
            if (n == 0 && httpMethod != null) {
                return httpMethod.getStatusLine().toString();
            }
            return n > 0 && n <= headers.length ? headers[n - 1].getValue() : null;
        }

        /** The response headers of that name, or all for null; none if the request failed. */
        private Header[] getResponseHeaders(String name) {
            try {
                connect();
            } catch (IOException ioe) {
                return new Header[0];
            }
            return name == null ? httpMethod.getResponseHeaders() : httpMethod.getResponseHeaders(name);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            InputStream body = httpMethod.getResponseBodyAsStream();
            return new FilterInputStream(body != null ? body : new ByteArrayInputStream(new byte[0])) {
                @Override
                public void close() {
                    disconnect();
                }
            };
        }

        @Override
        public void disconnect() {
            if (httpMethod != null) {
                httpMethod.abort();
                httpMethod.releaseConnection();
            }
        }

        @Override
        public boolean usingProxy() {
            return proxied;
        }
    }
}
