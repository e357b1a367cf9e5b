/*
 * Wraps a list of long stack frame values, which the Jackson constructor passes through
 * Preconditions.checkNotNull.
 */
package com.torronix.scan.eventmodel.exception;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Preconditions;

import java.util.List;

@MavenExtensionVersion
public class MvnStackTrace_1_0 {

    public final List<Long> stackFrames;

    @JsonCreator
    public MvnStackTrace_1_0(List<Long> stackFrames) {
        this.stackFrames = Preconditions.checkNotNull(stackFrames);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnStackTrace_1_0 that = (MvnStackTrace_1_0) o;

        // Equality is the list's own equality, so it depends on frame order: [1, 2] and [2, 1] are
        // not equal.
        return stackFrames.equals(that.stackFrames);
    }

    @Override
    public int hashCode() {
        // This hashes exactly as the list does, which keeps it consistent with equals.
        return stackFrames.hashCode();
    }

    @Override
    public String toString() {
        return "MvnStackTrace_1_0{" +
               "stackFrames=" + stackFrames +
               '}';
    }
}
