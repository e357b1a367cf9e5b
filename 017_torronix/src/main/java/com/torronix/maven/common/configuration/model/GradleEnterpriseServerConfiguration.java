/*
 * Turns raw server settings plus the Maven request into an immutable snapshot. The URL gains a
 * trailing slash, and the proxy is looked up from the request's decrypted proxies. Offline mode
 * comes from the request, and a missing untrusted-server flag counts as false. Instances come only
 * from the static factory, because the constructor is private.
 */
package com.torronix.maven.common.configuration.model;

import com.torronix.maven.common.proxy.ProxyResolver;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils;

import java.net.URI;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.SettingsDecrypter;

/**
 * Represents the resolved configuration of a Gradle Enterprise server, including
 * the server URL, offline mode and proxy configuration.
 */
public class GradleEnterpriseServerConfiguration {

    private final boolean offline;
    private final URI url;
    private final Proxy proxy;
    private final boolean allowUntrustedServer;

    private GradleEnterpriseServerConfiguration(boolean offline, URI url, Proxy proxy, boolean allowUntrustedServer) {
        this.offline = offline;
        this.url = url;
        this.proxy = proxy;
        this.allowUntrustedServer = allowUntrustedServer;
    }

    public static GradleEnterpriseServerConfiguration from(ServerConfiguration serverConfig, MavenExecutionRequest request, SettingsDecrypter settingsDecrypter) {
        URI url = serverConfig.url;
        // Adds a slash only when one is missing, so a path ending in /ge becomes /ge/ and one
        // ending in /ge/ is kept; a null URL passes through unchanged.
        if (url != null && !url.toString().endsWith("/")) {
            url = URI.create(url + "/");
        }
        // With a null URL the resolver returns no proxy, so offline or unset servers end up with a
        // null proxy.
        Proxy proxy = ProxyResolver.getProxy(request, settingsDecrypter, url);
        Boolean allowUntrustedServer = ObjectUtils.defaultIfNull(serverConfig.allowUntrusted, false);
        return new GradleEnterpriseServerConfiguration(request.isOffline(), url, proxy, allowUntrustedServer);

    }

    public boolean isOffline() {
        return offline;
    }

    public URI getUrl() {
        return url;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public boolean isAllowUntrustedServer() {
        return allowUntrustedServer;
    }
}
