package org.gradle.caching.internal.packaging.impl;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the archives TarOutput writes, one entry at a time.
 */
class TarInput {
    private final InputStream in;
    private long remaining;
    private long padding;

    TarInput(InputStream in) {
        this.in = in;
    }

    static final class Entry {
        final String name;
        final char type;
        final int mode;
        final long size;

        private Entry(String name, char type, int mode, long size) {
            this.name = name;
            this.type = type;
            this.mode = mode;
            this.size = size;
        }
    }

    /**
     * Skips what is left of the previous entry. Returns null at the end of the archive.
     */
    Entry next() throws IOException {
        skip(remaining + padding);
        remaining = 0;
        padding = 0;
        byte[] header = new byte[TarOutput.BLOCK];
        if (!readBlock(header)) {
            return null;
        }
        String longName = null;
        if (header[156] == TarOutput.LONG_NAME) {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            long size = octal(header, 124, 12);
            copy(name, size);
            skip(padding(size));
            longName = new String(name.toByteArray(), StandardCharsets.UTF_8).replaceAll("\u0000+$", "");
            if (!readBlock(header)) {
                throw new EOFException("Archive ended after a long name entry.");
            }
        }
        long stored = octal(header, 148, 8);
        for (int i = 148; i < 156; i++) {
            header[i] = ' ';
        }
        if (stored != TarOutput.checksum(header)) {
            throw new IOException("Corrupt tar header.");
        }
        String name = longName != null ? longName : cString(header, 0, 100);
        long size = octal(header, 124, 12);
        remaining = size;
        padding = padding(size);
        return new Entry(name, (char) header[156], (int) octal(header, 100, 8), size);
    }

    /**
     * The content of the current entry; closing it does not close the archive.
     */
    InputStream content() {
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                if (remaining <= 0) {
                    return -1;
                }
                int b = in.read();
                if (b < 0) {
                    throw new EOFException("Archive ended inside an entry.");
                }
                remaining--;
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (remaining <= 0) {
                    return -1;
                }
                int n = in.read(b, off, (int) Math.min(len, remaining));
                if (n < 0) {
                    throw new EOFException("Archive ended inside an entry.");
                }
                remaining -= n;
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                if (n <= 0 || remaining <= 0) {
                    return 0;
                }
                long skipped = in.skip(Math.min(n, remaining));
                remaining -= skipped;
                return skipped;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * A zero block, or the end of the stream, ends the archive.
     */
    private boolean readBlock(byte[] block) throws IOException {
        int read = 0;
        while (read < block.length) {
            int n = in.read(block, read, block.length - read);
            if (n < 0) {
                if (read == 0) {
                    return false;
                }
                throw new EOFException("Archive ended inside a header.");
            }
            read += n;
        }
        for (byte b : block) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    private void copy(ByteArrayOutputStream out, long size) throws IOException {
        for (long i = 0; i < size; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("Archive ended inside an entry.");
            }
            out.write(b);
        }
    }

    private void skip(long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("Archive ended inside an entry.");
                }
                n = 1;
            }
            count -= n;
        }
    }

    private static long padding(long size) {
        long rest = size % TarOutput.BLOCK;
        return rest == 0 ? 0 : TarOutput.BLOCK - rest;
    }

    private static String cString(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static long octal(byte[] header, int offset, int length) {
        String field = cString(header, offset, length).trim();
        return field.isEmpty() ? 0 : Long.parseLong(field, 8);
    }
}
