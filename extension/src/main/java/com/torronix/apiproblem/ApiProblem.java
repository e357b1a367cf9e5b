/*
 * Describes an API error with a required status and type and an optional title and detail.
 * Immutables generates the ApiProblemImpl class, and Jackson uses it for both serialising and
 * deserialising. NON_ABSENT leaves empty optionals out of the JSON. summarize renders a one-line
 * text, and asException wraps the problem in an ApiProblemException.
 */
package com.torronix.apiproblem;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonInclude;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.immutables.value.Value;

/**
 * Represents an error that occurred during the processing of an API request.
 */
@Value.Immutable(copy = false)
@Value.Style(allParameters = true, privateNoargConstructor = true, visibility = Value.Style.ImplementationVisibility.PACKAGE, overshadowImplementation = true, redactedMask = "<redacted>", jdkOnly = true)
@JsonSerialize(as = ApiProblemImpl.class)
@JsonDeserialize(as = ApiProblemImpl.class)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public interface ApiProblem {

    int status();

    String type();

    Optional<String> title();

    Optional<String> detail();

    default String summarize() {
        // LinkedHashMap keeps insertion order and absent optionals are skipped. For example,
        // status 404 with type "x" and no title or detail gives "{status=404, type=x}".
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("status", String.valueOf(status()));
        map.put("type", type());
        title().ifPresent(v -> map.put("title", v));
        detail().ifPresent(v -> map.put("detail", v));

        return map.toString();
    }

    default ApiProblemException asException() {
        return new ApiProblemException(this);
    }
}
