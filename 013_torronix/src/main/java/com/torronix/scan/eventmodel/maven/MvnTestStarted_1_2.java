/*
 * Immutable event record for the start of a test. It adds an optional parent id and a required
 * test type to the goal, id, name, class and selection-reason fields it inherits. Jackson builds
 * instances through the annotated constructor, which passes the first five values to the
 * superclass before setting its own two fields. Equality and hashing chain onto the superclass
 * versions, and toString repeats the superclass fields. An instance equals only another instance
 * of exactly this class whose inherited and own fields all match.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.enterprise.java.a_2;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.HashId;
import com.torronix.scan.eventmodel.maven.test.MvnTestType_1;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "1.16", until = "1.16")
public class MvnTestStarted_1_2 extends MvnTestStarted_1_1 {

    /**
     * Null when no parent is given. equals compares it with Objects.equals, so two null parents
     * match and boxed Long values are compared by value, not by reference.
     */
    @Nullable
    public final Long parent;
    public final MvnTestType_1 testType;

    @JsonCreator
    public MvnTestStarted_1_2(
        @HashId long goalId,
        @HashId long id,
        String name,
        String className,
        @Nullable Integer testSelectionReasonOrdinal,
        @Nullable Long parent,
        MvnTestType_1 testType
    ) {
        super(goalId, id, name, className, testSelectionReasonOrdinal);
        this.parent = parent;
        // Parent is stored as given, but testType passes through a_2.b before it is stored.
        this.testType = a_2.b(testType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Runs only after the exact-class check, so the cast below cannot fail. The superclass
        // compares the inherited fields.
        if (!super.equals(o)) {
            return false;
        }
        MvnTestStarted_1_2 that = (MvnTestStarted_1_2) o;
        return Objects.equals(parent, that.parent) &&
            testType == that.testType;
    }

    @Override
    public int hashCode() {
        // Objects.hash folds the values as 31*(31*(31+s)+p)+t, with null counting as 0. For
        // example, s=1, a null parent and t=2 give 31*(31*32+0)+2 = 30754.
        return Objects.hash(super.hashCode(), parent, testType);
    }

    @Override
    public String toString() {
        return "MvnTestStarted_1_2{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", className='" + className + '\'' +
            ", testSelectionReasonOrdinal=" + testSelectionReasonOrdinal +
            '\'' + ", parent=" + parent +
            '\'' + ", testType=" + testType +
            '}';
    }
}
