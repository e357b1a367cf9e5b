/*
 * Tracks the mojo executions that are running, one ref per parent-aware id, and is kept once per
 * context through of. start, finish and find each rebuild the key from the execution id and its
 * current fork parent. The parent map must therefore hold the same entry at finish as at start;
 * otherwise finish looks up a different key and throws IllegalStateException.
 */
package com.torronix.maven.scan.extension.mojoexecution;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;

import java.util.HashMap;
import java.util.Map;

public final class MojoExecutionRefRegistry {

    private final Map<ParentAwareMojoExecutionId, MojoExecutionIdRef> refs;

    /**
     * Source of the parent map and id store; fixed by the first call to of for a context.
     */
    private final MojoExecutionIdHolder holder;

    private MojoExecutionRefRegistry(MojoExecutionIdHolder mojoExecutionIdStore) {
        this.refs = new HashMap<>();
        this.holder = mojoExecutionIdStore;
    }

    MojoExecutionIdRef start(MojoExecutionId mojoExecutionId) {
        // The key pairs the execution with its current fork parent, or null if none, so the same
        // execution started under a different parent is a separate entry.
        ParentAwareMojoExecutionId parentAwareMojoExecutionId = new ParentAwareMojoExecutionId(mojoExecutionId, holder.parents.parentOf(mojoExecutionId));
        MojoExecutionIdRef mojoExecutionIdRef = new MojoExecutionIdRef(holder.idStore, parentAwareMojoExecutionId);
        // put runs before the check, so on a duplicate start the new ref has already replaced the
        // old one when the exception is thrown.
        MojoExecutionIdRef previous = refs.put(parentAwareMojoExecutionId, mojoExecutionIdRef);
        if (previous != null) {
            throw new IllegalStateException(
                String.format("There is already a value stored for '%s'.", parentAwareMojoExecutionId)
            );
        }
        return mojoExecutionIdRef;
    }

    MojoExecutionIdRef finish(MojoExecutionId mojoExecutionId) {
        ParentAwareMojoExecutionId parentAwareMojoExecutionId = new ParentAwareMojoExecutionId(mojoExecutionId, holder.parents.parentOf(mojoExecutionId));
        // Removes the entry, so a second finish for the same key, or a finish with no start,
        // throws.
        MojoExecutionIdRef previous = refs.remove(parentAwareMojoExecutionId);
        if (previous == null) {
            throw new IllegalStateException(
                String.format("There was no value stored for '%s'.", parentAwareMojoExecutionId)
            );
        }
        return previous;
    }

    /**
     * Like finish, but leaves the entry in place; it throws if the execution is not currently
     * running.
     */
    public MojoExecutionIdRef find(MojoExecutionId mojoExecutionId) {
        ParentAwareMojoExecutionId parentAwareMojoExecutionId = new ParentAwareMojoExecutionId(mojoExecutionId, holder.parents.parentOf(mojoExecutionId));
        MojoExecutionIdRef value = refs.get(parentAwareMojoExecutionId);
        if (value == null) {
            throw new IllegalStateException(
                String.format("There is no value stored for '%s'.", parentAwareMojoExecutionId)
            );
        }
        return value;
    }

    public static MojoExecutionRefRegistry of(AttachmentRegistry context, MojoExecutionIdHolder mojoExecutionIdStore) {
        // The holder argument is used only when the registry is first attached; later calls get
        // the existing registry even if they pass a different holder.
        return context.findOrAttach(
            MojoExecutionRefRegistry.class,
            () -> new MojoExecutionRefRegistry(mojoExecutionIdStore)
        );
    }

}
