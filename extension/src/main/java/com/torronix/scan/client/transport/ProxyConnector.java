/*
 * Opens HTTP connections for a URL, either straight to the host or through an HTTP proxy with
 * Basic credentials. DEFAULT is the direct form and create builds the proxy form; both return only
 * an HttpURLConnection.
 */
package com.torronix.scan.client.transport;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public abstract class ProxyConnector {

    public static final ProxyConnector DEFAULT = new DirectConnector();

    public static ProxyConnector create(String host, int port, String username, String password) {
        return new AuthenticatedProxy(host, port, username, password);
    }

    public abstract HttpURLConnection openConnection(URL destination) throws IOException;

    private static final class AuthenticatedProxy extends ProxyConnector {

        public final Proxy proxy;

        public final String username;

        public final String password;

        private AuthenticatedProxy(String host, int port, String username, String password) {
            this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            this.username = username;
            this.password = password;
        }

        @Override
        @SuppressFBWarnings("SECSSSRFUC")
        public HttpURLConnection openConnection(URL destination) throws IOException {
            HttpURLConnection connection = asHttp(destination.openConnection(proxy));
            // The header is "Basic " plus Base64 of "username:password", so "u" and "p" give
            // "Basic dTpw"; the pair is turned into bytes with the platform default charset.
            byte[] base64Creds = Base64.getEncoder().encode((username + ":" + password).getBytes());
            connection.addRequestProperty("Proxy-Authorization", "Basic " + new String(base64Creds, StandardCharsets.UTF_8));
            return connection;
        }
    }

    private static final class DirectConnector extends ProxyConnector {

        @Override
        @SuppressFBWarnings("SECSSSRFUC")
        public HttpURLConnection openConnection(URL destination) throws IOException {
            // Proxy.NO_PROXY makes the connection bypass any JVM-wide proxy settings.
            return asHttp(destination.openConnection(Proxy.NO_PROXY));
        }
    }

    private static HttpURLConnection asHttp(URLConnection connection) {
        // A URL whose scheme does not yield an HttpURLConnection is rejected here.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IllegalStateException("Expected HttpUrlConnection");
        }

        return (HttpURLConnection) connection;
    }
}
