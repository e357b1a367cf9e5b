/*
 * Holds the local and remote build cache settings, which callers may change through the
 * LocalBuildCache, RemoteBuildCache, Server, Credentials and CleanupPolicy views until
 * markSessionStarted is called; after that every setter throws. configure copies values from a
 * GradleEnterpriseConfiguration, but only into fields that are still null, so a value set through
 * the API wins whichever call comes first. setServerUrl and setAllowUntrusted2 record server-wide
 * overrides, which getConfiguration writes back into the stored configuration. They also seed the
 * remote cache server unless its own setter was already used. All nested settings share the outer
 * state and the two guard helpers.
 */
package com.torronix.maven.a.a.a;

import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.LocalBuildCacheCleanupConfiguration;
import com.torronix.maven.common.configuration.model.LocalBuildCacheConfiguration;
import com.torronix.maven.extension.api.cache.BuildCacheApi;
import com.torronix.maven.extension.api.cache.CleanupPolicy;
import com.torronix.maven.extension.api.cache.Credentials;
import com.torronix.maven.extension.api.cache.LocalBuildCache;
import com.torronix.maven.extension.api.cache.RemoteBuildCache;
import com.torronix.maven.extension.api.cache.Server;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.Optional;

public final class BuildCacheApiImpl implements BuildCacheApi {
    private final LocalCacheSettings localCache = new LocalCacheSettings();
    private final RemoteCacheSettings remoteCache = new RemoteCacheSettings();
    /**
     * Checked by every API setter through runIfNotStarted; it starts at INITIAL and only
     * markSessionStarted moves it forward.
     */
    private volatile State state = State.INITIAL;

    /**
     * Only set by configure; getConfiguration returns this same object after patching it.
     */
    private GradleEnterpriseConfiguration configuration;
    /**
     * A null here or in allowUntrusted means no override was given, so getConfiguration leaves the
     * configured server value alone.
     */
    private URI serverUrl;
    private Boolean allowUntrusted;

    /**
     * This is not guarded by the session state, and it fills only null fields, so calling it again
     * never replaces values that are already present.
     */
    public void configure(GradleEnterpriseConfiguration gradleEnterpriseConfiguration) {
        this.configuration = gradleEnterpriseConfiguration;
        this.localCache.applyConfiguration(gradleEnterpriseConfiguration.buildCache.local);
        this.remoteCache.applyConfiguration(gradleEnterpriseConfiguration);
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
     * Mutates and returns the stored configuration rather than a copy; configure must have run
     * first, or there is nothing to patch.
     */
    public GradleEnterpriseConfiguration getConfiguration() {
        if (serverUrl != null) {
            configuration.server.url = serverUrl;
        }
        if (allowUntrusted != null) {
            configuration.server.allowUntrusted = allowUntrusted;
        }
        return configuration;
    }

    /**
     * A trailing slash is added so that resolve appends "cache/" instead of replacing the last
     * path segment: a path ending in "/x" becomes "/x/" and resolves to "/x/cache/", while "/x"
     * would resolve to "/cache/". URI.create throws IllegalArgumentException on a malformed
     * string.
     */
    public void setServerUrl(String server) {
        URI serverURI = URI.create(server);
        if (!serverURI.toString().endsWith("/")) {
            serverURI = URI.create(serverURI + "/");
        }

        this.serverUrl = serverURI;
        // The cache URL is derived only if setUrl has not been called; setUrl is guarded, so this
        // throws once the session has started.
        if (!this.remoteCache.getServerSettings().urlSet) {
            this.remoteCache.getServerSettings().setUrl(serverURI.resolve("cache/"));
        }
    }

    /**
     * The server-wide value becomes the remote cache default unless setAllowUntrusted was already
     * called on the server settings.
     */
    public void setAllowUntrusted2(boolean allow) {
        this.allowUntrusted = allow;
        if (!this.remoteCache.getServerSettings().allowUntrustedSet) {
            this.remoteCache.getServerSettings().setAllowUntrusted(allow);
        }
    }

    /**
     * enabled is a Boolean, so null means "not yet decided"; this lets configuration fill it
     * without overriding an explicit setEnabled.
     */
    private abstract class AbstractSettings {
        private Boolean enabled;

        abstract boolean isLocal();

        /**
         * Unboxing throws NullPointerException if neither setEnabled nor configure has supplied a
         * value.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            // The description passed names the public call, so the error message points to the
            // right cache.
            runIfNotStarted(isLocal() ? "BuildCacheApi.getLocal().setEnabled()" : "BuildCacheApi.getRemote().setEnabled()", () -> this.enabled = enabled);
        }

        /**
         * Used by configuration and deliberately skips the session guard; it only fills a missing
         * value.
         */
        void setEnabledIfAbsent(boolean isEnabled) {
            runIfNull(enabled, () -> enabled = isEnabled);
        }
    }

    private class LocalCacheSettings extends AbstractSettings implements LocalBuildCache {
        private final CleanupPolicySettings cleanupPolicy = new CleanupPolicySettings();
        private File directory;

        @Override
        public File getDirectory() {
            return directory;
        }

        @Override
        public void setDirectory(File directory) {
            runIfNotStarted("BuildCacheApi.getLocal().setDirectory()", () -> this.directory = directory);
        }

        @Override
        public CleanupPolicy getCleanupPolicy() {
            return cleanupPolicy;
        }

        /**
         * Each field is filled only when still null, so directory and enabled values set earlier
         * through the API are kept.
         */
        void applyConfiguration(LocalBuildCacheConfiguration localConfiguration) {
            super.setEnabledIfAbsent(localConfiguration.enabled);
            this.cleanupPolicy.applyConfiguration(localConfiguration.cleanup);
            runIfNull(directory, () -> directory = localConfiguration.directory);
        }

        @Override
        boolean isLocal() {
            return true;
        }
    }

    private class RemoteCacheSettings extends AbstractSettings implements RemoteBuildCache {
        /**
         * Null until set or configured; isStoreEnabled unboxes it, so it needs one of the two
         * first.
         */
        private Boolean storeEnabled;
        private final ServerSettings serverSettings = new ServerSettings();

        @Override
        public boolean isStoreEnabled() {
            return storeEnabled;
        }

        @Override
        public void setStoreEnabled(boolean storeEnabled) {
            runIfNotStarted("BuildCacheApi.getRemote().setStoreEnabled()", () -> this.storeEnabled = storeEnabled);
        }

        public ServerSettings getServerSettings() {
            return serverSettings;
        }

        /**
         * Delegates the server part, including credentials and URL fallbacks, to ServerSettings.
         */
        void applyConfiguration(GradleEnterpriseConfiguration configuration) {
            super.setEnabledIfAbsent(configuration.buildCache.remote.enabled);
            runIfNull(storeEnabled, () -> storeEnabled = configuration.buildCache.remote.storeEnabled);
            this.serverSettings.applyConfiguration(configuration);
        }

        @Override
        boolean isLocal() {
            return false;
        }

        @Override
        public Server getServer() {
            return getServerSettings();
        }
    }

    /**
     * The urlSet and allowUntrustedSet flags record an explicit setter call, so setServerUrl and
     * setAllowUntrusted2 leave such values alone.
     */
    private class ServerSettings implements Server {
        private final CredentialsSettings credentials = new CredentialsSettings();
        private Boolean allowUntrusted;
        private String serverId;
        private URI url;
        private boolean urlSet;
        private boolean allowUntrustedSet;

        @Override
        public boolean isAllowUntrusted() {
            return allowUntrusted;
        }

        @Override
        public void setAllowUntrusted(boolean allowUntrusted) {
            runIfNotStarted("BuildCacheApi.getRemote().setAllowUntrusted()", () -> {
                this.allowUntrusted = allowUntrusted;
                allowUntrustedSet = true;
            });
        }

        @Override
        public String getServerId() {
            return serverId;
        }

        @Override
        public void setServerId(String serverId) {
            runIfNotStarted("BuildCacheApi.getRemote().setServerId()", () -> this.serverId = serverId);
        }

        @Override
        public URI getUrl() {
            return url;
        }

        @Override
        public void setUrl(URI url) {
            runIfNotStarted("BuildCacheApi.getRemote().setUrl()", () -> {
                this.url = url;
                urlSet = true;
            });
        }

        @Override
        public Credentials getCredentials() {
            return credentials;
        }

        void applyConfiguration(GradleEnterpriseConfiguration configuration) {
            this.credentials.applyConfiguration(configuration.buildCache.remote.server.credentials);
            // Falls back from the remote cache server value to the global server value, and then
            // to false.
            runIfNull(allowUntrusted, () -> allowUntrusted = ObjectUtils.firstNonNull(configuration.buildCache.remote.server.allowUntrusted, configuration.server.allowUntrusted, false));
            // serverId may stay null when neither the remote cache nor the global server defines
            // an id.
            runIfNull(serverId, () -> serverId = ObjectUtils.firstNonNull(configuration.buildCache.remote.server.id, configuration.server.id));
            // Uses the remote cache URL if it is configured; otherwise it derives one from the
            // global server URL by adding a trailing slash and resolving "cache/", and it stays
            // null when neither exists.
            runIfNull(url, () -> url = ObjectUtils.firstNonNull(configuration.buildCache.remote.server.url, Optional.ofNullable(configuration.server.url).map(url -> {
                if (!url.toString().endsWith("/")) {
                    url = URI.create(url.toString() + "/");
                }
                return url.resolve("cache/");
            }).orElse(null)));
        }
    }

    /**
     * Cleanup values are filled from configuration only when still null; isEnabled unboxes and
     * needs a value first.
     */
    private class CleanupPolicySettings implements CleanupPolicy {
        private Boolean enabled;
        private Duration retentionPeriod;
        private Duration cleanupInterval;

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            runIfNotStarted("BuildCacheApi.getLocal().getCleanupPolicy().setEnabled()", () -> this.enabled = enabled);
        }

        @Override
        public Duration getRetentionPeriod() {
            return retentionPeriod;
        }

        @Override
        public void setRetentionPeriod(Duration retentionPeriod) {
            runIfNotStarted("BuildCacheApi.getLocal().getCleanupPolicy().setRetentionPeriod()", () -> this.retentionPeriod = retentionPeriod);
        }

        @Override
        public Duration getCleanupInterval() {
            return cleanupInterval;
        }

        @Override
        public void setCleanupInterval(Duration cleanupInterval) {
            runIfNotStarted("BuildCacheApi.getLocal().getCleanupPolicy().setCleanupInterval()", () -> this.cleanupInterval = cleanupInterval);
        }

        void applyConfiguration(LocalBuildCacheCleanupConfiguration configuration) {
            runIfNull(enabled, () -> enabled = configuration.enabled);
            runIfNull(retentionPeriod, () -> retentionPeriod = configuration.retention);
            runIfNull(cleanupInterval, () -> cleanupInterval = configuration.interval);
        }
    }

    /**
     * Username and password come from the remote server credentials in configuration unless they
     * were set earlier through the API.
     */
    private class CredentialsSettings implements Credentials {
        private String username;
        private String password;

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public void setUsername(String username) {
            runIfNotStarted("BuildCacheApi.getRemote().getCredentials().setUsername()", () -> this.username = username);
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public void setPassword(String password) {
            runIfNotStarted("BuildCacheApi.getRemote().getCredentials().setPassword()", () -> this.password = password);
        }

        void applyConfiguration(com.torronix.maven.common.configuration.model.Credentials credentials) {
            runIfNull(username, () -> username = credentials.username);
            runIfNull(password, () -> password = credentials.password);
        }
    }

    /**
     * From this point every guarded setter throws; nothing here moves the state back.
     */
    public void markSessionStarted() {
        this.state = State.SESSION_STARTED;
    }

    private void runIfNotStarted(String methodDescription, Runnable runnable) {
        // Comparing ordinals blocks setters in this state and in any state declared after it.
        if (this.state.ordinal() >= State.SESSION_STARTED.ordinal()) {
            throw new RuntimeException("'" + methodDescription + "' called after the Maven Session has started.");
        }
        runnable.run();
    }

    /**
     * Takes the current field value and runs the assignment only when it is null, which gives the
     * "API value wins over configuration" rule.
     */
    private static void runIfNull(Object target, Runnable runnable) {
        if (target == null) {
            runnable.run();
        }
    }
    /**
     * Declaration order matters because runIfNotStarted compares ordinals.
     */
    enum State {
        INITIAL,
        SESSION_STARTED
    }
}
