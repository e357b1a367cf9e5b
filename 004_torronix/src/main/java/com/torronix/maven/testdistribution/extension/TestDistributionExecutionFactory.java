/*
 * Turns a Maven testing mojo's configuration into one ExecutionRequest. The request covers test
 * distribution and predictive test selection. buildExecutionRequest is the entry point. It
 * delegates to createExecutionRequest, which validates the numeric and duration settings and then
 * assembles four parts: fork options (JVM, classpath or module path, arguments), a test-run
 * message (engines, tags, criteria), an executor configuration (content roots, classpath, inputs)
 * and the selection settings. The provider classpath is resolved once and the same set feeds both
 * the fork options and the executor configuration. The fork options must exist before the must-run
 * decision, because that decision asks whether they require all tests. The three injected
 * collaborators carry no per-request state.
 */
package com.torronix.maven.testdistribution.extension;

import com.google.inject.Inject;
import com.torronix.enterprise.testacceleration.client.build.BuildIdentifier;
import com.torronix.enterprise.testacceleration.client.execution.CodeCoverageConfig;
import com.torronix.enterprise.testacceleration.client.execution.ExecutionSelection;
import com.torronix.enterprise.testacceleration.client.execution.ExecutionRequest;
import com.torronix.enterprise.testacceleration.client.execution.ExecutionConfig;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorConfiguration;
import com.torronix.enterprise.testacceleration.client.selection.GoalInputs;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.enterprise.testdistribution.launcher.javaexec.Classpath;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JarInfo;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaExecutable;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.LocalExecutionCriteria;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.MustRunCriteria;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.RemoteExecutionCriteria;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.EngineTagFilter;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.RerunPolicy;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestRunMessage;
import com.torronix.enterprise.version.buildagent.BuildAgent;
import com.torronix.enterprise.version.maven.surefire.SurefireVersion;
import com.torronix.enterprise.version.maven.surefire.SurefireVersions;
import com.torronix.maven.cache.extension.context.GoalContext;
import com.torronix.maven.cache.extension.inputs.InputProperties;
import com.torronix.maven.cache.extension.resolution.FileResolvers;
import com.torronix.maven.cache.extension.resolution.files.FileResolver;
import com.torronix.maven.cache.extension.snapshot.FileSystemSnapshotter;
import com.torronix.maven.common.execution.GoalExecution;
import com.torronix.maven.common.inject.Component;
import com.torronix.maven.common.jvm.JvmVersionDetector;
import com.torronix.maven.common.mojo.testing.EffectiveJvm;
import com.torronix.maven.common.reporting.TestClasspath;
import com.torronix.maven.common.mojo.testing.TestingMojo;
import com.torronix.maven.extension.internal.dep.com.google.common.base.CharMatcher;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Splitter;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Strings;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Streams;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.LocationManager;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ModuleNameSource;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ResolvePathRequest;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ResolvePathResult;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ResolvePathsRequest;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ResolvePathsResult;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.codehaus.plexus.util.cli.CommandLineUtils;
import org.gradle.internal.file.FileType;
import org.gradle.internal.file.TreeType;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.SnapshotVisitResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds {@link ExecutionRequest} from surefire-related Maven client configuration.
 */
@Component
@SuppressFBWarnings(value = "SECPTI", justification = "Reading client-provided paths is intentional. It's a build tool after all :)")
public class TestDistributionExecutionFactory {

    private static final Logger log = LoggerFactory.getLogger(TestDistributionExecutionFactory.class);
    /**
     * Passed unchanged to ForkOptions.create as the fork-number token, so each fork's arguments
     * can carry it for later substitution.
     */
    private static final String FORK_NUMBER_PLACEHOLDER = "${surefire.forkNumber}";

    /**
     * Used only for module resolution: resolving the main and test class directories, and
     * splitting the classpath when the main code is a named module.
     */
    private final LocationManager locationManager;
    /**
     * Queried once per request in resolveJvmExecutable to find the version of the JVM that runs
     * the tests.
     */
    private final JvmVersionDetector jvmVersionDetector;
    /**
     * Used only by toPaths, for classpath properties that carry include or exclude patterns.
     */
    private final FileSystemSnapshotter fileSystemSnapshotter;

    /**
     * Guice supplies all three collaborators; the instance holds nothing else, so one instance can
     * build many requests.
     */
    @Inject
    public TestDistributionExecutionFactory(LocationManager locationManager, JvmVersionDetector jvmVersionDetector, FileSystemSnapshotter fileSystemSnapshotter) {
        this.locationManager = locationManager;
        this.jvmVersionDetector = jvmVersionDetector;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
    }

    /**
     * Package-private entry point. It takes suppliers instead of values for goal inputs and
     * build-scan flags, so those are read only if the selection code asks for them.
     */
    ExecutionRequest buildExecutionRequest(
        TestingMojo testingMojo,
        GoalContext context,
        GoalConfiguration goalConfiguration,
        Set<String> selectedTestClassesNames,
        Set<Path> providerClasspath,
        Supplier<Optional<GoalInputs>> goalInputsSupplier,
        BooleanSupplier buildScanPublicationEnabled,
        BooleanSupplier captureTargetInputFiles,
        CodeCoverageConfig codeCoverageConfiguration
    ) throws MojoFailureException, MojoExecutionException {
        // Mojo exceptions pass through untouched, so validation messages reach the user as build
        // failures. Any other exception is wrapped. That covers the UncheckedIOException from
        // parseConfigurationParameters, the null check on the working directory, an unknown
        // charset name and command-line parsing errors.
        try {
            return createExecutionRequest(
                testingMojo,
                context,
                goalConfiguration,
                selectedTestClassesNames,
                providerClasspath,
                goalInputsSupplier,
                buildScanPublicationEnabled,
                captureTargetInputFiles,
                codeCoverageConfiguration
            );
        } catch (MojoFailureException | MojoExecutionException e) {
            // Just rethrow
            throw e;
        } catch (Exception e) {
            throw new MojoExecutionException("Failed to read mojo configuration", e);
        }
    }

    /**
     * Validates and assembles the request in a fixed order. It warns first, then checks the
     * timeouts and the ersatz-engine agreement, and only then does the costlier classpath, module
     * and snapshot work. A misconfigured timeout therefore fails before any files are touched.
     */
    private ExecutionRequest createExecutionRequest(
        TestingMojo testingMojo,
        GoalContext context,
        GoalConfiguration goalConfiguration,
        Set<String> selectedTestClassesNames,
        Set<Path> providerClasspath,
        Supplier<Optional<GoalInputs>> goalInputsSupplier,
        BooleanSupplier buildScanPublicationEnabled,
        BooleanSupplier captureTargetInputFiles,
        CodeCoverageConfig codeCoverageConfiguration
    ) throws Exception {
        TestDistributionGoalConfiguration distributionConfiguration = goalConfiguration.getTestDistribution();
        PredictiveTestSelectionGoalConfiguration testSelectionGoalConfiguration = goalConfiguration.getTestSelection();

        // The warning runs before any check that can throw, so ignored properties are reported
        // even when the build then fails on a bad value.
        warnUnsupportedProperties(goalConfiguration, context.getExecution());

        // An unset value falls back to the request default. An explicit 0 or negative value fails
        // here, e.g. 0 gives "forkedVMShutdownTimeoutInSeconds must be positive but was 0".
        Duration forkedVMShutdownTimeout = validatePositiveDuration(
            "forkedVMShutdownTimeoutInSeconds",
            Optional.ofNullable(distributionConfiguration.getForkedVMShutdownTimeoutInSeconds())
                .map(Duration::ofSeconds)
                .orElse(ExecutionRequest.DEFAULT_SHUTDOWN_TIMEOUT)
        );

        // Resolved before the fork options so that a conflicting setting between distribution and
        // selection stops the build before any JVM or module resolution.
        boolean useErsatzEngineForJUnitVintageDiscovery = resolveUseErsatzEngine(goalConfiguration);

        // Computed once and shared: the fork options put it on the test JVM classpath, and the
        // executor configuration lists it as input files.
        Set<Path> effectiveClasspath = resolveProviderClasspath(context.getExecution(), providerClasspath);

        // Must come before mustRunAllTests, which calls requiresAllTests on these options.
        ForkOptions launcherMessage = createForkOptions(
            testingMojo,
            selectedTestClassesNames,
            effectiveClasspath,
            context.getExecution(),
            forkedVMShutdownTimeout,
            useErsatzEngineForJUnitVintageDiscovery
        );
        ExecutorConfiguration executorConfiguration = buildExecutorConfig(context.getExecution(), context.getInputProperties(), effectiveClasspath, distributionConfiguration);

        // Unset falls back to the distribution default wait timeout; an explicit 0 or negative
        // value fails, like the shutdown timeout.
        Duration waitTimeout = validatePositiveDuration("waitTimeoutInSeconds", Optional.ofNullable(distributionConfiguration.getWaitTimeoutInSeconds()).map(Duration::ofSeconds).orElse(TestDistributionDefaults.WAIT_TIMEOUT));

        // Collecting into a TreeSet sorts the requirement values and drops duplicates, so the same
        // requirements always produce the same set whatever their order in the configuration.
        Set<String> dispatchingRequirements = distributionConfiguration.getRequirements()
            .stream()
            .map(BuildRequirement::getValue)
            .collect(Collectors.toCollection(TreeSet::new));
        RerunPolicy rerunPolicy = createRerunPolicy(testingMojo);
        // True when selection is off, when the fork options demand every test, or when -Dtest or
        // -Dit.test was given. In each case the must-run criteria below are replaced by empty
        // ones.
        boolean mustRunAllTests = mustRunAllTests(context, testSelectionGoalConfiguration, launcherMessage);
        // The filter turns the must-run criteria into an empty Optional when all tests run, and
        // createLauncherMessage then substitutes emptyMustRunCriteria.
        TestRunMessage testLauncherMessage = createLauncherMessage(
            testingMojo,
            selectedTestClassesNames,
            Optional.of(testSelectionGoalConfiguration.getMustRunCriteria()).filter(criteria -> !mustRunAllTests),
            distributionConfiguration.getLocalExecutionCriteria(),
            distributionConfiguration.getRemoteExecutionCriteria()
        );
        // With distribution enabled, maxLocalExecutors overrides the mojo's fork count; otherwise
        // the mojo's value is used.
        int forkCount = resolveForkCount(testingMojo, distributionConfiguration);
        Long forksPerSession = resolveForksPerSession(testingMojo);
        // Only a negative value is rejected; null (unset) and 0 pass through unchanged.
        Integer maxPartitionsPerRemoteSession = requirePositiveNumber("maxPartitionsPerRemoteSession", distributionConfiguration.getMaxPartitionsPerRemoteSession());
        // Null stays null and means unset. A set value must be above zero seconds, so 0 fails here
        // instead of reaching the executor.
        Duration maxRemoteSessionDuration = validateOptionalDuration(
            "maxRemoteSessionDurationInSeconds",
            Optional.ofNullable(distributionConfiguration.getMaxRemoteSessionDurationInSeconds())
                .map(Duration::ofSeconds)
                .orElse(null)
        );
        Integer maxRemoteExecutors = distributionConfiguration.getMaxRemoteExecutors();
        // Configured in milliseconds, unlike the other durations. A value of 0 ms is rejected by
        // the same positive-duration check.
        Duration preferredMaxDuration = validateOptionalDuration(
            "preferredMaxDurationInMillis",
            Optional.ofNullable(distributionConfiguration.getPreferredMaxDurationInMillis())
                .map(Duration::ofMillis)
                .orElse(null)
        );
        boolean remoteExecutionPreferred = Optional.ofNullable(distributionConfiguration.getRemoteExecutionPreferred()).orElse(false);
        // Remote preference is forced off when remote executors are capped at 0, even if
        // remoteExecutionPreferred was set to true.
        boolean maxRemoteExecutorsIsZero = com.torronix.enterprise.java.compare.Numbers.isEqual(maxRemoteExecutors, 0);
        if (maxRemoteExecutorsIsZero) {
            remoteExecutionPreferred = false;
        }
        // Unlike the other durations, 0 is allowed here and deactivates the timeout; only negative
        // values fail.
        Optional<Duration> requestTimeout = Optional.ofNullable(testSelectionGoalConfiguration.getRequestTimeoutInSeconds()).map(Duration::ofSeconds);
        // A configured value of -5 becomes a negative Duration and fails with the formatted
        // duration in the message. A value of 0 passes.
        if (requestTimeout.isPresent() && requestTimeout.get().isNegative()) {
            throw new MojoFailureException("requestTimeoutInSeconds has to be either 0 to deactivate, or larger than 0, but was " + com.torronix.enterprise.java.time.Durations.format(requestTimeout.get()));
        }
        Integer discoveryResultsCacheMaxEntriesCount = testSelectionGoalConfiguration.getDiscoveryResultsCacheMaxEntriesCount();
        // The count is unboxed here, so the configuration must supply a value. The value 0
        // disables the discovery results cache, and negative values fail.
        if (discoveryResultsCacheMaxEntriesCount < 0) {
            throw new MojoFailureException("discoveryResultsCacheMaxEntriesCount has to be either 0 to deactivate discovery results cache, or larger than 0, but was " + discoveryResultsCacheMaxEntriesCount);
        }
        Integer maxRecoverableFailures = distributionConfiguration.getMaxRecoverableFailures();
        // Null means the setting was not configured and skips validation. 0 is accepted; only
        // negative counts fail.
        if (maxRecoverableFailures != null) {
            if (maxRecoverableFailures < 0) {
                throw new MojoFailureException("maxRecoverableFailuresCount has to be larger or equal to 0, but was " + maxRecoverableFailures);
            }
        }

        // The same GoalExecution yields the build identifier and the goal descriptors, so both
        // refer to one goal run. The selection settings come from validateGoalSelection, which
        // returns a disabled selection when selection is off.
        return ExecutionRequest.create(
            createBuildIdentifier(context.getExecution()),
            GoalDescriptors.create(context.getExecution()),
            testLauncherMessage,
            executorConfiguration,
            launcherMessage,
            forksPerSession,
            rerunPolicy,
            true,
            ExecutionConfig.create(
                distributionConfiguration.isEnabled(),
                maxPartitionsPerRemoteSession,
                maxRemoteSessionDuration,
                forkCount,
                maxRemoteExecutors,
                remoteExecutionPreferred,
                preferredMaxDuration,
                waitTimeout,
                dispatchingRequirements,
                distributionConfiguration.getUnknownHistoryPartitionSize(),
                parseBooleanSystemProperty(),
                maxRecoverableFailures
            ),
            validateGoalSelection(
                testSelectionGoalConfiguration,
                requestTimeout,
                goalInputsSupplier,
                buildScanPublicationEnabled,
                captureTargetInputFiles,
                mustRunAllTests,
                discoveryResultsCacheMaxEntriesCount
            ),
            codeCoverageConfiguration
        );
    }

    /**
     * Leaves the provider classpath unchanged for Surefire versions at or above the
     * launcher-autogeneration version. For older versions, if any jar's artifact id is
     * junit-platform-launcher, it returns a new set holding only that jar. For example,
     * {junit-platform-launcher.jar, provider.jar} on an older Surefire becomes
     * {junit-platform-launcher.jar}. With no launcher jar, the input set comes back as is.
     */
    private static Set<Path> resolveProviderClasspath(GoalExecution execution, Set<Path> providerClasspath) {
        boolean supportsJUnitPlatformLauncherAutogeneration = com.torronix.enterprise.java.compare.Comparables.isGreaterThanOrEqualTo(
            SurefireVersion.parse(execution.getPlugin().getVersion()),
            SurefireVersions.JUNIT_PLATFORM_LAUNCHER_AUTOGENERATION
        );

        if (supportsJUnitPlatformLauncherAutogeneration) {
            return providerClasspath;
        }

        Optional<Path> launcherJar = findJunitPlatformLauncher(providerClasspath);

        if (launcherJar.isPresent()) {
            HashSet<Path> filtered = new HashSet<>();
            filtered.add(launcherJar.get());
            return filtered;
        }

        return providerClasspath;
    }

    /**
     * Reads each jar's artifact id through JarInfo. If several jars match, the one returned
     * depends on the set's iteration order.
     */
    private static Optional<Path> findJunitPlatformLauncher(Set<Path> jars) {
        return jars.stream()
            .map(JarInfo::of)
            .filter(ja -> "junit-platform-launcher".equals(ja.getArtifactId()))
            .map(JarInfo::getPath)
            .findFirst();
    }

    /**
     * The JVM system property keyed by ERSATZ_PROPERTY defaults to "true" when absent.
     * Boolean.parseBoolean yields true only for a case-insensitive "true", so a value such as
     * "yes" gives false.
     */
    private static boolean parseBooleanSystemProperty() {
        return Boolean.parseBoolean(System.getProperty(
            TestDistributionDefaults.ERSATZ_PROPERTY.getKey(),
            "true"
        ));
    }

    /**
     * The test and it.test user properties count when merely present, since only null is checked.
     * An empty -Dtest= therefore still forces all tests to run.
     */
    private static boolean mustRunAllTests(GoalContext context, PredictiveTestSelectionGoalConfiguration testSelectionGoalConfiguration, ForkOptions forkOptions) {
        return !testSelectionGoalConfiguration.isEnabled()
            || forkOptions.requiresAllTests()
            || com.torronix.enterprise.java.function.Functions.apply(
                context.getExecution().getSession().getUserProperties(),
                p -> p.get("test") != null || p.get("it.test") != null);
    }

    /**
     * Keys the build by the top-level project name and the execution's toString, so two executions
     * with the same string form would share a key.
     */
    private static BuildIdentifier createBuildIdentifier(GoalExecution execution) {
        return BuildIdentifier.of(execution.getSession().getTopLevelProject().getName(),
            com.torronix.enterprise.testdistribution.broker.protocol.identity.build.ExecutionKey.of(execution.toString()));
    }

    /**
     * With selection disabled only the build agent is recorded, and every other argument is
     * ignored.
     */
    private static ExecutionSelection validateGoalSelection(
        PredictiveTestSelectionGoalConfiguration testSelectionGoalConfiguration,
        Optional<Duration> requestTimeout,
        Supplier<Optional<GoalInputs>> goalInputsSupplier,
        BooleanSupplier buildScanPublicationEnabled,
        BooleanSupplier captureTargetInputFiles,
        boolean mustRunAllTests,
        Integer discoveryResultsCacheMaxEntriesCount
    ) {
        if (testSelectionGoalConfiguration.isEnabled()) {
            // Optional.of requires a non-null discovery results cache directory, so the
            // configuration must always provide one when selection is enabled. A null
            // mergeCodeCoverage counts as false through Boolean.TRUE.equals.
            return ExecutionSelection.enabled(
                true,
                BuildAgent.MAVEN,
                requestTimeout,
                goalInputsSupplier,
                Optional.empty(),
                buildScanPublicationEnabled,
                captureTargetInputFiles,
                mustRunAllTests,
                testSelectionGoalConfiguration.isDebug(),
                testSelectionGoalConfiguration.getAlwaysSelectFlakyTests(),
                testSelectionGoalConfiguration.getSelectionMode(),
                Optional.ofNullable(testSelectionGoalConfiguration.getSelectionProfile()),
                Optional.of(testSelectionGoalConfiguration.getDiscoveryResultsCacheDirectory()),
                Optional.of(discoveryResultsCacheMaxEntriesCount),
                Boolean.TRUE.equals(testSelectionGoalConfiguration.getMergeCodeCoverage())
            );
        } else {
            return ExecutionSelection.disabled(BuildAgent.MAVEN);
        }
    }

    /**
     * Accepts null and 0 and returns them unchanged; only values whose long form is below 0 fail.
     * For example, -1 gives "maxPartitionsPerRemoteSession must be positive but was -1".
     */
    @Nullable
    private static <T extends Number> T requirePositiveNumber(String configurationPropertyName, @Nullable T number) throws MojoFailureException {
        if (number != null && number.longValue() < 0) {
            throw new MojoFailureException(String.format("%s must be positive but was %s", configurationPropertyName, number));
        } else {
            return number;
        }
    }

    /**
     * Null means the property is unset and is returned as null without a check; any other value
     * must be strictly positive.
     */
    @Nullable
    private static Duration validateOptionalDuration(String configurationPropertyName, @Nullable Duration duration) throws MojoFailureException {
        return duration == null ? null : validatePositiveDuration(configurationPropertyName, duration);
    }

    /**
     * Zero and negative durations fail. The message prints whole seconds from getSeconds, which
     * rounds down: -500 ms reports -1, and a positive sub-second value never gets here because it
     * passes.
     */
    private static Duration validatePositiveDuration(String configurationPropertyName, Duration duration) throws MojoFailureException {
        if (com.torronix.enterprise.java.compare.Comparables.isLessThanOrEqualTo(duration, Duration.ZERO)) {
            throw new MojoFailureException(String.format("%s must be positive but was %d", configurationPropertyName, duration.getSeconds()));
        } else {
            return duration;
        }
    }

    /**
     * Collects the enabled flag and the optional per-feature value from both the distribution and
     * the selection configuration, then applies the shared resolution rules.
     */
    private static boolean resolveUseErsatzEngine(GoalConfiguration goalConfiguration) throws MojoFailureException {
        TestDistributionGoalConfiguration distributionConfiguration = goalConfiguration.getTestDistribution();
        PredictiveTestSelectionGoalConfiguration testSelectionGoalConfiguration = goalConfiguration.getTestSelection();
        Boolean distributionValue = distributionConfiguration.getUseErsatzEngineForJUnitVintageDiscovery();
        boolean distributionEnabled = distributionConfiguration.isEnabled();
        Boolean selectionValue = testSelectionGoalConfiguration.getUseErsatzEngineForJUnitVintageDiscovery();
        boolean selectionEnabled = testSelectionGoalConfiguration.isEnabled();

        return resolveErsatzEngineSetting(distributionEnabled, selectionEnabled, distributionValue, selectionValue);
    }

    /**
     * Resolves the ersatz engine setting for discovery based on distribution and selection configurations.
     * If both distribution and selection are disabled, returns false.
     * If only one acceleration is enabled, uses its value if set, otherwise false.
     * If both accelerations are enabled, validates that both settings match.
     *
     * @return the resolved ersatz engine setting
     * @throws MojoFailureException if configurations conflict
     */
    static boolean resolveErsatzEngineSetting(
        boolean distributionEnabled,
        boolean selectionEnabled,
        @Nullable Boolean distributionValue,
        @Nullable Boolean selectionValue
    ) throws MojoFailureException {
        // When at most one feature is enabled, only that feature's value counts. For example,
        // distribution enabled with value true and selection disabled with value false returns
        // true; the selection value is not compared.
        if (!distributionEnabled || !selectionEnabled) {
            if (distributionEnabled) {
                // A value left unset on the only enabled feature resolves to false.
                return distributionValue != null ? distributionValue : false;
            }
            if (selectionEnabled) {
                return selectionValue != null ? selectionValue : false;
            }
            // Neither is enabled
            return false;
        }

        // Both are enabled - both must have the same value if both are set
        if (distributionValue == null || selectionValue == null) {
            // If either is not set, use the one that is set, or default to false
            if (distributionValue != null) {
                // When both features are enabled but only one sets a value, that value wins
                // without conflict.
                return distributionValue;
            }
            if (selectionValue != null) {
                return selectionValue;
            }
            return false;
        }

        // Both values are set. true and true returns true, while true and false fails the build
        // instead of silently picking one.
        if (!distributionValue.equals(selectionValue)) {
            throw new MojoFailureException(
                "The configuration property 'useErsatzEngineForJUnitVintageDiscovery' must have the same value " +
                    "for both Test Distribution and Predictive Test Selection when configured."
            );
        }

        return distributionValue;
    }

    /**
     * Does nothing when no unsupported property is found. Otherwise the message names whichever
     * features are enabled, so the user can tell which feature ignores the settings.
     */
    private static void warnUnsupportedProperties(GoalConfiguration goalConfiguration, GoalExecution execution) {
        SortedSet<String> ignoredProperties = UnsupportedPropertyFinder.findUnsupported(execution);
        if (!ignoredProperties.isEmpty()) {
            String accel = "";
            if (goalConfiguration.isTestDistributionEnabled() &&
                goalConfiguration.isTestSelectionEnabled()) {
                accel = "Test Distribution and Predictive Test Selection";
            } else if (goalConfiguration.isTestDistributionEnabled()) {
                accel = "Test Distribution";
            } else if (goalConfiguration.isTestSelectionEnabled()) {
                accel = "Predictive Test Selection";
            }
            // The sorted set is joined with "', '" inside the outer quotes, so {a, b} prints as
            // 'a', 'b' in alphabetical order.
            log.warn("The following configuration properties are not supported by Develocity {} and will be ignored: '{}'", accel, String.join("', '", ignoredProperties));
        }
    }

    /**
     * Builds the message that tells forked JVMs what to run: the selected classes, engine and tag
     * filters, JUnit configuration parameters and the three kinds of class or annotation criteria.
     * Local and remote criteria always come from the distribution configuration, whether or not
     * distribution is enabled.
     */
    private static TestRunMessage createLauncherMessage(
        TestingMojo testingMojo,
        Set<String> selectedTestClassesNames,
        Optional<PredictiveTestSelectionGoalConfiguration.MustRunCriteriaConfig> mustRunCriteriaConfig,
        TestDistributionGoalConfiguration.LocalCriteria localExecutionCriteria,
        TestDistributionGoalConfiguration.RemoteCriteria remoteExecutionCriteria
    ) {
        TestRunMessage forkOptions = TestRunMessage.create(
            selectedTestClassesNames,
            EngineTagFilter.builder()
                .setIncludeEngines(toEngineIdList(testingMojo.getIncludeJUnit5Engines()))
                .setExcludeEngines(toEngineIdList(testingMojo.getExcludeJUnit5Engines()))
                .setIncludeTags(splitGroups(testingMojo.getGroups()))
                .setExcludeTags(splitGroups(testingMojo.getExcludedGroups()))
                .build(),
            getConfigurationParameters(testingMojo),
            mustRunCriteriaConfig
                .map(config -> MustRunCriteria.create(config.getIncludeClasses(), config.getIncludeAnnotationClasses()))
                .orElseGet(MustRunCriteria::emptyMustRunCriteria),
            LocalExecutionCriteria.create(localExecutionCriteria.getIncludeClasses(), localExecutionCriteria.getIncludeAnnotationClasses()),
            RemoteExecutionCriteria.create(remoteExecutionCriteria.getIncludeClasses(), remoteExecutionCriteria.getIncludeAnnotationClasses())
        );
        return forkOptions;
    }

    /**
     * A null array becomes an empty list. Otherwise Arrays.asList wraps the mojo's array without
     * copying it.
     */
    private static List<String> toEngineIdList(@Nullable String[] engineId) {
        return engineId == null ? Collections.emptyList() : Arrays.asList(engineId);
    }

    private static List<String> splitGroups(@Nullable String groups) {
        // Splits on commas without trimming, so "fast, slow" yields "fast" and " slow" with its
        // leading space, and an empty string yields one empty tag.
        return groups == null ? Collections.emptyList() : Splitter.on(',').splitToList(groups);
    }

    private static Map<String, String> getConfigurationParameters(TestingMojo testingMojo) {
        // A missing configurationParameters property is read as an empty string, which parses to
        // an empty map.
        return parseConfigurationParameters(testingMojo.getProperties().getProperty("configurationParameters", ""));
    }

    private static Map<String, String> parseConfigurationParameters(String configurationParameters)  {
        // Parsed with java.util.Properties rules, so "a=1" and "b=2" on separate lines give {a=1,
        // b=2}. Escapes and comment lines follow the same rules. The IOException is rethrown
        // unchecked and becomes a MojoExecutionException in buildExecutionRequest.
        try (StringReader configurationParametersReader = new StringReader(configurationParameters)){
            Properties properties = new Properties();
            properties.load(configurationParametersReader);
            return properties.stringPropertyNames().stream()
                .collect(Collectors.toMap(Function.identity(), properties::getProperty));
        } catch (IOException e) {
            throw new UncheckedIOException("Error reading configurationParameters", e);
        }
    }

    /**
     * Package-private. Module resolution runs first because it decides which paths go on the
     * classpath versus the module path and adds JVM arguments. A null working directory fails the
     * request through requireNonNull.
     */
    ForkOptions createForkOptions(TestingMojo testingMojo, Set<String> selectedTestClassesNames, Set<Path> providerClasspath, GoalExecution execution, Duration forkedVMShutdownTimeout, boolean useErsatzEngineForJUnitVintageDiscovery) throws Exception {
        Map<String, String> environmentVariables = testingMojo.getEnvironmentVariables();
        ModularityConfig modularityConfig = resolveModularityConfig(testingMojo, selectedTestClassesNames, providerClasspath, execution);
        return ForkOptions.create(
            resolveJvmExecutable(testingMojo),
            Objects.requireNonNull(testingMojo.getWorkingDirectory()).toPath(),
            Classpath.of(modularityConfig.classpath),
            Classpath.of(modularityConfig.modulepath),
            buildJvmArguments(testingMojo, execution, modularityConfig),
            environmentVariables,
            getExcludedEnvironmentVariables(testingMojo),
            FORK_NUMBER_PLACEHOLDER,
            forkedVMShutdownTimeout,
            useErsatzEngineForJUnitVintageDiscovery
        );
    }

    /**
     * Asks the detector for the version of the exact executable the mojo would launch, so the fork
     * options pair the path with its detected version.
     */
    private JavaExecutable resolveJvmExecutable(TestingMojo testingMojo) throws Exception {
        EffectiveJvm jvm = testingMojo.getEffectiveJvm();
        Path jvmExecutable = jvm.calculateJvmExecutable();
        return JavaExecutable.of(jvmExecutable, jvmVersionDetector.detect(JvmVersionDetector.ToolType.JAVA, jvmExecutable.toString()).getVersion());
    }

    /**
     * Produces one of three layouts. Surefire versions before module-path support, and goals
     * without usable module descriptors, put everything on the classpath. Test classes with their
     * own descriptor put everything on the module path. A main module alone is patched with the
     * test classes, and the classpath is split by the location manager.
     */
    private ModularityConfig resolveModularityConfig(TestingMojo testingMojo, Set<String> selectedTestClassesNames, Set<Path> providerClasspath, GoalExecution execution) throws Exception {
        SurefireVersion mavenVersion = SurefireVersion.of(execution.getPlugin().getVersion());
        // Test classpath entries come first, with the provider classpath added after them.
        List<Path> classpath = resolveClasspath(providerClasspath, testingMojo.generateTestClasspathForVersion(mavenVersion));
        if (com.torronix.enterprise.java.compare.Comparables.isLessThan(mavenVersion, SurefireVersions.MODULE_PATH_SUPPORT)) {
            return new ModularityConfig(classpath, Collections.emptyList(), Collections.emptyList());
        }

        EffectiveJvm effectiveJvm = testingMojo.getEffectiveJvm();
        File jdkHome = effectiveJvm.getJdkHome();
        ResolvePathResult mainResolveResult = resolveModulePath(testingMojo.getMainBuildPath(), jdkHome);
        ResolvePathResult testResolveResult = resolveModulePath(testingMojo.getTestClassesDirectory(), jdkHome);

        // MODULEDESCRIPTOR means a module-info was found in that directory; names derived any
        // other way do not count as modular.
        boolean isMainOnModulePath = mainResolveResult.getModuleNameSource() == ModuleNameSource.MODULEDESCRIPTOR;
        boolean isTestOnModulePath = testResolveResult.getModuleNameSource() == ModuleNameSource.MODULEDESCRIPTOR;
        // Module paths are used only on Java 9 or later, when the mojo enables module paths and at
        // least one of the two directories is a named module.
        boolean hasModuleDescriptors = effectiveJvm.isJava9AtLeast() && testingMojo.useModulePath()
            && (isMainOnModulePath || isTestOnModulePath);

        if (!hasModuleDescriptors) {
            return new ModularityConfig(classpath, Collections.emptyList(), Collections.emptyList());
        } else if (isTestOnModulePath) {
            List<String> modularValues = new ArrayList<>();
            modularValues.add("--add-modules");
            modularValues.add(testResolveResult.getModuleDescriptor().name());
            return new ModularityConfig(Collections.emptyList(), classpath, modularValues);
        } else {
            // With the main module descriptor as the root, the location manager decides which
            // entries belong on the module path; the rest stay on the classpath.
            ResolvePathsRequest request = ResolvePathsRequest.ofPaths(classpath)
                .setIncludeAllProviders(true)
                .setJdkHome(jdkHome.toPath())
                .setIncludeStatic(true)
                .setModuleDescriptor(mainResolveResult.getModuleDescriptor());
            ResolvePathsResult resolvePathsResult = locationManager.resolvePaths(request);

            String mainModuleName = mainResolveResult.getModuleDescriptor().name();

            List<String> modularValues = new ArrayList<>();
            modularValues.add("--patch-module");
            // Backslashes in the test classes path are doubled, e.g. C:\p\test-classes becomes
            // C:\\p\\test-classes in the argument.
            modularValues.add(mainModuleName + "=" + testingMojo.getTestClassesDirectory().getAbsolutePath().replace("\\", "\\\\"));
            modularValues.add("--add-modules");
            modularValues.add(mainModuleName);
            modularValues.add("--add-reads");
            modularValues.add(mainModuleName + "=ALL-UNNAMED");
            // Exports each test class's package from the main module to unnamed code. For example,
            // com.acme.FooTest adds "main/com.acme=ALL-UNNAMED". A class with no dot uses its
            // whole name, and two classes in one package add the same pair twice.
            for (String clazz : selectedTestClassesNames) {
                String packageName;
                int lastDot = clazz.lastIndexOf('.');
                if (lastDot == -1) {
                    packageName = clazz;
                } else {
                    packageName = clazz.substring(0, lastDot);
                }
                modularValues.add("--add-exports");
                modularValues.add(mainModuleName + "/" + packageName + "=ALL-UNNAMED");

            }

            // Only the module path keys of the result are used, as the module path entries.
            return new ModularityConfig(
                resolvePathsResult.getClasspathElements(),
                resolvePathsResult.getModulepathElements().keySet(),
                modularValues
            );
        }
    }

    private static List<Path> resolveClasspath(Set<Path> providerClasspath, TestClasspath testClasspath) {
        return Classpath.of(
                Streams.stream(testClasspath.toClasspath())
                    .map(Paths::get)
                    .collect(Collectors.toList())
            )
            .plus(Classpath.of(providerClasspath))
            .toList();
    }

    /**
     * The JDK home is passed along so the module descriptor is read for that JDK, not the one
     * running Maven.
     */
    private ResolvePathResult resolveModulePath(File path, File jdkHome) throws IOException {
        return locationManager.resolvePath(ResolvePathRequest.ofFile(path).setJdkHome(jdkHome));
    }

    /**
     * Argument order is system properties, argLine, debug arguments, -ea, then the module flags.
     * Later entries can therefore override earlier ones where the JVM lets the last flag win.
     */
    private static List<String> buildJvmArguments(TestingMojo testingMojo, GoalExecution execution, ModularityConfig modularityConfig) throws Exception {
        Map<String, String> setupProperties = testingMojo.setupProperties();
        List<String> jvmArguments = new ArrayList<>(toSystemPropertyArgs(setupProperties));
        jvmArguments.addAll(splitArgLine(execution, testingMojo.getArgLine()));
        jvmArguments.addAll(splitArgLine(execution, testingMojo.getEffectiveDebugForkedProcess()));

        if (testingMojo.effectiveIsEnableAssertions()) {
            jvmArguments.add("-ea");
        }
        jvmArguments.addAll(modularityConfig.extraJvmArgs);
        return jvmArguments;
    }

    private static List<String> splitArgLine(GoalExecution execution, @Nullable String argLine) throws Exception {
        // Null becomes empty and every whitespace character, newlines included, becomes a space
        // before placeholders are replaced. For example, "-Xmx1g\n-Dx=@{v}" with v=1 becomes
        // ["-Xmx1g", "-Dx=1"]. translateCommandline keeps quoted parts together and throws on
        // unbalanced quotes, which fails the request.
        String normalizedArgLine = replacePropertyPlaceholders(
            CharMatcher.whitespace()
                .replaceFrom(Strings.nullToEmpty(argLine), ' '),
            execution.getProject().getProperties()
        );
        return Arrays.asList(CommandLineUtils.translateCommandline(normalizedArgLine));
    }

    /**
     * Replaces only @{name} forms from the project properties; ${...} and @{unknown} are left as
     * written. For example, "-javaagent:@{agent}" with agent=/a.jar becomes "-javaagent:/a.jar".
     */
    private static String replacePropertyPlaceholders(String unprocessed, Properties props) {
        String result = unprocessed;
        for (String name : props.stringPropertyNames()) {
            String placeholder = "@{" + name + "}";
            if (unprocessed.contains(placeholder)) {
                result = result.replace(placeholder, props.getProperty(name, ""));
            }
        }
        return result;
    }

    /**
     * A null map yields no arguments; each entry becomes one -D argument in the map's iteration
     * order.
     */
    private static List<String> toSystemPropertyArgs(@Nullable Map<String, String> systemProperties) {
        if (systemProperties == null) {
            return Collections.emptyList();
        }
        return systemProperties.entrySet().stream()
            .map(TestDistributionExecutionFactory::toSystemPropertyArg)
            .collect(Collectors.toList());
    }

    /**
     * A null value gives a bare flag: {foo=bar, flag=null} yields -Dfoo=bar and -Dflag.
     */
    private static String toSystemPropertyArg(Map.Entry<String, String> e) {
        if (e.getValue() == null) {
            return "-D" + e.getKey();
        } else {
            return "-D" + e.getKey() + "=" + e.getValue();
        }
    }

    private static Set<String> getExcludedEnvironmentVariables(TestingMojo testingMojo) {
        // The LinkedHashSet keeps the configured order and drops repeated names.
        return new LinkedHashSet<>(Arrays.asList(testingMojo.getExcludedEnvironmentVariables()));
    }

    /**
     * Describes what the executor needs for this goal. It names three content roots (execution
     * root, project directory, local repository) and builds the classpath from the provider
     * entries followed by files from classpath properties. Input roots without a root directory
     * are skipped, and processed resources are resolved with the charset each resource names. An
     * unknown charset name throws here and fails the request.
     */
    protected ExecutorConfiguration buildExecutorConfig(GoalExecution execution, InputProperties modulesExecutionConfig, Set<Path> providerClasspath, TestDistributionGoalConfiguration testDistributionGoalConfiguration) {
        ExecutorConfiguration.NamedRoot executionRoot = ExecutorConfiguration.NamedRoot.of("executionRoot", Paths.get(execution.getSession().getExecutionRootDirectory()));
        ExecutorConfiguration.NamedRoot projectDir = ExecutorConfiguration.NamedRoot.of("projectDir", execution.getProject().getBasedir().toPath());
        ExecutorConfiguration.NamedRoot mavenLocal = ExecutorConfiguration.NamedRoot.of("mavenLocal", Paths.get(execution.getSession().getLocalRepository().getBasedir()));
        List<ExecutorConfiguration.NamedRoot> contentRoots = ImmutableList.of(executionRoot, projectDir, mavenLocal);
        List<Path> classpath = Stream.concat(providerClasspath.stream(), modulesExecutionConfig.getClasspathProperties().stream()
            .flatMap(this::toPaths))
            .collect(Collectors.toList());
        List<ExecutorConfiguration.InputRoot> regularInputs = modulesExecutionConfig.getInputRoots().stream()
            .filter(input -> input.getRoot() != null)
            .map(input -> ExecutorConfiguration.InputRoot.of(input.getRoot().toPath(), input.getType() == TreeType.DIRECTORY))
            .collect(Collectors.toList());

        FileResolver resolver = FileResolvers.forExecution(execution);
        List<ExecutorConfiguration.ProcessedResource> processedResources = testDistributionGoalConfiguration.getProcessedResources()
            .stream()
            .map(resource -> ExecutorConfiguration.ProcessedResource.of(
                resource.getName(),
                resolver.resolve(resource.getFiles()).stream()
                    .map(File::toPath)
                    .collect(ImmutableSet.toImmutableSet()),
                Charset.forName(resource.getCharset())
            ))
            .collect(Collectors.toList());

        return ExecutorConfiguration.create(contentRoots, classpath, processedResources, regularInputs);
    }

    /**
     * With no include or exclude patterns, the configured files are returned as they are,
     * directories included. With patterns, each root is snapshotted and only matching regular
     * files are kept.
     */
    private Stream<Path> toPaths(InputProperties.FileProperty rootsConfiguration) {
        if (rootsConfiguration.getIncludes().isEmpty() && rootsConfiguration.getExcludes().isEmpty()) {
            // No include or exclude patterns, avoid snapshotting
            return rootsConfiguration.getFiles().stream().map(File::toPath);
        } else {
            return rootsConfiguration.getFiles().stream()
                .map(root -> fileSystemSnapshotter.snapshot(root, rootsConfiguration.getIncludes(), rootsConfiguration.getExcludes()))
                .flatMap(TestDistributionExecutionFactory::collectRegularFiles);
        }
    }

    /**
     * The visitor always continues, so the whole snapshot is walked. Directories and missing
     * entries add nothing, and only regular files become paths.
     */
    private static Stream<Path> collectRegularFiles(FileSystemSnapshot snapshot) {
        Stream.Builder<Path> paths = Stream.builder();
        snapshot.accept(fileSystemLocationSnapshot -> {
            if (fileSystemLocationSnapshot.getType() == FileType.RegularFile) {
                paths.add(Paths.get(fileSystemLocationSnapshot.getAbsolutePath()));
            }
            return SnapshotVisitResult.CONTINUE;
        });
        return paths.build();
    }

    private static int resolveForkCount(TestingMojo testingMojo, TestDistributionGoalConfiguration distributionConfiguration) {
        if (distributionConfiguration.isEnabled()) {
            // An unset maxLocalExecutors falls back to the mojo's effective fork count.
            return ObjectUtils.firstNonNull(distributionConfiguration.getMaxLocalExecutors(), testingMojo.getEffectiveForkCount());
        } else {
            return testingMojo.getEffectiveForkCount();
        }
    }

    @Nullable
    private static Long resolveForksPerSession(TestingMojo testingMojo) {
        // Reusing forks gives null, which leaves forks per session unset; without reuse each
        // session gets exactly 1 fork.
        return testingMojo.isReuseForks() ? null : 1L;
    }

    RerunPolicy createRerunPolicy(TestingMojo testingMojo) {
        // Only the rerun count comes from the mojo; the other two arguments are fixed for every
        // request.
        return RerunPolicy.normalized(testingMojo.getRerunFailingTestsCount(), 0, true);
    }

    /**
     * Carries the three results of module resolution together. The constructor stores the given
     * collections without copying them, so callers must not change them afterwards.
     */
    private static final class ModularityConfig {

        private final Collection<Path> classpath;
        private final Collection<Path> modulepath;
        private final Collection<String> extraJvmArgs;

        private ModularityConfig(Collection<Path> classpath, Collection<Path> modulepath, Collection<String> extraJvmArgs) {
            this.classpath = classpath;
            this.modulepath = modulepath;
            this.extraJvmArgs = extraJvmArgs;
        }

    }

}
