/*
 * Contract for feeding typed values into a cache-key hash, marking the key invalid with a reason,
 * and reading back either the hash or that reason.
 */
package com.torronix.maven.cache.key;

import java.util.Optional;

import org.shared.core.hash.HashValue;

public interface CacheKeyHasher {

    /**
     * Each call returns a new CacheKeyBuilder with its own hasher and no invalid reason.
     */
    static CacheKeyHasher create() {
        return new CacheKeyBuilder();
    }

    void putBytes(byte[] bytes);

    void putBytesRange(byte[] bytes, int offset, int length);

    void putByte(byte value);

    void putInt(int value);

    void putLong(long value);

    void putDouble(double value);

    void putBoolean(boolean value);

    void putString(CharSequence value);

    void putHash(HashValue hash);

    void putParticipant(HashParticipant value);

    void putNull();

    void invalidate(String reason);

    Optional<HashValue> buildHash();
    Optional<String> getInvalidReason();

}
