package org.gradle.internal.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashers. Every value is written with its length first, so "ab"+"c" and "a"+"bc" differ.
 */
public final class Hashing {
    private Hashing() {
    }

    public static Hasher newHasher() {
        return new MessageDigestHasher(newDigest());
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static final class MessageDigestHasher implements Hasher {
        private final MessageDigest digest;
        private String invalidReason;

        private MessageDigestHasher(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        public void putBytes(byte[] bytes) {
            putLong(bytes.length);
            digest.update(bytes);
        }

        @Override
        public void putLong(long value) {
            for (int i = 0; i < 8; i++) {
                digest.update((byte) (value >>> (8 * i)));
            }
        }

        @Override
        public void putString(CharSequence value) {
            putBytes(value.toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void putHash(HashCode hashCode) {
            putBytes(hashCode.toByteArray());
        }

        @Override
        public void markAsInvalid(String reason) {
            if (invalidReason == null) {
                invalidReason = reason;
            }
        }

        @Override
        public boolean isValid() {
            return invalidReason == null;
        }

        @Override
        public String getInvalidReason() {
            return invalidReason;
        }

        @Override
        public HashCode hash() {
            if (invalidReason != null) {
                throw new IllegalStateException("Hash is invalid: " + invalidReason);
            }
            return HashCode.fromBytes(digest.digest());
        }
    }
}
