/*
 * Bundles what is needed to reach one server: its address, flags, an optional access key and
 * project identifier, and a ProxySettings built from the raw proxy and mTLS context lists. The
 * outer constructor hands those lists to ProxySettings, which sorts the proxies by kind and picks
 * the mTLS contexts once, so later readers use the prepared fields. Both classes define value
 * equality so that connections can be compared or used as map keys.
 */
package com.torronix.scan.agent.network.config;

import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.network.config.proxy.ProxyConfig;
import com.torronix.scan.agent.network.config.tls.MtlsContext;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ServerConnection {

    public final ServerAddress address;
    public final ServerConnection.ProxySettings proxySettings;
    public final boolean publicServer;
    @Nullable
    public final String accessKey;
    @Nullable
    public final ProjectIdentifier projectIdentifier;
    public final boolean edgeDiscovery;

    public ServerConnection(ServerAddress address,
                            List<ProxyConfig> proxies,
                            boolean httpsRequiresTrust,
                            boolean publicServer,
                            RequestHeaders userSpecifiedHeaders,
                            @Nullable String accessKey,
                            @Nullable ProjectIdentifier projectIdentifier,
                            boolean edgeDiscovery,
                            List<MtlsContext> contexts) {
        this.address = address;
        // proxies and contexts must be non-null, because ProxySettings streams over both of them.
        this.proxySettings = new ProxySettings(proxies, httpsRequiresTrust, userSpecifiedHeaders, contexts);
        this.publicServer = publicServer;
        this.accessKey = accessKey;
        this.projectIdentifier = projectIdentifier;
        this.edgeDiscovery = edgeDiscovery;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerConnection that = (ServerConnection) o;
        // The whole ProxySettings takes part here. Two connections that differ only in their mTLS
        // contexts still compare equal, because ProxySettings.equals does not look at the
        // contexts.
        return publicServer == that.publicServer &&
                Objects.equals(address, that.address) &&
                Objects.equals(proxySettings, that.proxySettings) &&
                Objects.equals(accessKey, that.accessKey) &&
                Objects.equals(projectIdentifier, that.projectIdentifier) &&
                edgeDiscovery == that.edgeDiscovery;
    }

    @Override
    public int hashCode() {
        // edgeDiscovery is left out of the hash. Equal objects still hash alike, since equals
        // checks every field hashed here. Connections that differ only in that flag simply share a
        // hash.
        return Objects.hash(address, proxySettings, publicServer, accessKey, projectIdentifier);
    }

    public static class ProxySettings {
        public final List<ProxyConfig> httpProxies;
        public final List<ProxyConfig> nonHttpProxies;
        public final boolean httpsRequiresTrust;
        public final RequestHeaders userSpecifiedHeaders;
        public final Optional<MtlsContext> primaryContext;
        public final Optional<MtlsContext> fallbackContext;

        public ProxySettings(List<ProxyConfig> proxies, boolean httpsRequiresTrust, RequestHeaders userSpecifiedHeaders, List<MtlsContext> contexts) {
            // Each list is filtered separately and keeps the input order. A proxy matching both
            // predicates lands in both lists, and a proxy matching neither is dropped.
            this.httpProxies = proxies.stream().filter(ProxyConfig::isHttp).collect(Collectors.toList());
            this.nonHttpProxies = proxies.stream().filter(ProxyConfig::isNonHttp).collect(Collectors.toList());
            this.httpsRequiresTrust = httpsRequiresTrust;
            this.userSpecifiedHeaders = userSpecifiedHeaders;
            // Only the first primary context and the first fallback context count. Later matches
            // are ignored, and the Optional is empty when nothing matches.
            this.primaryContext = contexts.stream().filter(MtlsContext::isPrimary).findFirst();
            this.fallbackContext = contexts.stream().filter(MtlsContext::isFallback).findFirst();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProxySettings that = (ProxySettings) o;
            // primaryContext and fallbackContext are not compared, and hashCode below leaves them
            // out as well.
            return httpsRequiresTrust == that.httpsRequiresTrust &&
                    Objects.equals(httpProxies, that.httpProxies) &&
                    Objects.equals(nonHttpProxies, that.nonHttpProxies) &&
                    Objects.equals(userSpecifiedHeaders, that.userSpecifiedHeaders);
        }

        @Override
        public int hashCode() {
            return Objects.hash(httpProxies, nonHttpProxies, httpsRequiresTrust, userSpecifiedHeaders);
        }

    }

}
