package com.torronix.maven.scan.extension.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers bytes and hands them to the handler one line at a time, or in 1 MiB chunks when no line
 * end arrives.
 */
public final class LineCaptureOutputStream extends OutputStream {

    private final OutputHandler2 handler;
    private final ByteArrayOutputStream buffer;
    private final byte newline;
    private boolean closed;

    LineCaptureOutputStream(OutputHandler2 handler) {
        this.handler = handler;
        this.buffer = new ByteArrayOutputStream();
        final byte[] newlineDefs = System.getProperty("line.separator").getBytes();
        // Only the last byte of the line separator is matched. With "\r\n" that byte is the line
        // feed, so CRLF ends a line once.
        newline = newlineDefs[newlineDefs.length - 1];
    }

    /**
     * Closes the stream. A flush() will be invoked, and the handler's onClose() will
     * be called.
     */
    @Override
    public void close() {
        closed = true;
        flush();
        handler.onClose();
    }

    /**
     * Writes unaltered data to the buffer until an EOL is encountered (as defined by the
     * system property line.separator), or the buffer size exceeds 1MB. Then, flush() is
     * invoked.
     *
     * @param value the byte to write
     * @throws IOException if the stream has been closed
     */
    @Override
    public void write(final int value) throws IOException {
        if (closed) {
            throw new IOException("The stream has been closed.");
        }
        buffer.write(value);

        // The 1 MiB cap (1048576 bytes) forces a flush for output without newlines, so the buffer
        // stays bounded.
        if (isLineEnd(value) || buffer.size() >= 1024*1024) {
            flush();
        }
    }

    private boolean isLineEnd(int value) {
        final byte currentByte = (byte)(value & 0xFF);
        // A bare '\n' also ends a line even when the separator is different.
        return currentByte == newline || currentByte == '\n';
    }

    /**
     * Flush the contents of the buffer to the Handler that was provided in the constructor.
     *
     */
    @Override
    public void flush() {
        // Bytes are decoded with the platform default charset. An empty buffer produces no handler
        // call.
        final String text = new String(buffer.toByteArray());
        if (text.length() > 0) {
            handler.text(text);
        }

        buffer.reset();
    }

}
