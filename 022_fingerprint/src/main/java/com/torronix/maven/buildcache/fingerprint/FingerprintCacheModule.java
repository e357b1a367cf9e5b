/*
 * Binds interface e to PersistentMapFingerprintCache, makes FingerprinterRegistry per project, and
 * provides the per-session named delegate that cache is built over.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.torronix.maven.common.inject.ExtensionModule;
import com.torronix.maven.common.inject.PerProject;
import com.torronix.maven.common.inject.PerSession;

import java.nio.file.Paths;

import org.apache.maven.execution.MavenSession;

public class FingerprintCacheModule extends ExtensionModule {

    protected void configure() {
        bind(org.a.a.a.a.a.e.class).to(PersistentMapFingerprintCache.class);
        bind(FingerprinterRegistry.class).in(PerProject.class);
    }

    @Provides
    @PerSession
    @Named("PersistentMapFingerprintCache.DELEGATE")
    private org.a.a.a.a.a.e delegateFingerprintCache(BuildCacheFingerprintCache buildCacheFingerprintCache, MavenSession session) {
        // Boolean.valueOf is true only for "true" in any letter case, and an unset property
        // defaults to "true". So "false" or "yes" selects PassThroughFingerprintCache. Otherwise
        // only paths under the local repository base directory reach BuildCacheFingerprintCache.
        if (Boolean.valueOf(System.getProperty("gradle.internal.cacheFingerprintsInBuildCache", "true"))) {
            return new PathScopedFingerprintCache(
                Paths.get(session.getLocalRepository().getBasedir()),
                buildCacheFingerprintCache
            );
        } else {
            return new PassThroughFingerprintCache();
        }
    }
}
