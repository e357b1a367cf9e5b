/*
 * Immutable snapshot of what a client needs to reach a remote server: the offline flag, the base
 * URL, the resolved Maven proxy, and whether an untrusted server is allowed. create builds it from
 * a configured server and the Maven execution request. It normalizes the URL to end in a slash and
 * resolves the proxy for that normalized URL.
 */
package com.torronix.maven.common.configuration;

import com.torronix.annotations.Nullable;
import com.torronix.maven.common.proxy.ProxyResolver;

import java.net.URI;
import java.util.Objects;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.SettingsDecrypter;

public class RemoteServerSettings {

    private final boolean offline;
    @Nullable
    private final URI url;
    @Nullable
    private final Proxy proxy;
    private final boolean allowUntrustedServer;

    RemoteServerSettings(boolean offline, @Nullable URI url, @Nullable Proxy proxy, boolean allowUntrustedServer) {
        this.offline = offline;
        this.url = url;
        this.proxy = proxy;
        this.allowUntrustedServer = allowUntrustedServer;
    }

    public static RemoteServerSettings create(GradleEnterpriseConfiguration.Server server, MavenExecutionRequest request, SettingsDecrypter settingsDecrypter) {
        URI url = server.getUrl();
        // A trailing slash is added so later relative resolution appends to the base path; for
        // example, /ge becomes /ge/. A null URL is kept and passed to proxy resolution as null.
        if (url != null && !url.toString().endsWith("/")) {
            url = URI.create(url + "/");
        }
        Proxy proxy = ProxyResolver.resolve(request, settingsDecrypter, url);
        return new RemoteServerSettings(request.isOffline(), url, proxy, server.isAllowUntrusted());
    }

    public boolean isOffline() {
        return offline;
    }

    @Nullable
    public URI getUrl() {
        return url;
    }

    /**
     * For callers that cannot work without a server URL. It throws NullPointerException when none
     * was configured.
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
