/*
 * Reads one flat JSON object from a Jackson parser into an insertion-ordered map. One method
 * accepts only string or null values; the other also converts numbers and booleans to Java
 * objects.
 */
package com.torronix.scan.json;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonParser;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonMapReader {
    /**
     * Reads a JSON object with string or null values from a JSON parser, advancing its position.
     *
     * @param parser parser positioned before the object
     * @return key value pairs from the input, in input order
     * @throws IOException if parsing fails
     */
    public static Map<String, String> readStringMap(JsonParser parser) throws IOException {
        expect(parser.nextToken().isStructStart(), "Expected object start");
        Map<String, String> values = new LinkedHashMap<>();
        // nextFieldName returns null once the next token is not a field name, which ends the loop
        // at the closing token checked below; a repeated key keeps its first position but takes
        // the later value.
        for (String name = parser.nextFieldName(); name != null; name = parser.nextFieldName()) {
            String value = readStringValue(parser, name, parser.nextValue());
            values.put(name, value);
        }
        expect(parser.getCurrentToken().isStructEnd(), "Expected object end");
        return values;
    }

    /**
     * Only string and null are accepted; e.g. {"a":"x","b":null} gives a=x, b=null, while a number
     * or nested object for a key throws IllegalStateException naming that key.
     */
    private static String readStringValue(JsonParser parser, String name, JsonToken valueType) throws IOException {
        switch (valueType) {
            case VALUE_STRING:
                return parser.getValueAsString();
            case VALUE_NULL:
                return null;
            default:
                throw new IllegalStateException("Value for key '" + name + "' is not a string (is: " + valueType + ")");
        }
    }

    /**
     * Like readStringMap, but also keeps numbers and booleans; nested objects or arrays are
     * rejected.
     */
    public static Map<String, Object> readUntypedMap(JsonParser parser) throws IOException {
        expect(parser.nextToken().isStructStart(), "Expected object start");
        Map<String, Object> values = new LinkedHashMap<>();
        for (String name = parser.nextFieldName(); name != null; name = parser.nextFieldName()) {
            Object value = readUntypedValue(parser, name, parser.nextValue());
            values.put(name, value);
        }
        expect(parser.getCurrentToken().isStructEnd(), "Expected object end");
        return values;
    }

    private static Object readUntypedValue(JsonParser parser, String name, JsonToken valueType) throws IOException {
        switch (valueType) {
            case VALUE_STRING:
                return parser.getValueAsString();
            case VALUE_NULL:
                return null;
            case VALUE_NUMBER_INT:
                // Integers become BigInteger and decimals BigDecimal, so no value is narrowed or
                // rounded, e.g. 1.10 stays 1.10.
                return parser.getBigIntegerValue();
            case VALUE_NUMBER_FLOAT:
                return parser.getDecimalValue();
            case VALUE_TRUE:
                return true;
            case VALUE_FALSE:
                return false;
            default:
                throw new IllegalStateException("Unsupported value type for key '" + name + "' (is: " + valueType + ")");
        }
    }

    /**
     * Structural mismatches raise IllegalArgumentException, unlike the IllegalStateException
     * thrown for bad values.
     */
    private static void expect(boolean cond, String message) {
        if (!cond) {
            throw new IllegalArgumentException(message);
        }
    }
}
