/*
 * Event payload carrying only the goal execution id as a primitive long, set through the Jackson
 * creator constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsFingerprintingStarted_1_0 implements EventData {

    public final long goalExecutionId;

    @JsonCreator
    public MvnGoalInputsFingerprintingStarted_1_0(long goalExecutionId) {
        this.goalExecutionId = goalExecutionId;
    }

}
