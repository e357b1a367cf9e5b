/*
 * Records the mojo executions whose unpack finished without a failure, one list entry per success,
 * so later code can check them with untrack.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionId;

import java.util.ArrayList;
import java.util.List;

public final class UnpackTracker {

    public static UnpackTracker getInstance(AttachmentRegistry context) {
        return context.findOrAttach(UnpackTracker.class, UnpackTracker::new);
    }

    private final List<MojoExecutionId> mojoExecutionIds = new ArrayList<>();

    private UnpackTracker() {
    }

    void track(MojoExecutionId mojoExecutionId) {
        mojoExecutionIds.add(mojoExecutionId);
    }

    /**
     * Removes one occurrence and reports whether one was present. An execution tracked twice stays
     * tracked after a single untrack.
     */
    public boolean untrack(MojoExecutionId mojoExecutionId) {
        return mojoExecutionIds.remove(mojoExecutionId);
    }

}
