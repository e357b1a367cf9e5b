/*
 * Marks the start of input fingerprinting and carries only the goal execution id, which, as a
 * primitive, cannot be null.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion @MavenExtensionVersion
public class MvnGoalInputsFingerprintingStarted_1_0 implements EventData {

    public final long goalExecutionId;

    @JsonCreator
    public MvnGoalInputsFingerprintingStarted_1_0(long goalExecutionId) {
        this.goalExecutionId = goalExecutionId;
    }

    @Override
    public String toString() {
        return "MvnGoalInputsFingerprintingStarted_1_0{" +
            "goalExecutionId=" + goalExecutionId +
            '}';
    }
}
