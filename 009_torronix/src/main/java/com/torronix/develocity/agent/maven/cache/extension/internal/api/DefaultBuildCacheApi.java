/*
 * Exposes the build cache settings held in DevelocityConfig as a mutable API that can be changed
 * only until lock() is called. The outer class and its five inner wrappers (local cache, remote
 * cache, server, cleanup policy, credentials) read values straight from their config objects, so
 * getters always show current values. Every setter writes through ifNotLocked, which throws once
 * the lock is set. The wrapper tree is built in the constructor, and provider registration only
 * appends to two lists that are exposed to later readers, with no lock check.
 */
package com.torronix.develocity.agent.maven.cache.extension.internal.api;

import com.torronix.develocity.agent.maven.api.cache.BuildCacheApi;
import com.torronix.develocity.agent.maven.api.cache.CleanupPolicy;
import com.torronix.develocity.agent.maven.api.cache.Credentials;
import com.torronix.develocity.agent.maven.api.cache.LocalBuildCache;
import com.torronix.develocity.agent.maven.api.cache.MojoMetadataProvider;
import com.torronix.develocity.agent.maven.api.cache.NormalizationProvider;
import com.torronix.develocity.agent.maven.api.cache.RemoteBuildCache;
import com.torronix.develocity.agent.maven.api.cache.Server;
import com.torronix.maven.common.configuration.DevelocityConfig;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DefaultBuildCacheApi implements BuildCacheApi {

    private final DevelocityConfig.BuildCacheConfig configuration;
    private final DefaultLocalBuildCache localBuildCache;
    private final DefaultRemoteBuildCache remoteBuildCache;
    private final List<MojoMetadataProvider> mojoMetadataProviders = new ArrayList<MojoMetadataProvider>();
    private final List<NormalizationProvider> normalizationProviders = new ArrayList<NormalizationProvider>();
    /**
     * The field is volatile, so a lock() on one thread is seen by setters running on another; once
     * true, nothing sets it back to false.
     */
    private volatile boolean locked;

    /**
     * The wrappers are built once from the sub-configurations returned here. getLocal() and
     * getRemote() always return these same instances, which stay tied to these sub-objects.
     */
    public DefaultBuildCacheApi(DevelocityConfig.BuildCacheConfig configuration) {
        this.configuration = configuration;
        this.localBuildCache = new DefaultLocalBuildCache(this.configuration.getLocal());
        this.remoteBuildCache = new DefaultRemoteBuildCache(this.configuration.getRemote());
    }

    @Override
    public boolean isRequireClean() {
        return configuration.isRequireClean();
    }

    @Override
    public void setRequireClean(boolean requireClean) {
        ifNotLocked("BuildScanApi.setRequireClean()", () -> configuration.setRequireClean(requireClean));
    }

    @Override
    public LocalBuildCache getLocal() {
        return localBuildCache;
    }

    @Override
    public RemoteBuildCache getRemote() {
        return remoteBuildCache;
    }

    /**
     * One-way switch: after it, every setter in this class and its wrappers throws, while getters
     * and provider registration keep working.
     */
    public void lock() {
        locked = true;
    }

    @Override
    public void registerMojoMetadataProvider(MojoMetadataProvider metadataProvider) {
        // A null provider is rejected with NullPointerException before the list changes.
        // Duplicates are kept, and registration order is preserved for readers of the list.
        this.mojoMetadataProviders.add(Objects.requireNonNull(metadataProvider));
    }

    @Override
    public void registerNormalizationProvider(NormalizationProvider normalizationProvider) {
        this.normalizationProviders.add(Objects.requireNonNull(normalizationProvider));
    }

    /**
     * Returns the backing list itself, not a copy, so callers see later registrations, and any
     * change they make alters this object's state.
     */
    public List<MojoMetadataProvider> getMojoMetadataProviders() {
        return mojoMetadataProviders;
    }

    public List<NormalizationProvider> getNormalizationProviders() {
        return normalizationProviders;
    }

    /**
     * Inner, non-static classes, so their setters reach the outer ifNotLocked and share its single
     * lock flag.
     */
    private class DefaultLocalBuildCache implements LocalBuildCache {

        private final DefaultCleanupPolicy cleanupPolicy;
        private final DevelocityConfig.BuildCacheConfig.LocalBuildCacheConfig configuration;

        DefaultLocalBuildCache(DevelocityConfig.BuildCacheConfig.LocalBuildCacheConfig configuration) {
            this.configuration = configuration;
            // The cleanup-policy wrapper is fixed to the policy sub-object present when this
            // wrapper is constructed.
            this.cleanupPolicy = new DefaultCleanupPolicy(this.configuration.getCleanupPolicy());
        }

        @Override
        public boolean isEnabled() {
            return configuration.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            ifNotLocked("BuildCacheApi.getLocal().setEnabled()", () -> configuration.setEnabled(enabled));
        }

        @Override
        public boolean isStoreEnabled() {
            return configuration.isStoreEnabled();
        }

        @Override
        public void setStoreEnabled(boolean storeEnabled) {
            ifNotLocked("BuildCacheApi.getLocal().setStoreEnabled()", () -> configuration.setStoreEnabled(storeEnabled));
        }

        @Override
        public File getDirectory() {
            return configuration.getDirectory().toFile();
        }

        @Override
        public void setDirectory(File directory) {
            // directory.toPath() runs only inside the runnable, so when locked the lock exception
            // comes first. When unlocked, a null directory raises NullPointerException and leaves
            // the config unchanged.
            ifNotLocked("BuildCacheApi.getLocal().setDirectory()", () -> configuration.setDirectory(directory.toPath()));
        }

        @Override
        public CleanupPolicy getCleanupPolicy() {
            return cleanupPolicy;
        }
    }

    private class DefaultRemoteBuildCache implements RemoteBuildCache {

        private final DevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig configuration;
        private final DefaultServer server;

        DefaultRemoteBuildCache(DevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig configuration) {
            this.configuration = configuration;
            this.server = new DefaultServer(this.configuration.getServer());
        }

        @Override
        public boolean isEnabled() {
            return configuration.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            ifNotLocked("BuildScanApi.getRemote().setEnabled()", () -> configuration.setEnabled(enabled));
        }

        @Override
        public boolean isStoreEnabled() {
            return configuration.isStoreEnabled();
        }

        @Override
        public void setStoreEnabled(boolean storeEnabled) {
            ifNotLocked("BuildCacheApi.getRemote().setStoreEnabled()", () -> configuration.setStoreEnabled(storeEnabled));
        }

        @Override
        public DefaultServer getServer() {
            return server;
        }
    }

    /**
     * Wraps the server sub-config; its setters change the URL, the id and the untrusted,
     * insecure-protocol and expect-continue flags of that shared object.
     */
    private class DefaultServer implements Server {

        private final DefaultCredentials credentials;
        private final DevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig.RemoteCacheServerConfig configuration;

        DefaultServer(DevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig.RemoteCacheServerConfig configuration) {
            this.configuration = configuration;
            this.credentials = new DefaultCredentials(this.configuration.getCredentials());
        }

        @Override
        public boolean isAllowUntrusted() {
            return configuration.isAllowUntrusted();
        }

        @Override
        public void setAllowUntrusted(boolean allowUntrusted) {
            ifNotLocked("BuildCacheApi.getRemote().getServer().setAllowUntrusted()", () -> configuration.setAllowUntrusted(allowUntrusted));
        }

        @Override
        public boolean isAllowInsecureProtocol() {
            return configuration.isAllowInsecureProtocol();
        }

        @Override
        public void setAllowInsecureProtocol(boolean allowInsecureProtocol) {
            ifNotLocked("BuildCacheApi.getRemote().getServer().setAllowInsecureProtocol()", () -> configuration.setAllowInsecureProtocol(allowInsecureProtocol));
        }

        @Override
        public boolean isUseExpectContinue() {
            return configuration.isUseExpectContinue();
        }

        @Override
        public void setUseExpectContinue(boolean useExpectContinue) {
            ifNotLocked("BuildCacheApi.getRemote().getServer().setUseExpectContinue()", () -> configuration.setUseExpectContinue(useExpectContinue));
        }

        @Override
        public String getServerId() {
            return configuration.getId();
        }

        @Override
        public void setServerId(String serverId) {
            ifNotLocked("BuildCacheApi.getRemote().getServer().setServerId()", () -> configuration.setId(serverId));
        }

        @Override
        public URI getUrl() {
            return configuration.getUrl();
        }

        @Override
        public void setUrl(URI url) {
            // The URI is stored as given; nothing here validates it or rejects null.
            ifNotLocked("BuildCacheApi.getRemote().getServer().setUrl()", () -> configuration.setUrl(url));
        }

        @Override
        public Credentials getCredentials() {
            return credentials;
        }
    }

    /**
     * Retention period and cleanup interval are stored as the given Duration objects, with no
     * range or null check here.
     */
    private class DefaultCleanupPolicy implements CleanupPolicy {

        private final DevelocityConfig.BuildCacheConfig.LocalBuildCacheConfig.CleanupPolicyConfig configuration;

        DefaultCleanupPolicy(DevelocityConfig.BuildCacheConfig.LocalBuildCacheConfig.CleanupPolicyConfig configuration) {
            this.configuration = configuration;
        }

        @Override
        public boolean isEnabled() {
            return configuration.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            ifNotLocked("BuildCacheApi.getLocal().getCleanupPolicy().setEnabled()", () -> configuration.setEnabled(enabled));
        }

        @Override
        public Duration getRetentionPeriod() {
            return configuration.getRetentionPeriod();
        }

        @Override
        public void setRetentionPeriod(Duration retentionPeriod) {
            ifNotLocked("BuildCacheApi.getLocal().getCleanupPolicy().setRetentionPeriod()", () -> configuration.setRetentionPeriod(retentionPeriod));
        }

        @Override
        public Duration getCleanupInterval() {
            return configuration.getCleanupInterval();
        }

        @Override
        public void setCleanupInterval(Duration cleanupInterval) {
            ifNotLocked("BuildCacheApi.getLocal().getCleanupPolicy().setCleanupInterval()", () -> configuration.setCleanupInterval(cleanupInterval));
        }
    }

    /**
     * Username and password are read from and written to the credentials config as plain strings;
     * the lock check applies as for every other setter.
     */
    private class DefaultCredentials implements Credentials {

        private final DevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig.RemoteCacheServerConfig.CacheCredentialsConfig configuration;

        DefaultCredentials(DevelocityConfig.BuildCacheConfig.RemoteBuildCacheConfig.RemoteCacheServerConfig.CacheCredentialsConfig configuration) {
            this.configuration = configuration;
        }

        @Override
        public String getUsername() {
            return configuration.getUsername();
        }

        @Override
        public void setUsername(String username) {
            ifNotLocked("BuildCacheApi.getRemote().getServer().getCredentials().setUsername()", () -> configuration.setUsername(username));
        }

        @Override
        public String getPassword() {
            return configuration.getPassword();
        }

        @Override
        public void setPassword(String password) {
            ifNotLocked("BuildCacheApi.getRemote().getServer().getCredentials().setPassword()", () -> configuration.setPassword(password));
        }
    }

    /**
     * The description is used only in the error text. Example: after lock(),
     * getLocal().setEnabled(false) throws a RuntimeException with the message
     * "'BuildCacheApi.getLocal().setEnabled()' called after the Maven Session has started." and
     * the config keeps its old value.
     */
    private void ifNotLocked(String methodDescription, Runnable runnable) {
        if (locked) {
            throw new RuntimeException("'" + methodDescription + "' called after the Maven Session has started.");
        } else {
            runnable.run();
        }
    }

}
