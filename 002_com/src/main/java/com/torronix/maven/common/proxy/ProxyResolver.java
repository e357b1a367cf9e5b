/*
 * Finds the Maven settings proxy to use for a URI. The proxies from the execution request are
 * first decrypted through the SettingsDecrypter, then filtered in settings order. A proxy is kept
 * if it is active, has a host, has a protocol equal to the URI scheme ignoring case, and its
 * parsed non-proxy-hosts value reports a match on the URI host. The first proxy that passes wins.
 */
package com.torronix.maven.common.proxy;

import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.connection.http.proxy.ProxyConfig;

import java.net.URI;
import java.util.List;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;

public final class ProxyResolver {

    @Nullable
    public static Proxy findProxy(MavenExecutionRequest request, SettingsDecrypter settingsDecrypter, @Nullable URI uri) {
        // A null URI returns null without decrypting anything; null is also returned when no proxy
        // passes every filter.
        if (uri == null) {
            return null;
        }

        return loadSettingsProxies(request, settingsDecrypter).stream()
            .filter(Proxy::isActive)
            .filter(proxy -> proxy.getHost() != null)
            .filter(proxy -> proxy.getProtocol().equalsIgnoreCase(uri.getScheme()))
            .filter(proxy -> matchesNonProxyHost(uri, proxy))
            .findFirst()
            .orElse(null);
    }

    private static boolean matchesNonProxyHost(URI uri, Proxy proxy) {
        return ProxyConfig.NonProxyHosts.parse(proxy.getNonProxyHosts()).matches(uri.getHost());
    }

    private static List<Proxy> loadSettingsProxies(MavenExecutionRequest request, SettingsDecrypter settingsDecrypter) {
        DefaultSettingsDecryptionRequest decrypt = new DefaultSettingsDecryptionRequest();
        decrypt.setProxies(request.getProxies());

        SettingsDecryptionResult decrypted = settingsDecrypter.decrypt(decrypt);
        return decrypted.getProxies();
    }

}
