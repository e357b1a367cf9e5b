package com.torronix.maven.common.proxy;

import java.net.URI;
import java.util.List;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;

public final class ProxyResolver {
    /**
     * Find the proxy for the given request.
     *
     * @param request         The request
     * @param settingsDecrypter The settings decrypter, may not be null
     * @param uri             The URI, may be null
     * @return The proxy, or null if no proxies is found
     */
    public static Proxy findProxy(MavenExecutionRequest request, SettingsDecrypter settingsDecrypter, URI uri) {
        // A null URI returns before any proxy decryption runs.
        if (uri == null) {
            return null;
        }

        // Proxies are decrypted on every call, and the first active match in settings order wins.
        return decryptProxies(request, settingsDecrypter).stream()
                .filter(Proxy::isActive)
                .filter(p -> p.getHost() != null)
                .filter(p -> p.getProtocol().equalsIgnoreCase(uri.getScheme()))
                .filter(p -> matchesNonProxyHost(uri, p))
                .findFirst()
                .orElse(null);
    }

    private static boolean matchesNonProxyHost(URI uri, Proxy p) {
        // Keeps the proxy only when the matcher built from its non-proxy hosts accepts the URI
        // host.
        return NonProxyMatcher.of(p.getNonProxyHosts()).matches(uri.getHost());
    }

    private static List<Proxy> decryptProxies(MavenExecutionRequest request, SettingsDecrypter settingsDecrypter) {
        DefaultSettingsDecryptionRequest decryptionRequest = new DefaultSettingsDecryptionRequest();
        decryptionRequest.setProxies(request.getProxies());
        SettingsDecryptionResult decryptionResult = settingsDecrypter.decrypt(decryptionRequest);
        return decryptionResult.getProxies();
    }

}
