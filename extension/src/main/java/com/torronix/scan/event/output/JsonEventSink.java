/*
 * Serializes events into one gzip-compressed binary stream. Each record holds a binary header
 * taken from the event's type and timestamps, followed by the event data as JSON. The JSON is
 * first rendered by a shared generator into a reusable in-memory buffer, so its byte length can be
 * written before the bytes themselves. The buffer is emptied after every event.
 */
package com.torronix.scan.event.output;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.torronix.scan.event.wrap.Event;
import com.torronix.scan.json.ReflectiveJsonWriter;
import com.torronix.scan.eventmodel.EventData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class JsonEventSink implements EventSink {

    /**
     * A null root separator stops the generator from writing a space between successive top-level
     * values, so each event's JSON starts cleanly in the reset buffer and its counted length holds
     * only its own bytes.
     */
    private static final MinimalPrettyPrinter prettyPrinter = new MinimalPrettyPrinter((String) null);
    private static final JsonFactory jsonFactory = new JsonFactory();

    private final ReflectiveJsonWriter jsonWriter;
    private final BinaryEventWriter gzipWriter;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
    private final JsonGenerator generator;

    public JsonEventSink(ReflectiveJsonWriter jsonWriter, OutputStream outputStream) throws IOException {
        this.jsonWriter = jsonWriter;
        this.gzipWriter = new BinaryEventWriter(new GZIPOutputStream(outputStream));
        this.generator = jsonFactory.createGenerator(buffer).setPrettyPrinter(prettyPrinter);

    }

    // Writes the event header in binary form, followed by the length-prefixed JSON of the event data.
    @Override
    public void write(Event<? extends EventData> event) throws IOException {
        String baseName = event.eventType.category;
        int eventTypeLength = baseName.length();
        // Example: category "Build" writes length 5, then the five characters, then major and
        // minor, so a reader knows how many chars to consume.
        gzipWriter.writeVarInt(eventTypeLength, true);
        for (int i = 0; i < eventTypeLength; i++) {
            gzipWriter.writeChar(baseName.charAt(i), true);
        }
        gzipWriter.writeShort(event.eventType.major);
        gzipWriter.writeShort(event.eventType.minor);
        gzipWriter.writeVarLong(event.timestamp, true);

        if (event.actualTimestamp == null) {
            gzipWriter.writeBoolean(false);
        } else {
            gzipWriter.writeBoolean(true);
            gzipWriter.writeVarLong(event.actualTimestamp, true);
        }

        gzipWriter.writeVarInt(event.ordinal, true);
        jsonWriter.write(event.data, generator);
        // Flushing pushes the generator's pending output into the buffer; measuring the size
        // before this would undercount the JSON.
        generator.flush();
        gzipWriter.writeVarInt(buffer.size(), true);
        buffer.writeTo(gzipWriter);
        buffer.reset();
    }

    @Override
    public void close() throws IOException {
        gzipWriter.close();
    }
}
