package com.torronix.hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * An MD5 digest folded into a long; used as a checksum for ids, not for security.
 */
final class HashDigest implements HashSink {

    private static final byte[] NULL_BYTES = "NULL".getBytes(StandardCharsets.UTF_8);

    private final MessageDigest digest;

    HashDigest() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void put(String value) {
        if (value == null) {
            digest.update(NULL_BYTES);
        } else {
            // The length goes first so "ab","c" and "a","bc" feed different bytes.
            put(value.length());
            digest.update(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void put(boolean value) {
        digest.update((byte) (value ? 1 : 0));
    }

    @Override
    public void put(int value) {
        digest.update(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    @Override
    public void put(List<String> values) {
        put(values.size());
        for (String value : values) {
            put(value);
        }
    }

    /**
     * XOR of the two big-endian halves of the digest; digest() also resets it.
     */
    long getValue() {
        byte[] bytes = digest.digest();
        return readLong(bytes, 0) ^ readLong(bytes, 8);
    }

    void reset() {
        digest.reset();
    }

    private static long readLong(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xffL);
        }
        return value;
    }
}
