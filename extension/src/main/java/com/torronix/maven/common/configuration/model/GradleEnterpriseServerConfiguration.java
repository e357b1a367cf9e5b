/*
 * Immutable snapshot of how to reach a server: the offline flag, a base URL, the proxy matching
 * that URL and whether untrusted servers are allowed. The from factory builds it from the user's
 * server settings and the Maven request, while withUrl copies everything except the URL. Values
 * are only read back through the getters.
 */
package com.torronix.maven.common.configuration.model;

import com.torronix.maven.common.proxy.ProxyResolver;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils;

import java.net.URI;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.SettingsDecrypter;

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
        // Ensures the URL ends in a slash, so a path ending in /cache becomes /cache/; a null URL
        // is passed on as is.
        if (url != null && !url.toString().endsWith("/")) {
            url = URI.create(url + "/");
        }

        // The proxy is looked up for the normalized URL, using the request's settings and the
        // decrypter.
        Proxy proxy = ProxyResolver.findProxy(request, settingsDecrypter, url);

        // An unset value defaults to false.
        Boolean allowUntrustedServer = ObjectUtils.defaultIfNull(serverConfig.allowUntrusted, false);

        // The offline flag comes from the Maven request, not from the server settings.
        return new GradleEnterpriseServerConfiguration(request.isOffline(), url, proxy, allowUntrustedServer);
    }

    /**
     * The same request settings for another server, such as one set through the build scan API.
     */
    public GradleEnterpriseServerConfiguration withUrl(URI url) {
        // Keeps the proxy found for the earlier URL rather than looking one up again, and stores
        // the new URL without the trailing-slash step that from applies.
        return new GradleEnterpriseServerConfiguration(offline, url, proxy, allowUntrustedServer);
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
