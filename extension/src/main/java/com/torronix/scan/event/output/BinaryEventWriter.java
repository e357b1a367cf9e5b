package com.torronix.scan.event.output;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the binary parts of the event stream that {@link JsonEventSink} writes. Its byte layout:
 * <ul>
 * <li>varint: an int as unsigned LEB128, 7 bits per byte, least significant group first, the high bit (0x80) set on
 * every byte but the last (1 to 5 bytes). With optimizePositive false the value is zig-zag encoded first,
 * {@code (v << 1) ^ (v >> 31)}, so small negative values stay short; with true it is written as is (a negative value
 * then takes 5 bytes).</li>
 * <li>varlong: the same for a long, zig-zag {@code (v << 1) ^ (v >> 63)}, 1 to 10 bytes.</li>
 * <li>char: the UTF-16 code unit as a varint (1 to 3 bytes). A string is therefore written as varint(length in chars)
 * followed by each char as a varint.</li>
 * <li>short: 2 bytes, big-endian.</li>
 * <li>boolean: 1 byte, 1 for true, 0 for false.</li>
 * </ul>
 * Other bytes pass through unchanged.
 */
public final class BinaryEventWriter extends FilterOutputStream {

    public BinaryEventWriter(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void writeVarInt(int value, boolean optimizePositive) throws IOException {
        int v = optimizePositive ? value : (value << 1) ^ (value >> 31);
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    public void writeVarLong(long value, boolean optimizePositive) throws IOException {
        long v = optimizePositive ? value : (value << 1) ^ (value >> 63);
        while ((v & ~0x7FL) != 0) {
            out.write((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    public void writeChar(char value, boolean optimizePositive) throws IOException {
        writeVarInt(value, optimizePositive);
    }

    public void writeShort(int value) throws IOException {
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public void writeBoolean(boolean value) throws IOException {
        out.write(value ? 1 : 0);
    }
}
