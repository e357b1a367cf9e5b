/*
 * Turns access-key text into an AccessKeyRegistry that maps server hosts to keys. A file is read
 * through OrderedProperties into numbered entries, which parseEntries then checks. A single
 * environment-style value goes straight through parseValue. Both paths accept a comma-separated
 * host list before the key, give each host the same key, and stop at the first malformed entry
 * with a failed ParseResult instead of throwing.
 */
package com.torronix.scan.plugin.internal.accesskey;

import com.torronix.enterprise.agent.common.InvalidStateAccessException;
import com.torronix.scan.eventmodel.Preconditions;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccessKeyParser {

    public static ParseResult parse(Reader fileReader) throws IOException {
        return parseEntries(readEntries(Preconditions.checkNotNull(fileReader)));
    }

    /**
     * Host list and key are trimmed, so an entry whose host list or key is blank is malformed. An
     * empty segment such as the middle one in "a.com,,b.com" is also malformed. Example: the entry
     * "a.com,b.com" = "k1" maps both hosts to k1. A host that appears again in a later entry takes
     * that later key.
     */
    private static ParseResult parseEntries(List<ParsedEntry> fileEntries) {
        Map<String, String> accessKeysByHost = new HashMap<>();
        for (ParsedEntry entry : fileEntries) {
            String serversJoined = entry.key.trim();
            String accessKey = entry.value.trim();
            if (serversJoined.isEmpty() || accessKey.isEmpty()) {
                return malformedEntry(entry);
            }
            // String.split drops trailing empty strings, so only leading or inner empty segments
            // reach the empty check below.
            String[] servers = serversJoined.split(",");
            for (String server : servers) {
                server = server.trim();
                if (server.isEmpty()) {
                    return malformedEntry(entry);
                }
                accessKeysByHost.put(server, accessKey);
            }
        }
        return ParseResult.success(new MapAccessKeyRegistry(accessKeysByHost));
    }

    /**
     * The value is split at the first '=' only, so the key itself may contain '='. For example, "
     * h1 , h2 = abc=def " yields hosts h1 and h2, both with key "abc=def". A value without '=', or
     * with a blank side, is malformed.
     */
    public static ParseResult parseValue(String value) {
        String[] array = Preconditions.checkNotNull(value).split("=", 2);
        // no "=" in it?
        if (array.length < 2) {
            return malformedValue();
        }
        String serversJoined = array[0].trim();
        String accessKey = array[1].trim();
        if (serversJoined.isEmpty() || accessKey.isEmpty()) {
            return malformedValue();
        }
        String[] servers = serversJoined.split(",");
        Map<String, String> accessKeysByHost = new HashMap<>();
        for (String server : servers) {
            server = server.trim();
            if (server.isEmpty()) {
                return malformedValue();
            }
            accessKeysByHost.put(server, accessKey);
        }
        return ParseResult.success(new MapAccessKeyRegistry(accessKeysByHost));
    }


    /**
     * A null registry is what marks failure, so success must never be given a null registry.
     */
    public static class ParseResult {
        private final AccessKeyRegistry registry;
        private final String parseError;

        private ParseResult(AccessKeyRegistry registry, String parseError) {
            this.registry = registry;
            this.parseError = parseError;
        }

        public static ParseResult success(AccessKeyRegistry registry) {
            return new ParseResult(registry, null);
        }

        private static ParseResult failure(String parseError) {
            return new ParseResult(null, parseError);
        }

        public boolean isFailure() {
            return registry == null;
        }

        public AccessKeyRegistry getRegistry() {
            if (isFailure()) {
                throw new InvalidStateAccessException();
            }
            return registry;
        }

        public String getParseError() {
            if (!isFailure()) {
                throw new InvalidStateAccessException();
            }
            return parseError;
        }
    }

    private static final class ParsedEntry {
        private final int lineNumber;
        private final String key;
        private final String value;

        private ParsedEntry(int lineNumber, String key, String value) {
            this.lineNumber = lineNumber;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The number given to each entry counts distinct keys in file order, not physical lines.
     * Properties loading skips comments and blank lines, and a repeated key keeps its first
     * position but takes its last value, so error messages refer to this count.
     */
    private static List<ParsedEntry> readEntries(Reader reader) throws IOException {
        OrderedProperties properties = new OrderedProperties();
        List<ParsedEntry> entries = new ArrayList<>();
        properties.loadFromReader(reader);
        int lineNumber = 0;
        for (Map.Entry<String, String> propertiesEntry : properties.entrySet()) {
            entries.add(new ParsedEntry(++lineNumber, propertiesEntry.getKey(), propertiesEntry.getValue()));
        }
        return entries;
    }

    private static ParseResult malformedEntry(ParsedEntry entry) {
        return ParseResult.failure(
            "entry " + entry.lineNumber + " is malformed (expected format: 'server-host=access-key')");
    }

    private static ParseResult malformedValue() {
        return ParseResult.failure("value is malformed (expected format: 'server-host=access-key')");
    }
}
