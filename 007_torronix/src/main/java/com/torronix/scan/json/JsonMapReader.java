package com.torronix.scan.json;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonParser;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonMapReader {

    /*
     * Reads an object literal from the parser, where all values are assumed to be strings.
     * Will fail with IllegalStateException on non-string values.
     */
    public static Map<String, String> readStringMap(JsonParser parser) throws IOException {
        require(parser.nextToken().isStructStart(), "Expected object start");
        Map<String, String> values = new LinkedHashMap<>();
        String name;
        while ((name = parser.nextFieldName()) != null) {
            JsonToken valueType = parser.nextValue();
            switch (valueType) {
                case VALUE_STRING:
                    values.put(name, parser.getValueAsString());
                    break;
                case VALUE_NULL:
                    values.put(name, null);
                    break;
                default:
                    throw new IllegalStateException("Value for key '" + name + "' is not a string (is: " + valueType + ")");
            }
        }
        require(parser.getCurrentToken().isStructEnd(), "Expected object end");
        return values;
    }

    private static void require(boolean cond, String message) {
        if (!cond) {
            throw new IllegalArgumentException(message);
        }
    }

}
