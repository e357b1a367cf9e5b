/*
 * Immutable value pairing an artifact cache location name with its URL, both rejected when null at
 * construction. writeTo emits the two as strings, name before URL, and equality and hashing cover
 * both fields, so two instances built from the same name and URL compare equal.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.artifactcache;

import com.torronix.enterprise.java.Assertions;
import com.torronix.scan.plugin.internal.serialization.ValueWriter;
import com.torronix.scan.plugin.internal.serialization.WritableValue;

import java.util.Objects;

public final class ArtifactCacheLocation implements WritableValue {
    public final String locationName;
    public final String url;

    public ArtifactCacheLocation(String locationName, String url) {
        this.locationName = Assertions.checkNotNull(locationName);
        this.url = Assertions.checkNotNull(url);
    }

    @Override
    public void writeTo(ValueWriter serializer) {
        // Swapping these two writes would change the serialized layout, since only position
        // separates the name from the URL.
        serializer.writeString(locationName);
        serializer.writeString(url);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object != null && getClass() == object.getClass()) {
            ArtifactCacheLocation that = (ArtifactCacheLocation) object;
            return locationName.equals(that.locationName) && url.equals(that.url);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationName, url);
    }

    @Override
    public String toString() {
        return "ArtifactCacheLocation{" +
                "locationName='" + locationName + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
