/*
 * Marks the end of input fingerprinting for one goal execution, with an optional hash. Nothing is
 * validated.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

@MavenVersion @MavenExtensionVersion
public class MvnGoalInputsFingerprintingFinished_1_0 implements EventData {

    public final long goalExecutionId;

    @Nullable
    public final byte[] hash;

    @JsonCreator
    public MvnGoalInputsFingerprintingFinished_1_0(long goalExecutionId, @Nullable byte[] hash) {
        this.goalExecutionId = goalExecutionId;
        this.hash = hash;
    }

    @Override
    public String toString() {
        return "MvnGoalInputsFingerprintingFinished_1_0{" +
            "goalExecutionId=" + goalExecutionId +
            ", hash=" + Arrays.toString(hash) +
            '}';
    }
}
