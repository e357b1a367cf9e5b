/*
 * Parses one console line that may contain ANSI escape sequences. parseTokens writes the line's
 * UTF-8 bytes into a stream from the shared AnsiParser, and the parser reports each token to the
 * given visitor. parseLine uses an AnsiTokenCollector as that visitor, so the result is one
 * factory-built object per styled text segment.
 */
package com.torronix.ansi;

import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.AnsiParser;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.Visitor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class to parse ANSI lines.
 */
public final class AnsiLines {

    private static final AnsiParser parser = new AnsiParser();

    public static <T> List<T> parseLine(String line, LineFactory<T> factory) {
        AnsiTokenCollector<T> visitor = new AnsiTokenCollector<>(factory);
        parseTokens(line, visitor);

        // The result is copied so the caller does not hold the collector's internal list.
        return new ArrayList<>(visitor.getResults());
    }

    public static void parseTokens(String line, Visitor visitor) {
        try {
            try (OutputStream stream = parser.newParser(StandardCharsets.UTF_8.name(), visitor)) {
                stream.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception, so callers of either method
            // need not declare it.
            throw new RuntimeException("Cannot parse console log line.", e);
        }
    }

}
