package com.torronix.maven.fingerprint;

import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.caching.disabled.Normalizer;
import com.torronix.maven.common.inject.SessionScoped;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

import org.gradle.api.internal.changedetection.state.FingerprintCache;
import org.gradle.internal.fingerprint.FingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.AbsolutePathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.ClasspathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.IgnoredPathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.NameOnlyFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.RelativePathFingerprintingStrategy;

/**
 * Maps normalizer ids to fingerprinting strategies. Normalizers compare by id, so one read from
 * configuration finds the same strategy as the enum constant. Session-scoped, like the fingerprint
 * cache the classpath strategies keep their jar hashes in.
 */
@SessionScoped
public class FingerprinterRegistry {
    private final Map<String, FingerprintingStrategy> strategiesById = ImmutableMap.<String, FingerprintingStrategy>builder()
        .put(NormalizationStrategy.IGNORED_PATH.getId(), IgnoredPathFingerprintingStrategy.INSTANCE)
        .put(NormalizationStrategy.NAME_ONLY.getId(), NameOnlyFingerprintingStrategy.INSTANCE)
        .put(NormalizationStrategy.RELATIVE_PATH.getId(), RelativePathFingerprintingStrategy.INSTANCE)
        .put(NormalizationStrategy.ABSOLUTE_PATH.getId(), AbsolutePathFingerprintingStrategy.INSTANCE)
        // Absolute, since MojoFingerprinter matches outputs before and after execution by absolute
        // path.
        .put(NormalizationStrategy.OUTPUT.getId(), AbsolutePathFingerprintingStrategy.IGNORE_MISSING)
        .build();
    /**
     * Classpath entries in order: a jar by its entries' names and contents, a class directory's
     * files by their path below it. COMPILE_CLASSPATH follows the same rule.
     */
    private final List<String> classpathIds = ImmutableList.of(NormalizationStrategy.CLASSPATH.getId(), NormalizationStrategy.COMPILE_CLASSPATH.getId());
    /**
     * Keyed by id and ignored-file patterns, as projects may ignore different files.
     */
    private final ConcurrentMap<List<Object>, FingerprintingStrategy> classpathStrategies = new ConcurrentHashMap<>();
    private final FingerprintCache fingerprintCache;

    @Inject
    public FingerprinterRegistry(FingerprintCache fingerprintCache) {
        this.fingerprintCache = fingerprintCache;
    }

    /**
     * Throws IllegalArgumentException for an id no strategy is registered under.
     */
    public FingerprintingStrategy forStrategy(Normalizer normalizer) {
        return forStrategy(normalizer, ImmutableList.of());
    }

    /**
     * @param ignoredFiles the project's runtime classpath patterns of files to leave out; only the
     * classpath strategies use them
     */
    public FingerprintingStrategy forStrategy(Normalizer normalizer, List<String> ignoredFiles) {
        String id = normalizer.getId();
        if (classpathIds.contains(id)) {
            return classpathStrategies.computeIfAbsent(ImmutableList.of(id, ImmutableList.copyOf(ignoredFiles)),
                key -> new ClasspathFingerprintingStrategy(id, ignoredFiles, fingerprintCache));
        }
        FingerprintingStrategy strategy = strategiesById.get(id);
        if (strategy == null) {
            throw new IllegalArgumentException(String.format("Unknown normalization '%s'.", id));
        }
        return strategy;
    }
}
