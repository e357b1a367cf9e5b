/*
 * Collects Develocity server connection settings through synchronized setters and freezes them
 * into a single ServerConnection the first time finalize is called. finalize resolves the server
 * address (system property, then the configured address, then the default URL), appends
 * system-property proxies after the configured ones and loads mTLS configs. It then passes the
 * assembled connection through the signature interceptor. Once the Finalization record is set,
 * every setter that calls checkNotFinalized throws, so all configuration must happen before the
 * first finalize call.
 */
package com.torronix.scan.plugin.internal.server;

import com.torronix.enterprise.java.Preconditions;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.network.config.ProjectIdentifier;
import com.torronix.scan.agent.network.config.ServerAddress;
import com.torronix.scan.agent.network.config.ServerConnection;
import com.torronix.scan.agent.network.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.agent.network.config.proxy.ProxyConfig;
import com.torronix.scan.agent.network.config.proxy.SystemPropertyProxies;
import com.torronix.scan.agent.network.tls.MtlsSupport;
import com.torronix.scan.plugin.internal.Strings;
import com.torronix.scan.plugin.internal.meta.DefaultServerUrl;
import com.torronix.scan.plugin.internal.signedauth.ConnectionInterceptor;

import java.util.ArrayList;
import java.util.List;

public final class DefaultServerSettings implements ServerSettings {

    /**
     * Pairs the built connection with the point that first requested it; a non-null instance is
     * what marks the settings as frozen.
     */
    private static final class Finalization {
        private final ServerConnection spec;
        private final FinalizationPoint point;

        Finalization(ServerConnection spec, FinalizationPoint point) {
            this.spec = spec;
            this.point = point;
        }
    }

    private final UserSpecifiedHeadersResolver headersResolver;
    private final ConnectionInterceptor signatureProcessor;

    @Nullable
    private ServerAddress server;
    private boolean allowUntrustedServer;
    @Nullable
    private String accessKey;
    /**
     * System proxies are on by default; finalize appends them after any explicitly configured
     * proxies.
     */
    private boolean useSystemProxies = true;
    private List<ProxyConfig> proxies = new ArrayList<>();
    @Nullable
    private ProjectIdentifier projectIdentifier;
    private boolean edgeDiscovery;
    /**
     * Raw text of the last server string that failed to parse; only setServer(String) sets it, and
     * a later successful call does not clear it.
     */
    @Nullable
    private String invalidServer;

    @Nullable
    private Finalization finalized;

    public DefaultServerSettings(UserSpecifiedHeadersResolver userSpecifiedHeadersResolver, ConnectionInterceptor signatureAuthenticationProcessor) {
        this.headersResolver = userSpecifiedHeadersResolver;
        this.signatureProcessor = signatureAuthenticationProcessor;
    }

    @Override
    @Nullable
    public synchronized ServerAddress getServer() {
        return server;
    }

    @Override
    public void setServer(String server) {
        // Checked before parsing, so frozen settings throw IllegalStateException even for
        // malformed input and leave invalidServer untouched.
        checkNotFinalized();
        try {
            setServer(ServerAddress.parse(server));
        } catch (IllegalArgumentException e) {
            // The raw value is recorded before rethrowing, so callers still see the parse failure
            // and can later report what was given.
            invalidServer = server;
            throw e;
        }
    }

    @Nullable
    @Override
    public String getInvalidServer() {
        return invalidServer;
    }

    @Override
    public synchronized void setServer(@Nullable ServerAddress server) {
        checkNotFinalized();
        this.server = server;
    }

    @Override
    public synchronized void setAllowUntrustedServer(boolean allowUntrustedServer) {
        checkNotFinalized();
        this.allowUntrustedServer = allowUntrustedServer;
    }

    @Override
    public synchronized void setAccessKey(@Nullable String accessKey) {
        checkNotFinalized();
        this.accessKey = accessKey;
    }

    /**
     * The message names the point of the first finalize call, e.g. a setter called after build
     * cache finalization reports "finalized due to build cache usage".
     */
    private void checkNotFinalized() {
        if (finalized != null) {
            throw new IllegalStateException("Develocity server connection settings have been finalized due to " + finalized.point.displayName);
        }
    }

    public synchronized void setUseSystemProxies(boolean useSystemProxies) {
        checkNotFinalized();
        this.useSystemProxies = useSystemProxies;
    }

    @Override
    public synchronized void setProxies(List<ProxyConfig> proxies) {
        checkNotFinalized();
        // Rejecting null here lets finalize copy the list without a null check.
        Preconditions.checkNotNull((Object) proxies);
        this.proxies = proxies;
    }

    @Override
    public synchronized void setProjectIdentifier(@Nullable ProjectIdentifier projectIdentifier) {
        checkNotFinalized();
        this.projectIdentifier = projectIdentifier;
    }

    public synchronized void setEdgeDiscovery(boolean edgeDiscovery) {
        checkNotFinalized();
        this.edgeDiscovery = edgeDiscovery;
    }

    @Override
    public synchronized ServerConnection finalize(FinalizationPoint finalizationPoint) {
        // Only the first call builds a connection; later calls return the same instance whatever
        // point they pass, and the recorded point stays the first one.
        if (finalized == null) {
            ServerAddress serverAddress = resolveServer(server);
            // A fresh list keeps system proxies from being appended into the caller's list.
            List<ProxyConfig> mergedProxies = new ArrayList<>(proxies);
            if (useSystemProxies) {
                mergedProxies.addAll(SystemPropertyProxies.resolve(System::getProperty));
            }
            List mtlsConfigs = MtlsSupport.loadConfigs();
            // The trust flag is the inverse of allowUntrustedServer, and the interceptor's result,
            // not the raw connection, is what gets stored and returned.
            ServerConnection connection = signatureProcessor.intercept(
                new ServerConnection(
                    serverAddress,
                    mergedProxies,
                    !allowUntrustedServer,
                    serverAddress.getUrl(),
                    headersResolver.resolve(),
                    accessKey,
                    projectIdentifier,
                    edgeDiscovery,
                    mtlsConfigs
                )
            );
            finalized = new Finalization(connection, finalizationPoint);
        }
        return finalized.spec;
    }

    @Override
    public ServerSettings copy() {
        // The copy starts unfinalized and without invalidServer, so these setters succeed even if
        // this object is frozen; the same proxies list object is handed over rather than
        // duplicated.
        DefaultServerSettings copy = new DefaultServerSettings(headersResolver, signatureProcessor);
        copy.setServer(server);
        copy.setAccessKey(accessKey);
        copy.setAllowUntrustedServer(allowUntrustedServer);
        copy.setProxies(proxies);
        copy.setUseSystemProxies(useSystemProxies);
        copy.setProjectIdentifier(projectIdentifier);
        copy.setEdgeDiscovery(edgeDiscovery);
        return copy;
    }

    // The system property takes precedence over the configured server, which falls back to the default URL.
    private static ServerAddress resolveServer(@Nullable ServerAddress userAddress) {
        // The property is read at finalize time, so setting it any time before the first finalize
        // call still overrides the configured address.
        String property = System.getProperty("com.torronix.scan.server");
        if (!Strings.isNullOrEmpty(property)) {
            return ServerAddress.parseWithContext("Invalid system property server value", property);
        }
        if (userAddress == null) {
            return ServerAddress.parseWithContext("Invalid default server value", DefaultServerUrl.get());
        }
        return userAddress;
    }
}
