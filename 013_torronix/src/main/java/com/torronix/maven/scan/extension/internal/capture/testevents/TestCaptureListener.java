/*
 * Captures test events from Maven Surefire, Failsafe and Tycho test goals and turns them into
 * build events. Before a test mojo runs, a listener registry may attach its own listeners. If it
 * doesn't, a local socket server is started, its port is written to a file, and the mojo is
 * changed (listener class, listener jar on the classpath, system properties) so the forked test
 * JVM reports back to it. After the mojo, that server handle is closed, and Tycho report XML files
 * are parsed into start, output and finish events. setup() must run first, because the clock,
 * sinks, logger and forwarder factory stay null until then.
 */
package com.torronix.maven.scan.extension.internal.capture.testevents;

import com.google.inject.Inject;
import com.torronix.maven.common.execution.GoalExecution;
import com.torronix.maven.common.execution.MojoLifecycleListener;
import com.torronix.maven.common.configuration.ConfigurationUtils;
import com.torronix.maven.common.testing.TestFramework;
import com.torronix.maven.common.testing.TestFrameworkResolution;
import com.torronix.maven.common.testing.mojo.TestingMojo;
import com.torronix.maven.common.jvm.JavaVersions;
import com.torronix.maven.common.jvm.JvmVersionDetector;
import com.torronix.maven.common.acceleration.ListenerRegistry;
import com.torronix.maven.common.scopes.ExtensionComponent;
import com.torronix.maven.common.logging.DevelocityException;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Strings;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Throwables;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.BiMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.HashBiMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.IOUtils;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.filefilter.SuffixFileFilter;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.filefilter.TrueFileFilter;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;
import com.torronix.maven.scan.extension.test.event.MvnFileTransferEventFactory;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestGoalConfigurationEvent;
import com.torronix.maven.scan.extension.test.event.TestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.DefaultTestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.event.internal.ThrowableConverter;
import com.torronix.maven.scan.extension.test.event.testdistribution.ExecutorAssignedEvent;
import com.torronix.maven.scan.extension.test.event.testdistribution.ExecutorReleasedEvent;
import com.torronix.maven.scan.extension.internal.capture.context.EventContext;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdStore;
import com.torronix.maven.cache.extension.mojo.MojoContext;
import com.torronix.maven.cache.extension.util.reflection.Reflections;
import com.torronix.maven.testdistribution.extension.CodeCoverageUploader;
import com.torronix.adapters.MojoAdapters;
import com.torronix.enterprise.java.util.Unchecked;
import com.torronix.enterprise.version.ComponentVersion;
import com.torronix.enterprise.version.scheme.maven.Version;
import com.torronix.junit.xml.streaming.parser.XmlEventHandler;
import com.torronix.junit.xml.streaming.parser.XmlFormat;
import com.torronix.junit.xml.streaming.parser.XmlStreamParser;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MvnTestCaptureSetting_1_0;
import com.torronix.scan.plugin.internal.events.BuildEvent;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.EventTimestamp;
import com.torronix.scan.plugin.internal.events.factory.EventFactory;
import com.torronix.scan.plugin.internal.logging.BuildLogger;
import com.torronix.scan.plugin.internal.worker.BackgroundWorker;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.toolchain.Toolchain;

import static java.util.Objects.requireNonNull;

/**
 * Per-execution state is kept in concurrent maps keyed by GoalExecution, so entries for different
 * executions can be added and removed from different build threads without external locking.
 */
@ExtensionComponent
public final class TestCaptureListener implements MojoLifecycleListener {

    /**
     * shouldCaptureTests refuses any plugin version below this one and records an old-Surefire or
     * old-Failsafe reason; the check uses isAtLeast, so 2.15 itself is accepted.
     */
    public static final Version MIN_SUREFIRE_VERSION = Version.parse("2.15");
    /**
     * A ComponentVersion rather than a Maven Version; createTestListener only compares against it
     * when the detected framework is TestNG.
     */
    private static final ComponentVersion MIN_TESTNG_VERSION = ComponentVersion.parse("6.9.13.3");

    /**
     * Compared with the plugin's base version rather than the full version string; a match records
     * a broken-Surefire or broken-Failsafe reason.
     */
    public static final List<Version> BROKEN_SUREFIRE_VERSIONS =
        ImmutableList.of(Version.parse("2.19"), Version.parse("2.20"));


    private static final String SUREFIRE_PLUGIN_CLASS = "org.apache.maven.plugin.surefire.SurefirePlugin";
    private static final String SUREFIRE_MOJO_CLASS = "org.apache.maven.plugin.surefire.SurefireMojo";
    private static final String FAILSAFE_MOJO_CLASS = "org.apache.maven.plugin.failsafe.IntegrationTestMojo";

    /**
     * Mojo class names treated as Surefire; any other accepted test mojo is treated as Failsafe
     * when choosing a disable reason and the fork mode.
     */
    private static final List<String> SUREFIRE_MOJO_CLASSES = ImmutableList.of(
        SUREFIRE_PLUGIN_CLASS,
        SUREFIRE_MOJO_CLASS
    );

    /**
     * shouldCaptureTests matches the mojo's exact runtime class name against this list, so a
     * subclass with another name is not matched.
     */
    private static final List<String> TEST_MOJO_CLASSES = ImmutableList.of(
        SUREFIRE_PLUGIN_CLASS,
        SUREFIRE_MOJO_CLASS,
        FAILSAFE_MOJO_CLASS
    );

    /**
     * registerListenerProperty prepends the listener class found here to the mojo's "listener"
     * property; a framework with no entry gets no listener property.
     */
    private static final Map<TestFramework, String> LISTENER_CLASSES_BY_FRAMEWORK = ImmutableMap.of(
        TestFramework.JUNIT_4,
        "com.torronix.maven.scan.extension.test.listener.junit4.ExceptionWrappingJunit4TestListener",
        TestFramework.TEST_NG,
        "com.torronix.maven.scan.extension.test.listener.testng.ExceptionWrappingTestNGListener",
        TestFramework.JUNIT_PLATFORM,
        "com.torronix.maven.scan.extension.test.listener.junitplatform.JUnitPlatformTestListener");

    /**
     * The whole file name must match: for example TEST-com.example.FooTest.xml is parsed, while
     * FooTest.xml or TEST-Foo.txt is skipped.
     */
    private static final Pattern TEST_REPORT_FILE_PATTERN = Pattern.compile("TEST-.*\\.xml");

    /**
     * Cached pool built with TestServerThreadFactory, handed to every TestEventServer, and only
     * stopped in shutdown().
     */
    private final ExecutorService executorService;

    /**
     * Filled only on the fallback socket-server path, possibly with TestListenerHandle.NONE when
     * capture was disabled; onMojoFailure and afterMojo check for a key here.
     */
    private final Map<GoalExecution, TestListenerHandle> activeListeners = new ConcurrentHashMap<>();
    /**
     * Start timestamp recorded in beforeMojo for each mojo while enabled; afterMojo removes it and
     * passes it on as the Tycho report start time.
     */
    private final Map<GoalExecution, EventTimestamp> startTimes = new ConcurrentHashMap<>();
    /**
     * Passed to every TestEventForwarder as well, so reasons they add also reach the list
     * published by sendCaptureSettings; the set keeps each reason once.
     */
    private final Set<CaptureDisabledReason.Reason> captureDisabledReasons = ConcurrentHashMap.newKeySet();

    private final JvmVersionDetector jvmVersionDetector;
    private final ListenerRegistry listenerRegistry;
    /**
     * Read once at construction; when true, buildListenerProperties passes a per-fork id
     * placeholder to the forked listener.
     */
    private final boolean forkIdPlaceholderEnabled;
    private final CodeCoverageUploader codeCoverageUploader;

    /**
     * Used only to build the TestAccelerationEventAdapter in tryAttachListeners.
     */
    private final EventFactory eventFactory = new MvnFileTransferEventFactory();

    // these are set in setup()
    @Nullable
    private BackgroundWorker worker;
    @Nullable
    private EventClock eventClock;
    @Nullable
    private EventSink eventSink;
    @Nullable
    private Function<GoalExecution, Consumer<BuildEvent>> consumerFactory;
    @Nullable
    private BuildLogger logger;

    /**
     * False until setup() runs; beforeMojo, afterMojo, sendCaptureSettings and shutdown do
     * nothing, or only part of their work, while it is false.
     */
    private boolean enabled;

    /**
     * Defaults to true; when false, buildListenerProperties asks the forked listener not to
     * capture test output, so it must be set before beforeMojo runs.
     */
    private boolean captureTestOutput = true;

    @Inject
    TestCaptureListener(
        JvmVersionDetector jvmVersionDetector,
        ListenerRegistry testAccelerationListenerRegistry,
        CodeCoverageUploader codeCoverageUploader
    ) {
        // Threads are created lazily as servers accept connections and are named by
        // TestServerThreadFactory.
        this.executorService = Executors.newCachedThreadPool(new TestServerThreadFactory());
        this.jvmVersionDetector = jvmVersionDetector;
        this.listenerRegistry = testAccelerationListenerRegistry;
        this.forkIdPlaceholderEnabled = !ConfigurationUtils.FORK_PLACEHOLDER.isDisabled();
        this.codeCoverageUploader = codeCoverageUploader;
    }

    public void setup(
        BackgroundWorker worker,
        EventClock eventClock,
        EventSink eventSink,
        EventContext context,
        MojoExecutionIdStore executionIdStore,
        BuildLogger logger,
        EventSink taskOutputEventSink
    ) {
        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        // The factory is called per goal execution, so beforeMojo and captureTestResults each get
        // a fresh forwarder bound to that execution and sharing the same worker, clock, sinks and
        // reason set.
        this.consumerFactory = executionContext -> new TestEventForwarder(
            logger,
            worker,
            eventClock,
            eventSink,
            context,
            executionIdStore,
            captureDisabledReasons,
            executionContext,
            taskOutputEventSink
        );
        this.logger = logger;
        // From here on, the requireNonNull calls on the fields above succeed.
        this.enabled = true;
    }

    @Override
    public void beforeMojo(MojoContext mojoContext) throws MojoFailureException, MojoExecutionException {
        Object mojo = mojoContext.getMojo();
        GoalExecution goalExecution = mojoContext.getExecution();
        TestingMojo testingMojo = MojoAdapters.adapt(mojo, TestingMojo.class);
        if (enabled) {
            // Recorded even for mojos that shouldCaptureTests rejects, because afterMojo needs a
            // start time for Tycho mojos, which are not in TEST_MOJO_CLASSES.
            startTimes.put(goalExecution, requireNonNull(eventClock).now());
        }
        if (shouldCaptureTests(testingMojo, goalExecution)) {
            Consumer<BuildEvent> eventForwarder = requireNonNull(consumerFactory).apply(goalExecution);
            if (!tryAttachListeners(mojo, goalExecution, eventForwarder)) {
                // when test acceleration is not enabled, we setup custom env
                // to collect the events from the forked test process
                attachTestListeners(testingMojo, goalExecution, eventForwarder);
            }
            // Emitted on both the registry path and the fallback path, after listeners are in
            // place.
            emitGoalConfiguration(testingMojo, eventForwarder);
            codeCoverageUploader.upload(mojoContext);
        }
    }

    private void emitGoalConfiguration(TestingMojo testingMojo, Consumer<BuildEvent> eventSink) {
        // Uses the effective fork count and reuse flag as the mojo reports them; the values are
        // sent unchanged in the configuration event.
        int forkCount = testingMojo.getEffectiveForkCount();
        boolean reuseForks = testingMojo.isReuseForks();
        EventTimestamp timestamp = getClock().now();
        eventSink.accept(new TestGoalConfigurationEvent(timestamp, forkCount, reuseForks));
    }

    private boolean tryAttachListeners(
        Object mojo,
        GoalExecution goalExecution,
        Consumer<BuildEvent> eventSink
    ) throws MojoFailureException, MojoExecutionException {
        // Events from the registry's listeners are converted by the adapter, using the
        // file-transfer event factory and the shared clock, before they reach the forwarder.
        return listenerRegistry.attach(mojo, goalExecution, new TestAccelerationEventAdapter(eventFactory, getClock(), eventSink));
    }

    private void attachTestListeners(
        TestingMojo testingMojo,
        GoalExecution goalExecution,
        Consumer<BuildEvent> eventForwarder
    ) {
        // Only IOException is caught: it is logged as a warning, no handle is stored, and the mojo
        // still runs without capture; runtime exceptions propagate to the caller.
        try {
            TestListenerHandle activeListener = createTestListener(testingMojo, goalExecution, eventForwarder);
            activeListeners.put(goalExecution, activeListener);
        } catch (IOException e) {
            requireNonNull(logger).warn(
                "Failure while attaching test listeners for the Develocity Maven Extension." +
                    " The Build Scan will not capture test events for " + goalExecution, e
            );
        }
    }

    /**
     * Reports a dedicated failure when the forked test process failed while capturing test events
     * for a goal execution with attached test listeners.
     */
    @Override
    public void onMojoFailure(MojoContext mojoContext, Exception exception) {
        // Only executions that used the fallback socket listener are checked. Their root cause is
        // rethrown as a capture failure when its message marks a forked-process error raised while
        // capturing events; any other failure is left to Maven.
        Throwable rootCause = Throwables.getRootCause(exception);
        if (activeListeners.containsKey(mojoContext.getExecution())) {
            String rootCauseMessage = rootCause.getMessage();
            // Both tests must pass: a message starting "There was an error in the forked process"
            // that also contains the capture-failure text qualifies, while a plain fork crash does
            // not.
            boolean isSurefireFailedToRemoveCacheFiles = rootCauseMessage != null && rootCauseMessage.startsWith("There was an error in the forked process") &&
                rootCauseMessage.contains("Unexpected failure while capturing test events for Develocity");
            if (isSurefireFailedToRemoveCacheFiles) {
                DevelocityException.fail("Failed to capture test events", rootCause);
            }
        }
    }

    @Override
    public void afterMojo(MojoContext mojoContext) {
        GoalExecution goalExecution = mojoContext.getExecution();
        Object mojo = mojoContext.getMojo();
        if (activeListeners.containsKey(goalExecution)) {
            try {
                // remove can still return null if the entry went away after containsKey, hence the
                // null check before close.
                TestListenerHandle listener = activeListeners.remove(goalExecution);
                if (listener != null) {
                    listener.close();
                }
            } catch (IOException e) {
                // The exception is not passed to the logger, and a close failure does not stop the
                // Tycho capture below.
                requireNonNull(logger).warn("Failure while closing test listeners for the Develocity Maven Extension.");
            }
        }
        if (enabled) {
            captureTestResults(goalExecution, mojo, startTimes.remove(goalExecution));
        }
    }

    /**
     * This method captures test events for org.eclipse:tycho-surefire-plugin.
     * <p>
     * It reads the reports produced by Tycho and translates them to test events.
     */
    @SuppressWarnings("JdkObsolete")
    private void captureTestResults(GoalExecution goalExecution, Object mojo, EventTimestamp startTime) {
        // Walks every supertype and interface through TypeToken, so any subclass of the Tycho
        // abstract test mojo matches, unlike the exact class-name check used for Surefire and
        // Failsafe.
        boolean isTychoMojo = TypeToken.of(mojo.getClass())
            .getTypes()
            .stream()
            .anyMatch(type -> "org.eclipse.tycho.surefire.AbstractTestMojo".equals(type.getType().getTypeName()));
        if (!isTychoMojo) {
            return;
        }

        // Read reflectively from the mojo's field; a missing or non-directory path ends capture
        // before any event is sent.
        File reportsDirectory = Reflections.of(mojo).field("reportsDirectory", File.class).get();
        if (!reportsDirectory.isDirectory()) {
            return;
        }
        Consumer<BuildEvent> consumer = requireNonNull(consumerFactory).apply(goalExecution);

        // executingTests maps parser ids to descriptors of started, unfinished entries;
        // reportedFailures maps failure ids to throwables and back, through the callback below.
        Map<Long, TestDescriptor> executingTests = new HashMap<>();
        BiMap<Long, Throwable> reportedFailures = HashBiMap.create();

        // Tycho runs are reported as one fork without reuse, all on a single synthetic executor
        // opened at the mojo's start time.
        consumer.accept(new TestGoalConfigurationEvent(startTime, 1, false));
        ExecutorAssignedEvent executorAssignedEvent = new ExecutorAssignedEvent(startTime, 0, false, "tycho-executor", null, null);
        consumer.accept(executorAssignedEvent);

        // Synthetic root with id -1; entries without a parent id are attached under it, and it
        // finishes with SUCCESS after all files are parsed, whatever the test outcomes.
        DefaultTestDescriptor rootTestDescriptor = new DefaultTestDescriptor(-1, null, null, "Tycho", null, null);
        consumer.accept(
            TestStartedEvent
                .forSurefireTestExecution(startTime.epochMillis, rootTestDescriptor, TestType.ENGINE)
                .copyWithExecutorId(executorAssignedEvent.id)
        );

        // listFiles returns null on an I/O error, which requireNonNull turns into a
        // NullPointerException; files are visited in the order listFiles returns them.
        for (File file : requireNonNull(reportsDirectory.listFiles())) {
            if (TEST_REPORT_FILE_PATTERN.matcher(file.getName()).matches()) {
                XmlStreamParser.parse(file, XmlFormat.TYCHO_SUREFIRE, startTime, new XmlEventHandler() {

                    @Override
                    public void onTestStarted(EventTimestamp timestamp, long id, @Nullable Long parentId, String name, @Nullable String className, boolean isSuite) {
                        // Every entry is tracked, including unnamed ones, so that their output and
                        // finish can be redirected to the parent.
                        DefaultTestDescriptor descriptor = new DefaultTestDescriptor(
                            id, null, className, name, parentId == null ? rootTestDescriptor.getId() : parentId, null);
                        executingTests.put(id, descriptor);

                        if (name.isEmpty()) {
                            // No started event is sent for entries with an empty name
                            return;
                        }

                        // Suites start as CLASS entries and others as TEST; child events take
                        // elapsedNanos from the parser timestamp, which must be non-null here.
                        consumer.accept(TestStartedEvent
                            .forSurefireTestExecution(requireNonNull(timestamp.elapsedNanos), descriptor, isSuite ? TestType.CLASS : TestType.TEST)
                            .copyWithExecutorId(executorAssignedEvent.id)
                        );
                    }

                    @Override
                    public void onOutput(EventTimestamp timestamp, long id, String value, boolean isStdErr) {
                        // Output of an unnamed entry is attributed to its parent; if neither the
                        // entry nor its parent is tracked, the output is dropped.
                        TestDescriptor descriptor = executingTests.get(id);
                        if (descriptor != null && Strings.isNullOrEmpty(descriptor.getName())) {
                            descriptor = executingTests.get(descriptor.getParent());
                        }
                        if (descriptor == null) {
                            return;
                        }
                        consumer.accept(new TestOutputEvent(requireNonNull(timestamp.elapsedNanos), descriptor, value, isStdErr));
                    }

                    @Override
                    public void onTestFinished(EventTimestamp timestamp, long id, boolean failed, boolean skipped, @Nullable Long failureId) {
                        // Removing on finish makes each id finish at most once; a repeated or
                        // unknown id is ignored.
                        TestDescriptor descriptor = executingTests.remove(id);
                        if (descriptor == null) {
                            return;
                        }
                        // When an unnamed entry finishes, its parent is finished in its place; a
                        // later finish event for the parent then finds nothing and is ignored.
                        if (Strings.isNullOrEmpty(descriptor.getName())) {
                            // Entries with an empty name are reported through their parent, which is removed
                            // from the tracked executions map as well
                            descriptor = executingTests.remove(descriptor.getParent());
                        }
                        if (descriptor == null) {
                            return;
                        }
                        // A failure id resolves through reportedFailures; an id without an entry
                        // gives a null throwable, which is passed to the converter as is.
                        Throwable throwable = failureId != null ? reportedFailures.get(failureId) : null;
                        consumer.accept(new TestFinishedEvent(requireNonNull(timestamp.elapsedNanos), descriptor, new DefaultTestResult(
                                skipped ? TestResult.ResultType.SKIPPED : failed ? TestResult.ResultType.FAILURE : TestResult.ResultType.SUCCESS,
                                ThrowableConverter.convert(throwable)
                            ))
                        );
                    }
                }, (throwable) -> {
                    // The candidate id is computed before the lookup. A new throwable gets size+1,
                    // while a throwable already present returns its stored id: first A→1, then
                    // B→2, then A again→1.
                    long id = reportedFailures.size() + 1;
                    return reportedFailures.inverse().computeIfAbsent(throwable, (key) -> id);
                });
            }
        }
        // Root and executor close at the current clock time, after all report files are parsed.
        EventTimestamp now = requireNonNull(eventClock).now();
        consumer.accept(new TestFinishedEvent(now.epochMillis, rootTestDescriptor, new DefaultTestResult(TestResult.ResultType.SUCCESS, null)));
        consumer.accept(new ExecutorReleasedEvent(now, executorAssignedEvent.id));
    }

    /**
     * The timestamp is taken on the calling thread; publishing happens later on the background
     * worker, with the reason names computed up front.
     */
    public void sendCaptureSettings() {
        if (enabled) {
            List<String> captureDisabledReasonNames = getCaptureDisabledReasonNames();
            EventTimestamp now = getClock().now();
            requireNonNull(worker).submit(() -> {
                requireNonNull(eventSink).publish(now, new MvnTestCaptureSetting_1_0(captureDisabledReasonNames));
            });
        }
    }

    @Nullable
    private List<String> getCaptureDisabledReasonNames() {
        if (captureDisabledReasons.isEmpty()) {
            // An empty set is published as null rather than as an empty list.
            return null;
        }

        // Sorting by the reasons' natural order keeps the message list independent of which thread
        // added a reason first.
        return captureDisabledReasons.stream()
            .sorted() // stable order
            .map(CaptureDisabledReason::describe)
            .map(descriptor -> descriptor.message)
            .collect(Collectors.toList());
    }

    /**
     * Stops new tasks and waits up to five seconds for server threads; awaitTermination's result
     * is ignored, and an interrupt is restored on the current thread.
     */
    public void shutdown() {
        if (enabled) {
            try {
                executorService.shutdown();
                executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean shouldCaptureTests(TestingMojo testingMojo, GoalExecution goalExecution) {
        // Checks run in this order: enabled, exact mojo class, minimum version, broken versions,
        // test classes. Only the two version checks record a disable reason.
        if (!enabled) { // setup() has not been called
            return false;
        }

        Object mojo = testingMojo.getMojo();
        if (!TEST_MOJO_CLASSES.contains(mojo.getClass().getName())) {
            return false;
        }

        // For example, version 2.12.4 fails the minimum check, while 2.22.2 passes it and goes on
        // to the broken-version check.
        Version pluginVersion = Version.parse(goalExecution.getMojoExecution().getVersion());
        if (!pluginVersion.isAtLeast(MIN_SUREFIRE_VERSION)) {
            disableCaptureForMojo(mojo, goalExecution, CaptureDisabledReason.Reason.OLD_SUREFIRE, CaptureDisabledReason.Reason.OLD_FAILSAFE);
            return false;
        }

        // exclude versions which are known to be broken
        Version baseVersion = pluginVersion.baseVersion();
        if (BROKEN_SUREFIRE_VERSIONS.contains(baseVersion)) {
            disableCaptureForMojo(mojo, goalExecution, CaptureDisabledReason.Reason.BROKEN_SUREFIRE, CaptureDisabledReason.Reason.BROKEN_FAILSAFE);
            return false;
        }

        if (!hasTestClasses(testingMojo)) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether there are compiled test classes or dependencies to scan for tests.
     */
    private static boolean hasTestClasses(TestingMojo testingMojo) {
        File outputDirectory = testingMojo.getTestClassesDirectory();
        boolean includesDependencies = Optional.ofNullable(testingMojo.getDependenciesToScan())
            .map(dependencies -> dependencies != null && dependencies.length != 0)
            .orElse(false);

        boolean hasTestClasses = Optional.ofNullable(outputDirectory)
            .map(dir -> dir.exists() && dir.isDirectory() && !FileUtils.listFiles(
                dir,
                new SuffixFileFilter(".class"),
                TrueFileFilter.INSTANCE
            ).isEmpty()
            )
            .orElse(false);

        return hasTestClasses || includesDependencies;
    }

    /**
     * Every refusal records a reason, logs it, and returns TestListenerHandle.NONE, which the
     * caller still stores; only a supported framework, with a recent enough TestNG version when
     * TestNG is used, starts a server.
     */
    private TestListenerHandle createTestListener(
        TestingMojo testingMojo,
        GoalExecution goalExecution,
        Consumer<BuildEvent> eventSink
    ) throws IOException {
        Optional<CaptureDisabledReason.Reason> jvmAndToolchain = checkJvmAndToolchain(testingMojo);
        if (jvmAndToolchain.isPresent()) {
            disableCapture(goalExecution, jvmAndToolchain.get());
            return TestListenerHandle.NONE;
        }

        Optional<TestFrameworkResolution> testFrameworkResolution = TestFramework.detect(testingMojo.getMojo(), goalExecution.getMojoExecution());
        if (testFrameworkResolution.isPresent() && testFrameworkResolution.get().getDetection().isSupported()) {
            TestFramework testFramework = testFrameworkResolution.get().getDetection().getFramework();
            // The TestNG artifact is only read when TestNG was detected, so other frameworks never
            // need it.
            if (testFramework == TestFramework.TEST_NG && !ComponentVersion.parse(getTestNgVersion(testingMojo)).isAtLeast(MIN_TESTNG_VERSION)) {
                disableCapture(goalExecution, CaptureDisabledReason.Reason.OLD_TESTNG);
                return TestListenerHandle.NONE;
            }
            return startTestListener(testingMojo, goalExecution, testFramework, eventSink);
        } else {
            // The log detail tells apart a detected but unsupported provider (its class name) from
            // a failed detection.
            String providerInfo = testFrameworkResolution
                .map(resolution -> resolution.getDetection().getProviderClassName())
                .map(providerClassName -> "Provider class name: " + providerClassName)
                .orElse("Provider could not be determined");
            disableCaptureWithInfo(goalExecution, CaptureDisabledReason.Reason.UNSUPPORTED_FRAMEWORK, providerInfo);
            return TestListenerHandle.NONE;
        }
    }

    private Optional<CaptureDisabledReason.Reason> checkJvmAndToolchain(TestingMojo testingMojo) {
        // The configured jvm is checked before the toolchain's java, and the first one found too
        // old decides the reason; an executable whose version cannot be detected counts as too
        // old.
        String jvm = testingMojo.getJvm();
        if (!Strings.isNullOrEmpty(jvm) && isJavaVersionTooOld(detectJavaVersion(jvm))) {
            return Optional.of(CaptureDisabledReason.Reason.OLD_JAVA_IN_JVM);
        }

        Toolchain toolchain = testingMojo.getToolchain();
        if (toolchain != null) {
            String toolchainJavaExecutable = toolchain.findTool("java");
            if (!Strings.isNullOrEmpty(toolchainJavaExecutable) && isJavaVersionTooOld(detectJavaVersion(toolchainJavaExecutable))) {
                return Optional.of(CaptureDisabledReason.Reason.OLD_JAVA_IN_TOOLCHAIN);
            }
        }

        return Optional.empty();
    }

    private static boolean isJavaVersionTooOld(@Nullable JavaVersions javaVersions) {
        // A null result, meaning detection failed, is treated the same as a version below
        // JavaVersions.MINIMUM.
        return javaVersions == null || !javaVersions.isAtLeast(JavaVersions.MINIMUM);
    }

    @Nullable
    private JavaVersions detectJavaVersion(String executable) {
        // Detection failures of these two types are logged at info level and turned into null,
        // which the caller treats as too old.
        try {
            return jvmVersionDetector.detect(JvmVersionDetector.Tool.JAVA, executable);
        } catch (UncheckedIOException | IllegalStateException e) {
            requireNonNull(logger).info(
                String.format("Java version could not be detected from Java executable '%s'.", executable),
                e
            );
        }
        return null;
    }

    private void disableCaptureForMojo(
        Object mojo,
        GoalExecution goalExecution,
        CaptureDisabledReason.Reason verOfSurefire,
        CaptureDisabledReason.Reason verOfFailsafe
    ) {
        String className = mojo.getClass().getName();
        // Chooses the Surefire reason for the Surefire mojo classes and the Failsafe reason for
        // any other class.
        CaptureDisabledReason.Reason forSurefire = SUREFIRE_MOJO_CLASSES.contains(className) ? verOfSurefire : verOfFailsafe;
        disableCapture(goalExecution, forSurefire);
    }

    private void disableCapture(GoalExecution goalExecution, CaptureDisabledReason.Reason captureDisabledReason) {
        disableCaptureWithInfo(goalExecution, captureDisabledReason, null);
    }

    private void disableCaptureWithInfo(GoalExecution goalExecution, CaptureDisabledReason.Reason captureDisabledReason, @Nullable String info) {
        // The reason is recorded before logging. The log names the plugin artifactId and project
        // name; info, when given, is added in brackets, so "Provider class name: X" becomes "
        // [Provider class name: X]".
        captureDisabledReasons.add(captureDisabledReason);
        String artifactId = goalExecution.getMojoExecution().getMojoDescriptor().getPluginDescriptor().getArtifactId();
        String name = goalExecution.getProject().getName();
        String details = info == null ? "" : " [" + info + "]";
        requireNonNull(logger).info(
            String.format(
                "No test data will be captured by the Develocity Maven Extension" +
                    " for '%s @ %s'. " +
                    "%s%s",
                artifactId,
                name,
                CaptureDisabledReason.describe(captureDisabledReason).message,
                details));
    }

    private static String getTestNgVersion(TestingMojo testingMojo) {
        return testingMojo.getTestNgArtifact().getVersion();
    }

    private TestListenerHandle startTestListener(
        TestingMojo testingMojo,
        GoalExecution goalExecution,
        TestFramework testFramework,
        Consumer<BuildEvent> eventSink
    ) throws IOException {
        // At least one connection is allowed even when the effective fork count is zero or
        // negative.
        int maxConnections = Math.max(1, testingMojo.getEffectiveForkCount());
        ExecutorKind forkMode = resolveForkMode(testingMojo.getMojo());
        TestListenerHandle handle = new TestEventServer(requireNonNull(logger), executorService, maxConnections, getClock(), forkMode);
        // The server starts first because its port is only known afterwards; any failure while
        // configuring the mojo closes it and rethrows, with close errors added as suppressed.
        InetSocketAddress socketAddress = handle.start(eventSink);
        try {
            registerListenerProperty(testingMojo, testFramework);
            addClasspathElement(testingMojo, goalExecution);
            // The listener properties carry the port file path, so the file is written before the
            // properties are built.
            setSystemProperties(testingMojo, buildListenerProperties(writePortFile(socketAddress, goalExecution)));
        } catch (IOException | RuntimeException e) {
            try {
                handle.close();
            } catch (IOException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
        return handle;
    }

    private static Path writePortFile(InetSocketAddress socketAddress, GoalExecution goalExecution) {
        MojoExecution mojoExecution = goalExecution.getMojoExecution();
        // Uses the project basedir's "target" folder rather than the build directory. For example,
        // artifact maven-surefire-plugin with execution default-test gives
        // maven-surefire-plugin-default-test.port containing the port as decimal text, such as
        // "51234".
        Path portFile = goalExecution.getProject().getBasedir().toPath()
            .resolve("target")
            .resolve("develocity")
            .resolve(String.format("%s-%s.port", mojoExecution.getArtifactId(), mojoExecution.getExecutionId()));
        Unchecked.run(() -> {
            Files.createDirectories(portFile.getParent());
            Files.write(portFile, String.valueOf(socketAddress.getPort()).getBytes(StandardCharsets.UTF_8));
        });
        return portFile;
    }

    private EventClock getClock() {
        return requireNonNull(eventClock);
    }

    private Map<String, String> buildListenerProperties(Path portFile) {
        ImmutableMap.Builder<String, String> listenerProps = ImmutableMap.builder();
        // Holds the port file's absolute path, not the port number; the forked listener reads the
        // port from that file.
        listenerProps.put("develocity.listener.port", portFile.toAbsolutePath().toString());
        if (forkIdPlaceholderEnabled) {
            // Left as a literal placeholder, which Surefire replaces with each fork's number when
            // it starts the fork.
            listenerProps.put("develocity.listener.surefire.forkId", "${surefire.forkNumber}");
        }
        if (!captureTestOutput) {
            listenerProps.put("develocity.listener.noTestOutputCapturing", "true");
        }

        // Set on this Maven JVM's own system properties rather than in the returned map, so it
        // never reaches the mojo's forked JVM settings.
        System.setProperty("develocity.listener.surefire.noForkingMode", "true");
        return listenerProps.build();
    }

    /**
     * Prepends the listener: an existing "a.B" becomes "<listener>,a.B", and a null or blank value
     * becomes the listener alone; a missing Properties object is created and set on the mojo.
     */
    private static void registerListenerProperty(TestingMojo testingMojo, TestFramework framework) {
        String listenerClass = LISTENER_CLASSES_BY_FRAMEWORK.get(framework);
        if (listenerClass != null) {
            Properties properties = testingMojo.getProperties();
            if (properties == null) {
                properties = new Properties();
                testingMojo.setProperties(properties);
            }
            String currentListeners = properties.getProperty("listener");
            String updatedListeners;
            if (StringUtils.isBlank(currentListeners)) {
                updatedListeners = listenerClass;
            } else {
                updatedListeners = String.join(",", listenerClass, currentListeners);
            }
            properties.setProperty("listener", updatedListeners);
        }
    }

    private void addClasspathElement(TestingMojo testingMojo, GoalExecution goalExecution) throws IOException {
        String[] additionalClasspathElements = testingMojo.getAdditionalClasspathElements();
        // Appends the copied jar as the last element; for example {"a.jar"} becomes {"a.jar",
        // <copied jar path>}. The existing array must be non-null.
        String[] updatedClasspath = new String[additionalClasspathElements.length + 1];
        System.arraycopy(additionalClasspathElements, 0, updatedClasspath, 0, additionalClasspathElements.length);
        updatedClasspath[updatedClasspath.length - 1] = copyTestListenersJar(goalExecution.getProject().getBuild().getDirectory());
        testingMojo.setAdditionalClasspathElements(updatedClasspath);
    }

    private static void setSystemProperties(TestingMojo testingMojo, Map<String, String> systemProperties) {
        Map<String, String> currentSystemProperties = testingMojo.getSystemPropertyVariables();
        // User properties go in first, so any listener property with the same key overwrites them,
        // while the insertion order keeps user entries ahead.
        Map<String, String> updatedSystemProperties = new LinkedHashMap<>();
        if (currentSystemProperties != null) {
            updatedSystemProperties.putAll(currentSystemProperties);
        }
        updatedSystemProperties.putAll(systemProperties);
        testingMojo.setSystemPropertyVariables(updatedSystemProperties);
    }

    @SuppressWarnings("JdkObsolete")
    @SuppressFBWarnings(value = {"SECPTI", "SECSSSRFUC"}, justification = "test jar file location is hard-coded and intentional")
    private String copyTestListenersJar(String buildDirectory) throws IOException {
        // The jar is copied from a bundled classpath resource on every call, overwriting any
        // earlier copy; a missing resource fails with a NullPointerException.
        File targetFile = new File(buildDirectory, "gradle-enterprise/test-listeners.jar");
        Files.createDirectories(targetFile.getParentFile().toPath());
        try (InputStream is = requireNonNull(this.getClass().getResource("/gradle-enterprise-test-listeners.jar")).openStream();
             OutputStream os = new FileOutputStream(targetFile)) {
            IOUtils.copy(is, os);
        }
        return targetFile.getPath();
    }

    private static ExecutorKind resolveForkMode(Object mojo) {
        // Uses the same Surefire class list as disableCaptureForMojo, so any other test mojo class
        // gets the Failsafe kind.
        String mojoClassName = mojo.getClass().getName();
        return SUREFIRE_MOJO_CLASSES.contains(mojoClassName) ? ExecutorKind.surefire() : ExecutorKind.failsafe();
    }

    public void setCaptureTestOutput(boolean captureTestOutput) {
        this.captureTestOutput = captureTestOutput;
    }

    private static final class TestServerThreadFactory implements ThreadFactory {

        private final ThreadGroup threadGroup = new ThreadGroup("gradle-enterprise-test-server");
        /**
         * Atomic because the cached pool may ask for threads from several threads at once; threads
         * are numbered from 0 in creation order.
         */
        private final AtomicLong threadNumber = new AtomicLong();

        private static final String THREAD_NAME_PREFIX = "gradle-enterprise-test-server";

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(
                threadGroup,
                r,
                THREAD_NAME_PREFIX + "-" + threadNumber.getAndIncrement()
            );
        }
    }
}
