/*
 * Holds the outcome of resolving build cache settings: a global Cacheability plus local and remote
 * settings that each carry their own Cacheability. All three fields are final and set only by the
 * constructor. toCommonConfiguration copies them into the common SPI model of the same simple
 * name, so that type is written fully qualified to tell the two apart.
 */
package com.torronix.maven.cache.config;

import com.torronix.maven.core.cache.cacheability.Cacheability;

/**
 * Overall cacheability together with the local and remote settings built by
 * CacheConfigurationFactory.
 */
public class CacheConfiguration {
    private final LocalConfiguration localConfiguration;
    private final RemoteConfiguration remoteConfiguration;
    /**
     * Overall decision, which can differ from the per-cache ones: global may be enabled while
     * local is disabled and remote stays enabled.
     */
    private final Cacheability cacheability;

    /**
     * Argument order is cacheability, local, remote, unlike the field order above.
     */
    public CacheConfiguration(Cacheability cacheability, LocalConfiguration localConfiguration, RemoteConfiguration remoteConfiguration) {
        this.localConfiguration = localConfiguration;
        this.remoteConfiguration = remoteConfiguration;
        this.cacheability = cacheability;
    }

    public Cacheability getCacheability() {
        return cacheability;
    }

    public LocalConfiguration getLocalConfiguration() {
        return localConfiguration;
    }

    public RemoteConfiguration getRemoteConfiguration() {
        return remoteConfiguration;
    }

    /**
     * Flattens each Cacheability into category and reason for the common model. The remote offline
     * flag and proxy are not carried over. Local, remote and the cleanup settings must be
     * non-null.
     */
    public com.torronix.maven.common.buildcache.spi.CacheConfiguration toCommonConfiguration() {
        LocalConfiguration local = localConfiguration;
        CleanupConfiguration cleanup = local.getCleanupConfiguration();
        // Cleanup settings are copied one by one (enabled, interval, retention) into the common
        // model's nested cleanup type.
        com.torronix.maven.common.buildcache.spi.CacheConfiguration.LocalCacheConfiguration localCacheConfiguration = new com.torronix.maven.common.buildcache.spi.CacheConfiguration.LocalCacheConfiguration(
                local.getCacheability().getCategory(),
                local.getCacheability().getReason(),
                local.getDirectory(),
                new com.torronix.maven.common.buildcache.spi.CacheConfiguration.CleanupConfiguration(
                        cleanup.isEnabled(),
                        cleanup.getInterval(),
                        cleanup.getRetention()
                )
        );
        RemoteConfiguration remote = remoteConfiguration;
        // Username and password are the values the factory resolved, either from a decrypted Maven
        // settings server entry or from the URL's user info. The URL copied here has already had
        // its user info removed.
        com.torronix.maven.common.buildcache.spi.CacheConfiguration.RemoteCacheConfiguration remoteCacheConfiguration = new com.torronix.maven.common.buildcache.spi.CacheConfiguration.RemoteCacheConfiguration(
                remote.getCacheability().getCategory(),
                remote.getCacheability().getReason(),
                remote.isStoreEnabled(),
                remote.getUrl(),
                remote.getUsername(),
                remote.getPassword(),
                remote.isAllowUntrustedServer()
        );
        // The top-level category and reason come from the global Cacheability alone, not from the
        // per-cache values.
        return new com.torronix.maven.common.buildcache.spi.CacheConfiguration(
                cacheability.getCategory(),
                cacheability.getReason(),
                localCacheConfiguration,
                remoteCacheConfiguration
        );
    }
}
