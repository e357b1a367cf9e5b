/*
 * Builds, once per project, a lookup from Normalization settings to fingerprinting strategies. The
 * constructor reads the project's XML configuration and derives manifest-attribute, properties and
 * runtime-classpath ignore rules from it. It wraps the injected fingerprint cache in an
 * IgnoreAwareFingerprinter that is passed to several strategies. Strategies are then produced in
 * three layers: one with no line-ending or empty-directory handling, two per line-ending handling,
 * and three per pairing of line-ending and empty-directory handling. Each strategy is keyed by a
 * Normalization built from the value of its b() plus the two handlings, and getStrategy looks it
 * up.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.common.configuration.ProjectConfigurationLoader;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectXmlConfiguration;
import com.torronix.maven.common.configuration.model.PropertiesNormalization;
import com.torronix.maven.buildcache.state.Normalization;
import com.torronix.maven.buildcache.state.Normalization.EmptyDirectoryHandling;
import com.torronix.maven.buildcache.state.Normalization.LineEndingHandling;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.nullability.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.a.a.a.a.a.q;
import org.a.a.a.a.a.r;
import org.a.c.b.b_2;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;

class FingerprintStrategyFactory {

    /**
     * Immutable after construction and keyed by the Normalization ids from StrategyEntry, so
     * lookups do no rebuilding.
     */
    private final Map<Normalization, org.a.c.b.f> fingerprintingStrategies;

    @Inject
    public FingerprintStrategyFactory(org.a.a.a.a.a.e fingerprintCache, Interner<String> stringInterner, MavenSession session, MavenProject currentProject) {
        // Every ignore set below comes from this single configuration load, so a change to the
        // project configuration is seen only by a new factory instance.
        GradleEnterpriseProjectXmlConfiguration config = ProjectConfigurationLoader.load(currentProject, session);

        SortedSet<String> metaInfAttributesIgnores = createManifestAttributeIgnores(config);
        SortedMap<String, SortedSet<String>> propertiesIgnores = createPropertiesNormalizations(config);

        // One IgnoreAwareFingerprinter instance is passed to the simple strategy and to each
        // line-ending strategy set, so they share the same manifest-attribute and properties
        // ignores.
        IgnoreAwareFingerprinter cacheService = new IgnoreAwareFingerprinter(fingerprintCache, metaInfAttributesIgnores, propertiesIgnores);
        Collection<org.a.c.b.f> insensitiveStrategies = createSimpleStrategies(stringInterner, cacheService);

        // If each handling enum has exactly the two values the switches below accept, the map
        // holds 1 + 2 × (2 + 2 × 3) = 17 entries. These are the simple strategy, two strategies
        // per line-ending value without empty-directory handling, and three per pairing of the
        // two. toImmutableMap throws if two entries end up with the same Normalization id.
        this.fingerprintingStrategies = Stream.concat(
            // Strategies without empty directory handling and without line ending handling
            createStrategyEntries(null, null, insensitiveStrategies),
            // For each line ending handling, strategies are also created for each empty directory handling
            forEachLineEndingHandling(lineEndingHandling -> {

                // The content hasher is built once per line-ending value and reused by both the
                // line-ending strategies and the empty-directory strategies for that value.
                org.a.c.b.b.b normalizedContentHasher = org.a.a.a.a.a.i.a(org.a.c.b.b.b.a, toLineEndingSensitivity(lineEndingHandling));
                Collection<org.a.c.b.f> directoryInsensitiveStrategies = createLineEndingStrategies(
                    stringInterner,
                    normalizedContentHasher,
                    lineEndingHandling,
                    config,
                    metaInfAttributesIgnores,
                    propertiesIgnores,
                    cacheService
                );

                return Stream.concat(
                    // Strategies without empty directory handling
                    createStrategyEntries(null, lineEndingHandling, directoryInsensitiveStrategies),
                    // Strategies for each empty directory handling with this line ending handling
                    forEachEmptyDirectoryHandling(emptyDirectoryHandling -> {
                        Collection<org.a.c.b.f> fullSensitiveStrategies = createEmptyDirectoryStrategies(
                            stringInterner,
                            emptyDirectoryHandling,
                            normalizedContentHasher
                        );
                        return createStrategyEntries(emptyDirectoryHandling, lineEndingHandling, fullSensitiveStrategies);
                    })
                );
            })
        ).collect(ImmutableMap.toImmutableMap(StrategyEntry::getId, StrategyEntry::getStrategy));
    }

    private static Collection<org.a.c.b.f> createSimpleStrategies(Interner<String> stringInterner, IgnoreAwareFingerprinter cacheService) {
        // The ImmutableSet holds a single strategy here; the IgnoreAwareFingerprinter is passed
        // twice, once inside the wrapped org.a.a.a.a.a.b and once directly.
        return ImmutableSet.of(org.a.c.b.a.a.a.a(new org.a.a.a.a.a.b(
                new org.a.a.a.a.a.a(), cacheService
            ), cacheService, stringInterner
        ));
    }

    private static Collection<org.a.c.b.f> createLineEndingStrategies(
        Interner<String> stringInterner,
        org.a.c.b.b.b normalizedContentHasher,
        LineEndingHandling lineEndingHandling,
        GradleEnterpriseProjectXmlConfiguration config,
        SortedSet<String> metaInfAttributesIgnores,
        SortedMap<String, SortedSet<String>> propertiesIgnores,
        q cacheService
    ) {
        // The same line-ending handling yields this sensitivity and, in the caller, the content
        // hasher given to org.a.c.b.c.g, so both strategies in this set agree on line endings.
        org.a.c.b.g lineEndingSensitivity = toLineEndingSensitivity(lineEndingHandling);
        return ImmutableSet.of(
            new org.a.c.b.c.g(normalizedContentHasher),
            org.a.c.b.a.a.a.a(
                new org.a.a.a.a.a.g(createRuntimeClassPathIgnores(config)),
                new org.a.a.a.a.a.f(ImmutableSet.copyOf(metaInfAttributesIgnores)),
                createPropertyIgnores(propertiesIgnores),
                new r(),
                cacheService,
                stringInterner,
                lineEndingSensitivity
            )
        );
    }

    private static Collection<org.a.c.b.f> createEmptyDirectoryStrategies(Interner<String> stringInterner, EmptyDirectoryHandling emptyDirectoryHandling, org.a.c.b.b.b normalizedContentHasher) {
        // All three strategies share one directory sensitivity and the content hasher of the
        // enclosing line-ending value.
        b_2 directorySensitivity = toDirectorySensitivity(emptyDirectoryHandling);
        return ImmutableSet.of(
            new org.a.c.b.c.i(stringInterner, directorySensitivity, normalizedContentHasher),
            new org.a.c.b.c.a(directorySensitivity, normalizedContentHasher),
            new org.a.c.b.c.h(directorySensitivity, normalizedContentHasher)
        );
    }

    private static Map<String, org.a.a.a.a.a.o> createPropertyIgnores(SortedMap<String, SortedSet<String>> propertiesIgnores) {
        // Turns each properties path pattern into its own ignore object. The source is a
        // SortedMap, so its keys are distinct and toMap cannot hit a duplicate key, but the
        // resulting map is not guaranteed to keep the sorted order.
        return propertiesIgnores.entrySet().stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                entry -> new org.a.a.a.a.a.f(ImmutableSet.copyOf(entry.getValue()))
            ));
    }

    private static Stream<StrategyEntry> createStrategyEntries(@Nullable EmptyDirectoryHandling emptyDirectoryHandling, @Nullable LineEndingHandling lineEndingHandling, Collection<org.a.c.b.f> strategies) {
        // Handlings are passed unchanged to each StrategyEntry; the simple layer passes both as
        // null and the line-ending layer passes a null empty-directory handling.
        return strategies.stream()
            .map(fingerprintingStrategy -> new StrategyEntry(emptyDirectoryHandling, lineEndingHandling, fingerprintingStrategy));
    }

    private static <T> Stream<T> forEachLineEndingHandling(Function<LineEndingHandling, Stream<T>> mapper) {
        // flatMap concatenates the mapper's streams in enum declaration order, so entries are
        // produced in values() order.
        return Arrays.stream(LineEndingHandling.values()).flatMap(mapper);
    }

    private static <T> Stream<T> forEachEmptyDirectoryHandling(Function<EmptyDirectoryHandling, Stream<T>> mapper) {
        return Arrays.stream(EmptyDirectoryHandling.values()).flatMap(mapper);
    }

    private static org.a.c.b.g toLineEndingSensitivity(LineEndingHandling lineEndingHandling) {
        // Any value not listed falls to the default branch and throws, which aborts the factory's
        // construction because this runs inside the constructor's stream.
        switch (lineEndingHandling) {
            case NORMALIZE:
                return org.a.c.b.g.NORMALIZE_LINE_ENDINGS;
            case DEFAULT:
                return org.a.c.b.g.DEFAULT;
            default:
                throw new IllegalArgumentException("Unsupported LineEndingHandling value: " + lineEndingHandling);
        }
    }

    private static b_2 toDirectorySensitivity(EmptyDirectoryHandling emptyDirectoryHandling) {
        // Maps DEFAULT to DEFAULT and IGNORE to IGNORE_DIRECTORIES; other values throw during
        // construction in the same way.
        switch (emptyDirectoryHandling) {
            case DEFAULT:
                return b_2.DEFAULT;
            case IGNORE:
                return b_2.IGNORE_DIRECTORIES;
            default:
                throw new IllegalArgumentException("Unsupported EmptyDirectoryHandling value: " + emptyDirectoryHandling);
        }
    }

    private static ImmutableSet<String> createRuntimeClassPathIgnores(GradleEnterpriseProjectXmlConfiguration config) {
        ImmutableSet.Builder<String> runtimeClassPathIgnores = ImmutableSet.builder();
        // The pom.xml and pom.properties entries under META-INF/maven are always ignored, ahead of
        // any configured patterns.
        runtimeClassPathIgnores.add("META-INF/maven/**/pom.xml");
        runtimeClassPathIgnores.add("META-INF/maven/**/pom.properties");
        runtimeClassPathIgnores.addAll(config.normalization.runtimeClassPath.ignoredFiles);
        if (config.normalization.runtimeClassPath.metaInf.ignoreManifest) {
            runtimeClassPathIgnores.add("META-INF/MANIFEST.MF");
        }
        if (config.normalization.runtimeClassPath.metaInf.ignoreCompletely) {
            runtimeClassPathIgnores.add("META-INF/**");
        }
        return runtimeClassPathIgnores.build();
    }

    private static SortedMap<String, SortedSet<String>> createPropertiesNormalizations(GradleEnterpriseProjectXmlConfiguration config) {
        PropertiesNormalization metaInfPropertiesNormalization = new PropertiesNormalization();
        metaInfPropertiesNormalization.path = "META-INF/**/*.properties";
        metaInfPropertiesNormalization.ignoredProperties.addAll(config.normalization.runtimeClassPath.metaInf.ignoredProperties);
        Stream<PropertiesNormalization> metaInfPropertiesNormalizations = Stream.of(metaInfPropertiesNormalization);
        Stream<PropertiesNormalization> otherPropertiesNormalizations = config.normalization.runtimeClassPath.propertiesNormalizations.stream();

        return Stream.concat(metaInfPropertiesNormalizations, otherPropertiesNormalizations)
            .collect(Collectors.toMap(
                it -> it.path,
                it -> new TreeSet<>(it.ignoredProperties),
                FingerprintStrategyFactory::unionSorted,
                TreeMap::new
            ));
    }

    private static SortedSet<String> unionSorted(SortedSet<String> a, SortedSet<String> b) {
        // Builds a new set rather than adding to either argument, so neither input set is changed.
        SortedSet<String> union = new TreeSet<>(a);
        union.addAll(b);
        return union;
    }

    private static SortedSet<String> createManifestAttributeIgnores(GradleEnterpriseProjectXmlConfiguration config) {
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale, and
        // attributes differing only in case collapse into one entry; the TreeSet then sorts them.
        return config.normalization.runtimeClassPath.metaInf.ignoredAttributes.stream()
            .map(it -> it.toLowerCase(Locale.ROOT))
            .collect(Collectors.toCollection(TreeSet::new));
    }

    public org.a.c.b.f getStrategy(Normalization id) {
        // Returns null when no strategy was registered for the given Normalization.
        return fingerprintingStrategies.get(id);
    }

    private static class StrategyEntry {
        private final Normalization id;
        private final org.a.c.b.f strategy;

        private StrategyEntry(@Nullable EmptyDirectoryHandling emptyDirectoryHandling, @Nullable LineEndingHandling lineEndingHandling, org.a.c.b.f strategy) {
            // The id combines the value of strategy.b(), passed to Normalization.forStrategyName,
            // with both handlings, either of which may be null.
            this.id = Normalization.forStrategyName(strategy.b())
                .withEmptyDirectoryHandling(emptyDirectoryHandling)
                .withLineEndingHandling(lineEndingHandling)
                .build();
            this.strategy = strategy;
        }

        /**
         * These accessors are static and take the entry so the constructor can use them as method
         * references for toImmutableMap.
         */
        static org.a.c.b.f getStrategy(StrategyEntry entry) {
            return entry.strategy;
        }

        static Normalization getId(StrategyEntry entry) {
            return entry.id;
        }
    }
}
