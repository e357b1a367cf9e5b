/*
 * Works out whether the remote build cache address should come from the build agent check-in
 * result instead of the configured cache URL. `resolveAddressSupplier` runs `shouldSkipCheckIn`
 * against the configuration and the check-in provider. It returns an empty Optional, meaning the
 * configured URL is used, when check-in was never initiated, when the server URL is missing, or
 * when a configured cache URL points at a different scheme, host or port than the server.
 * Otherwise it returns a lazy supplier that reads the check-in result only when called. `get`
 * delegates to `resolveAddressSupplier`, so each call evaluates the checks again.
 */
package com.torronix.maven.cache.extension.config;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.agent.checkin.CheckInResult;
import com.torronix.maven.common.configuration.BuildAgentCheckInResultProvider;
import com.torronix.maven.common.configuration.DevelocityConfiguration;
import com.torronix.maven.common.logging.Logger;
import com.torronix.maven.common.logging.Loggers;
import com.torronix.scan.agent.shared.http.ResourceLocation;

import java.net.URI;
import java.util.Optional;
import java.util.function.Supplier;

final class BuildCacheAddressSupplier implements Supplier<Optional<Supplier<ResourceLocation>>> {

    private static final Logger logger = Loggers.get(BuildCacheAddressSupplier.class);

    private final DevelocityConfiguration configuration;
    private final BuildAgentCheckInResultProvider buildAgentCheckInResultProvider;

    BuildCacheAddressSupplier(DevelocityConfiguration configuration, BuildAgentCheckInResultProvider buildAgentCheckInResultProvider) {
        this.configuration = configuration;
        this.buildAgentCheckInResultProvider = buildAgentCheckInResultProvider;
    }

    public Optional<Supplier<ResourceLocation>> resolveAddressSupplier() {
        if (shouldSkipCheckIn(configuration, buildAgentCheckInResultProvider)) {
            return Optional.empty();
        }

        // The lambda reads the check-in result only when the supplier is invoked, not when it is
        // created, so the check-in need not have finished yet. A successful result and a failed
        // result are both resolved against "cache", so a failure still yields a location rather
        // than an exception here.
        return Optional.of(() -> {
            CheckInResult result = buildAgentCheckInResultProvider.getResult();
            if (result.isSuccessful()) {
                return result.getSuccess().resolve("cache");
            } else {
                return result.getFailure().resolve("cache");
            }
        });
    }

    /**
     * Returning true means "use the configured build cache address". The log lines are written
     * only when edge discovery is enabled, because only then does falling back change what the
     * user asked for.
     */
    private static boolean shouldSkipCheckIn(DevelocityConfiguration configuration, BuildAgentCheckInResultProvider buildAgentCheckInResultProvider) {
        if (!buildAgentCheckInResultProvider.isCheckInInitiated()) {
            if (configuration.getServer().isEdgeDiscovery()) {
                logger.log("Using the configured build cache address as check-in to Develocity server was not initiated.");
            }
            return true;
        }

        // check-in has run, so server url should be set
        URI gradleEnterpriseServer = configuration.getServer().getUrl();
        // Check-in has started, but without a server URL there is nothing to compare the cache
        // address with, so the configured address is used.
        if (gradleEnterpriseServer == null) {
            logger.log("Develocity server address was expected to be set in the internal representation of the build configuration.");
            return true;
        }

        // A cache URL that is not set never counts as differing, so check-in decides the address
        // whenever no explicit cache URL is configured.
        if (differsFromServer(configuration.getBuildCache().getRemote().getServer().getUrl(), gradleEnterpriseServer)) {
            if (configuration.getServer().isEdgeDiscovery()) {
                logger.log("A build cache server address was configured overriding the result of Edge discovery.");
            }

            return true;
        }
        return false;
    }

    private static boolean differsFromServer(@Nullable URI buildCacheAddress, URI gradleEnterpriseServer) {
        if (buildCacheAddress == null) {
            return false;
        }
        return !gradleEnterpriseServer.getScheme().equalsIgnoreCase(buildCacheAddress.getScheme()) ||
            !gradleEnterpriseServer.getHost().equalsIgnoreCase(buildCacheAddress.getHost()) ||
            effectivePort(gradleEnterpriseServer) != effectivePort(buildCacheAddress);
    }

    private static int effectivePort(URI uri) {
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

    @Override
    public Optional<Supplier<ResourceLocation>> get() {
        return resolveAddressSupplier();
    }

}
