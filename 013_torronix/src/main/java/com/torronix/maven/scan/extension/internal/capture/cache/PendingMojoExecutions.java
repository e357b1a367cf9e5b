/*
 * Tracks mojo execution IDs that are still pending for one context. Package code adds them, and
 * any caller removes them and learns whether they were present. Capture and build contexts create
 * the instance on demand; the session context only looks it up.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.maven.scan.extension.internal.capture.context.CaptureContext;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionId;
import com.torronix.scan.plugin.internal.operation.context.BuildContext;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;

import java.util.ArrayList;
import java.util.List;

public final class PendingMojoExecutions {

    /**
     * A list, so the same ID can be added more than once and the order of adds is kept.
     */
    private final List<MojoExecutionId> mojoExecutionIds = new ArrayList<>();

    public static PendingMojoExecutions fromCaptureContext(CaptureContext context) {
        return context.getOrCreate(PendingMojoExecutions.class, PendingMojoExecutions::new);
    }

    public static PendingMojoExecutions fromBuildContext(BuildContext context) {
        return context.getOrCreate(PendingMojoExecutions.class, PendingMojoExecutions::new);
    }

    public static PendingMojoExecutions fromSessionContext(SessionContext context) {
        return context.get(PendingMojoExecutions.class);
    }

    void add(MojoExecutionId mojoExecutionId) {
        mojoExecutionIds.add(mojoExecutionId);
    }

    public boolean remove(MojoExecutionId mojoExecutionId) {
        // Removes only the first occurrence. Example: add A twice, then remove(A) returns true and
        // one A is still pending. An ID that is not present returns false.
        return mojoExecutionIds.remove(mojoExecutionId);
    }

    private PendingMojoExecutions() {
    }

}
