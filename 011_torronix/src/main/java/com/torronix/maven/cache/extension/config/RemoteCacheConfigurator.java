/*
 * Chooses between a remote build cache configured from a finished server check-in and the
 * explicitly configured cache URL. The check-in path is taken only when shouldSkipCheckIn finds no
 * reason to skip and the result names at least one endpoint; createCacheConfig then wraps that
 * result in a RemoteCacheCheckIn. getHttpCacheRoot validates and returns the configured URL. A
 * skip happens when the check-in has not finished, when the server URL is missing, or when a
 * configured cache URL differs from the server in scheme, host or effective port.
 */
package com.torronix.maven.cache.extension.config;

import com.torronix.enterprise.agent.configuration.buildcache.BuildCacheConfiguratorBase;
import com.torronix.enterprise.agent.model.config.CacheConfig;
import com.torronix.enterprise.agent.remote.FallbackConfig;
import com.torronix.enterprise.java.Assertions;
import com.torronix.enterprise.java.time.Clock;
import com.torronix.maven.common.configuration.BuildAgentCheckInProvider;
import com.torronix.maven.common.configuration.StorageConfig;
import com.torronix.maven.common.logging.Logger;
import com.torronix.maven.common.logging.Loggers;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.buildcache.remote.HttpCacheRoot;
import com.torronix.scan.plugin.internal.feedback.FeedbackReporter;

import java.net.URI;

import org.gradle.internal.operations.BuildOperationListener;

public final class RemoteCacheConfigurator extends BuildCacheConfiguratorBase {

    private static final Logger logger = Loggers.getLogger(RemoteCacheConfigurator.class);

    private final StorageConfig configuration;
    private final BuildAgentCheckInProvider checkInResultProvider;
    private final BuildOperationListener buildOperationListener;
    private final RemoteConfiguration remoteConfiguration;
    private final FeedbackReporter feedbackReporter;
    private final Clock clock;

    public RemoteCacheConfigurator(
        StorageConfig configuration,
        BuildAgentCheckInProvider checkInPropertiesResolver,
        BuildOperationListener buildOperationListener,
        RemoteConfiguration remoteConfiguration,
        FeedbackReporter feedbackReporter,
        Clock clock
    ) {
        this.configuration = configuration;
        this.checkInResultProvider = checkInPropertiesResolver;
        this.buildOperationListener = buildOperationListener;
        this.remoteConfiguration = remoteConfiguration;
        this.feedbackReporter = feedbackReporter;
        this.clock = clock;
    }

    /**
     * Short-circuit order matters here: getCheckInResult is read only after both the skip check
     * and the finished flag have passed.
     */
    @Override
    protected boolean isCheckInApplicable() {
        // The check-in result is used only when it provides at least one cache endpoint
        return
            !shouldSkipCheckIn(configuration, checkInResultProvider)
            && checkInResultProvider.isCheckInFinished()
            && (checkInResultProvider.getCheckInResult().getDefaultEndpoint() != null || !checkInResultProvider.getCheckInResult().getEndpoints().isEmpty());
    }

    @Override
    protected CacheConfig createCacheConfig() {
        // Boolean.getBoolean reads a JVM system property and yields true only when it is set to
        // "true", ignoring case; an unset property or any other value gives false.
        return new RemoteCacheCheckIn(
            checkInResultProvider.getCheckInResult(),
            FallbackConfig.of(Boolean.getBoolean("org.gradle.unsafe.build-cache.remote-continue-on-error")),
            feedbackReporter,
            buildOperationListener,
            remoteConfiguration,
            clock);
    }

    @Override
    protected FeedbackReporter getFeedbackReporter() {
        return feedbackReporter;
    }

    @Override
    protected HttpCacheRoot getHttpCacheRoot() {
        URI uri = remoteConfiguration.getUrl();
        Assertions.checkNotNull(uri, () -> "URL must be set");
        // The path must end in a slash: a path of "/cache/" passes and "/cache" fails. A URI with
        // no path at all has an empty path and also fails.
        Assertions.checkArgument(uri.getPath().endsWith("/"), () -> "HTTP cache root URI must end with '/'");
        return HttpCacheRoot.of(uri);
    }

    /**
     * Checks run in order, and the first one that hits returns true. The two edge discovery
     * messages are logged only when edge discovery is enabled, while a missing server URL is
     * always logged.
     */
    private static boolean shouldSkipCheckIn(StorageConfig configuration, BuildAgentCheckInProvider checkInResultProvider) {
        if (!checkInResultProvider.isCheckInFinished()) {
            if (configuration.getServer().isEdgeDiscovery()) {
                logger.info("Using the configured build cache address as check-in to Develocity server was not initiated.");
            }
            return true;
        }
        URI dvServerAddress = configuration.getServer().getUrl();
        if (dvServerAddress == null) {
            logger.info("Develocity server address was expected to be set in the internal representation of the build configuration.");
            return true;
        }
        // This address may be null when no separate cache server is set, and
        // isBuildCacheServerDifferent treats that as no override.
        URI buildCacheAddress = configuration.getBuildCache().getRemote().getServer().getUrl();
        if (isBuildCacheServerDifferent(buildCacheAddress, dvServerAddress)) {
            if (configuration.getServer().isEdgeDiscovery()) {
                logger.info("A build cache server address was configured overriding the result of Edge discovery.");
            }
            return true;
        }
        return false;
    }

    private static boolean isBuildCacheServerDifferent(@Nullable URI buildCacheAddress, URI dvServerAddress) {
        if (buildCacheAddress == null) {
            return false;
        }
        // Scheme and host compare case-insensitively and ports compare by effective value. So a
        // server using https on host H and a cache using HTTPS on host h with explicit port 443
        // count as the same.
        return
            !dvServerAddress.getScheme().equalsIgnoreCase(buildCacheAddress.getScheme())
            || !dvServerAddress.getHost().equalsIgnoreCase(buildCacheAddress.getHost())
            || effectivePort(dvServerAddress) != effectivePort(buildCacheAddress);
    }

    private static int effectivePort(URI uri) {
        // An explicit port wins; otherwise the default for http (80) or https (443) is used. Any
        // other scheme gives -1, so two such URIs without ports match on port.
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        return -1;
    }
}
