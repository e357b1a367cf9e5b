/*
 * Adapts the agent's build cache configuration objects to the extension-facing BuildCacheApi
 * interfaces by wrapping each one in a thin delegate. The top wrapper builds its local and remote
 * wrappers once, at construction. Those wrappers in turn build the cleanup policy, server and
 * credentials wrappers from the objects their delegates return, which gives a fixed tree that
 * mirrors the agent objects. No wrapper keeps its own copy of any setting, so each getter or
 * setter reads or writes the agent object directly. Provider registrations are converted by
 * adapter classes before they are handed on.
 */
package com.torronix.maven.cache.extension.api;

import com.torronix.develocity.agent.maven.cache.extension.internal.api.DefaultBuildCacheApi;
import com.torronix.maven.cache.extension.api.mojo.MojoMetadataProviderAdapter;
import com.torronix.maven.cache.extension.api.normalization.NormalizationProviderAdapter;
import com.torronix.maven.extension.api.cache.BuildCacheApi;
import com.torronix.maven.extension.api.cache.CleanupPolicy;
import com.torronix.maven.extension.api.cache.Credentials;
import com.torronix.maven.extension.api.cache.LocalBuildCache;
import com.torronix.maven.extension.api.cache.MojoMetadataProvider;
import com.torronix.maven.extension.api.cache.NormalizationProvider;
import com.torronix.maven.extension.api.cache.RemoteBuildCache;
import com.torronix.maven.extension.api.cache.Server;

import java.io.File;
import java.net.URI;
import java.time.Duration;

/**
 * Forwards the require-clean flag and provider registrations to the agent API and hands out the
 * two section wrappers built at construction.
 */
public final class DelegatingBuildCacheApi implements BuildCacheApi {

    private final DefaultBuildCacheApi delegate;
    private final LocalCacheDelegate localCache;
    private final RemoteCacheDelegate remoteCache;

    /**
     * The agent's getLocal and getRemote are called only here. getLocal and getRemote of this
     * class therefore return the same wrapper instances on every call, and those wrappers stay
     * bound to the section objects fetched at this point.
     */
    public DelegatingBuildCacheApi(DefaultBuildCacheApi delegate) {
        this.delegate = delegate;
        this.localCache = new LocalCacheDelegate(delegate.getLocal());
        this.remoteCache = new RemoteCacheDelegate(delegate.getRemote());
    }

    @Override
    public boolean isRequireClean() {
        return delegate.isRequireClean();
    }

    @Override
    public void setRequireClean(boolean requireClean) {
        delegate.setRequireClean(requireClean);
    }

    @Override
    public LocalBuildCache getLocal() {
        // Returns the prebuilt wrapper rather than a new one, so callers can hold on to it and see
        // the same instance later.
        return localCache;
    }

    @Override
    public RemoteBuildCache getRemote() {
        return remoteCache;
    }

    @Override
    public void registerMojoMetadataProvider(MojoMetadataProvider metadataProvider) {
        // The extension-side provider is passed through the adapter before registration, because
        // the agent accepts only its own provider type.
        delegate.registerMojoMetadataProvider(MojoMetadataProviderAdapter.adapt(metadataProvider));
    }

    @Override
    public void registerNormalizationProvider(NormalizationProvider normalizationProvider) {
        // Same conversion as for mojo metadata providers, through the normalization adapter.
        delegate.registerNormalizationProvider(NormalizationProviderAdapter.adapt(normalizationProvider));
    }

    /**
     * Local cache view; the enabled flag, the store flag and the directory all live in the agent's
     * local cache object.
     */
    private static class LocalCacheDelegate implements LocalBuildCache {

        private final com.torronix.develocity.agent.maven.api.cache.LocalBuildCache delegate;
        private final CleanupPolicyDelegate cleanupPolicy;

        LocalCacheDelegate(com.torronix.develocity.agent.maven.api.cache.LocalBuildCache delegate) {
            this.delegate = delegate;
            // Built once from the policy object the agent returns now, so getCleanupPolicy keeps
            // returning this wrapper.
            this.cleanupPolicy = new CleanupPolicyDelegate(delegate.getCleanupPolicy());
        }

        @Override
        public boolean isEnabled() {
            return delegate.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            delegate.setEnabled(enabled);
        }

        @Override
        public boolean isStoreEnabled() {
            return delegate.isStoreEnabled();
        }

        @Override
        public void setStoreEnabled(boolean storeEnabled) {
            delegate.setStoreEnabled(storeEnabled);
        }

        @Override
        public File getDirectory() {
            return delegate.getDirectory();
        }

        @Override
        public void setDirectory(File directory) {
            // The directory is passed through with no check here. Null handling and path rules are
            // whatever the agent object applies.
            delegate.setDirectory(directory);
        }

        @Override
        public CleanupPolicy getCleanupPolicy() {
            return cleanupPolicy;
        }
    }

    /**
     * Remote cache view mirroring the local one, with a server wrapper in place of a directory and
     * cleanup policy.
     */
    private static class RemoteCacheDelegate implements RemoteBuildCache {

        private final com.torronix.develocity.agent.maven.api.cache.RemoteBuildCache delegate;
        private final ServerDelegate server;

        RemoteCacheDelegate(com.torronix.develocity.agent.maven.api.cache.RemoteBuildCache delegate) {
            this.delegate = delegate;
            // The server wrapper, and through it the credentials wrapper, is created once here.
            this.server = new ServerDelegate(delegate.getServer());
        }

        @Override
        public boolean isEnabled() {
            return delegate.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            delegate.setEnabled(enabled);
        }

        @Override
        public boolean isStoreEnabled() {
            return delegate.isStoreEnabled();
        }

        @Override
        public void setStoreEnabled(boolean storeEnabled) {
            delegate.setStoreEnabled(storeEnabled);
        }

        /**
         * Returns the concrete wrapper type; it is the same instance that getServer hands out
         * under the interface type.
         */
        public ServerDelegate getServerWrapper() {
            return server;
        }

        @Override
        public Server getServer() {
            return getServerWrapper();
        }
    }

    /**
     * Server view: trust, protocol and expect-continue flags, server id and URL are all forwarded
     * to the agent's server object.
     */
    private static class ServerDelegate implements Server {

        private final com.torronix.develocity.agent.maven.api.cache.Server delegate;
        private final CredentialsDelegate credentials;

        ServerDelegate(com.torronix.develocity.agent.maven.api.cache.Server delegate) {
            this.delegate = delegate;
            // Wraps the credentials object the agent returns at construction time; later
            // getCredentials calls return this wrapper.
            this.credentials = new CredentialsDelegate(delegate.getCredentials());
        }

        @Override
        public boolean isAllowUntrusted() {
            return delegate.isAllowUntrusted();
        }

        @Override
        public void setAllowUntrusted(boolean allowUntrusted) {
            delegate.setAllowUntrusted(allowUntrusted);
        }

        @Override
        public boolean isAllowInsecureProtocol() {
            return delegate.isAllowInsecureProtocol();
        }

        @Override
        public void setAllowInsecureProtocol(boolean allowInsecureProtocol) {
            delegate.setAllowInsecureProtocol(allowInsecureProtocol);
        }

        @Override
        public boolean isUseExpectContinue() {
            return delegate.isUseExpectContinue();
        }

        @Override
        public void setUseExpectContinue(boolean useExpectContinue) {
            delegate.setUseExpectContinue(useExpectContinue);
        }

        @Override
        public String getServerId() {
            return delegate.getServerId();
        }

        @Override
        public void setServerId(String serverId) {
            delegate.setServerId(serverId);
        }

        @Override
        public URI getUrl() {
            return delegate.getUrl();
        }

        @Override
        public void setUrl(URI url) {
            delegate.setUrl(url);
        }

        @Override
        public Credentials getCredentials() {
            return credentials;
        }
    }

    /**
     * Cleanup settings; the retention period and cleanup interval Durations are passed through
     * unchanged, with no range check in this class.
     */
    private static class CleanupPolicyDelegate implements CleanupPolicy {

        private final com.torronix.develocity.agent.maven.api.cache.CleanupPolicy delegate;

        CleanupPolicyDelegate(com.torronix.develocity.agent.maven.api.cache.CleanupPolicy delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean isEnabled() {
            return delegate.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            delegate.setEnabled(enabled);
        }

        @Override
        public Duration getRetentionPeriod() {
            return delegate.getRetentionPeriod();
        }

        @Override
        public void setRetentionPeriod(Duration retentionPeriod) {
            delegate.setRetentionPeriod(retentionPeriod);
        }

        @Override
        public Duration getCleanupInterval() {
            return delegate.getCleanupInterval();
        }

        @Override
        public void setCleanupInterval(Duration cleanupInterval) {
            delegate.setCleanupInterval(cleanupInterval);
        }
    }

    /**
     * Username and password are read from and written to the agent object on each call and are
     * never held by this wrapper.
     */
    private static class CredentialsDelegate implements Credentials {

        private final com.torronix.develocity.agent.maven.api.cache.Credentials delegate;

        CredentialsDelegate(com.torronix.develocity.agent.maven.api.cache.Credentials delegate) {
            this.delegate = delegate;
        }

        @Override
        public String getUsername() {
            return delegate.getUsername();
        }

        @Override
        public void setUsername(String username) {
            delegate.setUsername(username);
        }

        @Override
        public String getPassword() {
            return delegate.getPassword();
        }

        @Override
        public void setPassword(String password) {
            delegate.setPassword(password);
        }
    }
}
