/*
 * Snapshot of how to reach a server: the offline flag, a normalized URL, a proxy chosen from the
 * Maven settings, and whether untrusted servers are allowed. fromServer builds it from server
 * options and the execution request; the constructor is package-private.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.proxy.ProxyResolver;
import com.torronix.nullability.Nullable;

import java.net.URI;
import java.util.Objects;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.SettingsDecrypter;

public class ServerConfig {
    private final boolean offline;
    @Nullable
    private final URI url;
    @Nullable
    private final Proxy proxy;
    private final boolean allowUntrustedServer;

    ServerConfig(boolean offline, @Nullable URI url, @Nullable Proxy proxy, boolean allowUntrustedServer) {
        this.offline = offline;
        this.url = url;
        this.proxy = proxy;
        this.allowUntrustedServer = allowUntrustedServer;
    }

    public static ServerConfig fromServer(BuildScanConfiguration.AccessKeyOptions server,
                                          MavenExecutionRequest request,
                                          SettingsDecrypter settingsDecrypter) {
        URI url = server.getUrl();
        if (url != null && !url.toString().endsWith("/")) {
            url = URI.create(url + "/");
        }
        Proxy proxy = ProxyResolver.findProxy(request, settingsDecrypter, url);
        return new ServerConfig(request.isOffline(), url, proxy, server.isAllowUntrustedServer());
    }

    public boolean isOffline() {
        return offline;
    }

    @Nullable
    public URI getUrl() {
        return url;
    }

    /**
     * For callers that need a URL: it throws NullPointerException when none was configured instead
     * of returning null.
     */
    public URI requireUrl() {
        return Objects.requireNonNull(url);
    }

    @Nullable
    public Proxy getProxy() {
        return proxy;
    }

    public boolean isAllowUntrustedServer() {
        return allowUntrustedServer;
    }
}
