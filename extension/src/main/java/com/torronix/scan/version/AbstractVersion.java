/*
 * Base for version types that wrap a parsed VersionNumber and hand release checks, ordering,
 * equality and hashing to it. The self-type parameter T makes the typed methods accept only a
 * subclass's own kind. JSON serialization writes the version string through @JsonValue.
 */
package com.torronix.scan.version;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonValue;

import java.util.regex.Pattern;

public abstract class AbstractVersion<T extends AbstractVersion<T>> implements Comparable {

    protected final VersionNumber number;
    private final Pattern pattern;

    AbstractVersion(VersionNumber number, Pattern pattern) {
        this.number = number;
        this.pattern = pattern;
    }

    public boolean isPreRelease() {
        return number.hasQualifier();
    }

    public boolean isRelease() {
        return number.isRelease();
    }

    /**
     * Delegates to VersionNumber.isAtLeast, which ignores qualifiers.
     */
    public boolean isAtLeast(T version) {
        return number.isAtLeast(version.number);
    }

    @JsonValue
    public String getVersionString() {
        return number.getVersionString();
    }

    public int compareVersions(T o) {
        return number.compareVersions(o.number);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The concrete classes must match, so two different subclasses holding equal numbers are
        // not equal.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractVersion that = (AbstractVersion) o;
        return number.equals(that.number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        return compareVersions((T)o);
    }
}
