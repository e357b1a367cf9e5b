/*
 * Immutable remote build cache settings assembled by the factory, holding remote cacheability,
 * store and offline flags, the server URL, credentials, the untrusted-server flag and the matched
 * proxy.
 */
package com.torronix.maven.cache.config;

import com.torronix.maven.core.cache.cacheability.Cacheability;

import java.net.URI;

import org.apache.maven.settings.Proxy;

public class RemoteConfiguration {
    private final Cacheability cacheability;
    private final boolean storeEnabled;
    /**
     * Taken from the Maven request's offline flag, independent of the offline reason that
     * cacheability may carry.
     */
    private final boolean offline;
    /**
     * When built by the factory this has no user info and ends with a slash, or is null when no
     * URL was configured.
     */
    private final URI url;
    /**
     * Username and password come from a decrypted settings server or from URL user info, and
     * either may be null.
     */
    private final String username;
    private final String password;
    private final boolean allowUntrustedServer;
    private final Proxy proxy;

    public RemoteConfiguration(Cacheability cacheability, boolean storeEnabled, boolean offline, URI url, String username, String password, boolean allowUntrustedServer, Proxy proxy) {
        this.cacheability = cacheability;
        this.storeEnabled = storeEnabled;
        this.offline = offline;
        this.url = url;
        this.username = username;
        this.password = password;
        this.allowUntrustedServer = allowUntrustedServer;
        this.proxy = proxy;
    }

    public Cacheability getCacheability() {
        return cacheability;
    }

    public boolean isStoreEnabled() {
        return storeEnabled;
    }

    public boolean isOffline() {
        return offline;
    }

    public URI getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAllowUntrustedServer() {
        return allowUntrustedServer;
    }

    public Proxy getProxy() {
        return proxy;
    }
}
