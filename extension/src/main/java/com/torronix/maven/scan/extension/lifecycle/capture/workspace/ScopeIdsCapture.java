/*
 * Records the build invocation id and the workspace id together as one scope-ids event. The
 * registered mapper produces ids only for ProjectDiscoveryStarted and returns empty for every
 * other ExecutionEvent type. The handler then records the pair at the build epoch timestamp.
 */
package com.torronix.maven.scan.extension.lifecycle.capture.workspace;

import com.torronix.maven.common.h.config.DefaultSettings;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.scan.eventmodel.MvnScopeIds_1_1;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.util.Optional;
import java.util.function.Supplier;

import javax.inject.Provider;

import org.apache.maven.execution.ExecutionEvent;

public final class ScopeIdsCapture {

    /**
     * The capture timestamp passed to the handler is ignored, and the event is recorded with
     * buildEpoch instead.
     */
    public static void register(EventSink eventSink, EventTimestamp buildEpoch, EventListenerRegistry registry,
                                Provider<DefaultSettings> buildInvocationIdProvider, Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
                                Supplier<BuildScanLogger> logger) {

        // The scope ids are emitted once project discovery starts
        registry.register(ExecutionEvent.class, ev -> ScopeIds.create(buildInvocationIdProvider, workspaceIdFactoryProvider, logger, ev),
            (scopeIds, capTs, reg) -> eventSink.record(buildEpoch, new MvnScopeIds_1_1(scopeIds.buildInvocationId, scopeIds.workspaceId)));
    }

    /**
     * Only static registration is offered, so no instances are created.
     */
    private ScopeIdsCapture() {
    }

    /**
     * Holds the two id strings between the mapper and the handler.
     */
    private static final class ScopeIds {
        private final String buildInvocationId;

        private final String workspaceId;

        private ScopeIds(String buildInvocationId, String workspaceId) {
            this.buildInvocationId = buildInvocationId;
            this.workspaceId = workspaceId;
        }

        private static Optional<ScopeIds> create(Provider<DefaultSettings> buildInvocationIdProvider,
                                                 Provider<WorkspaceIdFactory> workspaceIdFactoryProvider, Supplier<BuildScanLogger> logger,
                                                 ExecutionEvent ev) {
            if (ev.getType() == ExecutionEvent.Type.ProjectDiscoveryStarted) {
                // The providers are resolved only here, when discovery starts. Resolving the
                // workspace id may read, write or delete files under the root's .mvn directory.
                return Optional.of(new ScopeIds(buildInvocationIdProvider.get().getInvocationId(), workspaceIdFactoryProvider.get().resolveWorkspaceId(logger.get()).asString()));
            } else {
                return Optional.empty();
            }
        }
    }

}
