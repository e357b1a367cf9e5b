/*
 * Event payload marking a project's end: its id, a required outcome and a failure id that the
 * existing comment ties to failure outcomes.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.project.MvnProjectOutcome_1;

@MavenVersion
@MavenExtensionVersion
public class MvnProjectFinished_1_0 implements EventData {

    public final long id;
    public final MvnProjectOutcome_1 outcome;
    // Optional: Null unless the outcome = failure.
    @Nullable
    public final Long failureId;

    @JsonCreator
    public MvnProjectFinished_1_0(long id, MvnProjectOutcome_1 outcome, @Nullable Long failureId) {
        this.id = id;
        this.outcome = Preconditions.checkNotNull(outcome);
        // The constructor does not check failureId against outcome, so a mismatched pair is stored
        // as given.
        this.failureId = failureId;
    }

}
