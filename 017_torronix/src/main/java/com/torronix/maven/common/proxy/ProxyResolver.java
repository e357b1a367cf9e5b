/*
 * Chooses the Maven settings proxy for a URL by decrypting the request's proxies. It returns the
 * first one that is active, has a host, declares the URL's scheme as its protocol (ignoring case)
 * and does not exempt the URL's host through its non-proxy host list. It returns null if none
 * qualifies or the URL is null.
 */
package com.torronix.maven.common.proxy;

import com.torronix.scan.common.net.proxy.NonProxyHosts;

import java.net.URI;
import java.util.List;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;

public final class ProxyResolver {

    public static Proxy getProxy(
        MavenExecutionRequest request, SettingsDecrypter settingsDecrypter, URI url) {

        if (url == null) {
            return null;
        }
        return decryptProxies(request, settingsDecrypter).stream()
            .filter(Proxy::isActive)
            .filter(proxy -> proxy.getHost() != null)
            .filter(proxy -> proxy.getProtocol().equalsIgnoreCase(url.getScheme()))
            .filter(proxy -> isProxied(url, proxy))
            .findFirst()
            .orElse(null);
    }

    private static boolean isProxied(URI url, Proxy proxy) {
        return NonProxyHosts.Matcher.parse(proxy.getNonProxyHosts()).isProxied(url.getHost());
    }

    private static List<Proxy> decryptProxies(
        MavenExecutionRequest request, SettingsDecrypter settingsDecrypter) {

        DefaultSettingsDecryptionRequest decrypt = new DefaultSettingsDecryptionRequest();
        decrypt.setProxies(request.getProxies());
        SettingsDecryptionResult decrypted = settingsDecrypter.decrypt(decrypt);
        return decrypted.getProxies();
    }

}
