/*
 * Immutable event payload marking the end of the build, with a failed flag and an optional list of
 * failure ids.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildFinished_1_0 implements EventData {
    public final boolean failed;

    /**
     * Null and an empty list are distinct, and nothing ties this list to the failed flag.
     */
    @Nullable
    public final List<Long> failureIds;

    @JsonCreator
    public MvnBuildFinished_1_0(boolean failed, @Nullable List<Long> failureIds) {
        this.failed = failed;
        this.failureIds = failureIds;
    }

}
