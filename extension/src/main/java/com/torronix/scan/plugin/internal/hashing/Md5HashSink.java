/*
 * Encodes each value it is given as bytes into one MD5 digest, so that IdAllocator can reduce a
 * value to a long. Integers and longs go in big-endian, strings as UTF-8, and null or empty inputs
 * as fixed marker strings. The list methods write the element count before the elements. Callers
 * make any number of put calls, then call digestValue to read the 64-bit result, then call reset
 * before the next value.
 */
package com.torronix.scan.plugin.internal.hashing;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

// used as a simple checksum rather than to provide crypto security
@SuppressFBWarnings(value = "SECMD5", justification = "This class is not used for any cryptographic purposes")
final class Md5HashSink implements HashSink {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Marker bytes written for null and empty inputs, so that these inputs still change the digest
     * instead of adding nothing.
     */
    private static final byte[] NULL_BYTES = "NULL".getBytes(UTF8);
    private static final byte[] EMPTY_BYTES = "EMPTY".getBytes(UTF8);

    private final MessageDigest digest;

    Md5HashSink() {
        try {
            // Every Java platform must support MD5; the checked exception is only rewrapped as
            // unchecked.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void putString(String value) {
        if (value == null) {
            digest.update(NULL_BYTES);
        } else if (value.isEmpty()) {
            digest.update(EMPTY_BYTES);
        } else {
            digest.update(value.getBytes(UTF8));
        }
    }

    @Override
    public void putBytes(byte[] value) {
        if (value == null) {
            digest.update(NULL_BYTES);
        } else {
            digest.update(value);
        }
    }

    @Override
    public void putByteArrays(List<byte[]> values) {
        putInt(values.size());
        for (byte[] value : values) {
            putBytes(value);
        }
    }

    @Override
    public void putEnum(Enum<?> value) {
        // Hashes the constant's name, so reordering the enum's constants does not change the
        // result.
        putString(value.name());
    }

    @Override
    public void putStrings(List<String> values) {
        putInt(values.size());
        for (String value : values) {
            putString(value);
        }
        putInt(values.size());
    }

    @Override
    public void putInteger(Integer value) {
        if (value == null) {
            digest.update(NULL_BYTES);
        } else {
            putInt(value);
        }
    }

    @Override
    public void putInt(int value) {
        // Big-endian: 1 becomes 00 00 00 01.
        digest.update(new byte[] {
            (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value
        });
    }

    public void putBoxedLong(Long value) {
        if (value == null) {
            digest.update(NULL_BYTES);
        } else {
            putLong(value);
        }
    }

    @Override
    public void putLong(long value) {
        // Fills from the last byte backwards, taking the low byte each time, which gives
        // big-endian order: 258 becomes 00 00 00 00 00 00 01 02.
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte)(value & 0xFF);
            value >>= 8;
        }

        digest.update(result);
    }

    @Override
    public void putLongs(List<Long> values) {
        // A null list writes the NULL marker; null elements inside a list are handled one by one
        // by putBoxedLong.
        if (values == null) {
            digest.update(NULL_BYTES);
        } else {
            putInt(values.size());
            for (Long value : values) {
                putBoxedLong(value);
            }
        }
    }

    public long digestValue() {
        final byte[] bytes = digest.digest();
        // Splits the 16-byte MD5 into two big-endian longs and XORs them into one 64-bit value.
        return readLong(bytes, 0) ^ readLong(bytes, 8);
    }

    public void reset() {
        digest.reset();
    }

    private static long readLong(final byte[] bytes, final int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value <<= 8;
            // Masking with 0xffL stops sign extension of negative bytes; without it, byte 0x80
            // would set all the upper bits.
            value |= bytes[offset + i] & 0xffL;
        }
        return value;
    }
}
