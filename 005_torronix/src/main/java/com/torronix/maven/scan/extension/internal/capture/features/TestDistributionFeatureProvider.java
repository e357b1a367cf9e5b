/*
 * Tracks whether any recorded goal execution had test distribution enabled, and reports that as a
 * feature usage. recordExecution must be fed the goal executions before getUsage is asked, or the
 * result will miss them. The flag is sticky: one enabled execution turns it on and nothing turns
 * it off. getUsage attaches the CI detector's environment as the only capability.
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
public class TestDistributionFeatureProvider implements FeatureUsageProvider {

    private final TestConfigurationProvider configurationProvider;
    private final CiFeatureDetector ciFeatureDetector;
    /**
     * Starts false, is set by recordExecution and is read by getUsage; it never returns to false.
     */
    private boolean testDistributionEnabled;

    @Inject
    public TestDistributionFeatureProvider(TestConfigurationProvider configurationProvider, CiFeatureDetector ciFeatureDetector) {
        this.configurationProvider = configurationProvider;
        this.ciFeatureDetector = ciFeatureDetector;
    }

    public void recordExecution(GoalExecution execution) {
        // After the first enabled execution, the short-circuit avoids further configuration
        // lookups.
        if (!this.testDistributionEnabled && configurationProvider.getConfiguration(execution).isTestDistributionEnabled()) {
            testDistributionEnabled = true;
        }
    }

    @Override
    public Optional<FeatureUsage> getUsage() {
        // Empty if no recorded execution had distribution enabled, including when none were
        // recorded.
        if (testDistributionEnabled) {
            return Optional.of(new FeatureUsage(DevelocityFeature.TEST_DISTRIBUTION, buildCapabilities()));
        }
        return Optional.empty();
    }

    private Set<ExecutionEnvironment> buildCapabilities() {
        Set<ExecutionEnvironment> buildCapabilities = new LinkedHashSet<>();
        buildCapabilities.add(ciFeatureDetector.detect());
        return buildCapabilities;
    }

}
