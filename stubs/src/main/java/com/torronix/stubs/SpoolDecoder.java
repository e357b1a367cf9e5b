/*
 * Stands in for the server's reader of an uploaded build scan: it decodes the spool format that the extension's
 * JsonEventSink writes through BinaryEventWriter, and gives one line per event.
 *
 * Layout read (the whole file is ONE gzip stream; "varint" is Kryo's optimizePositive form: 7 bits per byte, low
 * group first, high bit 0x80 = another byte follows, no zig-zag; an int takes at most 5 bytes; a long at most 9, the
 * 9th byte carrying 8 full bits, so for values below 2^56 it is plain unsigned LEB128). Per event, until the stream ends:
 *   varint     n = length of the event type category (e.g. "MvnProjectStarted")
 *   n x varint one UTF-16 char each (writeChar(c, true))
 *   2 bytes    major version, big-endian short (writeShort)
 *   2 bytes    minor version, big-endian short (writeShort)
 *   varlong    timestamp, epoch milliseconds
 *   1 byte     0 = no actual timestamp, 1 = an actual timestamp follows (writeBoolean)
 *   [varlong   actual timestamp, epoch milliseconds]
 *   varint     ordinal
 *   varint     m = byte length of the JSON body
 *   m bytes    the event data as UTF-8 JSON
 */
package com.torronix.stubs;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

final class SpoolDecoder {

    private static final int MAX_JSON = 64 << 20;

    /** One line per event: ordinal, timestamp, type and version, [actual timestamp,] JSON. */
    static List<String> decode(byte[] upload) throws IOException {
        List<String> events = new ArrayList<>();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(upload))) {
            for (int first; (first = in.read()) >= 0; ) {
                int nameLength = (int) varLong(in, first, 5);
                if (nameLength <= 0 || nameLength > 1024) {
                    throw new IOException("bad event type length " + nameLength + " at event " + events.size());
                }
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < nameLength; i++) {
                    name.append((char) varLong(in, next(in), 3));
                }
                int major = (short) (next(in) << 8 | next(in));
                int minor = (short) (next(in) << 8 | next(in));
                long timestamp = varLong(in, next(in), 9);
                int hasActual = next(in);
                if (hasActual > 1) {
                    throw new IOException("bad boolean " + hasActual + " after the timestamp of " + name);
                }
                Long actual = hasActual == 1 ? varLong(in, next(in), 9) : null;
                long ordinal = varLong(in, next(in), 5);
                long jsonLength = varLong(in, next(in), 5);
                if (jsonLength > MAX_JSON) {
                    throw new IOException("JSON of " + name + " too long: " + jsonLength);
                }
                byte[] json = new byte[(int) jsonLength];
                for (int read = 0, n; read < json.length; read += n) {
                    if ((n = in.read(json, read, json.length - read)) < 0) {
                        throw new EOFException("upload ends inside the JSON of " + name);
                    }
                }
                events.add("#" + ordinal + " " + Instant.ofEpochMilli(timestamp) + " " + name + " " + major + "." + minor
                    + (actual == null ? "" : " (actual " + Instant.ofEpochMilli(actual) + ")")
                    + " " + new String(json, StandardCharsets.UTF_8));
            }
        }
        return events;
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("upload ends inside an event");
        }
        return b;
    }

    /** Kryo-style unsigned varint of at most maxBytes bytes whose first byte is already read; a 9th byte has 8 bits. */
    private static long varLong(InputStream in, int first, int maxBytes) throws IOException {
        long value = first & 0x7F;
        int b = first;
        for (int i = 1; (b & 0x80) != 0; i++) {
            if (i == maxBytes) {
                throw new IOException("varint longer than " + maxBytes + " bytes");
            }
            b = next(in);
            value |= (i == 8 ? (long) b : (long) (b & 0x7F)) << (7 * i);
            if (i == 8) {
                break;
            }
        }
        return value;
    }

    private SpoolDecoder() {
    }
}
