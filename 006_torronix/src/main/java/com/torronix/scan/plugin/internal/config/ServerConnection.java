/*
 * Holds a resolved server URL, proxy and untrusted-server flag and checks the URL's form. It also
 * derives a help link from the URL. validationMessages parses with java.net.URI and returns two
 * explanatory lines for the first failed check. buildServerUrl rebuilds a URL from the server's
 * scheme, host and port with a new path.
 */
package com.torronix.scan.plugin.internal.config;

import com.torronix.scan.plugin.internal.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * Immutable
 */
public final class ServerConnection {

    private final String serverUrl;
    private final ProxyConfiguration proxyConfiguration;
    private final boolean allowUntrusted;

    public ServerConnection(String server, ProxyConfiguration proxyConfiguration, boolean allowUntrusted) {
        this.serverUrl = server;
        this.proxyConfiguration = proxyConfiguration;
        this.allowUntrusted = allowUntrusted;
    }

    // Returns null if the server is unset or valid, otherwise returns descriptive strings of what are the errors
    public List<String> validationMessages() {
        // A null or empty URL skips every check and gives the same null as a valid one.
        if (!Strings.isNullOrEmpty(serverUrl)) {
            URI parsedServer;
            try {
                parsedServer = new URI(serverUrl);
            } catch (URISyntaxException e) {
                return invalidUrlMessages(serverUrl);
            }

            String scheme = parsedServer.getScheme();
            String host = parsedServer.getHost();

            // URI accepts many strings that lack a scheme or host, such as a bare host name read
            // as a relative path, and these are rejected here.
            if (scheme == null || host == null) {
                return invalidUrlMessages(serverUrl);
            }

            // The scheme test ignores case, so HTTPS passes like https.
            if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                return invalidUrlMessages(serverUrl);
            }

            // A well-formed URL naming either of these two public scan hosts is still refused,
            // with a message asking to remove the value.
            if (host.equals("scans.torronix.com") || host.equals("scans-in.torronix.com")) {
                return Arrays.asList(
                    "The buildScan extension 'server' value is '" + serverUrl + "'.",
                    "Please remove this value in order to publish to Gradle Cloud Services, " +
                    "or specify a Gradle Enterprise server address."
                );
            }
        }
        return null;
    }

    private static List<String> invalidUrlMessages(String server) {
        return Arrays.asList(
            "The buildScan extension 'server' value is not a well-formed HTTP(S) URL.",
            "The value given was '" + server + "'."
        );
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return this.proxyConfiguration;
    }

    public boolean isAllowUntrusted() {
        return this.allowUntrusted;
    }

    public boolean hasServerUrl() {
        return !Strings.isNullOrEmpty(this.serverUrl);
    }

    public boolean hasNoServerUrl() {
        return !hasServerUrl();
    }

    public String getServerHelpUrl() {
        // With no URL a fixed public help page is returned; otherwise the server's own /help path.
        return hasNoServerUrl() ? "https://torronix.com/scans/help/plugin" : buildServerUrl("/help");
    }

    /**
     * Only scheme, host and port are kept, dropping user info, path, query and fragment. An absent
     * port is -1, which the URI constructor leaves out of the result.
     */
    private String buildServerUrl(String path) {
        // Callers must ensure a URL is present, as getServerHelpUrl does; the assert only runs
        // when assertions are enabled.
        assert !Strings.isNullOrEmpty(this.serverUrl);
        try {
            URI serverUri = new URI(serverUrl);
            return new URI(serverUri.getScheme(), null, serverUri.getHost(), serverUri.getPort(), path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            // A parse failure is rethrown unchecked, with both server and path in the message.
            throw new RuntimeException(String.format("Invalid URI for server '%s' and path '%s'.", this.serverUrl, path), e);
        }
    }

}
