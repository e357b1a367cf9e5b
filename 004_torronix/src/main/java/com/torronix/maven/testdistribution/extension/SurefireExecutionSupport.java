/*
 * Decides whether a Maven mojo execution may be taken over for accelerated testing: the plugin
 * must be surefire running its "test" goal or failsafe running "integration-test", and its version
 * must be at least 2.22.2. isLegacyVersion is a separate check that compares only the base version
 * against a feature threshold.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.version.number.model.SurefireFeature;
import com.torronix.enterprise.version.number.model.SurefireVersion;

import org.apache.maven.plugin.MojoExecution;

public class SurefireExecutionSupport {
    public static final SurefireVersion MIN_SUREFIRE_VERSION = SurefireVersion.parse("2.22.2");

    /**
     * Because of the short-circuit, the version string is parsed only when the plugin and goal
     * already match.
     */
    static boolean isSupportedExecution(MojoExecution execution) {
        return isSupportedPlugin(execution) && hasMinimumVersion(execution);
    }

    static boolean isSupportedPlugin(MojoExecution execution) {
        String artifactId = execution.getArtifactId();
        return isSurefireExecution(execution, artifactId) || isFailsafeExecution(execution, artifactId);
    }

    static boolean hasMinimumVersion(MojoExecution execution) {
        return SurefireVersion.parse(execution.getVersion()).isAtLeast(MIN_SUREFIRE_VERSION);
    }

    static boolean isLegacyVersion(MojoExecution execution) {
        return SurefireVersion.parse(execution.getVersion()).getBaseVersion().isLowerThan(SurefireFeature.LEGACY_THRESHOLD);
    }

    private static boolean isSurefireExecution(MojoExecution execution, String artifactId) {
        // Both parts must match, so a surefire execution bound to any goal other than "test" is
        // rejected.
        return artifactId.equals("maven-surefire-plugin") && execution.getGoal().equals("test");
    }

    private static boolean isFailsafeExecution(MojoExecution execution, String artifactId) {
        return artifactId.equals("maven-failsafe-plugin") && execution.getGoal().equals("integration-test");
    }
}
