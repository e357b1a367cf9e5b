/*
 * Decides whether the build cache may be used globally, locally and remotely, each as a
 * CacheabilityVerdict in which empty means nothing has ruled caching out. check first derives
 * verdicts from configuration alone and, only when the global verdict is still empty, asks the
 * server for entitlements. A successful check narrows local and remote by entitlement roles and
 * the offline flag; a failed check makes the error the global verdict and fills in any local or
 * remote verdict still empty.
 */
package com.torronix.maven.buildcache.config;

import com.torronix.maven.buildcache.state.CacheabilityVerdict;
import com.torronix.maven.common.cacheability.model.CacheabilityCategory;
import com.torronix.maven.common.configuration.BuildScanConfiguration;
import com.torronix.maven.common.configuration.ServerConfig;
import com.torronix.maven.common.connectivity.CheckResult;
import com.torronix.maven.common.connectivity.EntitlementRole;
import com.torronix.maven.common.connectivity.EntitlementToken;
import com.torronix.maven.common.connectivity.GeConnectivityService;
import com.torronix.maven.common.logging.LogAdapter;
import com.torronix.maven.common.logging.MavenLoggerProvider;

import java.util.function.Supplier;

import javax.inject.Inject;

class CacheabilityChecker {

    private static final LogAdapter LOG = MavenLoggerProvider.getLogger(CacheabilityChecker.class);

    private final GeConnectivityService connectivityService;

    @Inject
    public CacheabilityChecker(GeConnectivityService geConnectivityService) {
        this.connectivityService = geConnectivityService;
    }

    ResolvedCacheability check(
        boolean clean, ServerConfig gradleEnterpriseServerConfiguration, BuildScanConfiguration.CacheOptions buildCacheConfiguration
    ) {

        ResolvedCacheability cacheability = initialCacheability(clean, gradleEnterpriseServerConfiguration, buildCacheConfiguration);

        if (!cacheability.global.isEmpty()) {
            // if caching is already ruled out by the configuration, entitlements need not be checked
            return cacheability;
        }

        // Reached only when configuration leaves caching possible, so no entitlement request is
        // made when there is no server URL, no enabled cache, or a required clean is missing.
        CheckResult<EntitlementToken> entitlementCheckResult = connectivityService.checkEntitlements(gradleEnterpriseServerConfiguration);

        if (entitlementCheckResult.isSuccessful()) {
            return applyEntitlement(gradleEnterpriseServerConfiguration, entitlementCheckResult.getValue(), cacheability);
        }

        CacheabilityVerdict global = CacheabilityVerdict.ofUnknownEntitlements(entitlementCheckResult.getError());
        // Existing reasons win: with local disabled by configuration and remote empty, local keeps
        // its disabled verdict while remote and global take the unknown-entitlements verdict.
        return new ResolvedCacheability(
            global,
            cacheability.local.isEmpty() ? global : cacheability.local,
            cacheability.remote.isEmpty() ? global : cacheability.remote
        );
    }

    private static ResolvedCacheability initialCacheability(
        boolean clean, ServerConfig gradleEnterpriseServerConfiguration, BuildScanConfiguration.CacheOptions buildCacheConfiguration
    ) {
        CacheabilityVerdict global;
        CacheabilityVerdict local;
        CacheabilityVerdict remote;

        // All three start empty; a disabled cache gets its own verdict even when a later branch
        // also sets global.
        global = CacheabilityVerdict.empty();
        boolean isLocalEnabled = buildCacheConfiguration.getLocal().isEnabled();
        boolean isRemoteEnabled = buildCacheConfiguration.getRemote().isEnabled();
        local = isLocalEnabled ? CacheabilityVerdict.empty() : CacheabilityVerdict.ofLocalCacheDisabled();
        remote = isRemoteEnabled ? CacheabilityVerdict.empty() : CacheabilityVerdict.ofRemoteCacheDisabled();

        // A missing server URL outranks every other reason and is applied to all three verdicts.
        if (gradleEnterpriseServerConfiguration.getUrl() == null) {
            CacheabilityVerdict verdict = CacheabilityVerdict.ofNoGeServerConfigured();
            remote = verdict;
            local = verdict;
            global = verdict;
        } else if (!isLocalEnabled && !isRemoteEnabled) {
            global = CacheabilityVerdict.ofNoBuildCacheEnabled();
        } else if (!clean) {
            if (buildCacheConfiguration.isRequireClean()) {
                CacheabilityVerdict verdict = CacheabilityVerdict.ofNonCleanBuild();
                remote = verdict;
                local = verdict;
                global = verdict;
            } else {
                LOG.warn("Build cache entries produced by this build may be incorrect since the clean lifecycle is not part of the build invocation.");
                LOG.warn("You must only invoke the build without the clean lifecycle if the build is started from a clean working directory.");
            }
        }
        return new ResolvedCacheability(global, local, remote);
    }

    private static ResolvedCacheability applyEntitlement(
        ServerConfig gradleEnterpriseServerConfiguration,
        EntitlementToken token,
        ResolvedCacheability cacheabilityIgnoringEntitlement
    ) {
        // global is always empty here, since check returns early otherwise.
        CacheabilityVerdict global = cacheabilityIgnoringEntitlement.global;
        CacheabilityVerdict local = restrictIfNotEntitled(
            cacheabilityIgnoringEntitlement.local,
            token,
            EntitlementRole.MAVEN_LOCAL_BUILD_CACHE,
            CacheabilityVerdict::ofNotEntitledLocalCache
        );

        CacheabilityVerdict remote = restrictIfNotEntitled(
            cacheabilityIgnoringEntitlement.remote,
            token,
            EntitlementRole.MAVEN_REMOTE_BUILD_CACHE,
            CacheabilityVerdict::ofNotEntitledRemoteCache
        );

        CacheabilityVerdict offlineChecked = remote;
        // Offline only affects a remote cache that is otherwise usable. Example: local disabled by
        // configuration, remote entitled, offline build: remote and global both become the offline
        // verdict.
        if (remote.isEmpty() && gradleEnterpriseServerConfiguration.isOffline()) {
            offlineChecked = CacheabilityVerdict.ofOfflineBuild();
            if (!local.isEmpty() && local.getCategory() != CacheabilityCategory.NOT_ENTITLED) {
                global = CacheabilityVerdict.ofOfflineBuild();
            }
        }

        // Example: local not entitled and remote offline leaves global empty above, so it becomes
        // the not-entitled verdict here; a usable local cache keeps global empty.
        if (global.isEmpty() &&
            // not entitled to caching overrides offline
            !local.isEmpty() && !offlineChecked.isEmpty()) {
            global = CacheabilityVerdict.ofNotEntitledMavenCaching();
        }

        return new ResolvedCacheability(global, local, offlineChecked);
    }

    private static CacheabilityVerdict restrictIfNotEntitled(
        CacheabilityVerdict cacheabilityIgnoringEntitlement,
        EntitlementToken token,
        EntitlementRole requiredRole,
        Supplier<CacheabilityVerdict> notEntitledCacheabilitySupplier
    ) {
        // A reason found earlier is kept, so configuration verdicts take precedence over
        // entitlement ones and the role is checked only when nothing else has ruled the cache out.
        if (!cacheabilityIgnoringEntitlement.isEmpty()) {
            return cacheabilityIgnoringEntitlement;
        } else {
            if (!token.hasRole(requiredRole)) {
                return notEntitledCacheabilitySupplier.get();
            }
        }

        return CacheabilityVerdict.empty();
    }

    /**
     * Immutable triple of verdicts; the private constructor means instances are only created
     * inside CacheabilityChecker, while same-package code such as the resolver reads the fields.
     */
    static final class ResolvedCacheability {

        final CacheabilityVerdict global;
        final CacheabilityVerdict local;
        final CacheabilityVerdict remote;

        private ResolvedCacheability(CacheabilityVerdict global, CacheabilityVerdict local, CacheabilityVerdict remote) {
            this.global = global;
            this.local = local;
            this.remote = remote;
        }

    }

}
