/*
 * Accumulates values into one hash for a cache key until a caller invalidates it. After that,
 * every put is dropped, buildHash returns empty and getInvalidReason reports why. Each put method
 * forwards to a single ValueHasher only while no reason is set, so the order of the puts decides
 * the resulting hash.
 */
package com.torronix.maven.cache.key;

import java.util.Optional;

import org.shared.core.hash.HashValue;
import org.shared.core.hash.Hashes;
import org.shared.core.hash.ValueHasher;

public class CacheKeyBuilder implements CacheKeyHasher {

    private final ValueHasher hasher = Hashes.newHasher();
    /**
     * Null while the key is valid. Once it is set, every put method becomes a no-op and buildHash
     * yields empty.
     */
    private String invalidReason;

    @Override
    public Optional<HashValue> buildHash() {
        // The hasher is asked for its hash only when no invalid reason is set.
        return invalidReason == null
                ? Optional.of(hasher.hash())
                : Optional.empty();
    }

    @Override
    public Optional<String> getInvalidReason() {
        return Optional.ofNullable(invalidReason);
    }

    @Override
    public void invalidate(String invalidReason) {
        // A later call overwrites an earlier reason. Passing null makes the builder valid again,
        // but values put while it was invalid never reached the hasher.
        this.invalidReason = invalidReason;
    }

    @Override
    public void putBytes(byte[] bytes) {
        if (invalidReason == null) {
            hasher.putBytes(bytes);
        }
    }

    @Override
    public void putBytesRange(byte[] bytes, int off, int len) {
        if (invalidReason == null) {
            hasher.putBytes(bytes, off, len);
        }
    }

    @Override
    public void putByte(byte value) {
        if (invalidReason == null) {
            hasher.putByte(value);
        }
    }

    @Override
    public void putInt(int value) {
        if (invalidReason == null) {
            hasher.putInt(value);
        }
    }

    @Override
    public void putLong(long value) {
        if (invalidReason == null) {
            hasher.putLong(value);
        }
    }

    @Override
    public void putDouble(double value) {
        if (invalidReason == null) {
            hasher.putDouble(value);
        }
    }

    @Override
    public void putBoolean(boolean value) {
        if (invalidReason == null) {
            hasher.putBoolean(value);
        }
    }

    @Override
    public void putString(CharSequence value) {
        if (invalidReason == null) {
            hasher.putString(value);
        }
    }

    @Override
    public void putHash(HashValue hashCode) {
        if (invalidReason == null) {
            hasher.putHash(hashCode);
        }
    }

    @Override
    public void putParticipant(HashParticipant participant) {
        if (invalidReason == null) {
            // The participant writes its own values back through this builder, so each of its puts
            // still passes the invalid check, and it may itself call invalidate.
            participant.appendToHashBuilder(this);
        }
    }

    @Override
    public void putNull() {
        if (invalidReason == null) {
            hasher.putNull();
        }
    }

}
