/*
 * Turns a `CacheConfiguration` into the status object used by build cache reports.
 * `fromConfiguration` copies the local settings, with cleanup policy and directory, and the remote
 * settings, with URL, credentials, access key and connection flags, into report records. Each
 * record takes its own disabled category and reason. The top-level category and reason come from
 * the global cacheability, and `isEnabled` depends only on whether that category is null.
 */
package com.torronix.maven.cache.extension.model;

import com.torronix.annotations.Nullable;
import com.torronix.maven.cache.extension.config.CacheConfiguration;
import com.torronix.maven.cache.extension.config.CleanupConfiguration;
import com.torronix.maven.cache.extension.config.LocalCacheConfiguration;
import com.torronix.maven.cache.extension.config.RemoteCacheConfiguration;
import com.torronix.maven.common.buildcache.reason.DisabledReasonCategory;
import com.torronix.maven.common.buildcache.report.BuildCacheReport;

public class CacheStatus implements BuildCacheReport.Status {

    private final DisabledReasonCategory disabledReasonCategory;
    private final String disabledReason;
    private final BuildCacheReport.Status.Local localConfiguration;
    private final BuildCacheReport.Status.Remote remoteConfiguration;

    private CacheStatus(@Nullable DisabledReasonCategory disabledReasonCategory,
                        @Nullable String disabledReason,
                        BuildCacheReport.Status.Local localConfiguration,
                        BuildCacheReport.Status.Remote remoteConfiguration) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.localConfiguration = localConfiguration;
        this.remoteConfiguration = remoteConfiguration;
    }

    /**
     * The local directory supplier is invoked here, so the directory's `File` is resolved when the
     * status is built, not when it is read.
     */
    public static CacheStatus fromConfiguration(CacheConfiguration cacheConfig) {
        final LocalCacheConfiguration localConfig = cacheConfig.getLocalConfiguration();
        final CleanupConfiguration cleanupPolicy = localConfig.getCleanupConfiguration();

        final BuildCacheReport.Status.Local localBuildCache = new BuildCacheReport.Status.Local(
            localConfig.getCacheability().getDisabledReasonCategory(),
            localConfig.getCacheability().getDisabledReason(),
            localConfig.getDirectory().get(),
            new BuildCacheReport.Status.Cleanup(
                cleanupPolicy.isEnabled(),
                cleanupPolicy.getCleanupInterval(),
                cleanupPolicy.getRetentionPeriod()
            ),
            localConfig.isStoreEnabled());

        final RemoteCacheConfiguration remoteConfig = cacheConfig.getRemoteConfiguration();
        // Username, password and access key are copied as they are into the report record,
        // including null when not set.
        final BuildCacheReport.Status.Remote remoteBuildCache = new BuildCacheReport.Status.Remote(
            remoteConfig.getCacheability().getDisabledReasonCategory(),
            remoteConfig.getCacheability().getDisabledReason(),
            remoteConfig.isStoreEnabled(),
            remoteConfig.getUrl(),
            remoteConfig.getUsername(),
            remoteConfig.getPassword(),
            remoteConfig.getAccessKey(),
            remoteConfig.isAllowUntrusted(),
            remoteConfig.isAllowInsecureProtocol(),
            remoteConfig.isUseExpectContinue());

        // The top-level reason comes from the global decision, so the overall status can be
        // enabled while the local or remote part carries its own disabled reason.
        return new CacheStatus(
            cacheConfig.getCacheability().getDisabledReasonCategory(),
            cacheConfig.getCacheability().getDisabledReason(),
            localBuildCache,
            remoteBuildCache);
    }

    @Override
    public boolean isEnabled() {
        // Enabled means no disabled category; a non-null reason text with a null category still
        // counts as enabled.
        return this.disabledReasonCategory == null;
    }

    @Override
    @Nullable
    public DisabledReasonCategory getDisabledReasonCategory() {
        return this.disabledReasonCategory;
    }

    @Override
    @Nullable
    public String getDisabledReason() {
        return this.disabledReason;
    }

    @Override
    public BuildCacheReport.Status.Local getLocal() {
        return this.localConfiguration;
    }

    @Override
    public BuildCacheReport.Status.Remote getRemote() {
        return this.remoteConfiguration;
    }
}
