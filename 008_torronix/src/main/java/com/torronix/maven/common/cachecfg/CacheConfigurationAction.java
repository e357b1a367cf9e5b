/*
 * Declares the parameter and result types of a cache-configuration operation; the class itself
 * cannot be instantiated and only groups these nested types. Parameters has no members, so callers
 * pass the shared DEFAULT instance. The result is a Configuration, which exposes an overall
 * enabled flag and reasons plus a LocalCache and a RemoteCache value object. Each of those two
 * holds its values as final fields set once in its constructor, and reports itself enabled purely
 * from whether its reason category is null.
 */
package com.torronix.maven.common.cachecfg;

import com.torronix.maven.common.annotations.CacheKey;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.net.URI;
import java.time.Duration;

import org.a.c.e.l;

/**
 * Determines what caches are being used by this build.
 */
public final class CacheConfigurationAction implements l<CacheConfigurationAction.Parameters, CacheConfigurationAction.Configuration> {

    /**
     * Has no methods, so every instance is interchangeable; DEFAULT is the one value callers need.
     */
    public interface Parameters {
    }

    /**
     * Shared anonymous instance to pass as the operation's parameters.
     */
    public static final Parameters DEFAULT = new Parameters() {
    };

    /**
     * Defines what caches are enabled as well as their configurations.
     */
    public interface Configuration {
        /**
         * Unlike LocalCache and RemoteCache, how this flag relates to getDisabledReasonCategory is
         * left to the implementing class.
         */
        boolean isEnabled();

        /**
         * The category of the reason the caches are disabled, or {@code null} if they are enabled.
         */
        @Nullable
        CacheKey getDisabledReasonCategory();

        /**
         * A human-readable explanation why the caches have been disabled.
         */
        @Nullable
        String getDisabledReason();

        /**
         * Defines configuration for the local build cache
         */
        LocalCache getLocalCache();

        /**
         * Defines configuration for the remote build cache
         */
        RemoteCache getRemoteCache();

        /**
         * Defines cleanup behavior of cache locations.
         */
        class CleanupConfiguration {
            /**
             * Whether cleanup runs at all; interval and retention are kept even when this is
             * false.
             */
            private final boolean enabled;
            /**
             * Stored as given: neither duration is checked here for null, zero or negative values.
             */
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
         * Defines configuration for the remote build cache
         */
        class RemoteCache {
            /**
             * A non-null category is the only thing that makes isEnabled return false;
             * disabledReason alone does not.
             */
            private final CacheKey disabledReasonCategory;
            private final String disabledReason;
            /**
             * Independent of isEnabled, so a disabled cache can still report true here.
             */
            private final boolean storeEnabled;
            private final URI url;
            private final String username;
            private final String password;
            /**
             * Copied straight into the object; nothing in this class acts on it.
             */
            private final boolean allowUntrustedServer;

            /**
             * No cross-checks between arguments: a non-null disabledReason with a null category
             * still yields an enabled cache.
             */
            public RemoteCache(
                @Nullable CacheKey disabledReasonCategory,
                @Nullable String disabledReason,
                boolean storeEnabled,
                @Nullable URI url,
                @Nullable String username,
                @Nullable String password,
                boolean allowUntrustedServer
            ) {
                this.disabledReasonCategory = disabledReasonCategory;
                this.disabledReason = disabledReason;
                this.storeEnabled = storeEnabled;
                this.url = url;
                this.username = username;
                this.password = password;
                this.allowUntrustedServer = allowUntrustedServer;
            }

            public boolean isEnabled() {
                // Example: category set and reason null gives false; category null and reason set
                // gives true.
                return disabledReasonCategory == null;
            }

            @Nullable
            public CacheKey getDisabledReasonCategory() {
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

            public boolean isAllowUntrustedServer() {
                return allowUntrustedServer;
            }
        }

        /**
         * Defines configuration for the local build cache.
         */
        class LocalCache {
            /**
             * Same convention as RemoteCache: null means the local cache is enabled.
             */
            private final CacheKey disabledReasonCategory;
            private final String disabledReason;
            /**
             * Not marked nullable, unlike the remote cache's url, so callers may read it without a
             * null check.
             */
            private final File directory;
            private final CleanupConfiguration cleanupConfiguration;

            public LocalCache(
                @Nullable CacheKey disabledReasonCategory,
                @Nullable String disabledReason,
                File directory,
                CleanupConfiguration cleanupConfiguration
            ) {
                this.disabledReasonCategory = disabledReasonCategory;
                this.disabledReason = disabledReason;
                this.directory = directory;
                this.cleanupConfiguration = cleanupConfiguration;
            }

            public boolean isEnabled() {
                // Returns true whenever disabledReasonCategory is null, whatever directory or
                // cleanup settings hold.
                return disabledReasonCategory == null;
            }

            @Nullable
            public CacheKey getDisabledReasonCategory() {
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
    }

    /**
     * Private so the class works only as a holder for the nested types.
     */
    private CacheConfigurationAction() {
    }
}
