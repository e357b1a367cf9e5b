package com.torronix.maven.scan.extension.internal.settings;

import com.torronix.develocity.agent.maven.internal.execution.MavenExecutionRequestAware;
import com.torronix.maven.common.configuration.DevelocityConfiguration;
import com.torronix.maven.common.configuration.ServerConnection;
import com.torronix.maven.common.configuration.UserCaptureSettingsFinalization;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.config.obfuscation.ObfuscationSettings;
import com.torronix.scan.plugin.internal.config.scan.BuildScanConfig;
import com.torronix.scan.plugin.internal.config.terms.TermsOfUseAgreement;

public interface BuildScanSettings extends MavenExecutionRequestAware {

    void addListener(UserCaptureSettingsFinalization.Listener listener);

    boolean isInitialized();

    boolean isDisabled();

    DevelocityConfiguration.BuildScan getBuildScanSettings();

    /**
     * May return null, so callers must handle a missing connection.
     */
    @Nullable
    ServerConnection getServerConnection();

    BuildScanConfig createBuildScanConfig();

    ObfuscationSettings getObfuscationSettings();

    TermsOfUseAgreement getTermsOfUseAgreement();

}
