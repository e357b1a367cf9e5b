/*
 * Immutable event record describing one artifact cache location by a numeric id, a location name
 * and a URL. The constructor passes the name and URL through Assertions.notNull. equals, hashCode
 * and toString all read the same three fields, so two records built from equal values compare
 * equal and hash alike.
 */
package com.torronix.scan.eventmodel.gradle;

import com.torronix.enterprise.java.Assertions;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.HashId;

import java.util.Objects;

@GradleVersion
@PluginVersion
public class ArtifactCacheLocation_1_0 implements EventData {
    /**
     * Primitive long, so it can never be null, and equals compares it with ==.
     */
    public final long id;
    public final String locationName;
    public final String url;

    @JsonCreator
    public ArtifactCacheLocation_1_0(
        @HashId
        long id,
        String locationName,
        String url
    ) {
        this.id = id;
        this.locationName = Assertions.notNull(locationName);
        this.url = Assertions.notNull(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactCacheLocation_1_0 other = (ArtifactCacheLocation_1_0) o;
        return id == other.id && Objects.equals(locationName, other.locationName) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, which keeps equal records hashing to the
        // same value.
        return Objects.hash(id, locationName, url);
    }

    @Override
    public String toString() {
        return "ArtifactCacheLocation_1_0{" +
            "id=" + id +
            ", locationName='" + locationName + '\'' +
            ", url='" + url + '\'' +
            '}';
    }
}
