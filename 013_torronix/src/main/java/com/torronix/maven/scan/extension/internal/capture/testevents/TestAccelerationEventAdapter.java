/*
 * Translates test acceleration listener callbacks into scan events, all passed to one event sink.
 * The callbacks cover execution planning, predictive test selection, discovery, executor
 * connections, file transfers and test start, output and finish. Timestamps come from the event
 * clock, or from a message's own instant for test and transfer events. A test's descriptor stays
 * in the registry from its start until its finish, so output, child lookups and aborts can find
 * it. Selection results fill classIndices, which later test starts read. Discovery fills the
 * restriction registry, rescheduling feeds the assignment tracker, and onExecutionFinished closes
 * executors and pending transfers.
 */
package com.torronix.maven.scan.extension.internal.capture.testevents;

import com.torronix.enterprise.java.Checks;
import com.torronix.enterprise.testacceleration.client.execution.DiscoveryFinishedEvent;
import com.torronix.enterprise.testacceleration.client.execution.DiscoveryStartedEvent;
import com.torronix.enterprise.testacceleration.client.execution.DistributionSettings;
import com.torronix.enterprise.testacceleration.client.execution.ExecutionFinishedEvent;
import com.torronix.enterprise.testacceleration.client.execution.ExecutionPlannedEvent;
import com.torronix.enterprise.testacceleration.client.execution.TestExecutionPlan;
import com.torronix.enterprise.testacceleration.client.executor.event.ExecutorConnectedEvent;
import com.torronix.enterprise.testacceleration.client.executor.event.ExecutorsRequestedEvent;
import com.torronix.enterprise.testacceleration.client.executor.event.FileTransferEvent;
import com.torronix.enterprise.testacceleration.client.executor.event.FileTransferFinishedEvent;
import com.torronix.enterprise.testacceleration.client.executor.event.FileTransferStartedEvent;
import com.torronix.enterprise.testacceleration.client.executor.event.TestsRescheduledEvent;
import com.torronix.enterprise.testacceleration.client.listener.TestAccelerationListenerAdapter;
import com.torronix.enterprise.testacceleration.client.model.TestExecutor;
import com.torronix.enterprise.testacceleration.client.selection.PredictiveTestSelectionService;
import com.torronix.enterprise.testacceleration.client.selection.SelectionCompletedEvent;
import com.torronix.enterprise.testacceleration.client.selection.SelectionFailureType;
import com.torronix.enterprise.testacceleration.client.selection.SelectionRequestedEvent;
import com.torronix.enterprise.testacceleration.client.selection.SelectionResult;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.enterprise.testdistribution.broker.protocol.model.PoolId;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.DiscoveredTestPlans;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.SerializedThrowable;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestFinishedMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestId;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestInfo;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestOutput;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestOutputMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestResultData;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestStartedMessage;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestExceptionData;
import com.torronix.maven.scan.extension.test.event.internal.TestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestDiscoveryFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestDiscoveryStartedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestDistributionConfigurationEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorAssignmentReason;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorRestriction;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorsRequestedEvent;
import com.torronix.maven.scan.extension.test.event.testselection.NotSelectedTestEvent;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.event.ScanEvent;
import com.torronix.scan.plugin.internal.event.clock.EventClock;
import com.torronix.scan.plugin.internal.event.clock.EventTimestamp;
import com.torronix.scan.plugin.internal.event.transfer.FileTransferEventFactory;
import com.torronix.scan.plugin.internal.event.transfer.FileTransferTracker;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class TestAccelerationEventAdapter extends TestAccelerationListenerAdapter {
    private final EventClock eventClock;
    private final Consumer<ScanEvent> eventSink;
    private final TestDescriptorRegistry testDescriptors = new TestDescriptorRegistry();
    /**
     * Interns test ids by their string value, giving the numeric ids used in test descriptors and
     * not-selected events.
     */
    private final com.torronix.scan.plugin.internal.identity.Interner<TestId> testIdCodec = com.torronix.scan.plugin.internal.identity.Interners.create((id, s) -> s.put(id.getValue()));
    /**
     * An executor's identity is built from its id, name, type and, when present, its pool value;
     * an executor without a pool contributes only the first three.
     */
    private final com.torronix.scan.plugin.internal.event.executor.ExecutorRegistry<TestExecutor> executorCodec = com.torronix.scan.plugin.internal.event.executor.ExecutorRegistry.create((e, s) -> {
        s.put(e.getId());
        s.put(e.getName());
        s.put(e.getType());
        e.getPool().map(PoolId::getValue).ifPresent(s::put);
    });
    /**
     * Maps a test class's last id segment to its selection reason id. It is filled only from
     * selected tests and only grows, with later selections overwriting equal keys. A test started
     * before any selection result finds no entry here.
     */
    private final Map<String, Integer> classIndices = new HashMap<>();

    private final FileTransferTracker fileTransferTracker;
    private final com.torronix.scan.plugin.internal.event.executor.ExecutorTracker<TestExecutor> executorTracker;
    private final TestExecutorRestrictionRegistry restrictionRegistry = new TestExecutorRestrictionRegistry();
    private final TestAssignmentTracker assignmentTracker = new TestAssignmentTracker();

    TestAccelerationEventAdapter(FileTransferEventFactory fileTransferEventFactory, EventClock eventClock, Consumer<ScanEvent> eventSink) {
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.fileTransferTracker = new FileTransferTracker(fileTransferEventFactory, eventSink);
        // The executor tracker shares the sink, the executor codec and the transfer tracker, so
        // executor ids in executor events match those in test and transfer events.
        this.executorTracker = new com.torronix.scan.plugin.internal.event.executor.ExecutorTracker<>(new ExecutorEventFactory(), eventSink, executorCodec, fileTransferTracker);
    }

    @Override
    public void onExecutionPlanned(ExecutionPlannedEvent event) {
        TestExecutionPlan execution = event.getPlan();
        DistributionSettings config = execution.getDistributionSettings();
        // When distribution is disabled, no configuration event is emitted at all.
        if (config.isEnabled()) {
            com.torronix.enterprise.testdistribution.launcher.protocol.message.TestRunConfiguration testKitConfig = execution.getRunConfiguration();
            eventSink.accept(new TestDistributionConfigurationEvent(
                eventClock.now(),
                config.getLocalExecutorLimit(),
                config.getRemoteExecutorLimit(),
                config.getRemoteExecutionPreference(),
                config.getWaitTimeout().toMillis(),
                testKitConfig.getRetryInSameJvm(),
                execution.getBuildRequirements().stream()
                    .map(BuildRequirement::asString)
                    .collect(Collectors.toSet())
            ));
        }
    }

    @Override
    public void onTestSelectionRequested(SelectionRequestedEvent event) {
        eventSink.accept(new TestSelectionRequestedEvent(eventClock.now(), event.getRequest()));
    }

    @Override
    public void reportTestSelection(SelectionCompletedEvent event) {
        EventTimestamp eventTime = eventClock.now();
        // A null failure type marks a successful selection; the result must then be present, and
        // requireNonNull throws if it is not.
        if (event.getFailureType() == null) {
            SelectionResult result = Objects.requireNonNull(event.getResult());
            Map<TestId, Integer> selectedTestIds = indexTestsByReason(result.getSelectedTests());
            Map<TestId, Integer> notSelectedTestIds = indexTestsByReason(result.getNotSelectedTests());
            // Durations are kept only for not-selected tests, using the not-selected map's keys as
            // the filter.
            reportSelection(eventTime, selectedTestIds, notSelectedTestIds, filterNotSelectedDurations(result, notSelectedTestIds::containsKey), event.getSelectionProfile());
        } else {
            // On failure the failure type is required, but the throwable may be null.
            reportSelectionFailure(eventTime, Objects.requireNonNull(event.getFailureType()), event.getFailure(), event.getSelectionProfile());
        }
    }

    private static Map<TestId, Integer> indexTestsByReason(Map<? extends SelectionResult.Reason, Set<TestId>> selectedTestsByReason) {
        HashMap<TestId, Integer> testIdToCauseId = new HashMap<>();
        // Each test id maps to the id of the reason listing it. If a test is listed under two
        // reasons, the reason visited last wins, and the source map's iteration order decides
        // which that is.
        selectedTestsByReason.forEach((reason, testIds) -> testIds.forEach(testId -> testIdToCauseId.put(testId, reason.getId())));
        return testIdToCauseId;
    }

    private static Map<String, Integer> indexByClassName(Map<TestId, Integer> tests) {
        // Ids ending in the same segment collapse to one class key. For example, two ids with
        // segment "FooTest" under reasons 3 and 3 yield {FooTest=3}. Under reasons 3 and 4,
        // checkEqual fails instead.
        return tests.entrySet().stream()
            // Duplicates must agree; the first value is kept
            .collect(Collectors.toMap(e -> e.getKey().getLastSegment(), Map.Entry::getValue, (left, right) -> {
                Checks.checkEqual(left, right);
                return left;
            }));
    }

    /**
     * Not-selected tests missing from the duration map drop out here, and reportSelection later
     * gives them a zero duration.
     */
    private static Map<TestId, Duration> filterNotSelectedDurations(SelectionResult result, Predicate<TestId> notSelectedTestId) {
        return result.getTestDurations().entrySet().stream()
            .filter(e -> notSelectedTestId.test(e.getKey()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public void onExecutorsRequested(ExecutorsRequestedEvent event) {
        eventSink.accept(new TestExecutorsRequestedEvent(eventClock.now(), event.getRequestedExecutors()));
    }

    private void reportSelection(EventTimestamp eventTime, Map<TestId, Integer> selectedTestIds, Map<TestId, Integer> notSelectedTestIds, Map<TestId, Duration> notSelectedTestDurations, Optional<PredictiveTestSelectionService.SelectionProfile> selectionProfile) {
        // Only selected tests feed classIndices, so tests of not-selected classes start without a
        // class id.
        classIndices.putAll(indexByClassName(selectedTestIds));
        // A successful selection is reported with a null failure type and a null cause, before the
        // per-test events.
        eventSink.accept(new TestSelectionResultEvent(eventTime, null, null, selectionProfile.orElse(null)));
        // Report each test name only once, even if it has several test ids
        HashSet<String> seen = new HashSet<>();
        // When several ids share a name, the one reported depends on HashMap iteration order; the
        // others are skipped by the seen set.
        notSelectedTestIds.forEach((id, causeId) -> {
            String name = id.getLastSegment();
            if (seen.add(name)) {
                long convertedId = testIdCodec.idFor(id);
                Duration duration = notSelectedTestDurations.getOrDefault(id, Duration.ZERO);
                eventSink.accept(new NotSelectedTestEvent(eventTime, convertedId, name, causeId, duration));
            }
        });
    }

    private void reportSelectionFailure(EventTimestamp eventTime, SelectionFailureType error, @Nullable Throwable cause, Optional<PredictiveTestSelectionService.SelectionProfile> selectionProfile) {
        eventSink.accept(new TestSelectionResultEvent(eventTime, error, cause, selectionProfile.orElse(null)));
    }

    @Override
    public void onTestsRescheduled(TestsRescheduledEvent event) {
        // Rescheduled ids are consumed by the next class-level start with the same id, which then
        // reports a lost agent connection.
        assignmentTracker.addRescheduledTests(event.getTestIds());
    }

    @Override
    public void onExecutorConnected(ExecutorConnectedEvent event) {
        TestExecutor executor = event.getExecutor();
        EventTimestamp eventTime = eventClock.now();
        executorTracker.register(eventTime, executor);
    }

    @Override
    public void onTestDiscoveryStarted(DiscoveryStartedEvent event) {
        eventSink.accept(new TestDiscoveryStartedEvent(eventClock.now()));
    }

    @Override
    public void onTestDiscoveryFinished(DiscoveryFinishedEvent event) {
        eventSink.accept(new TestDiscoveryFinishedEvent(eventClock.now()));
        DiscoveredTestPlans testPlans = event.getTestPlans();
        // Discovered plans may be null; then no restrictions are registered from this event.
        if (testPlans != null) {
            testPlans.getTestPlans()
                .forEach(plan -> restrictionRegistry.register(plan.getTestIds(), plan.getTestRequirements()));
        }
    }

    @Override
    public void onTestStarted(com.torronix.enterprise.testacceleration.client.model.TestRun item, TestStartedMessage event) {
        TestId testId = event.getTestId();
        TestInfo testInfo = event.getTestInfo();
        // Parent lookup tolerates a missing parent, such as a root test, and yields a null parent
        // id.
        TestDescriptor parent = testDescriptors.findDescriptor(testInfo.getParentId());

        String name = resolveTestName(testInfo);
        DefaultTestDescriptor testDescriptor = new DefaultTestDescriptor(
            testIdCodec.newId(testId),
            item.getIndex(),
            resolveClassName(testInfo),
            name,
            parent == null ? null : parent.getId(),
            displayNameIfDistinct(testInfo, name));
        // The descriptor is registered before the start event is sent, so output, child starts and
        // aborts can look it up.
        testDescriptors.register(testId, testDescriptor);

        // The class id is null when the test has no class name or its class was never selected.
        Integer classId = Optional.ofNullable(testDescriptor.getClassName())
            .map(classIndices::get)
            .orElse(null);
        // Uses the same codec as the executor tracker, so this id matches the executor's own
        // events.
        long executorId = executorCodec.getId(item.getExecutor());

        TestExecutorRestriction testExecutorRestriction = restrictionRegistry.restrictionFor(testId);
        // Non-class tests get a null reason; class tests are checked for rescheduling first, then
        // for a repeat start.
        TestExecutorAssignmentReason assignmentReason = assignmentTracker.resolveAssignmentReason(testId, testInfo);

        eventSink.accept(TestStartedEvent.forTestAcceleratedExecution(
            event.getInstant().toEpochMilli(),
            testDescriptor,
            classId,
            toTestType(testInfo.getType()),
            executorId,
            testExecutorRestriction,
            assignmentReason
        ));
    }

    @Nullable
    private static String displayNameIfDistinct(TestInfo testInfo, String previousName) {
        String displayName = testInfo.getDisplayName();
        // The display name is kept only if it differs from both the technical and the resolved
        // name. For example, technical "add(int)", resolved "add" and display "adds numbers"
        // returns "adds numbers". A display name of "add" returns null.
        if (!Objects.equals(displayName, testInfo.getTechnicalName())
            && !Objects.equals(displayName, previousName)) {
            return testInfo.getDisplayName();
        }
        return null;
    }

    @Nullable
    private String resolveClassName(TestInfo test) {
        // Classes and parentless tests use their own technical name as the class name.
        if (test.getType() == TestInfo.Type.CLASS || test.getParentId() == null) {
            return test.getTechnicalName();
        }
        // An engine with a parent has no class.
        if (test.getType() == TestInfo.Type.ENGINE) {
            return null;
        }
        // Other tests inherit the parent's class name; getDescriptor is used, so the parent must
        // still be registered.
        return testDescriptors.getDescriptor(test.getParentId())
            .getClassName();
    }

    private static String resolveTestName(TestInfo test) {
        if (test.getType() == TestInfo.Type.CLASS) {
            return test.getTechnicalName();
        }
        // Partitions, engines and other non-test types are named by their display name.
        if (test.getType() != TestInfo.Type.TEST) {
            return test.getDisplayName();
        }
        String theTechnicalName = test.getTechnicalName();
        int openingParenthesisIdx = theTechnicalName.indexOf("(");
        int closingParenthesisIdx = theTechnicalName.indexOf(")");
        // Strip the parenthesised part, such as a parameter list, from the technical name
        if (openingParenthesisIdx == -1) {
            return theTechnicalName;
        }
        // For example, "add(int, int)" becomes "add", and "run(a)[1]" becomes "run[1]". Only the
        // first parenthesised group is removed.
        return theTechnicalName.substring(0, openingParenthesisIdx) + theTechnicalName.substring(closingParenthesisIdx + 1);
    }


    @Override
    public void onTestFinished(com.torronix.enterprise.testacceleration.client.model.TestRun execution, TestFinishedMessage event) {
        Optional<TestDescriptor> descriptor = resolveFinishedTest(event);
        // resolveFinishedTest needs to be executed first to report aborted test finished events before the current test
        long instant = event.getInstant().toEpochMilli();
        // An unknown test id yields no finished event, but the id is still removed and executor
        // activity still recorded.
        descriptor.ifPresent(test -> eventSink.accept(new TestFinishedEvent(instant, test, new DefaultTestResult(toResultType(event.getTestResult().getStatus()), toExceptionData(event.getTestResult().getThrowable())))));
        // Removing the finished test means later output for the same id no longer finds a
        // descriptor.
        testDescriptors.remove(event.getTestId());
        executorTracker.recordActivity(eventClock.fromEpochMillis(instant), execution.getExecutor());
    }

    @Override
    public void onTestOutput(com.torronix.enterprise.testacceleration.client.model.TestRun execution, TestOutputMessage event) {
        // The test must still be registered; the stderr flag is true only for STD_ERR output.
        eventSink.accept(new TestOutputEvent(event.getInstant().toEpochMilli(), testDescriptors.getDescriptor(event.getTestId()), event.getMessage(), event.getDestination().equals(TestOutput.Destination.STD_ERR)));
    }

    @Override
    public void onFileTransferStarted(FileTransferStartedEvent evt) {
        // Transfer timestamps come from the event's own instant, converted through the clock.
        fileTransferTracker.transferStarted(evt.getTransfer(), toTimestamp(evt));
    }

    @Override
    public void onFileTransferFinished(FileTransferFinishedEvent evt) {
        fileTransferTracker.transferFinished(evt.getTransfer(), toTimestamp(evt), evt.getOutcome());
    }

    @Override
    public void onExecutorFileTransferStarted(TestExecutor executor, FileTransferStartedEvent evt) {
        long executorId = executorCodec.getId(executor);
        EventTimestamp timestamp = toTimestamp(evt);
        fileTransferTracker.executorTransferStarted(evt.getTransfer(), timestamp, executorId);
        // Executor transfers also count as executor activity, at the transfer's timestamp.
        executorTracker.recordActivity(timestamp, executor);
    }

    @Override
    public void onExecutorFileTransferFinished(TestExecutor executor, FileTransferFinishedEvent evt) {
        long executorId = executorCodec.getId(executor);
        EventTimestamp timestamp = toTimestamp(evt);
        fileTransferTracker.executorTransferFinished(evt.getTransfer(), timestamp, evt.getOutcome(), executorId);
        executorTracker.recordActivity(timestamp, executor);
    }

    private EventTimestamp toTimestamp(FileTransferEvent evt) {
        return eventClock.fromEpochMillis(evt.getInstant().toEpochMilli());
    }

    @Override
    public void onExecutionFinished(ExecutionFinishedEvent executor) {
        // Executors are finished at the current clock time before pending transfers are closed.
        executorTracker.finishAll(eventClock.now());
        fileTransferTracker.finishPending();
    }

    private Optional<TestDescriptor> resolveFinishedTest(TestFinishedMessage event) {
        TestId id = event.getTestId();
        TestDescriptor testDescriptor = testDescriptors.findDescriptor(id);
        if (testDescriptor == null) {
            return Optional.empty();
        }
        // Children are aborted only when the parent failed while children were still running. A
        // parent that succeeded, was skipped or was aborted leaves its running children
        // registered.
        if (testDescriptors.hasRunningChildren(testDescriptor) && hasFailedResult(event)) {
            // Aborted children take the parent's finish instant as their own.
            abortChildTests(id, event.getInstant());
        }
        return Optional.of(testDescriptor);
    }

    private static boolean hasFailedResult(TestFinishedMessage event) {
        return event.getTestResult().getStatus() == TestResultData.Status.FAILED;
    }

    private void abortChildTests(TestId root, Instant instant) {
        // Each running child gets an ABORTED finished event and is removed. Because this runs
        // before the parent's event is sent, the sink sees children finish before the parent.
        for (TestId childId : testDescriptors.getRunningChildren(root)) {
            abortTest(childId, instant);
            testDescriptors.remove(childId);
        }
    }

    private void abortTest(TestId testToAbort, Instant instant) {
        TestDescriptor testDescriptor = testDescriptors.getDescriptor(testToAbort);
        // An aborted child carries no exception data.
        DefaultTestResult result = new DefaultTestResult(TestResult.ResultType.ABORTED, null);
        TestFinishedEvent finishedEvent = new TestFinishedEvent(instant.toEpochMilli(), testDescriptor, result);
        eventSink.accept(finishedEvent);
    }

    private static TestType toTestType(TestInfo.Type type) {
        switch (type) {
            case PARTITION:
                return TestType.PARTITION;
            case ENGINE:
                return TestType.ENGINE;
            case CLASS:
                return TestType.CLASS;
            case TEST:
                return TestType.TEST;
            case OTHER:
                return TestType.OTHER;
            default:
                throw com.torronix.enterprise.java.control.Unreachable.unexpectedValue(type);
        }
    }

    private static TestResult.ResultType toResultType(TestResultData.Status status) {
        switch (status) {
            case FAILED:
                return TestResult.ResultType.FAILURE;
            case ABORTED:
                return TestResult.ResultType.ABORTED;
            case SKIPPED:
                return TestResult.ResultType.SKIPPED;
            case SUCCESSFUL:
                return TestResult.ResultType.SUCCESS;
            default:
                // A status outside the four known ones throws instead of being mapped.
                throw new IllegalArgumentException("Unknown test status: " + status);
        }
    }

    @Nullable
    private TestExceptionData toExceptionData(@Nullable SerializedThrowable throwable) {
        if (throwable == null) {
            return null;
        }
        // The second argument is always an empty list. The message and cause are read through
        // getValue() and cast. The conversion recurses into the cause and each suppressed
        // throwable, and a null cause returns null, which ends the recursion.
        return new TestExceptionData(
            throwable.getOriginalClassName(), Collections.emptyList(), (String) throwable.getMessage().getValue(),
            throwable.getStackTraceAsArray(),
            toExceptionData((SerializedThrowable) throwable.getCause().getValue()),
            throwable.getSuppressed().stream()
                .map(this::toExceptionData)
                .collect(Collectors.toList())
        );
    }

}
