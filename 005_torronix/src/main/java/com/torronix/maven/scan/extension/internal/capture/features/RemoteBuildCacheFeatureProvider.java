/*
 * Reports use of the remote build cache by reading the build cache configuration each time
 * getUsage is called. When the remote cache settings are enabled, it returns a feature usage
 * tagged with the CI detector's execution environment; otherwise it returns empty. Nothing is
 * cached, so every call reflects the configuration the provider holds at that time.
 */
package com.torronix.maven.scan.extension.internal.capture.features;

import com.google.inject.Inject;
import com.torronix.maven.cache.extension.config.BuildCacheProvider;
import com.torronix.maven.common.inject.ExtensionComponent;
import com.torronix.scan.plugin.internal.feature.DevelocityFeature;
import com.torronix.scan.plugin.internal.feature.ExecutionEnvironment;
import com.torronix.scan.plugin.internal.feature.usage.CiFeatureDetector;
import com.torronix.scan.plugin.internal.feature.usage.FeatureUsage;
import com.torronix.scan.plugin.internal.feature.usage.FeatureUsageProvider;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

@ExtensionComponent
public class RemoteBuildCacheFeatureProvider implements FeatureUsageProvider {

    private final BuildCacheProvider buildCacheProvider;
    private final CiFeatureDetector ciFeatureDetector;

    @Inject
    public RemoteBuildCacheFeatureProvider(BuildCacheProvider buildCacheProvider, CiFeatureDetector ciFeatureDetector) {
        this.buildCacheProvider = buildCacheProvider;
        this.ciFeatureDetector = ciFeatureDetector;
    }

    @Override
    public Optional<FeatureUsage> getUsage() {
        // Only the remote section's enabled flag decides the result; a local cache setting does
        // not count here.
        if (buildCacheProvider.getConfiguration().getBuildCache().getRemote().getSettings().isEnabled()) {
            return Optional.of(new FeatureUsage(DevelocityFeature.REMOTE_BUILD_CACHE, buildCapabilities()));
        }
        return Optional.empty();
    }

    /**
     * One entry only, the detector's result at call time.
     */
    private Set<ExecutionEnvironment> buildCapabilities() {
        Set<ExecutionEnvironment> buildCapabilities = new LinkedHashSet<>();
        buildCapabilities.add(ciFeatureDetector.detect());
        return buildCapabilities;
    }

}
