/*
 * Top-level Develocity API that reads and writes the shared DevelocityConfig and hands out the
 * build-scan and build-cache sub-APIs it was given. Most setters write the configuration directly.
 * The storage directory is the one setting whose late change is reported, by turning the
 * configuration's IllegalStateException into a DevelocityException. lockApis() freezes only the
 * two sub-APIs.
 */
package com.torronix.develocity.agent.maven.internal;

import com.torronix.develocity.DevelocityException;
import com.torronix.develocity.agent.maven.api.DevelocityApi;
import com.torronix.develocity.agent.maven.api.cache.BuildCacheApi;
import com.torronix.develocity.agent.maven.api.scan.BuildScanApi;
import com.torronix.develocity.agent.maven.cache.extension.internal.api.DefaultBuildCacheApi;
import com.torronix.develocity.agent.maven.scan.extension.internal.api.DefaultBuildScanApi;
import com.torronix.enterprise.java.Preconditions;
import com.torronix.maven.common.configuration.DevelocityConfig;
import com.torronix.scan.agent.common.model.ProjectId;

import java.net.URI;
import java.nio.file.Path;

public class DevelocityApiImpl implements DevelocityApi {

    private final DefaultBuildScanApi buildScanApi;
    private final DefaultBuildCacheApi buildCacheApi;
    private final DevelocityConfig configuration;

    public DevelocityApiImpl(DefaultBuildScanApi buildScanApi, DefaultBuildCacheApi buildCacheApi, DevelocityConfig configuration) {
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
    public String getProjectId() {
        return configuration.getProjectId().value;
    }

    @Override
    public void setProjectId(String projectId) {
        // A null id is stored as ProjectId.NONE rather than null, so getProjectId always has a
        // ProjectId whose value it can read.
        configuration.setProjectId(projectId == null ? ProjectId.NONE : ProjectId.of(projectId));
    }

    @Override
    public Path getStorageDirectory() {
        return configuration.getStorageDirectory().getPath();
    }

    @Override
    public void setStorageDirectory(Path directory) {
        // Null is rejected here, before the configuration is touched.
        Preconditions.checkNotNull(directory);
        try {
            configuration.getStorageDirectory().setPath(directory);
        } catch (IllegalStateException e) {
            // An IllegalStateException from the configuration is read as the session having
            // started. It is replaced by a DevelocityException, without being attached as the
            // cause.
            throw new DevelocityException("Could not call DevelocityApi#setStorageDirectory after the Maven session has started.");
        }
    }

    @Override
    public String getServer() {
        URI url = configuration.getServer().getUrl();
        // A missing server URL yields null; otherwise the result is the URI's string form.
        return url == null ? null : url.toString();
    }

    @Override
    public void setServer(URI server) {
        configuration.getServer().setUrl(server);
    }

    @Override
    public boolean getAllowUntrustedServer() {
        return configuration.getServer().isAllowUntrusted();
    }

    @Override
    public void setAllowUntrustedServer(boolean allowUntrustedServer) {
        configuration.getServer().setAllowUntrusted(allowUntrustedServer);
    }

    @Override
    public String getAccessKey() {
        return configuration.getServer().getAccessKey();
    }

    @Override
    public void setAccessKey(String accessKey) {
        configuration.getServer().setAccessKey(accessKey);
    }

    @Override
    public boolean getEdgeDiscovery() {
        return configuration.getServer().isEdgeDiscovery();
    }

    @Override
    public void setEdgeDiscovery(boolean edgeDiscovery) {
        configuration.getServer().setEdgeDiscovery(edgeDiscovery);
    }

    public DefaultBuildScanApi getBuildScanApi() {
        return buildScanApi;
    }

    public DefaultBuildCacheApi getBuildCacheApi() {
        return buildCacheApi;
    }

    /**
     * The scan API is locked before the cache API, and neither lock can be undone. Setters
     * declared in this class have no lock check and stay usable.
     */
    public void lockApis() {
        buildScanApi.lock();
        buildCacheApi.lock();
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
