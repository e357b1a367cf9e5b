/*
 * JSON model of an edge; Jackson reads it as ImmutableEdge, which requires identifier,
 * locationName and publicAddress, while only the public address is exposed.
 */
package com.torronix.enterprise.agent.checkin.api.model.edge;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableEdge.class)
@JsonDeserialize(as = ImmutableEdge.class)
public interface Edge {
    URI getPublicAddress();
}
