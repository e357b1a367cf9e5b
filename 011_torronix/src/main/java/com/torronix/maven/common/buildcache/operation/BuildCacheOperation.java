/*
 * Declares a build operation type whose result describes the Maven build cache setup: whether
 * caching is enabled, why it is not when it is off, and the settings of the local and remote
 * caches. The operation takes no input, so one shared empty Parameters instance serves every
 * caller. The nested classes are immutable value holders filled only through their constructors.
 * For both the local and the remote cache, being enabled is derived from whether a disabled-reason
 * category was given, not from a separate flag.
 */
package com.torronix.maven.common.buildcache.operation;

import com.torronix.maven.common.buildcache.config.DisabledReasonCategory;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.net.URI;
import java.time.Duration;

import org.gradle.internal.operations.BuildOperationType;

/**
 * Provides access to general Maven build cache configuration and diagnostic information.
 */
public final class BuildCacheOperation implements BuildOperationType<BuildCacheOperation.Parameters, BuildCacheOperation.BuildCacheConfiguration> {

    /**
     * One shared anonymous instance; Parameters has no members, so it can be reused for every
     * operation.
     */
    public static final Parameters parameters = new Parameters() {};

    public interface Parameters {}

    /**
     * Result read by consumers of the operation; both disabled-reason getters are marked nullable,
     * so callers must handle their absence.
     */
    public interface BuildCacheConfiguration {
        boolean isEnabled();

        @Nullable
        DisabledReasonCategory getDisabledReasonCategory();

        @Nullable
        String getDisabledReason();

        LocalCacheConfiguration getLocalCache();

        boolean isStoreEnabled();

        RemoteCacheConfiguration getRemoteCache();

        /**
         * Local cache settings. Category and reason are separate fields, and only the category
         * drives isEnabled, so a reason passed without a category still reads as enabled.
         */
        class LocalCacheConfiguration {

            @Nullable
            private final DisabledReasonCategory disabledReasonCategory;

            @Nullable
            private final String disabledReason;

            private final File directory;
            private final CleanupConfiguration cleanupConfiguration;
            private final boolean storeEnabled;

            public LocalCacheConfiguration(@Nullable DisabledReasonCategory disabledReasonCategory, @Nullable String disabledReason, File directory, CleanupConfiguration cleanupConfiguration, boolean storeEnabled) {
                this.disabledReasonCategory = disabledReasonCategory;
                this.disabledReason = disabledReason;
                this.directory = directory;
                this.cleanupConfiguration = cleanupConfiguration;
                this.storeEnabled = storeEnabled;
            }

            public boolean isEnabled() {
                // A null category means enabled; any non-null category handed to the constructor
                // disables the local cache.
                return disabledReasonCategory == null;
            }

            public boolean isStoreEnabled() {
                return storeEnabled;
            }

            @Nullable
            public DisabledReasonCategory getDisabledReasonCategory() {
                return disabledReasonCategory;
            }

            @Nullable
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
         * Cleanup settings for the local cache directory. Both Durations are stored as given with
         * no range check, so zero or negative values pass through unchanged.
         */
        class CleanupConfiguration {
            private final boolean enabled;
            private final Duration cleanupInterval;
            private final Duration retentionPeriod;

            public CleanupConfiguration(boolean enabled, Duration cleanupInterval, Duration retentionPeriod) {
                this.enabled = enabled;
                this.cleanupInterval = cleanupInterval;
                this.retentionPeriod = retentionPeriod;
            }

            public boolean isEnabled() {
                return enabled;
            }

            public Duration getCleanupInterval() {
                return cleanupInterval;
            }

            public Duration getRetentionPeriod() {
                return retentionPeriod;
            }
        }

        /**
         * Remote cache connection settings. As with the local cache, isEnabled depends only on the
         * disabled-reason category; url, username and password may each be null.
         */
        class RemoteCacheConfiguration {
            @Nullable
            private final DisabledReasonCategory disabledReasonCategory;

            @Nullable
            private final String disabledReason;

            private final boolean storeEnabled;

            @Nullable
            private final URI url;

            @Nullable
            private final String username;

            @Nullable
            private final String password;

            private final String accessKey;

            /**
             * Connection behaviour flags copied verbatim from the constructor; this class only
             * stores them and does not act on them.
             */
            private final boolean allowUntrustedServer;
            private final boolean allowInsecureProtocol;
            private final boolean useExpectContinue;
            private final boolean useEdgeDiscovery;

            public RemoteCacheConfiguration(@Nullable DisabledReasonCategory disabledReasonCategory, @Nullable String disabledReason, boolean storeEnabled, @Nullable URI url, @Nullable String username, @Nullable String password, String accessKey, boolean allowUntrustedServer, boolean allowInsecureProtocol, boolean useExpectContinue, boolean useEdgeDiscovery) {
                this.disabledReasonCategory = disabledReasonCategory;
                this.disabledReason = disabledReason;
                this.storeEnabled = storeEnabled;
                this.url = url;
                this.username = username;
                this.password = password;
                this.accessKey = accessKey;
                this.allowUntrustedServer = allowUntrustedServer;
                this.allowInsecureProtocol = allowInsecureProtocol;
                this.useExpectContinue = useExpectContinue;
                this.useEdgeDiscovery = useEdgeDiscovery;
            }

            public boolean isEnabled() {
                // True exactly when no disabled-reason category was supplied, even if url is null.
                return disabledReasonCategory == null;
            }

            @Nullable
            public DisabledReasonCategory getDisabledReasonCategory() {
                return disabledReasonCategory;
            }

            @Nullable
            public String getDisabledReason() {
                return disabledReason;
            }

            public boolean isStoreEnabled() {
                return storeEnabled;
            }

            @Nullable
            public URI getUrl() {
                return url;
            }

            @Nullable
            public String getUsername() {
                return username;
            }

            @Nullable
            public String getPassword() {
                return password;
            }

            @Nullable
            public String getAccessKey() {
                return accessKey;
            }

            public boolean isAllowUntrustedServer() {
                return allowUntrustedServer;
            }

            public boolean isAllowInsecureProtocol() {
                return allowInsecureProtocol;
            }

            public boolean isUseExpectContinue() {
                return useExpectContinue;
            }

            public boolean isUseEdgeDiscovery() {
                return useEdgeDiscovery;
            }
        }
    }

    /**
     * Private constructor: the class is a type marker and a holder of nested types and is not
     * instantiated from outside.
     */
    private BuildCacheOperation() {}

}
