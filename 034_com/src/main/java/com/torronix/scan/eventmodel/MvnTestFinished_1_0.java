/*
 * Event record pairing a @HashId id with a test execution outcome and an optional failure id.
 * equals and hashCode are built from all three fields, and toString prints them.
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
    public MvnTestFinished_1_0(@HashId long id, MvnTestExecutionOutcome_1 outcome, @Nullable @HashId Long failureId) {
        this.id = id;
        this.outcome = Preconditions.checkNotNull(outcome);
        this.failureId = failureId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MvnTestFinished_1_0 that = (MvnTestFinished_1_0) o;

        if (id != that.id) {
            return false;
        }
        // outcome is compared by reference, so two instances match only when they hold the same
        // outcome object.
        if (outcome != that.outcome) {
            return false;
        }
        return failureId != null ? failureId.equals(that.failureId) : that.failureId == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves. For id = 4294967298
        // (2^32 + 2), the halves are 1 and 2, giving 3. That value is then mixed with outcome and
        // failureId using the multiplier 31.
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
