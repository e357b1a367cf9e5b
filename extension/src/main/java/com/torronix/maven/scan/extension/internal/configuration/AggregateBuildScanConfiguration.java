/*
 * Resolves build scan settings by precedence: a value set through the lifecycle-aware API wins,
 * then the loaded configuration, then a fixed default. applyConfiguration and
 * setServerConfiguration store loaded state and seed the shared server and terms-of-service gate;
 * prepareBuildScanServer later pushes the final URL, proxy and untrusted flag into the same server
 * object. Until applyConfiguration runs, configuration is null and the getters fall back to their
 * defaults.
 */
package com.torronix.maven.scan.extension.internal.configuration;

import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.extension.internal.dep.com.google.common.base.MoreObjects;
import com.torronix.maven.scan.extension.scanapi.LifecycleAwareBuildScanApi;
import com.torronix.maven.scan.extension.scanapi.TermsOfServiceGate;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.plugin.internal.service.ProxyConfiguration;

import org.apache.maven.settings.Proxy;

public final class AggregateBuildScanConfiguration {

    private final LifecycleAwareBuildScanApi lifecycleApi;
    private final MutableServer buildScanServer;
    private final TermsOfServiceGate termsOfServiceAgreement;

    private GradleEnterpriseConfiguration configuration;
    private GradleEnterpriseServerConfiguration serverConfiguration;

    public AggregateBuildScanConfiguration(LifecycleAwareBuildScanApi lifecycleAwareBuildScanApi, MutableServer mutableBuildScanServer, TermsOfServiceGate mavenTermsOfServiceAgreement) {
        this.lifecycleApi = lifecycleAwareBuildScanApi;
        this.buildScanServer = mutableBuildScanServer;
        this.termsOfServiceAgreement = mavenTermsOfServiceAgreement;
    }

    public PublishMode getPublishMode() {
        // Example: API publish mode unset and no configuration loaded yet gives
        // PublishMode.ALWAYS.
        return this.lifecycleApi.isPublishModeSet() ? this.lifecycleApi.getPublishMode() : (this.configuration != null ? this.configuration.buildScan.publish : PublishMode.ALWAYS);
    }

    public boolean isCaptureGoalInputFiles() {
        // Defaults to false when neither the API nor a loaded configuration provides the flag.
        return this.lifecycleApi.isCaptureGoalInputFilesSet() ? this.lifecycleApi.isCaptureGoalInputFiles() : (this.configuration != null ? this.configuration.buildScan.captureGoalInputFiles : false);
    }

    public boolean isPublishIfAuthenticated() {
        return this.lifecycleApi.isCustomPublishSet() ? this.lifecycleApi.isExtensionDisabled() : (this.configuration != null ? this.configuration.buildScan.publishIfAuthenticated : false);
    }

    /**
     * Writes into the server and terms gate only what the API has not set, so API values are never
     * overwritten by file configuration.
     */
    void applyConfiguration(GradleEnterpriseConfiguration gradleEnterpriseConfiguration) {
        this.configuration = gradleEnterpriseConfiguration;

        if (!lifecycleApi.isAllowUntrustedServerSet()) {
            // A missing allowUntrusted entry becomes false through firstNonNull.
            buildScanServer.setAllowUntrusted(MoreObjects.firstNonNull(gradleEnterpriseConfiguration.server.allowUntrusted, false));
        }
        if (!lifecycleApi.isServerSet()) {
            // A configuration without a URL leaves the server's current URL untouched here, unlike
            // prepareBuildScanServer.
            if (gradleEnterpriseConfiguration.server.url != null) {
                buildScanServer.setServer(gradleEnterpriseConfiguration.server.url.toASCIIString());
            }
        }
        if (!lifecycleApi.isTermsOfServiceAgreeSet()) {
            termsOfServiceAgreement.setAgreeFromConfig(toStringOrNull(gradleEnterpriseConfiguration.buildScan.termsOfService.accept), true);
        }
        if (!lifecycleApi.isTermsOfServiceUrlSet()) {
            termsOfServiceAgreement.setUrlFromConfig(toStringOrNull(gradleEnterpriseConfiguration.buildScan.termsOfService.url), true);
        }
    }

    void setServerConfiguration(GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration) {
        this.serverConfiguration = gradleEnterpriseServerConfiguration;
    }

    /**
     * Null until BuildScanConfigurationInitializer has handed over the server configuration.
     */
    public GradleEnterpriseServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    /**
     * Overwrites all three server settings each time, so API changes made after applyConfiguration
     * are picked up; the URL and proxy may be set to null. Returns the same instance passed to the
     * constructor.
     */
    public MutableServer prepareBuildScanServer() {
        buildScanServer.setServer(getServerUrl());
        buildScanServer.setProxy(buildProxySettings());
        buildScanServer.setAllowUntrusted(isAllowUntrustedServer());

        return buildScanServer;
    }

    /**
     * Example: API server unset and configuration URL null gives null, which
     * prepareBuildScanServer then sets on the server.
     */
    private String getServerUrl() {
        return lifecycleApi.isServerSet()
                ? lifecycleApi.getServer()
                : (configuration != null
                    ? (configuration.server.url != null ? configuration.server.url.toASCIIString() : null)
                    : null);
    }

    /**
     * The proxy comes only from the server configuration; with no server configuration or no
     * proxy, null is returned.
     */
    private ProxyConfiguration buildProxySettings() {
        if (serverConfiguration != null) {
            Proxy proxy = serverConfiguration.getProxy();
            if (proxy != null) {
                return new ProxyConfiguration(proxy.getHost(), proxy.getPort(), proxy.getUsername(), proxy.getPassword());
            }
        }
        return null;
    }

    private boolean isAllowUntrustedServer() {
        // Same precedence as in applyConfiguration: API value, then configuration value, else
        // false.
        return lifecycleApi.isAllowUntrustedServerSet()
                ? lifecycleApi.getAllowUntrustedServer()
                : (configuration != null ? (configuration.server.allowUntrusted != null ? configuration.server.allowUntrusted : false) : false);
    }

    private static String toStringOrNull(Object o) {
        // Keeps null as null, since String.valueOf on a null Object would return the text "null".
        return o == null ? null : String.valueOf(o);
    }
}
