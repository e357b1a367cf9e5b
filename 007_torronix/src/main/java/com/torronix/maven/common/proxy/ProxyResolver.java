/*
 * Picks the Maven settings proxy for a URI. The configured proxies are first run through the
 * settings decrypter. The first one in list order that is active, has a host, uses the URI's
 * scheme (ignoring case) and passes the non-proxy-hosts test is returned. The result is null when
 * none qualifies or the address is null.
 */
package com.torronix.maven.common.proxy;

import java.net.URI;
import java.util.List;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;

public final class ProxyResolver {

    public static Proxy selectProxy(MavenExecutionRequest request, SettingsDecrypter settingsDecrypter, URI address) {
        if (address == null) {
            return null;
        }
        return loadProxies(request, settingsDecrypter).stream()
            .filter(Proxy::isActive)
            .filter(proxy -> proxy.getHost() != null)
            .filter(proxy -> proxy.getProtocol().equalsIgnoreCase(address.getScheme()))
            .filter(proxy -> matchesNonProxy(address, proxy))
            .findFirst()
            .orElse(null);
    }

    /**
     * A proxy is kept only when NonProxyHosts.matches, applied to that proxy's parsed
     * nonProxyHosts value, returns true for the URI host.
     */
    private static boolean matchesNonProxy(URI address, Proxy proxy) {
        final NonProxyHosts hosts = NonProxyHosts.parse(proxy.getNonProxyHosts());
        return hosts.matches(address.getHost());
    }

    private static List<Proxy> loadProxies(MavenExecutionRequest request, SettingsDecrypter settingsDecrypter) {
        final DefaultSettingsDecryptionRequest decrypt = new DefaultSettingsDecryptionRequest();
        decrypt.setProxies(request.getProxies());
        final SettingsDecryptionResult decrypted = settingsDecrypter.decrypt(decrypt);
        return decrypted.getProxies();
    }

}
