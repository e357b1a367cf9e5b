/*
 * Wires fingerprint caching into injection: the cache interface resolves to
 * PersistentFingerprintCache, the strategy factory lives per project, and a session-scoped
 * delegate named "PersistentMapFingerprintCache.DELEGATE" is chosen from a system property.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.torronix.maven.common.inject.InjectionModule;
import com.torronix.maven.common.inject.ProjectScoped;
import com.torronix.maven.common.inject.SessionScoped;

import java.nio.file.Paths;

import org.apache.maven.execution.MavenSession;

public class FingerprintCacheModule extends InjectionModule {

    @Override
    protected void configure() {
        bind(org.a.a.a.a.a.e.class).to(PersistentFingerprintCache.class);
        register(PersistentFingerprintCache.class);

        bind(FingerprintStrategyFactory.class).in(ProjectScoped.class);
    }

    @Provides
    @SessionScoped
    @Named("PersistentMapFingerprintCache.DELEGATE")
    private static org.a.a.a.a.a.e provideDelegate(BuildCacheFingerprintCache buildCacheFingerprintCache, MavenSession session) {
        // Boolean.parseBoolean treats only "true", ignoring case, as true. An unset property
        // therefore selects the local-repository cache, while any other value such as "yes"
        // selects DefaultFingerprintCache.
        boolean externalFingerprintCache = Boolean.parseBoolean(System.getProperty("gradle.internal.cacheFingerprintsInBuildCache", "true"));
        if (externalFingerprintCache) {
            return new LocalRepositoryFingerprintCache(
                Paths.get(session.getLocalRepository().getBasedir()),
                buildCacheFingerprintCache
            );
        } else {
            return new DefaultFingerprintCache();
        }
    }
}
