/*
 * Presents the mutable build cache configuration through the public BuildCacheApi as a small tree
 * of views: the top level, the local cache with its cleanup policy, and the remote cache with its
 * server and credentials. The views store no settings values of their own; each getter and setter
 * calls the matching nested settings object directly. Every setter goes through runBeforeStart,
 * which rejects changes once markStarted has been called, so settings can only change before the
 * session starts while getters keep working afterwards. The view classes are inner, not static, so
 * they share the outer started flag.
 */
package com.torronix.maven.buildcache.extension;

import com.torronix.maven.common.configuration.MutableConfiguration;
import com.torronix.maven.extension.api.cache.BuildCacheApi;
import com.torronix.maven.extension.api.cache.CleanupPolicy;
import com.torronix.maven.extension.api.cache.Credentials;
import com.torronix.maven.extension.api.cache.LocalBuildCache;
import com.torronix.maven.extension.api.cache.RemoteBuildCache;
import com.torronix.maven.extension.api.cache.Server;

import java.io.File;
import java.net.URI;
import java.time.Duration;

public final class BuildCacheApiImpl implements BuildCacheApi {

    /**
     * Shared configuration that every view below reaches through its nested settings objects.
     */
    private final MutableConfiguration.MutableCacheConfiguration configuration;
    private final LocalCache localCache;
    private final RemoteCache remoteCache;
    /**
     * volatile so that a markStarted call on one thread is seen by setters on another; nothing
     * ever resets it to false.
     */
    private volatile boolean started;

    public BuildCacheApiImpl(MutableConfiguration.MutableCacheConfiguration configuration) {
        this.configuration = configuration;
        // Views are built once here, so getLocal and getRemote return the same object on every
        // call.
        this.localCache = new LocalCache(configuration.getLocal());
        this.remoteCache = new RemoteCache(configuration.getRemote());
    }

    @Override
    public boolean isRequireClean() {
        // Read with no start check, so it still answers after markStarted.
        return configuration.isRequireClean();
    }

    @Override
    public void setRequireClean(boolean requireClean) {
        // Like every setter here, the change is wrapped in a runnable so runBeforeStart can refuse
        // it after the session has started.
        runBeforeStart("BuildScanApi.setRequireClean()", () -> configuration.setRequireClean(requireClean));
    }

    @Override
    public LocalBuildCache getLocal() {
        return localCache;
    }

    @Override
    public RemoteBuildCache getRemote() {
        return remoteCache;
    }

    /**
     * One-way switch: after this every setter in the tree throws, while getters keep answering.
     */
    public void markStarted() {
        started = true;
    }

    /**
     * Local cache view; its setters go through the outer runBeforeStart, which is why the class is
     * not static.
     */
    private class LocalCache implements LocalBuildCache {

        private final CleanupPolicyImpl cleanupPolicy;
        private final MutableConfiguration.MutableCacheConfiguration.MutableLocalCacheSettings configuration;

        LocalCache(MutableConfiguration.MutableCacheConfiguration.MutableLocalCacheSettings configuration) {
            this.configuration = configuration;
            // The cleanup view is built from the nested settings object fetched once at
            // construction.
            this.cleanupPolicy = new CleanupPolicyImpl(configuration.getCleanupPolicy());
        }

        @Override
        public boolean isEnabled() {
            return configuration.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            runBeforeStart("BuildCacheApi.getLocal().setEnabled()", () -> configuration.setEnabled(enabled));
        }

        @Override
        public File getDirectory() {
            // Converted from the stored Path to a new File on each call.
            return configuration.getDirectory().toFile();
        }

        @Override
        public void setDirectory(File directory) {
            // The Path conversion happens inside the runnable, so after start the call throws
            // before directory is touched.
            runBeforeStart("BuildCacheApi.getLocal().setDirectory()", () -> configuration.setDirectory(directory.toPath()));
        }

        @Override
        public CleanupPolicy getCleanupPolicy() {
            return cleanupPolicy;
        }
    }

    /**
     * Remote cache view over the remote settings, holding one server view for its whole lifetime.
     */
    private class RemoteCache implements RemoteBuildCache {
        private final MutableConfiguration.MutableCacheConfiguration.MutableRemoteCacheSettings configuration;
        private final ServerImpl serverConfig;

        RemoteCache(MutableConfiguration.MutableCacheConfiguration.MutableRemoteCacheSettings configuration) {
            this.configuration = configuration;
            this.serverConfig = new ServerImpl(configuration.getServer());
        }

        @Override
        public boolean isEnabled() {
            return configuration.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            runBeforeStart("BuildScanApi.getRemote().setEnabled()", () -> configuration.setEnabled(enabled));
        }

        @Override
        public boolean isStoreEnabled() {
            return configuration.isStoreEnabled();
        }

        @Override
        public void setStoreEnabled(boolean storeEnabled) {
            runBeforeStart("BuildCacheApi.getRemote().setStoreEnabled()", () -> configuration.setStoreEnabled(storeEnabled));
        }

        /**
         * Gives callers the concrete ServerImpl; getServer returns the same object typed as the
         * public interface.
         */
        public ServerImpl getServerConfig() {
            return serverConfig;
        }

        @Override
        public Server getServer() {
            return getServerConfig();
        }
    }

    /**
     * Server view; its credentials view is created once in the constructor from the server
     * settings' credentials object.
     */
    private class ServerImpl implements Server {

        private final CredentialsImpl credentials;
        private final MutableConfiguration.MutableCacheConfiguration.MutableRemoteCacheSettings.MutableRemoteCacheServerSettings configuration;

        ServerImpl(MutableConfiguration.MutableCacheConfiguration.MutableRemoteCacheSettings.MutableRemoteCacheServerSettings configuration) {
            this.configuration = configuration;
            this.credentials = new CredentialsImpl(configuration.getCredentials());
        }

        @Override
        public boolean isAllowUntrusted() {
            return configuration.isAllowUntrusted();
        }

        @Override
        public void setAllowUntrusted(boolean allowUntrusted) {
            runBeforeStart("BuildCacheApi.getRemote().setAllowUntrusted()", () -> configuration.setAllowUntrusted(allowUntrusted));
        }

        @Override
        public String getServerId() {
            return configuration.getServerId();
        }

        @Override
        public void setServerId(String serverId) {
            // The id is stored as given; no lookup against settings servers happens here.
            runBeforeStart("BuildCacheApi.getRemote().setServerId()", () -> configuration.setServerId(serverId));
        }

        @Override
        public URI getUrl() {
            return configuration.getUrl();
        }

        @Override
        public void setUrl(URI url) {
            runBeforeStart("BuildCacheApi.getRemote().setUrl()", () -> configuration.setUrl(url));
        }

        @Override
        public Credentials getCredentials() {
            return credentials;
        }
    }

    /**
     * Cleanup policy view over the local cache's cleanup settings; durations pass through as
     * given.
     */
    private class CleanupPolicyImpl implements CleanupPolicy {

        private final MutableConfiguration.MutableCacheConfiguration.MutableLocalCacheSettings.MutableLocalCacheCleanupSettings configuration;

        CleanupPolicyImpl(MutableConfiguration.MutableCacheConfiguration.MutableLocalCacheSettings.MutableLocalCacheCleanupSettings configuration) {
            this.configuration = configuration;
        }

        @Override
        public boolean isEnabled() {
            return configuration.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            runBeforeStart("BuildCacheApi.getLocal().getCleanupPolicy().setEnabled()", () -> configuration.setEnabled(enabled));
        }

        @Override
        public Duration getRetentionPeriod() {
            return configuration.getRetentionPeriod();
        }

        @Override
        public void setRetentionPeriod(Duration retentionPeriod) {
            runBeforeStart("BuildCacheApi.getLocal().getCleanupPolicy().setRetentionPeriod()", () -> configuration.setRetentionPeriod(retentionPeriod));
        }

        @Override
        public Duration getCleanupInterval() {
            return configuration.getCleanupInterval();
        }

        @Override
        public void setCleanupInterval(Duration cleanupInterval) {
            runBeforeStart("BuildCacheApi.getLocal().getCleanupPolicy().setCleanupInterval()", () -> configuration.setCleanupInterval(cleanupInterval));
        }
    }

    /**
     * Credentials view; username and password are read and written as plain strings on the
     * credentials settings object.
     */
    private class CredentialsImpl implements Credentials {

        private final MutableConfiguration.MutableCacheConfiguration.MutableRemoteCacheSettings.MutableRemoteCacheServerSettings.MutableRemoteCacheCredentials configuration;

        CredentialsImpl(MutableConfiguration.MutableCacheConfiguration.MutableRemoteCacheSettings.MutableRemoteCacheServerSettings.MutableRemoteCacheCredentials configuration) {
            this.configuration = configuration;
        }

        @Override
        public String getUsername() {
            return configuration.getUsername();
        }

        @Override
        public void setUsername(String username) {
            runBeforeStart("BuildCacheApi.getRemote().getCredentials().setUsername()", () -> configuration.setUsername(username));
        }

        @Override
        public String getPassword() {
            return configuration.getPassword();
        }

        @Override
        public void setPassword(String password) {
            runBeforeStart("BuildCacheApi.getRemote().getCredentials().setPassword()", () -> configuration.setPassword(password));
        }
    }

    /**
     * Checks the flag first and only then runs the change, so a late call leaves the configuration
     * untouched. Example: local setEnabled after start throws a RuntimeException whose message
     * names 'BuildCacheApi.getLocal().setEnabled()' and says it was called after the Maven Session
     * has started.
     */
    private void runBeforeStart(String methodDescription, Runnable runnable) {
        if (started) {
            throw new RuntimeException("'" + methodDescription + "' called after the Maven Session has started.");
        }
        runnable.run();
    }

}
