/*
 * Decides whether the build cache as a whole, and its local and remote parts, are enabled, and
 * which disabled mode applies to each when they are not. `resolve` first derives the three modes
 * from configuration alone: server URL, the local and remote flags, and whether the build cleans.
 * It returns early while the global mode is disabled, so no token is fetched. Otherwise it fetches
 * an entitlement token through the `TokenFetcher`. A successful fetch narrows each still-enabled
 * part by the token's roles and the server's remote restriction. A failed fetch puts every
 * still-enabled part into the failure mode.
 */
package com.torronix.maven.cache.config;

import com.torronix.maven.common.api.cache.status.CacheDisabledReason;
import com.torronix.maven.common.configuration.ClientConfiguration;
import com.torronix.maven.common.configuration.model.BuildCacheConfiguration;
import com.torronix.maven.common.token.BuildCacheRole;
import com.torronix.maven.common.token.EntitlementResult;
import com.torronix.maven.common.token.EntitlementToken;
import com.torronix.maven.common.token.TokenFetcher;
import com.torronix.maven.cache.core.mode.CacheMode;

import java.util.function.Supplier;

import javax.inject.Inject;

class CacheabilityChecker {

    private final TokenFetcher connectivityService;

    @Inject
    public CacheabilityChecker(TokenFetcher geConnectivityService) {
        this.connectivityService = geConnectivityService;
    }

    /**
     * `clean` must say whether the requested goals include a clean. The result always carries
     * three non-null modes, and a part disabled here never becomes enabled again later.
     */
    CacheabilityResult resolve(boolean clean, ClientConfiguration geServerConfiguration, BuildCacheConfiguration buildCacheConfiguration) {
        CacheabilityResult cacheabilityIgnoringEntitlement = initialCacheability(clean, geServerConfiguration,
                buildCacheConfiguration);

        // For example, a missing server URL makes all three modes `serverNotConfigured`, which is
        // returned as is without any entitlement fetch.
        if (!cacheabilityIgnoringEntitlement.global.isEnabled()) {
            return cacheabilityIgnoringEntitlement;
        }

        EntitlementResult<EntitlementToken> entitlementCheckResult = connectivityService.fetch(geServerConfiguration);
        if (entitlementCheckResult.isSuccessful()) {
            return applyEntitlement(geServerConfiguration, entitlementCheckResult.getValue(), cacheabilityIgnoringEntitlement);
        } else {
            // The entitlement check failed, so every cache that was still enabled takes the failure state
            CacheMode global = CacheMode.entitlementCheckFailed(entitlementCheckResult.getFailure());
            // Parts already disabled by configuration keep their own reason. With local disabled
            // in config and remote enabled, the result is (failure, `localDisabled`, failure).
            return new CacheabilityResult(global,
                    cacheabilityIgnoringEntitlement.local.isEnabled() ? global : cacheabilityIgnoringEntitlement.local,
                    cacheabilityIgnoringEntitlement.remote.isEnabled() ? global : cacheabilityIgnoringEntitlement.remote);
        }
    }

    /**
     * Precedence: a missing server URL overrides everything. Next, if both parts are disabled,
     * only global becomes `localAndRemoteDisabled` and the parts keep their own modes. Next, a
     * non-clean build disables all three. With local on, remote off and a clean build, the result
     * is (enabled, enabled, `remoteDisabled`), so global stays enabled while one part works.
     */
    private static CacheabilityResult initialCacheability(boolean clean, ClientConfiguration geServerConfiguration, BuildCacheConfiguration buildCacheConfiguration) {
        CacheMode global = CacheMode.enabled();
        CacheMode local = buildCacheConfiguration.local.enabled ? CacheMode.enabled() : CacheMode.localDisabled();
        CacheMode remote = buildCacheConfiguration.remote.enabled ? CacheMode.enabled() : CacheMode.remoteDisabled();
        if (geServerConfiguration.getServerUrl() == null) {
            CacheMode disabled = CacheMode.serverNotConfigured();
            remote = disabled;
            local = disabled;
            global = disabled;
        } else {
            // This check runs before the clean check, so a non-clean build with both parts off
            // reports `localAndRemoteDisabled` rather than `notCleanBuild`.
            if (!buildCacheConfiguration.local.enabled && !buildCacheConfiguration.remote.enabled) {
                global = CacheMode.localAndRemoteDisabled();
            } else if (!clean) {
                CacheMode disabled = CacheMode.notCleanBuild();
                remote = disabled;
                local = disabled;
                global = disabled;
            }
        }
        return new CacheabilityResult(global, local, remote);
    }

    /**
     * Global arrives here always enabled, because `resolve` returned earlier otherwise. Each part
     * is checked against its own role, then the server restriction and the no-cache check may
     * replace global.
     */
    private static CacheabilityResult applyEntitlement(ClientConfiguration geServerConfiguration, EntitlementToken token, CacheabilityResult cacheabilityIgnoringEntitlement) {
        CacheMode global = cacheabilityIgnoringEntitlement.global;
        CacheMode local = entitledOrFallback(cacheabilityIgnoringEntitlement.local, token, BuildCacheRole.MAVEN_LOCAL_BUILD_CACHE, CacheMode::localNotEntitled);
        CacheMode remote = entitledOrFallback(cacheabilityIgnoringEntitlement.remote, token, BuildCacheRole.MAVEN_REMOTE_BUILD_CACHE, CacheMode::remoteNotEntitled);
        // The restriction only replaces a remote that survived the entitlement check. Global turns
        // `disabledByServer` only when local is also off for a reason other than `NOT_ENTITLED`.
        // Otherwise global is left to the check below.
        if (remote.isEnabled() && geServerConfiguration.restrictsRemoteCache()) {
            remote = CacheMode.disabledByServer();
            if (!local.isEnabled() && local.getDisabledReason() != CacheDisabledReason.NOT_ENTITLED) {
                global = CacheMode.disabledByServer();
            }
        }
        // If, for example, the token lacks both roles, both parts end up disabled while global is
        // still enabled, so global becomes `noCacheAvailable`.
        if (global.isEnabled() && !local.isEnabled() && !remote.isEnabled()) {
            global = CacheMode.noCacheAvailable();
        }
        return new CacheabilityResult(global, local, remote);
    }

    /**
     * A part already disabled keeps its mode unchanged. The supplier is called only for an enabled
     * part whose token lacks `requiredRole`. An entitled part gets a fresh `enabled()` mode.
     */
    private static CacheMode entitledOrFallback(CacheMode cacheabilityIgnoringEntitlement, EntitlementToken token, BuildCacheRole requiredRole, Supplier<CacheMode> notEntitledCacheabilitySupplier) {
        if (cacheabilityIgnoringEntitlement.isEnabled()) {
            if (!token.hasRole(requiredRole)) {
                return notEntitledCacheabilitySupplier.get();
            } else {
                return CacheMode.enabled();
            }
        } else {
            return cacheabilityIgnoringEntitlement;
        }
    }

    /**
     * Immutable triple of modes; the private constructor means only `CacheabilityChecker` builds
     * one.
     */
    static final class CacheabilityResult {
        final CacheMode global;
        final CacheMode local;
        final CacheMode remote;

        private CacheabilityResult(CacheMode global, CacheMode local, CacheMode remote) {
            this.global = global;
            this.local = local;
            this.remote = remote;
        }
    }
}
