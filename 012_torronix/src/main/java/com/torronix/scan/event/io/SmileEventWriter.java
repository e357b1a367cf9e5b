/*
 * Serializes each event into a gzip-compressed stream as a compact envelope plus a length-prefixed
 * Smile payload that is itself gzip-compressed at the highest level. The envelope carries the
 * numeric versioned type id instead of the name and version pair, then the timestamps and ordinal.
 * A fresh generator for each event writes into a shared buffer, which is copied out and reset at
 * the end of each write.
 */
package com.torronix.scan.event.io;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.dataformat.smile.SmileParser;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.event.envelope.Event;
import com.torronix.scan.json.ReflectiveJsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class SmileEventWriter implements EventWriter {

    private static final JsonFactory JSON_FACTORY = smileFactory();

    private final ReflectiveJsonWriter reflectiveWriter;
    private final EventOutput out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(8 * 1024);

    public SmileEventWriter(OutputStream outputStream) throws IOException {
        this.reflectiveWriter = new ReflectiveJsonWriter();
        this.out = new EventOutput(new GZIPOutputStream(outputStream));
    }

    /**
     * Headers are turned off on both sides, so payloads carry no Smile header bytes and parsers
     * built from this factory accept them without one.
     */
    public static JsonFactory smileFactory() {
        return SmileFactory.builder()
            .disable(SmileParser.Feature.REQUIRE_HEADER)
            .disable(SmileGenerator.Feature.WRITE_HEADER)
            .build();
    }

    public static JsonGenerator newGenerator(OutputStream payloadBuffer) throws IOException {
        return JSON_FACTORY.createGenerator(new BestCompressionGzipStream(payloadBuffer));
    }

    @Override
    public void write(Event<? extends EventData> event) throws IOException {
        out.writeInt(event.versionedType.getId());
        out.writeVarLong(event.timestamp, true);
        if (event.actualTimestamp == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeVarLong(event.actualTimestamp, true);
        }
        out.writeInt(event.ordinal, true);

        JsonGenerator generator = newGenerator(buffer);
        reflectiveWriter.write(event.data, generator);
        // By Jackson's default, closing the generator also closes its gzip target and writes the
        // gzip trailer; closing a ByteArrayOutputStream has no effect, so buffer stays usable.
        generator.close();

        out.writeInt(buffer.size(), true);
        buffer.writeTo(out);
        buffer.reset();
    }

    @Override
    public void close() {
        out.close();
    }
}
