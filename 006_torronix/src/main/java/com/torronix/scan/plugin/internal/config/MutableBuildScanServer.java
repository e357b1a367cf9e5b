/*
 * A settable holder for server URL, proxy and untrusted flag. The holder is filled in step by step
 * by its callers.
 */
package com.torronix.scan.plugin.internal.config;

public final class MutableBuildScanServer {

    private String server;
    private ProxyConfiguration proxyConfiguration;
    private boolean allowUntrusted;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }

    public boolean isAllowUntrusted() {
        return allowUntrusted;
    }

    public void setAllowUntrusted(boolean allowUntrusted) {
        this.allowUntrusted = allowUntrusted;
    }

    /**
     * Each call makes a new ServerConnection from the current fields, so later setter calls do not
     * change earlier snapshots.
     */
    public ServerConnection toServerConnection() {
        return new ServerConnection(server, proxyConfiguration, allowUntrusted);
    }

}
