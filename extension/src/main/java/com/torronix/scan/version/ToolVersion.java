package com.torronix.scan.version;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonValue;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * The version of the build tool (Maven), ordered by Maven's own version rules.
 */
public final class ToolVersion implements Comparable<ToolVersion> {

    private final ComparableVersion version;

    private ToolVersion(ComparableVersion version) {
        this.version = version;
    }

    @JsonCreator
    public static ToolVersion parse(String version) {
        return new ToolVersion(new ComparableVersion(version));
    }

    public boolean isAtLeast(ToolVersion other) {
        return compareTo(other) >= 0;
    }

    @JsonValue
    public String getVersionString() {
        return version.toString();
    }

    @Override
    public int compareTo(ToolVersion other) {
        return version.compareTo(other.version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ToolVersion && version.equals(((ToolVersion) o).version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return "ToolVersion{" + version + '}';
    }
}
