/*
 * Acts as a thin facade. Configuration getters and setters delegate to MutableConfiguration and
 * its storage and server sections. The build scan and build cache implementations are handed out
 * in two forms: as their public interfaces, and through getBuildScanApi and getBuildCacheApi as
 * concrete types for internal callers such as the lifecycle participant.
 */
package com.torronix.maven.enterprise;

import com.torronix.enterprise.util.Preconditions;
import com.torronix.maven.buildcache.extension.BuildCacheApiImpl;
import com.torronix.maven.common.configuration.MutableConfiguration;
import com.torronix.maven.extension.api.GradleEnterpriseApi;
import com.torronix.maven.extension.api.cache.BuildCacheApi;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.scan.extension.internal.api.BuildScanApiImpl;
import com.torronix.scan.plugin.UsageException;

import java.net.URI;
import java.nio.file.Path;

public final class GradleEnterpriseApiImpl implements GradleEnterpriseApi {

    private final BuildScanApiImpl buildScanApi;
    private final BuildCacheApiImpl buildCacheApi;
    private final MutableConfiguration configuration;

    public GradleEnterpriseApiImpl(
            BuildScanApiImpl buildScanApi,
            BuildCacheApiImpl buildCacheApi,
            MutableConfiguration configuration
    ) {
        this.buildScanApi = buildScanApi;
        this.buildCacheApi = buildCacheApi;
        this.configuration = configuration;
    }

    @Override
    public boolean isEnabled() {
        return configuration.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        configuration.setEnabled(enabled);
    }

    @Override
    public Path getStorageDirectory() {
        return configuration.getStorage().getStorageDirectory();
    }

    @Override
    public void setStorageDirectory(Path storageDirectory) {
        // Checks for null before delegating. An IllegalStateException from the storage section is
        // reported as a UsageException saying the Maven session has already started.
        Preconditions.checkNotNull(storageDirectory);
        try {
            configuration.getStorage().setStorageDirectory(storageDirectory);
        } catch (IllegalStateException e) {
            throw new UsageException("Could not call GradleEnterpriseApi#setStorageDirectory after the Maven session has started.");
        }
    }

    @Override
    public void setServer(URI url) {
        configuration.getServer().setServer(url);
    }

    @Override
    public String getServer() {
        URI url = configuration.getServer().getServer();
        // A server that was never set gives null rather than a string.
        return url == null ? null : url.toString();
    }

    @Override
    public void setAllowUntrustedServer(boolean allow) {
        configuration.getServer().setAllowUntrustedServer(allow);
    }

    @Override
    public boolean getAllowUntrustedServer() {
        return configuration.getServer().isAllowUntrustedServer();
    }

    @Override
    public void setAccessKey(String accessKey) {
        configuration.getServer().setAccessKey(accessKey);
    }

    @Override
    public String getAccessKey() {
        return configuration.getServer().getAccessKey();
    }

    /**
     * Returns the concrete type so that callers can use members beyond the BuildScanApi interface,
     * such as markSessionStarted and finishBuild.
     */
    public BuildScanApiImpl getBuildScanApi() {
        return buildScanApi;
    }

    /**
     * Returns the concrete cache type, on which the lifecycle participant calls markStarted when
     * the API locks.
     */
    public BuildCacheApiImpl getBuildCacheApi() {
        return buildCacheApi;
    }

    @Override
    public BuildCacheApi getBuildCache() {
        return getBuildCacheApi();
    }

    @Override
    public BuildScanApi getBuildScan() {
        return getBuildScanApi();
    }

}
