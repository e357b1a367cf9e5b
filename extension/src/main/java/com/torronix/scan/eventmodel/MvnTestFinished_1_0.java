/*
 * Event payload for a finished test: a numeric id, a required outcome and an optional failure id,
 * built by Jackson through the annotated constructor and compared by value across all three
 * fields.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.test.MvnTestExecutionOutcome_1;

@MavenVersion
@MavenExtensionVersion
public class MvnTestFinished_1_0 implements EventData {
    public final long id;
    public final MvnTestExecutionOutcome_1 outcome;
    @Nullable
    public final Long failureId;

    @JsonCreator
    public MvnTestFinished_1_0(
        long id,
        MvnTestExecutionOutcome_1 outcome,
        @Nullable Long failureId
    ) {
        this.id = id;
        // Rejecting a null outcome here lets equals and hashCode use it without null checks.
        this.outcome = Preconditions.checkNotNull(outcome);
        this.failureId = failureId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnTestFinished_1_0 that = (MvnTestFinished_1_0) o;

        if (id != that.id) return false;
        // Outcome is compared by reference, not with equals.
        if (outcome != that.outcome) return false;
        return failureId != null ? failureId.equals(that.failureId) : that.failureId == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its two halves: id 0x100000005 gives 5 ^ 1 =
        // 4.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + outcome.hashCode();
        result = 31 * result + (failureId != null ? failureId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MvnTestFinished_1_0{" +
            "id=" + id +
            ", outcome=" + outcome +
            ", failureId=" + failureId +
            '}';
    }
}
