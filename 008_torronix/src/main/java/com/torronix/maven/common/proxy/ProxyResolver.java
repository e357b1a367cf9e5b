/*
 * Chooses the Maven settings proxy to use for a URI. On each call the request's proxies are
 * decrypted. The first one that is active, has a host, has a protocol equal to the URI scheme
 * ignoring case, and passes the non-proxy-hosts matcher is returned. A null result means no proxy
 * applies.
 */
package com.torronix.maven.common.proxy;

import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.network.proxy.hosts.NonProxyHostMatcher;

import java.net.URI;
import java.util.List;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;

public final class ProxyResolver {
    @Nullable
    public static Proxy findProxy(MavenExecutionRequest mavenExecutionRequest, SettingsDecrypter settingsDecrypter, @Nullable URI uri) {
        // A null URI gives no proxy and skips decryption altogether.
        if (uri == null) {
            return null;
        }
        return decryptProxies(mavenExecutionRequest, settingsDecrypter)
            .stream()
            .filter(Proxy::isActive)
            .filter(proxy -> proxy.getHost() != null)
            .filter(proxy -> proxy.getProtocol().equalsIgnoreCase(uri.getScheme()))
            .filter(proxy -> matchesNonProxyHosts(uri, proxy))
            .findFirst()
             .orElse(null);
    }

    private static boolean matchesNonProxyHosts(URI uri, Proxy proxy) {
        // A fresh matcher is built from each candidate's non-proxy-hosts string and tested against
        // the URI's host.
        return NonProxyHostMatcher.Factory.create(proxy.getNonProxyHosts())
                                    .matches(uri.getHost());
    }

    private static List<Proxy> decryptProxies(MavenExecutionRequest mavenExecutionRequest, SettingsDecrypter settingsDecrypter) {
        DefaultSettingsDecryptionRequest decryptionRequest = new DefaultSettingsDecryptionRequest();
        decryptionRequest.setProxies(mavenExecutionRequest.getProxies());
        SettingsDecryptionResult decrypted = settingsDecrypter.decrypt(decryptionRequest);
        // Returns the decrypter's list, not the request's, so proxies come back with their
        // credentials decrypted.
        return decrypted.getProxies();
    }
}
