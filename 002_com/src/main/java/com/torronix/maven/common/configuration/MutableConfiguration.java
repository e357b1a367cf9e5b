/*
 * Declares a settable mirror of the read-only configuration interfaces, nested the same way: scan,
 * cache, server and storage groups, each with setters next to getters for their mutable children.
 * Default methods answer each read-only view call with the matching mutable getter. An
 * implementation therefore only provides the getters and setters, and each view returns the same
 * object its getter does.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.nullability.Nullable;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

public interface MutableConfiguration extends BuildScanConfiguration {
    void setEnabled(boolean enabled);
    MutableServerConfiguration getScan();
    MutableStorageSettings getServer();
    MutableCacheConfiguration getCache();
    MutableScanConfiguration getScanSettings();

    /**
     * These four defaults pair views with getters as named: scanView with getScanSettings,
     * cacheView with getCache, serverView with getServer (storage settings) and serverConfigView
     * with getScan (the server with access key).
     */
    @Override
    default BuildScanOptions scanView() {
        return getScanSettings();
    }

    @Override
    default CacheOptions cacheView() {
        return getCache();
    }

    @Override
    default StorageOptions serverView() {
        return getServer();
    }

    @Override
    default AccessKeyOptions serverConfigView() {
        return getScan();
    }

    interface MutableScanConfiguration extends BuildScanOptions {
        void setBackgroundUpload(boolean value);
        MutableServerConfiguration getServerConfig();
        void setPublishMode(PublishMode publishMode);
        MutableTermsOfServiceSettings getTermsOfService();
        void setPublishIfAuthenticated(boolean publishIfAuthenticated);
        MutableObfuscationSettings getObfuscation();
        MutableCaptureSettings getCapture();

        @Override
        default CaptureSettings captureView() {
            return getCapture();
        }

        @Override
        default ObfuscationSettings obfuscationView() {
            return getObfuscation();
        }

        @Override
        default TermsOfServiceSettings termsOfServiceView() {
            return getTermsOfService();
        }

        /**
         * Here serverView yields access key options from getServerConfig, unlike the top-level
         * serverView, which yields storage options.
         */
        @Override
        default AccessKeyOptions serverView() {
            return getServerConfig();
        }

        interface MutableCaptureSettings extends CaptureSettings {
            void setCaptureGoalInputFiles(boolean captureGoalInputFiles);
            void setCaptureBuildLogging(boolean captureBuildLogging);
            void setCaptureTestLogging(boolean captureTestLogging);
        }
        interface MutableObfuscationSettings extends ObfuscationSettings {
            void setUsernameObfuscation(@Nullable Function<? super String, ? extends String> usernameObfuscation);
            void setHostnameObfuscation(@Nullable Function<? super String, ? extends String> hostnameObfuscation);
            void setIpAddressObfuscation(@Nullable Function<? super List<InetAddress>, ? extends List<String>> ipAddressObfuscation);
        }
        interface MutableTermsOfServiceSettings extends TermsOfServiceSettings {
            void setTermsOfServiceUrl(@Nullable URI termsOfServiceUrl);
            void setTermsOfServiceAccepted(@Nullable String termsOfServiceAccepted);
        }
    }

    /**
     * Cache settings split into local and remote branches. localView and remoteView return the
     * mutable getters' objects, so changes made through either path are seen by both.
     */
    interface MutableCacheConfiguration extends CacheOptions {
        void setRequireClean(boolean requireClean);

        MutableLocalCacheSettings getLocalCache();
        MutableRemoteCacheSettings getRemoteCache();

        @Override
        default RemoteCacheSettings remoteView() {
            return getRemoteCache();
        }

        @Override
        default LocalCacheSettings localView() {
            return getLocalCache();
        }

        interface MutableLocalCacheSettings extends LocalCacheSettings {
            void setLocalEnabled(boolean localEnabled);
            void setLocalDirectory(Path localDirectory);
            MutableLocalCacheCleanupSettings getCleanup();

            @Override
            default LocalCacheCleanupSettings cleanupView() {
                return getCleanup();
            }

            interface MutableLocalCacheCleanupSettings extends LocalCacheCleanupSettings {
                void setCleanupEnabled(boolean cleanupEnabled);
                void setCleanupInterval(Duration cleanupInterval);
                void setCleanupRetention(Duration cleanupRetention);
            }
        }
        interface MutableRemoteCacheSettings extends RemoteCacheSettings {
            void setRemoteEnabled(boolean remoteEnabled);
            void setRemoteStoreEnabled(boolean remoteStoreEnabled);
            MutableRemoteCacheServerSettings getRemoteServer();

            @Override
            default RemoteCacheServerSettings remoteServerView() {
                return getRemoteServer();
            }

            /**
             * Extending MutableServerSettings gives the remote cache server setters for id, URL
             * and the trust flag, but no access key setter; credentials are set through
             * getCredentials instead.
             */
            interface MutableRemoteCacheServerSettings extends RemoteCacheServerSettings, MutableServerSettings {
                MutableRemoteCacheCredentials getCredentials();

                @Override
                default RemoteCacheCredentials credentialsView() {
                    return getCredentials();
                }

                interface MutableRemoteCacheCredentials extends RemoteCacheCredentials {
                    void setUsername(@Nullable String username);
                    void setPassword(@Nullable String password);
                }
            }
        }
    }

    /**
     * Top-level server type: the shared id, URL and trust setters plus a nullable access key.
     */
    interface MutableServerConfiguration extends AccessKeyOptions, MutableServerSettings {
        void setAccessKey(@Nullable String accessKey);
    }

    /**
     * Shared by the top-level server and the remote cache server. setAllowUntrustedServer takes a
     * primitive, so only the id and URL may be set to null.
     */
    interface MutableServerSettings extends ConnectionOptions {
        void setServerId(@Nullable String serverId);
        void setUrl(@Nullable URI url);
        void setAllowUntrustedServer(boolean allowUntrustedServer);
    }

    interface MutableStorageSettings extends StorageOptions {
        void setStorageDirectory(Path storageDirectory);
    }
}
