/*
 * Holds the result of computing a build cache key for one goal execution: the overall hash, the
 * implementation fingerprint, sorted value and input-file fingerprints, the output property names
 * and the cacheability verdict. Everything is handed in through the constructor and only read back
 * through getters. The hash may be absent, in which case the string accessors fail while
 * getHashBytes returns null.
 */
package com.torronix.maven.caching.disabled;

import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.scan.eventmodel.Nullable;

import java.util.SortedMap;
import java.util.SortedSet;

import org.gradle.caching.BuildCacheKey;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hashable;

public class CacheKey implements BuildCacheKey {
    private CacheabilityResult cacheability;
    /**
     * Null when no key could be computed; getHashCode and getDisplayName then throw
     * IllegalStateException, so callers that may see a missing key should test getHashBytes for
     * null first.
     */
    private final HashCode hashCode;
    private final HashCode implementationFingerprint;
    /**
     * Sorted maps iterate in key order, so walking the fingerprints by property name gives the
     * same order for the same set of names.
     */
    private final SortedMap<String, Hashable> valueFingerprints;
    private final SortedMap<String, CurrentFileCollectionFingerprint> inputFileFingerprints;
    private final SortedSet<String> outputPropertyNames;
    private final ExecutionContext goalExecution;

    public CacheKey(CacheabilityResult cacheability,
                    @Nullable HashCode hashCode,
                    @Nullable HashCode implementationFingerprint,
                    SortedMap<String, Hashable> valueFingerprints,
                    SortedMap<String, CurrentFileCollectionFingerprint> inputFileFingerprints,
                    SortedSet<String> outputPropertyNames,
                    ExecutionContext goalExecution) {
        this.cacheability = cacheability;
        this.hashCode = hashCode;
        this.implementationFingerprint = implementationFingerprint;
        this.valueFingerprints = valueFingerprints;
        this.inputFileFingerprints = inputFileFingerprints;
        this.outputPropertyNames = outputPropertyNames;
        this.goalExecution = goalExecution;
    }

    public CacheabilityResult getCacheability() {
        return cacheability;
    }

    @Override
    public String getHashCode() {
        if (hashCode == null) {
            throw new IllegalStateException("Cache key could not be computed.");
        }
        return hashCode.toString();
    }

    @Nullable
    public byte[] getHashBytes() {
        return hashCode != null ? hashCode.toByteArray() : null;
    }

    @Nullable
    public HashCode getImplementationFingerprint() {
        return implementationFingerprint;
    }

    public SortedMap<String, Hashable> getValueFingerprints() {
        return valueFingerprints;
    }

    public SortedMap<String, CurrentFileCollectionFingerprint> getInputFileFingerprints() {
        return inputFileFingerprints;
    }

    public SortedSet<String> getOutputPropertyNames() {
        return outputPropertyNames;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

    @Override
    public String getDisplayName() {
        // Reuses getHashCode, so a key without a hash has no display name either and throws the
        // same IllegalStateException.
        return getHashCode();
    }
}
