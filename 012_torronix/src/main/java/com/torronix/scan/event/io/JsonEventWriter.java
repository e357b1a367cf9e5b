/*
 * Serializes each event into a gzip-compressed stream as a binary envelope followed by a
 * length-prefixed JSON payload. The envelope holds the type base name, the major and minor
 * version, the timestamps and the ordinal, written through EventOutput. The event data goes
 * through ReflectiveJsonWriter into one reused generator whose target is an in-memory buffer. That
 * buffer is copied to the stream and reset at the end of every write.
 */
package com.torronix.scan.event.io;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.event.envelope.Event;
import com.torronix.scan.json.ReflectiveJsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class JsonEventWriter implements EventWriter {

    /**
     * A null root separator keeps the reused generator from writing a separator before each later
     * event's JSON, so every payload starts at its opening brace.
     */
    private static final MinimalPrettyPrinter PRETTY_PRINTER = new MinimalPrettyPrinter(null);
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private final ReflectiveJsonWriter reflectiveWriter;
    private final EventOutput out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4 * 1024);
    private final JsonGenerator generator;

    public JsonEventWriter(OutputStream outputStream) throws IOException {
        this.reflectiveWriter = new ReflectiveJsonWriter();
        this.out = new EventOutput(new GZIPOutputStream(outputStream));
        // One generator lives as long as the writer and always targets the same buffer; only the
        // buffer is reset between events.
        this.generator = JsonEventWriter.newGenerator(buffer);
    }

    public static JsonGenerator newGenerator(OutputStream jsonBuffer) throws IOException {
        return JSON_FACTORY.createGenerator(jsonBuffer).setPrettyPrinter(PRETTY_PRINTER);
    }

    @Override
    public void write(Event<? extends EventData> event) throws IOException {
        // eventType
        String baseName = event.versionedType.getBaseName();
        // The name is written as its length, then one var int per UTF-16 char, e.g. "Foo" gives 3,
        // 70, 111, 111.
        int eventTypeLength = baseName.length();
        out.writeVarInt(eventTypeLength, true);
        for(int i = 0; i < eventTypeLength; i++){
            out.writeVarInt(baseName.charAt(i), true);
        }
        // version
        out.writeInt(event.versionedType.getMajorVersion());
        out.writeInt(event.versionedType.getMinorVersion());

        // timestamp
        out.writeVarLong(event.timestamp, true);
        // A flag tells readers whether the optional original timestamp follows.
        if (event.actualTimestamp == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeVarLong(event.actualTimestamp, true);
        }
        out.writeVarInt(event.ordinal, true);

        reflectiveWriter.write(event.data, generator);
        // Flushing pushes the generator's internally buffered bytes into buffer, so size() covers
        // the whole payload.
        generator.flush();

        out.writeVarInt(buffer.size(), true);
        buffer.writeTo(out);
        buffer.reset();
    }

    @Override
    public void close() {
        out.close();
    }
}
