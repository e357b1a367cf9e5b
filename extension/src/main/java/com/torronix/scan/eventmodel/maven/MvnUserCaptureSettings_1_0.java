/*
 * Event data holding three user capture switches: goal input files, build logging and test
 * logging. Jackson builds it through the annotated constructor, and the three primitive flags can
 * never be null. Two instances are equal only when they are of the same class and all three flags
 * match. hashCode uses the same three flags, so equal instances hash alike.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.MavenVersion;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "1.11", until = "1.21")
public class MvnUserCaptureSettings_1_0 implements EventData {

    public final boolean goalInputFiles;
    public final boolean buildLogging;
    public final boolean testLogging;

    @JsonCreator
    public MvnUserCaptureSettings_1_0(
            boolean goalInputFiles,
            boolean buildLogging,
            boolean testLogging
    ) {
        this.goalInputFiles = goalInputFiles;
        this.buildLogging = buildLogging;
        this.testLogging = testLogging;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MvnUserCaptureSettings_1_0 that = (MvnUserCaptureSettings_1_0) o;
        // Plain == on primitives, so no boxing is involved here.
        return goalInputFiles == that.goalInputFiles &&
                buildLogging == that.buildLogging &&
                testLogging == that.testLogging;
    }

    @Override
    public int hashCode() {
        // The flags are boxed for Objects.hash. With all three false, the result is
        // 31*(31*(31+1237)+1237)+1237 = 1258132.
        return Objects.hash(goalInputFiles, buildLogging, testLogging);
    }

    @Override
    public String toString() {
        return "MvnUserCaptureSettings_1_0{" +
                "goalInputFiles=" + goalInputFiles +
                ", buildLogging=" + buildLogging +
                ", testLogging=" + testLogging +
                '}';
    }
}
