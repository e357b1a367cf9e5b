/*
 * Immutable holder for the outcome of cache configuration. It carries the global cacheability
 * decision, the local and remote cache settings, and the project identifier.
 * `CacheConfigurationFactory` builds it and `CacheStatus.fromConfiguration` reads it.
 */
package com.torronix.maven.cache.extension.config;

import com.torronix.maven.cache.extension.cacheability.Cacheability;
import com.torronix.scan.agent.shared.http.ProjectIdentifier;

public class CacheConfiguration {

    private final LocalCacheConfiguration localConfiguration;
    private final RemoteCacheConfiguration remoteConfiguration;
    /**
     * Global decision, separate from the per-cache decisions inside the local and remote
     * configurations; `CacheStatus` uses it to report whether the cache is enabled overall.
     */
    private final Cacheability cacheability;
    private final ProjectIdentifier projectIdentifier;

    /**
     * The parameter order (cacheability first) differs from the field order, so callers must pass
     * arguments in this order.
     */
    public CacheConfiguration(Cacheability cacheability, LocalCacheConfiguration localConfiguration, RemoteCacheConfiguration remoteConfiguration, ProjectIdentifier projectIdentifier) {
        this.localConfiguration = localConfiguration;
        this.remoteConfiguration = remoteConfiguration;
        this.cacheability = cacheability;
        this.projectIdentifier = projectIdentifier;
    }

    public Cacheability getCacheability() {
        return cacheability;
    }

    public LocalCacheConfiguration getLocalConfiguration() {
        return localConfiguration;
    }

    public RemoteCacheConfiguration getRemoteConfiguration() {
        return remoteConfiguration;
    }

    public ProjectIdentifier getProjectIdentifier() {
        return projectIdentifier;
    }
}
