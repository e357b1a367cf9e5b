/*
 * Collects written bytes and passes them as text to an output handler whenever a write ends with a
 * line-end byte, the buffer reaches 1048576 bytes (1 MiB), or the stream is flushed or closed.
 * Delivery depends only on the last byte of each write, so one handler call may carry several
 * lines or a partial line. Writes after close throw IOException, while flush and close stay
 * callable.
 */
package com.torronix.output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class LineBufferingOutputStream extends OutputStream {
    private final OutputHandler handler;
    private final ByteArrayOutputStream buffer;
    /**
     * Only the last byte of the platform separator is kept, so for "\r\n" this is '\n'; '\n' is
     * also always accepted.
     */
    private final byte lineSeparatorByte;
    private boolean closed;

    public LineBufferingOutputStream(OutputHandler handler) {
        this.handler = handler;
        this.buffer = new ByteArrayOutputStream();
        byte[] lineSeparator = System.getProperty("line.separator").getBytes();
        this.lineSeparatorByte = lineSeparator[lineSeparator.length - 1];
    }

    @Override
    public void close() {
        // The flag is set before flushing so buffered text is still delivered, and repeated closes
        // emit nothing because the buffer is empty.
        closed = true;
        flush();
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("The stream has been closed.");
        }

        buffer.write(b);
        if (isLineEnd(b) || buffer.size() >= 1048576) {
            flush();
        }
    }

    private boolean isLineEnd(int b) {
        byte currentByte = (byte)(b & 0xff);
        return currentByte == lineSeparatorByte || currentByte == '\n';
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("The stream has been closed.");
        }

        buffer.write(b, off, len);
        // The len check guards the index; a line end in the middle of the chunk does not trigger
        // delivery on its own.
        if ((len > 0 && isLineEnd(b[off + len - 1])) || buffer.size() >= 1048576) {
            flush();
        }
    }

    @Override
    public void flush() {
        emit(buffer.toByteArray());
        buffer.reset();
    }

    private void emit(byte[] bytes) {
        // Bytes are decoded with the platform default charset, and an empty buffer produces no
        // handler call.
        String text = new String(bytes);
        if (text.length() > 0) {
            handler.text(text);
        }
    }
}
