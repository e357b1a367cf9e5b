/*
 * Resolves build scan settings such as goal input capture, publish mode, server URL, proxy and
 * untrusted-server flag, letting a value set through the API win over the applied configuration
 * and falling back to a built-in default. applyConfiguration stores the configuration and copies
 * its server and terms-of-service values into the shared mutable server and terms objects, but
 * only for settings the API left unset. createServerConnection re-resolves URL, proxy and
 * untrusted flag into that same mutable server and snapshots it. It should run after
 * applyConfiguration and setGeServerConfiguration for their values to take part.
 */
package com.torronix.maven.scan.extension.config;

import com.torronix.maven.common.configuration.GeServerConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.extension.internal.dep.com.google.common.base.MoreObjects;
import com.torronix.maven.scan.extension.internal.api.LifecycleAwareBuildScanApi;
import com.torronix.maven.scan.extension.internal.api.MavenTermsOfServiceAgreement;
import com.torronix.scan.plugin.internal.config.MutableBuildScanServer;
import com.torronix.scan.plugin.internal.config.ProxyConfiguration;
import com.torronix.scan.plugin.internal.config.ServerConnection;

import org.apache.maven.settings.Proxy;

/**
 * Collects settings for the build scan plugin from various sources which have a truth hierarchy.
 * The sources are from highest to lowest precedence:
 *   API
 *   XML
 *   Defaults
 */
public final class BuildScanSettings {

    private final LifecycleAwareBuildScanApi buildScanApi;
    private final MutableBuildScanServer serverSettings;
    private final MavenTermsOfServiceAgreement termsAgreement;

    /**
     * Null until applyConfiguration runs, so each getter falls through to its default before then.
     */
    private GradleEnterpriseConfiguration configuration;
    private GeServerConfiguration geServerConfiguration;

    public BuildScanSettings(LifecycleAwareBuildScanApi lifecycleAwareBuildScanApi, MutableBuildScanServer mutableBuildScanServer, MavenTermsOfServiceAgreement mavenTermsOfServiceAgreement) {
        buildScanApi = lifecycleAwareBuildScanApi;
        serverSettings = mutableBuildScanServer;
        termsAgreement = mavenTermsOfServiceAgreement;
    }

    /**
     * Example: with the API flag unset and no configuration applied yet, the result is false.
     */
    public boolean isCaptureGoalInputFiles() {
        if (buildScanApi.isCaptureGoalInputFilesSet()) {
            return buildScanApi.isCaptureGoalInputFiles();
        }

        if (configuration != null) {
            return configuration.buildScan.captureGoalInputFiles;
        }

        return false;
    }

    public PublishMode getPublishMode() {
        if (buildScanApi.isPublishModeSet()) {
            return buildScanApi.getPublishMode();
        }

        if (configuration != null) {
            return configuration.buildScan.publish;
        }

        return PublishMode.ON_DEMAND;
    }

    /**
     * Expects a non-null configuration with server and buildScan sections present, since they are
     * read without checks.
     */
    public void applyConfiguration(GradleEnterpriseConfiguration configuration) {
        this.configuration = configuration;

        if (!buildScanApi.isAllowUntrustedServerSet()) {
            // firstNonNull turns an absent value into false, so applying a configuration always
            // overwrites allowUntrusted unless the API set it.
            serverSettings.setAllowUntrusted(MoreObjects.firstNonNull(configuration.server.allowUntrusted, false));
        }

        if (!buildScanApi.isServerSet() && configuration.server.url != null) {
            serverSettings.setServer(configuration.server.url.toASCIIString());
        }

        if (!buildScanApi.isTermsOfServiceAgreeSet()) {
            // The from-configuration flag is raised even when the configuration holds no accept
            // value.
            termsAgreement.setAgreeFromConfiguration(true);
            if (configuration.buildScan.termsOfService.accept != null) {
                termsAgreement.setAcceptedValue(String.valueOf(configuration.buildScan.termsOfService.accept));
            }
        }

        if (!buildScanApi.isTermsOfServiceUrlSet()) {
            termsAgreement.setUrlFromConfiguration(true);
            if (configuration.buildScan.termsOfService.url != null) {
                termsAgreement.setAgreementUrl(String.valueOf(configuration.buildScan.termsOfService.url));
            }
        }
    }

    public void setGeServerConfiguration(GeServerConfiguration geServerConfiguration) {
        this.geServerConfiguration = geServerConfiguration;
    }

    public GeServerConfiguration getGeServerConfiguration() {
        return geServerConfiguration;
    }

    /**
     * Each call overwrites all three fields of the shared mutable server before taking the
     * snapshot.
     */
    public ServerConnection createServerConnection() {
        serverSettings.setServer(resolveServerUrl());
        serverSettings.setProxyConfiguration(createProxyConfiguration());
        serverSettings.setAllowUntrusted(resolveAllowUntrusted());

        return serverSettings.toServerConnection();
    }

    private String resolveServerUrl() {
        if (buildScanApi.isServerSet()) {
            return buildScanApi.getServer();
        }

        if (configuration != null) {
            if (configuration.server.url != null) {
                return configuration.server.url.toASCIIString();
            }
        }

        return null;
    }

    private ProxyConfiguration createProxyConfiguration() {
        // A proxy is built only when a server URL resolves and a server configuration with a proxy
        // is present; otherwise null is stored.
        if (resolveServerUrl() != null) {
            if (geServerConfiguration != null) {
                Proxy proxy = geServerConfiguration.getProxy();

                if (proxy != null) {
                    return new ProxyConfiguration(proxy.getHost(), proxy.getPort(), proxy.getUsername(), proxy.getPassword());
                }
            }
        }

        return null;
    }

    private boolean resolveAllowUntrusted() {
        if (buildScanApi.isAllowUntrustedServerSet()) {
            return buildScanApi.getAllowUntrustedServer();
        }

        // Unlike applyConfiguration, a missing value here falls through to false by an explicit
        // null check.
        if (configuration != null) {
            if (configuration.server.allowUntrusted != null) {
                return configuration.server.allowUntrusted;
            }
        }

        return false;
    }
}
