/*
 * Extends the test-start record with where the test ran: an optional executor restriction, a
 * required executor id and an optional assignment reason. The constructor hands the first eight
 * values up the superclass chain and stores the last three directly. equals requires the exact
 * same class and superclass equality, which covers display name, parent, test type and the base
 * fields, before it compares the three executor fields. hashCode and toString are layered the same
 * way.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.HashId;
import com.torronix.scan.eventmodel.maven.test.MvnTestType_1;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestExecutorAssignmentReason_1;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestExecutorRestriction_1;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "1.18")
public class MvnTestStarted_1_4 extends MvnTestStarted_1_3 {

    /**
     * Null when no restriction is given. equals compares it by identity, so null matches only
     * null.
     */
    @Nullable
    public final MvnTestExecutorRestriction_1 executorRestriction;
    /**
     * Primitive, so it can never be null. It is compared with == and boxed to a Long for
     * Objects.hash.
     */
    public final long executorId;
    /**
     * Null when no reason is given. Like the restriction, it is compared by identity.
     */
    @Nullable
    public final MvnTestExecutorAssignmentReason_1 executorAssignmentReason;

    @JsonCreator
    public MvnTestStarted_1_4(
        @HashId long goalId,
        @HashId long id,
        String name,
        String className,
        @Nullable Integer testSelectionReasonOrdinal,
        @Nullable @HashId Long parent,
        MvnTestType_1 testType,
        @Nullable String displayName,
        @Nullable MvnTestExecutorRestriction_1 executorRestriction,
        @HashId long executorId,
        @Nullable MvnTestExecutorAssignmentReason_1 executorAssignmentReason
    ) {
        // Passing parent and testType through this call sends them down the same constructor
        // chain, which includes the a_2.b step applied to testType.
        super(goalId, id, name, className, testSelectionReasonOrdinal, parent, testType, displayName);
        this.executorRestriction = executorRestriction;
        this.executorId = executorId;
        this.executorAssignmentReason = executorAssignmentReason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        MvnTestStarted_1_4 that = (MvnTestStarted_1_4) o;
        // executorId is compared as a primitive, and the other two fields by identity. Two nulls
        // count as equal, while null against non-null does not.
        return executorId == that.executorId &&
            executorRestriction == that.executorRestriction &&
            executorAssignmentReason == that.executorAssignmentReason;
    }

    @Override
    public int hashCode() {
        // Example: with a superclass hash of 0, both nullable fields null and executorId 0 (whose
        // boxed hash is 0), the result is 31*31*31*31 = 923521.
        return Objects.hash(super.hashCode(), executorRestriction, executorId, executorAssignmentReason);
    }

    @Override
    public String toString() {
        return "MvnTestStarted_1_4{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", className='" + className + '\'' +
            ", testSelectionReasonOrdinal=" + testSelectionReasonOrdinal +
            '\'' + ", parent=" + parent +
            '\'' + ", testType=" + testType +
            ", displayName='" + displayName + '\'' +
            ", executorRestriction=" + executorRestriction +
            ", executorId=" + executorId +
            ", executorAssignmentReason=" + executorAssignmentReason +
            '}';
    }
}
