/*
 * Singleton that holds the extension's build scan configuration and builds server, proxy,
 * privacy-filter and terms-of-service components from it. Maven's execution request arrives
 * through the lifecycle callback. Until then, createMavenExecutionSettings returns null and
 * createBuildScanServer sets no proxy. registerFinalizer only forwards listeners to the injected
 * registry; the capture-settings emitter uses it to learn when the configuration is final.
 */
package com.torronix.maven.scan.extension.internal.config;

import com.google.inject.Singleton;
import com.torronix.maven.common.configuration.BuildScanConfiguration;
import com.torronix.maven.common.configuration.BuildScanConfiguration.BuildScanOptions;
import com.torronix.maven.common.configuration.ConfiguredValue;
import com.torronix.maven.common.configuration.ListenerRegistry;
import com.torronix.maven.common.configuration.ServerConfig;
import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.maven.common.proxy.ProxyResolver;
import com.torronix.maven.scan.extension.internal.capture.listener.ListenerContext;
import com.torronix.maven.scan.extension.internal.api.TermsOfServiceCheck;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.network.http.proxy.ProxyConfig;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.settings.obfuscation.SensitiveDataFilter;
import com.torronix.scan.plugin.internal.settings.server.BuildScanServer;
import com.torronix.scan.plugin.internal.settings.terms.TermsOfServiceValidator;

import java.net.URI;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.SettingsDecrypter;

/**
 * Creates build scan components from the extension configuration and the current Maven execution request.
 */
@Singleton
public final class BuildScanSettings implements MavenLifecycleListener {
    private final BuildScanConfiguration configuration;
    private final SettingsDecrypter settingsDecrypter;

    private final ListenerContext eventListenerContext;
    private final LoggingController loggingController;
    private final FeedbackReporter feedbackReporter;

    /**
     * Listeners added through registerFinalizer are only collected here. This class never runs
     * them itself.
     */
    private final ListenerRegistry userCaptureSettingsFinalizer;

    /**
     * This is null until executionRequested runs, and every read goes through Optional.ofNullable.
     */
    @Nullable
    private MavenExecutionRequest mavenExecutionRequest;

    @Inject
    public BuildScanSettings(BuildScanConfiguration configuration, SettingsDecrypter settingsDecrypter,
                             ListenerContext listenerContext, LoggingController loggingController, FeedbackReporter feedbackReporter, ListenerRegistry finalizerRegistry) {
        this.configuration = configuration;
        this.settingsDecrypter = settingsDecrypter;

        this.eventListenerContext = listenerContext;
        this.loggingController = loggingController;
        this.feedbackReporter = feedbackReporter;

        this.userCaptureSettingsFinalizer = finalizerRegistry;
    }

    public void registerFinalizer(Runnable listener) {
        userCaptureSettingsFinalizer.addListener(listener);
    }

    @Override
    public void executionRequested(MavenExecutionRequest mavenExecutionRequest) {
        this.mavenExecutionRequest = mavenExecutionRequest;
    }

    public boolean isEnabled() {
        return configuration.isEnabled();
    }

    /**
     * Capture is disabled when build scans are off or the background flag is off. For example,
     * enabled=true with background=false gives true.
     */
    public boolean isCaptureDisabled() {
        return !isEnabled() || !configuration.isBackgroundEnabled();
    }

    public BuildScanOptions getBuildScanConfiguration() {
        return configuration.getOptions();
    }

    @Nullable
    public ServerConfig createMavenExecutionSettings() {
        // The result is null before the execution request is known. Afterwards the configured
        // server is resolved against that request, with the decrypter applied.
        return Optional.ofNullable(mavenExecutionRequest)
            .map(x -> ServerConfig.fromServer(configuration.getServer(), x, settingsDecrypter))
            .orElse(null);
    }

    public BuildScanServer createBuildScanServer() {
        BuildScanServer buildScanServer = new BuildScanServer();
        BuildScanConfiguration.AccessKeyOptions accessKeyOptions = this.getBuildScanConfiguration().getAccessKeyOptions();

        // Without a URL the server gets neither a URL nor a proxy, but the untrusted-server flag
        // and the access key are still set. toASCIIString encodes any non-ASCII characters in the
        // URL.
        URI url = accessKeyOptions.getUrl();
        if (url != null) {
            buildScanServer.setUrl(url.toASCIIString());
            ProxyConfig proxyServer = findProxy(url);
            if (proxyServer != null) {
                buildScanServer.setProxy(proxyServer);
            }
        }
        buildScanServer.setAllowUntrustedServer(accessKeyOptions.getAllowUntrustedServer());
        buildScanServer.setAccessKey(accessKeyOptions.getAccessKey());
        return buildScanServer;
    }

    /**
     * The result is null when there is no execution request or when Maven's settings give no proxy
     * for the URI. Otherwise the protocol, host, port, credentials and non-proxy hosts are copied
     * into a ProxyConfig.
     */
    private ProxyConfig findProxy(URI uri) {
        return Optional.ofNullable(mavenExecutionRequest)
            .map(x -> {
                Proxy settingsProxy = ProxyResolver.findProxy(x, settingsDecrypter, uri);
                if (settingsProxy != null) {
                    return new ProxyConfig(settingsProxy.getProtocol(), settingsProxy.getHost(), settingsProxy.getPort(),
                        settingsProxy.getUsername(), settingsProxy.getPassword(), settingsProxy.getNonProxyHosts());
                }
                return null;
            })
            .orElse(null);
    }


    public SensitiveDataFilter createSensitiveDataFilter() {
        SensitiveDataFilter sensitiveDataFilter = new SensitiveDataFilter(feedbackReporter, false);

        BuildScanOptions.ObfuscationOptions privacyRules = getBuildScanConfiguration().getObfuscation();

        if (privacyRules.getUsernameObfuscator() != null) {
            sensitiveDataFilter.usernameObfuscator().set(privacyRules.getUsernameObfuscator());
        }
        if (privacyRules.getHostnameObfuscator() != null) {
            sensitiveDataFilter.hostnameObfuscator().set(privacyRules.getHostnameObfuscator());
        }
        if (privacyRules.getIpAddressObfuscator() != null) {
            sensitiveDataFilter.ipAddressObfuscator().set(privacyRules.getIpAddressObfuscator());
        }
        return sensitiveDataFilter;
    }

    public TermsOfServiceValidator createValidator() {
        TermsOfServiceCheck validator = TermsOfServiceCheck.create(loggingController, eventListenerContext);
        BuildScanOptions.TermsOfServiceOptions termsOfServiceConfiguration = getBuildScanConfiguration().getTermsOfService();

        // the flag tells whether the value came from somewhere other than the programmatic API
        ConfiguredValue<String> agreed = termsOfServiceConfiguration.getAgree();
        validator.acceptTermsOfService(toStringOrNull(agreed.value), agreed.source != ConfiguredValue.Source.PROGRAMMATIC);

        // As with the agree value, the URL's flag is true unless the URL was set through the
        // programmatic API. The URI becomes its string form, or null.
        ConfiguredValue<URI> tosUrl = termsOfServiceConfiguration.getUrl();
        validator.applyTermsOfServiceUrl(toStringOrNull(tosUrl.value), tosUrl.source != ConfiguredValue.Source.PROGRAMMATIC);

        return validator;
    }

    /**
     * A null input stays null instead of becoming the text "null", which String.valueOf alone
     * would give for a null object.
     */
    private static String toStringOrNull(Object object) {
        return object == null ? null : String.valueOf(object);
    }
}
