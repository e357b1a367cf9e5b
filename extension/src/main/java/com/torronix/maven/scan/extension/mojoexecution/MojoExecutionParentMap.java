/*
 * Backed by a plain HashMap keyed by MojoExecutionId, so lookups follow MojoExecutionId equality,
 * which is that of the underlying MojoExecution.
 */
package com.torronix.maven.scan.extension.mojoexecution;

import com.torronix.scan.eventmodel.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks, for each forked Mojo Execution, the Mojo Execution that forked it.
 */
final class MojoExecutionParentMap {

    private final Map<MojoExecutionId, MojoExecutionId> parents;

    MojoExecutionParentMap() {
        parents = new HashMap<>();
    }

    /**
     * Overwrites any parent already stored for a child, so the most recent fork recorded for that
     * child wins.
     */
    void setParent(MojoExecutionId parentMojoExecutionId, List<MojoExecutionId> childMojoExecutionIds) {
        childMojoExecutionIds.forEach(childMojoExecutionId -> parents.put(childMojoExecutionId, parentMojoExecutionId));
    }

    /**
     * Returns null when no fork was recorded for the child or after removeParents has dropped it.
     */
    @Nullable
    MojoExecutionId parentOf(MojoExecutionId childMojoExecutionId) {
        return parents.get(childMojoExecutionId);
    }

    /**
     * Children with no entry are ignored, since HashMap.remove on an absent key changes nothing.
     */
    void removeParents(List<MojoExecutionId> childMojoExecutionIds) {
        childMojoExecutionIds.forEach(parents::remove);
    }

}
