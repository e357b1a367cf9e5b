/*
 * Holds every test distribution and predictive selection setting for one project as a
 * ConfigurationSetting, each registered in one shared registry as its field initializer runs.
 * configure binds XML values into all registered settings and then applies system properties, and
 * only a normal return marks the object initialized. The inner option classes are non-static, so
 * their initializers reach the outer registry and project. TestDistributionConfiguration.from
 * builds one of these per execution and exposes it through a proxy.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.testacceleration.client.selection.PredictiveTestSelectionService;
import com.torronix.maven.common.configuration.ConfigurationSetting;
import com.torronix.maven.common.configuration.ConfigurationUtils;
import com.torronix.maven.common.configuration.SystemPropertyEvaluator;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.obfuscation.KeepNonTransientFieldNames;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.project.MavenProject;

@KeepNonTransientFieldNames
public class TestDistributionSettings {

    /**
     * A TypeToken captures the generic Set<String>, which a plain Class literal cannot express.
     */
    private static final TypeToken<Set<String>> STRING_SET_TYPE = new TypeToken<Set<String>>() {
    };

    /**
     * Set only after configure returns normally; an exception from the XML step leaves it false.
     */
    private boolean initialized = false;

    private final MavenProject project;

    public TestDistributionSettings(MavenProject project) {
        this.project = project;
    }

    boolean isInitialized() {
        return initialized;
    }

    /**
     * The supplier is called inside the try, so system properties are still applied when producing
     * or applying the XML throws; the exception then propagates and initialized stays false.
     */
    void configure(Supplier<PomConfiguration> xmlConfigurationSupplier, SystemPropertyEvaluator systemPropertyEvaluator) {
        List<ConfigurationSetting> settings = registry.getSettings();
        try {
            PomConfiguration xmlConfiguration = xmlConfigurationSupplier.get();
            settings.forEach(setting -> setting.configureFromXml(xmlConfiguration));
        } finally {
            // Runs after the XML pass for every setting, so system properties are applied second.
            settings.forEach(setting -> setting.configureFromSystemProperties(systemPropertyEvaluator));
        }
        this.initialized = true;
    }

    /**
     * Must stay declared before testDistribution and testSelection: instance initializers run in
     * textual order, and the option classes call registry.register from their own initializers.
     */
    private final ConfigurationSetting.Registry<PomConfiguration> registry = ConfigurationSetting.newRegistry();
    final DistributionOptions testDistribution = new DistributionOptions();
    final SelectionOptions testSelection = new SelectionOptions();

    @KeepNonTransientFieldNames
    class DistributionOptions {

        /**
         * Defaults to false when neither XML nor a system property sets it, which also makes
         * isTestDistributionEnabled false.
         */
        final ConfigurationSetting<PomConfiguration, Boolean> enabled = registry.register(Boolean.class)
            .fromXml(config -> config.distribution.enabled)
            .systemProperties(DistributionSystemProperties.ENABLED.all())
            .defaultValue(false);

        /**
         * No default is registered, unlike the boolean flags.
         */
        final ConfigurationSetting<PomConfiguration, Integer> maxLocalExecutors = registry.register(Integer.class)
            .fromXml(config -> config.distribution.maxLocalExecutors)
            .systemProperties(DistributionSystemProperties.MAX_LOCAL_EXECUTORS.all());

        final ConfigurationSetting<PomConfiguration, Integer> maxRemoteExecutors = registry.register(Integer.class)
            .fromXml(config -> config.distribution.maxRemoteExecutors)
            .systemProperties(DistributionSystemProperties.MAX_REMOTE_EXECUTORS.all());

        final ConfigurationSetting<PomConfiguration, Boolean> remoteExecutionPreferred = registry.register(Boolean.class)
            .fromXml(config -> config.distribution.remoteExecutionPreferred)
            .systemProperties(DistributionSystemProperties.REMOTE_EXECUTION_PREFERRED.all())
            .defaultValue(false);

        final ConfigurationSetting<PomConfiguration, Long> preferredMaxDurationInMillis = registry.register(Long.class)
            .fromXml(config -> config.distribution.preferredMaxDurationInMillis)
            .systemProperties(DistributionSystemProperties.PREFERRED_MAX_DURATION.all());

        final ConfigurationSetting<PomConfiguration, Integer> waitTimeoutInSeconds = registry.register(Integer.class)
            .fromXml(config -> config.distribution.waitTimeoutInSeconds)
            .systemProperties(DistributionSystemProperties.WAIT_TIMEOUT.all());

        final ConfigurationSetting<PomConfiguration, Integer> forkedVMShutdownTimeoutInSeconds = registry.register(Integer.class)
            .fromXml(config -> config.distribution.forkedVMShutdownTimeoutInSeconds)
            .systemProperties(DistributionSystemProperties.FORKED_VM_SHUTDOWN_TIMEOUT.all());

        /**
         * Set only from XML, with no system property; an absent element gives an empty set.
         */
        final ConfigurationSetting<PomConfiguration, Set<String>> requirements = registry
            .register(STRING_SET_TYPE)
            .fromXml(config -> config.distribution.requirements)
            .defaultValueFrom(Collections::emptySet);

        final ConfigurationSetting<PomConfiguration, Integer> maxPartitionsPerRemoteSession = registry.register(Integer.class)
            .fromXml(config -> config.distribution.maxPartitionsPerRemoteSession)
            .systemProperties(DistributionSystemProperties.MAX_PARTITIONS_PER_REMOTE_SESSION.all());

        final ConfigurationSetting<PomConfiguration, Integer> maxRemoteSessionDurationInSeconds = registry.register(Integer.class)
            .fromXml(config -> config.distribution.maxRemoteSessionDurationInSeconds)
            .systemProperties(DistributionSystemProperties.MAX_REMOTE_SESSION_DURATION);

        final ConfigurationSetting<PomConfiguration, Integer> unknownHistoryPartitionSize = registry.register(Integer.class)
            .fromXml(config -> config.distribution.unknownHistoryPartitionSize)
            .systemProperties(DistributionSystemProperties.UNKNOWN_HISTORY_PARTITION_SIZE.all());

        /**
         * Reads the same shared system property names as the selection setting of this name, so
         * one property affects both, while the XML values stay separate.
         */
        final ConfigurationSetting<PomConfiguration, Boolean> fallbackToRegularExecutionOnMissingPrerequisites = registry.register(Boolean.class)
            .fromXml(config -> config.distribution.fallbackToRegularExecutionOnMissingPrerequisites)
            .systemProperties(SharedSystemProperties.FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_PREREQUISITES.all())
            .defaultValue(false);

        /**
         * Backed by shared system properties and has no default.
         */
        final ConfigurationSetting<PomConfiguration, Boolean> useErsatzEngineForJUnitVintageDiscovery = registry.register(Boolean.class)
            .fromXml(config -> config.distribution.useErsatzEngineForJUnitVintageDiscovery)
            .systemProperties(SharedSystemProperties.USE_ERSATZ_ENGINE_FOR_JUNIT_VINTAGE_DISCOVERY.all());

        final ConfigurationSetting<PomConfiguration, Integer> maxRecoverableFailures = registry.register(Integer.class)
            .fromXml(config -> config.distribution.maxRecoverableFailures)
            .systemProperties(DistributionSystemProperties.MAX_RECOVERABLE_FAILURES);

        /**
         * Both criteria instances are built the same way and differ only in the XML sub-element
         * they read and their system property names.
         */
        final CriteriaOptions localExecutionCriteria = new CriteriaOptions(
            config -> config.distribution.localOnly,
            DistributionSystemProperties.LOCAL_ONLY_INCLUDE_CLASSES,
            DistributionSystemProperties.LOCAL_ONLY_INCLUDE_ANNOTATION_CLASSES
        );

        final CriteriaOptions remoteExecutionCriteria = new CriteriaOptions(
            config -> config.distribution.remoteOnly,
            DistributionSystemProperties.REMOTE_ONLY_INCLUDE_CLASSES,
            DistributionSystemProperties.REMOTE_ONLY_INCLUDE_ANNOTATION_CLASSES
        );

    }

    @KeepNonTransientFieldNames
    @SuppressFBWarnings(
        value = "PATH_TRAVERSAL_IN",
        justification = "The final name of the file we read discovery results from is determined based on task inputs and not on user input")
    class SelectionOptions {
        /**
         * Accepts every ENABLED name plus one alias, merged into a single list of property names.
         */
        final ConfigurationSetting<PomConfiguration, Boolean> enabled = registry.register(Boolean.class)
            .fromXml(config -> config.predictiveSelection.enabled)
            .systemProperties(Stream.concat(
                SelectionSystemProperties.ENABLED.all().stream(),
                Stream.of(SelectionSystemProperties.ENABLED_ALIAS)
            ).collect(Collectors.toList()))
            .defaultValue(false);
        /**
         * Thirty seconds unless overridden.
         */
        final ConfigurationSetting<PomConfiguration, Integer> requestTimeoutInSeconds = registry.register(Integer.class)
            .fromXml(config -> config.predictiveSelection.requestTimeoutInSeconds)
            .systemProperties(SelectionSystemProperties.REQUEST_TIMEOUT.all())
            .defaultValue(30);
        final MustRunOptions mustRunCriteria = new MustRunOptions();
        final ConfigurationSetting<PomConfiguration, Boolean> debug = registry.register(Boolean.class)
            .fromXml(config -> config.predictiveSelection.debug)
            .systemProperties(SelectionSystemProperties.DEBUG.all())
            .defaultValue(false);
        /**
         * Unlike the other flags, this one defaults to true.
         */
        final ConfigurationSetting<PomConfiguration, Boolean> alwaysSelectFlakyTests = registry.register(Boolean.class)
            .fromXml(config -> config.predictiveSelection.alwaysSelectFlakyTests)
            .systemProperties(SelectionSystemProperties.ALWAYS_SELECT_FLAKY_TESTS.all())
            .defaultValue(true);
        /**
         * No system property. The default is resolved from the project's build directory, for
         * example <build dir>/test-acceleration/discovery-results-cache. Because project is
         * assigned only after these initializers run, the supplier must not be invoked during
         * registration.
         */
        final ConfigurationSetting<PomConfiguration, Path> discoveryResultsCacheDirectory = registry.register(Path.class)
            .fromXml(config -> config.predictiveSelection.discoveryResultsCacheDirectory)
            .defaultValueFrom(() -> Paths.get(project.getBuild().getDirectory(), "test-acceleration", "discovery-results-cache"));
        final ConfigurationSetting<PomConfiguration, Integer> discoveryResultsCacheMaxEntriesCount = registry.register(Integer.class)
            .fromXml(config -> config.predictiveSelection.discoveryResultsCacheMaxEntriesCount)
            .systemProperties(SelectionSystemProperties.DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT.all())
            .defaultValue(SelectionSystemProperties.DEFAULT_DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT);
        /**
         * A single property name, with RELEVANT_TESTS used when nothing is set.
         */
        final ConfigurationSetting<PomConfiguration, PredictiveTestSelectionService.SelectionMode> selectionMode = registry.register(PredictiveTestSelectionService.SelectionMode.class)
            .fromXml(config -> config.predictiveSelection.mode)
            .systemProperty("pts.mode")
            .defaultValue(PredictiveTestSelectionService.SelectionMode.RELEVANT_TESTS);
        /**
         * No default is registered, so the profile may stay unset.
         */
        final ConfigurationSetting<PomConfiguration, PredictiveTestSelectionService.SelectionProfile> selectionProfile = registry.register(PredictiveTestSelectionService.SelectionProfile.class)
            .fromXml(config -> config.predictiveSelection.profile)
            .systemProperty("pts.profile");
        final ConfigurationSetting<PomConfiguration, Boolean> fallbackToRegularExecutionOnMissingPrerequisites = registry.register(Boolean.class)
            .fromXml(config -> config.predictiveSelection.fallbackToRegularExecutionOnMissingPrerequisites)
            .systemProperties(SharedSystemProperties.FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_PREREQUISITES.all())
            .defaultValue(false);
        final ConfigurationSetting<PomConfiguration, Boolean> useErsatzEngineForJUnitVintageDiscovery = registry.register(Boolean.class)
            .fromXml(config -> config.predictiveSelection.useErsatzEngineForJUnitVintageDiscovery)
            .systemProperties(SharedSystemProperties.USE_ERSATZ_ENGINE_FOR_JUNIT_VINTAGE_DISCOVERY.all());

        final ConfigurationSetting<PomConfiguration, Boolean> mergeCodeCoverage = registry.register(Boolean.class)
            .fromXml(config -> config.predictiveSelection.mergeCodeCoverage)
            .systemProperties(SelectionSystemProperties.MERGE_CODE_COVERAGE)
            .defaultValue(false);
    }

    @KeepNonTransientFieldNames
    class MustRunOptions {
        /**
         * Must-run criteria come only from XML; an absent element gives an empty set.
         */
        final ConfigurationSetting<PomConfiguration, Set<String>> includeClasses = registry
            .register(STRING_SET_TYPE)
            .fromXml(c -> c.predictiveSelection.mustRun.includeClasses)
            .defaultValueFrom(Collections::emptySet);

        final ConfigurationSetting<PomConfiguration, Set<String>> includeAnnotationClasses = registry
            .register(STRING_SET_TYPE)
            .fromXml(c -> c.predictiveSelection.mustRun.includeAnnotationClasses)
            .defaultValueFrom(Collections::emptySet);
    }

    @KeepNonTransientFieldNames
    class CriteriaOptions {

        final ConfigurationSetting<PomConfiguration, Set<String>> includeClasses;
        final ConfigurationSetting<PomConfiguration, Set<String>> includeAnnotationClasses;

        /**
         * Each instance registers two more settings in the shared registry. lookup picks which
         * Criteria sub-element of the distribution configuration both read, and the two property
         * sources are passed straight through.
         */
        CriteriaOptions(
            Function<PomConfiguration, PomConfiguration.Distribution.Criteria> lookup,
            ConfigurationUtils includeClassesSysprop,
            ConfigurationUtils includeAnnotationClassesSysprop
        ) {
            this.includeClasses = registry
                .register(STRING_SET_TYPE)
                .fromXml(config -> lookup.apply(config).includeClasses)
                .systemProperties(includeClassesSysprop)
                .defaultValueFrom(Collections::emptySet);

            this.includeAnnotationClasses = registry
                .register(STRING_SET_TYPE)
                .fromXml(config -> lookup.apply(config).includeAnnotationClasses)
                .systemProperties(includeAnnotationClassesSysprop)
                .defaultValueFrom(Collections::emptySet);
        }
    }

}
