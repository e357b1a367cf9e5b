package com.torronix.maven.fingerprint;

import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.caching.disabled.Normalizer;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.gradle.internal.fingerprint.FingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.AbsolutePathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.IgnoredPathFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.NameOnlyFingerprintingStrategy;
import org.gradle.internal.fingerprint.impl.RelativePathFingerprintingStrategy;

/**
 * Maps normalizer ids to fingerprinting strategies. Normalizers compare by id, so one read from
 * configuration finds the same strategy as the enum constant.
 */
@Singleton
public class FingerprinterRegistry {
    private final Map<String, FingerprintingStrategy> strategiesById = ImmutableMap.<String, FingerprintingStrategy>builder()
        .put(NormalizationStrategy.IGNORED_PATH.getId(), IgnoredPathFingerprintingStrategy.INSTANCE)
        .put(NormalizationStrategy.NAME_ONLY.getId(), NameOnlyFingerprintingStrategy.INSTANCE)
        .put(NormalizationStrategy.RELATIVE_PATH.getId(), RelativePathFingerprintingStrategy.INSTANCE)
        .put(NormalizationStrategy.ABSOLUTE_PATH.getId(), AbsolutePathFingerprintingStrategy.INSTANCE)
        // Classpath entries in order: a jar by its name and content, a class directory's files by
        // their path below it.
        .put(NormalizationStrategy.CLASSPATH.getId(), RelativePathFingerprintingStrategy.INSTANCE)
        .put(NormalizationStrategy.COMPILE_CLASSPATH.getId(), RelativePathFingerprintingStrategy.INSTANCE)
        // Absolute, since MojoFingerprinter matches outputs before and after execution by absolute
        // path.
        .put(NormalizationStrategy.OUTPUT.getId(), AbsolutePathFingerprintingStrategy.IGNORE_MISSING)
        .build();

    @Inject
    public FingerprinterRegistry() {
    }

    /**
     * Throws IllegalArgumentException for an id no strategy is registered under.
     */
    public FingerprintingStrategy forStrategy(Normalizer normalizer) {
        FingerprintingStrategy strategy = strategiesById.get(normalizer.getId());
        if (strategy == null) {
            throw new IllegalArgumentException(String.format("Unknown normalization '%s'.", normalizer.getId()));
        }
        return strategy;
    }
}
