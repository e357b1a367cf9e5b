package org.gradle.internal.hash;

/**
 * Accumulates values into a hash. A value that cannot be hashed marks the hasher invalid; an
 * invalid hasher keeps its first reason and yields no hash.
 */
public interface Hasher {
    void putBytes(byte[] bytes);

    void putLong(long value);

    void putString(CharSequence value);

    void putHash(HashCode hashCode);

    void markAsInvalid(String reason);

    boolean isValid();

    String getInvalidReason();

    /**
     * Throws IllegalStateException when the hasher is invalid.
     */
    HashCode hash();
}
