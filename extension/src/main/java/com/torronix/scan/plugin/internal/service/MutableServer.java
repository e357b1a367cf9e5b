/*
 * Mutable holder for the server value, proxy and untrusted flag. Each createConfig call copies
 * them into a new ServerConfig, along with the default server used when no value is set.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.plugin.internal.meta.DefaultServerUrl;

public final class MutableServer {

    private String server;
    private ProxyConfiguration proxy;
    private boolean allowUntrusted;
    private final String defaultServer;

    public MutableServer() {
        this(DefaultServerUrl.get());
    }

    public MutableServer(String defaultServer) {
        this.defaultServer = defaultServer;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setProxy(ProxyConfiguration proxy) {
        this.proxy = proxy;
    }

    public boolean isAllowUntrusted() {
        return allowUntrusted;
    }

    public void setAllowUntrusted(boolean allowUntrusted) {
        this.allowUntrusted = allowUntrusted;
    }

    public ServerConfig createConfig() {
        // ServerConfig parses the address when it is built, so setter calls made afterwards affect
        // only configs created later.
        return new ServerConfig(server, defaultServer, proxy, allowUntrusted);
    }

}
