/*
 * Holds the test distribution and predictive test selection settings as typed entries created from
 * one shared registry, grouped into inner classes for distribution, selection, must-run lists and
 * local or remote execution criteria. Each entry is built with a value type, a lambda reading a
 * field of the XML configuration object, optionally property names, and optionally a fallback
 * value or supplier. configure gets the XML object from its supplier and hands it to each element
 * of the registry's list, then hands the property evaluator to them, and only then marks the
 * instance initialized.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.testacceleration.client.selection.PredictiveTestSelectionService;
import com.torronix.maven.common.configuration.ad;
import com.torronix.maven.common.configuration.d;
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

import org.apache.maven.project.MavenProject;

@KeepNonTransientFieldNames
public class TestExtensionConfiguration {
    /**
     * An anonymous subclass keeps the full Set<String> type at runtime, which a class literal
     * cannot express because of erasure; every set-valued entry below shares it.
     */
    private static final TypeToken<Set<String>> STRING_SET_TYPE = new TypeToken<Set<String>>() {
    };

    /**
     * Stays false until configure finishes without an exception, so a throwing supplier leaves it
     * false.
     */
    private boolean initialized = false;

    /**
     * Read only inside the discovery cache path supplier; it is assigned in the constructor body,
     * which runs after all field initializers, so that lambda must not be invoked during
     * construction.
     */
    private final MavenProject project;

    boolean isInitialized() {
        return initialized;
    }

    /**
     * Both passes walk the same list in its order. The finally block runs the property evaluator
     * pass even when the supplier or an XML pass throws, but the exception still propagates, so
     * initialized is not set in that case.
     */
    void configure(Supplier<l> xmlConfigurationSupplier, ad systemPropertyEvaluator) {
        List<d<l, ?>> list = registry.a();
        try {
            l configuration = xmlConfigurationSupplier.get();
            list.forEach(setting -> setting.b(configuration));
        } finally {
            list.forEach(setting -> setting.a(systemPropertyEvaluator));
        }
        this.initialized = true;
    }

    /**
     * Must stay declared before testDistribution and testSelection: instance fields initialize in
     * textual order and the inner classes call registry while being constructed, so moving it
     * lower would leave it null and throw NullPointerException.
     */
    private final d.a<l> registry = d.a();

    final TestDistributionSettings testDistribution = new TestDistributionSettings();
    final TestSelectionSettings testSelection = new TestSelectionSettings();

    @KeepNonTransientFieldNames
    class TestDistributionSettings {
        /**
         * Entries in this group read from the distribution section; enabled and
         * remoteExecutionPreferred fall back to false, while the integer and long entries get no
         * fallback argument.
         */
        final d<l, Boolean> enabled = registry.a(Boolean.class)
            .a(config -> config.distribution.enabled)
            .a("gradle.testdistribution.enabled")
            .a(false);

        final d<l, Integer> maxLocalExecutors = registry.a(Integer.class)
            .a(config -> config.distribution.maxLocalExecutors)
            .a("gradle.testdistribution.maxLocalExecutors");

        final d<l, Integer> maxRemoteExecutors = registry.a(Integer.class)
            .a(config -> config.distribution.maxRemoteExecutors)
            .a("gradle.testdistribution.maxRemoteExecutors");

        final d<l, Boolean> remoteExecutionPreferred = registry.a(Boolean.class)
            .a(config -> config.distribution.remoteExecutionPreferred)
            .a("gradle.testdistribution.remoteExecutionPreferred")
            .a(false);

        final d<l, Long> preferredMaxDurationInMillis = registry.a(Long.class)
                .a(config -> config.distribution.preferredMaxDurationInMillis)
                .a("gradle.internal.testdistribution.preferredMaxDurationInMillis");

        final d<l, Integer> waitTimeoutInSeconds = registry.a(Integer.class)
            .a(config -> config.distribution.waitTimeoutInSeconds)
            .a("gradle.testdistribution.waitTimeoutInSeconds");

        final d<l, Integer> forkedVMShutdownTimeoutInSeconds = registry.a(Integer.class)
                .a(config -> config.distribution.forkedVMShutdownTimeoutInSeconds)
                .a("gradle.testdistribution.forkedVMShutdownTimeoutInSeconds");

        /**
         * Has no property name, only the XML value and an empty-set supplier.
         */
        final d<l, Set<String>> requirements = registry.a(STRING_SET_TYPE)
            .a(config -> config.distribution.requirements)
            .a(Collections::emptySet);

        final d<l, Integer> maxPartitionsPerRemoteSession = registry.a(Integer.class)
            .a(config -> config.distribution.maxPartitionsPerRemoteSession)
            .a("gradle.internal.testdistribution.maxPartitionsPerRemoteSession");

        final d<l, Integer> unknownHistoryPartitionSize = registry.a(Integer.class)
            .a(config -> config.distribution.unknownHistoryPartitionSize)
            .a("gradle.internal.testdistribution.unknownHistoryPartitionSize");

        /**
         * Both criteria share one class; the lambda picks whether localOnly or remoteOnly supplies
         * the include lists.
         */
        final ExecutionCriteria localExecutionCriteria = new ExecutionCriteria(config -> config.distribution.localOnly);
        final ExecutionCriteria remoteExecutionCriteria = new ExecutionCriteria(config -> config.distribution.remoteOnly);
    }

    @KeepNonTransientFieldNames
    @SuppressFBWarnings(
        value = "PATH_TRAVERSAL_IN",
        justification = "The final name of the file we read discovery results from is determined based on task inputs and not on user input")
    class TestSelectionSettings {

        final d<l, Boolean> enabled = registry.a(Boolean.class)
            .a(config -> config.predictiveSelection.enabled)
            .a(TestAccelerationProperties.ENABLED, TestAccelerationProperties.PTS_ENABLED)
            .a(false);

        final d<l, Integer> requestTimeoutInSeconds = registry.a(Integer.class)
            .a(config -> config.predictiveSelection.requestTimeoutInSeconds)
            .a(TestAccelerationProperties.REQUEST_TIMEOUT_IN_SECONDS)
            .a(30);

        /**
         * Constructed at this point in field order, so its two entries are created between
         * requestTimeoutInSeconds and debug.
         */
        final MustRunSettings mustRunCriteria = new MustRunSettings();

        final d<l, Boolean> debug = registry.a(Boolean.class)
            .a(config -> config.predictiveSelection.debug)
            .a(TestAccelerationProperties.DEBUG)
            .a(false);

        final d<l, Boolean> alwaysSelectFlakyTests = registry.a(Boolean.class)
            .a(config -> config.predictiveSelection.alwaysSelectFlakyTests)
            .a(TestAccelerationProperties.ALWAYS_SELECT_FLAKY_TESTS)
            .a(true);

        final d<l, Path> discoveryResultsCacheDirectory = registry.a(Path.class)
            .a(config -> config.predictiveSelection.discoveryResultsCacheDirectory)
            .a(() -> Paths.get(project.getBuild().getDirectory(), "test-acceleration", "discovery-results-cache"));

        final d<l, Integer> discoveryResultsCacheMaxEntriesCount = registry.a(Integer.class)
            .a(config -> config.predictiveSelection.discoveryResultsCacheMaxEntriesCount)
            .a(TestAccelerationProperties.DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT)
            .a(TestAccelerationProperties.DEFAULT_DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT);

        final d<l, PredictiveTestSelectionService.SelectionMode> selectionMode = registry.a(PredictiveTestSelectionService.SelectionMode.class)
            .a(config -> config.predictiveSelection.mode)
            .a(TestAccelerationProperties.PTS_MODE)
            .a(PredictiveTestSelectionService.SelectionMode.RELEVANT_TESTS);

        /**
         * Only the XML value is given, with no property name and no fallback.
         */
        final d<l, PredictiveTestSelectionService.SelectionProfile> selectionProfile = registry.a(PredictiveTestSelectionService.SelectionProfile.class)
            .a(config -> config.predictiveSelection.profile);
    }

    @KeepNonTransientFieldNames
    class MustRunSettings {
        final d<l, Set<String>> includeClasses = registry.a(STRING_SET_TYPE)
            .a(config -> config.predictiveSelection.mustRun.includeClasses)
            .a(Collections::emptySet);

        final d<l, Set<String>> includeAnnotationClasses = registry.a(STRING_SET_TYPE)
            .a(config -> config.predictiveSelection.mustRun.includeAnnotationClasses)
            .a(Collections::emptySet);
    }

    @KeepNonTransientFieldNames
    class ExecutionCriteria {
        final d<l, Set<String>> includeClasses;
        final d<l, Set<String>> includeAnnotationClasses;

        /**
         * lookup runs inside both lambdas, so the section it returns must be non-null whenever
         * they are called, or the field access throws NullPointerException.
         */
        ExecutionCriteria(Function<l, l.b.a> lookup) {
            this.includeClasses = registry.a(STRING_SET_TYPE)
                .a(config -> lookup.apply(config).includeClasses)
                .a(Collections::emptySet);
            this.includeAnnotationClasses = registry.a(STRING_SET_TYPE)
                .a(config -> lookup.apply(config).includeAnnotationClasses)
                .a(Collections::emptySet);
        }
    }

    /**
     * Field initializers, including every setting entry, have already run when this assignment
     * happens.
     */
    public TestExtensionConfiguration(MavenProject project) {
        this.project = project;
    }
}
