/*
 * Lets supported test goals run through the test distribution client and reports to the caller
 * whether this interceptor handled the execution. `beforeMojoExecution` caches each supported,
 * enabled execution's configuration and listener in concurrent maps keyed by `MojoExecution`.
 * `afterMojoExecution` removes them, rebuilding the configuration if none was cached, and then
 * either fails on an unsupported plugin version or runs distribution. `runTestDistribution` builds
 * a request, requires JUnit Platform and combines several listeners. It then executes through the
 * client with an output handler that stores outputs under the build directory and merges the
 * JaCoCo file. It always ends by reporting the outcome to a Surefire listener.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.testdistribution.client.TestDistributionClient;
import com.torronix.enterprise.testdistribution.client.api.TestDistributionRequest;
import com.torronix.enterprise.testdistribution.client.event.CompositeTestDistributionListener;
import com.torronix.enterprise.testdistribution.client.event.TestDistributionListener;
import com.torronix.enterprise.testdistribution.client.output.JacocoOutputMerger;
import com.torronix.enterprise.testdistribution.client.output.OutputHandler;
import com.torronix.enterprise.testdistribution.client.output.OutputMerger;
import com.torronix.enterprise.testdistribution.client.output.OutputMergerRegistry;
import com.torronix.enterprise.testdistribution.client.trace.TraceRecorder;
import com.torronix.maven.common.goal.GoalExecution;
import com.torronix.maven.common.interceptor.MojoExecutionInterceptor;
import com.torronix.maven.common.testing.TestFramework;
import com.torronix.maven.buildcache.state.GoalCacheConfig;
import com.torronix.maven.internal.core.execution.MojoExecutionContext;
import com.torronix.maven.internal.core.execution.MojoExecutionHandler;
import com.torronix.maven.testdistribution.extension.mojo.TestingMojo;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.slf4j.Logger;

/**
 * A single shared instance serves every mojo execution, so the per-execution state lives in
 * concurrent maps.
 */
@Singleton
@SuppressFBWarnings(value = "SECPTI",
        justification = "Reading client-provided paths is intentional. It's a build tool after all :)")
public class TestDistributionExecutionInterceptor implements MojoExecutionHandler, MojoExecutionInterceptor {

    /**
     * Filled in `beforeMojoExecution` and emptied in `afterMojoExecution`, and an entry stays only
     * if the after call never happens.
     */
    private final ConcurrentMap<MojoExecution, TestDistributionListener> listenersByExecution = new ConcurrentHashMap<>();
    /**
     * Caching lets `afterMojoExecution` use the same configuration that was judged enabled
     * beforehand.
     */
    private final ConcurrentMap<MojoExecution, TestDistributionGoalConfiguration> configurationsByExecution = new ConcurrentHashMap<>();

    private final Provider<TestDistributionClient> clientProvider;
    private final TestDistributionRequestFactory requestFactory;

    @Inject
    public TestDistributionExecutionInterceptor(Provider<TestDistributionClient> clientProvider, TestDistributionRequestFactory testDistributionRequestFactory) {
        this.clientProvider = clientProvider;
        this.requestFactory = testDistributionRequestFactory;
    }

    @Override
    public boolean beforeMojoExecution(Mojo mojo,
                                       GoalExecution execution,
                                       TestDistributionListener listener) {
        MojoExecution mojoExecution = execution.getMojoExecution();
        // This check also requires a supported version, while `afterMojoExecution` checks the goal
        // alone, so an old plugin version is not registered here but still fails afterwards.
        if (TestDistributionGoalConfiguration.isSupportedGoalAndVersion(mojoExecution)) {
            // `computeIfAbsent` keeps the first configuration if the same execution is seen twice.
            TestDistributionGoalConfiguration goalConfiguration = configurationsByExecution.computeIfAbsent(mojoExecution, __ -> TestDistributionGoalConfiguration.from(execution));
            if (goalConfiguration.enabled()) {
                listenersByExecution.put(mojoExecution, listener);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean afterMojoExecution(MojoExecutionContext context) throws MojoExecutionException, MojoFailureException {
        GoalExecution goalExecution = context.getGoalExecution();
        MojoExecution mojoExecution = goalExecution.getMojoExecution();
        if (TestDistributionGoalConfiguration.isSupportedGoal(mojoExecution)) {
            // Removing rather than reading keeps the map from growing across executions.
            TestDistributionGoalConfiguration goalConfiguration = configurationsByExecution.remove(mojoExecution);
            if (goalConfiguration == null) {
                // No configuration was recorded beforehand, so take it from the current goal execution
                goalConfiguration = TestDistributionGoalConfiguration.from(goalExecution);
            }
            if (goalConfiguration.enabled()) {
                // The version is checked only after `enabled`, so an unsupported version with
                // distribution disabled returns false instead of failing.
                if (TestDistributionGoalConfiguration.isSupportedVersion(mojoExecution)) {
                    // May be null when `beforeMojoExecution` stored no listener, for instance when
                    // the configuration had to be rebuilt above.
                    TestDistributionListener mojoSpecificListener = listenersByExecution.remove(mojoExecution);
                    runTestDistribution(context, goalConfiguration, mojoSpecificListener);
                    return true;
                } else {
                    throw new MojoFailureException(
                            "Test Distribution requires at least version " + TestDistributionGoalConfiguration.MINIMUM_SUREFIRE_VERSION + " of the " + mojoExecution.getArtifactId());
                }
            }
        }
        return false;
    }

    private void runTestDistribution(MojoExecutionContext context, TestDistributionGoalConfiguration goalConfiguration, @Nullable TestDistributionListener mojoSpecificListener) throws MojoExecutionException, MojoFailureException {
        Logger logger = context.getGoalExecution().getLogger();
        logger.info("Test Distribution enabled");
        logConfiguration(logger, goalConfiguration);

        Mojo mojo = context.getMojo();
        TestingMojo testingMojo = com.torronix.reflection.ProxyAdapter.adapt(mojo, TestingMojo.class);
        TestDistributionRequest request = requestFactory.create(testingMojo, context, goalConfiguration);

        // Created before the selection check so that `finish` runs even when no test classes are
        // selected.
        SurefireListener surefireListener = new SurefireListener(testingMojo);
        Exception testDistributionFailure = null;
        // An empty selection skips the framework check, directory creation and execution, and
        // `finish` then gets a null failure.
        if (!request.getTestSelection().getSelectedClassNames().isEmpty()) {
            // A framework that is undetected or not JUnit Platform fails the goal before any tests
            // run.
            TestFramework.detect(mojo, context.getGoalExecution().getMojoExecution())
                    .filter(TestFramework.JUNIT_PLATFORM::equals)
                    .orElseThrow(() -> new MojoFailureException("Test Distribution only supports JUnit Platform."));
            createWorkingDirectory(testingMojo);
            CompositeTestDistributionListener listener = new CompositeTestDistributionListener();
            listener.add(surefireListener);
            listener.add(new LoggerListener(logger));
            listener.add(new ExecutionContextListener(context.getGoalExecution().getExecutionContext()));
            if (mojoSpecificListener != null) {
                listener.add(mojoSpecificListener);
            }
            try {
                // An `IOException` from creating the storage directory lands in the generic catch
                // below and is passed to `finish`.
                OutputHandler outputHandler = createOutputHandler(context.getGoalExecution(), context.getCacheConfig());
                if (TestDistributionConfig.isTraceEnabled()) {
                    Path reportsDirectory = testingMojo.getReportsDirectory().toPath();
                    // The trace goes to `trace.json` in the mojo's reports directory, and only
                    // when tracing is enabled.
                    Path traceFile = reportsDirectory.resolve("trace.json");
                    listener.add(new TraceRecorder(traceFile, request), TraceRecorder::writeTrace);
                }
                // execute the test request
                clientProvider.get().execute(request, listener, outputHandler);
            } catch (InterruptedException e) {
                // Interruption restores the thread flag and records no failure, so `finish`
                // receives null.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Other exceptions are not rethrown here but handed to `surefireListener.finish`
                // below.
                testDistributionFailure = e;
            } finally {
                // Closing in `finally` covers successful, failed and interrupted runs alike.
                listener.close();
            }
        }
        surefireListener.finish(testDistributionFailure);
    }

    private static void createWorkingDirectory(TestingMojo testingMojo) throws MojoFailureException {
        File workingDirectory = testingMojo.getWorkingDirectory();
        // A null working directory creates nothing, and an existing directory is left as it is.
        if (workingDirectory != null) {
            try {
                java.nio.file.Files.createDirectories(workingDirectory.toPath());
            } catch (IOException e) {
                throw new MojoFailureException("Cannot create workingDirectory " + workingDirectory, e);
            }
        }
    }

    private static void logConfiguration(Logger logger, TestDistributionGoalConfiguration goalConfiguration) {
        // The guard avoids calling the configuration getters when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("maxLocalExecutors={}", goalConfiguration.getMaxLocalExecutors());
            logger.debug("maxRemoteExecutors={}", goalConfiguration.getMaxRemoteExecutors());
            logger.debug("remoteExecutionPreferred={}", goalConfiguration.getRemoteExecutionPreferred());
            logger.debug("waitTimeoutInSeconds={}", goalConfiguration.getWaitTimeoutInSeconds());
            logger.debug("requirements={}", goalConfiguration.getRequirements());
            logger.debug("forkedVMShutdownTimeoutInSeconds={}", goalConfiguration.getForkedVMShutdownTimeoutInSeconds());
            logger.debug("preferredMaxDurationInMillis={}", goalConfiguration.getPreferredMaxDurationInMillis());
        }
    }

    private static OutputHandler createOutputHandler(GoalExecution execution, GoalCacheConfig properties) throws IOException {
        // Example: basedir `/p` and build directory `target` give
        // `/p/target/test-distribution-outputs/maven-surefire-plugin/default-test`, and an
        // absolute build directory replaces `/p` entirely.
        Path storage = execution.getProject()
                .getBasedir().toPath()
                .resolve(execution.getProject().getBuild().getDirectory())
                .resolve("test-distribution-outputs")
                .resolve(execution.getMojoExecution().getArtifactId())
                .resolve(execution.getMojoExecution().getExecutionId());
        Files.createDirectories(storage);
        Map<Path, OutputMerger> merges = new HashMap<>();
        // Only the first output file property whose name ends in `jacoco.destfile` gets a JaCoCo
        // merger keyed by its file path, and a null file there throws.
        properties.getOutputFileProperties().stream()
                .filter(p -> p.getName().endsWith("jacoco.destfile"))
                .findFirst().ifPresent(p -> merges.put(Objects.requireNonNull(p.getFile()).toPath(), new JacocoOutputMerger()));
        OutputMergerRegistry registry = new OutputMergerRegistry(merges);
        return new OutputHandler(storage, registry);
    }

}
