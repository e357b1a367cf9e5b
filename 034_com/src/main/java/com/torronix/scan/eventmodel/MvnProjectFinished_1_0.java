/*
 * Event record pairing a @HashId id with an outcome value and an optional failure id, created by
 * Jackson through the annotated constructor and printed by toString.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.project.MvnProjectOutcome_1;

@MavenVersion
@MavenExtensionVersion
public class MvnProjectFinished_1_0 implements EventData {
    public final long id;
    public final MvnProjectOutcome_1 outcome;
    @Nullable
    public final Long failureId;

    @JsonCreator
    public MvnProjectFinished_1_0(@HashId long id, MvnProjectOutcome_1 outcome, @Nullable @HashId Long failureId) {
        this.id = id;
        this.outcome = Preconditions.checkNotNull(outcome);
        // failureId is a boxed Long so that null can be stored; toString then prints
        // failureId=null.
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
