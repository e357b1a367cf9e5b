/*
 * Turns callbacks from the test acceleration client into build scan events and hands each one to
 * the supplied sink. Selection results store per-class counts, which later test-started events
 * read. Discovery results feed the executor restrictions, and assignment callbacks feed the
 * assignment reasons; both are looked up when a test starts. Each started test is registered in a
 * descriptor registry keyed by its test id, and the output, finish and abort handling read it
 * back, so a test's start must arrive before its output or finish. Executor and file transfer
 * callbacks are reduced to numeric executor ids and passed to a file transfer tracker.
 */
package com.torronix.maven.scan.extension.internal.capture.testdistribution;

import com.torronix.enterprise.testacceleration.client.execution.aw;
import com.torronix.enterprise.testacceleration.client.execution.ax;
import com.torronix.enterprise.testacceleration.client.execution.ay;
import com.torronix.enterprise.testacceleration.client.execution.bb;
import com.torronix.enterprise.testacceleration.client.execution.bc;
import com.torronix.enterprise.testacceleration.client.execution.bd;
import com.torronix.enterprise.testacceleration.client.executor.event.p;
import com.torronix.enterprise.testacceleration.client.executor.event.r;
import com.torronix.enterprise.testacceleration.client.executor.event.u;
import com.torronix.enterprise.testacceleration.client.selection.PredictiveTestSelectionService;
import com.torronix.enterprise.testacceleration.client.selection.aa;
import com.torronix.enterprise.testacceleration.client.selection.ab;
import com.torronix.enterprise.testacceleration.client.selection.ae;
import com.torronix.enterprise.testacceleration.client.selection.af;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ap;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.au;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.az;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ba;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.be;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.bg;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.bl;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestExceptionData;
import com.torronix.maven.scan.extension.test.event.internal.TestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.event.testdistribution.ExecutorAssignedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.ExecutorReleasedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestDiscoveryFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestDiscoveryStartedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorAssignmentReason;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorRestriction;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorsRequestedEvent;
import com.torronix.maven.scan.extension.test.event.testselection.NotSelectedTestEvent;
import com.torronix.scan.plugin.internal.f.a_2;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

class TestAccelerationEventListener extends com.torronix.enterprise.testacceleration.client.a.a {

    /**
     * Receives every event built here, and is also given to the file transfer tracker, so both
     * write into one stream.
     */
    private final java.util.function.Consumer<a_2> eventSink;
    private final TestDescriptorRegistry descriptorRegistry;
    /**
     * Derives the numeric test ids used in events; the constructor's lambda decides which parts of
     * an id feed the hash.
     */
    private final com.torronix.scan.plugin.internal.h.k<az> testIdHasher;
    private final com.torronix.scan.plugin.internal.h.k<com.torronix.enterprise.testacceleration.client.b.j> executorHasher;
    /**
     * Maps a class's last id segment to its count from the most recent selection result; putAll
     * overwrites earlier entries with the same name and nothing ever clears them.
     */
    private final java.util.Map<String, Integer> selectedClassCounts;
    private final com.torronix.scan.plugin.internal.f.b.c fileTransferTracker;
    private final TestExecutorRestrictions executorRestrictions;
    private final TestAssignmentReasons assignmentReasons;

    TestAccelerationEventListener(
        com.torronix.scan.plugin.internal.f.b.a fileTransferEventFactory,
        java.util.function.Consumer<a_2> eventSink
    ) {
        this.descriptorRegistry = new TestDescriptorRegistry();
        this.selectedClassCounts = new java.util.HashMap<>();
        // Only the id's value is fed in, so two ids with equal values get the same number.
        this.testIdHasher = com.torronix.scan.plugin.internal.h.g.a(
            (id, h) -> h.a(id.getValue())
        );
        // Three executor fields always feed the hash and the pool id only when present; f(), which
        // is sent as the agent, is not part of it, so executors differing only there share an id.
        this.executorHasher = com.torronix.scan.plugin.internal.h.g.a(
            (ex, h) -> {
                h.a(ex.a());
                h.a(ex.c());
                h.a(ex.d());
                ex.e()
                    .map(com.torronix.enterprise.testdistribution.broker.protocol.model.PoolId::getValue)
                    .ifPresent(h::a);
            }
        );
        this.assignmentReasons = new TestAssignmentReasons();
        this.executorRestrictions = new TestExecutorRestrictions();
        this.eventSink = eventSink;
        // The tracker shares this listener's sink, so its events go into the same stream.
        this.fileTransferTracker = new com.torronix.scan.plugin.internal.f.b.c(fileTransferEventFactory, eventSink);
    }

    @Override
    public void a(ay startedEvent) {
        aw invocation = startedEvent.b();
        bd testDistributionConfiguration = invocation.i();
        // When the configuration's a() flag is false, no configuration event is sent.
        if (testDistributionConfiguration.a()) {
            eventSink.accept(
                new com.torronix.maven.scan.extension.test.event.testdistribution.TestDistributionConfigurationEvent(
                    startedEvent.a().toEpochMilli(),
                    testDistributionConfiguration.c(),
                    testDistributionConfiguration.d(),
                    testDistributionConfiguration.e(),
                    testDistributionConfiguration.g().toMillis(),
                    invocation.g().getRetryInSameJvm(),
                    invocation.n().stream()
                        .map(BuildRequirement::a)
                        .collect(java.util.stream.Collectors.toSet())
                )
            );
        }
    }

    @Override
    public void a(af completeEvent) {
        eventSink.accept(
            new TestSelectionCompletedEvent(
                completeEvent.a().toEpochMilli(),
                completeEvent.b()
            )
        );
    }

    @Override
    public void a(ab ev) {
        // A null d() is taken as a successful selection, which then needs a non-null b();
        // requireNonNull throws otherwise.
        if (ev.d() == null) {
            ae selectionResult = Objects.requireNonNull(ev.b());
            Map<az, Integer> selectedTestIds = reasonCountsByTestId(selectionResult.b());
            Map<az, Integer> notSelectedTestIds = reasonCountsByTestId(selectionResult.c());
            // Durations are kept only for not-selected ids, so a duration recorded for a selected
            // test is dropped.
            Map<az, Duration> notSelectedTestIdDurations = notSelectedDurations(selectionResult, notSelectedTestIds::containsKey);

            sendSelectionEvents(ev.a(), selectedTestIds, notSelectedTestIds, notSelectedTestIdDurations, ev.h());
        } else {
            sendSelectionFailure(ev.a(), Objects.requireNonNull(ev.d()), ev.e(), ev.h());
        }
    }

    /**
     * Inverts reason-to-ids into id-to-reason.a(); an id listed under several reasons ends up with
     * the value of whichever reason the forEach visits last.
     */
    private static Map<az, Integer> reasonCountsByTestId(Map<? extends ae.c, Set<az>> testIdsByReason) {
        Map<az, Integer> reasonByTestId = new java.util.HashMap<>();
        testIdsByReason.forEach((reason, testIds) -> testIds.forEach(testId -> reasonByTestId.put(testId, reason.a())));
        return reasonByTestId;
    }

    /**
     * Ids sharing a last segment collapse into one entry. On collision both values go to
     * com.torronix.enterprise.b.a_2.a and the first is kept.
     */
    private static Map<String, Integer> classCountsByName(Map<az, Integer> testReasonCountsById) {
        // For example, two ids whose last segments are both FooTest, with values 2 and 3, yield
        // FooTest=2 when the first is met first in the stream.
        return testReasonCountsById.entrySet().stream()
            .collect(java.util.stream.Collectors.toMap(id -> id.getKey().getLastSegment(), java.util.Map.Entry::getValue, (cr1, cr2) -> {
                com.torronix.enterprise.b.a_2.a(cr1, cr2);
                return cr1;
            }));
    }

    /**
     * Stream-based toMap throws on a null duration value, so every kept entry must have one.
     */
    private static Map<az, Duration> notSelectedDurations(ae selectionResult, java.util.function.Predicate<az> idFilter) {
        return selectionResult.d().entrySet().stream()
            .filter(e -> idFilter.test(e.getKey()))
            .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public void a(p assignmentRequestEvent) {
        eventSink.accept(
            new TestExecutorsRequestedEvent(
                assignmentRequestEvent.a().toEpochMilli(),
                assignmentRequestEvent.b()
            )
        );
    }

    /**
     * Class counts are merged into the shared map before any event is sent, so test-started events
     * for those classes can report their selected count.
     */
    private void sendSelectionEvents(
        Instant timestamp,
        Map<az, Integer> selectedTestIds,
        Map<az, Integer> notSelectedTestIds,
        Map<az, Duration> notSelectedTestDurations,
        Optional<PredictiveTestSelectionService.SelectionProfile> selectionProfile
    ) {
        selectedClassCounts.putAll(classCountsByName(selectedTestIds));

        // A successful result is sent with a null failure reason and a null exception.
        eventSink.accept(
            new TestSelectionResultEvent(
                timestamp.toEpochMilli(),
                null,
                null,
                selectionProfile.orElse(null)
            )
        );

        // At most one not-selected event is sent per class name: a later id with the same last
        // segment is skipped, even when its count or duration differs.
        Set<String> notSelectedTestClassNames = new java.util.HashSet<>();

        notSelectedTestIds.forEach((id, notSelectedCount) -> {
            String className = id.getLastSegment();
            if (notSelectedTestClassNames.add(className)) {
                long testId = testIdHasher.a(id);
                // A not-selected test with no recorded duration reports zero time saved.
                Duration timeSaved = notSelectedTestDurations.getOrDefault(id, Duration.ZERO);
                eventSink.accept(
                    new NotSelectedTestEvent(timestamp.toEpochMilli(), testId, className, notSelectedCount, timeSaved)
                );
            }
        });

    }

    private void sendSelectionFailure(
        Instant timestamp,
        aa reason,
        @com.torronix.c.b Throwable exception,
        Optional<PredictiveTestSelectionService.SelectionProfile> selectionProfile
    ) {
        // A failure result carries the reason and the optional exception; no not-selected events
        // follow.
        eventSink.accept(
            new TestSelectionResultEvent(
                timestamp.toEpochMilli(),
                reason,
                exception,
                selectionProfile.orElse(null)
            )
        );
    }

    @Override
    public void a(u ev) {
        // Stored so that reasonFor can answer when the matching test starts.
        assignmentReasons.record(ev.a());
    }

    @Override
    public void a(r event) {
        com.torronix.enterprise.testacceleration.client.b.j executor = event.b();
        Instant timestamp = event.a();
        long executorId = executorHasher.a(executor);

        boolean remote = executor.a() == com.torronix.enterprise.testacceleration.client.b.j.a.REMOTE;
        String host = executor.c();
        String agent = executor.f();
        // The pool id is null for executors that have none.
        String poolId = executor.e().map(com.torronix.enterprise.testdistribution.broker.protocol.model.PoolId::getValue).orElse(null);
        eventSink.accept(new ExecutorAssignedEvent(timestamp.toEpochMilli(), executorId, remote, host, agent, poolId));
    }

    @Override
    public void b(r event) {
        com.torronix.enterprise.testacceleration.client.b.j executor = event.b();
        Instant timestamp = event.a();
        long executorId = executorHasher.e(executor);
        // The tracker is told about the release before the release event goes to the sink.
        fileTransferTracker.a(timestamp, executorId);
        eventSink.accept(new ExecutorReleasedEvent(timestamp.toEpochMilli(), executorId));
    }

    @Override
    public void a(bc event) {
        eventSink.accept(
            new TestDiscoveryStartedEvent(event.a().toEpochMilli())
        );
    }

    @Override
    public void a(bb event) {
        eventSink.accept(
            new TestDiscoveryFinishedEvent(event.a().toEpochMilli())
        );
        // A discovery result without test plans leaves the restrictions unchanged.
        be testIds = event.b();
        if (testIds != null) {
            testIds.getTestPlans().forEach(testPlan -> {
                // Every id in a plan is tied to that plan's requirements, which restrictionFor
                // later returns at test start.
                executorRestrictions.registerTestPlan(testPlan.getTestIds(), testPlan.getTestRequirements());
            });
        }
    }

    @Override
    public void a(com.torronix.enterprise.testacceleration.client.b.i execution, com.torronix.enterprise.testdistribution.launcher.protocol.message.aw testStarted) {
        az testId = testStarted.getTestId();
        ba testInfo = testStarted.getTestInfo();

        // The parent is null when the test has no parent id or when the parent isn't registered;
        // the descriptor then has no parent.
        TestDescriptor parent = descriptorRegistry.findDescriptor(testInfo.getParentId());
        // The normalized name is computed once and used both as the technical name and to decide
        // whether a display name is kept.
        String technicalName = normalizeTechnicalName(testInfo);
        DefaultTestDescriptor descriptor = new DefaultTestDescriptor(
            testIdHasher.b(testId),
            (long) execution.b(),
            resolveClassName(testInfo),
            technicalName,
            parent == null ? null : parent.getId(),
            displayNameIfDistinct(testInfo, technicalName)
        );
        // Registering before the event is sent lets children, output and finish callbacks find
        // this descriptor.
        descriptorRegistry.register(testId, descriptor);

        // Null when the class name is null or that class never appeared among the selected tests.
        Integer selectedCount = Optional.ofNullable(descriptor.getClassName())
            .map(selectedClassCounts::get)
            .orElse(null);
        long executorId = executorHasher.d(execution.g());
        TestExecutorRestriction executorRestriction = executorRestrictions.restrictionFor(testId);
        TestExecutorAssignmentReason assignmentReason = assignmentReasons.reasonFor(testId, testInfo);
        this.eventSink.accept(
            TestStartedEvent.forTestAcceleratedExecution(
                testStarted.getInstant().toEpochMilli(),
                descriptor,
                selectedCount,
                toTestType(testInfo.getType()),
                executorId,
                executorRestriction,
                assignmentReason
            )
        );
    }

    /**
     * Returns the display name only when it differs from both the raw and the normalized technical
     * name. For example, technical "add(int)", normalized "add": display "add" gives null, display
     * "adds numbers" is returned.
     */
    @com.torronix.c.b
    private static String displayNameIfDistinct(ba testInfo, String normalizedTechnicalName) {
        String displayName = testInfo.getDisplayName();
        if (!Objects.equals(displayName, testInfo.getTechnicalName())) {
            if (!Objects.equals(displayName, normalizedTechnicalName)) {
                return testInfo.getDisplayName();
            }
        }
        return null;
    }

    /**
     * Class nodes and root nodes use their own technical name, and the root check runs before the
     * engine check, so a root engine still gets one. Non-root engines get null; any other node
     * takes its parent's class name, and the parent must be registered or requireDescriptor
     * throws.
     */
    @com.torronix.c.b
    private String resolveClassName(ba testInfo) {
        if (testInfo.getType() == ba.a.CLASS || testInfo.getParentId() == null) {
            return testInfo.getTechnicalName();
        }
        if (testInfo.getType() == ba.a.ENGINE) {
            return null;
        }
        TestDescriptor parentDescriptor = descriptorRegistry.requireDescriptor(testInfo.getParentId());
        return parentDescriptor.getClassName();
    }

    /**
     * For a TEST, the text from the first "(" to the first ")" is cut out, so "test(a, b)" becomes
     * "test" and "run(x)Fast" becomes "runFast"; CLASS keeps its technical name and every other
     * type falls back to the display name.
     */
    private static String normalizeTechnicalName(ba testInfo) {
        if (testInfo.getType() == ba.a.CLASS) {
            return testInfo.getTechnicalName();
        } else if (testInfo.getType() == ba.a.TEST) { // "test()" for 0 parameters or "test(a, b, c)" for parameterized
            String name = testInfo.getTechnicalName();
            int parenthesisPosition = name.indexOf("(");
            int parenthesisEndPosition = name.indexOf(")");
            if (parenthesisPosition == -1) {
                return name;
            } else {
                return name.substring(0, parenthesisPosition) + name.substring(parenthesisEndPosition + 1);
            }
        }
        return testInfo.getDisplayName();
    }

    @Override
    public void a(com.torronix.enterprise.testacceleration.client.b.i execution, au testFinished) {
        // finishTest may first send ABORTED events for descendants, so those arrive before this
        // test's own finish event.
        finishTest(testFinished).ifPresent(testDescriptor -> eventSink.accept(new com.torronix.maven.scan.extension.test.event.TestFinishedEvent(
            testFinished.getInstant().toEpochMilli(),
            testDescriptor,
            new DefaultTestResult(
                toResultType(testFinished.getTestResult().getStatus()),
                toExceptionData(testFinished.getTestResult().getThrowable())
            )
        )));
        // Unregistering comes after the event so the descriptor is still available while it is
        // built; it also drops this test's id from the registry's parent set.
        descriptorRegistry.unregister(testFinished.getTestId());
    }

    @Override
    public void a(com.torronix.enterprise.testacceleration.client.b.i execution, com.torronix.enterprise.testdistribution.launcher.protocol.message.bc message) {
        // Output for a test that isn't registered makes requireDescriptor throw; only the STD_ERR
        // destination sets the error flag.
        eventSink.accept(new TestOutputEvent(
            message.getInstant().toEpochMilli(),
            descriptorRegistry.requireDescriptor(message.getTestId()),
            message.getMessage(),
            message.getDestination().equals(ap.a.STD_ERR)
        ));
    }

    @Override
    public void b(com.torronix.enterprise.testacceleration.client.executor.event.d event) {
        // Transfer callbacks without an executor go to the tracker as they are; the
        // executor-specific overloads below also pass the executor's numeric id.
        fileTransferTracker.a(event.a(), event.c());
    }

    @Override
    public void b(com.torronix.enterprise.testacceleration.client.executor.event.b event) {
        fileTransferTracker.a(event.a(), event.c(), event.d());
    }

    @Override
    public void a(com.torronix.enterprise.testacceleration.client.b.j executor, com.torronix.enterprise.testacceleration.client.executor.event.d event) {
        long executorId = executorHasher.d(executor);
        fileTransferTracker.b(event.a(), event.c(), executorId);
    }

    @Override
    public void a(com.torronix.enterprise.testacceleration.client.b.j executor, com.torronix.enterprise.testacceleration.client.executor.event.b event) {
        long executorId = executorHasher.d(executor);
        fileTransferTracker.a(event.a(), event.c(), event.d(), executorId);
    }

    @Override
    public void a(ax event) {
        fileTransferTracker.a();
    }

    /**
     * Always returns a present Optional; it throws instead when the test isn't registered.
     */
    private Optional<TestDescriptor> finishTest(au testFinished) {
        az testId = testFinished.getTestId();
        TestDescriptor descriptor = descriptorRegistry.requireDescriptor(testId);

        // Descendants are aborted only when this test failed and some registered descriptor names
        // it as parent. For example, a failing class with two methods still registered sends two
        // ABORTED finish events before its own FAILURE.
        if (descriptorRegistry.hasChildren(descriptor) && isFailed(testFinished)) {
            abortDescendants(testId, testFinished.getInstant());
        }

        return Optional.of(descriptor);
    }

    private static boolean isFailed(au testFinished) {
        return testFinished.getTestResult().getStatus() == bg.a.FAILED;
    }

    /**
     * The list is built before anything is removed, so every id in it is still registered when
     * abortTest looks it up. Deeper descendants come first, so a grandchild is aborted before its
     * parent.
     */
    private void abortDescendants(az root, Instant timestamp) {
        List<az> children = descriptorRegistry.descendantsOf(root);
        children.forEach(descendantId -> {
            abortTest(descendantId, timestamp);
            descriptorRegistry.unregister(descendantId);
        });
    }

    private void abortTest(az testToAbort, Instant timestamp) {
        TestDescriptor descriptor = descriptorRegistry.requireDescriptor(testToAbort);

        // Aborted descendants carry no exception data.
        DefaultTestResult result = new DefaultTestResult(TestResult.ResultType.ABORTED, null);
        TestFinishedEvent event = new com.torronix.maven.scan.extension.test.event.TestFinishedEvent(
            timestamp.toEpochMilli(),
            descriptor,
            result
        );
        eventSink.accept(event);
    }

    private static TestType toTestType(ba.a testType) {
        switch (testType) {
            case OTHER:
                return TestType.OTHER;
            case PARTITION:
                return TestType.PARTITION;
            case ENGINE:
                return TestType.ENGINE;
            case CLASS:
                return TestType.CLASS;
            case TEST:
                return TestType.TEST;
            default:
                // Any enum value not listed here throws instead of being mapped.
                throw com.torronix.enterprise.b.e.g.a(testType);
        }
    }

    private static TestResult.ResultType toResultType(bg.a status) {
        switch (status) {
            case SUCCESSFUL: return TestResult.ResultType.SUCCESS;
            case SKIPPED: return TestResult.ResultType.SKIPPED;
            case ABORTED: return TestResult.ResultType.ABORTED;
            case FAILED: return TestResult.ResultType.FAILURE;
            // A status outside the four handled ones throws, so no finish event is sent for it.
            default: throw new IllegalArgumentException("Unknown test status: " + status);
        }
    }

    /**
     * Recursive: the cause and each suppressed throwable are converted the same way, and the
     * recursion stops where a cause value is null. The class name comes from the original
     * throwable, and the second field is always an empty list.
     */
    @com.torronix.c.b
    private TestExceptionData toExceptionData(@com.torronix.c.b bl throwableData) {
        if (throwableData == null) {
            return null;
        }
        return new TestExceptionData(
            throwableData.getOriginalClassName(),
            Collections.emptyList(),
            throwableData.getMessage().getValue(),
            throwableData.getStackTraceAsArray(),
            toExceptionData(throwableData.getCause().getValue()),
            throwableData.getSuppressed().stream().map(this::toExceptionData).collect(Collectors.toList())
        );
    }

}
