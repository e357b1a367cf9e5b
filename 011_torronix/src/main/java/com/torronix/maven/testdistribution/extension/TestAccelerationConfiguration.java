/*
 * Collects the test distribution and predictive test selection settings for one Maven project into
 * typed ConfigProperty objects, each filled from an XML configuration and from system properties.
 * The nested settings objects are created as field initializers, and every property they declare
 * is created through the shared registry builder. applyConfiguration then builds the registry's
 * property list, applies the XML values, wraps each XML processed-resource entry in a
 * ProcessedResource, and always evaluates system properties last. ProcessedResource keeps a
 * registry of its own and fills its three properties from one XML entry in its constructor.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.testacceleration.client.selection.PredictiveTestSelectionService;
import com.torronix.maven.common.configuration.BuildConfigurationFlags;
import com.torronix.maven.common.configuration.ConfigProperty;
import com.torronix.maven.common.configuration.SystemPropertyEvaluator;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.obfuscation.KeepNonTransientFieldNames;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.project.MavenProject;

@KeepNonTransientFieldNames
public class TestAccelerationConfiguration {

    /**
     * The anonymous subclass keeps the generic Set<String> type available at runtime. It is shared
     * by the set-valued properties created through the outer registry: requirements, the must-run
     * criteria and both execution criteria.
     */
    private static final TypeToken<Set<String>> STRING_SET_TYPE = new TypeToken<Set<String>>() {
    };

    /**
     * Stays false until applyConfiguration returns normally. If the XML supplier, an XML apply
     * step or a system-property evaluation throws, the exception leaves the method before the flag
     * is set.
     */
    private boolean initialized = false;

    /**
     * Read only by the convention for discoveryResultsCacheDirectory, and only when that supplier
     * runs, not when this object is constructed.
     */
    private final MavenProject project;

    public TestAccelerationConfiguration(MavenProject project) {
        this.project = project;
    }

    /**
     * Reports whether a full applyConfiguration call has completed. It stays false after a call
     * that ended in an exception.
     */
    boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs in two phases over one property list: XML values first, then system properties in the
     * finally block. The supplier is invoked once per call, so the XML is obtained only inside the
     * try.
     */
    void applyConfiguration(Supplier<XmlConfiguration> xmlConfigurationSupplier, SystemPropertyEvaluator systemPropertyEvaluator) {
        // The list is built once and used by both phases. This way the same properties receive
        // both the XML values and the system-property values.
        List<ConfigProperty<XmlConfiguration, ?>> list = registry.build();
        try {
            // If get() throws, no XML value is applied to any property. Processed resources are
            // not copied either, but the finally block still evaluates system properties before
            // the exception propagates.
            XmlConfiguration xmlConfig = xmlConfigurationSupplier.get();
            list.forEach(e -> e.applyXmlValue(xmlConfig));
            // Each XML entry becomes a new ProcessedResource. The LinkedHashSet keeps XML order.
            // ProcessedResource overrides neither equals nor hashCode, so two identical XML
            // entries are both kept. The set is never cleared here, so a second call appends to
            // what the first added.
            xmlConfig.distribution.processedResources.forEach(a -> testDistribution.processedResources.add(new ProcessedResource(a)));
        } finally {
            // System properties are evaluated even when reading the XML configuration fails
            list.forEach(e -> e.evaluateSystemProperties(systemPropertyEvaluator));
        }
        initialized = true;
    }

    /**
     * Must stay declared above testDistribution and testSelection. Java runs instance field
     * initializers in textual order, and those settings objects call registry methods while they
     * are being constructed. With the order swapped, they would see a null registry and throw
     * NullPointerException.
     */
    private final ConfigProperty.ConfigPropertyBuilder<XmlConfiguration> registry = ConfigProperty.builder();

    /**
     * Both settings objects are inner classes tied to this instance. Creating them here registers
     * all their properties before applyConfiguration builds the list.
     */
    final TestDistributionSettings testDistribution = new TestDistributionSettings();
    final PredictiveSelectionSettings testSelection = new PredictiveSelectionSettings();

    /**
     * Test distribution settings, read from the distribution section of the XML. Most properties
     * also take system-property flags from TestDistributionSystemProperties.
     */
    @KeepNonTransientFieldNames
    class TestDistributionSettings {

        /**
         * A constant value of false is supplied alongside the XML and system-property sources.
         */
        final ConfigProperty<XmlConfiguration, Boolean> enabled =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.distribution.enabled)
                        .setSystemPropertyList(TestDistributionSystemProperties.ENABLED.getFlags())
                        .setConstantValue(false);

        final ConfigProperty<XmlConfiguration, Integer> maxLocalExecutors =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.distribution.maxLocalExecutors)
                        .setSystemPropertyList(TestDistributionSystemProperties.MAX_LOCAL_EXECUTORS.getFlags());

        final ConfigProperty<XmlConfiguration, Integer> maxRemoteExecutors =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.distribution.maxRemoteExecutors)
                        .setSystemPropertyList(TestDistributionSystemProperties.MAX_REMOTE_EXECUTORS.getFlags());

        final ConfigProperty<XmlConfiguration, Boolean> remoteExecutionPreferred =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.distribution.remoteExecutionPreferred)
                        .setSystemPropertyList(TestDistributionSystemProperties.REMOTE_EXECUTION_PREFERRED.getFlags())
                        .setConstantValue(false);

        final ConfigProperty<XmlConfiguration, Long> preferredMaxDurationInMillis =
                registry.propertyOfClass(Long.class)
                        .setXmlExtractor(e -> e.distribution.preferredMaxDurationInMillis)
                        .setSystemPropertyList(TestDistributionSystemProperties.PREFERRED_MAX_DURATION.getFlags());

        final ConfigProperty<XmlConfiguration, Integer> waitTimeoutInSeconds =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.distribution.waitTimeoutInSeconds)
                        .setSystemPropertyList(TestDistributionSystemProperties.WAIT_TIMEOUT.getFlags());

        final ConfigProperty<XmlConfiguration, Integer> forkedVMShutdownTimeoutInSeconds =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.distribution.forkedVMShutdownTimeoutInSeconds)
                        .setSystemPropertyList(TestDistributionSystemProperties.FORKED_VM_SHUTDOWN_TIMEOUT.getFlags());

        /**
         * Configured only through XML, with no system-property keys. The convention supplies an
         * empty set.
         */
        final ConfigProperty<XmlConfiguration, Set<String>> requirements =
                registry.propertyOfType(STRING_SET_TYPE)
                        .setXmlExtractor(e -> e.distribution.requirements)
                        .setConvention(Collections::emptySet);

        /**
         * Not a ConfigProperty, so the registry list never sees it. applyConfiguration fills it
         * directly from the XML processed-resource entries.
         */
        final Set<ProcessedResource> processedResources = new LinkedHashSet<>();

        final ConfigProperty<XmlConfiguration, Integer> maxPartitionsPerRemoteSession =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.distribution.maxPartitionsPerRemoteSession)
                        .setSystemPropertyList(TestDistributionSystemProperties.MAX_PARTITIONS_PER_REMOTE_SESSION.getFlags());

        final ConfigProperty<XmlConfiguration, Integer> maxRemoteSessionDurationInSeconds =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.distribution.maxRemoteSessionDurationInSeconds)
                        .setSystemProperties(TestDistributionSystemProperties.MAX_REMOTE_SESSION_DURATION);

        final ConfigProperty<XmlConfiguration, Integer> unknownHistoryPartitionSize =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.distribution.unknownHistoryPartitionSize)
                        .setSystemPropertyList(TestDistributionSystemProperties.UNKNOWN_HISTORY_PARTITION_SIZE.getFlags());

        /**
         * Uses the same TestAccelerationSystemProperties flags as the same-named property in
         * PredictiveSelectionSettings. One system property therefore reaches both sections, while
         * their XML values stay separate (distribution versus predictiveSelection).
         */
        final ConfigProperty<XmlConfiguration, Boolean> fallbackToRegularExecutionOnMissingPrerequisites =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.distribution.fallbackToRegularExecutionOnMissingPrerequisites)
                        .setSystemPropertyList(TestAccelerationSystemProperties.FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_PREREQUISITES.getFlags())
                        .setConstantValue(false);

        /**
         * Shares its flags with the predictive-selection property of the same name, but has no
         * constant value.
         */
        final ConfigProperty<XmlConfiguration, Boolean> useErsatzEngineForJUnitVintageDiscovery =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.distribution.useErsatzEngineForJUnitVintageDiscovery)
                        .setSystemPropertyList(TestAccelerationSystemProperties.USE_ERSATZ_ENGINE_FOR_JUNIT_VINTAGE_DISCOVERY.getFlags());

        final ConfigProperty<XmlConfiguration, Integer> maxRecoverableFailures =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.distribution.maxRecoverableFailures)
                        .setSystemProperties(TestDistributionSystemProperties.MAX_RECOVERABLE_FAILURES);

        /**
         * The lookup picks the localOnly block of the distribution section. The two
         * system-property flags feed the class and annotation-class includes respectively.
         */
        final ExecutionCriteria localExecutionCriteria =
                new ExecutionCriteria(e -> e.distribution.localOnly,
                        TestDistributionSystemProperties.LOCAL_ONLY_INCLUDE_CLASSES,
                        TestDistributionSystemProperties.LOCAL_ONLY_INCLUDE_ANNOTATION_CLASSES);

        /**
         * Same structure as the local criteria, but it reads the remoteOnly block and the
         * REMOTE_ONLY flags.
         */
        final ExecutionCriteria remoteExecutionCriteria =
                new ExecutionCriteria(e -> e.distribution.remoteOnly,
                        TestDistributionSystemProperties.REMOTE_ONLY_INCLUDE_CLASSES,
                        TestDistributionSystemProperties.REMOTE_ONLY_INCLUDE_ANNOTATION_CLASSES);
    }

    /**
     * Predictive test selection settings, read from the predictiveSelection section of the XML.
     */
    @KeepNonTransientFieldNames
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The final name of the file we read discovery results from is determined based on task inputs and not on user input")
    class PredictiveSelectionSettings {

        /**
         * The flag list is the ENABLED flags followed by ENABLED_ALTERNATIVE. Stream.concat keeps
         * that order in the collected list.
         */
        final ConfigProperty<XmlConfiguration, Boolean> enabled =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.predictiveSelection.enabled)
                        .setSystemPropertyList(Stream.concat(PredictiveSelectionSystemProperties.ENABLED.getFlags().stream(), Stream.of(PredictiveSelectionSystemProperties.ENABLED_ALTERNATIVE)).collect(Collectors.toList()))
                        .setConstantValue(false);

        /**
         * A constant value of 30 seconds is supplied alongside the XML and system-property
         * sources.
         */
        final ConfigProperty<XmlConfiguration, Integer> requestTimeoutInSeconds =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.predictiveSelection.requestTimeoutInSeconds)
                        .setSystemPropertyList(PredictiveSelectionSystemProperties.REQUEST_TIMEOUT.getFlags())
                        .setConstantValue(30);

        /**
         * Constructing this object here registers its two set properties in the outer registry as
         * part of this settings object's initialization.
         */
        final MustRunSettings mustRunCriteria = new MustRunSettings();

        final ConfigProperty<XmlConfiguration, Boolean> debug =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.predictiveSelection.debug)
                        .setSystemPropertyList(PredictiveSelectionSystemProperties.DEBUG.getFlags())
                        .setConstantValue(false);

        /**
         * The only boolean here whose constant value is true.
         */
        final ConfigProperty<XmlConfiguration, Boolean> alwaysSelectFlakyTests =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.predictiveSelection.alwaysSelectFlakyTests)
                        .setSystemPropertyList(PredictiveSelectionSystemProperties.ALWAYS_SELECT_FLAKY_TESTS.getFlags())
                        .setConstantValue(true);

        /**
         * The convention is a supplier evaluated on demand. For a build directory of /w/target,
         * Paths.get yields /w/target/test-acceleration/discovery-results-cache.
         */
        final ConfigProperty<XmlConfiguration, Path> discoveryResultsCacheDirectory =
                registry.propertyOfClass(Path.class)
                        .setXmlExtractor(e -> e.predictiveSelection.discoveryResultsCacheDirectory)
                        .setConvention(() -> Paths.get(project.getBuild().getDirectory(), "test-acceleration", "discovery-results-cache"));

        final ConfigProperty<XmlConfiguration, Integer> discoveryResultsCacheMaxEntriesCount =
                registry.propertyOfClass(Integer.class)
                        .setXmlExtractor(e -> e.predictiveSelection.discoveryResultsCacheMaxEntriesCount)
                        .setSystemPropertyList(PredictiveSelectionSystemProperties.DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT.getFlags())
                        .setConstantValue(PredictiveSelectionSystemProperties.DEFAULT_DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT);

        /**
         * Uses a single system-property key rather than a flag list. RELEVANT_TESTS is supplied as
         * the constant value.
         */
        final ConfigProperty<XmlConfiguration, PredictiveTestSelectionService.SelectionMode> selectionMode =
                registry.propertyOfClass(PredictiveTestSelectionService.SelectionMode.class)
                        .setXmlExtractor(e -> e.predictiveSelection.mode)
                        .setSystemPropertyKey("pts.mode")
                        .setConstantValue(PredictiveTestSelectionService.SelectionMode.RELEVANT_TESTS);

        /**
         * Unlike selectionMode, no constant value is given, only the XML extractor and the
         * "pts.profile" key.
         */
        final ConfigProperty<XmlConfiguration, PredictiveTestSelectionService.SelectionProfile> selectionProfile =
                registry.propertyOfClass(PredictiveTestSelectionService.SelectionProfile.class)
                        .setXmlExtractor(e -> e.predictiveSelection.profile)
                        .setSystemPropertyKey("pts.profile");

        /**
         * Shares its system-property flags with the distribution property of the same name, but
         * reads its own XML field.
         */
        final ConfigProperty<XmlConfiguration, Boolean> fallbackToRegularExecutionOnMissingPrerequisites =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.predictiveSelection.fallbackToRegularExecutionOnMissingPrerequisites)
                        .setSystemPropertyList(TestAccelerationSystemProperties.FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_PREREQUISITES.getFlags())
                        .setConstantValue(false);

        final ConfigProperty<XmlConfiguration, Boolean> useErsatzEngineForJUnitVintageDiscovery =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.predictiveSelection.useErsatzEngineForJUnitVintageDiscovery)
                        .setSystemPropertyList(TestAccelerationSystemProperties.USE_ERSATZ_ENGINE_FOR_JUNIT_VINTAGE_DISCOVERY.getFlags());

        final ConfigProperty<XmlConfiguration, Boolean> mergeCodeCoverage =
                registry.propertyOfClass(Boolean.class)
                        .setXmlExtractor(e -> e.predictiveSelection.mergeCodeCoverage)
                        .setSystemProperties(PredictiveSelectionSystemProperties.MERGE_CODE_COVERAGE)
                        .setConstantValue(false);
    }

    /**
     * Must-run include sets, read only from XML with no system-property keys. Each falls back to
     * an empty set by convention.
     */
    @KeepNonTransientFieldNames
    class MustRunSettings {

        final ConfigProperty<XmlConfiguration, Set<String>> includeClasses =
                registry.propertyOfType(STRING_SET_TYPE)
                        .setXmlExtractor(e -> e.predictiveSelection.mustRun.includeClasses)
                        .setConvention(Collections::emptySet);

        final ConfigProperty<XmlConfiguration, Set<String>> includeAnnotationClasses =
                registry.propertyOfType(STRING_SET_TYPE)
                        .setXmlExtractor(e -> e.predictiveSelection.mustRun.includeAnnotationClasses)
                        .setConvention(Collections::emptySet);
    }

    /**
     * A pair of include sets whose XML source is chosen by the caller's lookup. One class serves
     * both the local-only and remote-only blocks.
     */
    @KeepNonTransientFieldNames
    class ExecutionCriteria {

        final ConfigProperty<XmlConfiguration, Set<String>> includeClasses;

        final ConfigProperty<XmlConfiguration, Set<String>> includeAnnotationClasses;

        /**
         * Registers both properties in the outer registry during construction. This object
         * therefore has to be created while the outer instance is still initializing, before
         * registry.build() is called.
         */
        ExecutionCriteria(
                Function<XmlConfiguration, XmlConfiguration.Distribution.IncludeCriteria> lookup,
                BuildConfigurationFlags includeClassesSysprop,
                BuildConfigurationFlags includeAnnotationClassesSysprop) {
            includeClasses =
                    registry.propertyOfType(STRING_SET_TYPE)
                            .setXmlExtractor(e -> lookup.apply(e).includeClasses)
                            .setSystemProperties(includeClassesSysprop)
                            .setConvention(Collections::emptySet);
            includeAnnotationClasses =
                    registry.propertyOfType(STRING_SET_TYPE)
                            .setXmlExtractor(e -> lookup.apply(e).includeAnnotationClasses)
                            .setSystemProperties(includeAnnotationClassesSysprop)
                            .setConvention(Collections::emptySet);
        }
    }

    /**
     * One XML processed-resource entry with three properties. It is static, so it cannot use the
     * outer registry and builds its own.
     */
    @KeepNonTransientFieldNames
    static class ProcessedResource {

        /**
         * Typed on a single ProcessedResources entry rather than the whole XmlConfiguration. It is
         * declared above name, files and charset for the same textual-initialization-order reason
         * as the outer registry.
         */
        private final ConfigProperty.ConfigPropertyBuilder<XmlConfiguration.Distribution.ProcessedResources> registry = ConfigProperty.builder();

        final ConfigProperty<XmlConfiguration.Distribution.ProcessedResources, String> name =
                registry.propertyOfClass(String.class)
                        .setXmlExtractor(e -> e.name);

        /**
         * Builds its own TypeToken for Set<String> instead of using STRING_SET_TYPE.
         */
        final ConfigProperty<XmlConfiguration.Distribution.ProcessedResources, Set<String>> files =
                registry.propertyOfType(new TypeToken<Set<String>>() {
                })
                        .setXmlExtractor(e -> e.files);

        final ConfigProperty<XmlConfiguration.Distribution.ProcessedResources, String> charset =
                registry.propertyOfClass(String.class)
                        .setXmlExtractor(e -> e.charset);

        /**
         * Field initializers run before this body, so build() sees all three properties. Only XML
         * values are applied; no system properties are evaluated for these properties. The
         * constructor is private, so only the enclosing class creates instances.
         */
        private ProcessedResource(XmlConfiguration.Distribution.ProcessedResources processedResources) {
            registry.build().forEach(e -> e.applyXmlValue(processedResources));
        }
    }
}
