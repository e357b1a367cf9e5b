/*
 * Builds, once per instance, the map from fingerprinting strategy id to the strategy object that
 * ExecutionFingerprinter looks up. Strategies are made from the injected cache, the string
 * interner and the project's configuration. The two classpath strategies share one
 * ResourceHashCacheService built over that cache.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.common.configuration.ProjectConfigurationLoader;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectConfiguration;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;

import java.util.Map;

import javax.inject.Inject;

import org.a.a.a.a.a.a;
import org.a.a.a.a.a.p;
import org.a.a.a.a.a.q;
import org.a.a.a.a.a.s;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;

import com.torronix.maven.buildcache.internal.model.FingerprinterId;
import com.torronix.maven.buildcache.internal.model.FingerprintingStrategyId;

class FingerprinterRegistry {

    private final Map<String, org.a.c.b.e> fingerprintersById;

    @Inject
    public FingerprinterRegistry(
        org.a.a.a.a.a.e fingerprintCache,
        Interner<String> stringInterner,
        MavenSession session,
        MavenProject project
    ) {
        // Shared by the compile classpath hasher and both classpath strategies below.
        ResourceHashCacheService cacheService = new ResourceHashCacheService(fingerprintCache);

        s runtimeClasspathResourceHasher = new s();
        q compileClasspathResourceHasher = new org.a.a.a.a.a.b(
            new a(),
            cacheService
        );

        ImmutableSet.Builder<String> runtimeClassPathIgnores = ImmutableSet.builder();

        // Ignore the embedded Maven pom.xml and pom.properties files.
        runtimeClassPathIgnores.add("META-INF/maven/**/pom.xml");
        runtimeClassPathIgnores.add("META-INF/maven/**/pom.properties");

        GradleEnterpriseProjectConfiguration config = ProjectConfigurationLoader.load(project, session);
        // Project-configured ignores are added after the two defaults, and ImmutableSet keeps only
        // the first occurrence of a duplicate. Because the module binds this class per project,
        // each project gets its own ignore list.
        runtimeClassPathIgnores.addAll(config.normalization.runtimeClassPath.ignoredFiles);

        p runtimeClasspathResourceFilter = new org.a.a.a.a.a.f(runtimeClassPathIgnores.build());
        // Seven ids, one strategy each; ImmutableMap.Builder.build throws IllegalArgumentException
        // if two ids share a string.
        this.fingerprintersById = ImmutableMap.<String, org.a.c.b.e>builder()
            .put(FingerprintingStrategyId.IGNORED_PATH.getId(), org.a.c.b.b.g.a)
            .put(FingerprintingStrategyId.NAME_ONLY.getId(), org.a.c.b.b.h.a)
            .put(FingerprintingStrategyId.RELATIVE_PATH.getId(), new org.a.c.b.b.i(stringInterner))
            .put(FingerprintingStrategyId.ABSOLUTE_PATH.getId(), org.a.c.b.b.a.a_5)
            .put(FingerprintingStrategyId.CLASSPATH.getId(), org.a.c.b.a.a.a.a(
                runtimeClasspathResourceFilter,
                org.a.a.a.a.a.o.a,
                org.a.a.a.a.a.k.a,
                runtimeClasspathResourceHasher,
                cacheService,
                stringInterner
            ))
            .put(FingerprintingStrategyId.COMPILE_CLASSPATH.getId(), org.a.c.b.a.a.a.a(
                compileClasspathResourceHasher,
                cacheService,
                stringInterner
            ))
            .put(FingerprintingStrategyId.OUTPUT.getId(), org.a.c.b.b.a.b)
            .build();
    }

    /**
     * Returns null for an id that has no entry.
     */
    public org.a.c.b.e fingerprinterFor(FingerprinterId id) {
        return fingerprintersById.get(id.getId());
    }
}
