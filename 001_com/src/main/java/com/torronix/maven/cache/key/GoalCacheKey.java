/*
 * Result of computing a cache key for one goal execution. It holds the Cacheability, the final
 * hash if one was produced, and the implementation, value and input-file fingerprints plus the
 * output property names. It implements CacheKey by exposing that hash as a string, so callers must
 * know a hash exists before asking for the string form, which throws otherwise.
 */
package com.torronix.maven.cache.key;

import com.torronix.maven.common.mojo.MojoContext;
import com.torronix.scan.eventmodel.Nullable;

import java.util.SortedMap;
import java.util.SortedSet;

import org.shared.caching.CacheKey;
import org.shared.core.fingerprint.FileCollectionFingerprint;
import org.shared.core.hash.HashValue;

public class GoalCacheKey implements CacheKey {

    /**
     * Kept apart from the hash; the constructor does not check that a non-cacheable result comes
     * with a null hash, or the reverse.
     */
    private final Cacheability cacheability;

    // Might be null if the key could not be computed.
    @Nullable
    private final HashValue cacheKeyHash;

    private final ImplementationFingerprint implementationFingerprint;
    private final SortedMap<String, HashParticipant> valueFingerprints;
    private final SortedMap<String, FileCollectionFingerprint> inputFileFingerprints;
    private final SortedSet<String> outputPropertyNames;

    private final MojoContext goalExecution;

    public GoalCacheKey(Cacheability cacheability,
                        @Nullable HashValue hashCode,
                        ImplementationFingerprint implementationFingerprint,
                        SortedMap<String, HashParticipant> valueFingerprints,
                        SortedMap<String, FileCollectionFingerprint> inputFileFingerprints,
                        SortedSet<String> outputPropertyNames,
                        MojoContext goalExecution) {
        this.cacheability = cacheability;
        this.cacheKeyHash = hashCode;
        this.implementationFingerprint = implementationFingerprint;
        this.valueFingerprints = valueFingerprints;
        this.inputFileFingerprints = inputFileFingerprints;
        this.outputPropertyNames = outputPropertyNames;
        this.goalExecution = goalExecution;
    }

    public Cacheability getCacheability() {
        return cacheability;
    }

    @Override
    public String getHashCode() {
        // Throws rather than returning null. Code that may hold an uncomputed key can use
        // getHashBytes, which reports absence as null.
        if (cacheKeyHash == null) {
            throw new IllegalStateException("Cache key could not be computed.");
        }
        return cacheKeyHash.toString();
    }

    @Nullable
    public byte[] getHashBytes() {
        // Null exactly in the case where getHashCode throws.
        return cacheKeyHash != null ? cacheKeyHash.toByteArray() : null;
    }

    public ImplementationFingerprint getImplementationFingerprint() {
        return implementationFingerprint;
    }

    public SortedMap<String, HashParticipant> getValueFingerprints() {
        return valueFingerprints;
    }

    public SortedMap<String, FileCollectionFingerprint> getInputFileFingerprints() {
        return inputFileFingerprints;
    }

    public SortedSet<String> getOutputPropertyNames() {
        return outputPropertyNames;
    }

    public MojoContext getGoalExecution() {
        return goalExecution;
    }

    @Override
    public String getDisplayName() {
        // The display name is the hash string, so this throws in the same case as getHashCode.
        return getHashCode();
    }

}
