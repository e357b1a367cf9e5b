/*
 * Turns Maven execution events about mojos and forks into goal-execution started and finished
 * events. MojoEvent.parse keeps only fork and mojo event types and captures what the handler
 * needs, and the registered listener dispatches on the type. A fork start records each forked
 * execution's parent in the shared MojoExecutionIdHolder, and a fork end removes those entries.
 * Goal starts take a goal id from MojoExecutionRefRegistry and goal finishes release it, so a
 * start must precede the finish of the same execution or the registry throws
 * IllegalStateException. Skipped mojos get a start and a finish at the same timestamp.
 */
package com.torronix.maven.scan.extension.mojoexecution;

import com.torronix.maven.common.buildcache.spi.CachingDisabledReasonCategory;
import com.torronix.maven.common.buildcache.spi.ExecutionDetails;
import com.torronix.maven.common.buildcache.spi.ExecutionOutcome;
import com.torronix.maven.scan.extension.buildcache.listener.MojoExecutionResultStore;
import com.torronix.maven.scan.extension.buildcache.listener.UnpackTracker;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.maven.scan.extension.exception.ExceptionDataBuilder;
import com.torronix.maven.scan.extension.plugins.PluginId;
import com.torronix.maven.scan.extension.plugins.ProjectPluginRegistry;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectKey;
import com.torronix.scan.eventmodel.MvnGoalExecutionFinished_1_1;
import com.torronix.scan.eventmodel.MvnGoalExecutionStarted_1_0;
import com.torronix.scan.eventmodel.goal.MvnGoalExecutionCachingDisabledReasonCategory_1;
import com.torronix.scan.eventmodel.goal.MvnGoalExecutionOutcome_1;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.hashing.IdStore;

import java.util.Optional;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.MojoDescriptor;

public final class MojoExecutionEventHandler {

    /**
     * Immutable snapshot of one fork or mojo event, taken so that the handler does not need the
     * ExecutionEvent itself.
     */
    private static final class MojoEvent {

        private final ExecutionEvent.Type type;

        private final MojoExecutionId mojoExecutionId;

        private final String fullGoalName;

        private final String mojoClassName;

        private final String buildPhase;

        /**
         * Taken from the event unchanged and handed to ExceptionDataBuilder.build when the goal
         * finishes.
         */
        private final Exception exception;

        private MojoEvent(ExecutionEvent.Type eventType, MojoExecutionId mojoExecutionId, String fullGoalName,
                          String mojoClassName, String buildPhase, Exception exception) {
            this.type = eventType;
            this.mojoExecutionId = mojoExecutionId;
            this.fullGoalName = fullGoalName;
            this.mojoClassName = mojoClassName;
            this.buildPhase = buildPhase;
            this.exception = exception;
        }

        /**
         * Accepts exactly the seven fork and mojo types; every accepted type reads
         * getMojoExecution() and its descriptor, so those must be present for these events. Any
         * other type yields an empty Optional.
         */
        private static Optional<MojoEvent> parse(ExecutionEvent event) {
            switch (event.getType()) {
                case ForkStarted:
                case ForkSucceeded:
                case ForkFailed:
                case MojoSkipped:
                case MojoStarted:
                case MojoSucceeded:
                case MojoFailed:
                    MojoExecution mojoExecution = event.getMojoExecution();
                    MojoDescriptor mojoDescriptor = mojoExecution.getMojoDescriptor();
                    return Optional.of(new MojoEvent(
                        event.getType(),
                        MojoExecutionId.create(event.getProject(), mojoExecution),
                        mojoDescriptor.getFullGoalName(),
                        mojoDescriptor.getImplementation(),
                        mojoExecution.getLifecyclePhase(),
                        event.getException()
                    ));
                default:
                    return Optional.empty();
            }
        }
    }

    public static void registerMojoEvents(
        EventSink eventSink,
        EventListenerRegistry registry,
        IdStore<ProjectKey> projectIdStore,
        IdStore<PluginId> pluginIdStore,
        MojoExecutionIdHolder mojoExecutionIdStore
    ) {
        // Each ExecutionEvent goes through MojoEvent::parse first; the switch below covers the
        // same seven types that parse accepts.
        registry.register(
            ExecutionEvent.class,
            MojoEvent::parse,
            (mojoEvent, ts, ctx) -> {
                switch (mojoEvent.type) {
                    case ForkStarted:
                        recordForkStarted(mojoEvent, mojoExecutionIdStore);
                        break;
                    case ForkSucceeded:
                    case ForkFailed:
                        forgetMojoExecution(mojoEvent, mojoExecutionIdStore);
                        break;
                    case MojoSkipped:
                        reportSkipped(eventSink, mojoEvent, ts, ctx, mojoExecutionIdStore, projectIdStore, pluginIdStore);
                        break;
                    case MojoStarted:
                        reportStarted(eventSink, mojoEvent, ts, ctx, mojoExecutionIdStore, projectIdStore, pluginIdStore);
                        break;
                    case MojoSucceeded:
                        // MojoSucceeded passes neither flag, and MojoFailed passes only failed;
                        // reportFinished can still mark either one as skipped from the build cache
                        // details.
                        reportFinished(eventSink, mojoEvent, ts, ctx, mojoExecutionIdStore, false, false);
                        break;
                    case MojoFailed:
                        reportFinished(eventSink, mojoEvent, ts, ctx, mojoExecutionIdStore, true, false);
                        break;
                    default:
                        break;
                }
            }
        );
    }

    /**
     * Maps each forked execution to the forking one, so that while the fork runs the registry keys
     * for the children include this parent.
     */
    private static void recordForkStarted(MojoEvent event, MojoExecutionIdHolder mojoExecutionIdStore) {
        mojoExecutionIdStore.parents.setParent(event.mojoExecutionId, event.mojoExecutionId.getForkedMojoExecutionIds());
    }

    /**
     * Runs on both fork success and fork failure; afterwards parentOf returns null for these
     * children, so their keys in the registry change.
     */
    private static void forgetMojoExecution(MojoEvent forkFailedEvent, MojoExecutionIdHolder mojoExecutionIdStore) {
        mojoExecutionIdStore.parents.removeParents(forkFailedEvent.mojoExecutionId.getForkedMojoExecutionIds());
    }

    /**
     * Skipped takes precedence over failed, and the unpack tracker is asked only when the goal
     * neither was skipped nor failed. For example, failed=true with skipped=true gives SKIPPED,
     * and a success whose execution untrack reports as unpacked gives FROM_CACHE. On the skipped
     * and failed paths untrack is not called.
     */
    private static MvnGoalExecutionOutcome_1 outcomeOf(AttachmentRegistry context, boolean failed, boolean skipped, MojoExecutionId mojoExecutionId) {
        if (skipped) {
            return MvnGoalExecutionOutcome_1.SKIPPED;
        } else if (failed) {
            return MvnGoalExecutionOutcome_1.FAILED;
        } else {
            final boolean unpacked = UnpackTracker.getInstance(context).untrack(mojoExecutionId);
            if (unpacked) {
                return MvnGoalExecutionOutcome_1.FROM_CACHE;
            } else {
                return MvnGoalExecutionOutcome_1.SUCCESS;
            }
        }
    }

    private static void reportSkipped(
        EventSink eventSink,
        MojoEvent mojoExecutionSkippedEvent,
        EventTimestamp ts,
        AttachmentRegistry ctx,
        MojoExecutionIdHolder mojoExecutionIdStore,
        IdStore<ProjectKey> projectIdStore,
        IdStore<PluginId> pluginIdStore
    ) {
        // Start then finish, in that order, so the registry entry created by start exists when
        // finish removes it; skipped=true forces the SKIPPED outcome.
        reportStarted(eventSink, mojoExecutionSkippedEvent, ts, ctx, mojoExecutionIdStore, projectIdStore, pluginIdStore);
        reportFinished(eventSink, mojoExecutionSkippedEvent, ts, ctx, mojoExecutionIdStore, false, true);
    }

    private static void reportStarted(
        EventSink eventSink,
        MojoEvent mojoExecutionStartedEvent,
        EventTimestamp ts,
        AttachmentRegistry ctx,
        MojoExecutionIdHolder mojoExecutionIdStore,
        IdStore<ProjectKey> projectIdStore,
        IdStore<PluginId> pluginIdStore
    ) {
        // start throws IllegalStateException if this parent-aware execution is already running;
        // the goal id is read from the new ref.
        long goalId = MojoExecutionRefRegistry.of(ctx, mojoExecutionIdStore).start(mojoExecutionStartedEvent.mojoExecutionId).getId();

        // assignIdTracked reports through its assigned flag whether it assigned a plugin id on
        // this call; the plugin is added to ProjectPluginRegistry only in that case, after the
        // start event is recorded.
        IdStore.IdAssignment pluginStoreResult = pluginIdStore.assignIdTracked(mojoExecutionStartedEvent.mojoExecutionId.getPlugin());
        ProjectKey projectKey = ProjectKey.of(mojoExecutionStartedEvent.mojoExecutionId.getProject());
        eventSink.record(
            ts,
            new MvnGoalExecutionStarted_1_0(
                goalId,
                mojoExecutionStartedEvent.fullGoalName,
                mojoExecutionStartedEvent.mojoExecutionId.getExecutionId(),
                projectIdStore.ensureId(projectKey),
                mojoExecutionStartedEvent.mojoClassName,
                pluginStoreResult.id,
                mojoExecutionStartedEvent.buildPhase
            )
        );
        if (pluginStoreResult.assigned) {
            ProjectPluginRegistry.from(ctx).addPlugin(projectKey, mojoExecutionStartedEvent.mojoExecutionId.getPlugin());
        }
    }

    private static void reportFinished(
        EventSink eventSink,
        MojoEvent mojoExecutionFinishedEvent,
        EventTimestamp ts,
        AttachmentRegistry ctx,
        MojoExecutionIdHolder mojoExecutionIdStore,
        boolean failed,
        boolean skipped
    ) {
        // finish removes the running entry and release returns the goal id, matching the id that
        // reportStarted recorded.
        long goalId = MojoExecutionRefRegistry.of(ctx, mojoExecutionIdStore).finish(mojoExecutionFinishedEvent.mojoExecutionId).release();
        // The details are read without a null check, so take must return an object for every
        // finished execution, including skipped and failed ones.
        ExecutionDetails executionDetails = MojoExecutionResultStore.getInstance(ctx).take(mojoExecutionFinishedEvent.mojoExecutionId);
        // A goal counts as skipped if Maven reported it skipped or the build cache details say
        // SKIPPED; for example, a MojoSucceeded event with a cache outcome of SKIPPED is recorded
        // as SKIPPED.
        boolean isSkipped = skipped || (executionDetails.getOutcome() == ExecutionOutcome.SKIPPED);

        eventSink.record(
            ts,
            new MvnGoalExecutionFinished_1_1(
                goalId,
                executionDetails.getOriginBuildId(),
                executionDetails.getOriginExecutionTime(),
                outcomeOf(ctx, failed, isSkipped, mojoExecutionFinishedEvent.mojoExecutionId),
                toCachingDisabledReason(executionDetails.getCachingDisabledReasonCategory()),
                executionDetails.getNonCacheableReason(),
                ExceptionDataBuilder.forContext(ctx).build(mojoExecutionFinishedEvent.exception)
            )
        );
    }

    @SuppressWarnings("incomplete-switch")
    private static MvnGoalExecutionCachingDisabledReasonCategory_1 toCachingDisabledReason(CachingDisabledReasonCategory cachingDisabledReasonCategory) {
        if (cachingDisabledReasonCategory != null) {
            switch (cachingDisabledReasonCategory) {
                case NON_CLEAN_BUILD:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.NON_CLEAN_BUILD;
                case NO_GE_SERVER_CONFIGURED:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.NO_GE_SERVER_CONFIGURED;
                case OFFLINE_BUILD:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.OFFLINE_BUILD;
                case UNKNOWN_ENTITLEMENTS:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.UNKNOWN_ENTITLEMENTS;
                case NOT_ENTITLED:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.NOT_ENTITLED;
                case BUILD_CACHE_DISABLED_BY_USER:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.BUILD_CACHE_DISABLED_BY_USER;
                case GOAL_NOT_SUPPORTED:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.GOAL_NOT_SUPPORTED;
                case GOAL_EXECUTION_MARKED_NON_CACHEABLE:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.GOAL_EXECUTION_MARKED_NON_CACHEABLE;
                case UNKNOWN:
                    return MvnGoalExecutionCachingDisabledReasonCategory_1.UNKNOWN;
            }
            throw new IllegalStateException(String.format("Unsupported category '%s'.", cachingDisabledReasonCategory));
        } else {
            return null;
        }
    }

}
