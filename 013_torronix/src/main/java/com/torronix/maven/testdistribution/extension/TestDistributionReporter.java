/*
 * Turns test acceleration events into Maven Surefire reporting calls. Each session id lazily gets
 * its own reporter factory and run listener, built from the mojo's class loader and the startup
 * report configuration. A separate factory with no fork number, created in the constructor,
 * receives the run-start call and at finish merges all per-session factories to produce the
 * summary. Test start events are kept by test id so that finish handling and nesting lookups can
 * read the start instant and walk parent ids up to the enclosing class. Per-execution failures and
 * whether selection chose zero tests are recorded along the way, and finish turns the summary and
 * these records into Maven failures or exceptions.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.testacceleration.client.api.TestAccelerationException;
import com.torronix.enterprise.testacceleration.client.events.TestAccelerationEventAdapter;
import com.torronix.enterprise.testacceleration.client.execution.RunStartingEvent;
import com.torronix.enterprise.testacceleration.client.execution.SessionClosedEvent;
import com.torronix.enterprise.testacceleration.client.executor.event.ExecutionFinishedEvent;
import com.torronix.enterprise.testacceleration.client.selection.TestSelectionEvent;
import com.torronix.enterprise.testacceleration.client.session.TestExecution;
import com.torronix.enterprise.testacceleration.client.session.TestSession;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.OutputEvent;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.RunOutputEvent;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.SerializedThrowable;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.SessionId;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestDetails;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestFailureDetails;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestFinishedEvent;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestId;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestOutcome;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestOutputEvent;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestStartedEvent;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TrimmedStackTrace;
import com.torronix.enterprise.version.maven.surefire.SurefireVersion;
import com.torronix.enterprise.version.maven.surefire.SurefireVersions;
import com.torronix.maven.common.surefire.adapter.ProviderInfoAdapter;
import com.torronix.maven.common.surefire.adapter.ReportEntryFactory;
import com.torronix.maven.common.surefire.adapter.ReporterFactoryAdapter;
import com.torronix.maven.common.surefire.adapter.RunListenerAdapter;
import com.torronix.maven.common.surefire.adapter.RunResultAdapter;
import com.torronix.maven.common.surefire.adapter.StackTraceWriterAdapter;
import com.torronix.maven.common.surefire.adapter.StartupReportConfigurationAdapter;
import com.torronix.maven.common.surefire.adapter.TestingMojoAdapter;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.BooleanUtils;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;
import com.torronix.nullability.Nullable;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

class TestDistributionReporter extends TestAccelerationEventAdapter {
    private final boolean testDistributionEnabled;
    private final TestingMojoAdapter testingMojo;
    private final SurefireVersion surefireVersion;
    private final StartupReportConfigurationAdapter startupReportConfiguration;
    private final ReporterFactoryAdapter testReporterFactory;
    private final ReportEntryFactory runContextFactory;
    /**
     * One factory per session, kept after the session closes so that finish can merge its results
     * into testReporterFactory.
     */
    private final ConcurrentMap<SessionId, ReporterFactoryAdapter> reporterFactories = new ConcurrentHashMap<>();
    /**
     * Entries are dropped when a session closes. Output arriving later for that session builds a
     * new listener from the still-cached factory.
     */
    private final ConcurrentMap<SessionId, RunListenerAdapter> reportListeners = new ConcurrentHashMap<>();
    /**
     * Holds each start event from onTestStarting until onTestFinished. Parent lookups read this
     * map, so an ancestor's entry must still be present while its descendants are handled.
     */
    private final ConcurrentMap<TestId, TestStartedEvent> testInfos = new ConcurrentHashMap<>();
    /**
     * Keyed by execution id. The latest outcome per execution wins: a failure stores an exception
     * and a success removes it.
     */
    private final ConcurrentHashMap<Integer, MojoExecutionException> forkFailures = new ConcurrentHashMap<>();
    private boolean noTestsExpected;

    TestDistributionReporter(boolean testDistributionEnabled,
                             TestingMojoAdapter testingMojo,
                             SurefireVersion surefireVersion,
                             Optional<ProviderInfoAdapter> surefireProviderInfo) {
        this.testDistributionEnabled = testDistributionEnabled;
        this.testingMojo = testingMojo;
        this.surefireVersion = surefireVersion;
        // Must be assigned before createForkReporter runs on the next line, because that method
        // reads this field.
        this.startupReportConfiguration = buildStartupReportConfiguration(testingMojo, surefireVersion, surefireProviderInfo);
        this.testReporterFactory = createForkReporter(null);
        this.runContextFactory = ReportEntryFactory.from(surefireVersion, testingMojo.getClassLoader());
    }

    private static StartupReportConfigurationAdapter buildStartupReportConfiguration(TestingMojoAdapter testingMojo,
                                                                           SurefireVersion surefireVersion,
                                                                           Optional<ProviderInfoAdapter> surefireProviderInfo) {
        // From WITH_PROVIDER_INFO onward the provider info is required, and an empty Optional
        // throws IllegalStateException here during construction. Older versions use the
        // two-argument overload and ignore the Optional.
        return surefireVersion.isAtLeast(SurefireVersions.WITH_PROVIDER_INFO)
                ? testingMojo.getStartupReportConfiguration(testingMojo.getConfigChecksum(), true, surefireProviderInfo.orElseThrow(() -> new IllegalStateException("Missing provider info required to determine Surefire startup report configuration")))
                : testingMojo.getStartupReportConfiguration(testingMojo.getConfigChecksum(), true);
    }

    @Override
    public void onRunStarting(RunStartingEvent event) {
        testReporterFactory.runStarting();
    }

    @Override
    public void onTestSelection(TestSelectionEvent event) {
        // Each selection event overwrites the flag. A null selection result gives false, and only
        // an explicit selected count of zero gives true.
        noTestsExpected = (event.getSelectionResult() != null) && (event.getSelectionResult().getSelectedTestCount() == 0);
    }

    @Override
    public void onSessionClosed(SessionClosedEvent event) {
        // Only the listener is removed. The session's factory stays in reporterFactories for the
        // merge in finish.
        reportListeners.remove(event.getSessionId());
    }

    @Override
    public void onTestStarting(TestExecution execution, TestStartedEvent event) {
        testInfos.put(event.getTestId(), event);
        // Only CLASS and TEST start anything; every other type is merely stored in testInfos so it
        // can serve as a parent in later lookups.
        switch (event.getTestInfo().getType()) {
            case CLASS:
                // Only an outermost class opens a test set. For class A containing nested class B,
                // A has no class ancestor and starts a set, while B's parent A is a class, so B's
                // tests are reported inside A's set.
                if (isWithoutClass(event.getTestInfo().getParentId())) {
                    startTestSet(execution, event);
                }
                break;
            case TEST:
                startTest(execution, event);
                break;
        }
    }

    private void startTestSet(TestExecution execution, TestStartedEvent event) {
        Object entry = createEntry(execution, event.getTestInfo(), null, null, TrimmedStackTrace.NONE, null);
        getReporter(execution).testSetStarting(entry);
    }

    private void startTest(TestExecution execution, TestStartedEvent event) {
        // The entry uses the enclosing class's details as the class and the test's own details as
        // the method, and requireClassInfo throws if no class ancestor exists.
        Object entry = createEntry(execution, requireClassInfo(event.getTestInfo()), event.getTestInfo(), null, TrimmedStackTrace.NONE, null);
        getReporter(execution).testStarting(entry);
    }

    @Override
    public void onTestFinished(TestExecution execution, TestFinishedEvent event) {
        TestDetails testInfo = lookupTestInfo(event.getTestId());
        // OTHER nodes are reported only when they fail, and then go through finishTest, which
        // needs a class ancestor.
        switch (testInfo.getType()) {
            case CLASS:
                if (isWithoutClass(testInfo.getParentId())) {
                    finishTestSet(execution, event);
                }
                break;
            case TEST:
                finishTest(execution, event);
                break;
            case OTHER:
                if (event.getTestResult().getStatus() == TestOutcome.Status.FAILED) {
                    finishTest(execution, event);
                }
                break;
        }
        // Removal happens after handling because every handler above reads the start event for
        // this id from the map.
        testInfos.remove(event.getTestId());
    }

    private void finishTestSet(TestExecution execution, TestFinishedEvent event) {
        RunListenerAdapter reporter = getReporter(execution);
        TestStartedEvent startEvent = testInfos.get(event.getTestId());
        TestDetails testInfo = startEvent.getTestInfo();
        // Duration runs from the stored start instant to this finish instant.
        Duration duration = Duration.between(startEvent.getInstant(), event.getInstant());
        TestOutcome testResult = event.getTestResult();
        if (testResult.getStatus() == TestOutcome.Status.FAILED) {
            SerializedThrowable throwable = testResult.getThrowable();
            // A failing class is reported as a failure entry carrying the throwable first.
            // testSetCompleted then receives an entry without a throwable but with the same
            // duration.
            reportFailure(reporter, throwable, createEntry(execution, testInfo, null, throwable, getTrimmedFailure(testResult), duration));
        }
        reporter.testSetCompleted(createEntry(execution, testInfo, null, null, TrimmedStackTrace.NONE, duration));
    }

    private void finishTest(TestExecution execution, TestFinishedEvent event) {
        RunListenerAdapter reporter = getReporter(execution);
        TestStartedEvent startEvent = testInfos.get(event.getTestId());
        TestDetails testInfo = startEvent.getTestInfo();
        TestDetails classInfo = requireClassInfo(testInfo);
        TestOutcome testResult = event.getTestResult();
        SerializedThrowable throwable = testResult.getThrowable();
        Duration duration = Duration.between(startEvent.getInstant(), event.getInstant());
        Object entry = createEntry(execution, classInfo, testInfo, throwable, getTrimmedFailure(testResult), duration);
        // ABORTED maps to an assumption failure, which Surefire's skipped-assumption reporting
        // uses.
        switch (testResult.getStatus()) {
            case SUCCESSFUL:
                reporter.testSucceeded(entry);
                break;
            case SKIPPED:
                reporter.testSkipped(entry);
                break;
            case ABORTED:
                reporter.testAssumptionFailure(entry);
                break;
            case FAILED:
                reportFailure(reporter, throwable, entry);
                break;
        }
    }

    /**
     * The throwable must be non-null. Assertion errors count as test failures and any other
     * throwable counts as a test error.
     */
    private static void reportFailure(RunListenerAdapter reporter, @Nullable SerializedThrowable throwable, Object failureEntry) {
        if (Objects.requireNonNull(throwable).isAssertionError()) {
            reporter.testFailed(failureEntry);
        } else {
            reporter.testError(failureEntry);
        }
    }

    private boolean isWithoutClass(@Nullable TestId testId) {
        // True when there is no parent id or when the parent's chain up to the root contains no
        // CLASS node.
        return (testId == null) || (findClassInfo(lookupTestInfo(testId)) == null);
    }

    private TestDetails requireClassInfo(TestDetails test) {
        return Objects.requireNonNull(findClassInfo(test));
    }

    @Nullable
    private TestDetails findClassInfo(TestDetails test) {
        TestDetails current = test;
        while (current != null && current.getType() != TestDetails.Type.CLASS) {
            TestId parentId = current.getParentId();
            current = (parentId == null) ? null : lookupTestInfo(parentId);
        }
        return current;
    }

    private TestDetails lookupTestInfo(TestId testId) {
        return testInfos.get(testId).getTestInfo();
    }

    /**
     * Falls back to NONE when the outcome carries no failure details.
     */
    private static TrimmedStackTrace getTrimmedFailure(TestOutcome testResult) {
        return Optional
                .ofNullable(testResult.getFailure())
                .map(TestFailureDetails::getTrimmedStackTrace)
                .orElse(TrimmedStackTrace.NONE);
    }

    private Object createEntry(TestExecution execution,
                                                TestDetails classInfo,
                                                @Nullable TestDetails methodInfo,
                                                @Nullable SerializedThrowable throwable,
                                                TrimmedStackTrace trimmedStackTrace,
                                                @Nullable Duration duration) {
        // The session name is attached only when test distribution is enabled, for example
        // "session 3 on agent-a". Otherwise it is null.
        String sessionName = testDistributionEnabled ? String.format("session %s on %s", execution.getSessionId(), execution.getAgent().getName()) : null;
        StackTraceWriterAdapter failureDetails = buildFailureDetails(throwable, trimmedStackTrace);
        Integer durationMillis = (duration == null) ? null : (int) duration.toMillis();
        // When a throwable is present, the system-out text is its message value with null replaced
        // by "". With no throwable it is "".
        String systemOut = (throwable == null) ? "" : StringUtils.defaultString(throwable.getMessage().getValue());

        return runContextFactory.createEntry(classInfo, methodInfo, sessionName, failureDetails, durationMillis, systemOut);
    }

    @Nullable
    private StackTraceWriterAdapter buildFailureDetails(@Nullable SerializedThrowable throwable, TrimmedStackTrace trimmedStackTrace) {
        if (throwable == null) {
            return null;
        }
        // The throwable's message value, with null mapped to "", is passed as the first text
        // argument to StackTraceWriterAdapter.init.
        String kind = StringUtils.defaultString(throwable.getMessage().getValue());
        String trimmedPart = trimmedStackTrace.getSmartTrimmedValue();
        // The mojo's trim setting chooses between the normally trimmed trace and the full
        // formatted trace. The smart-trimmed part is always passed regardless.
        String stackTrace = testingMojo.isTrimStackTrace() ? trimmedStackTrace.getNormalTrimmedValue() : throwable.formatStackTrace();
        return StackTraceWriterAdapter.init(testingMojo.getClassLoader(), kind, trimmedPart, stackTrace);
    }

    @Override
    public void onRunOutput(RunOutputEvent event, @Nullable TestSession session) {
        // Output produced outside any session goes to the listener for DISCOVERY_SESSION_ID.
        writeOutput(event, (session == null) ? SessionId.DISCOVERY_SESSION_ID : session.getId());
    }

    @Override
    public void onTestOutput(TestExecution execution, TestOutputEvent event) {
        writeOutput(event, execution.getSessionId());
    }

    private void writeOutput(OutputEvent event, SessionId sessionId) {
        // Any destination other than STD_OUT is written as error output.
        boolean toStdOut = event.getDestination() == OutputEvent.Destination.STD_OUT;
        getReportListener(sessionId).writeTestOutput(event.getMessage(), toStdOut);
    }

    @Override
    public void recordExecutionFailure(TestExecution execution, ExecutionFinishedEvent event) {
        Throwable failure = event.getExecutionResult().getFailure();
        if (failure != null) {
            MojoExecutionException mavenException = new MojoExecutionException("Failed to execute " + execution.getDescriptor().getDisplayName(), failure);
            forkFailures.put(execution.getId(), mavenException);
        } else {
            forkFailures.remove(execution.getId());
        }
    }

    private RunListenerAdapter getReporter(TestExecution execution) {
        return getReportListener(execution.getSessionId());
    }

    private RunListenerAdapter getReportListener(SessionId sessionId) {
        // The listener is created from the session's factory, which getForkReporter creates first
        // if needed, using a separate map.
        return reportListeners.computeIfAbsent(sessionId, it -> getForkReporter(sessionId).createSurefireRunReportListener(surefireVersion));
    }

    private ReporterFactoryAdapter getForkReporter(SessionId sessionId) {
        // The session id's value becomes the fork number, so each session reports as its own fork.
        return reporterFactories.computeIfAbsent(sessionId, it -> createForkReporter(sessionId.getValue()));
    }

    private ReporterFactoryAdapter createForkReporter(@Nullable Integer forkNumber) {
        return ReporterFactoryAdapter.init(testingMojo.getClassLoader(), startupReportConfiguration, testingMojo.getConsoleLogger(), forkNumber);
    }

    void finish(@Nullable Exception executionFailure) throws MojoExecutionException, MojoFailureException {
        // The merge must happen before close, because the summary returned by close has to include
        // every session's results.
        testReporterFactory.mergeFromOtherReporterFactories(reporterFactories.values());
        RunResultAdapter summary = testReporterFactory.close();

        // Clearing failIfNoTests here stops the zero-completed check below from failing a build
        // where selection deliberately chose no tests.
        if (noTestsExpected) {
            testingMojo.setFailIfNoTests(false);
        }

        // With zero completed tests the checks run in order. A TestAccelerationException becomes a
        // failure. Otherwise, when specific tests were requested, an unset failIfNoSpecifiedTests
        // defaults to true; for example, -Dtest=Foo matching nothing fails. Otherwise
        // failIfNoTests defaults to false.
        if (summary.getCompletedCount() == 0) {
            if (executionFailure instanceof TestAccelerationException) {
                throw new MojoFailureException(executionFailure.getMessage(), executionFailure);
            } else if (testingMojo.isSpecificTestSpecified()) {
                if (BooleanUtils.toBooleanDefaultIfNull(testingMojo.getFailIfNoSpecifiedTests(), true)) {
                    throw new MojoFailureException("No tests matching pattern \"" + testingMojo.getSpecificTests() + "\" were executed! (Set -D" + testingMojo.getPluginName() + ".failIfNoSpecifiedTests=false to ignore this error.)");
                }
            } else if (BooleanUtils.toBooleanDefaultIfNull(testingMojo.getFailIfNoTests(), false)) {
                throw new MojoFailureException("No tests were executed!  (Set -DfailIfNoTests=false to ignore this error.)", executionFailure);
            }
        }

        // Only one recorded fork failure reaches the summary, whichever the map yields first, and
        // it is used only when there is no executionFailure.
        MojoExecutionException mavenExecutionException = forkFailures.values().stream().findFirst().orElse(null);
        testingMojo.handleSummary(summary, (executionFailure != null) ? executionFailure : mavenExecutionException);

        // After the summary has been handled, executionFailure is rethrown: a
        // TestAccelerationException as a MojoFailureException, anything else as a
        // MojoExecutionException.
        if (executionFailure instanceof TestAccelerationException) {
            throw new MojoFailureException(executionFailure.getMessage(), executionFailure);
        }
        if (executionFailure != null) {
            throw new MojoExecutionException(executionFailure.getMessage(), executionFailure);
        }
    }
}
