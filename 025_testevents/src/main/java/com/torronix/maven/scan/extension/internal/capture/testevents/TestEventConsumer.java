/*
 * Turns test listener events from one Maven goal execution into scan event-model records.
 * handleEvent converts each event's time to a Timestamp on the calling thread and then queues the
 * rest on the Worker. There, a GoalRecorder created on first use for the goal picks a branch by
 * event type and emits records into the main EventSink. Per-test console output is held back and
 * goes to a separate output sink only when the test finishes and the recorder decides to keep it.
 * GoalRecorder tracks registered test ids, parent lookup scoped by fork, class-level tests and
 * pending output, and in this code it is only reached from worker tasks. Start and finish problems
 * signalled by IllegalStateException are logged and added as a reason to a disabled-reasons set
 * shared with the caller, and output for unmatched tests is dropped.
 */
package com.torronix.maven.scan.extension.internal.capture.testevents;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.common.lang.UnexpectedValue;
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
import com.torronix.scan.eventmodel.maven.MvnTestFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestOutput_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_4;
import com.torronix.scan.eventmodel.maven.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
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
import com.torronix.scan.plugin.internal.concurrent.Worker;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.TestListenerEvent;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.events.transfer.FileTransfer;
import com.torronix.scan.plugin.internal.logging.Logger;
import com.torronix.scan.plugin.internal.recording.test.BufferedEvent;
import com.torronix.scan.plugin.internal.recording.test.TestRecorder;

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
 * Every event either goes to the worker for recording or is rejected with an IllegalStateException
 * when it is not a TestGoalListenerEvent.
 */
final class TestEventConsumer implements Consumer<TestListenerEvent> {

    /**
     * Keyed by GoalKey, but only this.goalKey is ever looked up, so the map holds at most one
     * recorder. The entry is created on the first handled event, which delays the goal id lookup
     * until then. The map is only read or written inside worker tasks.
     */
    final private Map<GoalKey, GoalRecorder> goalRecorders = new HashMap<>();

    private final Logger logger;
    private final Worker worker;
    private final EventClock eventClock;
    private final EventSink eventSink;
    private final CaptureContext context;
    private final MojoExecutionIdStore mojoExecutionIdStore;
    /**
     * Shared with whoever built this consumer. Recorders add TEST_CAPTURING_FAILURE or
     * TEST_OUTPUT_CAPTURING_DISABLED to it instead of throwing, so the caller can see that capture
     * was degraded.
     */
    private final Set<TestCapture.DisabledReason> testCaptureDisabledReasons;

    /**
     * Derived once from the goal execution. It selects the recorder and, on first use, is resolved
     * to the numeric goal id that most emitted records carry.
     */
    private final GoalKey goalKey;
    /**
     * Receives only buffered test output that is flushed when a test finishes; every other record
     * goes to eventSink.
     */
    private final EventSink outputEventSink;
    /**
     * Built from the goal execution and used to turn transferred files into file refs for the
     * input and output batch records.
     */
    private final FileRefFactory fileRefFactory;

    /**
     * Collaborators are stored as given. The goal key and the file ref factory are computed here
     * from goalExecution, which is not itself kept.
     */
    TestEventConsumer(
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
        this.goalKey = GoalKey.of(goalExecution);
        this.outputEventSink = outputEventSink;
        this.fileRefFactory = FileRefFactory.forGoal(goalExecution);
    }

    /**
     * Events that are not goal events fail at once on the calling thread. Goal events are handled
     * asynchronously, so an unknown TestGoalListenerEvent subtype only fails later, inside the
     * worker task.
     */
    public void handleEvent(TestListenerEvent event) {

        if (event instanceof TestGoalListenerEvent) {
            // The time is converted before the task is queued, so the clock is consulted when the
            // event is submitted, not when the worker gets round to the task.
            Timestamp timestamp = toTimestamp(((TestGoalListenerEvent) event).eventTime);
            worker.execute(() ->
            {
                // The goal id comes from a GoalIds lookup of the key within the capture context
                // and mojo execution store. Computing it here keeps that lookup on the worker and
                // makes it run once per consumer.
                GoalRecorder recorder = goalRecorders.computeIfAbsent(
                    this.goalKey,
                    (key) -> {
                        long goalId = GoalIds.of(context, mojoExecutionIdStore).lookup(key).getId();
                        return new TestEventConsumer.GoalRecorder(logger, testCaptureDisabledReasons, goalId);
                    }
                );

                if (event instanceof TestSelectionStartedEvent) {
                    TestSelectionStartedEvent startEvent = (TestSelectionStartedEvent) event;
                    recorder.sendSelectionStarted(eventSink, timestamp, startEvent.selectionMode);
                } else if (event instanceof TestSelectionFinishedEvent) {
                    TestSelectionFinishedEvent finishEvent = (TestSelectionFinishedEvent) event;
                    // The capture context is passed so that a selection failure's throwable can be
                    // written to the exception store.
                    recorder.sendSelectionFinished(eventSink, context, timestamp, finishEvent.failureType, finishEvent.failure,
                        finishEvent.selectionProfile);
                } else if (event instanceof NotSelectedTestEvent) {
                    NotSelectedTestEvent notSelectedTestEvent = (NotSelectedTestEvent) event;
                    // Two records come from this one event: the not-selected record first, then
                    // the duration estimate.
                    recorder.sendTestNotSelected(eventSink, timestamp, notSelectedTestEvent.id, notSelectedTestEvent.className,
                        notSelectedTestEvent.notSelectionReasonOrdinal);

                    // The estimate record is stamped at the event time plus the estimated
                    // duration. For example, an event at 10000 ms with a 2500 ms estimate yields
                    // an estimate record stamped at 12500 ms.
                    Timestamp estimateTimestamp =
                        timestamp.withMillis(timestamp.millis + notSelectedTestEvent.estimatedDuration.toMillis());
                    GoalRecorder.sendNotSelectedDurationEstimate(eventSink, estimateTimestamp, notSelectedTestEvent.id);
                } else if (event instanceof TestStartedEvent) {
                    TestStartedEvent testStartedEvent = (TestStartedEvent) event;
                    // The executor restriction and the assignment reason may be null; they become
                    // null in the start record.
                    recorder.startTest(eventSink, timestamp, testStartedEvent.testDescriptor, testStartedEvent.testSelectionReasonOrdinal,
                        testStartedEvent.testType,
                        testStartedEvent.getRequiredExecutorId(), testStartedEvent.testExecutorRestriction,
                        testStartedEvent.testExecutorAssignmentReason);
                } else if (event instanceof TestFinishedEvent) {
                    TestFinishedEvent testFinishedEvent = (TestFinishedEvent) event;
                    // Finishing also flushes or discards the test's buffered output, which is why
                    // both sinks are passed.
                    recorder.finishTest(eventSink, timestamp, testFinishedEvent.testDescriptor, testFinishedEvent.testResult, context,
                        outputEventSink);
                } else if (event instanceof TestOutputEvent) {
                    TestOutputEvent testOutputEvent = (TestOutputEvent) event;
                    // Output is only buffered here. The matching finish event decides whether it
                    // is emitted.
                    recorder.recordOutput(timestamp, testOutputEvent.testDescriptor, testOutputEvent.message, testOutputEvent.onStdErr);
                } else if (event instanceof NoTestOutputEvent) {
                    // This only records a disabled reason. Output events that still arrive
                    // afterwards are buffered exactly as before.
                    recorder.disableOutputCapturing();
                } else if (event instanceof ExecutorAssignedEvent) {
                    ExecutorAssignedEvent executorAssignedEvent = (ExecutorAssignedEvent) event;
                    recorder.sendExecutorAssigned(eventSink, timestamp, executorAssignedEvent.id, executorAssignedEvent.isRemote,
                        executorAssignedEvent.name, executorAssignedEvent.hostname, executorAssignedEvent.poolId);
                } else if (event instanceof ExecutorReleasedEvent) {
                    ExecutorReleasedEvent executorReleasedEvent = (ExecutorReleasedEvent) event;
                    recorder.sendExecutorReleased(eventSink, timestamp, executorReleasedEvent.id);
                } else if (event instanceof TestGoalConfigurationEvent) {
                    TestGoalConfigurationEvent testGoalConfigurationEvent = (TestGoalConfigurationEvent) event;
                    recorder.sendGoalConfiguration(eventSink, timestamp, testGoalConfigurationEvent.forkCount,
                        testGoalConfigurationEvent.reuseForks);
                } else if (event instanceof InputFileBatchTransferStartedEvent) {
                    InputFileBatchTransferStartedEvent inputFileBatchTransferStartedEvent =
                        (InputFileBatchTransferStartedEvent) event;
                    // The input batch record carries only the goal id and the batch id.
                    recorder.sendInputBatchStarted(eventSink, timestamp, inputFileBatchTransferStartedEvent);
                } else if (event instanceof InputFileBatchTransferFinishedEvent) {
                    InputFileBatchTransferFinishedEvent finishedEvent =
                        (InputFileBatchTransferFinishedEvent) event;
                    // Each file in the finished batch is turned into a file ref through this
                    // goal's factory before the record is emitted.
                    recorder.sendInputBatchFinished(eventSink, timestamp, fileRefFactory, finishedEvent);
                } else if (event instanceof OutputFileBatchTransferStartedEvent) {
                    OutputFileBatchTransferStartedEvent startedEvent = (OutputFileBatchTransferStartedEvent) event;
                    // Unlike input batches, the output batch start record also names the executor.
                    recorder.sendOutputBatchStarted(eventSink, timestamp, startedEvent);
                } else if (event instanceof OutputFileBatchTransferFinishedEvent) {
                    OutputFileBatchTransferFinishedEvent finishedEvent =
                        (OutputFileBatchTransferFinishedEvent) event;
                    recorder.sendOutputBatchFinished(eventSink, timestamp, fileRefFactory, finishedEvent);
                } else if (event instanceof TestDiscoveryStartedEvent) {
                    // The discovery start and finish records carry only the goal id.
                    recorder.sendDiscoveryStarted(eventSink, timestamp);
                } else if (event instanceof TestDiscoveryFinishedEvent) {
                    recorder.sendDiscoveryFinished(eventSink, timestamp);
                } else if (event instanceof TestDistributionConfigurationEvent) {
                    TestDistributionConfigurationEvent distributionConfigurationEvent =
                        (TestDistributionConfigurationEvent) event;
                    // All settings are forwarded unchanged; maxRemoteExecutors may be null.
                    recorder.sendDistributionConfiguration(
                        eventSink, timestamp,
                        distributionConfigurationEvent.maxLocalExecutors,
                        distributionConfigurationEvent.maxRemoteExecutors,
                        distributionConfigurationEvent.remoteExecutionPreferred,
                        distributionConfigurationEvent.waitTimeout,
                        distributionConfigurationEvent.retryInSameJvm,
                        distributionConfigurationEvent.requirements
                    );
                } else if (event instanceof TestExecutorsRequestedEvent) {
                    TestExecutorsRequestedEvent requestedEvent =
                        (TestExecutorsRequestedEvent) event;
                    recorder.sendExecutorsRequested(
                        eventSink, timestamp, requestedEvent.compatibleExecutors
                    );
                } else {
                    // This is thrown inside the worker task, so how it surfaces is up to the
                    // Worker.
                    rejectUnknownEvent(event);
                }
            });
        } else {
            rejectUnknownEvent(event);
        }
    }

    /**
     * Always throws. The runtime class in the message shows which event type had no handler.
     */
    private static void rejectUnknownEvent(TestListenerEvent event) {
        throw new IllegalStateException("Unknown TestListenerEvent implementation: " + event.getClass());
    }

    /**
     * Converts the raw event time through the shared EventClock.
     */
    private Timestamp toTimestamp(long time) {
        return eventClock.timestampAt(time);
    }

    /**
     * The Consumer contract; calling it is the same as calling handleEvent directly.
     */
    @Override
    public void accept(TestListenerEvent testEvent) {
        handleEvent(testEvent);
    }

    /**
     * Builds event-model records stamped with goalId. It keeps test bookkeeping on top of
     * TestRecorder's testIds registry and its unreportedOutputs. It has no synchronization of its
     * own and is only used from the worker tasks of the enclosing consumer.
     */
    static final class GoalRecorder extends TestRecorder<RecordedTest> {

        /**
         * Passed to the superclass and also kept here so that record constructors can read it
         * directly.
         */
        final long goalId;

        /**
         * Used only to report failures while processing start and finish events.
         */
        private final Logger logger;
        /**
         * Same set instance as the consumer's testCaptureDisabledReasons, so any reason added here
         * is visible to the caller.
         */
        private final Set<TestCapture.DisabledReason> captureDisabledReasons;
        /**
         * Entries are added in bufferOutput and read and removed in finishTest.
         */
        private final Map<Long, List<BufferedEvent<MvnTestOutput_1_0>>> pendingOutputs = new HashMap<>();
        /**
         * Holds the descriptor ids of CLASS-type tests. shouldEmitOutput removes an id when it
         * checks it, so each class test counts only once.
         */
        private final Set<Long> classTestIds = new HashSet<>();
        /**
         * Maps a surefire fork id, which may be null, to a map from descriptor id to registered
         * test id. Scoping by fork keeps equal descriptor ids in different forks apart. An entry
         * stays until its test finishes.
         */
        private final Map<Long, Map<Long, Long>> forkIdToTestIds = new HashMap<>();

        /**
         * Private; the only instances are the ones handleEvent creates lazily.
         */
        private GoalRecorder(Logger logger, Set<TestCapture.DisabledReason> captureDisabledReasons, long goalId) {
            super(goalId);
            this.logger = logger;
            this.captureDisabledReasons = captureDisabledReasons;
            this.goalId = goalId;
        }

        /**
         * Emits the test distribution settings for this goal as a single record.
         */
        void sendDistributionConfiguration(
            final EventSink eventSink,
            final Timestamp timestamp,
            final int maxLocalExecutors,
            final @Nullable Integer maxRemoteExecutors,
            final boolean remoteExecutionPreferred,
            final long waitTimeout,
            final boolean retryInSameJvm,
            final Set<String> requirements
        ) {
            eventSink.emit(timestamp, new MvnTestDistributionConfiguration_1_0(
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

        /**
         * The mode is mapped by constant name, so every SelectionMode name must also exist in
         * MvnTestSelectionMode_1.
         */
        private void sendSelectionStarted(final EventSink eventSink, final Timestamp timestamp,
                                          final PredictiveTestSelectionService.SelectionMode selectionMode) {
            eventSink.emit(timestamp, new MvnTestSelectionStarted_1_1(
                goalId,
                MvnTestSelectionMode_1.valueOf(selectionMode.name()))
            );
        }

        private void sendSelectionFinished(
            final EventSink eventSink,
            final CaptureContext ctx,
            final Timestamp timestamp,
            final @Nullable SelectionFailureType failureType,
            final @Nullable Throwable failure,
            final @Nullable PredictiveTestSelectionService.SelectionProfile selectionProfile
        ) {
            // A null failure type means selection succeeded. The record then has no failure type
            // and no exception id, and any throwable passed alongside is not stored.
            if (failureType == null) {
                eventSink.emit(timestamp,
                    new MvnTestSelectionFinished_1_1(goalId, null, null, toSelectionProfile(selectionProfile))
                );
            } else {
                // The failure type is mapped by name through fromName. The throwable is stored
                // first and its id goes into the record, or null when no throwable was given.
                eventSink
                    .emit(timestamp, new MvnTestSelectionFinished_1_1(goalId,
                        MvnTestSelectionFailureType_1.fromName(failureType.name()),
                        recordThrowable(failure, ctx), toSelectionProfile(selectionProfile)));
            }
        }

        private static @Nullable MvnSelectionProfile_1 toSelectionProfile(
            final @Nullable PredictiveTestSelectionService.SelectionProfile selectionProfile
        ) {
            // A null profile gives null. Otherwise the profile is matched to the Mvn constant with
            // the same name.
            return Optional.ofNullable(selectionProfile)
                .map(PredictiveTestSelectionService.SelectionProfile::name)
                .map(MvnSelectionProfile_1::valueOf)
                .orElse(null);
        }

        private void sendTestNotSelected(EventSink eventSink, Timestamp timestamp,
                                         long id,
                                         String className,
                                         Integer notSelectedReasonOrdinal) {
            // The not-selected reason is passed through as an ordinal, unconverted.
            eventSink.emit(timestamp, new MvnNotSelectedTest_1_0(goalId, id, className, notSelectedReasonOrdinal));
        }

        private static void sendNotSelectedDurationEstimate(EventSink eventSink, Timestamp timestamp, long id) {
            // The record has no goal id and refers to the test only through id. handleEvent emits
            // it straight after the matching not-selected record.
            eventSink.emit(timestamp, new MvnNotSelectedTestDurationEstimate_1_0(id));
        }

        private void sendExecutorAssigned(
            final EventSink eventSink,
            final Timestamp timestamp,
            final long id,
            final boolean isRemote,
            final String name,
            final @Nullable String hostname,
            final @Nullable String poolId
        ) {
            // hostname and poolId may be null and are forwarded as they are.
            eventSink.emit(timestamp, new MvnTestExecutorAssigned_1_0(
                    goalId, id, isRemote, name, hostname, poolId
                )
            );
        }

        private void sendExecutorReleased(final EventSink eventSink, final Timestamp timestamp, long id) {
            // Only the executor id identifies which assignment is being released.
            eventSink.emit(timestamp, new MvnTestExecutorReleased_1_0(goalId, id));
        }

        void sendGoalConfiguration(final EventSink eventSink, final Timestamp timestamp, final int forkCount,
                                   final boolean reuseForks) {
            // Records the fork count and the fork reuse flag of the test goal.
            eventSink.emit(timestamp, new MvnTestGoalConfiguration_1_0(goalId, forkCount, reuseForks));
        }

        void sendDiscoveryStarted(final EventSink eventSink, final Timestamp timestamp) {
            eventSink.emit(timestamp, new MvnTestDiscoveryStarted_1_0(goalId));
        }

        void sendDiscoveryFinished(final EventSink eventSink, final Timestamp timestamp) {
            eventSink.emit(timestamp, new MvnTestDiscoveryFinished_1_0(goalId));
        }

        private void startTest(final EventSink eventSink, final Timestamp timestamp,
                               final TestDescriptor descriptor,
                               final @Nullable Integer testSelectionReasonOrdinal,
                               final TestType internalTestType,
                               final long executorId,
                               final @Nullable TestExecutorRestriction testExecutorRestriction,
                               final @Nullable TestExecutorAssignmentReason assignmentReason) {
            try {
                // RecordedTest ties the descriptor to this recorder. Registering it with testIds
                // yields the id that every later record for this test uses.
                RecordedTest testDescriptor = RecordedTest.of(descriptor, this);
                long testId = testIds.register(testDescriptor);

                // The descriptor id, not the registered test id, is stored here; shouldEmitOutput
                // consumes it at finish.
                if (internalTestType == TestType.CLASS) {
                    classTestIds.add(descriptor.getId());
                }

                Long surefireForkId = descriptor.getSurefireForkId();
                // The current test is registered in its fork's map before the parent lookup, so
                // the map for surefireForkId always exists when the next line reads it.
                forkIdToTestIds.computeIfAbsent(surefireForkId, (id) -> new HashMap<>()).put(descriptor.getId(), testId);
                // A parent resolves to its registered id only while it is started and not yet
                // finished in the same fork. A parent that was never seen or has already finished
                // gives null, as does a descriptor with no parent. Example: class descriptor 3
                // starts in fork 1 as test id 7; method descriptor 4 with parent 3 in fork 1 then
                // gets parentTestId 7.
                Long parentTestId = Optional.ofNullable(descriptor.getParent())
                    .map(id -> forkIdToTestIds.get(surefireForkId).get(id)).orElse(null);

                sendTestStarted(eventSink, timestamp, testId, descriptor, testSelectionReasonOrdinal, parentTestId,
                    internalTestType, executorId,
                    testExecutorRestriction, assignmentReason
                );
            } catch (IllegalStateException e) {
                // The IllegalStateException does not leave the worker task. It is logged and marks
                // test capture as failed for the caller.
                logger.error("Could not process start event for test [" + descriptor.asString() + "]", e);
                captureDisabledReasons.add(TestCapture.DisabledReason.TEST_CAPTURING_FAILURE);
            }
        }

        private void finishTest(final EventSink eventSink, final Timestamp timestamp,
                                final TestDescriptor descriptor,
                                final TestResult testResult,
                                final CaptureContext ctx,
                                final EventSink outputEventSink) {
            try {
                // The same wrapping as at start, so the registry can match this finish to the
                // registered test.
                RecordedTest testDescriptor = RecordedTest.of(descriptor, this);
                // complete resolves the id that was registered at start.
                long testId = testIds.complete(testDescriptor);
                // For this decision ABORTED is folded into FAILURE. A null result type is rejected
                // by requireNonNull with a NullPointerException, which the catch below does not
                // handle.
                if (shouldEmitOutput(testDescriptor, toTestOutcome(Objects.requireNonNull(testResult.getResultType())))) {
                    // Buffered output is emitted in arrival order, each line with the timestamp
                    // recorded when it arrived, not the finish time.
                    pendingOutputs.getOrDefault(testId, Collections.emptyList())
                        .forEach(output -> outputEventSink.emit(output.timestamp, output.event));
                }
                // The pending output is removed whether or not it was emitted, so discarded output
                // does not build up.
                pendingOutputs.remove(testId);
                // After this removal, later starts in the same fork can no longer find this test
                // as a parent.
                forkIdToTestIds.get(descriptor.getSurefireForkId()).remove(descriptor.getId());
                // The finish record goes to eventSink after the output flush to outputEventSink.
                sendTestFinished(eventSink, timestamp, testId, testResult, ctx);
            } catch (IllegalStateException e) {
                logger.error("Could not process finish event for test [" + descriptor.asString() + "]", e);
                captureDisabledReasons.add(TestCapture.DisabledReason.TEST_CAPTURING_FAILURE);
            }
        }

        private void recordOutput(final Timestamp timestamp, final TestDescriptor descriptor, final String message,
                                  final boolean onStdErr) {
            try {
                RecordedTest testDescriptor = RecordedTest.of(descriptor, this);
                // find resolves the registered id. When it throws IllegalStateException, the
                // output is dropped without logging and without marking capture as failed, unlike
                // start and finish.
                long testId = testIds.find(testDescriptor);
                bufferOutput(timestamp, testId, message, onStdErr);
            } catch (IllegalStateException e) {
                // 발생한 예외를 logging 하지 않는다.
            }
        }

        private void disableOutputCapturing() {
            // Adds a reason to the shared set only; the recorder keeps buffering output.
            captureDisabledReasons.add(TestCapture.DisabledReason.TEST_OUTPUT_CAPTURING_DISABLED);
        }

        private void sendTestStarted(final EventSink eventSink, final Timestamp timestamp,
                                     final long testId,
                                     final TestDescriptor descriptor,
                                     final @Nullable Integer testSelectionReasonOrdinal,
                                     final @Nullable Long parentId,
                                     final TestType internalTestType,
                                     final long executorId,
                                     final @Nullable TestExecutorRestriction testExecutorRestriction,
                                     final @Nullable TestExecutorAssignmentReason testExecutorAssignmentReason) {
            // A null name or class name is sent as an empty string. The display name, selection
            // reason and parent id are passed as given and may be null.
            eventSink.emit(timestamp, new MvnTestStarted_1_4(
                goalId,
                testId,
                Strings.nullToEmpty(descriptor.getName()),
                Strings.nullToEmpty(descriptor.getClassName()),
                testSelectionReasonOrdinal,
                parentId,
                toMvnTestType(internalTestType),
                descriptor.getDisplayName(),
                toMvnExecutorRestriction(testExecutorRestriction),
                executorId,
                toMvnAssignmentReason(testExecutorAssignmentReason)
            ));
        }

        private static void sendTestFinished(final EventSink eventSink, final Timestamp timestamp,
                                             final long testId,
                                             final TestResult testResult,
                                             final CaptureContext ctx) {
            // The record has no goal id and is linked to its goal only through testId. Any
            // exception is stored first and referenced by the returned id.
            eventSink.emit(timestamp, new MvnTestFinished_1_0(
                testId,
                toMvnTestOutcome(Objects.requireNonNull(testResult.getResultType())),
                recordException(testResult.getException(), ctx)
            ));
        }

        private void bufferOutput(final Timestamp timestamp, final long testId, final String message, final boolean onStdErr) {
            // The record is built now, with the output's own timestamp, and held until finishTest
            // decides whether to send it.
            BufferedEvent<MvnTestOutput_1_0> output =
                new BufferedEvent<>(timestamp,
                    new MvnTestOutput_1_0(goalId, testId, message, onStdErr));
            // A list is created on the first output for each test id and keeps arrival order.
            pendingOutputs.computeIfAbsent(testId, (k) -> new ArrayList<>()).add(output);
        }

        void sendInputBatchStarted(EventSink eventSink, Timestamp timestamp,
                                   InputFileBatchTransferStartedEvent event) {
            eventSink.emit(timestamp,
                new MvnTestInputFileTransferBatchStarted_1_0(goalId, event.getBatchId()));
        }

        void sendInputBatchFinished(EventSink eventSink, Timestamp timestamp,
                                    FileRefFactory fileRefFactory,
                                    InputFileBatchTransferFinishedEvent event) {
            // The order and count of transfers are kept; an empty list gives an empty list.
            List<MvnTestFileTransfer_1_0> fileTransfers = toFileTransfers(
                fileRefFactory, event.getFileTransfers()
            );
            eventSink.emit(
                timestamp,
                new MvnTestInputFileTransferBatchFinished_1_0(goalId, event.getBatchId(), fileTransfers)
            );
        }

        void sendOutputBatchStarted(EventSink eventSink, Timestamp timestamp,
                                    OutputFileBatchTransferStartedEvent event) {
            eventSink.emit(timestamp,
                new MvnTestOutputFileTransferBatchStarted_1_0(goalId, event.getBatchId(), event.getExecutorId())
            );
        }

        void sendOutputBatchFinished(EventSink eventSink, Timestamp timestamp,
                                     FileRefFactory fileRefFactory,
                                     OutputFileBatchTransferFinishedEvent event) {
            // Converted the same way as input batches, through this goal's file ref factory.
            List<MvnTestFileTransfer_1_0> fileTransfers = toFileTransfers(
                fileRefFactory, event.getFileTransfers()
            );
            eventSink.emit(
                timestamp,
                new MvnTestOutputFileTransferBatchFinished_1_0(goalId, event.getBatchId(), fileTransfers)
            );
        }

        void sendExecutorsRequested(
            EventSink eventSink, Timestamp timestamp, int compatibleExecutors
        ) {
            // compatibleExecutors is forwarded unchanged.
            eventSink.emit(
                timestamp,
                new MvnRemoteTestExecutorsRequested_1_0(goalId, compatibleExecutors)
            );
        }

        // A class-level test that still has unreported output always gets its buffered output emitted.
        @Override
        protected boolean shouldEmitOutput(RecordedTest testDescriptor, TestRecorder.Outcome outcome) {
            // The RecordedTest's id is checked against classTestIds, which holds the descriptor
            // ids collected in startTest.
            long testId = testDescriptor.getId();
            // remove both tests membership and clears it, so only the first finish check of a
            // class test can match.
            boolean classTestOutcomeReported = this.classTestIds.remove(testId);
            // True only when the superclass's unreportedOutputs holds a non-empty entry under this
            // test's output key.
            boolean hasUnreportedClassOutput = unreportedOutputs.containsKey(testDescriptor.getOutputKey())
                && !unreportedOutputs.get(testDescriptor.getOutputKey()).isEmpty();
            // Because of short-circuiting, the superclass check is skipped when the class-level
            // condition holds. Otherwise the result is entirely the superclass decision for this
            // outcome.
            return (classTestOutcomeReported && hasUnreportedClassOutput) || super.shouldEmitOutput(testDescriptor, outcome);
        }

        private static @Nullable Long recordThrowable(@Nullable Throwable throwable, CaptureContext ctx) {
            // With no throwable there is nothing to store, and the record's exception id stays
            // null.
            if (throwable == null) {
                return null;
            }
            // The store is fetched from the capture context on every call. The returned id is what
            // the selection finished record references.
            ExceptionDataStore exceptionDataStore = ExceptionDataStore.from(ctx);
            return exceptionDataStore.storeThrowable(throwable);
        }

        private static @Nullable Long recordException(@Nullable TestExceptionData exception, CaptureContext ctx) {
            if (exception == null) {
                return null;
            }
            ExceptionDataStore exceptionDataStore = ExceptionDataStore.from(ctx);
            // The whole cause chain is converted and stored before the top-level exception itself
            // is stored.
            return exceptionDataStore.storeException(toMvnException(exceptionDataStore, exception));
        }

        private static List<MvnTestFileTransfer_1_0> toFileTransfers(
            FileRefFactory fileRefFactory,
            List<FileTransfer> fileTransfers
        ) {
            // Each file passes through the goal's factory, and the result is cast to the Maven
            // file ref type. Size and duration are copied unchanged.
            return fileTransfers.stream().map(t ->
                new MvnTestFileTransfer_1_0((MvnFileRef_1_0) fileRefFactory.forFile(t.getFile()).toFileRef(), t.getSize(), t.getDuration())
            ).collect(Collectors.toList());
        }

        private static MvnException_1_0 toMvnException(ExceptionDataStore exceptionDataStore,
                                                       TestExceptionData dto) {
            // The stack trace is stored before the cause is handled recursively. For A caused by
            // B, the store sees stack trace A, stack trace B, exception B, and then the caller
            // stores A with causes holding B's id.
            long stackTraceId = exceptionDataStore.storeStackTrace(dto.stackTrace);
            // Each level has at most one cause, so causes is either empty or a single id.
            List<Long> causes = dto.cause == null
                ? Collections.emptyList()
                : Collections.singletonList(exceptionDataStore.storeException(toMvnException(exceptionDataStore, dto.cause)));
            // The class name, message and class-level annotations are copied from the DTO
            // unchanged.
            return new MvnException_1_0(dto.className, dto.message, stackTraceId, causes, dto.classLevelAnnotations);
        }

        private static MvnTestType_1 toMvnTestType(TestType testType) {
            // Each internal type maps to the Mvn constant with the same name.
            switch (testType) {
                case OTHER:
                    return MvnTestType_1.OTHER;
                case PARTITION:
                    return MvnTestType_1.PARTITION;
                case ENGINE:
                    return MvnTestType_1.ENGINE;
                case CLASS:
                    return MvnTestType_1.CLASS;
                case TEST:
                    return MvnTestType_1.TEST;
            }
            // Reached only for a constant this switch does not list.
            throw UnexpectedValue.exception(testType);
        }

        private static MvnTestExecutionOutcome_1 toMvnTestOutcome(
            TestResult.ResultType resultType
        ) {
            // FAILURE maps to FAILED; the other names match directly.
            switch (resultType) {
                case SUCCESS:
                    return MvnTestExecutionOutcome_1.SUCCESS;
                case FAILURE:
                    return MvnTestExecutionOutcome_1.FAILED;
                case SKIPPED:
                    return MvnTestExecutionOutcome_1.SKIPPED;
                case ABORTED:
                    return MvnTestExecutionOutcome_1.ABORTED;
            }
            throw UnexpectedValue.exception(resultType);
        }

        private static TestRecorder.Outcome toTestOutcome(TestResult.ResultType resultType) {
            // ABORTED counts as FAILURE for the output decision, while the reported outcome keeps
            // ABORTED as its own value.
            switch (resultType) {
                case SUCCESS:
                    return TestRecorder.Outcome.SUCCESS;
                case FAILURE:
                case ABORTED:
                    return TestRecorder.Outcome.FAILURE;
                case SKIPPED:
                    return TestRecorder.Outcome.SKIPPED;
            }
            throw UnexpectedValue.exception(resultType);
        }

        private @Nullable MvnTestExecutorAssignmentReason_1 toMvnAssignmentReason(@Nullable TestExecutorAssignmentReason testExecutorAssignmentReason) {
            // A null reason stays null in the start record.
            if (testExecutorAssignmentReason == null) {
                return null;
            }
            // Each reason maps to the Mvn constant with the same name; an unlisted value throws.
            switch (testExecutorAssignmentReason) {
                case DEFAULT:
                    return MvnTestExecutorAssignmentReason_1.DEFAULT;
                case CONTAINER_RETRIED:
                    return MvnTestExecutorAssignmentReason_1.CONTAINER_RETRIED;
                case CONNECTION_TO_AGENT_LOST:
                    return MvnTestExecutorAssignmentReason_1.CONNECTION_TO_AGENT_LOST;
            }
            throw UnexpectedValue.exception(testExecutorAssignmentReason);
        }

        private @Nullable MvnTestExecutorRestriction_1 toMvnExecutorRestriction(@Nullable TestExecutorRestriction testExecutorRestriction) {
            // A null restriction stays null in the start record.
            if (testExecutorRestriction == null) {
                return null;
            }
            // Each restriction maps to the Mvn constant with the same name; an unlisted value
            // throws.
            switch (testExecutorRestriction) {
                case NONE:
                    return MvnTestExecutorRestriction_1.NONE;
                case LOCAL_ONLY:
                    return MvnTestExecutorRestriction_1.LOCAL_ONLY;
                case REMOTE_ONLY:
                    return MvnTestExecutorRestriction_1.REMOTE_ONLY;

            }
            throw UnexpectedValue.exception(testExecutorRestriction);
        }

    }

}
