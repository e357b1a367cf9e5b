/*
 * Resolves the server address in this order: the com.torronix.scan.server system property, then
 * the user's value, then the default. It exposes that address with the proxy and trust settings. A
 * bad system property or default throws during construction. A bad user value is kept as a failed
 * parse instead; getWarnings turns it into messages, and getServer throws only when it is called.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.enterprise.agent.common.InvalidStateAccessException;
import com.torronix.scan.client.ServerAddress;
import com.torronix.scan.client.ServerAddress.ParseResult;
import com.torronix.scan.client.transport.ProxyConnector;
import com.torronix.scan.plugin.internal.IoUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ServerConfig {

    /**
     * Host names for which an explicitly given server value produces a warning in getWarnings.
     */
    private static final Set<String> trustedHosts = new HashSet<>(Arrays.asList("scans.torronix.com", "scans-in.torronix.com"));

    private final String userServer;
    private final ParseResult parsedServer;
    private final ProxyConfiguration proxyConfiguration;
    private final boolean allowUntrusted;

    ServerConfig(String server, String defaultServer, ProxyConfiguration proxy, boolean allowUntrusted) {
        this.userServer = server;
        this.parsedServer = resolveServer(server, defaultServer);
        this.proxyConfiguration = proxy;
        this.allowUntrusted = allowUntrusted;
    }

    private static ParseResult resolveServer(String server, String defaultServer) {
        // The system property overrides every other source, including a user value, and it must
        // parse.
        String sysProp = System.getProperty("com.torronix.scan.server");
        if (!IoUtils.isNullOrEmpty(sysProp)) {
            ParseResult parseResult = ServerAddress.parse(sysProp);
            if (parseResult.isFailure()) {
                throw new IllegalStateException("Invalid system property server value: " + parseResult);
            }
            return parseResult;
        }

        // A failed parse of the user value is returned, not thrown, so construction succeeds and
        // the problem shows up through getWarnings.
        if (!IoUtils.isNullOrEmpty(server)) {
            return ServerAddress.parse(server);
        }

        // Reached only when the property and the user value are both null or empty.
        ParseResult parseResult = ServerAddress.parse(defaultServer);
        if (parseResult.isFailure()) {
            throw new IllegalStateException("Invalid default server value: " + parseResult);
        }
        return parseResult;
    }

    public List<String> getWarnings() {
        if (parsedServer.isFailure()) {
            // A malformed value or a bad protocol is checked before a path component, so these get
            // the malformed-URL messages.
            if (parsedServer.malformed || parsedServer.badProtocol != null) {
                return malformedUrlMessages(userServer);
            }
            if (parsedServer.path != null) {
                return pathComponentMessages(userServer);
            }
        } else if (hasUserValue() && trustedHosts.contains(parsedServer.getAddress().host)) {
            // hasUserValue looks only at the user string. If the system property chose the
            // address, that address's host is what gets checked here.
            return Arrays.asList(
                "The buildScan extension 'server' value is '" + userServer + "'.",
                "Please remove this value in order to publish to scans.torronix.com, or specify a Gradle Enterprise server address.");
        }
        // Also reached for a failed parse that is not malformed, has no bad protocol and has no
        // path; such a parse gives no warnings.
        return Collections.emptyList();
    }

    private static List<String> malformedUrlMessages(String server) {
        return Arrays.asList(
            "The buildScan extension 'server' value is not a well-formed HTTP(S) URL.",
            "The value given was '" + server + "'.");
    }

    private static List<String> pathComponentMessages(String server) {
        return Arrays.asList(
            "The buildScan extension 'server' value should not contain a path component.",
            "The value given was '" + server + "'.");
    }

    /**
     * Throws when the parse failed, so callers must rely on this only once the value is known to
     * have parsed.
     */
    public ServerAddress getServer() {
        if (parsedServer.isFailure()) {
            throw new InvalidStateAccessException();
        }
        return parsedServer.getAddress();
    }

    public ProxyConnector getProxy() {
        // Without a proxy configuration, the connector's DEFAULT is returned.
        return proxyConfiguration == null ? ProxyConnector.DEFAULT : proxyConfiguration.toProxyInfo();
    }

    public boolean isTrusted() {
        // Trust is simply the inverse of the allowUntrusted setting.
        return !allowUntrusted;
    }

    public boolean hasUserValue() {
        return !IoUtils.isNullOrEmpty(userServer);
    }

    public boolean isDefaultServer() {
        // Counts as default whenever there is no user value, even if the system property chose the
        // address.
        return !hasUserValue();
    }

    public String getHelpUrl() {
        // For a non-default server, the help link is built from the parsed address, so this throws
        // if that value failed to parse.
        return isDefaultServer() ? "https://torronix.com/help/plugin" : getServer().buildUrl("help").toString();
    }

}
