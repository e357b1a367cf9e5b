/*
 * Outermost step: surrounds a whole goal execution with an OperationRequest and an OperationResult
 * sent through EventDispatcher. The result carries ExecutionDetails read from what inner steps
 * left on the context, and on failure it also carries the throwable, which is then rethrown
 * unchanged.
 */
package com.torronix.maven.goal;

import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.common.buildcache.spi.ExecutionDetails;
import com.torronix.maven.common.buildcache.spi.ExecutionOperation;
import com.torronix.maven.common.buildcache.spi.ExecutionOutcome;
import com.torronix.maven.common.buildcache.spi.OperationRequest;
import com.torronix.maven.common.buildcache.spi.OperationResult;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.gradle.caching.internal.origin.OriginMetadata;

class EventReportingStep implements GoalStep {
    private final EventDispatcher eventDispatcher;
    private final GoalStep delegate;

    EventReportingStep(EventDispatcher eventDispatcher, GoalStep delegate) {
        this.eventDispatcher = eventDispatcher;
        this.delegate = delegate;
    }

    @Override
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        // One descriptor instance serves both events so spies such as TimingEventSpy can pair
        // them.
        ExecutionOperation eventDescriptor = new ExecutionOperation(context.getExecution());

        try {
            eventDispatcher.dispatch(new OperationRequest<>(eventDescriptor));
            delegate.execute(context);
            eventDispatcher.dispatch(new OperationResult<>(eventDescriptor, executionDetails(context), null));
        } catch (MojoExecutionException | MojoFailureException | RuntimeException | Error e) {
            eventDispatcher.dispatch(new OperationResult<>(eventDescriptor, executionDetails(context), e));
            throw e;
        }
    }

    private ExecutionDetails executionDetails(ExecutionContext context) {
        CacheabilityResult cacheability = context.getCacheability();
        OriginMetadata originMetadata = context.getOriginMetadata();
        // Build id and execution time stay null unless a cache load set origin metadata.
        String buildInvocationId = originMetadata != null ? originMetadata.getBuildInvocationId() : null;
        Long executionTime = originMetadata != null ? originMetadata.getExecutionTime() : null;
        ExecutionOutcome outcome = context.getOutcome();
        // Cacheability comes from CacheabilityStep, or the unexpectedError default if that step
        // never set it.
        return new ExecutionDetails(outcome, cacheability.getCategory(), cacheability.getReason(), buildInvocationId, executionTime);
    }
}
