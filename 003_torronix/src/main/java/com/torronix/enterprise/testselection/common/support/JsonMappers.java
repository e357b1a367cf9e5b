/*
 * Builds two Jackson mappers once, at class initialization, and hands them out as shared
 * instances. One is a binary Smile mapper and one is a text JSON mapper. Both get the same date
 * handling from configure. Only the JSON mapper also ignores unknown properties and skips default
 * values on output.
 */
package com.torronix.enterprise.testselection.common.support;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonInclude;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.DeserializationFeature;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.SerializationFeature;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.dataformat.smile.databind.SmileMapper;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JsonMappers {

    /**
     * Both fields are set once during static initialization, so every caller shares the same
     * configured instance.
     */
    private static final SmileMapper smileMapper = createSmileMapper();

    private static final ObjectMapper objectMapper = createObjectMapper();

    public static SmileMapper getSmileMapper() {
        return smileMapper;
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    private static SmileMapper createSmileMapper() {
        SmileMapper mapper = new SmileMapper();
        // The cast holds because configure returns the same mapper it was given, as Jackson's
        // disable and registerModule calls return the mapper itself.
        return (SmileMapper) configure(mapper);
    }

    private static ObjectMapper createObjectMapper() {
        // Unknown JSON fields are skipped instead of failing the read, and null or default-valued
        // properties are left out of written JSON. The Smile mapper keeps Jackson's defaults for
        // both settings.
        ObjectMapper json = new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        return configure(json);
    }

    private static ObjectMapper configure(ObjectMapper mapper) {
        // java.time values are handled through JavaTimeModule. With nanosecond timestamps
        // disabled, any numeric timestamps are written and read as milliseconds.
        return mapper.disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
                .disable(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS)
                .registerModule(new JavaTimeModule());
    }
}
