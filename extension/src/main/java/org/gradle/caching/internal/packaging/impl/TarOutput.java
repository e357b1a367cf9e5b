package org.gradle.caching.internal.packaging.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a plain ustar archive. Names longer than the 100-byte field go first in a GNU long-name
 * entry.
 */
class TarOutput {
    static final int BLOCK = 512;
    static final char FILE = '0';
    static final char DIRECTORY = '5';
    static final char LONG_NAME = 'L';
    static final String LONG_NAME_ENTRY = "././@LongLink";

    private final OutputStream out;

    TarOutput(OutputStream out) {
        this.out = out;
    }

    void writeBytes(String name, int mode, byte[] content) throws IOException {
        writeHeader(name, FILE, mode, content.length, System.currentTimeMillis());
        out.write(content);
        pad(content.length);
    }

    void writeDirectory(String name, int mode, long lastModified) throws IOException {
        writeHeader(name, DIRECTORY, mode, 0, lastModified);
    }

    /**
     * Fails when the file's length changed since the header was written.
     */
    void writeFile(String name, int mode, File file) throws IOException {
        long size = file.length();
        writeHeader(name, FILE, mode, size, file.lastModified());
        long copied = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while (copied < size && (n = in.read(buffer, 0, (int) Math.min(buffer.length, size - copied))) >= 0) {
                out.write(buffer, 0, n);
                copied += n;
            }
            if (copied != size || in.read() >= 0) {
                throw new IOException(String.format("File '%s' changed while it was packed.", file.getAbsolutePath()));
            }
        }
        pad(size);
    }

    /**
     * Two zero blocks end the archive.
     */
    void finish() throws IOException {
        out.write(new byte[2 * BLOCK]);
        out.flush();
    }

    private void writeHeader(String name, char type, int mode, long size, long lastModified) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        if (nameBytes.length > 100) {
            writeHeader(LONG_NAME_ENTRY, LONG_NAME, 0, nameBytes.length + 1, 0);
            out.write(nameBytes);
            out.write(0);
            pad(nameBytes.length + 1);
        }
        byte[] header = new byte[BLOCK];
        System.arraycopy(nameBytes, 0, header, 0, Math.min(nameBytes.length, 100));
        octal(header, 100, 8, mode & 07777);
        octal(header, 108, 8, 0);
        octal(header, 116, 8, 0);
        octal(header, 124, 12, size);
        octal(header, 136, 12, Math.max(0, lastModified / 1000));
        header[156] = (byte) type;
        System.arraycopy(("ustar\0" + "00").getBytes(StandardCharsets.US_ASCII), 0, header, 257, 8);
        for (int i = 148; i < 156; i++) {
            header[i] = ' ';
        }
        octal(header, 148, 7, checksum(header));
        out.write(header);
    }

    static long checksum(byte[] header) {
        long sum = 0;
        for (byte b : header) {
            sum += b & 0xff;
        }
        return sum;
    }

    /**
     * Zero-padded octal digits, ending with a NUL.
     */
    private static void octal(byte[] header, int offset, int length, long value) {
        String digits = Long.toOctalString(value);
        if (digits.length() > length - 1) {
            throw new IllegalArgumentException("Value " + value + " does not fit a tar header field.");
        }
        StringBuilder field = new StringBuilder();
        for (int i = digits.length(); i < length - 1; i++) {
            field.append('0');
        }
        field.append(digits);
        System.arraycopy(field.toString().getBytes(StandardCharsets.US_ASCII), 0, header, offset, length - 1);
        header[offset + length - 1] = 0;
    }

    private void pad(long size) throws IOException {
        int rest = (int) (size % BLOCK);
        if (rest != 0) {
            out.write(new byte[BLOCK - rest]);
        }
    }
}
