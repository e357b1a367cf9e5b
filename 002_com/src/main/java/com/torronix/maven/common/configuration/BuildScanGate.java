/*
 * Decides whether the extension runs, based on the global extension toggle and the configuration's
 * isBackgroundEnabled.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.ExtensionToggle;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class BuildScanGate {

    private final Provider<BuildScanConfiguration> configurationProvider;

    @Inject
    public BuildScanGate(Provider<BuildScanConfiguration> configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    public boolean isEnabled() {
        // The && short-circuits on the toggle, so the configuration provider is not asked at all
        // when the extension is disabled; otherwise the provider is queried on every call.
        return !ExtensionToggle.INSTANCE.isDisabled() && configurationProvider.get().isBackgroundEnabled();
    }
}
