/*
 * Holds the execution details recorded for each mojo execution until they are taken once. The
 * finished listener for execution operations puts results in. take removes and returns them, and
 * falls back to a fresh EXECUTED result with no other details when the execution has no stored
 * result.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.common.buildcache.spi.ExecutionDetails;
import com.torronix.maven.common.buildcache.spi.ExecutionOutcome;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionId;

import java.util.HashMap;
import java.util.Map;

public final class MojoExecutionResultStore {

    public static MojoExecutionResultStore getInstance(AttachmentRegistry context) {
        return context.findOrAttach(MojoExecutionResultStore.class, MojoExecutionResultStore::new);
    }

    private final Map<MojoExecutionId, ExecutionDetails> results = new HashMap<>();

    private MojoExecutionResultStore() {
    }

    void put(MojoExecutionId mojoExecutionId, ExecutionDetails gradleMojoExecutionResult) {
        results.put(mojoExecutionId, gradleMojoExecutionResult);
    }

    /**
     * containsKey is checked first so that a stored null comes back as null instead of the
     * default. A second take for the same execution gets the default.
     */
    public ExecutionDetails take(MojoExecutionId mojoExecutionId) {
        if (results.containsKey(mojoExecutionId)) {
            return results.remove(mojoExecutionId);
        }
        return defaultResult();
    }

    private static ExecutionDetails defaultResult() {
        return new ExecutionDetails(ExecutionOutcome.EXECUTED, null, null, null, null);
    }

}
