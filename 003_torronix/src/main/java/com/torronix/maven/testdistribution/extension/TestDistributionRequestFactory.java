/*
 * Turns a Surefire-style test mojo configuration and the goal configuration into one
 * TestDistributionRequest. The request says how to fork test JVMs, which workspace files to ship,
 * how many local and remote executors to use, and whether predictive test selection applies.
 * createRequest delegates to buildRequest, which validates timeouts and builds fork options (JVM
 * executable, class path or module path, JVM arguments). It then builds workspace options from
 * task input and output properties and a test discovery command with filters, and narrows the
 * executor limits when debugging is on. The three injected collaborators are the only shared
 * state, and they are used only while building fork and workspace options.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.annotation.Nullable;
import com.torronix.enterprise.common.compare.Comparisons;
import com.torronix.enterprise.common.compare.NumberComparisons;
import com.torronix.enterprise.common.time.DurationFormatter;
import com.torronix.enterprise.common.util.UserProperties;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.enterprise.testdistribution.broker.protocol.shared.id.BuildIdentifier;
import com.torronix.enterprise.testdistribution.client.context.TestDistributionOptions;
import com.torronix.enterprise.testdistribution.client.context.TestDistributionRequest;
import com.torronix.enterprise.testdistribution.client.context.TestSelectionRequest;
import com.torronix.enterprise.testdistribution.client.executor.WorkspaceOptions;
import com.torronix.enterprise.testdistribution.client.executor.WorkspaceOptions.OutputLocation;
import com.torronix.enterprise.testdistribution.client.executor.WorkspaceOptions.WorkspaceLocation;
import com.torronix.enterprise.testdistribution.client.identity.BuildIdentity;
import com.torronix.enterprise.testdistribution.client.identity.ProjectIdentity;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaExecArguments;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaExecutable;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.DiscoverTestsCommand;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.MustRunCriteria;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.RerunPolicy;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestFilters;
import com.torronix.enterprise.testselection.common.model.api.v1.TestTargetInputs;
import com.torronix.enterprise.version.SurefireVersion;
import com.torronix.maven.common.execution.ExecutionContext;
import com.torronix.maven.common.jvm.JvmVersion;
import com.torronix.maven.common.jvm.JvmVersionDetector;
import com.torronix.maven.common.jvm.JvmVersionDetector.JvmKind;
import com.torronix.maven.core.internal.context.BuildContext;
import com.torronix.maven.core.internal.properties.TaskProperties;
import com.torronix.maven.core.internal.properties.TaskProperties.TaskProperty;
import com.torronix.maven.core.internal.snapshot.FileSystemSnapshotter;
import com.torronix.maven.extension.internal.dep.com.google.common.base.CharMatcher;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Splitter;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Strings;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Streams;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.LocationManager;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ResolvePathRequest;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ResolvePathResult;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ResolvePathsRequest;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.languages.java.jpms.ResolvePathsResult;
import com.torronix.maven.testdistribution.extension.PredictiveTestSelectionGoalConfiguration.MustRunCriteriaConfiguration;
import com.torronix.maven.testdistribution.extension.surefire.ForkedJvm;
import com.torronix.maven.testdistribution.extension.surefire.TestMojoConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.StringUtils;
import org.gradle.internal.file.FileType;
import org.gradle.internal.file.TreeType;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.SnapshotVisitResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torronix.enterprise.testdistribution.client.context.TestDistributionRequest.FORKED_VM_SHUTDOWN_TIMEOUT;
import static com.torronix.enterprise.version.buildagent.BuildAgentType.MAVEN;
import static com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils.firstNonNull;
import static com.torronix.maven.testdistribution.extension.TestDistributionDefaults.WAIT_TIMEOUT;
import static java.util.Objects.requireNonNull;
import static org.codehaus.plexus.util.cli.CommandLineUtils.translateCommandline;

@Singleton
@SuppressFBWarnings(value = "SECPTI", justification = "Reading client-provided paths is intentional. It's a build tool after all :)")
public class TestDistributionRequestFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestDistributionRequestFactory.class);
    /**
     * Passed unchanged to ForkOptions. It is written in Surefire's ${...} property syntax, so
     * values configured for Surefire keep the same token.
     */
    private static final String FORK_NUMBER_PLACEHOLDER = "${surefire.forkNumber}";

    /**
     * Resolves JPMS module descriptors for the main and test outputs and splits the test path into
     * class path and module path entries.
     */
    private final LocationManager locationManager;
    /**
     * Runs against the forked JVM executable to learn its major version.
     */
    private final JvmVersionDetector jvmVersionDetector;
    /**
     * Expands input properties that carry include or exclude patterns into snapshots, which are
     * then reduced to their regular files.
     */
    private final FileSystemSnapshotter fileSystemSnapshotter;

    /**
     * Injected once by the container; as a singleton, the factory shares these collaborators
     * across every request it builds.
     */
    @Inject
    public TestDistributionRequestFactory(
        LocationManager locationManager,
        JvmVersionDetector jvmVersionDetector,
        FileSystemSnapshotter fileSystemSnapshotter
    ) {
        this.locationManager = locationManager;
        this.jvmVersionDetector = jvmVersionDetector;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
    }

    /**
     * Wraps buildRequest so that callers only see Maven mojo exceptions. Any other exception,
     * including runtime ones such as a null working directory, becomes a MojoExecutionException
     * with the message "Failed to read mojo configuration".
     */
    TestDistributionRequest createRequest(
        TestMojoConfig testingMojo,
        BuildContext context,
        GoalConfiguration goalConfiguration,
        Supplier<Optional<TestTargetInputs>> goalInputsSupplier,
        BooleanSupplier buildScanPublishAlways,
        BooleanSupplier captureTargetInputFiles
    ) throws MojoFailureException, MojoExecutionException {
        try {
            return buildRequest(testingMojo, context, goalConfiguration, goalInputsSupplier, buildScanPublishAlways, captureTargetInputFiles);

        } catch (MojoFailureException | MojoExecutionException e) {
            // Rethrown as is, so that a configuration error such as a non-positive timeout stays a
            // MojoFailureException instead of being reclassified by the catch below.
            throw e;

        } catch (Exception e) {
            throw new MojoExecutionException("Failed to read mojo configuration", e);
        }
    }

    /**
     * Steps run in dependency order: fork options must exist before shouldRunAllTests, and that
     * result must exist before the discovery command and the test selection request. The debug
     * adjustments come last so they override every executor limit computed earlier.
     */
    private TestDistributionRequest buildRequest(
        TestMojoConfig testingMojo, BuildContext context, GoalConfiguration goalConfiguration, Supplier<Optional<TestTargetInputs>> goalInputsSupplier, BooleanSupplier buildScanPublishAlways, BooleanSupplier captureTargetInputFiles
    ) throws Exception {

        // Only logs; unsupported properties never fail the build.
        warnUnsupportedProperties(context.getExecution());

        TestDistributionGoalConfiguration testDistributionGoalConfiguration = goalConfiguration.getTestDistribution();
        PredictiveTestSelectionGoalConfiguration testSelectionGoalConfiguration = goalConfiguration.getTestSelection();

        // Uses the configured seconds or the shared default, and the default is validated too. A
        // configured 0 fails with "forkedVMShutdownTimeoutInSeconds must be positive but was 0".
        Duration forkedVMShutdownTimeout = validatePositiveDuration("forkedVMShutdownTimeoutInSeconds", Optional.ofNullable(testDistributionGoalConfiguration.getForkedVMShutdownTimeoutInSeconds()).map(Duration::ofSeconds).orElse(FORKED_VM_SHUTDOWN_TIMEOUT));
        // Also resolves the JVM, the class path or module path, and the JVM arguments; this can
        // fail on JVM detection or module resolution.
        ForkOptions forkOptions = createForkOptions(testingMojo, context.getExecution(), forkedVMShutdownTimeout);
        WorkspaceOptions workspaceOptions = createWorkspaceOptions(context.getExecution(), context.getTaskProperties());

        Duration waitTimeout = validatePositiveDuration("waitTimeoutInSeconds", Optional.ofNullable(testDistributionGoalConfiguration.getWaitTimeoutInSeconds()).map(Duration::ofSeconds).orElse(WAIT_TIMEOUT));

        // Collecting into a TreeSet sorts the requirements by their natural order and drops
        // duplicates, so listing the same requirement twice yields one entry.
        Set<BuildRequirement> requirements = testDistributionGoalConfiguration.getRequirements().stream()
            .map(BuildRequirement::of)
            .collect(Collectors.toCollection(TreeSet::new));

        RerunPolicy retryConfig = createRetryConfig(testingMojo);

        // When true, the Optional on the next line is filtered to empty, so the discovery command
        // gets no must-run criteria.
        boolean mustRunAllTests = shouldRunAllTests(context, testSelectionGoalConfiguration, forkOptions);
        DiscoverTestsCommand discoverTestsCommand = createDiscoverTestsCommand(testingMojo, Optional.of(testSelectionGoalConfiguration.getMustRunCriteria()).filter(__ -> !mustRunAllTests));

        // See resolveLocalExecutors: when distribution is disabled, the Surefire fork count is
        // used regardless of maxLocalExecutors.
        int maxLocalExecutors = resolveLocalExecutors(testingMojo, testDistributionGoalConfiguration);
        // Null when forks are reused, 1 when reuseForks is false.
        Long forkEvery = resolveForkEvery(testingMojo);
        // May stay null when not configured; only an explicit value reaches the request.
        Integer maxRemoteExecutors = testDistributionGoalConfiguration.getMaxRemoteExecutors();
        // An unset value stays null; a set value must be positive. Example: 0 ms fails, 250 ms
        // passes through.
        Duration preferredMaxDuration = optionalPositiveDuration("preferredMaxDurationInMillis", Optional.ofNullable(testDistributionGoalConfiguration.getPreferredMaxDurationInMillis()).map(Duration::ofMillis).orElse(null));
        // Unset means remote execution is not preferred.
        boolean remoteExecutionPreferred = Optional.ofNullable(testDistributionGoalConfiguration.getRemoteExecutionPreferred()).orElse(false);

        // A preference for remote execution is dropped when remote executors are capped at zero,
        // since no remote executor could be used.
        if (NumberComparisons.isEqual(maxRemoteExecutors, 0)) {
            remoteExecutionPreferred = false;
        }

        // Any non-empty debugForkedProcess value switches to a single local partition. A local
        // limit of 0 is rejected here because nothing could run where the debugger attaches.
        // Remote execution is switched off entirely and forkEvery is cleared.
        if (isDebugForkedProcess(testingMojo)) {
            if (maxLocalExecutors == 0) {
                throw new MojoFailureException("maxLocalExecutors has to be greater than 0 in order to enable debugging");
            }
            context.getExecution().getConsole().log("Restricting execution to a single local partition to support debugging.");
            maxLocalExecutors = 1;
            maxRemoteExecutors = 0;
            forkEvery = null;
            remoteExecutionPreferred = false;
        }

        // Unlike the other durations, 0 is accepted here and, per the error text, deactivates the
        // timeout. Only negative values fail; for example, -5 is reported through
        // DurationFormatter.
        Optional<Duration> requestTimeout = Optional.ofNullable(testSelectionGoalConfiguration.getRequestTimeoutInSeconds()).map(Duration::ofSeconds);
        if (requestTimeout.isPresent() && requestTimeout.get().isNegative()) {
            throw new MojoFailureException("requestTimeoutInSeconds has to be either 0 to deactivate, or larger than 0, but was " + DurationFormatter.format(requestTimeout.get()));
        }

        // maxLocalExecutors, maxRemoteExecutors, forkEvery and remoteExecutionPreferred carry the
        // values from the debug override above, if it applied.
        return TestDistributionRequest.of(
            createBuildIdentity(context.getExecution()),
            createProjectIdentity(context.getExecution()),
            discoverTestsCommand,
            forkOptions,
            workspaceOptions,
            forkEvery,
            maxLocalExecutors,
            maxRemoteExecutors,
            remoteExecutionPreferred,
            preferredMaxDuration,
            waitTimeout,
            requirements,
            retryConfig,
            true,
            TestDistributionOptions.of(testDistributionGoalConfiguration.isEnabled()),
            createTestSelection(testSelectionGoalConfiguration, requestTimeout, goalInputsSupplier, buildScanPublishAlways, captureTargetInputFiles, mustRunAllTests)
        );
    }

    /**
     * All tests run when selection is disabled, when the fork options demand it, or when a user
     * property named test or it.test is set. For example, running Maven with -Dtest=FooTest
     * bypasses predictive selection for this goal.
     */
    private static boolean shouldRunAllTests(BuildContext context, PredictiveTestSelectionGoalConfiguration testSelectionGoalConfiguration, ForkOptions forkOptions) {
        return !testSelectionGoalConfiguration.isEnabled() || forkOptions.requiresAllTests() || UserProperties.anyMatch(context.getExecution().getSession().getUserProperties(), properties -> properties.get("test") != null || properties.get("it.test") != null);
    }

    /**
     * Identifies the project as groupId:artifactId and the execution as
     * goalPrefix:goal@executionId, for example "com.example:app" and "surefire:test@default-test".
     */
    private static ProjectIdentity createProjectIdentity(ExecutionContext execution) {
        MavenProject project = execution.getProject();
        MojoExecution mojoExecution = execution.getMojoExecution();
        return ProjectIdentity.of(
            project.getGroupId() + ":" + project.getArtifactId(),
            mojoExecution.getMojoDescriptor().getPluginDescriptor().getGoalPrefix() + ":" + mojoExecution.getGoal() + "@" + mojoExecution.getExecutionId()
        );
    }

    /**
     * Names the build after the top-level project and uses the execution context's toString as the
     * build identifier, so that identifier is only as distinct as that string.
     */
    private static BuildIdentity createBuildIdentity(ExecutionContext execution) {
        return BuildIdentity.of(
            execution.getSession().getTopLevelProject().getName(),
            BuildIdentifier.of(execution.toString())
        );
    }

    /**
     * When selection is enabled, mustRunAllTests is still forwarded, so selection can be active
     * yet forced to keep every test. When it is disabled, a disabled request for the Maven agent
     * type is returned and the other arguments are ignored.
     */
    private static TestSelectionRequest createTestSelection(
        PredictiveTestSelectionGoalConfiguration testSelectionGoalConfiguration,
        Optional<Duration> requestTimeout,
        Supplier<Optional<TestTargetInputs>> goalInputsSupplier,
        BooleanSupplier buildScanPublishAlways,
        BooleanSupplier captureTargetInputFiles,
        boolean mustRunAllTests
    ) {
        if (testSelectionGoalConfiguration.isEnabled()) {
            return TestSelectionRequest.of(true, MAVEN, requestTimeout, goalInputsSupplier, Optional.empty(), buildScanPublishAlways, captureTargetInputFiles, mustRunAllTests);
        } else {
            return TestSelectionRequest.disabled(MAVEN);
        }
    }

    @Nullable
    private static Duration optionalPositiveDuration(String propertyName, @Nullable Duration value) throws MojoFailureException {
        // Null passes through untouched, so an absent setting is never validated.
        return value == null ? null : validatePositiveDuration(propertyName, value);
    }

    /**
     * Rejects zero and negative durations. The message shows getSeconds(), which rounds toward
     * negative infinity: a Duration.ofMillis(-500) is reported as -1 and ofMillis(0) as 0.
     */
    private static Duration validatePositiveDuration(String propertyName, Duration value) throws MojoFailureException {
        if (value.isNegative() || Comparisons.isEqual(value, Duration.ZERO)) {
            throw new MojoFailureException(String.format("%s must be positive but was %d", propertyName, value.getSeconds()));
        }
        return value;
    }

    private static void warnUnsupportedProperties(ExecutionContext goalExecution) {
        // The sorted set yields the warning in alphabetical order, joined as 'a', 'b'.
        SortedSet<String> unsupportedProperties = UnsupportedPropertiesChecker.findUnsupported(goalExecution);
        if (!unsupportedProperties.isEmpty()) {
            LOGGER.warn("The following configuration properties are not supported by Gradle Enterprise Test Distribution and will be ignored: '{}'",
                String.join("', '", unsupportedProperties));
        }
    }

    private static boolean isDebugForkedProcess(TestMojoConfig testingMojo) {
        // Any non-empty value counts, whatever its content; null and "" do not.
        return StringUtils.isNotEmpty(testingMojo.getDebugForkedProcess());
    }

    /**
     * Combines the scanned test classes, JUnit 5 engine and tag filters, and JUnit configuration
     * parameters into the command the launcher uses to discover tests.
     */
    private static DiscoverTestsCommand createDiscoverTestsCommand(TestMojoConfig testingMojo, Optional<MustRunCriteriaConfiguration> mustRunCriteria) throws Exception {
        Set<String> selectedClassNames = scanTestClassNames(testingMojo);
        TestFilters testFilters = TestFilters.builder()
            .setIncludeEngines(toEngineList(testingMojo.getIncludeJUnit5Engines()))
            .setExcludeEngines(toEngineList(testingMojo.getExcludeJUnit5Engines()))
            .setIncludeTags(splitGroups(testingMojo.getGroups()))
            .setExcludeTags(splitGroups(testingMojo.getExcludedGroups()))
            .build();
        Map<String, String> configurationParameters = getConfigurationParameters(testingMojo);

        // An empty Optional, either from all tests being forced or from absent configuration,
        // becomes the empty must-run criteria instead of null.
        return DiscoverTestsCommand.create(
            selectedClassNames,
            testFilters,
            configurationParameters,
            mustRunCriteria.map(it -> MustRunCriteria.create(it.getIncludeClasses(), it.getIncludeAnnotationClasses())).orElseGet(MustRunCriteria::emptyMustRunCriteria)
        );
    }

    private static Set<String> scanTestClassNames(TestMojoConfig testingMojo) throws Exception {
        // LinkedHashSet keeps the scan order and drops duplicate class names. Each call rescans,
        // and resolveModularityConfig calls this a second time for patched modules.
        return new LinkedHashSet<>(testingMojo.scanForTestClasses().getClasses());
    }

    private static List<String> toEngineList(@Nullable String[] engineIds) {
        // A null array from the mojo means no engine filter and becomes an empty list.
        return engineIds == null ? Collections.emptyList() : Arrays.asList(engineIds);
    }

    private static List<String> splitGroups(@Nullable String groups) {
        // Splits on commas without trimming, so "fast, slow" yields "fast" and " slow". A null
        // value yields an empty list, while "" yields one empty string.
        return groups == null ? Collections.emptyList() : Splitter.on(',').splitToList(groups);
    }

    private static Map<String, String> getConfigurationParameters(TestMojoConfig testingMojo) {
        Properties properties = testingMojo.getProperties();
        // Read from the Surefire properties map; when the key is absent, "" parses to an empty
        // map.
        String configurationParameters = properties.getProperty("configurationParameters", "");
        return parseConfigurationParameters(configurationParameters);
    }

    /**
     * parse string of the system properties format into Map
     */
    private static Map<String, String> parseConfigurationParameters(String configurationParameters) {
        // Uses java.util.Properties syntax, so "a=1" and "b: 2" on separate lines give {a=1, b=2}.
        // A repeated key keeps its last value. The IOException is rethrown unchecked because this
        // method declares no checked exceptions.
        try (StringReader reader = new StringReader(configurationParameters)) {
            Properties props = new Properties();
            props.load(reader);
            return props.stringPropertyNames().stream()
                .collect(Collectors.toMap(Function.identity(), props::getProperty));
        } catch (IOException e) {
            throw new UncheckedIOException("Error reading configurationParameters", e);
        }
    }

    /**
     * Modularity is resolved first because it supplies both the class path and module path and the
     * extra JVM arguments that buildJvmArgs appends. requireNonNull makes a missing working
     * directory fail with a NullPointerException, which createRequest wraps.
     */
    ForkOptions createForkOptions(TestMojoConfig testingMojo, ExecutionContext execution, Duration forkedVMShutdownTimeout) throws Exception {
        Map<String, String> explicitlyConfiguredEnvironmentVariables = testingMojo.getEnvironmentVariables();

        ModularityConfig modularityConfig = resolveModularityConfig(testingMojo, execution);

        return ForkOptions.of(
            resolveJvm(testingMojo),
            requireNonNull(testingMojo.getWorkingDirectory()).toPath(),
            JavaExecArguments.of(modularityConfig.classpath),
            JavaExecArguments.of(modularityConfig.modulepath),
            buildJvmArgs(testingMojo, execution, modularityConfig),
            explicitlyConfiguredEnvironmentVariables,
            getExcludedEnvironmentVariables(testingMojo),
            FORK_NUMBER_PLACEHOLDER,
            forkedVMShutdownTimeout
        );
    }

    private JavaExecutable resolveJvm(TestMojoConfig testingMojo)
        throws Exception {
        // The major version detected here lets later steps tell which JVM features the forked
        // process supports.
        Path executablePath = testingMojo.getEffectiveJvm().calculateJvmExecutable();
        JvmVersion version = jvmVersionDetector.detect(JvmKind.JAVA, executablePath.toString());
        return JavaExecutable.of(executablePath, version.getMajorVersion());
    }

    private ModularityConfig resolveModularityConfig(TestMojoConfig testingMojo, ExecutionContext execution)
        throws Exception {
        // Each test class path string becomes a Path; this list is reused unchanged for every
        // outcome below.
        List<Path> paths = Streams.stream(testingMojo.generateTestClasspath().toClasspath())
            .map(Paths::get)
            .collect(Collectors.toList());

        SurefireVersion surefireVersion = SurefireVersion.of(execution.getMojoExecution().getVersion());
        // Surefire older than 3.0.0-M5, such as 2.22.2, always gets a plain class path with no
        // module arguments.
        if (!Comparisons.isAtLeast(surefireVersion, SurefireVersion.of("3.0.0-M5"))) {
            return new ModularityConfig(paths, Collections.emptyList(), Collections.emptyList());
        }

        ForkedJvm jvm = testingMojo.getEffectiveJvm();
        File javaHome = jvm.getJdkHome();

        ResolvePathResult mainModule = resolvePath(testingMojo.getMainBuildPath(), javaHome);
        ResolvePathResult testModule = resolvePath(testingMojo.getTestClassesDirectory(), javaHome);

        // A non-null module name source means the location resolved to a named module, either from
        // a descriptor or by another naming rule.
        boolean hasMainModule = mainModule.getModuleNameSource() != null;
        boolean hasTestModule = testModule.getModuleNameSource() != null;

        // The module path is used only on Java 9 or later, when useModulePath is on, and when at
        // least one of the two outputs is a module.
        boolean canUseModulePath = jvm.isJava9AtLeast()
            && testingMojo.useModulePath()
            && (hasMainModule || hasTestModule);

        if (!canUseModulePath) {
            return new ModularityConfig(paths, Collections.emptyList(), Collections.emptyList());
        }

        // When the test output is its own module, the whole path goes on the module path and only
        // that module is added explicitly.
        if (hasTestModule) { // modular project
            List<String> args = new ArrayList<>();
            args.add("--add-modules");
            args.add(testModule.getModuleDescriptor().name());
            return new ModularityConfig(Collections.emptyList(), paths, args);
        } else { // patched module
            // Without a test module, the test classes are patched into the main module.
            // LocationManager splits the path into class path and module path entries using the
            // main module's descriptor.
            ResolvePathsRequest<Path> request = ResolvePathsRequest.ofPaths(paths)
                .setModuleDescriptor(mainModule.getModuleDescriptor())
                .setJdkHome(javaHome.toPath());
            ResolvePathsResult<Path> resolvedPaths = locationManager.resolvePaths(request);

            String moduleName = mainModule.getModuleDescriptor().name();

            List<String> args = new ArrayList<>();
            args.add("--patch-module");
            // Backslashes in the test classes path are doubled, so C:\p\test-classes is emitted as
            // C:\\p\\test-classes.
            args.add(moduleName + "=" + testingMojo.getTestClassesDirectory().getAbsolutePath().replace("\\", "\\\\"));
            args.add("--add-modules");
            args.add(moduleName);
            args.add("--add-reads");
            args.add(moduleName + "=ALL-UNNAMED");
            // Exports each test class's package to unnamed modules. com.acme.FooTest yields
            // com.acme, and a class with no dot uses its whole name. A package holding several
            // tests is exported once per class.
            for (String klass : scanTestClassNames(testingMojo)) {
                int dot = klass.lastIndexOf('.');
                String exported = dot == -1 ? klass : klass.substring(0, dot);
                args.add("--add-exports");
                args.add(moduleName + "/" + exported + "=" + "ALL-UNNAMED");
            }
            // Only module path keys are kept, since the JVM arguments just need the paths.
            return new ModularityConfig(resolvedPaths.getClasspathElements(), resolvedPaths.getModulepathElements().keySet(), args);
        }
    }

    private ResolvePathResult resolvePath(File path, File javaHome) throws IOException {
        // Resolution uses the forked JVM's JDK home, so system modules match the JVM that will run
        // the tests.
        return locationManager.resolvePath(ResolvePathRequest.ofFile(path).setJdkHome(javaHome));
    }

    /**
     * Immutable holder for one of three shapes: class path only; module path plus --add-modules;
     * or split paths plus patch, read and export arguments.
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

    /**
     * Arguments are ordered as system properties, argLine, debug arguments, -ea, and then module
     * arguments, and this order is kept in the forked command line.
     */
    private static List<String> buildJvmArgs(
        TestMojoConfig testingMojo, ExecutionContext execution, ModularityConfig modularityConfig
    ) throws Exception {
        Map<String, String> systemProperties = testingMojo.setupProperties();
        List<String> jvmArgs = new ArrayList<>(toSystemPropertyArgs(systemProperties));
        jvmArgs.addAll(parseArgLine(execution, testingMojo.getArgLine()));
        jvmArgs.addAll(parseArgLine(execution, testingMojo.getEffectiveDebugForkedProcess()));
        if (testingMojo.effectiveIsEnableAssertions()) {
            jvmArgs.add("-ea");
        }
        jvmArgs.addAll(modularityConfig.extraJvmArgs);
        return jvmArgs;
    }

    private static List<String> parseArgLine(ExecutionContext execution, @Nullable String propertyValue) throws Exception {
        // Turns every whitespace character, including newlines, into a space, so a multi-line
        // argLine parses as one command line; null becomes "".
        String argLine = CharMatcher.whitespace().replaceFrom(Strings.nullToEmpty(propertyValue), ' ');
        String interpolatedArgLine = interpolate(argLine, execution.getProject().getProperties());
        // Splits while honouring quotes. For example, "-Xmx@{mem} -Dx=1" with mem=512m gives
        // "-Xmx512m" and "-Dx=1".
        String[] splitArgLine = translateCommandline(interpolatedArgLine);
        return Arrays.asList(splitArgLine);
    }

    /**
     * Replaces only @{key} forms whose key is a project property; ${...} and unknown @{...} stay
     * as written. The containment check looks at the original text, not the text after earlier
     * replacements.
     */
    private static String interpolate(String unprocessed, Properties props) {
        String interpolated = unprocessed;
        for (String key : props.stringPropertyNames()) {
            String field = "@{" + key + "}";
            if (unprocessed.contains(field)) {
                interpolated = interpolated.replace(field, props.getProperty(key, ""));
            }
        }
        return interpolated;
    }

    private static List<String> toSystemPropertyArgs(@Nullable Map<String, String> systemProperties) {
        // A null map from setupProperties means no -D arguments.
        if (systemProperties == null) {
            return Collections.emptyList();
        }

        return systemProperties.entrySet().stream()
            .map(TestDistributionRequestFactory::toSystemPropertyArg)
            .collect(Collectors.toList());
    }

    private static String toSystemPropertyArg(Map.Entry<String, String> property) {
        // A null value yields a bare -Dkey without "=".
        if (property.getValue() == null) {
            return "-D" + property.getKey();
        }
        // -Dkey=value
        return "-D" + property.getKey() + "=" + property.getValue();
    }

    private static Set<String> getExcludedEnvironmentVariables(TestMojoConfig testingMojo) {
        // Keeps the configured order and removes duplicate variable names.
        return new LinkedHashSet<>(Arrays.asList(testingMojo.getExcludedEnvironmentVariables()));
    }

    /**
     * Declares three named roots (execution root, project directory, local repository) plus the
     * files to ship and the outputs to collect. Outputs without a file are skipped, and each
     * output records whether it is a directory tree.
     */
    protected WorkspaceOptions createWorkspaceOptions(ExecutionContext execution, TaskProperties properties) {
        WorkspaceLocation sessionRoot = WorkspaceLocation.of("executionRoot", Paths.get(execution.getSession().getExecutionRootDirectory()));
        WorkspaceLocation projectDir = WorkspaceLocation.of("projectDir", execution.getProject().getBasedir().toPath());
        WorkspaceLocation mavenLocal = WorkspaceLocation.of("mavenLocal", Paths.get(execution.getSession().getLocalRepository().getBasedir()));

        // Each input property may contribute raw files or, with patterns, only the matching
        // regular files.
        List<Path> inputFiles = properties.getInputProperties().stream().flatMap(this::collectInputPaths).collect(Collectors.toList());

        List<OutputLocation> outputs = properties.getOutputProperties().stream()
            .filter(p -> p.getFile() != null)
            .map(p -> OutputLocation.of(p.getFile().toPath(), p.getTreeType() == TreeType.DIRECTORY))
            .collect(Collectors.toList());

        return WorkspaceOptions.of(
            ImmutableList.of(sessionRoot, projectDir, mavenLocal),
            inputFiles,
            Collections.emptyList(),
            outputs
        );
    }

    private Stream<Path> collectInputPaths(TaskProperty property) {
        // With no include or exclude patterns, the files are taken as they are, so directories
        // stay directories.
        if (property.getIncludes().isEmpty() && property.getExcludes().isEmpty()) {
            return property.getFiles().stream().map(File::toPath);
        }

        // Each root file is snapshotted with the property's patterns and then reduced to regular
        // files.
        return property.getFiles().stream().map(e -> fileSystemSnapshotter.snapshot(e, property.getIncludes(), property.getExcludes()))
            .flatMap(TestDistributionRequestFactory::collectRegularFiles);
    }

    /**
     * Walks the whole snapshot and collects only regular files, skipping directories and missing
     * entries. Returning CONTINUE at every location makes sure no subtree is cut short.
     */
    private static Stream<Path> collectRegularFiles(FileSystemSnapshot snapshot) {
        Stream.Builder<Path> files = Stream.builder();
        snapshot.accept(location -> {
            if (location.getType() == FileType.RegularFile) {
                files.add(Paths.get(location.getAbsolutePath()));
            }
            return SnapshotVisitResult.CONTINUE;
        });
        return files.build();
    }

    /**
     * With distribution enabled, maxLocalExecutors wins when set, otherwise the Surefire fork
     * count is used. For example, an unset limit with a fork count of 4 gives 4; with distribution
     * disabled, the fork count alone applies.
     */
    private static int resolveLocalExecutors(TestMojoConfig testingMojo, TestDistributionGoalConfiguration configuration) {
        if (configuration.isEnabled()) {
            return firstNonNull(configuration.getMaxLocalExecutors(), testingMojo.getEffectiveForkCount());
        } else {
            return testingMojo.getEffectiveForkCount();
        }
    }

    /**
     * Null leaves forkEvery unset when forks are reused; 1 is requested when they are not.
     */
    @Nullable
    private static Long resolveForkEvery(TestMojoConfig testingMojo) {
        return testingMojo.isReuseForks() ? null : 1L;
    }

    RerunPolicy createRetryConfig(TestMojoConfig testingMojo) {
        // The rerun count comes from Surefire's rerunFailingTestsCount, and the other two
        // arguments are fixed.
        return RerunPolicy.normalized(testingMojo.getRerunFailingTestsCount(), 0, true);
    }
}
