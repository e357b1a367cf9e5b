/*
 * Decides the global, local and remote cacheability of a build and whether it may store entries.
 * `resolveBaseCacheability` judges from configuration and the position of the clean lifecycle
 * alone. When that result is globally cacheable and a server URL is set, the Develocity server is
 * contacted. A successful connection applies the remote cache entitlement and anonymous access
 * through `applyEntitlement`. A failed connection marks the remote cache as connection-failed
 * while keeping the local decision. `CacheabilityDecision` carries the four results back to
 * `CacheConfigurationFactory`.
 */
package com.torronix.maven.cache.extension.config;

import com.torronix.maven.cache.extension.cacheability.Cacheability;
import com.torronix.maven.common.configuration.DevelocityConfiguration;
import com.torronix.maven.common.configuration.DevelocityServerConfiguration;
import com.torronix.maven.common.logging.Logger;
import com.torronix.maven.common.logging.Loggers;
import com.torronix.maven.common.server.ConnectionResult;
import com.torronix.maven.common.server.ConnectivityService;
import com.torronix.maven.common.server.Role;
import com.torronix.maven.common.server.Token;

import java.net.URI;
import java.util.function.Supplier;

import javax.inject.Inject;

class CacheabilityResolver {

    private static final Logger logger = Loggers.get(CacheabilityResolver.class);

    private final ConnectivityService geConnectivityService;

    @Inject
    public CacheabilityResolver(ConnectivityService geConnectivityService) {
        this.geConnectivityService = geConnectivityService;
    }

    /**
     * Returns the base decision unchanged, without contacting the server, when it is not globally
     * cacheable or when no server URL is set.
     */
    CacheabilityDecision resolve(boolean cleanRequested, boolean cleanFirst, DevelocityServerConfiguration serverConfiguration, DevelocityConfiguration.BuildCache buildCacheConfiguration) {
        CacheabilityDecision cacheabilityDecision = resolveBaseCacheability(cleanRequested, cleanFirst, serverConfiguration, buildCacheConfiguration);
        if (!cacheabilityDecision.globalCacheability.isCacheable()) {
            return cacheabilityDecision;
        }

        URI serverUrl = serverConfiguration.getServerUrl();
        if (null == serverUrl) {
            return cacheabilityDecision;
        }

        ConnectionResult<Token> connectionResult = geConnectivityService.check(serverConfiguration);
        if (connectionResult.isSuccessful()) {
            return applyEntitlement(serverConfiguration, connectionResult.getValue(), cacheabilityDecision);
        } else {
            // On connection failure the local decision is kept, and a remote that was cacheable
            // becomes `connectionFailed`. The global result follows local when local is usable.
            // For example, local disabled and remote enabled gives global and remote both
            // `connectionFailed`, while local enabled keeps global cacheable.
            Cacheability localCacheability = ensureCacheable(cacheabilityDecision.localCacheability);
            Cacheability remoteCacheability = Cacheability.connectionFailed(connectionResult.getErrorMessage());
            Cacheability globalCacheability = localCacheability.isCacheable() ? localCacheability : remoteCacheability;
            return new CacheabilityDecision(
                globalCacheability,
                localCacheability,
                cacheabilityDecision.remoteCacheability.isCacheable() ? remoteCacheability : cacheabilityDecision.remoteCacheability,
                cacheabilityDecision.canStore);
        }
    }

    /**
     * The branches are exclusive, and the first match wins: no server URL, then both caches
     * disabled, then no clean, then clean not first. `canStore` starts true and only the clean
     * checks with `requireClean` set it to false.
     */
    private static CacheabilityDecision resolveBaseCacheability(boolean cleanRequested, boolean cleanFirst, DevelocityServerConfiguration serverConfiguration, DevelocityConfiguration.BuildCache buildCacheConfiguration) {
        Cacheability globalCacheability = Cacheability.cacheable();
        boolean localCacheEnabledInGoalOptions = buildCacheConfiguration.getLocal().isEnabled();
        boolean remoteCacheEnabledInGoalOptions = buildCacheConfiguration.getRemote().isEnabled();

        Cacheability localCacheability = localCacheEnabledInGoalOptions
            ? Cacheability.cacheable() : Cacheability.localDisabled();

        Cacheability remoteCacheability = remoteCacheEnabledInGoalOptions
            ? Cacheability.cacheable() : Cacheability.remoteDisabled();

        boolean canStore = true;

        // Without a server the remote cache is always reported as `noServerConfigured`. Global
        // follows the local decision when local is enabled, otherwise it takes the remote reason.
        // The clean checks are skipped here, so `canStore` stays true.
        if (null == serverConfiguration.getServerUrl()) {
            remoteCacheability = Cacheability.noServerConfigured();
            globalCacheability = localCacheEnabledInGoalOptions ? localCacheability : remoteCacheability;
        } else if (!localCacheEnabledInGoalOptions && !remoteCacheEnabledInGoalOptions) {
            globalCacheability = Cacheability.bothDisabled();
        } else if (!cleanRequested) {
            if (buildCacheConfiguration.isRequireClean()) {
                canStore = false;
                logger.log("This build will only read from the build cache, since the clean lifecycle is not part of the build invocation.");
            } else {
                logger.log("Build cache entries produced by this build may be incorrect since the clean lifecycle is not part of the build invocation.");
                logger.log("You must only invoke the build without the clean lifecycle if the build is started from a clean working directory.");
            }
        } else if (!cleanFirst && buildCacheConfiguration.isRequireClean()) {
            canStore = false;
            logger.log("This build will only read from the build cache, since the clean lifecycle is not executed first. This is a requirement for producing correct build cache entries.");
        }

        return new CacheabilityDecision(globalCacheability, localCacheability, remoteCacheability, canStore);
    }

    /**
     * The remote cache needs the `MAVEN_REMOTE_BUILD_CACHE` role. An anonymous server turns a
     * usable remote into `anonymous`, which also becomes the global result when local is not
     * usable. If global is still cacheable but neither cache is usable, global becomes
     * `noUsableCache`. `canStore` is carried over unchanged.
     */
    private static CacheabilityDecision applyEntitlement(DevelocityServerConfiguration serverConfiguration,
                                                         Token geConnectivity,
                                                         CacheabilityDecision cacheabilityIgnoringEntitlement) {
        Cacheability globalCacheability = cacheabilityIgnoringEntitlement.globalCacheability;
        Cacheability localCacheability = ensureCacheable(cacheabilityIgnoringEntitlement.localCacheability);
        Cacheability remoteCacheability = checkEntitlement(
            cacheabilityIgnoringEntitlement.remoteCacheability,
            geConnectivity,
            Role.MAVEN_REMOTE_BUILD_CACHE,
            Cacheability::remoteNotEntitled);

        if (remoteCacheability.isCacheable() && serverConfiguration.isAnonymous()) {
            remoteCacheability = Cacheability.anonymous();
            if (!localCacheability.isCacheable()) {
                globalCacheability = Cacheability.anonymous();
            }
        }

        if (globalCacheability.isCacheable() && !localCacheability.isCacheable() && !remoteCacheability.isCacheable()) {
            globalCacheability = Cacheability.noUsableCache();
        }

        return new CacheabilityDecision(globalCacheability, localCacheability, remoteCacheability, cacheabilityIgnoringEntitlement.canStore);
    }

    /**
     * A value that is already not cacheable passes through, so an earlier disabling reason is not
     * replaced by "not entitled"; the supplier is called only when the role is missing.
     */
    private static Cacheability checkEntitlement(Cacheability cacheabilityIgnoringEntitlement,
                                                 Token geConnectivity,
                                                 Role requiredGeRole,
                                                 Supplier<Cacheability> notEntitledCacheabilitySupplier) {
        if (!cacheabilityIgnoringEntitlement.isCacheable()) {
            return cacheabilityIgnoringEntitlement;
        }

        if (!geConnectivity.hasRole(requiredGeRole)) {
            return notEntitledCacheabilitySupplier.get();
        }

        return Cacheability.cacheable();
    }

    /**
     * Any cacheable value is replaced by `Cacheability.cacheable()`, while non-cacheable values
     * keep their reason.
     */
    private static Cacheability ensureCacheable(Cacheability cacheabilityIgnoringEntitlement) {
        if (!cacheabilityIgnoringEntitlement.isCacheable()) {
            return cacheabilityIgnoringEntitlement;
        }
        return Cacheability.cacheable();
    }

    /**
     * Plain four-value result; the constructor is private but callable from the enclosing
     * resolver, and the fields are read directly by `CacheConfigurationFactory`.
     */
    static final class CacheabilityDecision {

        final Cacheability globalCacheability;
        final Cacheability localCacheability;
        final Cacheability remoteCacheability;
        final boolean canStore;

        private CacheabilityDecision(Cacheability globalCacheability, Cacheability localCacheability, Cacheability remoteCacheability, boolean canStore) {
            this.globalCacheability = globalCacheability;
            this.localCacheability = localCacheability;
            this.remoteCacheability = remoteCacheability;
            this.canStore = canStore;
        }

    }
}
