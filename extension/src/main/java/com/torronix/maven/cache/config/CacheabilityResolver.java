/*
 * Decides whether build caching is enabled globally, locally and remotely, and gives a reason
 * whenever it is not. resolve first applies settings-only rules (server URL, per-cache enabled
 * flags, presence of a clean goal); only when those leave global caching enabled does it call the
 * connectivity service for an entitlement token. With a token, each still-enabled cache is checked
 * for its own role and offline mode is applied; without one, the failure becomes the reason for
 * every part that was still enabled.
 */
package com.torronix.maven.cache.config;

import com.torronix.maven.common.buildcache.spi.CachingDisabledReasonCategory;
import com.torronix.maven.common.entitlement.ConnectivityService;
import com.torronix.maven.common.entitlement.EntitlementRole;
import com.torronix.maven.common.entitlement.EntitlementToken;
import com.torronix.maven.common.entitlement.Result;
import com.torronix.maven.common.configuration.model.BuildCacheConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.core.cache.cacheability.Cacheability;

import java.util.function.Supplier;

import javax.inject.Inject;

class CacheabilityResolver {
    private final ConnectivityService connectivityService;

    @Inject
    public CacheabilityResolver(ConnectivityService connectivityService) {
        this.connectivityService = connectivityService;
    }

    CacheabilityResult resolve(boolean clean, GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration, BuildCacheConfiguration buildCacheConfiguration) {
        CacheabilityResult cacheabilityIgnoringEntitlement = resolveDefault(clean, gradleEnterpriseServerConfiguration, buildCacheConfiguration);

        // Skipping here avoids contacting the server when caching is already off for a local
        // reason.
        if (!cacheabilityIgnoringEntitlement.global.isEnabled()) {
            return cacheabilityIgnoringEntitlement;
        }

        Result<EntitlementToken> entitlementCheckResult = connectivityService.getToken(gradleEnterpriseServerConfiguration);
        if (entitlementCheckResult.hasValue()) {
            return applyEntitlement(gradleEnterpriseServerConfiguration, entitlementCheckResult.getValue(), cacheabilityIgnoringEntitlement);
        } else {
            Cacheability global = Cacheability.entitlementCheckFailed(entitlementCheckResult.getErrorMessage());
            // Caches disabled by configuration keep their own reason; only those that were still
            // enabled report the entitlement failure.
            return new CacheabilityResult(
                    global,
                    cacheabilityIgnoringEntitlement.local.isEnabled() ? global : cacheabilityIgnoringEntitlement.local,
                    cacheabilityIgnoringEntitlement.remote.isEnabled() ? global : cacheabilityIgnoringEntitlement.remote);
        }
    }

    /**
     * Precedence is a missing server URL first, then both caches disabled, then a missing clean
     * goal; for example URL set, local on, remote off and no clean goal gives noCleanGoal for all
     * three.
     */
    private static CacheabilityResult resolveDefault(boolean clean, GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration, BuildCacheConfiguration buildCacheConfiguration) {
        Cacheability global = Cacheability.enabled();
        Cacheability local = buildCacheConfiguration.local.enabled ? Cacheability.enabled() : Cacheability.localDisabled();
        Cacheability remote = buildCacheConfiguration.remote.enabled ? Cacheability.enabled() : Cacheability.remoteDisabled();

        if (gradleEnterpriseServerConfiguration.getUrl() == null) {
            Cacheability disabled = Cacheability.noServerUrl();
            remote = disabled;
            local = disabled;
            global = disabled;
        } else if (!buildCacheConfiguration.local.enabled && !buildCacheConfiguration.remote.enabled) {
            global = Cacheability.localAndRemoteDisabled();
        } else if (!clean) {
            Cacheability disabled = Cacheability.noCleanGoal();
            remote = disabled;
            local = disabled;
            global = disabled;
        }
        return new CacheabilityResult(global, local, remote);
    }

    private static CacheabilityResult applyEntitlement(GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration, EntitlementToken token, CacheabilityResult cacheabilityIgnoringEntitlement) {
        Cacheability global = cacheabilityIgnoringEntitlement.global;
        Cacheability local = checkEntitlement(
                cacheabilityIgnoringEntitlement.local,
                token,
                EntitlementRole.MAVEN_LOCAL_BUILD_CACHE,
                Cacheability::localCacheNotEntitled);
        Cacheability remote = checkEntitlement(
                cacheabilityIgnoringEntitlement.remote,
                token,
                EntitlementRole.MAVEN_REMOTE_BUILD_CACHE,
                Cacheability::remoteCacheNotEntitled);

        // Offline disables only the remote cache; global goes offline too when local is disabled
        // for a category other than NOT_ENTITLED.
        if (remote.isEnabled() && gradleEnterpriseServerConfiguration.isOffline()) {
            remote = Cacheability.offline();
            if (!local.isEnabled() && local.getCategory() != CachingDisabledReasonCategory.NOT_ENTITLED) {
                global = Cacheability.offline();
            }
        }

        // Example: local not entitled and remote offline leaves global enabled after the offline
        // step, so this turns it into allCachesDisabled.
        if (global.isEnabled() && !local.isEnabled() && !remote.isEnabled()) {
            global = Cacheability.allCachesDisabled();
        }

        return new CacheabilityResult(global, local, remote);
    }

    /**
     * An already disabled cache keeps its reason; an enabled one becomes not-entitled via the
     * supplier when the token lacks the role, else a fresh enabled value.
     */
    private static Cacheability checkEntitlement(
            Cacheability cacheabilityIgnoringEntitlement,
            EntitlementToken token,
            EntitlementRole requiredRole,
            Supplier<Cacheability> notEntitledCacheabilitySupplier
    ) {
        if (!cacheabilityIgnoringEntitlement.isEnabled()) {
            return cacheabilityIgnoringEntitlement;
        } else {
            if (!token.hasRole(requiredRole)) {
                return notEntitledCacheabilitySupplier.get();
            } else {
                return Cacheability.enabled();
            }
        }
    }

    /**
     * Plain triple read directly through its fields by the factory; only this class can build one.
     */
    static final class CacheabilityResult {
        final Cacheability global;
        final Cacheability local;
        final Cacheability remote;

        private CacheabilityResult(Cacheability global, Cacheability local, Cacheability remote) {
            this.global = global;
            this.local = local;
            this.remote = remote;
        }
    }
}
