package com.torronix.maven.fingerprint;

import com.torronix.scan.eventmodel.Nullable;

import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hashable;
import org.gradle.internal.hash.Hasher;

/**
 * The fingerprint of a mojo implementation. One made from the type alone has no hash and makes the
 * cache key it is appended to invalid.
 */
public final class ImplementationFingerprint implements Hashable {
    private final HashCode fingerprint;
    private final String typeName;

    private ImplementationFingerprint(HashCode fingerprint, String typeName) {
        this.fingerprint = fingerprint;
        this.typeName = typeName;
    }

    public static ImplementationFingerprint of(HashCode fingerprint) {
        return new ImplementationFingerprint(fingerprint, null);
    }

    public static ImplementationFingerprint of(Class<?> type) {
        return new ImplementationFingerprint(null, type.getName());
    }

    @Override
    public void appendToHasher(Hasher hasher) {
        if (fingerprint != null) {
            hasher.putHash(fingerprint);
        } else {
            hasher.markAsInvalid("the implementation of " + typeName + " could not be fingerprinted.");
        }
    }

    @Nullable
    public HashCode getFingerprint() {
        return fingerprint;
    }
}
