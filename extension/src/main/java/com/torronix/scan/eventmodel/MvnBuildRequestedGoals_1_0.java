/*
 * Immutable event payload holding the list of requested goals, which passes through checkNotNull
 * and is stored as the reference that check returns.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildRequestedGoals_1_0 implements EventData {
    public final List<String> goals;

    @JsonCreator
    public MvnBuildRequestedGoals_1_0(List<String> goals) {
        this.goals = Preconditions.checkNotNull(goals);
    }
}
