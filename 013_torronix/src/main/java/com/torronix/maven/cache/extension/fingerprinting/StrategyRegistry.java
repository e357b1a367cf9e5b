/*
 * Builds a lookup table from fingerprint policies to Gradle fingerprinting strategies once, at
 * construction, and getStrategy only reads from it afterwards. The normalization configuration is
 * read once. The ignored manifest attributes and properties derived from it are shared by the
 * fingerprint cache service and by the runtime classpath strategies. The compile classpath
 * strategy is registered once with no handling in its key. Runtime classpath strategies are
 * registered once per line-ending handling, and path strategies once per combination of
 * line-ending and empty-directory handling. Each key is derived from the strategy's own identifier
 * plus those handling values.
 */
package com.torronix.maven.cache.extension.fingerprinting;

import com.google.inject.Inject;
import com.torronix.maven.common.cache.fingerprint.FingerprintPolicy;
import com.torronix.maven.common.cache.fingerprint.FingerprintPolicy.EmptyDirectoryHandling;
import com.torronix.maven.common.cache.fingerprint.FingerprintPolicy.LineEndingHandling;
import com.torronix.maven.common.configuration.DevelocityProjectConfiguration;
import com.torronix.maven.common.configuration.DevelocityProjectConfiguration.NormalizationSpecConfigurationBase;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.tuple.Pair;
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

import org.gradle.api.internal.changedetection.state.AbiExtractingClasspathResourceHasher;
import org.gradle.api.internal.changedetection.state.CachingResourceHasher;
import org.gradle.api.internal.changedetection.state.IgnoringResourceEntryFilter;
import org.gradle.api.internal.changedetection.state.IgnoringResourceFilter;
import org.gradle.api.internal.changedetection.state.LineEndingNormalizingFileSystemLocationSnapshotHasher;
import org.gradle.api.internal.changedetection.state.ResourceEntryFilter;
import org.gradle.api.internal.changedetection.state.ResourceSnapshotterCacheService;
import org.gradle.api.internal.changedetection.state.RuntimeClasspathResourceHasher;
import org.gradle.internal.fingerprint.DirectorySensitivity;
import org.gradle.internal.fingerprint.FingerprintingStrategy;
import org.gradle.internal.fingerprint.LineEndingSensitivity;
import org.gradle.internal.fingerprint.classpath.impl.ClasspathFingerprintingStrategy;
import org.gradle.internal.fingerprint.hashing.FileSystemLocationSnapshotHasher;
import org.gradle.internal.fingerprint.impl.AbsolutePathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.IgnoredPathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.NameOnlyFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.RelativePathFingerprintingStrategy;

class StrategyRegistry {

    /**
     * Immutable once the constructor finishes, so lookups need no synchronization beyond safe
     * publication of this object.
     */
    private final Map<FingerprintPolicy, FingerprintingStrategy> strategiesByKey;

    @Inject
    public StrategyRegistry(CalculateCacheKeyDetails fingerprintCache,
                            Interner<String> stringInterner,
                            DevelocityProjectConfiguration develocityProjectConfiguration,
                            LibraryVersion gradleLibraryVersion) {
        NormalizationSpecConfigurationBase normalization = develocityProjectConfiguration.getNormalization();
        SortedSet<String> normalizedManifestAttributeIgnores = manifestAttributeIgnores(normalization);
        SortedMap<String, SortedSet<String>> normalizedPropertiesIgnores = propertiesNormalizations(normalization);
        // One cache service instance is shared by the compile strategy, through its caching
        // hasher, and by every runtime classpath strategy, so they all see the same ignore sets.
        FingerprintCacheService fingerprintCacheService = new FingerprintCacheService(fingerprintCache, normalizedManifestAttributeIgnores, normalizedPropertiesIgnores, gradleLibraryVersion);
        // Both handlings are null here because compile classpath fingerprinting is not varied by
        // line endings or empty directories.
        Stream<StrategyEntry> compileStrategies = wrapStrategies(null, null, compileClasspathStrategies(stringInterner, fingerprintCacheService));
        // one set of strategies per line ending handling, path strategies additionally per empty directory handling
        Stream<StrategyEntry> runtimeAndPathStrategies = lineEndingVariants(lineEndingHandling -> {
            // A separate content hasher is made for each line-ending handling. It is shared by the
            // ignored-path strategy and the three path strategies of the same iteration.
            FileSystemLocationSnapshotHasher normalizedContentHasher = LineEndingNormalizingFileSystemLocationSnapshotHasher.wrap(FileSystemLocationSnapshotHasher.DEFAULT, toLineEndingSensitivity(lineEndingHandling));
            // Runtime classpath entries carry a null empty-directory handling, while path entries
            // carry both handlings.
            return Stream.concat(
                wrapStrategies(null, lineEndingHandling, runtimeClasspathStrategies(stringInterner, normalizedContentHasher, lineEndingHandling, normalization, normalizedManifestAttributeIgnores, normalizedPropertiesIgnores, fingerprintCacheService)),
                emptyDirectoryVariants(emptyDirectoryHandling -> wrapStrategies(emptyDirectoryHandling, lineEndingHandling, pathStrategies(stringInterner, emptyDirectoryHandling, normalizedContentHasher)))
            );
        });
        // toImmutableMap throws IllegalArgumentException on a duplicate key, so two strategies
        // with the same identifier and handlings would abort construction. If each enum had only
        // the two values the switches accept, the map would hold 1 + 2×2 + 3×2×2 = 17 entries.
        strategiesByKey = Stream.concat(compileStrategies, runtimeAndPathStrategies)
            .collect(ImmutableMap.toImmutableMap(it -> it.key, it -> it.strategy));
    }

    private static Collection<FingerprintingStrategy> compileClasspathStrategies(Interner<String> stringInterner,
                                                                                 FingerprintCacheService fingerprintCacheService) {
        // The ABI-extracting hasher is wrapped in a CachingResourceHasher backed by the shared
        // cache service.
        return ImmutableSet.of(ClasspathFingerprintingStrategy.compileClasspath(
            new CachingResourceHasher(AbiExtractingClasspathResourceHasher.DEFAULT, fingerprintCacheService),
            fingerprintCacheService,
            stringInterner
        ));
    }

    private static Collection<FingerprintingStrategy> runtimeClasspathStrategies(Interner<String> stringInterner,
                                                                                 FileSystemLocationSnapshotHasher normalizedContentHasher,
                                                                                 LineEndingHandling defaultHandling,
                                                                                 NormalizationSpecConfigurationBase normalization,
                                                                                 SortedSet<String> normalizedManifestAttributeIgnores, SortedMap<String, SortedSet<String>> normalizedPropertiesIgnores,
                                                                                 ResourceSnapshotterCacheService fingerprintCacheService) {
        // The runtime classpath strategy takes the sensitivity directly, while the ignored-path
        // strategy gets it through the already wrapped content hasher.
        LineEndingSensitivity sensitivity = toLineEndingSensitivity(defaultHandling);
        return ImmutableSet.of(
            new IgnoredPathFingerprintingStrategy(normalizedContentHasher),
            ClasspathFingerprintingStrategy.runtimeClasspath(
                new IgnoringResourceFilter(runtimeClasspathIgnores(normalization)),
                new IgnoringResourceEntryFilter(ImmutableSet.copyOf(normalizedManifestAttributeIgnores)), // manifest ignores
                propertyFilters(normalizedPropertiesIgnores),
                new RuntimeClasspathResourceHasher(),
                fingerprintCacheService,
                stringInterner,
                sensitivity
            )
        );
    }

    private static Collection<FingerprintingStrategy> pathStrategies(Interner<String> stringInterner,
                                                                     EmptyDirectoryHandling emptyDirectoryHandling,
                                                                     FileSystemLocationSnapshotHasher normalizedContentHasher) {
        DirectorySensitivity sensitivity = toDirectorySensitivity(emptyDirectoryHandling);
        // All three share the same directory sensitivity and hasher. Only the relative-path
        // strategy also interns path strings.
        return ImmutableSet.of(
            new RelativePathFingerprintingStrategy(stringInterner, sensitivity, normalizedContentHasher),
            new AbsolutePathFingerprintingStrategy(sensitivity, normalizedContentHasher),
            new NameOnlyFingerprintingStrategy(sensitivity, normalizedContentHasher)
        );
    }

    private static Map<String, ResourceEntryFilter> propertyFilters(SortedMap<String, SortedSet<String>> normalizedPropertiesIgnores) {
        // Keys come from a map, so toMap's duplicate-key failure cannot occur here. Each path
        // pattern gets a filter over its own ignored property names.
        return normalizedPropertiesIgnores.entrySet().stream().collect(Collectors.toMap(
            Map.Entry::getKey,
            v -> new IgnoringResourceEntryFilter(ImmutableSet.copyOf(v.getValue())))
        );
    }

    private static Stream<StrategyEntry> wrapStrategies(@Nullable EmptyDirectoryHandling emptyDirectoryHandling, @Nullable LineEndingHandling lineEndingHandling, Collection<FingerprintingStrategy> strategies) {
        // Null handlings are stored in the key as-is, marking dimensions the strategy is not
        // varied by.
        return strategies.stream().map(strategy -> new StrategyEntry(emptyDirectoryHandling, lineEndingHandling, strategy));
    }

    private static <T> Stream<T> lineEndingVariants(Function<LineEndingHandling, Stream<T>> mappingFunctions) {
        // Iterates every declared constant, so adding a constant that toLineEndingSensitivity
        // rejects makes the constructor throw.
        return Arrays.stream(LineEndingHandling.values()).flatMap(mappingFunctions);
    }

    private static <T> Stream<T> emptyDirectoryVariants(Function<EmptyDirectoryHandling, Stream<T>> mappingFunctions) {
        return Arrays.stream(EmptyDirectoryHandling.values()).flatMap(mappingFunctions);
    }

    private static LineEndingSensitivity toLineEndingSensitivity(LineEndingHandling lineEndingHandling) {
        // Only NORMALIZE and DEFAULT are mapped. Any other value throws, which during construction
        // aborts building the registry.
        switch (lineEndingHandling) {
            case NORMALIZE:
                return LineEndingSensitivity.NORMALIZE_LINE_ENDINGS;
            case DEFAULT:
                return LineEndingSensitivity.DEFAULT;
            default:
                throw new IllegalArgumentException("Unsupported LineEndingHandling value: " + lineEndingHandling);
        }
    }

    private static DirectorySensitivity toDirectorySensitivity(EmptyDirectoryHandling emptyDirectoryHandling) {
        // Only DEFAULT and IGNORE are mapped. Any other value throws, with the same effect during
        // construction as for line endings.
        switch (emptyDirectoryHandling) {
            case DEFAULT:
                return DirectorySensitivity.DEFAULT;
            case IGNORE:
                return DirectorySensitivity.IGNORE_DIRECTORIES;
            default:
                throw new IllegalArgumentException("Unsupported EmptyDirectoryHandling value: " + emptyDirectoryHandling);
        }
    }

    private static ImmutableSet<String> runtimeClasspathIgnores(NormalizationSpecConfigurationBase normalization) {
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();

        // The two Maven pom metadata patterns are ignored regardless of configuration.
        builder.add("META-INF/maven/**/pom.xml");
        builder.add("META-INF/maven/**/pom.properties");

        // User patterns follow the fixed ones. The builder drops repeats, so a user-supplied copy
        // of a fixed pattern adds nothing.
        builder.addAll(normalization.getRuntimeClassPath().getIgnoredFiles());

        if (normalization.getRuntimeClassPath().getMetaInf().getIgnoreManifest()) {
            builder.add("META-INF/MANIFEST.MF");
        }
        if (normalization.getRuntimeClassPath().getMetaInf().getIgnoreCompletely()) {
            builder.add("META-INF/**");
        }

        return builder.build();
    }

    private static SortedMap<String, SortedSet<String>> propertiesNormalizations(NormalizationSpecConfigurationBase normalization) {
        // Each configured normalization becomes a path/ignored-properties pair, and a path may
        // appear more than once.
        Stream<Pair<String, SortedSet<String>>> packageNormalizations = normalization.getRuntimeClassPath().getPropertiesNormalizations().stream()
            .map(it -> Pair.of(it.getPath(), it.getIgnoredProperties()));

        // entries for the same path are merged into one set of ignored properties
        return Stream.concat(Stream.of(Pair.of("META-INF/**/*.properties", normalization.getRuntimeClassPath().getMetaInf().getIgnoredProperties())), packageNormalizations)
            .collect(Collectors.toMap(Pair::getKey, it -> new TreeSet<>(it.getValue()), StrategyRegistry::union, TreeMap::new));
    }

    private static SortedSet<String> union(SortedSet<String> set1, SortedSet<String> set2) {
        // Copies into a new set so neither input is modified, since the merge function may receive
        // sets already placed in the map.
        SortedSet<String> result = new TreeSet<>(set1);
        result.addAll(set2);
        return result;
    }

    private static SortedSet<String> manifestAttributeIgnores(NormalizationSpecConfigurationBase normalization) {
        TreeSet<String> ignoredAttributes;
        // Locale.ROOT keeps the lowercasing independent of the default locale. The fixed
        // attributes added below are lowercased the same way.
        ignoredAttributes = normalization.getRuntimeClassPath().getMetaInf().getIgnoredAttributes().stream()
            .map(s -> s.toLowerCase(Locale.ROOT))
            .collect(Collectors.toCollection(TreeSet::new));

        // attributes that are always ignored
        ignoredAttributes.add("Bnd-LastModified".toLowerCase(Locale.ROOT));
        ignoredAttributes.add("Bundle-Version".toLowerCase(Locale.ROOT));
        ignoredAttributes.add("Eclipse-SourceReferences".toLowerCase(Locale.ROOT));

        return ignoredAttributes;
    }

    public FingerprintingStrategy getStrategy(FingerprintPolicy id) {
        // ImmutableMap.get returns null when no entry matches, for example a policy combining an
        // identifier with handling values it was never registered under.
        return strategiesByKey.get(id);
    }

    /**
     * Pairs a strategy with the policy key it is registered under, built from the strategy's
     * identifier and the given handlings.
     */
    private static class StrategyEntry {
        private final FingerprintPolicy key;
        private final FingerprintingStrategy strategy;

        private StrategyEntry(@Nullable EmptyDirectoryHandling emptyDirectoryHandling,
                              @Nullable LineEndingHandling lineEndingHandling,
                              FingerprintingStrategy strategy) {
            this.key = FingerprintPolicy.builder(strategy.getIdentifier())
                .withEmptyDirectoryHandling(emptyDirectoryHandling)
                .withLineEndingHandling(lineEndingHandling)
                .build();
            this.strategy = strategy;
        }
    }

}
