/*
 * Holds a top-level caching switch plus separate settings for a local and a remote cache, all in
 * final fields set once by the constructors. At the top level and in both nested cache settings,
 * the object counts as enabled exactly when its disabled reason category is null, and a matching
 * free-text reason sits beside it. The local settings carry a directory and cleanup settings. The
 * remote settings carry a URL, credentials, a store flag and a flag for accepting an untrusted
 * server. None of the isEnabled methods consults another level, so each switch is read on its own.
 */
package com.torronix.maven.common.buildcache.spi;

import java.io.File;
import java.net.URI;
import java.time.Duration;

/**
 * The configuration of the caches to use.
 */
public class CacheConfiguration {

    /**
     * Null means enabled; any non-null category marks caching as disabled for the reason held in
     * disabledReason.
     */
    private final CachingDisabledReasonCategory disabledReasonCategory;
    private final String disabledReason;
    private final LocalCacheConfiguration localConfiguration;
    private final RemoteCacheConfiguration remoteConfiguration;

    public CacheConfiguration(
            CachingDisabledReasonCategory disabledReasonCategory,
            String disabledReason,
            LocalCacheConfiguration localConfiguration,
            RemoteCacheConfiguration remoteConfiguration
    ) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.localConfiguration = localConfiguration;
        this.remoteConfiguration = remoteConfiguration;
    }

    /**
     * Whether caching is enabled.
     */
    public boolean isEnabled() {
        // Only the category decides the result, so a reason string without a category still counts
        // as enabled: a category of null with a reason of "x" gives true.
        return disabledReasonCategory == null;
    }

    public CachingDisabledReasonCategory getDisabledReasonCategory() {
        return disabledReasonCategory;
    }

    public String getDisabledReason() {
        return disabledReason;
    }

    /**
     * Returned as passed to the constructor, including null; the outer switch does not override
     * the nested one.
     */
    public LocalCacheConfiguration getLocalConfiguration() {
        return localConfiguration;
    }

    public RemoteCacheConfiguration getRemoteConfiguration() {
        return remoteConfiguration;
    }

    /**
     * Settings for the cache kept on disk, with an enable switch independent of the outer
     * configuration.
     */
    public static class LocalCacheConfiguration {

        private final CachingDisabledReasonCategory disabledReasonCategory;
        private final String disabledReason;
        private final File directory;
        private final CleanupConfiguration cleanupConfiguration;

        public LocalCacheConfiguration(
                CachingDisabledReasonCategory disabledReasonCategory,
                String disabledReason,
                File directory,
                CleanupConfiguration cleanupConfiguration
        ) {
            this.disabledReasonCategory = disabledReasonCategory;
            this.disabledReason = disabledReason;
            this.directory = directory;
            this.cleanupConfiguration = cleanupConfiguration;
        }

        /**
         * Returns whether the local cache is enabled.
         */
        public boolean isEnabled() {
            // Same rule as the outer switch: a null category means enabled, whatever
            // disabledReason holds.
            return disabledReasonCategory == null;
        }

        public CachingDisabledReasonCategory getDisabledReasonCategory() {
            return disabledReasonCategory;
        }

        public String getDisabledReason() {
            return disabledReason;
        }

        public File getDirectory() {
            return directory;
        }

        public CleanupConfiguration getCleanupConfiguration() {
            return cleanupConfiguration;
        }
    }

    /**
     * Unlike the other levels, it is switched by a plain boolean and carries no reason category or
     * reason text.
     */
    public static class CleanupConfiguration {

        private final boolean enabled;
        /**
         * Neither duration is checked here, so zero, negative or null values are stored as given.
         */
        private final Duration cleanupInterval;
        private final Duration retentionPeriod;

        public CleanupConfiguration(boolean enabled, Duration cleanupInterval, Duration retentionPeriod) {
            this.enabled = enabled;
            this.cleanupInterval = cleanupInterval;
            this.retentionPeriod = retentionPeriod;
        }

        /**
         * Whether cleanup is enabled.
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * The cleanup interval.
         */
        public Duration getCleanupInterval() {
            return cleanupInterval;
        }

        /**
         * The retention period.
         */
        public Duration getRetentionPeriod() {
            return retentionPeriod;
        }
    }

    /**
     * Settings for the remote cache server, with its own enable switch and a separate switch for
     * storing.
     */
    public static class RemoteCacheConfiguration {

        private final CachingDisabledReasonCategory disabledReasonCategory;
        private final String disabledReason;
        /**
         * Kept apart from the category-based switch, so it can be true while isEnabled is false;
         * this class does not tie the two together.
         */
        private final boolean storeEnabled;
        private final URI url;
        private final String username;
        private final String password;
        /**
         * Stored exactly as passed; nothing in this class acts on it.
         */
        private final boolean allowUntrustedServer;

        public RemoteCacheConfiguration(
                CachingDisabledReasonCategory disabledReasonCategory,
                String disabledReason,
                boolean storeEnabled,
                URI url,
                String username,
                String password,
                boolean allowUntrustedServer) {
            this.disabledReasonCategory = disabledReasonCategory;
            this.disabledReason = disabledReason;
            this.storeEnabled = storeEnabled;
            this.url = url;
            this.username = username;
            this.password = password;
            this.allowUntrustedServer = allowUntrustedServer;
        }

        /**
         * Returns whether the remote cache is enabled.
         */
        public boolean isEnabled() {
            // A null category means enabled; storeEnabled plays no part in this result.
            return disabledReasonCategory == null;
        }

        public CachingDisabledReasonCategory getDisabledReasonCategory() {
            return disabledReasonCategory;
        }

        public String getDisabledReason() {
            return disabledReason;
        }

        /**
         * Returns whether storing outputs into the remote cache is enabled.
         */
        public boolean isStoreEnabled() {
            return storeEnabled;
        }

        /**
         * Returns the URL of the remote cache.
         */
        public URI getUrl() {
            return url;
        }

        /**
         * Returns the username to authenticate with the remote cache.
         */
        public String getUsername() {
            return username;
        }

        /**
         * Returns the password to authenticate with the remote cache.
         */
        public String getPassword() {
            return password;
        }

        /**
         * Whether an untrusted server is allowed.
         */
        public boolean isAllowUntrustedServer() {
            return allowUntrustedServer;
        }
    }
}
