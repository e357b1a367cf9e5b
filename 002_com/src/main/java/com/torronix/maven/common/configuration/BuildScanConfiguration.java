/*
 * Declares read-only views of the scan configuration as a tree of nested interfaces: the root
 * hands out connection, storage, cache and scan views, and each of those hands out its nested
 * groups. Getters marked Nullable return null for optional settings, and the rest are expected to
 * return a value.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.configuration.model.BuildScanUserData;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.nullability.Nullable;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

public interface BuildScanConfiguration {

    boolean isEnabled();

    /**
     * BuildScanGate combines this flag with the extension toggle to decide whether the extension
     * runs.
     */
    boolean isBackgroundEnabled();

    AccessKeyOptions serverConfigView();

    StorageOptions serverView();

    CacheOptions cacheView();

    BuildScanOptions scanView();

    interface BuildScanOptions {

        AccessKeyOptions getAccessKeyOptions();

        PublishMode getPublishMode();

        BuildScanServerConfig getServerOptions();

        boolean isBackgroundUploadEnabled();

        boolean isPublishIfAuthenticated();

        BuildScanObfuscators getObfuscation();

        BuildScanFlags getCapture();

        BuildScanUserData getUserData();

        interface BuildScanFlags {

            boolean isCaptureGoalInputFiles();

            boolean isCaptureBuildLogging();

            boolean isCaptureTestLogging();
        }


        interface BuildScanObfuscators {

            @Nullable
            Function<? super String, ? extends String> getUsernameObfuscator();

            @Nullable
            Function<? super String, ? extends String> getHostnameObfuscator();

            @Nullable
            Function<? super List<InetAddress>, ? extends List<String>> getIpAddressObfuscator();
        }

        /**
         * These two getters return the ConfigValue entry rather than a plain value, so a caller
         * gets an object to inspect even when nothing is set.
         */
        interface BuildScanServerConfig {

            ConfigValue<URI> getUrl();

            ConfigValue<String> getServerId();

        }
    }


    interface CacheOptions {

        boolean isRequireClean();

        LocalCacheOptions getLocalCacheOptions();

        RemoteCacheOptions getRemoteCacheOptions();


        interface RemoteCacheOptions {

            boolean isEnabled();

            boolean isStoreEnabled();

            RemoteCacheServerOptions getRemoteServer();

            /**
             * Inheriting ConnectionOptions gives a remote cache server the same server id, URL and
             * allowUntrustedServer settings as the access-key connection, plus credentials.
             */
            interface RemoteCacheServerOptions extends ConnectionOptions {

                RemoteCacheCredentials getCredentialsOptions();


                interface RemoteCacheCredentials {

                    @Nullable
                    String getUsername();

                    @Nullable
                    String getPassword();
                }
            }
        }

        interface LocalCacheOptions {

            boolean isEnabled();

            Path getDirectory();

            LocalCacheCleanupOptions getCleanupOptions();


            interface LocalCacheCleanupOptions {

                boolean isCleanupEnabled();

                Duration getCleanupInterval();

                Duration getCleanupRetention();

            }
        }
    }

    /**
     * Shares ConnectionOptions with the remote cache server view; only the access key is specific
     * to this view.
     */
    interface AccessKeyOptions extends ConnectionOptions {

        @Nullable
        String getAccessKey();

    }

    interface ConnectionOptions {

        @Nullable
        String getServerId();

        @Nullable
        URI getUrl();

        boolean isAllowUntrustedServer();

    }

    interface StorageOptions {

        Path getStorageDirectory();
    }
}
