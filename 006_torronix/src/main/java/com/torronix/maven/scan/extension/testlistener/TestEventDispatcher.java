/*
 * Turns test events from one goal execution's listener into build-scan test started and finished
 * events. Each event's millisecond time becomes a Timestamp on the calling thread; the rest runs
 * on the worker. There the execution id is resolved once and cached, a started test registers an
 * id under its TestKey and the finished test looks it up again. Exceptions, with their cause
 * chains, go to the context's exception store and are referenced by id.
 */
package com.torronix.maven.scan.extension.testlistener;

import com.torronix.maven.common.execution.GoalExecution;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Strings;
import com.torronix.maven.scan.extension.internal.capture.context.ExtensionContext;
import com.torronix.maven.scan.extension.internal.capture.exception.ExceptionDataStore;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionIdStore;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionIds;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionKey;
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
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.EventClock;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.ids.IdRegistries;
import com.torronix.scan.plugin.internal.ids.IdRegistry;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * One instance per goal execution, built by the factory in ExtensionTestListeners and fed through
 * accept.
 */
final class TestEventDispatcher implements Consumer<TestListenerEvent> {

    private Worker worker;
    private final EventClock eventClock;
    private final EventSink eventSink;
    private final ExtensionContext context;
    private final MojoExecutionIdStore mojoExecutionIdStore;
    private final MojoExecutionKey executionKey;

    /**
     * Holds only the entry for executionKey; computeIfAbsent limits the id lookup to the first
     * event and gives later events the same state and registry.
     */
    private final Map<MojoExecutionKey, TestMojoExecution> executionStates = new ConcurrentHashMap<>();

    TestEventDispatcher(
        Worker worker,
        EventClock eventClock,
        EventSink eventSink,
        ExtensionContext context,
        MojoExecutionIdStore mojoExecutionIdStore,
        GoalExecution goalExecution
    ) {
        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.context = context;
        this.mojoExecutionIdStore = mojoExecutionIdStore;
        this.executionKey = MojoExecutionKey.of(goalExecution);
    }

    public void dispatchEvent(TestListenerEvent event) {
        // The listener's reported time, not the time the worker runs, becomes the event timestamp.
        Timestamp timestamp = toTimestamp(event.eventTime);
        worker.execute(() -> {
            TestMojoExecution testMojoExecution = executionStates.computeIfAbsent(executionKey, key -> {
                long id = MojoExecutionIds.of(context, mojoExecutionIdStore).idFor(key).value();
                return new TestMojoExecution(id);
            });

            // Only started and finished events are handled; any other subtype makes the queued
            // task throw on the worker.
            if (event instanceof TestStartedEvent) {
                TestStartedEvent testStartedEvent = (TestStartedEvent) event;
                testMojoExecution.reportTestStarted(eventSink, timestamp, testStartedEvent.testDescriptor);
            } else if (event instanceof TestFinishedEvent) {
                TestFinishedEvent testFinishedEvent = (TestFinishedEvent) event;
                testMojoExecution.reportTestFinished(
                    eventSink,
                    timestamp,
                    testFinishedEvent.testDescriptor,
                    testFinishedEvent.testResult,
                    context);
            } else {
                // should never happen
                throw new IllegalStateException("Unknown TestListenerEvent implementation: " + event.getClass());
            }
        });
    }

    private Timestamp toTimestamp(long time) {
        return eventClock.fromMillis(time);
    }

    @Override
    public void accept(TestListenerEvent event) {
        dispatchEvent(event);
    }

    /**
     * The execution id goes on every started event; the registry gives each test's key the id
     * shared by its started and finished events.
     */
    static final class TestMojoExecution {
        final long mojoExecutionId;
        private final IdRegistry<TestKey> idRegistry = IdRegistries.create();

        private TestMojoExecution(long mojoExecutionId) {
            this.mojoExecutionId = mojoExecutionId;
        }

        public void reportTestStarted(EventSink eventSink, Timestamp timestamp, TestDescriptor descriptor) {
            // Null test or class names are sent as empty strings.
            eventSink.send(
                timestamp,
                new MvnTestStarted_1_0(mojoExecutionId, idRegistry.register(TestKey.of(descriptor, this)), Strings.nullToEmpty(descriptor.getName()), Strings.nullToEmpty(descriptor.getClassName()))
            );
        }

        /**
         * Finds the id registered at start through an equal TestKey, pairing this event with its
         * started event.
         */
        private void reportTestFinished(EventSink eventSink, Timestamp timestamp, TestDescriptor descriptor, TestResult testResult, ExtensionContext ctx) {
            eventSink.send(
                timestamp,
                new MvnTestFinished_1_0(idRegistry.lookup(TestKey.of(descriptor, this)), toOutcome(testResult.getResultType()), storeException(testResult.getException(), ctx))
            );
        }

        /**
         * Null when the test produced no exception; otherwise the id returned by the store.
         */
        private Long storeException(TestExceptionData exception, ExtensionContext ctx) {
            if (exception == null) {
                return null;
            }
            ExceptionDataStore exceptionDataStore = ExceptionDataStore.of(ctx);
            return exceptionDataStore.store(toExceptionEvent(exceptionDataStore, exception));
        }

        /**
         * Recursive: this exception's stack trace is stored first, then the cause chain, so causes
         * holds zero or one already stored id. For A caused by B: A's trace, B's trace, B stored,
         * then A built with B's id.
         */
        private MvnException_1_0 toExceptionEvent(ExceptionDataStore exceptionDataStore, TestExceptionData dto) {
            long stackTrace = exceptionDataStore.storeStackTrace(dto.stackTrace);
            List<Long> causes = dto.cause == null
                ? Collections.emptyList()
                : Collections.singletonList(exceptionDataStore.store(toExceptionEvent(exceptionDataStore, dto.cause)));
            return new MvnException_1_0(dto.className, dto.message, stackTrace, causes, dto.classLevelAnnotations);
        }

        /**
         * FAILURE maps to FAILED, the other three by the same name; any other value throws.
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
