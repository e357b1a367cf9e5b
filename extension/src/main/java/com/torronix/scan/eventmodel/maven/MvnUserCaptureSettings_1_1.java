/*
 * Immutable capture settings that add a fourth flag, resourceUsage, to the three inherited ones,
 * all set once through the Jackson creator constructor. Equality and hashing build on the
 * parent's: both first cover the three inherited flags through super, then fold in resourceUsage.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.MavenVersion;

/**
 * Adds the resourceUsage flag. The range is open-ended from extension 1.22, directly after the 1.0
 * class closes at 1.21.
 */
@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "1.22")
public class MvnUserCaptureSettings_1_1 extends MvnUserCaptureSettings_1_0 {

    public final boolean resourceUsage;

    @JsonCreator
    public MvnUserCaptureSettings_1_1(
            boolean goalInputFiles,
            boolean buildLogging,
            boolean testLogging,
            boolean resourceUsage
    ) {
        super(goalInputFiles, buildLogging, testLogging);
        this.resourceUsage = resourceUsage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requiring the exact class makes the cast below safe and keeps a parent-class instance
        // from ever matching.
        if (o == null || getClass() != o.getClass()) return false;
        // The parent compares the three inherited flags; its own class check passes because both
        // classes already match.
        if (!super.equals(o)) return false;
        MvnUserCaptureSettings_1_1 that = (MvnUserCaptureSettings_1_1) o;
        return resourceUsage == that.resourceUsage;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. A super hash of 1 with
        // resourceUsage true yields 31 + 1231 = 1262.
        return 31 * super.hashCode() + Boolean.hashCode(resourceUsage);
    }

    @Override
    public String toString() {
        // The new flag is printed first, ahead of the inherited ones.
        return "MvnUserCaptureSettings_1_1{" +
                "resourceUsage=" + resourceUsage +
                ", goalInputFiles=" + goalInputFiles +
                ", buildLogging=" + buildLogging +
                ", testLogging=" + testLogging +
                '}';
    }
}
