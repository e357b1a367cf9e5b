/*
 * Tracks whether any recorded goal execution had predictive test selection enabled, and reports
 * that as a feature usage. recordExecution has to be called for each goal execution before
 * getUsage, or the result will not reflect them. The flag only moves from false to true and is
 * never reset, so one enabled execution among many is enough. getUsage then attaches the
 * environment reported by the CI detector as the single capability.
 */
package com.torronix.maven.scan.extension.internal.capture.features;

import com.google.inject.Inject;
import com.torronix.maven.common.execution.GoalExecution;
import com.torronix.maven.common.inject.ExtensionComponent;
import com.torronix.maven.testdistribution.extension.TestConfigurationProvider;
import com.torronix.scan.plugin.internal.feature.DevelocityFeature;
import com.torronix.scan.plugin.internal.feature.ExecutionEnvironment;
import com.torronix.scan.plugin.internal.feature.usage.CiFeatureDetector;
import com.torronix.scan.plugin.internal.feature.usage.FeatureUsage;
import com.torronix.scan.plugin.internal.feature.usage.FeatureUsageProvider;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

@ExtensionComponent
public class PredictiveTestSelectionFeatureProvider implements FeatureUsageProvider {

    private final TestConfigurationProvider configurationProvider;
    private final CiFeatureDetector ciFeatureDetector;
    /**
     * Sticky flag shared between recordExecution, which sets it, and getUsage, which reads it; it
     * starts false.
     */
    private boolean testSelectionEnabled;

    @Inject
    public PredictiveTestSelectionFeatureProvider(TestConfigurationProvider configurationProvider, CiFeatureDetector ciFeatureDetector) {
        this.configurationProvider = configurationProvider;
        this.ciFeatureDetector = ciFeatureDetector;
    }

    public void recordExecution(GoalExecution execution) {
        // Once the flag is true, the short-circuit skips the configuration lookup, so later
        // executions trigger no further configuration reads.
        if (!this.testSelectionEnabled && configurationProvider.getConfiguration(execution).isTestSelectionEnabled()) {
            testSelectionEnabled = true;
        }
    }

    @Override
    public Optional<FeatureUsage> getUsage() {
        // Empty when no execution was recorded or none of them had selection enabled.
        if (testSelectionEnabled) {
            return Optional.of(new FeatureUsage(DevelocityFeature.PREDICTIVE_TEST_SELECTION, buildCapabilities()));
        }
        return Optional.empty();
    }

    private Set<ExecutionEnvironment> buildCapabilities() {
        Set<ExecutionEnvironment> buildCapabilities = new LinkedHashSet<>();
        buildCapabilities.add(ciFeatureDetector.detect());
        return buildCapabilities;
    }

}
