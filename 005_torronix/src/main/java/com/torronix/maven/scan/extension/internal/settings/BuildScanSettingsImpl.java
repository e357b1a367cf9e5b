/*
 * Implements BuildScanSettings by turning the loaded configuration into agent objects. The Maven
 * execution request stored by setMavenExecutionRequest is needed for the server connection and for
 * proxy lookup; until it is set, both give null. Each create and get method builds a new object
 * from the current configuration on every call and caches nothing. The terms-of-use agreement
 * receives the IDE check-in flag, the prompter and the event context, so it can decide whether to
 * ask on the command line.
 */
package com.torronix.maven.scan.extension.internal.settings;

import com.google.inject.Inject;
import com.torronix.enterprise.java.util.Strings;
import com.torronix.maven.common.configuration.DevelocityConfiguration;
import com.torronix.maven.common.configuration.ServerConnection;
import com.torronix.maven.common.configuration.UserCaptureSettingsFinalization;
import com.torronix.maven.common.inject.Component;
import com.torronix.maven.common.proxy.ProxyFactory;
import com.torronix.maven.scan.extension.internal.api.MavenTermsOfUseAgreement;
import com.torronix.maven.scan.extension.internal.capture.context.EventContext;
import com.torronix.maven.scan.extension.internal.ide.CheckInResult;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.transport.http.proxy.ProxySettings;
import com.torronix.scan.plugin.internal.config.obfuscation.ObfuscationSettings;
import com.torronix.scan.plugin.internal.config.scan.BuildScanConfig;
import com.torronix.scan.plugin.internal.config.terms.Prompter;
import com.torronix.scan.plugin.internal.config.terms.TermsOfUseAgreement;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.logging.LoggingController;

import java.net.URI;
import java.util.Collections;
import java.util.Optional;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;

@Component
public final class BuildScanSettingsImpl implements BuildScanSettings {

    private final DevelocityConfiguration configuration;
    private final ProxyFactory proxyFactory;
    private final EventContext eventListenerContext;
    private final LoggingController loggingController;
    private final FeedbackReporter feedbackReporter;
    private final UserCaptureSettingsFinalization userCaptureSettingsFinalization;
    private final Prompter prompter;
    private final CheckInResult develocityIdePluginCheckInResult;

    /**
     * Null until setMavenExecutionRequest is called, and it may be set back to null; readers go
     * through Optional for that reason.
     */
    @Nullable
    private MavenExecutionRequest mavenExecutionRequest;


    @Inject
    public BuildScanSettingsImpl(
        DevelocityConfiguration configuration,
        ProxyFactory proxyFactory,
        EventContext eventListenerContext,
        LoggingController loggingController,
        FeedbackReporter feedbackReporter,
        UserCaptureSettingsFinalization userCaptureSettingsFinalization,
        Prompter prompter,
        CheckInResult develocityIdePluginCheckInResult
    ) {
        this.configuration = configuration;
        this.proxyFactory = proxyFactory;
        this.eventListenerContext = eventListenerContext;
        this.loggingController = loggingController;
        this.feedbackReporter = feedbackReporter;
        this.userCaptureSettingsFinalization = userCaptureSettingsFinalization;
        this.prompter = prompter;
        this.develocityIdePluginCheckInResult = develocityIdePluginCheckInResult;
    }

    @Override
    public void addListener(UserCaptureSettingsFinalization.Listener listener) {
        userCaptureSettingsFinalization.addListener(listener);
    }

    @Override
    public void setMavenExecutionRequest(@Nullable MavenExecutionRequest mavenExecutionRequest) {
        this.mavenExecutionRequest = mavenExecutionRequest;
    }

    @Override
    public boolean isInitialized() {
        return configuration.isInitialized();
    }

    @Override
    public boolean isDisabled() {
        // An uninitialized configuration counts as disabled whatever its enabled flag says.
        return !isInitialized() || !configuration.isEnabled();
    }

    @Override
    public DevelocityConfiguration.BuildScan getBuildScanSettings() {
        return configuration.getBuildScan();
    }

    @Nullable
    @Override
    public ServerConnection getServerConnection() {
        // Uses the top-level server settings and returns null while no execution request is set.
        return Optional.ofNullable(mavenExecutionRequest)
                .map(request -> ServerConnection.create(
                        configuration.getServer(),
                        request,
                        proxyFactory
                ))
                .orElse(null);
    }

    @Override
    public BuildScanConfig createBuildScanConfig() {
        BuildScanConfig buildScanConfig = BuildScanConfig.create();
        // Server values here come from the build scan section, not from the top-level server read
        // by getServerConnection.
        DevelocityConfiguration.Server server = getBuildScanSettings().getServer();

        URI serverUrl = server.getUrl();
        // Without a URL, neither the server nor proxies are set, but the trust flag, access key
        // and project id below are still applied.
        if (serverUrl != null) {
            try {
                // An IllegalArgumentException from server() is swallowed, so the config has no
                // server, yet proxy lookup still runs for the same URI.
                buildScanConfig.server(serverUrl.toASCIIString());
            } catch (IllegalArgumentException e) {
                // invalid URL, so ignore the URL
            }
            ProxySettings proxySettings = findProxy(serverUrl);
            if (proxySettings != null) {
                // At most one proxy is ever passed, the one resolved for the server URI.
                buildScanConfig.proxies(Collections.singletonList(proxySettings));
            }
        }

        buildScanConfig.allowUntrustedServer(server.isAllowUntrusted());
        buildScanConfig.accessKey(server.getAccessKey());
        buildScanConfig.projectId(configuration.getProjectId());

        return buildScanConfig;
    }

    @Nullable
    private ProxySettings findProxy(URI uri) {
        return Optional.ofNullable(mavenExecutionRequest)
                .map(request -> {
                    Proxy proxy = proxyFactory.proxyFor(request, uri);
                    // A proxy without a protocol or host counts as none; for example, one with
                    // host "" returns null and no proxies are set.
                    if (proxy == null || Strings.isEmpty((CharSequence) proxy.getProtocol()) || Strings.isEmpty((CharSequence) proxy.getHost())) {
                        return null;
                    }
                    return new ProxySettings(
                            proxy.getProtocol(),
                            proxy.getHost(),
                            proxy.getPort(),
                            proxy.getUsername(),
                            proxy.getPassword(),
                            proxy.getNonProxyHosts()
                    );
                })
                .orElse(null);
    }

    @Override
    public ObfuscationSettings getObfuscationSettings() {
        ObfuscationSettings obfuscationSettings =
                new ObfuscationSettings(feedbackReporter, false);

        DevelocityConfiguration.BuildScan.Obfuscation obfuscation = getBuildScanSettings().getObfuscation();
        if (obfuscation.getUsernameObfuscator() != null) {
            obfuscationSettings.username().set(obfuscation.getUsernameObfuscator());
        }
        if (obfuscation.getHostnameObfuscator() != null) {
            obfuscationSettings.hostname().set(obfuscation.getHostnameObfuscator());
        }
        if (obfuscation.getIpAddressesObfuscator() != null) {
            obfuscationSettings.ipAddresses().set(obfuscation.getIpAddressesObfuscator());
        }
        if (obfuscation.getExternalProcessNameObfuscator() != null) {
            obfuscationSettings.externalProcessName().set(obfuscation.getExternalProcessNameObfuscator());
        }

        return obfuscationSettings;
    }

    @Override
    public TermsOfUseAgreement getTermsOfUseAgreement() {
        // A new agreement is built on each call, with IDE integration taken from the IDE plugin
        // check-in result.
        MavenTermsOfUseAgreement mavenTermsOfUseAgreement =
                MavenTermsOfUseAgreement.of(
                        develocityIdePluginCheckInResult.enabled,
                        loggingController,
                        prompter,
                        eventListenerContext
                );
        DevelocityConfiguration.BuildScan.TermsOfUse termsOfUse = getBuildScanSettings().getTermsOfUse();
        // The accept value and URL are passed with their sources, so later error messages name the
        // property the user actually set.
        mavenTermsOfUseAgreement.termsOfUseAgree(termsOfUse.getAccept());
        mavenTermsOfUseAgreement.termsOfUseUrl(termsOfUse.getUrl());
        return mavenTermsOfUseAgreement;
    }

}
