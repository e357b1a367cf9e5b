/*
 * Hands Surefire and Failsafe test goals to a test acceleration client for test distribution,
 * predictive test selection, or both. registerListener stores a caller's listener per mojo
 * execution, and a later execute call for the same execution removes it and uses it, so
 * registration must come before execute for that listener to receive events. execute checks the
 * plugin, detects the test framework, and asks shouldDistribute whether to take over, warn and
 * fall back, or fail. runDistributedTests then builds the request, a composite listener chain and
 * an output sink, and runs the client. A TestDistributionListener receives the outcome, including
 * any captured failure.
 */
package com.torronix.maven.testdistribution.extension;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.torronix.enterprise.testacceleration.client.TestAccelerationClient;
import com.torronix.enterprise.testacceleration.client.execution.CodeCoverageConfig;
import com.torronix.enterprise.testacceleration.client.execution.TestExecutionRequest;
import com.torronix.enterprise.testacceleration.client.listener.CompositeListener;
import com.torronix.enterprise.testacceleration.client.listener.FinishableListener;
import com.torronix.enterprise.testacceleration.client.listener.RemoteOutputFragmentsListener;
import com.torronix.enterprise.testacceleration.client.listener.TestAccelerationListener;
import com.torronix.enterprise.testacceleration.client.output.AppendingOutputFile;
import com.torronix.enterprise.testacceleration.client.output.OutputFileResolver;
import com.torronix.enterprise.testacceleration.client.output.TestOutputSink;
import com.torronix.enterprise.testacceleration.client.selection.TestSelectionDebugReporter;
import com.torronix.enterprise.testacceleration.client.selection.TestSelectionInputs;
import com.torronix.enterprise.testacceleration.client.trace.TraceFileWriter;
import com.torronix.enterprise.version.number.model.SurefireVersion;
import com.torronix.maven.cache.extension.execution.CacheExtension;
import com.torronix.maven.cache.extension.execution.ExecutionCacheContext;
import com.torronix.maven.cache.extension.properties.ExtensionProperties;
import com.torronix.maven.common.configuration.DevelocityConfiguration;
import com.torronix.maven.common.configuration.DevelocityConfiguration.BuildScanConfiguration;
import com.torronix.maven.common.configuration.model.InvocationTimePublishRequest;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.common.execution.ExecutionContext;
import com.torronix.maven.common.inject.ExtensionComponent;
import com.torronix.maven.common.listeners.ListenerRegistrar;
import com.torronix.maven.common.logging.BuildLogger;
import com.torronix.maven.common.testframework.DetectedTestFramework;
import com.torronix.maven.common.testframework.TestFrameworkDetector;
import com.torronix.maven.common.reporting.SurefireConfiguration;
import com.torronix.maven.testdistribution.extension.inputs.GoalInputsCollector;
import com.torronix.nullability.Nullable;
import com.torronix.reflection.ReflectiveAdapter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * execute returns true only after it has run the tests itself; the fallback messages below
 * describe false as regular test execution.
 */
@ExtensionComponent
@SuppressFBWarnings(value = "SECPTI", justification = "Reading client-provided paths is intentional. It's a build tool after all :)")
public class TestDistributionExtension implements CacheExtension, ListenerRegistrar {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestDistributionExtension.class);

    private final Provider<TestAccelerationClient> clientProvider;
    private final TestDistributionExecutionFactory requestFactory;
    private final BuildScanConfiguration buildScanConfiguration;
    private final ConfigurationProvider goalConfigurationProvider;
    private final GoalInputsCollector goalInputsCollector;
    private final RemoteOutputFragmentsListener remoteOutputFragmentsListener;
    /**
     * Entries are added by registerListener and removed only when execute takes over the same
     * execution. An execution that registered a listener but is then not distributed leaves its
     * entry in the map.
     */
    private final ConcurrentMap<MojoExecution, TestAccelerationListener> executionListeners = new ConcurrentHashMap<>();

    @Inject
    public TestDistributionExtension(Provider<TestAccelerationClient> client, TestDistributionExecutionFactory testAccelerationRequestFactory, DevelocityConfiguration develocityConfiguration, ConfigurationProvider configurationProvider, GoalInputsCollector goalInputsCollector, RemoteOutputFragmentsListener remoteOutputFragmentsListener) {
        this.clientProvider = client;
        this.requestFactory = testAccelerationRequestFactory;
        // Only the build scan section is kept; shouldPublish and fileFingerprintsEnabled read it
        // each time their suppliers run, not at construction.
        this.buildScanConfiguration = develocityConfiguration.getBuildScan();
        this.goalConfigurationProvider = configurationProvider;
        this.goalInputsCollector = goalInputsCollector;
        this.remoteOutputFragmentsListener = remoteOutputFragmentsListener;
    }

    @Override
    public boolean registerListener(Object mojo, ExecutionContext executionContext, TestAccelerationListener listener) {
        MojoExecution mojoExecution = executionContext.getMojoExecution();
        if (SurefireExecutionSupport.isSupportedExecution(mojoExecution)) {
            GoalConfiguration goalConfiguration = goalConfigurationProvider.getGoalConfiguration(executionContext);
            if (goalConfiguration.isEnabled()) {
                executionListeners.put(mojoExecution, listener);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean execute(ExecutionCacheContext cacheContext) throws MojoExecutionException, MojoFailureException {
        ExecutionContext executionContext = cacheContext.getExecutionContext();
        MojoExecution mojoExecution = executionContext.getMojoExecution();
        // This checks only plugin and goal, not the version, so an older plugin still reaches
        // shouldDistribute. There it warns or fails with the minimum-version message instead of
        // being skipped silently.
        if (SurefireExecutionSupport.isSupportedPlugin(mojoExecution)) {
            GoalConfiguration goalConfiguration = goalConfigurationProvider.getGoalConfiguration(executionContext);
            Optional<DetectedTestFramework> detectedTestFramework = detectTestFramework(cacheContext, mojoExecution);
            if (shouldDistribute(cacheContext.getMojo(), mojoExecution, goalConfiguration, detectedTestFramework)) {
                // remove rather than get, so a stored listener is used for one run only. The
                // result is null when nothing was registered for this execution.
                TestAccelerationListener mojoSpecificListener = executionListeners.remove(mojoExecution);
                runDistributedTests(cacheContext, goalConfiguration, mojoSpecificListener, SurefireVersion.fromString(executionContext.getMojoExecution().getVersion()), detectedTestFramework);
                return true;
            }
        }

        return false;
    }

    private static Optional<DetectedTestFramework> detectTestFramework(ExecutionCacheContext context, MojoExecution mojoExecution) {
        // Detection runs only at the minimum version. Below it, shouldDistribute's version check
        // fires before the empty result would be inspected.
        if (SurefireExecutionSupport.hasMinimumVersion(mojoExecution)) {
            return TestFrameworkDetector.detect(context.getMojo(), context.getExecutionContext().getMojoExecution());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns false when neither feature is enabled. Otherwise each unmet prerequisite either logs
     * a warning and returns false, or throws, depending on the shared fallback setting.
     */
    private static boolean shouldDistribute(Object mojo, MojoExecution mojoExecution, GoalConfiguration goalConfiguration, Optional<DetectedTestFramework> detectedTestFramework) throws MojoFailureException {
        TestDistributionGoalConfiguration testDistributionConfiguration = goalConfiguration.getTestDistribution();
        boolean testDistributionEnabled = testDistributionConfiguration.isEnabled();
        PredictiveTestSelectionGoalConfiguration testSelectionConfiguration = goalConfiguration.getTestSelection();
        boolean testSelectionEnabled = testSelectionConfiguration.isEnabled();

        if (testDistributionEnabled || testSelectionEnabled) {
            boolean distributionFallback = testDistributionConfiguration.isFallbackToRegularExecutionOnMissingPrerequisites();
            boolean selectionFallback = testSelectionConfiguration.isFallbackToRegularExecutionOnMissingPrerequisites();
            // Both features share one fallback decision, so when both are enabled their flags must
            // agree. For example, distribution fallback true with selection fallback false throws
            // IllegalArgumentException.
            boolean fallbackConfigurationInconsistent = testDistributionEnabled && testSelectionEnabled && distributionFallback != selectionFallback;

            if (fallbackConfigurationInconsistent) {
                throw new IllegalArgumentException("Inconsistent values for " + "distribution.fallbackToRegularExecutionOnMissingPrerequisites (" + distributionFallback + ") and " + "predictiveSelection.fallbackToRegularExecutionOnMissingPrerequisites(" + selectionFallback + ")");
            }

            // Only enabled features contribute. For example, distribution enabled with fallback
            // true and selection disabled with fallback false gives true.
            boolean isFellback = (testDistributionEnabled && distributionFallback) || (testSelectionEnabled && selectionFallback);

            if (!SurefireExecutionSupport.hasMinimumVersion(mojoExecution)) {
                String mojoShortId = mojoExecution.getArtifactId();
                // The message names the plugin by artifact id, not by a full coordinate.
                String message = prerequisiteMessage(goalConfiguration, mojoShortId, isFellback);
                if (isFellback) {
                    LOGGER.warn(message);
                    return false;
                } else {
                    throw new MojoFailureException(message);
                }
            }

            // Without test classes, the goal is only taken over for older Surefire versions
            SurefireConfiguration surefireConfiguration = ReflectiveAdapter.adapt(mojo, SurefireConfiguration.class);
            // The test class scan is repeated in runDistributedTests, which scans again rather
            // than reusing this list.
            List<String> testClasses = surefireConfiguration.scanForTestClasses().getClasses();
            if (testClasses.isEmpty()) {
                // With no classes, the result depends only on isLegacyVersion. When that is true
                // the goal is taken over, and runDistributedTests, finding no classes, skips the
                // client and only completes the listener.
                return SurefireExecutionSupport.isLegacyVersion(mojoExecution);
            }

            // Only a supported JUnit Platform provider is handled
            if (detectedTestFramework.map(DetectedTestFramework::getProvider).map(frameworks -> frameworks.isSupported() && TestFrameworkDetector.JUNIT_PLATFORM.equals(frameworks.getType())).orElse(false)) {
                return true;
            }
            String message = unsupportedFrameworkMessage(goalConfiguration, isFellback);
            // Without fallback this throws IllegalArgumentException, whereas the version check
            // throws MojoFailureException.
            if (!isFellback) {
                throw new IllegalArgumentException(message);
            } else {
                LOGGER.warn(message);
            }
        }

        return false;
    }

    /**
     * The subject comes from the enabled flags. For example, selection alone on
     * maven-failsafe-plugin with fallback gives "Predictive Test Selection requires at least
     * version 2.22.2 of the maven-failsafe-plugin, falling back to regular test execution."
     * Callers reach this only when at least one feature is enabled.
     */
    private static String prerequisiteMessage(GoalConfiguration goalConfiguration, String mojoShortId, boolean isFellback) {
        String message;
        if (goalConfiguration.isTestDistributionEnabled() && goalConfiguration.isTestSelectionEnabled()) {
            message = "Test Distribution and Predictive Test Selection require";
        } else if (goalConfiguration.isTestDistributionEnabled()) {
            message = "Test Distribution requires";
        } else {
            message = "Predictive Test Selection requires";
        }
        return message + " at least version " + SurefireExecutionSupport.MIN_SUREFIRE_VERSION + " of the " + mojoShortId + (isFellback ? ", falling back to regular test execution" : "") + ".";
    }

    private void runDistributedTests(ExecutionCacheContext context, GoalConfiguration goalConfiguration, @Nullable TestAccelerationListener mojoSpecificListener, SurefireVersion surefireVersionNumber, Optional<DetectedTestFramework> detectedTestFramework) throws MojoExecutionException, MojoFailureException {
        BuildLogger buildLogger = context.getExecutionContext().getLogger();
        logConfiguration(buildLogger, goalConfiguration);

        SurefireConfiguration surefireConfiguration = ReflectiveAdapter.adapt(context.getMojo(), SurefireConfiguration.class);

        // Created before the class check, so complete is still called when no test classes are
        // found.
        TestDistributionListener testDistributionListener = new TestDistributionListener(goalConfiguration.isTestDistributionEnabled(), surefireConfiguration, surefireVersionNumber, detectedTestFramework.map(DetectedTestFramework::getProviderInfo));
        // Stays null unless building the sink, adding listeners or the client run throws an
        // Exception other than InterruptedException.
        Exception execFailure = null;
        List<String> testClasses = surefireConfiguration.scanForTestClasses().getClasses();
        // The LinkedHashSet drops duplicate class names while keeping scan order; the request
        // receives this set, not the list.
        Set<String> testClassesSet = new LinkedHashSet<>(testClasses);
        if (!testClassesSet.isEmpty()) {
            CodeCoverageConfig codeCoverageConfig = resolveCodeCoverageConfig(context.getExtensionProperties());
            // Selection inputs, the publish decision and the fingerprint flag are passed as
            // suppliers. They are evaluated only when invoked, not while this request is built.
            TestExecutionRequest request = requestFactory.createRequest(surefireConfiguration, context, goalConfiguration, testClassesSet, detectedTestFramework.map(DetectedTestFramework::getTestEngines).orElse(Collections.emptySet()), testSelectionSupplier(goalConfiguration.getTestSelection(), context), shouldPublish(), fileFingerprintsEnabled(), codeCoverageConfig);
            // The working directory is created before the client is started. A failure here throws
            // MojoFailureException, which is not captured in execFailure.
            createWorkingDirectory(surefireConfiguration);
            CompositeListener executionListener = new CompositeListener();
            executionListener.add(testDistributionListener);
            Path reportsDirectory = surefireConfiguration.getReportsDirectory().toPath();
            TestSelectionDebugReporter callback = TestSelectionDebugReporter.NO_OP;
            // In debug mode, the selection report and the hash mappings are written as two JSON
            // files in the reports directory.
            if (goalConfiguration.getTestSelection().isDebug()) {
                Path path = reportsDirectory.resolve("test-selection-report.json");
                Path testSelectionReport = reportsDirectory.resolve("test-selection-hash-mappings.json");
                callback = new TestSelectionDebugReporter.FileReporter(path, testSelectionReport);
            }
            // Verbose console output follows Maven's show-errors setting (the -e flag).
            boolean verboseLogging = context.getExecutionContext().getSession().getRequest().isShowErrors();
            // This listener is added with FinishableListener::finish as its callback, unlike the
            // plain adds around it.
            executionListener.addWithCallback(new ConsoleTestListener(buildLogger, callback, verboseLogging, goalConfiguration.isTestDistributionEnabled()), FinishableListener::finish);
            executionListener.add(new GoalExecutionListener(buildLogger, context));
            executionListener.add(new SessionListener(context.getExecutionContext().getSession()));
            // Null when registerListener never stored a listener for this execution.
            if (mojoSpecificListener != null) {
                executionListener.add(mojoSpecificListener);
            }
            try {
                // Created inside the try, so an IOException from creating its directory becomes
                // execFailure instead of propagating.
                TestOutputSink outputSink = createOutputSink(context.getExecutionContext(), codeCoverageConfig);
                // The same listener instance is also handed to the output sink, so both share its
                // state.
                executionListener.add(remoteOutputFragmentsListener);
                if (TestDistributionFlags.TRACE.isEnabled()) {
                    // The trace file is written only when the TRACE flag is enabled; it is
                    // registered with TraceFileWriter::write as its callback.
                    Path tracePath = reportsDirectory.resolve("trace.json");
                    executionListener.addWithCallback(new TraceFileWriter(tracePath, request), TraceFileWriter::write);
                }
                clientProvider.get().execute(request, executionListener, outputSink);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. execFailure stays null here, so complete is told
                // there was no failure.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                execFailure = e;
            } finally {
                // Runs after success, failure or interruption, so every added listener is closed
                // exactly once through the composite.
                executionListener.close();
            }
        }
        // Runs whether or not tests were executed. A captured exception is passed on here rather
        // than rethrown by this method.
        testDistributionListener.complete(execFailure);
    }

    /**
     * Same subject selection as prerequisiteMessage. For example, distribution alone with fallback
     * gives "Test Distribution only supports JUnit Platform, falling back to regular test
     * execution."
     */
    private static String unsupportedFrameworkMessage(GoalConfiguration goalConfiguration, boolean isFellback) {
        boolean distributionEnabled = goalConfiguration.getTestDistribution().isEnabled();
        boolean predictiveTestSelectionEnabled = goalConfiguration.getTestSelection().isEnabled();
        String message;
        if (distributionEnabled && predictiveTestSelectionEnabled) {
            message = "Test Distribution and Predictive Test Selection only support JUnit Platform";
        } else if (distributionEnabled) {
            message = "Test Distribution only supports JUnit Platform";
        } else {
            message = "Predictive Test Selection only supports JUnit Platform";
        }
        return message + (isFellback ? ", falling back to regular test execution" : "") + ".";
    }

    private static void createWorkingDirectory(SurefireConfiguration testingMojo) throws MojoFailureException {
        File workingDirectory = testingMojo.getWorkingDirectory();
        // A null working directory means nothing is created. An existing directory is not an error
        // for createDirectories.
        if (workingDirectory != null) {
            try {
                Files.createDirectories(workingDirectory.toPath());
            } catch (IOException e) {
                throw new MojoFailureException("Cannot create workingDirectory " + workingDirectory, e);
            }
        }
    }

    private static void logConfiguration(BuildLogger buildLogger, GoalConfiguration goalConfiguration) {
        TestDistributionGoalConfiguration distribution = goalConfiguration.getTestDistribution();
        PredictiveTestSelectionGoalConfiguration testSelection = goalConfiguration.getTestSelection();
        if (distribution.isEnabled()) {
            buildLogger.info("Test Distribution enabled");
            // Distribution details are gated on isDebugEnabled; the two selection debug lines
            // below are not gated.
            if (buildLogger.isDebugEnabled()) {
                buildLogger.debug("maxLocalExecutors={}", distribution.getMaxLocalExecutors());
                buildLogger.debug("maxRemoteExecutors={}", distribution.getMaxRemoteExecutors());
                buildLogger.debug("remoteExecutionPreferred={}", distribution.getRemoteExecutionPreferred());
                buildLogger.debug("waitTimeoutInSeconds={}", distribution.getWaitTimeoutInSeconds());
                buildLogger.debug("requirements={}", distribution.getRequirements());
                buildLogger.debug("forkedVMShutdownTimeoutInSeconds={}", distribution.getForkedVMShutdownTimeoutInSeconds());
                buildLogger.debug("preferredMaxDurationInMillis={}", distribution.getPreferredMaxDurationInMillis());
            }
        }

        if (testSelection.isEnabled()) {
            buildLogger.info("Predictive Test Selection enabled");
            buildLogger.debug("maxSelectionTimeoutInSeconds={}", testSelection.getRequestTimeoutInSeconds());
            buildLogger.debug("selectionMode={}", testSelection.getSelectionMode());
        }
    }

    private Supplier<Optional<TestSelectionInputs>> testSelectionSupplier(PredictiveTestSelectionGoalConfiguration selectionConfiguration, ExecutionCacheContext context) {
        // When selection is disabled the supplier yields an empty Optional, so no goal inputs are
        // collected.
        if (selectionConfiguration.isEnabled()) {
            return () -> goalInputsCollector.collect(context, selectionConfiguration.isDebug());
        } else {
            return Optional::empty;
        }
    }

    private BooleanSupplier shouldPublish() {
        // && binds tighter than ||, so publishing happens when the mode is ALWAYS, when the mode
        // is null and no onlyIf conditions are set, or when an invocation-time request says to
        // publish. A null request counts as false.
        return () -> buildScanConfiguration.getPublishMode() == PublishMode.ALWAYS || buildScanConfiguration.getPublishMode() == null && buildScanConfiguration.getPublishing().getOnlyIf().isEmpty() || Optional.ofNullable(buildScanConfiguration.getInvocationTimePublishRequest()).map(InvocationTimePublishRequest::shouldPublish).orElse(false);
    }

    private BooleanSupplier fileFingerprintsEnabled() {
        // The capture setting is read when the supplier runs, not when the request is created.
        return () -> buildScanConfiguration.getCapture().isFileFingerprints();
    }

    private static CodeCoverageConfig resolveCodeCoverageConfig(ExtensionProperties extensionProperties) {
        // Only the first Jacoco agent among the configured Java agents is used. A matching agent
        // with a null jar file throws NullPointerException; with no match, coverage is none.
        return extensionProperties.getJavaAgents().stream().filter(JacocoAgentSupport::isJacocoAgent).findFirst().map(jacocoAgent -> CodeCoverageConfig.jacoco(Objects.requireNonNull(jacocoAgent.getJarFile()).toPath())).orElseGet(CodeCoverageConfig::none);
    }

    private TestOutputSink createOutputSink(ExecutionContext executionContext, CodeCoverageConfig codeCoverageConfig) throws IOException {
        MavenProject project = executionContext.getProject();
        MojoExecution mojoExecution = executionContext.getMojoExecution();

        // For example, basedir /p with build directory target and execution default-test of
        // maven-surefire-plugin gives
        // /p/target/test-distribution-outputs/maven-surefire-plugin/default-test. An absolute
        // build directory replaces the base directory in the resolve.
        Path path = project.getBasedir().toPath().resolve(project.getBuild().getDirectory()).resolve("test-distribution-outputs").resolve(mojoExecution.getArtifactId()).resolve(mojoExecution.getExecutionId());
        Files.createDirectories(path);

        Map<Path, AppendingOutputFile> sinksByKey = new HashMap<>();

        // Only the coverage output file, when present, gets an appending sink keyed by its path.
        // Every other output path has no entry in the map.
        codeCoverageConfig.getOutputFile().ifPresent(key -> {
            AppendingOutputFile jacocoSink = new AppendingOutputFile();
            sinksByKey.put(key, jacocoSink);
        });
        OutputFileResolver outputResolver = new OutputFileResolver(sinksByKey);

        return new TestOutputSink(path, outputResolver, remoteOutputFragmentsListener);
    }
}
