/*
 * Turns test events from Surefire forks and from the test goal listener into build scan events for
 * a single goal execution. accept sorts each event by its type, fixes its timestamp and hands a
 * call on the goal's GoalRecorder to the worker. The recorder is created on the first event, and
 * its goal id is looked up at that moment. The recorder maps fork-local descriptor ids to tracked
 * test ids and buffers each test's output until the test finishes, then decides whether that
 * output goes to the separate output sink. Failures while tracking a test are logged and added to
 * the shared set of disabled reasons instead of being thrown.
 */
package com.torronix.maven.scan.extension.internal.capture.testevents;

import com.torronix.enterprise.java.lang.Unexpected;
import com.torronix.enterprise.testacceleration.client.selection.PredictiveTestSelectionService;
import com.torronix.enterprise.testacceleration.client.selection.SelectionFailureType;
import com.torronix.maven.common.execution.GoalExecution;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Strings;
import com.torronix.maven.scan.extension.internal.capture.context.CaptureContext;
import com.torronix.maven.scan.extension.internal.capture.exception.ExceptionDataStore;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.capture.goal.GoalIds;
import com.torronix.maven.scan.extension.internal.capture.goal.GoalKey;
import com.torronix.maven.scan.extension.internal.capture.goal.MojoExecutionIdStore;
import com.torronix.maven.scan.extension.test.event.NoTestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestGoalConfigurationEvent;
import com.torronix.maven.scan.extension.test.event.TestGoalListenerEvent;
import com.torronix.maven.scan.extension.test.event.TestListenerForkEvent;
import com.torronix.maven.scan.extension.test.event.TestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestExceptionData;
import com.torronix.maven.scan.extension.test.event.internal.TestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.event.testdistribution.ExecutorAssignedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.ExecutorReleasedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.InputFileBatchTransferFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.InputFileBatchTransferStartedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.OutputFileBatchTransferFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.OutputFileBatchTransferStartedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestDiscoveryFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestDiscoveryStartedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestDistributionConfigurationEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorAssignmentReason;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorRestriction;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorsRequestedEvent;
import com.torronix.maven.scan.extension.test.event.testselection.NotSelectedTestEvent;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MvnTestFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestOutput_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_4;
import com.torronix.scan.eventmodel.maven.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTestDurationEstimate_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTest_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnSelectionProfile_1;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionFailureType_1;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionFinished_1_1;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionMode_1;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionStarted_1_1;
import com.torronix.scan.eventmodel.maven.test.MvnTestExecutionOutcome_1;
import com.torronix.scan.eventmodel.maven.test.MvnTestExecutorAssigned_1_0;
import com.torronix.scan.eventmodel.maven.test.MvnTestExecutorReleased_1_0;
import com.torronix.scan.eventmodel.maven.test.MvnTestGoalConfiguration_1_0;
import com.torronix.scan.eventmodel.maven.test.MvnTestType_1;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnRemoteTestExecutorsRequested_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestDiscoveryFinished_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestDiscoveryStarted_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestDistributionConfiguration_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestExecutorAssignmentReason_1;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestExecutorRestriction_1;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestFileTransfer_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestInputFileTransferBatchFinished_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestInputFileTransferBatchStarted_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestOutputFileTransferBatchFinished_1_0;
import com.torronix.scan.eventmodel.maven.testdistribution.MvnTestOutputFileTransferBatchStarted_1_0;
import com.torronix.scan.plugin.internal.events.CapturedEvent;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.events.transfer.FileTransfer;
import com.torronix.scan.plugin.internal.logging.Logger;
import com.torronix.scan.plugin.internal.recording.test.AbstractTestTracker;
import com.torronix.scan.plugin.internal.recording.test.PendingEvent;
import com.torronix.scan.plugin.internal.work.Worker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Acts as a Consumer of captured events for one goal execution, which is fixed at construction.
 */
final class TestEventForwarder implements Consumer<CapturedEvent> {

    /**
     * Keyed by goal key, but only this forwarder's own goalKey is ever looked up, so the map holds
     * at most one recorder. It is read and filled only inside actions handed to the worker.
     */
    private final Map<GoalKey, GoalRecorder> goalRecorders = new HashMap<>();

    private final Logger logger;

    private final Worker worker;

    private final EventClock eventClock;

    private final EventSink eventSink;

    private final CaptureContext context;

    private final MojoExecutionIdStore mojoExecutionIdStore;

    /**
     * Shared with the caller and mutated by the recorder, which adds TEST_CAPTURING_FAILURE or
     * TEST_OUTPUT_CAPTURING_DISABLED, so whoever holds the set can see why capture was degraded.
     */
    private final Set<TestCapture.DisabledReason> testCaptureDisabledReasons;

    private final GoalKey goalKey;

    /**
     * Receives only buffered test output, and only when a test finishes and its output passes
     * shouldEmitOutput. Every other event goes to eventSink.
     */
    private final EventSink outputEventSink;

    private final FileRefFactory fileRefFactory;

    TestEventForwarder(
        Logger logger,
        Worker worker,
        EventClock eventClock,
        EventSink eventSink,
        CaptureContext context,
        MojoExecutionIdStore mojoExecutionIdStore,
        Set<TestCapture.DisabledReason> testCaptureDisabledReasons,
        GoalExecution goalExecution,
        EventSink outputEventSink
    ) {
        this.logger = logger;
        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.context = context;
        this.mojoExecutionIdStore = mojoExecutionIdStore;
        this.testCaptureDisabledReasons = testCaptureDisabledReasons;
        // The goal execution itself is not kept. Only the key used to find the recorder and the
        // file reference factory used for transfer events are derived from it.
        this.goalKey = GoalKey.of(goalExecution);
        this.outputEventSink = outputEventSink;
        this.fileRefFactory = FileRefFactory.forGoal(goalExecution);
    }

    @Override
    public void accept(CapturedEvent event) {
        // Fork events carry a raw event time that the clock converts. The conversion is done here,
        // before the action is handed to the worker, so the timestamp reflects the event and not
        // when the worker runs.
        if (event instanceof TestListenerForkEvent) {
            Timestamp timestamp = eventClock.toTimestamp(((TestListenerForkEvent) event).eventTime);
            withRecorder(recorder -> {
                // The instanceof checks run in order, so an event matching several types is
                // handled by the first branch only.
                if (event instanceof TestStartedEvent) {
                    TestStartedEvent startedEvent = (TestStartedEvent) event;
                    recorder.onTestStarted(
                        eventSink,
                        timestamp,
                        startedEvent.testDescriptor,
                        startedEvent.testSelectionReasonOrdinal,
                        startedEvent.testType,
                        startedEvent.getRequiredExecutorId(),
                        startedEvent.testExecutorRestriction,
                        startedEvent.testExecutorAssignmentReason
                    );
                } else if (event instanceof TestFinishedEvent) {
                    TestFinishedEvent finishedEvent = (TestFinishedEvent) event;
                    recorder.onTestFinished(
                        eventSink,
                        timestamp,
                        finishedEvent.testDescriptor,
                        finishedEvent.testResult,
                        context,
                        outputEventSink
                    );
                } else if (event instanceof TestOutputEvent) {
                    TestOutputEvent outputEvent = (TestOutputEvent) event;
                    recorder.onTestOutput(
                        timestamp,
                        outputEvent.testDescriptor,
                        outputEvent.message,
                        outputEvent.onStdErr
                    );
                } else if (event instanceof NoTestOutputEvent) {
                    // Carries no payload. It only flips the recorder's output-capturing state in
                    // the shared reasons set.
                    recorder.onNoTestOutput();
                } else {
                    unknownEvent(event);
                }
            });
        } else if (event instanceof TestGoalListenerEvent) {
            // Goal listener events already carry a Timestamp, so no clock conversion is needed for
            // this branch.
            Timestamp eventTime = ((TestGoalListenerEvent) event).eventTime;
            withRecorder(recorder -> {
                if (event instanceof TestSelectionStartedEvent) {
                    recorder.recordSelectionStarted(eventSink, eventTime, ((TestSelectionStartedEvent) event).selectionMode);
                } else if (event instanceof TestSelectionFinishedEvent) {
                    TestSelectionFinishedEvent selection = (TestSelectionFinishedEvent) event;
                    recorder.recordSelectionFinished(eventSink, context, eventTime, selection.failureType, selection.failure, selection.selectionProfile);
                } else if (event instanceof NotSelectedTestEvent) {
                    NotSelectedTestEvent notSelectedEvent = (NotSelectedTestEvent) event;
                    recorder.recordNotSelected(eventSink, eventTime, notSelectedEvent.id, notSelectedEvent.className, notSelectedEvent.notSelectionReasonOrdinal);
                    // The duration estimate is encoded as a second event dated later than the
                    // not-selected event by the estimated duration. For example, an event at
                    // millis 1000 with an estimate of 250 ms gives a duration event at millis
                    // 1250.
                    Timestamp durationTime = eventTime.withMillis(eventTime.millis + notSelectedEvent.estimatedDuration.toMillis());
                    // Called statically because the duration event carries only the test id, not
                    // the goal id.
                    GoalRecorder.recordNotSelectedDuration(eventSink, durationTime, notSelectedEvent.id);
                } else if (event instanceof ExecutorAssignedEvent) {
                    ExecutorAssignedEvent assignedEvent = (ExecutorAssignedEvent) event;
                    recorder.recordExecutorAssigned(eventSink, eventTime, assignedEvent.id, assignedEvent.isRemote, assignedEvent.name, assignedEvent.hostname, assignedEvent.poolId);
                } else if (event instanceof ExecutorReleasedEvent) {
                    ExecutorReleasedEvent releasedEvent = (ExecutorReleasedEvent) event;
                    recorder.recordExecutorReleased(eventSink, eventTime, releasedEvent.id);
                } else if (event instanceof TestGoalConfigurationEvent) {
                    TestGoalConfigurationEvent configurationEvent = (TestGoalConfigurationEvent) event;
                    recorder.recordGoalConfiguration(eventSink, eventTime, configurationEvent.forkCount, configurationEvent.reuseForks);
                } else if (event instanceof InputFileBatchTransferStartedEvent) {
                    recorder.recordInputBatchStarted(eventSink, eventTime, (InputFileBatchTransferStartedEvent) event);
                } else if (event instanceof InputFileBatchTransferFinishedEvent) {
                    // The factory is passed in because transferred files are turned into file
                    // references relative to this forwarder's goal.
                    recorder.recordInputBatchFinished(eventSink, eventTime, fileRefFactory, (InputFileBatchTransferFinishedEvent) event);
                } else if (event instanceof OutputFileBatchTransferStartedEvent) {
                    recorder.recordOutputBatchStarted(eventSink, eventTime, (OutputFileBatchTransferStartedEvent) event);
                } else if (event instanceof OutputFileBatchTransferFinishedEvent) {
                    recorder.recordOutputBatchFinished(eventSink, eventTime, fileRefFactory, (OutputFileBatchTransferFinishedEvent) event);
                } else if (event instanceof TestDiscoveryStartedEvent) {
                    recorder.recordDiscoveryStarted(eventSink, eventTime);
                } else if (event instanceof TestDiscoveryFinishedEvent) {
                    recorder.recordDiscoveryFinished(eventSink, eventTime);
                } else if (event instanceof TestDistributionConfigurationEvent) {
                    TestDistributionConfigurationEvent distributionEvent = (TestDistributionConfigurationEvent) event;
                    recorder.recordDistributionConfiguration(eventSink, eventTime, distributionEvent.maxLocalExecutors, distributionEvent.maxRemoteExecutors, distributionEvent.remoteExecutionPreferred, distributionEvent.waitTimeout, distributionEvent.retryInSameJvm, distributionEvent.requirements);
                } else if (event instanceof TestExecutorsRequestedEvent) {
                    TestExecutorsRequestedEvent requestedEvent = (TestExecutorsRequestedEvent) event;
                    recorder.recordExecutorsRequested(eventSink, eventTime, requestedEvent.compatibleExecutors);
                } else {
                    unknownEvent(event);
                }
            });
        } else {
            // Events that are neither fork nor goal listener events fail right here in accept, not
            // inside the worker.
            unknownEvent(event);
        }
    }

    /**
     * Every recorder call goes through here, so all recorder state is touched only from actions
     * run by the worker. The recorder is built lazily: on the first event, the goal id is resolved
     * from the capture context and the mojo execution id store, and then reused for every later
     * event of this forwarder.
     */
    private void withRecorder(Consumer<GoalRecorder> action) {
        worker.execute(() -> action.accept(goalRecorders.computeIfAbsent(goalKey, key -> {
            long goalId = GoalIds.of(context, mojoExecutionIdStore).forGoal(key).id();
            return new GoalRecorder(logger, testCaptureDisabledReasons, goalId);
        })));
    }

    /**
     * Reached for any event type not matched by accept. For inner branches, the exception is
     * raised inside the action given to the worker rather than from accept itself.
     */
    private static void unknownEvent(CapturedEvent event) {
        throw new IllegalStateException("Unknown TestListenerForkEvent implementation: " + event.getClass());
    }

    /**
     * Per-goal state for test tracking, built on the base tracker's testIds and testsByGroup.
     * Start, output and finish calls for a test must arrive in that order. Start registers the id,
     * output is buffered under it, and finish releases the id and flushes or drops the buffered
     * output.
     */
    static final class GoalRecorder extends AbstractTestTracker<GoalTestKey> {

        private final Logger logger;

        private final Set<TestCapture.DisabledReason> disabledReasons;

        /**
         * Also handed to the base tracker. Kept here so that every event built in this class
         * carries the same goal id.
         */
        final long goalId;

        /**
         * Buffered output per tracked test id, in arrival order. An entry is removed when its test
         * finishes, whether or not the output is emitted.
         */
        private final Map<Long, List<PendingEvent<MvnTestOutput_1_0>>> pendingOutputs = new HashMap<>();

        /**
         * Descriptor ids of tests started as TestType.CLASS. shouldEmitOutput removes an id when
         * it checks it, so each class is checked once.
         */
        private final Set<Long> testClassIds = new HashSet<>();

        /**
         * Surefire fork id to a map from fork-local descriptor id to tracked test id. Descriptor
         * ids are only unique within one fork, so parents are looked up per fork. A null fork id
         * is a valid HashMap key.
         */
        private final Map<Long, Map<Long, Long>> forkTestIds = new HashMap<>();

        private GoalRecorder(Logger logger, Set<TestCapture.DisabledReason> testCaptureDisabledReasons, long goalId) {
            super(goalId);
            this.logger = logger;
            this.disabledReasons = testCaptureDisabledReasons;
            this.goalId = goalId;
        }

        void recordDistributionConfiguration(EventSink eventSink, Timestamp timestamp, int maxLocalExecutors, @Nullable Integer maxRemoteExecutors, boolean remoteExecutionPreferred, long waitTimeout, boolean retryInSameJvm, Set<String> requirements) {
            eventSink.emit(
                timestamp,
                new MvnTestDistributionConfiguration_1_0(
                    goalId,
                    maxLocalExecutors,
                    maxRemoteExecutors,
                    remoteExecutionPreferred,
                    waitTimeout,
                    retryInSameJvm,
                    requirements
                )
            );
        }

        private void recordSelectionStarted(EventSink eventSink, Timestamp timestamp, PredictiveTestSelectionService.SelectionMode selectionMode) {
            // Maps the selection mode by constant name. A mode with no same-named scan constant
            // makes valueOf throw IllegalArgumentException.
            eventSink.emit(timestamp, new MvnTestSelectionStarted_1_1(goalId, MvnTestSelectionMode_1.valueOf(selectionMode.name())));
        }

        private void recordSelectionFinished(EventSink eventSink,
                       CaptureContext ctx,
                       Timestamp timestamp,
                       @Nullable SelectionFailureType failureType,
                       @Nullable Throwable failure,
                       @Nullable PredictiveTestSelectionService.SelectionProfile selectionProfile
        ) {
            // A null failure type means selection succeeded, so failure type and failure id are
            // both left null. The profile is still recorded either way.
            if (failureType == null) {
                eventSink.emit(timestamp, new MvnTestSelectionFinished_1_1(goalId, null, null, toSelectionProfile(selectionProfile)));
            } else {
                // On failure, the throwable, if present, is stored in the context's exception
                // store, and only its id goes into the event.
                eventSink.emit(timestamp, new MvnTestSelectionFinished_1_1(goalId, MvnTestSelectionFailureType_1.a(failureType.name()), throwableId(failure, ctx), toSelectionProfile(selectionProfile)));
            }
        }

        @Nullable
        private static MvnSelectionProfile_1 toSelectionProfile(@Nullable PredictiveTestSelectionService.SelectionProfile selectionProfile) {
            // A null profile gives null. Otherwise the constant with the same name is used, and
            // valueOf throws IllegalArgumentException if the scan model lacks it.
            return Optional.ofNullable(selectionProfile)
                .map(Enum::name)
                .map(MvnSelectionProfile_1::valueOf)
                .orElse(null);
        }

        private void recordNotSelected(EventSink eventSink,
                       Timestamp timestamp,
                       long id,
                       String className,
                       Integer notSelectedReasonOrdinal) {
            eventSink.emit(timestamp, new MvnNotSelectedTest_1_0(goalId, id, className, notSelectedReasonOrdinal));
        }

        private static void recordNotSelectedDuration(EventSink eventSink, Timestamp timestamp, long id) {
            eventSink.emit(timestamp, new MvnNotSelectedTestDurationEstimate_1_0(id));
        }

        private void recordExecutorAssigned(EventSink eventSink, Timestamp timestamp, long id, boolean isRemote, String name,
                       @Nullable String hostname, @Nullable String poolId
        ) {
            // Hostname and pool id are passed through as given and may be null.
            eventSink.emit(timestamp, new MvnTestExecutorAssigned_1_0(goalId, id, isRemote, name, hostname, poolId));
        }

        private void recordExecutorReleased(EventSink eventSink, Timestamp timestamp, long id) {
            eventSink.emit(timestamp, new MvnTestExecutorReleased_1_0(goalId, id));
        }

        void recordGoalConfiguration(EventSink eventSink, Timestamp timestamp, int forkCount, boolean reuseForks) {
            eventSink.emit(timestamp, new MvnTestGoalConfiguration_1_0(goalId, forkCount, reuseForks));
        }

        void recordDiscoveryStarted(EventSink eventSink, Timestamp timestamp) {
            eventSink.emit(timestamp, new MvnTestDiscoveryStarted_1_0(goalId));
        }

        void recordDiscoveryFinished(EventSink eventSink, Timestamp timestamp) {
            eventSink.emit(timestamp, new MvnTestDiscoveryFinished_1_0(goalId));
        }

        private void onTestStarted(EventSink eventSink, Timestamp timestamp, TestDescriptor descriptor, @Nullable Integer testSelectionReasonOrdinal, TestType internalTestType, long executorId, @Nullable TestExecutorRestriction testExecutorRestriction, @Nullable TestExecutorAssignmentReason assignmentReason) {
            // Any IllegalStateException while registering or emitting the start is logged and
            // marks test capturing as failed, so one bad event does not stop the goal.
            try {
                long testId = testIds.startTestId(new GoalTestKey(descriptor, goalId));
                // Recorded so that shouldEmitOutput can treat the class specially when it
                // finishes.
                if (internalTestType == TestType.CLASS) {
                    testClassIds.add(descriptor.getId());
                }
                // Parent ids are resolved among the tests of the same Surefire fork
                Long surefireForkId = descriptor.getSurefireForkId();
                // The test registers itself before its parent is looked up. A parent that was
                // never started in the same fork, or has already finished, resolves to null and
                // the event is sent without a parent id.
                forkTestIds.computeIfAbsent(surefireForkId, forkId -> new HashMap<>()).put(descriptor.getId(), testId);
                emitTestStarted(
                    eventSink,
                    timestamp,
                    testId,
                    descriptor,
                    testSelectionReasonOrdinal,
                    Optional.ofNullable(descriptor.getParent()).map(parentId -> forkTestIds.get(surefireForkId).get(parentId)).orElse(null),
                    internalTestType,
                    executorId,
                    testExecutorRestriction,
                    assignmentReason
                );
            } catch (IllegalStateException e) {
                logger.log("Could not process start event for test [" + descriptor.asString() + "]", e);
                disabledReasons.add(TestCapture.DisabledReason.TEST_CAPTURING_FAILURE);
            }
        }

        private void onTestFinished(EventSink eventSink,
                       Timestamp timestamp,
                       TestDescriptor descriptor,
                       TestResult testResult,
                       CaptureContext ctx,
                       EventSink outputEventSink
        ) {
            // A result type of null fails requireNonNull with a NullPointerException, which this
            // catch does not handle, so callers must always supply one.
            try {
                GoalTestKey key = new GoalTestKey(descriptor, goalId);
                long testId = testIds.finishTestId(key);
                // The buffer is taken out before the decision, so output that is not emitted is
                // discarded, not kept for later.
                List<PendingEvent<MvnTestOutput_1_0>> outputs = pendingOutputs.remove(testId);
                // shouldEmitOutput is evaluated before the null check on purpose in effect: it
                // also removes the test from testClassIds, and that cleanup happens even when the
                // test produced no output.
                if (shouldEmitOutput(key, toOutcomeState(Objects.requireNonNull(testResult.getResultType()))) && outputs != null) {
                    // Buffered output is flushed before the finish event is emitted, in the order
                    // it arrived.
                    outputs.forEach(pending -> outputEventSink.emit(pending.timestamp, pending.event));
                }
                // Removes the finished test so later tests in the fork can no longer resolve it as
                // a parent.
                forkTestIds.get(descriptor.getSurefireForkId()).remove(descriptor.getId());
                emitTestFinished(eventSink, timestamp, testId, testResult, ctx);
            } catch (IllegalStateException e) {
                logger.log("Could not process finish event for test [" + descriptor.asString() + "]", e);
                disabledReasons.add(TestCapture.DisabledReason.TEST_CAPTURING_FAILURE);
            }
        }

        private void onTestOutput(Timestamp timestamp, TestDescriptor descriptor, String message, boolean onStdErr) {
            try {
                // outputTestId is expected to fail with IllegalStateException for a test that is
                // not currently tracked.
                bufferTestOutput(timestamp, testIds.outputTestId(new GoalTestKey(descriptor, goalId)), message, onStdErr);
            } catch (IllegalStateException e) {
                // Output of a test that is not tracked is dropped
            }
        }

        // Marks test output capturing as disabled
        private void onNoTestOutput() {
            // Only adds a reason; buffered output already held is not cleared here.
            disabledReasons.add(TestCapture.DisabledReason.TEST_OUTPUT_CAPTURING_DISABLED);
        }

        private void emitTestStarted(EventSink eventSink,
                                     Timestamp timestamp,
                                     long testId,
                                     TestDescriptor descriptor,
                                     @Nullable Integer testSelectionReasonOrdinal,
                                     @Nullable Long parentId,
                                     TestType internalTestType,
                                     long executorId,
                                     @Nullable TestExecutorRestriction testExecutorRestriction,
                                     @Nullable TestExecutorAssignmentReason testExecutorAssignmentReason
        ) {
            // Name and class name are sent as empty strings when missing, while the display name
            // is passed through unchanged and may be null.
            eventSink.emit(
                timestamp,
                new MvnTestStarted_1_4(
                    goalId,
                    testId,
                    Strings.nullToEmpty(descriptor.getName()),
                    Strings.nullToEmpty(descriptor.getClassName()),
                    testSelectionReasonOrdinal,
                    parentId,
                    toTestType(internalTestType),
                    descriptor.getDisplayName(),
                    toExecutorRestriction(testExecutorRestriction),
                    executorId,
                    toAssignmentReason(testExecutorAssignmentReason)
                )
            );
        }

        /**
         * Static because the finish event is linked to its goal only through the test id and
         * carries no goal id itself.
         */
        private static void emitTestFinished(EventSink eventSink,
                                             Timestamp timestamp,
                                             long testId,
                                             TestResult testResult,
                                             CaptureContext ctx
        ) {
            // The test's exception, if any, is stored in the exception store first, and only its
            // id is sent.
            eventSink.emit(
                timestamp,
                new MvnTestFinished_1_0(
                    testId,
                    toTestOutcome(Objects.requireNonNull(testResult.getResultType())),
                    exceptionId(testResult.getException(), ctx)
                )
            );
        }

        /**
         * Output is never emitted directly. It is wrapped with its timestamp and held until the
         * test's finish decides its fate.
         */
        private void bufferTestOutput(Timestamp timestamp, long testId, String message, boolean onStdErr) {
            PendingEvent<MvnTestOutput_1_0> pending = new PendingEvent<>(
                timestamp,
                new MvnTestOutput_1_0(goalId, testId, message, onStdErr)
            );
            pendingOutputs.computeIfAbsent(testId, pendingId -> new ArrayList<>()).add(pending);
        }

        void recordInputBatchStarted(EventSink eventSink, Timestamp timestamp, InputFileBatchTransferStartedEvent event) {
            eventSink.emit(timestamp, new MvnTestInputFileTransferBatchStarted_1_0(goalId, event.getBatchId()));
        }

        void recordInputBatchFinished(EventSink eventSink, Timestamp timestamp, FileRefFactory fileRefFactory, InputFileBatchTransferFinishedEvent event) {
            // Each transferred file becomes a file reference for this goal, keeping the order of
            // the transfers. An empty batch gives an empty list.
            List<MvnTestFileTransfer_1_0> list = toFileTransfers(fileRefFactory, event.getFileTransfers());
            eventSink.emit(timestamp, new MvnTestInputFileTransferBatchFinished_1_0(goalId, event.getBatchId(), list));
        }

        void recordOutputBatchStarted(EventSink eventSink, Timestamp timestamp, OutputFileBatchTransferStartedEvent event) {
            eventSink.emit(timestamp, new MvnTestOutputFileTransferBatchStarted_1_0(goalId, event.getBatchId(), event.getExecutorId()));
        }

        void recordOutputBatchFinished(EventSink eventSink, Timestamp timestamp, FileRefFactory fileRefFactory, OutputFileBatchTransferFinishedEvent event) {
            List<MvnTestFileTransfer_1_0> list = toFileTransfers(fileRefFactory, event.getFileTransfers());
            eventSink.emit(timestamp, new MvnTestOutputFileTransferBatchFinished_1_0(goalId, event.getBatchId(), list));
        }

        void recordExecutorsRequested(EventSink eventSink, Timestamp timestamp, int compatibleExecutors) {
            eventSink.emit(timestamp, new MvnRemoteTestExecutorsRequested_1_0(goalId, compatibleExecutors));
        }

        @Override
        protected boolean shouldEmitOutput(GoalTestKey testDescriptor, OutcomeState outcome) {
            // A test class whose group still holds tests always gets its buffered output emitted
            long testId = testDescriptor.descriptorId();
            // Removing, not just checking, means a second finish for the same id no longer counts
            // as a class.
            boolean wasPartition = testClassIds.remove(testId);
            boolean wasTest = testsByGroup.containsKey(testDescriptor.groupKey()) && !testsByGroup.get(testDescriptor.groupKey()).isEmpty();
            return wasPartition && wasTest || super.shouldEmitOutput(testDescriptor, outcome);
        }

        @Nullable
        private static Long throwableId(@Nullable Throwable throwable, CaptureContext ctx) {
            if (throwable == null) {
                return null;
            } else {
                return ExceptionDataStore.get(ctx).storeThrowable(throwable);
            }
        }

        @Nullable
        private static Long exceptionId(@Nullable TestExceptionData exception, CaptureContext ctx) {
            if (exception == null) {
                return null;
            } else {
                ExceptionDataStore exceptionDataStore = ExceptionDataStore.get(ctx);
                return exceptionDataStore.storeException(toExceptionEvent(exceptionDataStore, exception));
            }
        }

        private static List<MvnTestFileTransfer_1_0> toFileTransfers(FileRefFactory fileRefFactory, List<FileTransfer> fileTransfers) {
            // Keeps size and duration as reported, and changes only the file into a goal-relative
            // reference event.
            return fileTransfers
                .stream()
                .map(transfer -> new MvnTestFileTransfer_1_0(fileRefFactory.create(transfer.file()).toEvent(), transfer.size(), transfer.duration()))
                .collect(Collectors.toList());
        }

        /**
         * Recursive over the cause chain. The stack trace is stored first, then the cause is
         * converted and stored before this exception is built, so for A caused by B the store
         * receives B's stack, A's stack and B's exception before A is returned to the caller for
         * storing. The cause list holds zero or one id.
         */
        private static MvnException_1_0 toExceptionEvent(ExceptionDataStore exceptionDataStore, TestExceptionData dto) {
            long stackTraceId = exceptionDataStore.storeStackTrace(dto.stackTrace);
            List<Long> cause = dto.cause == null
                ? Collections.emptyList()
                : Collections.singletonList(exceptionDataStore.storeException(toExceptionEvent(exceptionDataStore, dto.cause)));
            return new MvnException_1_0(
                dto.className,
                dto.message,
                stackTraceId,
                cause,
                dto.classLevelAnnotations
            );
        }

        /**
         * An explicit switch rather than a name lookup, so a constant added later to TestType
         * fails loudly through Unexpected.value instead of mapping silently.
         */
        private static MvnTestType_1 toTestType(TestType testType) {
            switch (testType) {
                case ENGINE:
                    return MvnTestType_1.ENGINE;
                case PARTITION:
                    return MvnTestType_1.PARTITION;
                case TEST:
                    return MvnTestType_1.TEST;
                case CLASS:
                    return MvnTestType_1.CLASS;
                case OTHER:
                    return MvnTestType_1.OTHER;
                default:
                    throw Unexpected.value(testType);
            }
        }

        /**
         * FAILURE becomes FAILED here, the only constant whose name changes. ABORTED stays
         * distinct in the emitted outcome.
         */
        private static MvnTestExecutionOutcome_1 toTestOutcome(TestResult.ResultType resultType) {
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
                    throw Unexpected.value(resultType);
            }
        }

        /**
         * Used only for the output decision. ABORTED is folded into FAILURE, so an aborted test's
         * output is treated like a failed one's, although the finish event still reports ABORTED.
         */
        private static OutcomeState toOutcomeState(TestResult.ResultType resultType) {
            switch (resultType) {
                case SUCCESS:
                    return OutcomeState.SUCCESS;
                case FAILURE:
                case ABORTED:
                    return OutcomeState.FAILURE;
                case SKIPPED:
                    return OutcomeState.SKIPPED;
                default:
                    throw Unexpected.value(resultType);
            }
        }

        @Nullable
        private static MvnTestExecutorAssignmentReason_1 toAssignmentReason(@Nullable TestExecutorAssignmentReason testExecutorAssignmentReason) {
            // A missing reason is sent as null rather than as DEFAULT.
            if (testExecutorAssignmentReason == null) {
                return null;
            }
            switch (testExecutorAssignmentReason) {
                case DEFAULT:
                    return MvnTestExecutorAssignmentReason_1.DEFAULT;
                case CONTAINER_RETRIED:
                    return MvnTestExecutorAssignmentReason_1.CONTAINER_RETRIED;
                case CONNECTION_TO_AGENT_LOST:
                    return MvnTestExecutorAssignmentReason_1.CONNECTION_TO_AGENT_LOST;
                default:
                    throw Unexpected.value(testExecutorAssignmentReason);
            }
        }

        @Nullable
        private static MvnTestExecutorRestriction_1 toExecutorRestriction(@Nullable TestExecutorRestriction testExecutorRestriction) {
            // A missing restriction is sent as null rather than as NONE.
            if (testExecutorRestriction == null) {
                return null;
            }
            switch (testExecutorRestriction) {
                case NONE:
                    return MvnTestExecutorRestriction_1.NONE;
                case LOCAL_ONLY:
                    return MvnTestExecutorRestriction_1.LOCAL_ONLY;
                case REMOTE_ONLY:
                    return MvnTestExecutorRestriction_1.REMOTE_ONLY;
                default:
                    throw Unexpected.value(testExecutorRestriction);
            }
        }
    }

}
