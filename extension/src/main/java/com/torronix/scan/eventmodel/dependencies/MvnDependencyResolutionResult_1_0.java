/*
 * Value object for the outcome of resolving one dependency graph. It holds a failure flag, a root
 * int and the component list, plus two optional parts: a list of long repository values and a
 * nested map of int keys to int lists. Jackson builds it through the annotated constructor, and
 * only components goes through Preconditions.checkNotNull.
 */
package com.torronix.scan.eventmodel.dependencies;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Result of resolving a dependency graph
 */
@MavenExtensionVersion
public class MvnDependencyResolutionResult_1_0 {
    public final boolean failed;
    public final int root;
    public final List<Integer> components;
    @Nullable
    public final List<Long> repositories;
    /**
     * The map has two levels of Integer keys and ends in List<Integer>. The whole map may be null,
     * and nothing here checks the inner maps or lists.
     */
    @Nullable
    public final Map<Integer, Map<Integer, List<Integer>>> dependencyToIdentityToFailure;

    @JsonCreator
    public MvnDependencyResolutionResult_1_0(boolean failed, int root, List<Integer> components, @Nullable List<Long> repositories, @Nullable Map<Integer, Map<Integer, List<Integer>>> dependencyToIdentityToFailure) {
        this.failed = failed;
        this.root = root;
        this.components = Preconditions.checkNotNull(components);
        this.repositories = repositories;
        this.dependencyToIdentityToFailure = dependencyToIdentityToFailure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnDependencyResolutionResult_1_0 that = (MvnDependencyResolutionResult_1_0) o;

        if (failed != that.failed) return false;
        if (root != that.root) return false;
        if (!components.equals(that.components)) return false;
        // Objects.equals handles the nullable fields: two nulls match, but null against a list
        // does not.
        if (!Objects.equals(repositories, that.repositories)) return false;
        return Objects.equals(dependencyToIdentityToFailure, that.dependencyToIdentityToFailure);
    }

    @Override
    public int hashCode() {
        // Objects.hash hashes the five values as an array, where a null field contributes 0.
        // Because equals compares the same five fields, equal objects get equal hashes.
        return Objects.hash(failed, root, components, repositories, dependencyToIdentityToFailure);
    }

    @Override
    public String toString() {
        return "MvnDependencyResolutionResult_1_0{" +
                "failed=" + failed +
                ", root=" + root +
                ", components=" + components +
                ", repositories=" + repositories +
                ", dependencyToIdentityToFailure=" + dependencyToIdentityToFailure +
                '}';
    }
}
