/*
 * Hooks into Surefire and Failsafe mojo executions so their test events can be captured. Before a
 * matching mojo runs, it checks the plugin version and test framework, starts a socket listener
 * that feeds a per-execution TestEventDispatcher, and rewrites the mojo's configuration by
 * reflection so the test run gets an extra listener jar and the listener port. After the mojo
 * runs, the listener stored for that execution is removed and closed. Reasons for skipping capture
 * gather in a shared set and are sent as one capture-settings event; initialize must run first,
 * and shutdownExecutor ends the listener threads.
 */
package com.torronix.maven.scan.extension.testlistener;

import com.torronix.maven.common.execution.GoalExecution;
import com.torronix.maven.common.execution.MojoExecutionListener;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.IOUtils;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;
import com.torronix.maven.scan.extension.internal.capture.context.ExtensionContext;
import com.torronix.maven.scan.extension.test.event.TestListenerEvent;
import com.torronix.scan.common.version.Version;
import com.torronix.scan.eventmodel.MvnTestCaptureSetting_1_0;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.EventClock;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.reflection.MethodInvoker;
import com.torronix.scan.plugin.internal.reflection.Reflection;
import com.torronix.scan.plugin.internal.worker.Worker;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionIdStore;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

import javax.inject.Singleton;

import org.apache.maven.plugin.Mojo;

@Singleton
public final class ExtensionTestListeners implements MojoExecutionListener {

    /**
     * Matched against the mojo's exact runtime class name, so a subclass of either plugin class
     * fails the check in shouldCapture.
     */
    private static final List<String> testMojoClassNames = ImmutableList.of(
        "org.apache.maven.plugin.surefire.SurefirePlugin",
        "org.apache.maven.plugin.failsafe.IntegrationTestMojo");

    /**
     * Shared by every ServerSocketTestListener this class creates; a cached pool grows on demand
     * and reuses idle threads named by TestServerThreadFactory.
     */
    private final ExecutorService listenerExecutor = Executors.newCachedThreadPool(new TestServerThreadFactory());
    /**
     * Concurrent map so overlapping executions can add and remove their own entries; an entry
     * exists only between a successful attach and afterExecution.
     */
    private final Map<GoalExecution, TestListener> listenersByExecution = new ConcurrentHashMap<>();
    private Worker worker;
    private EventClock eventClock;
    private EventSink eventSink;
    private Function<GoalExecution, Consumer<TestListenerEvent>> listenerFactory;
    private LazyValue<BuildScanLogger> logger;
    /**
     * False until initialize runs; while false, shouldCapture returns false and
     * reportCaptureSettings and shutdownExecutor do nothing.
     */
    private boolean enabled;
    /**
     * A set, so a reason recorded by several executions is reported once.
     */
    private Set<CaptureDisabled.Reason> captureDisabledReasons = ConcurrentHashMap.newKeySet();

    /**
     * The factory keeps these collaborators so that each goal execution later gets its own
     * TestEventDispatcher.
     */
    public void initialize(
        Worker worker,
        EventClock eventClock,
        EventSink eventSink,
        ExtensionContext context,
        MojoExecutionIdStore mojoExecutionIdStore,
        LazyValue<BuildScanLogger> logger) {

        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.listenerFactory = goalExecution -> new TestEventDispatcher(
            worker,
            eventClock,
            eventSink,
            context,
            mojoExecutionIdStore,
            goalExecution);

        this.logger = logger;
        this.enabled = true;
    }

    @Override
    public void beforeExecution(Mojo mojo, GoalExecution execution) {
        if (shouldCapture(mojo)) {
            try {
                // The stored value may be TestListener.NONE when capture was refused for a
                // recorded reason; on IOException nothing is stored and the build continues.
                listenersByExecution.put(execution, attachListeners(mojo, execution));
            } catch (IOException e) {
                logger.get().error("Failure while attaching test listeners for the Gradle Enterprise Maven Extension." +
                    " The build scan will not capture test events for " + execution, e);
            }
        }
    }

    @Override
    public void afterExecution(Mojo mojo, GoalExecution execution) {
        if (shouldCapture(mojo)) {
            try {
                // No entry is stored when attaching failed in beforeExecution;
                // shouldCapture is evaluated again here and must give the same answer as before.
                TestListener listener = listenersByExecution.remove(execution);
                if (listener != null) {
                    listener.close();
                }
            } catch (IOException e) {
                logger.get().warn("Failure while closing test listeners for the Gradle Enterprise Maven Extension.");
            }
        }
    }

    /**
     * The messages and timestamp are taken on the calling thread; only the send is handed to the
     * worker.
     */
    public void reportCaptureSettings() {
        if (enabled) {
            List<String> captureDisabledReasons = captureDisabledMessages();
            Timestamp timestamp = eventClock.now();
            worker.execute(() -> eventSink.send(timestamp, new MvnTestCaptureSetting_1_0(captureDisabledReasons)));
        }
    }

    /**
     * Null rather than an empty list when nothing disabled capture; otherwise one message per
     * distinct reason, sorted by the reasons' natural ordering so the order doesn't depend on
     * which execution recorded first.
     */
    private List<String> captureDisabledMessages() {
        if (captureDisabledReasons.isEmpty()) {
            return null;
        }

        return captureDisabledReasons.stream()
            .sorted()
            .map(reason -> CaptureDisabled.of(reason).message)
            .collect(Collectors.toList());
    }

    /**
     * Stops accepting tasks and waits at most five seconds for running ones; an interrupt during
     * the wait restores the thread's interrupt flag instead of propagating.
     */
    public void shutdownExecutor() {
        if (enabled) {
            try {
                listenerExecutor.shutdown();
                listenerExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean shouldCapture(Mojo mojo) {
        return enabled
            && testMojoClassNames.contains(mojo.getClass().getName())
            && hasTestSources(mojo);
    }

    /**
     * Both getters are looked up optionally, and a null invoker means the plugin lacks that
     * method. The result is true if the test classes directory exists, if there is no such getter,
     * or if dependenciesToScan is non-empty; e.g. a missing directory with dependenciesToScan
     * {"g:a"} gives true, and with a null or empty array gives false.
     */
    private boolean hasTestSources(Mojo mojo) {
        MethodInvoker<File> getTestClassesDirectoryMethodInvoker =
            Reflection.optionalMethod(mojo.getClass(), "getTestClassesDirectory", File.class);

        MethodInvoker<String[]> getDependenciesToScanMethodInvoker =
            Reflection.optionalMethod(mojo.getClass(), "getDependenciesToScan", String[].class);

        boolean hasDependenciesToScan =
            Optional.ofNullable(getDependenciesToScanMethodInvoker)
                .map(invoker -> invoker.invoke(mojo))
                .map(array -> array != null && array.length != 0)
                .orElse(false);

        return Optional.ofNullable(getTestClassesDirectoryMethodInvoker)
               .map(invoker -> invoker.invoke(mojo).exists())
               .orElse(true) || hasDependenciesToScan;
    }

    private TestListener attachListeners(Mojo mojo, GoalExecution goalExecution) throws IOException {
        String mojoName = goalExecution.mojoExecution().getMojoDescriptor().getPluginDescriptor().getArtifactId();
        String projectName = goalExecution.project().getName();
        Version pluginVersion = Version.parse(goalExecution.mojoExecution().getVersion());
        if (pluginVersion.isAtLeast(Version.parse("2.15"))) {
            TestFramework testFramework = detectTestFramework(mojo);
            if (testFramework == TestFramework.UNSUPPORTED) {
                recordCaptureDisabled(CaptureDisabled.Reason.UNSUPPORTED_FRAMEWORK, mojoName, projectName);
                return TestListener.NONE;
            } else if (testFramework == TestFramework.TEST_NG
                && !Version.parse(getTestNgVersion(mojo)).isAtLeast(Version.parse("6.9.13.3"))) {
                recordCaptureDisabled(CaptureDisabled.Reason.OLD_TESTNG, mojoName, projectName);
                return TestListener.NONE;
            } else {
                return startTestListener(mojo, goalExecution, testFramework);
            }
        } else {
            // Only Surefire maps to OLD_SUREFIRE; the other class admitted by testMojoClassNames
            // maps to OLD_FAILSAFE.
            CaptureDisabled.Reason testCaptureDisabledReason = mojo.getClass().getName().equals("org.apache.maven.plugin.surefire.SurefirePlugin") ?
                CaptureDisabled.Reason.OLD_SUREFIRE : CaptureDisabled.Reason.OLD_FAILSAFE;

            recordCaptureDisabled(testCaptureDisabledReason, mojoName, projectName);
            return TestListener.NONE;
        }
    }

    /**
     * Adds the reason for the later capture-settings event and logs right away, naming the plugin
     * artifact and project.
     */
    private void recordCaptureDisabled(CaptureDisabled.Reason reason, String mojoName, String projectName) {
        captureDisabledReasons.add(reason);
        logger.get().info("No test data will be captured by the Gradle Enterprise Maven Extension for '"
            + mojoName + " @ " + projectName + "'. " + CaptureDisabled.of(reason).message);
    }

    /**
     * Only the first provider is inspected; its getProviderName value is matched against each
     * framework's providerNames in declaration order, and no match gives UNSUPPORTED.
     */
    private TestFramework detectTestFramework(Mojo mojo) {
        Object provider = getProviders(mojo).get(0);

        String providerClassName =
            (String) Reflection.method(provider.getClass(), "getProviderName", String.class)
                .invoke(provider);

        return Arrays.stream(TestFramework.values())
            .filter(it -> it.providerNames.contains(providerClassName))
            .findFirst()
            .orElse(TestFramework.UNSUPPORTED);
    }

    private String getTestNgVersion(Mojo mojo) {
        Object testNgArtifact =
            Reflection.method(mojo.getClass(), "getTestNgArtifact", Object.class)
                .invoke(mojo);

        return (String) Reflection.method(testNgArtifact.getClass(), "getVersion", String.class)
            .invoke(testNgArtifact);
    }

    /**
     * Prefers the no-argument createProviders; without it, the test classpath is generated first
     * and passed to the one-argument createProviders, looked up by the classpath object's runtime
     * class.
     */
    @SuppressWarnings("unchecked")
    private List<?> getProviders(Mojo mojo) {
        MethodInvoker<List> providersMethodInvoker =
            Reflection.optionalMethod(mojo.getClass(), "createProviders", List.class);

        if (providersMethodInvoker != null) {
            return providersMethodInvoker.invoke(mojo);
        }

        // older plugin versions take the generated test classpath as an argument
        Object testClasspath =
            Reflection.method(mojo.getClass(), "generateTestClasspath", Object.class)
                .invoke(mojo);

        return Reflection.method(mojo.getClass(), "createProviders", List.class, testClasspath.getClass())
            .invoke(mojo, testClasspath);
    }

    /**
     * The server starts first because its port must be known before the system properties are
     * written. If configuring the mojo fails, the server is closed and the original exception is
     * rethrown with any close failure suppressed, so beforeExecution stores nothing for it.
     */
    private TestListener startTestListener(Mojo mojo, GoalExecution goalExecution, TestFramework testFramework) throws IOException {
        TestListener serverSocketTestListener = new ServerSocketTestListener(logger, listenerExecutor);

        InetSocketAddress socketAddress = serverSocketTestListener.start(
            listenerFactory.apply(goalExecution)
        );

        try {
            addListenerProperty(mojo, testFramework);
            addClasspathElement(mojo, goalExecution);
            setSystemProperties(mojo, createListenerProperties(socketAddress));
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
     * Example: a server bound to port 50123 yields one entry whose value is "50123".
     */
    private Map<String, String> createListenerProperties(InetSocketAddress socketAddress) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("gradle.enterprise.listener.port", String.valueOf(socketAddress.getPort()));
        return builder.build();
    }

    /**
     * Missing properties are created and set on the mojo first, so the later setProperty changes
     * the mojo's own object. The listener class goes in front of any existing value: blank becomes
     * just the class name, while "a.B" becomes the class name, a comma, then "a.B".
     */
    private void addListenerProperty(Mojo mojo, TestFramework testFramework) {
        if (testFramework.requiresListenerProperty()) {
            MethodInvoker<Properties> mojoGetProperties = Reflection.method(mojo.getClass(), "getProperties", Properties.class);
            Properties properties = mojoGetProperties.invoke(mojo);
            if (properties == null) {
                properties = new Properties();
                Reflection.method(mojo.getClass(), "setProperties", void.class, Properties.class).invoke(mojo, properties);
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
     * Copies the existing elements into an array one longer and appends the jar path last; e.g.
     * two elements become three, the jar at index 2. Wrapping in Object[] passes the array as one
     * argument rather than as varargs.
     */
    private void addClasspathElement(Mojo mojo, GoalExecution goalExecution) throws IOException {
        MethodInvoker<String[]> getAdditionalClasspathElementsMethod =
            Reflection.method(mojo.getClass(), "getAdditionalClasspathElements", String[].class);

        String[] elements = getAdditionalClasspathElementsMethod.invoke(mojo);
        String[] newElements = new String[elements.length + 1];
        System.arraycopy(elements, 0, newElements, 0, elements.length);
        newElements[newElements.length - 1] = extractListenerJar(goalExecution.project().getBuild().getDirectory());

        MethodInvoker<Void> setAdditionalClasspathElements = Reflection.method(mojo.getClass(), "setAdditionalClasspathElements", void.class, String[].class);
        setAdditionalClasspathElements.invoke(mojo, new Object[] { newElements });
    }

    /**
     * Builds a new LinkedHashMap from the mojo's current map, or an empty one when that is null,
     * then lays the listener values on top so a same-named key is overwritten; the new map
     * replaces the mojo's.
     */
    @SuppressWarnings("unchecked")
    private void setSystemProperties(Mojo mojo, Map<String, String> values) {
        Map<String, String> originalSystemPropertyVariables =
            Reflection.method(mojo.getClass(), "getSystemPropertyVariables", Map.class).invoke(mojo);
        Map<String, String> systemPropertyVariables = new LinkedHashMap<>();
        if (originalSystemPropertyVariables != null) {
            systemPropertyVariables.putAll(originalSystemPropertyVariables);
        }
        systemPropertyVariables.putAll(values);

        Reflection.method(mojo.getClass(), "setSystemPropertyVariables", void.class, Map.class)
            .invoke(mojo, systemPropertyVariables);
    }

    /**
     * Copies the bundled jar resource to a fixed path under the project build directory, creating
     * parent directories and overwriting any earlier copy, and returns that path.
     */
    @SuppressFBWarnings(value = "SECPTI", justification = "test jar file location is hard-coded and intentional")
    private String extractListenerJar(String outputDirectory) throws IOException {
        File destination = new File(outputDirectory, "gradle-enterprise/test-listeners.jar");

        Files.createDirectories(destination.getParentFile().toPath());

        URL jarFile = this.getClass().getResource("/gradle-enterprise-test-listeners.jar");
        try (InputStream in = jarFile.openStream()) {
            try (OutputStream out = new FileOutputStream(destination)) {
                IOUtils.copy(in, out);
            }
        }
        return destination.getPath();
    }

    /**
     * All listener threads go into one named group and are numbered from 0, e.g.
     * build-scan-test-server-0, then -1.
     */
    private static final class TestServerThreadFactory implements ThreadFactory {

        private final ThreadGroup threadGroup = new ThreadGroup("build-scan-test-server");
        private final AtomicLong threadCounter = new AtomicLong();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(threadGroup, r, "build-scan-test-server-" + threadCounter.getAndIncrement());
        }
    }
}
