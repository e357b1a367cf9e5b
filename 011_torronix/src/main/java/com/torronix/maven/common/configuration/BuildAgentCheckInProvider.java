/*
 * Performs the build agent's check-in with the configured server when a Maven session starts, then
 * hands out the outcome. onSession reads the storage settings, builds the server configuration and
 * looks up an access key for the server host. It checks in only when edge discovery is on, a
 * server URL exists, the build is not offline and a key was found. The coordinator created for
 * that check-in is kept in an atomic reference. getCheckInResult, get and getCheckInCoordinator
 * assert that it is set, so they must be called only after onSession actually started a check-in,
 * while isCheckInFinished can be called at any time.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.torronix.develocity.agent.maven.internal.lifecycle.MavenLifecycleListener;
import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.agent.checkin.BuildAgentCheckInCoordinator;
import com.torronix.enterprise.agent.checkin.CheckInException;
import com.torronix.enterprise.agent.checkin.CheckInRequest;
import com.torronix.enterprise.agent.checkin.DefaultBuildAgentCheckInCoordinator;
import com.torronix.enterprise.agent.checkin.api.model.response.CheckInResult;
import com.torronix.enterprise.java.Assertions;
import com.torronix.enterprise.java.function.Functions;
import com.torronix.maven.common.proxy.ProxyFactory;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.maven.scan.extension.internal.capture.context.ScanContext;
import com.torronix.maven.scan.extension.internal.capture.exception.ExceptionRecorder;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.server.connection.CheckInConfiguration;
import com.torronix.scan.agent.server.connection.ConnectionDefaults;
import com.torronix.scan.agent.server.connection.ProjectId;
import com.torronix.scan.agent.server.connection.ServerAddress;
import com.torronix.scan.agent.server.connection.proxy.ProxyConfig;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.feedback.FeedbackReporter;
import com.torronix.scan.plugin.internal.work.Worker;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.Proxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as a Guice Provider of the check-in result and as a lifecycle listener, so the
 * instance that starts the check-in is the same one asked for its result.
 */
@BuildScoped
public class BuildAgentCheckInProvider implements Provider<CheckInResult>, MavenLifecycleListener {

    private static final Logger logger = LoggerFactory.getLogger(BuildAgentCheckInProvider.class);

    private final Provider<StorageConfig> configurationProvider;

    private final Provider<AccessKeyRegistry> accessKeyRegistry;

    private final ProxyFactory proxyFactory;
    private final EventClock eventClock;
    private final EventSink eventSink;
    private final ScanContext eventListenerContext;
    private final FeedbackReporter feedbackReporter;
    private final Worker worker;

    /**
     * Empty until onSession creates a coordinator; a null here is what the getters' assertions
     * detect.
     */
    private final AtomicReference<BuildAgentCheckInCoordinator> checkInCoordinatorRef;

    @Inject
    public BuildAgentCheckInProvider(
            Provider<StorageConfig> configurationProvider,
            Provider<AccessKeyRegistry> accessKeyRegistry,
            ProxyFactory proxyFactory,
            EventClock eventClock,
            EventSink eventSink,
            ScanContext eventListenerContext,
            FeedbackReporter feedbackReporter,
            Worker worker
    ) {
        this.configurationProvider = configurationProvider;
        this.accessKeyRegistry = accessKeyRegistry;
        this.proxyFactory = proxyFactory;
        this.checkInCoordinatorRef = new AtomicReference<>();
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.eventListenerContext = eventListenerContext;
        this.feedbackReporter = feedbackReporter;
        this.worker = worker;
    }

    @Override
    public void onSession(@Nullable MavenSession session, boolean locked) {
        // A null session can arrive after an early failure. Without request data there is no
        // server configuration to build, so the check-in is skipped and the reference stays empty.
        if (session == null) {
            logger.debug("Skipping check-in with Develocity server as Maven session is null. This could be caused by an early failure. Locked = {}.", locked);
            return;
        }

        StorageConfig storageConfig = configurationProvider.get();
        DevelocityServerConfiguration serverConfiguration = DevelocityServerConfiguration.create(storageConfig.getServer(), session.getRequest(), proxyFactory);
        // Empty when the server URL is null or when the registry has no key for that URL's host.
        Optional<String> accessKey = resolveAccessKey(storageConfig, serverConfiguration.getServerUrl());

        // All four conditions must hold. For example, with edge discovery on, a URL set and online
        // mode, a missing access key still skips the check-in and only the debug line below is
        // logged.
        boolean shouldCheckIn = storageConfig.getServer().isEdgeDiscovery()
                && serverConfiguration.getServerUrl() != null
                && !serverConfiguration.isOffline()
                && accessKey.isPresent();

        if (shouldCheckIn) {
            // The address is converted through its string form into the ServerAddress type that
            // the check-in configuration expects.
            ServerAddress dvServerAddress = ServerAddress.parse(serverConfiguration.getServerAddress().toString());
            CheckInConfiguration request = createCheckInRequest(
                    serverConfiguration,
                    dvServerAddress,
                    accessKey.get(),
                    storageConfig.getProjectId()
            );
            // Inside the function the coordinator is stored before checkIn is called, so
            // isCheckInFinished and getCheckInResult can already see it while the check-in runs,
            // and it stays set even if checkIn throws.
            Functions.apply(request, r -> {
                CheckInRequest shapedRequest = new CheckInRequest(r);
                // A new coordinator is built for each check-in. The listener argument is null when
                // check-in events are switched off.
                BuildAgentCheckInCoordinator coordinator = new DefaultBuildAgentCheckInCoordinator(accessKeyRegistry.get(), createListener(), feedbackReporter);
                checkInCoordinatorRef.set(coordinator);
                return coordinator.checkIn(shapedRequest);
            });
        } else {
            logger.debug(
                    "Skipping check-in with Develocity server as pre-conditions were not met. Edge discovery: {}, Server URL: {}, Offline: {}, Access key present: {}",
                    storageConfig.getServer().isEdgeDiscovery(),
                    serverConfiguration.getServerUrl(),
                    serverConfiguration.isOffline(),
                    accessKey.isPresent()
            );
        }
    }

    @Nullable
    private CheckInFinishedConsumer createListener() {
        // When the skip flag is set, no listener is built and the coordinator receives null
        // instead.
        if (BuildConfigurationFlags.SKIP_CHECK_IN_EVENTS.isEnabled()) {
            return null;
        }

        ExceptionRecorder recorder = ExceptionRecorder.from(eventListenerContext);

        return new CheckInFinishedConsumer(
                eventClock,
                eventSink,
                recorder,
                worker
        );
    }

    public CheckInResult getCheckInResult() {
        // Fails with an assertion if onSession never created a coordinator, for example when the
        // session was null or a precondition did not hold.
        Assertions.checkNotNull(checkInCoordinatorRef.get(), () -> "Must first verify that check-in was attempted before getting the check-in result.");
        try {
            return checkInCoordinatorRef.get().getResult();
        } catch (CheckInException checkInException) {
            logger.warn("Failed to check-in with Develocity server", checkInException);
            return checkInException.getResult();
        }
    }

    public boolean isCheckInFinished() {
        // False both before any coordinator exists and while an existing one has not finished.
        return checkInCoordinatorRef.get() != null && checkInCoordinatorRef.get().isFinished();
    }

    public BuildAgentCheckInCoordinator getCheckInCoordinator() {
        BuildAgentCheckInCoordinator checkInCoordinator = checkInCoordinatorRef.get();
        Assertions.checkNotNull(checkInCoordinator, () -> "BuildAgentCheckInCoordinator has not been initialized yet");
        return checkInCoordinator;
    }

    private Optional<String> resolveAccessKey(StorageConfig develocityConfiguration, @Nullable URI gradleEnterpriseServerUrl) {
        return Optional.ofNullable(gradleEnterpriseServerUrl)
                .flatMap(uri -> accessKeyRegistry.get().lookup(
                        uri.getHost(),
                        develocityConfiguration.getServer().getAccessKey()
                ));
    }

    private static CheckInConfiguration createCheckInRequest(
            DevelocityServerConfiguration develocityServerConfiguration,
            ServerAddress dvServerAddress,
            String accessKey,
            ProjectId projectId
    ) {
        List<ProxyConfig> serverProxies = getServerProxies(develocityServerConfiguration);
        // Check-in is required unless the server configuration marks it optional.
        boolean checkInRequired = !develocityServerConfiguration.isCheckInOptional();
        // The parsed server address is passed both as the address and as its URL; the connection
        // settings come from ConnectionDefaults.
        return new CheckInConfiguration(
                dvServerAddress,
                serverProxies,
                checkInRequired,
                dvServerAddress.getUrl(),
                ConnectionDefaults.get(),
                accessKey,
                projectId,
                true,
                Collections.emptyList()
        );
    }

    private static List<ProxyConfig> getServerProxies(DevelocityServerConfiguration develocityServerConfiguration) {
        return toProxyList(develocityServerConfiguration.getProxy());
    }

    /**
     * Converts Maven's settings proxy into the agent's proxy list. A null proxy gives an empty
     * list; otherwise the list holds exactly one entry with protocol, host, port, credentials and
     * non-proxy hosts copied unchanged. A new mutable ArrayList is returned on each call.
     */
    public static List<ProxyConfig> toProxyList(@Nullable Proxy mavenProxy) {
        List<ProxyConfig> proxies = new ArrayList<>();
        if (mavenProxy != null) {
            proxies.add(new ProxyConfig(
                    mavenProxy.getProtocol(),
                    mavenProxy.getHost(),
                    mavenProxy.getPort(),
                    mavenProxy.getUsername(),
                    mavenProxy.getPassword(),
                    mavenProxy.getNonProxyHosts()
            ));
        }
        return proxies;
    }

    @Override
    public CheckInResult get() {
        return getCheckInResult();
    }
}
