/*
 * Hooks Surefire and Failsafe mojo executions so that their test events are streamed back to the
 * build scan. configure must run first; until then enabled is false and every hook does nothing.
 * beforeMojo checks the Java, plugin and framework versions. If they pass, it starts a socket
 * server and rewrites the mojo's listener property, additional classpath and system properties so
 * the tests load the listener jar and know the server port. afterMojo removes and closes that
 * server. Each reason capture was turned off goes into a shared set that reportCaptureSettings
 * sends as one settings event, and shutdown stops the listener thread pool.
 */
package com.torronix.maven.scan.extension.testevents;

import com.torronix.maven.extension.internal.dep.com.google.common.base.Strings;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.IOUtils;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.test.event.TestListenerEvent;
import com.torronix.maven.scan.extension.testevents.CompatibilityIssue.CompatibilityReason;
import com.torronix.scan.eventmodel.MvnTestCaptureSetting_1_0;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.worker.Worker;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.reflect.MethodInvoker;
import com.torronix.scan.plugin.internal.reflect.Reflection;
import com.torronix.scan.plugin.internal.timestamp.Timestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.version.BuildAgentVersion;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.common.mojo.MojoListener;
import com.torronix.maven.common.version.JavaVersion;
import com.torronix.maven.common.version.JavaVersionDetector;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdHolder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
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
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.toolchain.Toolchain;

/**
 * Captures test events for Surefire and Failsafe.
 */
@Singleton
public final class TestCapturer implements MojoListener {

    /**
     * Matched against the mojo's exact runtime class name, so only these two classes, not their
     * subclasses, count as test mojos.
     */
    private static final List<String> TEST_MOJO_CLASS_NAMES = ImmutableList.of(
        "org.apache.maven.plugin.surefire.SurefirePlugin",
        "org.apache.maven.plugin.failsafe.IntegrationTestMojo"
    );

    /**
     * Every DefaultTestEventServer started here takes its threads from this one pool; shutdown
     * stops it, waiting up to five seconds.
     */
    private final ExecutorService listenerExecutor = Executors.newCachedThreadPool(new TestThreadFactory());
    /**
     * Holds one server per execution context from beforeMojo until afterMojo removes it; a NO_OP
     * server is stored when capture is turned off or attaching fails with an IOException.
     */
    private final Map<ExecutionContext, TestEventServer> listenersByContext = new ConcurrentHashMap<>();

    private Worker worker;
    private Timestamps eventClock;
    private EventSink eventSink;
    /**
     * Builds a fresh TestEventConsumer for each execution context, closing over the collaborators
     * passed to configure.
     */
    private Function<ExecutionContext, Consumer<TestListenerEvent>> listenerFactory;
    private LazyValue<BuildScanLogger> logger;
    /**
     * False until configure runs; shouldCapture, reportCaptureSettings and shutdown all check it,
     * so an unconfigured instance does nothing.
     */
    private boolean enabled;
    /**
     * A concurrent set, so a reason hit by many mojos is stored once; reportCaptureSettings turns
     * it into the reported messages.
     */
    private Set<CompatibilityReason> disabledReasons = ConcurrentHashMap.newKeySet();

    private final JavaVersionDetector jvmVersionDetector;

    @Inject
    TestCapturer(
        JavaVersionDetector jvmVersionDetector
    ) {
        this.jvmVersionDetector = jvmVersionDetector;
    }

    /**
     * Must be called before any mojo runs; it sets every field the hooks read and only then turns
     * capture on.
     */
    public void configure(
        Worker worker,
        Timestamps eventClock,
        EventSink eventSink,
        AttachmentRegistry ctx,
        MojoExecutionIdHolder mojoExecutionIdStore,
        LazyValue<BuildScanLogger> logger
    ) {
        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.listenerFactory = goalExecution -> new TestEventConsumer(
            logger,
            worker,
            eventClock,
            eventSink,
            ctx,
            mojoExecutionIdStore,
            goalExecution
        );
        this.logger = logger;
        this.enabled = true;
    }

    @Override
    public void beforeMojo(Mojo mojo, ExecutionContext execution) {
        // Only matching test mojos with test sources reach attachListeners; any exception other
        // than IOException propagates to the caller.
        if (shouldCapture(mojo)) {
            try {
                // attachListeners returns NO_OP for every disabled case, so a stored entry does
                // not mean a server is running.
                listenersByContext.put(execution, attachListeners(mojo, execution));
            } catch (IOException e) {
                // The build goes on; this mojo simply runs without test capture, and afterMojo
                // closes a NO_OP server.
                listenersByContext.put(execution, TestEventServer.NO_OP);
                logger.get().warnWithCause("Failure while attaching test listeners for the Gradle Enterprise Maven Extension. " +
                        "The build scan will not capture test events for " + execution, e);
            }
        }
    }

    @Override
    public void afterMojo(Mojo mojo, ExecutionContext execution) {
        if (shouldCapture(mojo)) {
            try {
                // Removing and closing together means a context never keeps a server past the end
                // of its mojo. No entry is stored when attaching failed with a runtime exception.
                TestEventServer server = listenersByContext.remove(execution);
                if (server != null) {
                    server.close();
                }
            } catch (IOException e) {
                // Close failures are only logged at debug level and are not passed on to the
                // build.
                logger.get().debug("Failure while closing test listeners for the Gradle Enterprise Maven Extension.");
            }
        }
    }

    /**
     * The timestamp is taken on the calling thread before the record is handed to the worker, so
     * the event carries the time of this call rather than the time the worker runs it.
     */
    public void reportCaptureSettings() {
        if (enabled) {
            // Computed now, so the list holds only reasons recorded up to this call.
            List<String> captureDisabledReasons = disabledReasonNames();
            EventTimestamp timestamp = eventClock.next();
            worker.submit(() -> {
                eventSink.record(timestamp, new MvnTestCaptureSetting_1_0(captureDisabledReasons));
            });
        }
    }

    /**
     * Returns null rather than an empty list when nothing was disabled, so a null list reaches the
     * settings event. Reasons are sorted in the enum's natural order, so the message order does
     * not depend on which mojo recorded a reason first.
     */
    private List<String> disabledReasonNames() {
        if (disabledReasons.isEmpty()) {
            return null;
        }
        return disabledReasons.stream()
                .sorted()
                .map(key -> CompatibilityIssue.forReason(key).message)
                .collect(Collectors.toList());
    }

    public void shutdown() {
        if (enabled) {
            try {
                // shutdown refuses new tasks; awaitTermination waits at most five seconds and its
                // result is ignored, so threads still running afterwards are left as they are.
                listenerExecutor.shutdown();
                listenerExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch swallowed, so callers can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The cheap checks come first, so the reflective test-source probe runs only for the two test
     * mojo classes.
     */
    private boolean shouldCapture(Mojo mojo) {
        return enabled
                && TEST_MOJO_CLASS_NAMES.contains(mojo.getClass().getName())
                && hasTestSources(mojo);
    }

    /**
     * True when the test classes directory exists or the mojo has a non-empty dependenciesToScan
     * array. No getTestClassesDirectory invoker counts as having sources, while no
     * getDependenciesToScan invoker or a null array counts as none. For example, a missing test
     * classes directory with one dependency to scan still gives true.
     */
    private static boolean hasTestSources(Mojo mojo) {
        MethodInvoker<File> getTestClassesDirectoryMethodInvoker =
                Reflection.optionalMethodInvoker(mojo.getClass(), "getTestClassesDirectory", File.class);
        MethodInvoker<String[]> getDependenciesToScanMethodInvoker =
                Reflection.optionalMethodInvoker(mojo.getClass(), "getDependenciesToScan", String[].class);
        boolean hasDependenciesToScan = Optional.ofNullable(getDependenciesToScanMethodInvoker)
                .map(invoker -> invoker.invoke(mojo))
                .map(array -> array != null && array.length != 0)
                .orElse(false);
        return Optional.ofNullable(getTestClassesDirectoryMethodInvoker)
                .map(invoker -> invoker.invoke(mojo).exists())
                .orElse(true)
                || hasDependenciesToScan;
    }

    /**
     * Each disabled case records its reason and returns NO_OP instead of failing, checked in this
     * order: Java too old, plugin older than 2.15, unsupported test framework, TestNG older than
     * 6.9.13.3. A real server is started only when all of them pass.
     */
    private TestEventServer attachListeners(Mojo mojo, ExecutionContext goalExecution) throws IOException {
        // The artifactId and project name are used only in the warning logged for a disabled
        // reason.
        String mojoName = goalExecution.getMojoExecution().getMojoDescriptor().getPluginDescriptor().getArtifactId();
        String projectName = goalExecution.getProject().getName();
        BuildAgentVersion pluginVersion = BuildAgentVersion.parse(goalExecution.getMojoExecution().getVersion());

        Optional<CompatibilityReason> testCaptureDisabledOldJava = findDisabledJavaVersion(mojo);

        if (testCaptureDisabledOldJava.isPresent()) {
            recordDisabledReason(testCaptureDisabledOldJava.get(), mojoName, projectName);
            return TestEventServer.NO_OP;
        }

        // For example, plugin version 2.14 fails here and is reported as OLD_SUREFIRE or
        // OLD_FAILSAFE depending on the mojo class, while 2.19 passes and also has its command
        // line options copied.
        if (pluginVersion.isAtLeast(BuildAgentVersion.parse("2.15"))) {
            copyCommandLineOptions(mojo, pluginVersion);
            TestFramework testFramework = detectTestFramework(mojo);
            if (testFramework != TestFramework.UNSUPPORTED) {
                if (testFramework == TestFramework.TEST_NG && !BuildAgentVersion.parse(testNgVersion(mojo)).isAtLeast(BuildAgentVersion.parse("6.9.13.3"))) {
                    recordDisabledReason(CompatibilityReason.OLD_TESTNG, mojoName, projectName);
                    return TestEventServer.NO_OP;
                }
                return attachServerListener(mojo, goalExecution, testFramework);
            } else {
                recordDisabledReason(CompatibilityReason.UNSUPPORTED_FRAMEWORK, mojoName, projectName);
                return TestEventServer.NO_OP;
            }
        } else {
            // Any class other than the Surefire name here is the Failsafe mojo, because
            // shouldCapture admits only those two names.
            CompatibilityReason testCaptureDisabledReason = mojo.getClass().getName().equals("org.apache.maven.plugin.surefire.SurefirePlugin")
                    ? CompatibilityReason.OLD_SUREFIRE : CompatibilityReason.OLD_FAILSAFE;
            recordDisabledReason(testCaptureDisabledReason, mojoName, projectName);
            return TestEventServer.NO_OP;
        }
    }

    /**
     * Checks the mojo's configured jvm first and then its toolchain, and returns the reason for
     * the first one found old or undetectable. A jvm that passes does not skip the toolchain
     * check.
     */
    private Optional<CompatibilityReason> findDisabledJavaVersion(Mojo mojo) {
        // JVM configured on the mojo
        String jvmExecutable = Reflection.methodInvoker(mojo.getClass(), "getJvm", String.class).invoke(mojo);
        if (!Strings.isNullOrEmpty(jvmExecutable)) {
            if (isOldJava(detectJavaVersion(jvmExecutable))) {
                return Optional.of(CompatibilityReason.OLD_JAVA_IN_JVM);
            }
        }

        // JVM provided by a toolchain
        Toolchain toolchain = Reflection.fieldAccessor(mojo.getClass(), "toolchain", Toolchain.class).read(mojo);
        if (toolchain != null) {
            // findTool("java") gives the toolchain's java executable; a null or empty result skips
            // the check.
            String toolchainExecutable = toolchain.findTool("java");
            if (!Strings.isNullOrEmpty(toolchainExecutable) && isOldJava(detectJavaVersion(toolchainExecutable))) {
                return Optional.of(CompatibilityReason.OLD_JAVA_IN_TOOLCHAIN);
            }
        }
        return Optional.empty();
    }

    /**
     * A null version, meaning detection failed, counts as old, as does anything below 1.8.
     */
    private static boolean isOldJava(JavaVersion javaVersion) {
        return (javaVersion == null) || !javaVersion.isAtLeast(JavaVersion.VERSION_1_8);
    }

    /**
     * Only these two exception types are logged at info and turned into null, which isOldJava
     * treats as old; other exceptions propagate.
     */
    private JavaVersion detectJavaVersion(String javaExecutable) {
        try {
            return jvmVersionDetector.getJavaVersion(javaExecutable);
        } catch (UncheckedIOException | IllegalStateException e) {
            logger.get().infoWithCause("Java version could not be detected from Java executable '" + javaExecutable + "'.", e);
            return null;
        }
    }

    /**
     * Only for plugin 2.19 and later, the result of the mojo's commandLineOptions() is written
     * into its cli field; attachListeners does this before detectTestFramework creates providers.
     */
    private static void copyCommandLineOptions(Mojo mojo, BuildAgentVersion pluginVersion) {
        if (pluginVersion.isAtLeast(BuildAgentVersion.parse("2.19"))) {
            Reflection.fieldWriter(mojo.getClass(), "cli", List.class)
                    .write(mojo, Reflection.<List>methodInvoker(mojo.getClass(), "commandLineOptions", List.class).invoke(mojo));
        }
    }

    /**
     * Stores the reason for the settings report and logs a warning on every call, naming the
     * plugin artifact and the project.
     */
    private void recordDisabledReason(CompatibilityReason testCaptureDisabledReason, String mojoName, String projectName) {
        disabledReasons.add(testCaptureDisabledReason);
        logger.get().warn("No test data will be captured by the Gradle Enterprise Maven Extension for '" + mojoName + " @ " + projectName + "'. " + CompatibilityIssue.forReason(testCaptureDisabledReason).message);
    }

    /**
     * Only the first provider returned is inspected. Its provider name is matched against each
     * framework's provider class names in declaration order, and no match yields UNSUPPORTED.
     */
    private static TestFramework detectTestFramework(Mojo mojo) {
        Object provider = createProviders(mojo).get(0);
        String providerClassName = Reflection.methodInvoker(provider.getClass(), "getProviderName", String.class).invoke(provider);

        return Arrays.stream(TestFramework.values())
                .filter(framework -> framework.providerClassNames.contains(providerClassName))
                .findFirst()
                .orElse(TestFramework.UNSUPPORTED);
    }

    /**
     * Reads the version reflectively from whatever object getTestNgArtifact returns.
     */
    private static String testNgVersion(Mojo mojo) {
        Object testNgArtifact = Reflection.methodInvoker(mojo.getClass(), "getTestNgArtifact", Object.class).invoke(mojo);
        return Reflection.methodInvoker(testNgArtifact.getClass(), "getVersion", String.class).invoke(testNgArtifact);
    }

    /**
     * Prefers the no-argument createProviders; otherwise it passes the classpath from
     * generateTestClasspath to the one-argument overload, looked up by the classpath object's
     * runtime class.
     */
    @SuppressWarnings("unchecked")
    private static List<?> createProviders(Mojo mojo) {
        // Use createProviders() when the mojo offers it without arguments
        MethodInvoker<List> providersMethodInvoker = Reflection.optionalMethodInvoker(mojo.getClass(), "createProviders", List.class);
        if (providersMethodInvoker != null) {
            return providersMethodInvoker.invoke(mojo);
        }

        // Otherwise generate the test classpath and pass it to createProviders
        Object testClasspath = Reflection.methodInvoker(mojo.getClass(), "generateTestClasspath", Object.class).invoke(mojo);
        return Reflection.<List>methodInvoker(mojo.getClass(), "createProviders", List.class, testClasspath.getClass()).invoke(mojo, testClasspath);
    }

    /**
     * The server is started first because its bound port is needed for the system property. If
     * rewriting the mojo then fails, the server is closed so it is not left running, any close
     * failure is added as suppressed, and the original exception is rethrown to beforeMojo.
     */
    private TestEventServer attachServerListener(Mojo mojo, ExecutionContext goalExecution, TestFramework testFramework) throws IOException {
        TestEventServer serverSocketTestListener = new DefaultTestEventServer(logger, listenerExecutor);
        InetSocketAddress socketAddress = serverSocketTestListener.start(listenerFactory.apply(goalExecution));
        try {
            addListenerProperty(mojo, testFramework);
            addClasspathElement(mojo, goalExecution);
            addSystemProperties(mojo, listenerSystemProperties(socketAddress));
        } catch (IOException | RuntimeException e) {
            try {
                serverSocketTestListener.close();
            } catch (IOException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
        return serverSocketTestListener;
    }

    /**
     * Produces the single port entry passed to the tests as a system property; for example, a
     * server bound to port 51234 yields the value "51234".
     */
    private static Map<String, String> listenerSystemProperties(InetSocketAddress socketAddress) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("gradle.enterprise.listener.port", String.valueOf(socketAddress.getPort()));
        return builder.build();
    }

    /**
     * Frameworks without a listener class leave the properties untouched. The listener class goes
     * first in the comma-separated listener property and existing entries are kept: an existing
     * "a.B" becomes "<listener class>,a.B", and a blank or absent value becomes just the listener
     * class. If the mojo has no properties object, a new one is set on it first so the change
     * sticks.
     */
    private static void addListenerProperty(Mojo mojo, TestFramework testFramework) {
        if (testFramework.hasListener()) {
            MethodInvoker<Properties> mojoGetProperties = Reflection.methodInvoker(mojo.getClass(), "getProperties", Properties.class);
            Properties properties = mojoGetProperties.invoke(mojo);
            if (properties == null) {
                properties = new Properties();
                Reflection.methodInvoker(mojo.getClass(), "setProperties", void.class, Properties.class).invoke(mojo, properties);
            }
            String value = properties.getProperty("listener");
            String listenerClassName = testFramework.listenerClassName;
            if (StringUtils.isBlank(value)) {
                value = listenerClassName;
            } else {
                value = String.join(",", listenerClassName, value);
            }
            properties.setProperty("listener", value);
        }
    }

    /**
     * The listener jar is copied into the project build directory and its path is appended as the
     * last additional classpath element. For example, two existing elements become three, with the
     * jar path at index 2, passed to the setter as a new array.
     */
    private void addClasspathElement(Mojo mojo, ExecutionContext goalExecution) throws IOException {
        MethodInvoker<String[]> getAdditionalClasspathElementsMethod =
                Reflection.methodInvoker(mojo.getClass(), "getAdditionalClasspathElements", String[].class);
        String[] elements = getAdditionalClasspathElementsMethod.invoke(mojo);
        String[] newElements = new String[elements.length + 1];
        System.arraycopy(elements, 0, newElements, 0, elements.length);
        newElements[newElements.length - 1] = copyListenerJar(goalExecution.getProject().getBuild().getDirectory());
        MethodInvoker<Void> setAdditionalClasspathElements = Reflection.methodInvoker(
                mojo.getClass(), "setAdditionalClasspathElements", void.class, String[].class);
        // wrap the array so it is passed as a single argument instead of being spread as varargs
        setAdditionalClasspathElements.invoke(mojo, new Object[]{newElements});
    }

    /**
     * Copies the mojo's existing system property variables into a new insertion-ordered map,
     * treating a null map as empty. It then adds the given values, which replace entries with the
     * same key, and sets the new map on the mojo, so this code never modifies the original map.
     */
    private static void addSystemProperties(Mojo mojo, Map<String, String> values) {
        Map<String, String> originalSystemPropertyVariables = (Map<String, String>) Reflection.methodInvoker(mojo.getClass(), "getSystemPropertyVariables", Map.class)
            .invoke(mojo);
        Map<String, String> systemPropertyVariables = new LinkedHashMap<>();
        if (originalSystemPropertyVariables != null) {
            systemPropertyVariables.putAll(originalSystemPropertyVariables);
        }
        systemPropertyVariables.putAll(values);
        Reflection.methodInvoker(mojo.getClass(), "setSystemPropertyVariables", void.class, Map.class).invoke(mojo, systemPropertyVariables);
    }

    /**
     * Copies the bundled listener jar from this class's resources to a fixed path under the given
     * output directory, creating parent directories first, and returns that path. An existing file
     * there is overwritten on each call.
     */
    @SuppressFBWarnings(value = "SECPTI", justification = "test jar file location is hard-coded and intentional")
    private String copyListenerJar(String outputDirectory) throws IOException {
        File destination = new File(outputDirectory, "gradle-enterprise/test-listeners.jar");
        Files.createDirectories(destination.getParentFile().toPath());

        URL jarFile = getClass().getResource("/gradle-enterprise-test-listeners.jar");
        try (InputStream in = jarFile.openStream(); OutputStream out = new FileOutputStream(destination)) {
            IOUtils.copy(in, out);
        }

        return destination.getPath();
    }

    /**
     * Names threads with a counter starting at 0 and puts them all in one thread group, so server
     * threads can be told apart.
     */
    private static final class TestThreadFactory implements ThreadFactory {

        private final ThreadGroup group = new ThreadGroup("gradle-enterprise-test-server");
        private final AtomicLong threadCounter = new AtomicLong();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(group, r, "gradle-enterprise-test-server-" + threadCounter.getAndIncrement());
        }
    }
}
