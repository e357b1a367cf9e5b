package com.torronix.maven.extension.api;

import com.torronix.maven.extension.api.cache.BuildCacheApi;
import com.torronix.maven.extension.api.scan.BuildScanApi;

import java.nio.file.Path;

/**
 * Entry point for configuring the storage directory, the server URL and certificate validation. It
 * also gives access to the build scan and build cache APIs.
 */
public interface GradleEnterpriseApi {

    /**
     * Returns the storage directory where Gradle Enterprise extensions lay down data.
     *
     * @return location where Gradle Enterprise extensions lay down data
     */
    Path getStorageDirectory();

    /**
     * Set the Gradle Enterprise storage directory.
     *
     * @param storageDirectory the storage directory
     */
    void setStorageDirectory(Path storageDirectory);

    /**
     * Defines the Gradle Enterprise server URL that will be used for data upload.
     *
     * @param server the Gradle Enterprise server URL
     */
    void setServer(String server);

    /**
     * Returns the Gradle Enterprise server URL that will be used for data upload.
     *
     * @return server the Gradle Enterprise server URL
     */
    String getServer();

    /**
     * Determines whether the configured Gradle Enterprise server certificate will be validated.
     *
     * @param allowUntrustedServer {@code false} if Gradle Enterprise server certificate should be validated; {@code true} otherwise
     */
    void setAllowUntrustedServer(boolean allowUntrustedServer);

    /**
     * Determines whether the configured Gradle Enterprise server certificate will be validated.
     *
     * @return {@code false} if Gradle Enterprise server certificate should be validated; {@code true} otherwise
     */
    boolean getAllowUntrustedServer();

    /**
     * Returns the API for configuring build scans.
     */
    BuildScanApi getBuildScan();

    /**
     * Returns the API for configuring the build cache.
     */
    BuildCacheApi getBuildCache();

}
