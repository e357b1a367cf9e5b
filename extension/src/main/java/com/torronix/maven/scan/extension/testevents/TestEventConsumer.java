/*
 * Turns test started and finished events from one test mojo execution into build scan events. Each
 * event's timestamp is derived on the calling thread from the event's own time, and the rest of
 * the work is submitted to the worker. There the goal's id is looked up on first use, and a
 * GoalTestState pairs each finish with its start through an id store. Test exceptions and their
 * cause chains are stored through ExceptionDataBuilder and referenced from the finished event by
 * id.
 */
package com.torronix.maven.scan.extension.testevents;

import com.torronix.maven.extension.internal.dep.com.google.common.base.Strings;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestListenerEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestExceptionData;
import com.torronix.maven.scan.extension.test.event.internal.TestResult;
import com.torronix.scan.eventmodel.MvnTestFinished_1_0;
import com.torronix.scan.eventmodel.MvnTestStarted_1_0;
import com.torronix.scan.eventmodel.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.test.MvnTestExecutionOutcome_1;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.worker.Worker;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.timestamp.Timestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.scan.extension.exception.ExceptionDataBuilder;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionId;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdHolder;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionRefRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class TestEventConsumer implements Consumer<TestListenerEvent> {

    private final LazyValue<BuildScanLogger> logger;
    private final Worker worker;
    private final Timestamps eventClock;
    private final EventSink eventSink;
    private final AttachmentRegistry context;
    private final MojoExecutionIdHolder mojoExecutionIdStore;
    private final MojoExecutionId goalKey;
    /**
     * Only goalKey is ever used as a key, so this map holds at most one entry; it is read and
     * written only inside worker tasks.
     */
    private final Map<MojoExecutionId, GoalTestState> goalStates = new HashMap<>();

    TestEventConsumer(
        LazyValue<BuildScanLogger> logger,
        Worker worker,
        Timestamps eventClock,
        EventSink eventSink,
        AttachmentRegistry context,
        MojoExecutionIdHolder mojoExecutionIdStore,
        ExecutionContext goalExecution
    ) {
        this.logger = logger;
        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.context = context;
        this.mojoExecutionIdStore = mojoExecutionIdStore;
        // Fixed at construction, so every event this consumer handles is attributed to the one
        // execution it was built for.
        this.goalKey = MojoExecutionId.fromGoalExecution(goalExecution);
    }

    /**
     * The timestamp is computed before submitting, so it reflects the event's recorded time rather
     * than when the worker runs. Any event type other than started or finished throws inside the
     * worker task.
     */
    public void handleEvent(TestListenerEvent event) {
        EventTimestamp timestamp = toEventTime(event.eventTime);
        worker.submit(() -> {
            GoalTestState testMojoExecution = goalStates.computeIfAbsent(
                goalKey,
                key -> {
                    // Resolves the goal's numeric id lazily on the first event, through a registry
                    // built from the attachment registry and the mojo execution id holder.
                    long goalId = MojoExecutionRefRegistry.of(context, mojoExecutionIdStore).find(key).getId();
                    return new GoalTestState(logger, goalId);
                }
            );
            if (event instanceof TestStartedEvent) {
                TestStartedEvent testStartedEvent = (TestStartedEvent) event;
                testMojoExecution.startTest(eventSink, timestamp, testStartedEvent.testDescriptor);
            } else if (event instanceof TestFinishedEvent) {
                TestFinishedEvent testFinishedEvent = (TestFinishedEvent) event;
                testMojoExecution.finishTest(eventSink, timestamp, testFinishedEvent.testDescriptor, testFinishedEvent.testResult, context);
            } else {
                throw new IllegalStateException("Unknown TestListenerEvent implementation: " + event.getClass());
            }
        });
    }

    private EventTimestamp toEventTime(long time) {
        return eventClock.nextForTime(time);
    }

    @Override
    public void accept(TestListenerEvent event) {
        handleEvent(event);
    }

    /**
     * Tracks the open tests of one goal: startTest assigns an id to the test's descriptor,
     * finishTest disposes of it, and both events carry that id.
     */
    static final class GoalTestState {
        final long goalId;
        private final IdStore<HashableTestDescriptor> testStates = IdAllocator.withDefaultHasher();

        private LazyValue<BuildScanLogger> logger;

        private GoalTestState(LazyValue<BuildScanLogger> logger, long goalId) {
            this.logger = logger;
            this.goalId = goalId;
        }

        public void startTest(EventSink eventSink, EventTimestamp timestamp, TestDescriptor descriptor) {
            // The id assigned here is the one disposeId must find when the same test finishes, so
            // the start and finish events share it.
            sendTestStarted(eventSink, timestamp.withNextOrdinal(), testStates.assignId(HashableTestDescriptor.of(descriptor, this)), descriptor);
        }

        private void finishTest(EventSink eventSink, EventTimestamp timestamp, TestDescriptor descriptor, TestResult testResult, AttachmentRegistry ctx) {
            try {
                // disposeId throws IllegalStateException when no start was recorded for this
                // descriptor, which leads to the fallback below.
                sendTestFinished(eventSink, timestamp.withNextOrdinal(), testStates.disposeId(HashableTestDescriptor.of(descriptor, this)), testResult, ctx);
            } catch (IllegalStateException ex) {
                // no matching start event: send a start event before the finish event
                logger.get().warn("Could not process finish event for test " + descriptor);
                // A fresh id is assigned and at once disposed of, so the synthesized start and the
                // finish share an id and nothing stays open for this test.
                sendTestStarted(eventSink, timestamp.withNextOrdinal(), testStates.assignId(HashableTestDescriptor.of(descriptor, this)), descriptor);
                sendTestFinished(eventSink, timestamp.withNextOrdinal(), testStates.disposeId(HashableTestDescriptor.of(descriptor, this)), testResult, ctx);
            }
        }

        private void sendTestStarted(EventSink eventSink, EventTimestamp timestamp, long testId, TestDescriptor descriptor) {
            // A null test name or class name is sent as an empty string.
            eventSink.record(timestamp, new MvnTestStarted_1_0(goalId, testId, Strings.nullToEmpty(descriptor.getName()), Strings.nullToEmpty(descriptor.getClassName())));
        }

        private void sendTestFinished(EventSink eventSink, EventTimestamp timestamp, long testId, TestResult testResult, AttachmentRegistry ctx) {
            eventSink.record(timestamp, new MvnTestFinished_1_0(testId, toOutcome(testResult.getResultType()), exceptionId(testResult.getException(), ctx)));
        }

        /**
         * Returns null when the test has no exception, so a null id goes into the finished event.
         */
        private Long exceptionId(TestExceptionData exception, AttachmentRegistry ctx) {
            if (exception == null) {
                return null;
            }
            ExceptionDataBuilder exceptionDataStore = ExceptionDataBuilder.forContext(ctx);
            return exceptionDataStore.addException(
                buildException(exceptionDataStore, exception)
            );
        }

        /**
         * Stores the stack trace first, then any cause recursively, and returns this exception for
         * the caller to add. For A caused by B, the store sees A's stack trace, B's stack trace,
         * B, and then A, with B's id as A's only cause.
         */
        private MvnException_1_0 buildException(ExceptionDataBuilder exceptionDataStore, TestExceptionData dto) {
            long stackTrace = exceptionDataStore.addStackTrace(dto.stackTrace);
            List<Long> causes = dto.cause == null
                ? Collections.emptyList()
                : Collections.singletonList(
                    exceptionDataStore.addException(
                        buildException(exceptionDataStore, dto.cause)
                    )
                );
            return new MvnException_1_0(dto.className, dto.message, stackTrace, causes, dto.classLevelAnnotations);
        }


        /**
         * FAILURE maps to FAILED; any result type not listed throws IllegalStateException.
         */
        private MvnTestExecutionOutcome_1 toOutcome(TestResult.ResultType resultType) {
            switch (resultType) {
                case SUCCESS:
                    return MvnTestExecutionOutcome_1.SUCCESS;
                case FAILURE:
                    return MvnTestExecutionOutcome_1.FAILED;
                case SKIPPED:
                    return MvnTestExecutionOutcome_1.SKIPPED;
                case ABORTED:
                    return MvnTestExecutionOutcome_1.ABORTED;
                default:
                    throw new IllegalStateException("Unknown switch value: " + resultType);
            }
        }
    }

}
