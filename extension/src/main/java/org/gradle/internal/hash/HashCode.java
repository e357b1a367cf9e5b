package org.gradle.internal.hash;

import java.util.Arrays;

/**
 * An immutable hash value. Shown as lower-case hex, which is also the file name of a cache entry.
 */
public final class HashCode {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private final byte[] bytes;

    private HashCode(byte[] bytes) {
        this.bytes = bytes;
    }

    public static HashCode fromBytes(byte[] bytes) {
        if (bytes.length == 0) {
            throw new IllegalArgumentException("A hash code must have at least one byte.");
        }
        return new HashCode(bytes.clone());
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HashCode && Arrays.equals(bytes, ((HashCode) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}
