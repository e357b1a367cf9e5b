/*
 * Decides whether the build cache can be used overall and separately for the local and remote
 * caches, returning one CacheabilityState for each. resolve first derives the three states from
 * configuration alone, and if that already rules caching out globally, no server call is made.
 * Otherwise it asks the connectivity service for entitlements. It then either narrows each cache
 * by its entitlement and offline mode, or gives the check failure to every cache that was still
 * usable.
 */
package com.torronix.maven.cache;

import com.torronix.maven.cache.internal.cacheability.CacheabilityState;
import com.torronix.maven.common.buildcache.api.model.NotCacheableReason;
import com.torronix.maven.common.configuration.model.BuildCacheConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.common.connectivity.CheckResult;
import com.torronix.maven.common.connectivity.Entitlement;
import com.torronix.maven.common.connectivity.EntitlementToken;
import com.torronix.maven.common.connectivity.GradleEnterpriseConnectivityService;

import java.util.function.Supplier;

import javax.inject.Inject;

class CacheabilityResolver {

    private final GradleEnterpriseConnectivityService connectivityService;

    @Inject
    public CacheabilityResolver(GradleEnterpriseConnectivityService geConnectivityService) {
        this.connectivityService = geConnectivityService;
    }

    Cacheability resolve(boolean clean, GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration, BuildCacheConfiguration buildCacheConfig) {
        Cacheability cacheabilityIgnoringEntitlement = initialCacheability(clean, gradleEnterpriseServerConfiguration, buildCacheConfig);

        // Returning early here avoids contacting the server when, for example, no server URL is
        // configured or a clean build is required.
        if(!cacheabilityIgnoringEntitlement.global.isCacheable()) {
            return cacheabilityIgnoringEntitlement;
        }

        CheckResult<EntitlementToken> entitlementCheckResult = connectivityService.checkEntitlements(gradleEnterpriseServerConfiguration);
        if (entitlementCheckResult.isSuccess()) {
            return applyEntitlement(gradleEnterpriseServerConfiguration, entitlementCheckResult.getValue(), cacheabilityIgnoringEntitlement);
        } else {
            // Only caches that are still cacheable take the failure state; a cache that is already
            // off keeps its own reason. For example, a disabled local cache stays localDisabled
            // while the remote cache becomes entitlementCheckFailed.
            CacheabilityState global = CacheabilityState.entitlementCheckFailed(entitlementCheckResult.getFailure());

            return new Cacheability(
                global,
                cacheabilityIgnoringEntitlement.local.isCacheable() ? global : cacheabilityIgnoringEntitlement.local,
                cacheabilityIgnoringEntitlement.remote.isCacheable() ? global : cacheabilityIgnoringEntitlement.remote
            );
        }
    }

    /**
     * Branch order matters: a missing URL wins over every other setting, and the clean requirement
     * is checked only when at least one cache is enabled. When just one cache is disabled, global
     * stays cacheable and only that cache carries its disabled state.
     */
    private static Cacheability initialCacheability(boolean clean, GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration, BuildCacheConfiguration cacheConfiguration) {
        CacheabilityState global = CacheabilityState.cacheable();
        CacheabilityState local = cacheConfiguration.local.enabled ? CacheabilityState.cacheable() : CacheabilityState.localDisabled();
        CacheabilityState remote = cacheConfiguration.remote.enabled ? CacheabilityState.cacheable() : CacheabilityState.remoteDisabled();

        if (gradleEnterpriseServerConfiguration.getUrl() == null) {
            // Without a server URL, global, local and remote share the same state
            remote = CacheabilityState.noServerUrl();
            local = remote;
            global = remote;
        } else if (!cacheConfiguration.local.enabled && !cacheConfiguration.remote.enabled) {
            // Local and remote keep their individual disabled states; only global gets the
            // combined reason.
            global = CacheabilityState.bothCachesDisabled();
        } else if (!clean && cacheConfiguration.requireClean) {
            remote = CacheabilityState.cleanRequired();
            local = remote;
            global = remote;
        }
        return new Cacheability(global, local, remote);
    }

    private static Cacheability applyEntitlement(
        GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration,
        EntitlementToken entitlement, Cacheability cacheabilityIgnoringEntitlement
    ) {
        CacheabilityState global = cacheabilityIgnoringEntitlement.global;
        CacheabilityState local = checkEntitlement(cacheabilityIgnoringEntitlement.local, entitlement, Entitlement.MAVEN_LOCAL_BUILD_CACHE, CacheabilityState::localNotEntitled);
        CacheabilityState remote = checkEntitlement(cacheabilityIgnoringEntitlement.remote, entitlement, Entitlement.MAVEN_REMOTE_BUILD_CACHE, CacheabilityState::remoteNotEntitled);

        // Offline mode applies only to a remote cache that would otherwise work, and it never
        // changes the local state.
        if (remote.isCacheable()) {
            if (gradleEnterpriseServerConfiguration.isOffline()) {
                remote = CacheabilityState.offline();
                // A local cache that is not entitled leaves global alone here; the check below
                // then sets global to noCacheAvailable, because neither cache is still usable.
                if (!local.isCacheable() && local.getReason() != NotCacheableReason.NOT_ENTITLED) {
                    global = CacheabilityState.offline();
                }
            }
        }

        // Catches a global state that is still cacheable although both caches were ruled out, for
        // example when neither cache is entitled.
        if (global.isCacheable() && !local.isCacheable() && !remote.isCacheable()) {
            global = CacheabilityState.noCacheAvailable();
        }

        return new Cacheability(global, local, remote);
    }

    private static CacheabilityState checkEntitlement(
        CacheabilityState cacheabilityIgnoringEntitlement,
        EntitlementToken entitlements,
        Entitlement requiredRole,
        Supplier<CacheabilityState> notEntitledCacheabilitySupplier
    ) {
        // An earlier reason, such as disabled or clean required, is kept rather than replaced by
        // an entitlement result.
        if (!cacheabilityIgnoringEntitlement.isCacheable()) {
            return cacheabilityIgnoringEntitlement;
        }

        if (!entitlements.hasEntitlement(requiredRole)) {
            return notEntitledCacheabilitySupplier.get();
        }

        return CacheabilityState.cacheable();
    }

    /**
     * Immutable triple of global, local and remote states; its private constructor limits
     * construction to the enclosing resolver.
     */
    static final class Cacheability {

        final CacheabilityState global;
        final CacheabilityState local;
        final CacheabilityState remote;

        private Cacheability(CacheabilityState global, CacheabilityState local, CacheabilityState remote) {
            this.global = global;
            this.local = local;
            this.remote = remote;
        }

    }

}
