/*
 * Implements the public API facade by forwarding each call to the build scan API, the build cache
 * API or the storage directory provider. Setters for the server and the untrusted-server flag
 * update both scan and cache, while the matching getters read only the scan side. The storage
 * directory is validated before it is set, and an IllegalStateException from the provider is
 * reported as a ScanPluginException.
 */
package com.torronix.maven.entrypoint;

import com.torronix.enterprise.util.PathPreconditions;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.extension.api.GradleEnterpriseApi;
import com.torronix.maven.extension.api.cache.BuildCacheApi;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.a.a.a.BuildCacheApiImpl;
import com.torronix.scan.plugin.ScanPluginException;

import java.nio.file.Path;

/**
 * Implementation of the Gradle Enterprise API, delegating to the build scan and build cache APIs.
 */
public final class GradleEnterpriseApiImpl implements GradleEnterpriseApi {
    private final BuildScanApi buildScan;

    /**
     * Held as the concrete type because this class calls setServerUrl and setAllowUntrusted on it.
     */
    private final BuildCacheApiImpl buildCache;
    private final StorageDirectoryProvider storageDirectoryProvider;

    public GradleEnterpriseApiImpl(
        BuildScanApi buildScan,
        BuildCacheApiImpl buildCache,
        StorageDirectoryProvider storageDirectoryProvider
    ) {
        this.buildScan = buildScan;

        this.buildCache = buildCache;
        this.storageDirectoryProvider = storageDirectoryProvider;
    }

    @Override
    public Path getStorageDirectory() {
        return storageDirectoryProvider.getStorageDirectorySupplier().get();
    }

    @Override
    public void setStorageDirectory(Path storageDirectory) {
        // Validation failures propagate as thrown by PathPreconditions; only the provider's
        // IllegalStateException is remapped.
        PathPreconditions.validate(storageDirectory);
        try {
            storageDirectoryProvider.setStorageDirectory(storageDirectory);
        } catch (IllegalStateException e) {
            // The original exception is not attached as the cause.
            throw new ScanPluginException("Could not call GradleEnterpriseApi#setStorageDirectory after the Maven session has started.");
        }
    }

    @Override
    public void setServer(String server) {
        buildScan.setServer(server);

        // Keeps the cache server in step with the scan server; getServer reports the scan side
        // only.
        buildCache.setServerUrl(server);
    }

    @Override
    public String getServer() {
        return buildScan.getServer();
    }

    @Override
    public void setAllowUntrustedServer(boolean allow) {
        buildScan.setAllowUntrustedServer(allow);
        buildCache.setAllowUntrusted(allow);
    }

    @Override
    public boolean getAllowUntrustedServer() {
        return buildScan.getAllowUntrustedServer();
    }

    @Override
    public BuildScanApi getBuildScan() {
        return buildScan;
    }

    @Override
    public BuildCacheApi getBuildCache() {
        return buildCache;
    }
}
