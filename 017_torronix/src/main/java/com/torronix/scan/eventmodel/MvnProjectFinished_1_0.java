/*
 * Records the end of a project with its id, a required outcome and an optional failure id.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.project.MvnProjectOutcome_1;

@MavenVersion @MavenExtensionVersion
public class MvnProjectFinished_1_0 implements EventData {

    public final long id;
    public final MvnProjectOutcome_1 outcome;

    /**
     * Boxed Long, so an absent failure is null rather than a sentinel number such as 0.
     */
    @Nullable
    public final Long failureId;

    @JsonCreator
    public MvnProjectFinished_1_0(long id, MvnProjectOutcome_1 outcome, @Nullable Long failureId) {
        this.id = id;
        // outcome is the only field checked. A null here stops construction before failureId is
        // set.
        this.outcome = Preconditions.checkNotNull(outcome);
        this.failureId = failureId;
    }

    @Override
    public String toString() {
        return "MvnProjectFinished_1_0{" +
                "id=" + id +
                ", outcome=" + outcome +
                ", failureId=" + failureId +
                '}';
    }
}
