/*
 * Immutable proxy host, port and credentials. toProxyInfo turns them into the transport's
 * ProxyConnector, which ServerConfig uses when a proxy is set.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.client.transport.ProxyConnector;

public final class ProxyConfiguration {

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ProxyConfiguration(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Package-private, so only code in this package builds the connector. Username and password
     * are passed through as given.
     */
    ProxyConnector toProxyInfo() {
        return ProxyConnector.create(getHost(), getPort(), getUsername(), getPassword());
    }

}
