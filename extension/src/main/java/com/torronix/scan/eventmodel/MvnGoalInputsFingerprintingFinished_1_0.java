/*
 * Event payload marking the end of input fingerprinting for one goal execution, named by
 * goalExecutionId, with a hash that may be null.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsFingerprintingFinished_1_0 implements EventData {

    public final long goalExecutionId;
    @Nullable
    public final byte[] hash;

    @JsonCreator
    public MvnGoalInputsFingerprintingFinished_1_0(long goalExecutionId, @Nullable byte[] hash) {
        this.goalExecutionId = goalExecutionId;
        this.hash = hash;
    }

}
