/*
 * Value object for one dependency resolution component: an int identity and a list of int
 * dependencies. equals, hashCode and toString are all built from these two fields.
 */
package com.torronix.scan.eventmodel.dependencies;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Preconditions;

import java.util.List;

/**
 * Representation of an Apache Maven dependency resolution component
 */
@MavenExtensionVersion
public class MvnComponent_1_0 {
    public final int identity;
    public final List<Integer> dependencies;

    @JsonCreator
    public MvnComponent_1_0(Integer identity, List<Integer> dependencies) {
        // The constructor takes a boxed Integer but stores a primitive int, so the result of
        // checkNotNull is unboxed here. A null that reaches the unboxing throws
        // NullPointerException.
        this.identity = Preconditions.checkNotNull(identity);
        this.dependencies = Preconditions.checkNotNull(dependencies);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnComponent_1_0 that = (MvnComponent_1_0) o;

        if (identity != that.identity) return false;
        return dependencies.equals(that.dependencies);
    }

    @Override
    public int hashCode() {
        // For example, identity 5 with an empty dependency list gives 31 * 5 + 1 = 156, because an
        // empty List hashes to 1.
        int result = Integer.hashCode(identity);
        result = 31 * result + dependencies.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MvnComponent_1_0{" +
               "identity=" + identity +
               ", dependencies=" + dependencies +
               '}';
    }
}
