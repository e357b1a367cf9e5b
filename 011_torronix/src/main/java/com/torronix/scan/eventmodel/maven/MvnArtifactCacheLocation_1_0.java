/*
 * Maven event record for one artifact cache location: an id, a location name and a URL. The
 * constructor passes the name and URL through Assertions.notNull. equals, hashCode and toString
 * read the same three fields, so equal values give equal hashes.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.enterprise.java.Assertions;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.HashId;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "2.6")
public class MvnArtifactCacheLocation_1_0 implements EventData {
    /**
     * Primitive, so it cannot be null, and equals compares it with ==.
     */
    public final long id;
    public final String locationName;
    public final String url;

    @JsonCreator
    public MvnArtifactCacheLocation_1_0(
        @HashId
        long id,
        String locationName,
        String url
    ) {
        this.id = id;
        // The fields are final and are set only here, so these two checks are the one place where
        // the name and URL are validated.
        this.locationName = Assertions.notNull(locationName);
        this.url = Assertions.notNull(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MvnArtifactCacheLocation_1_0 other = (MvnArtifactCacheLocation_1_0) o;
        return id == other.id && Objects.equals(locationName, other.locationName) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, locationName, url);
    }

    @Override
    public String toString() {
        return "MvnArtifactCacheLocation_1_0{" +
            "id=" + id +
            ", locationName='" + locationName + '\'' +
            ", url='" + url + '\'' +
            '}';
    }
}
