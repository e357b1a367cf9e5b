/*
 * Records one outcome per mojo execution and hands each out once. recordResult fills the map.
 * resultFor removes and returns the entry, or falls back to an EXECUTED outcome for an ID with
 * nothing recorded. Capture and build contexts create the instance on demand; the session context
 * only reads it.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.maven.common.mojo.execution.GradleMojoExecutionResult;
import com.torronix.maven.scan.extension.internal.capture.context.CaptureContext;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionId;
import com.torronix.scan.plugin.internal.operation.context.BuildContext;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;

import java.util.HashMap;
import java.util.Map;

public final class MojoExecutionResults {

    /**
     * Recording twice for the same ID replaces the earlier result.
     */
    private final Map<MojoExecutionId, GradleMojoExecutionResult> results = new HashMap<>();

    public static MojoExecutionResults fromCaptureContext(CaptureContext context) {
        return context.getOrCreate(MojoExecutionResults.class, MojoExecutionResults::new);
    }

    public static MojoExecutionResults fromBuildContext(BuildContext ctx) {
        return ctx.getOrCreate(MojoExecutionResults.class, MojoExecutionResults::new);
    }

    public static MojoExecutionResults fromSessionContext(SessionContext context) {
        return context.get(MojoExecutionResults.class);
    }

    void recordResult(MojoExecutionId mojoExecutionId, GradleMojoExecutionResult gradleMojoExecutionResult) {
        results.put(mojoExecutionId, gradleMojoExecutionResult);
    }

    // A recorded result is handed out once; executions without one count as executed
    public GradleMojoExecutionResult resultFor(MojoExecutionId mojoExecutionId) {
        // containsKey is checked rather than testing remove's return value, so a recorded null is
        // returned as null instead of the default. Example: after recording r for A, the first
        // resultFor(A) returns r and the second returns the EXECUTED default.
        if (results.containsKey(mojoExecutionId)) {
            return results.remove(mojoExecutionId);
        } else {
            return executedResult();
        }
    }

    static GradleMojoExecutionResult executedResult() {
        // The lambda implements GradleMojoExecutionResult's single method, and a new instance is
        // made on each call.
        return () -> GradleMojoExecutionResult.Outcome.EXECUTED;
    }

    private MojoExecutionResults() {
    }

}
