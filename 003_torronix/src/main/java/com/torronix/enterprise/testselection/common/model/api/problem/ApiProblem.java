/*
 * Describes an error response body as four optional fields: a numeric status and a type, title and
 * detail string. Any or all may be null, and JSON conversion goes through the generated immutable
 * implementation.
 */
package com.torronix.enterprise.testselection.common.model.api.problem;

import com.torronix.annotations.Nullable;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableApiProblem.class)
@JsonDeserialize(as = ImmutableApiProblem.class)
public interface ApiProblem {

    @Nullable
    Integer getStatus();

    @Nullable
    String getType();

    @Nullable
    String getTitle();

    @Nullable
    String getDetail();
}
