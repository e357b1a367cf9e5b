/*
 * Exposes one nested configuration model through mutable wrapper objects that hold no values
 * themselves. Apart from isEnabled, which asks the backing model directly, every read goes through
 * getRequired or getOrNull to the subclass's getEntry, and every write goes to the subclass's
 * setValue. Each read or write is keyed by a ConfigProperty taken from the backing
 * BuildScanConfiguration2. The wrappers are non-static inner classes, so they reach those outer
 * methods. Each wrapper is built once in a constructor from the matching section of the model, so
 * repeated getter calls return the same instance. The view methods hand out those same instances
 * under the read-only BuildScanConfiguration interfaces, so a change made through a wrapper is
 * visible through its view.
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
import java.util.Objects;
import java.util.function.Function;

@SuppressWarnings("UnstableApiUsage")
abstract class BackedConfiguration implements MutableConfiguration {

    /**
     * Connection wrapper over the top-level serverSettings section; getScan returns it, and
     * serverConfigView returns it as a read-only view.
     */
    private final MutableServerConfiguration accessKeyConfig;
    /**
     * Wraps only the single storage-directory property; getServer and serverView return it.
     */
    private final MutableStorageSettings pathConfig;
    private final MutableCacheConfiguration cacheConfig;
    private final MutableScanConfiguration buildScanConfig;
    /**
     * Supplies the ConfigProperty keys for every wrapper; apart from isEnabled, this class asks it
     * only for keys, never for values.
     */
    private final BuildScanConfiguration2 backing;

    /**
     * Builds the four top-level wrappers eagerly, and each of them builds its own nested wrappers,
     * so the whole tree exists once construction finishes and no getter allocates. Construction
     * only stores references and reads no property, so a subclass's getEntry is not called before
     * that subclass's own constructor has run.
     */
    BackedConfiguration(BuildScanConfiguration2 backing) {
        this.backing = backing;
        this.accessKeyConfig = new AccessKeyConfig(backing.serverSettings);
        this.pathConfig = new PathConfig(backing.storageDirectorySetting);
        this.cacheConfig = new CacheConfig(backing.buildCacheSettings);
        this.buildScanConfig = new BuildScanConfig(backing.scanSettings);
    }

    @Override
    public boolean isEnabled() {
        // Unlike isBackgroundEnabled, this asks the backing model itself rather than reading
        // enabledSetting, so it bypasses the subclass's getEntry.
        return backing.isEnabled();
    }

    @Override
    public boolean isBackgroundEnabled() {
        // Reads enabledSetting through getEntry; getRequired throws NullPointerException if the
        // entry holds no value, and otherwise the Boolean is unboxed.
        return getRequired(backing.enabledSetting);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Writes the same enabledSetting that isBackgroundEnabled reads; the boolean is boxed for
        // the generic setValue.
        setValue(backing.enabledSetting, enabled);
    }

    @Override
    public MutableServerConfiguration getScan() {
        // Returns the connection wrapper over serverSettings; the scan settings themselves come
        // from getScanSettings.
        return accessKeyConfig;
    }

    @Override
    public MutableStorageSettings getServer() {
        return pathConfig;
    }

    @Override
    public MutableCacheConfiguration getCache() {
        return cacheConfig;
    }

    @Override
    public MutableScanConfiguration getScanSettings() {
        return buildScanConfig;
    }

    /**
     * Used for properties the interfaces treat as always present, such as booleans, paths,
     * durations and the publish mode. A missing value therefore fails here with
     * NullPointerException at the point of reading instead of reaching the caller as null.
     */
    private <T> T getRequired(ConfigProperty<T> property) {
        return Objects.requireNonNull(getOrNull(property));
    }

    @Nullable
    private <T> T getOrNull(ConfigProperty<T> property) {
        // Unwraps the value field of the entry and drops the rest of the ConfigValue; callers that
        // need the whole entry, such as the terms-of-service getters, call getEntry directly.
        return getEntry(property).value;
    }

    /**
     * Subclass hook that locates the stored entry for a property. Every getRequired and getOrNull
     * call ends here and reads .value from the result, so this must return a non-null ConfigValue
     * even when the property is unset.
     */
    protected abstract <T> ConfigValue<T> getEntry(ConfigProperty<T> property);

    protected abstract <T> void setValue(ConfigProperty<T> property, @Nullable T value);

    @Override
    public BuildScanConfiguration.BuildScanOptions scanView() {
        return getScanSettings();
    }

    @Override
    public BuildScanConfiguration.CacheOptions cacheView() {
        return getCache();
    }

    @Override
    public BuildScanConfiguration.StorageOptions serverView() {
        // serverView returns the storage-directory wrapper, while serverConfigView below returns
        // the connection wrapper.
        return getServer();
    }

    @Override
    public BuildScanConfiguration.AccessKeyOptions serverConfigView() {
        return getScan();
    }





    /**
     * Wraps the scan section: it handles the scan-level scalar properties itself and delegates
     * nested groups to four sub-wrappers built once from the same section.
     */
    private class BuildScanConfig implements MutableScanConfiguration {

        private final BuildScanConfiguration2.ScanSettings backing;
        /**
         * A second connection wrapper, separate from the outer accessKeyConfig, built from this
         * section's serverSettingsBuilder rather than the top-level serverSettings. Both wrappers
         * go through the same setValue, but they write to different properties.
         */
        private final AccessKeyConfig accessKeyConfig;
        /**
         * Despite the field name, it is built over the termsOfService section; getServerConfig and
         * getServerOptions return it.
         */
        private final MutableTermsOfServiceSettings serverConfig;
        private final MutableObfuscationSettings obfuscators;
        /**
         * Capture toggles, returned by getCaptureSettings and, as the read-only flags view, by
         * getCapture.
         */
        private final MutableCaptureSettings flags;

        BuildScanConfig(BuildScanConfiguration2.ScanSettings backing) {
            this.backing = backing;
            this.accessKeyConfig = new AccessKeyConfig(backing.serverSettingsBuilder);
            this.serverConfig = new TermsOfServiceConfig(backing.termsOfService);
            this.obfuscators = new ObfuscationConfig(backing.obfuscation);
            this.flags = new CaptureConfig(backing.capture);
        }

        @Override
        public PublishMode getPublishMode() {
            // Because it goes through getRequired, an unset publish mode fails with
            // NullPointerException rather than returning null.
            return getRequired(backing.publishMode);
        }

        @Override
        public void setPublishMode(PublishMode publishMode) {
            setValue(backing.publishMode, publishMode);
        }

        @Override
        public boolean isBackgroundUploadEnabled() {
            return getRequired(backing.backgroundUpload);
        }

        @Override
        public void setBackgroundUploadEnabled(boolean backgroundBuildScanUpload) {
            setValue(backing.backgroundUpload, backgroundBuildScanUpload);
        }

        @Override
        public boolean isPublishIfAuthenticated() {
            return getRequired(backing.publishIfAuthenticated);
        }

        @Override
        public void setPublishIfAuthenticated(boolean publishIfAuthenticated) {
            setValue(backing.publishIfAuthenticated, publishIfAuthenticated);
        }

        @Override
        public MutableServerConfiguration getAccessKeyConfig() {
            return accessKeyConfig;
        }

        @Override
        public MutableTermsOfServiceSettings getServerConfig() {
            return serverConfig;
        }

        @Override
        public MutableObfuscationSettings getObfuscationSettings() {
            return obfuscators;
        }

        @Override
        public MutableCaptureSettings getCaptureSettings() {
            return flags;
        }

        @Override
        public BuildScanUserData getUserData() {
            // This wrapper has no setter for user data; it is read through getRequired like the
            // other required values.
            return getRequired(backing.buildScanUserData);
        }

        /**
         * The four methods below return the same sub-wrappers as the mutable getters above,
         * narrowed to their read-only interfaces.
         */
        @Override
        public BuildScanConfiguration.BuildScanOptions.BuildScanFlags getCapture() {
            return getCaptureSettings();
        }

        @Override
        public BuildScanConfiguration.BuildScanOptions.BuildScanObfuscators getObfuscation() {
            return getObfuscationSettings();
        }

        @Override
        public BuildScanConfiguration.BuildScanOptions.BuildScanServerConfig getServerOptions() {
            return getServerConfig();
        }

        @Override
        public BuildScanConfiguration.AccessKeyOptions getAccessKeyOptions() {
            return getAccessKeyConfig();
        }

        /**
         * Every capture flag is a required boolean: the getter throws NullPointerException when
         * the entry has no value, and the setter always writes a boxed non-null value.
         */
        private class CaptureConfig implements MutableCaptureSettings {

            private final BuildScanConfiguration2.ScanSettings.CaptureSettings backing;

            CaptureConfig(BuildScanConfiguration2.ScanSettings.CaptureSettings backing) {
                this.backing = backing;
            }

            @Override
            public boolean isCaptureGoalInputFiles() {
                return getRequired(backing.captureGoalInputFiles);
            }

            @Override
            public void setCaptureGoalInputFiles(boolean enabled) {
                setValue(backing.captureGoalInputFiles, enabled);
            }


            @Override
            public boolean isCaptureBuildLogging() {
                return getRequired(backing.captureBuildLogging);
            }

            @Override
            public void setCaptureBuildLogging(boolean enabled) {
                setValue(backing.captureBuildLogging, enabled);
            }


            @Override
            public boolean isCaptureTestLogging() {
                return getRequired(backing.captureTestLogging);
            }

            @Override
            public void setCaptureTestLogging(boolean enabled) {
                setValue(backing.captureTestLogging, enabled);
            }
        }

        private class ObfuscationConfig implements MutableObfuscationSettings {

            private final BuildScanConfiguration2.ScanSettings.ObfuscationSettings backing;

            ObfuscationConfig(BuildScanConfiguration2.ScanSettings.ObfuscationSettings backing) {
                this.backing = backing;
            }

            @Nullable
            @Override
            public Function<? super String, ? extends String> getUsernameObfuscator() {
                return getOrNull(backing.usernameObfuscation);
            }

            @Override
            public void setUsernameObfuscator(@Nullable Function<? super String, ? extends String> usernameObfuscator) {
                setValue(backing.usernameObfuscation, usernameObfuscator);
            }

            @Nullable
            @Override
            public Function<? super String, ? extends String> getHostnameObfuscator() {
                return getOrNull(backing.hostnameObfuscation);
            }

            @Override
            public void setHostnameObfuscator(@Nullable Function<? super String, ? extends String> hostnameObfuscator) {
                setValue(backing.hostnameObfuscation, hostnameObfuscator);
            }

            @Nullable
            @Override
            public Function<? super List<InetAddress>, ? extends List<String>> getIpAddressObfuscator() {
                return getOrNull(backing.ipAddressObfuscation);
            }

            @Override
            public void setIpAddressObfuscator(@Nullable Function<? super List<InetAddress>, ? extends List<String>> ipAddressesObfuscator) {
                setValue(backing.ipAddressObfuscation, ipAddressesObfuscator);
            }
        }

        /**
         * Unlike the other wrappers, the getters here return the whole ConfigValue from getEntry
         * instead of its value, so callers receive an entry even when no value is set.
         */
        private class TermsOfServiceConfig implements MutableTermsOfServiceSettings {

            private final BuildScanConfiguration2.ScanSettings.TermsOfServiceSettings backing;

            TermsOfServiceConfig(BuildScanConfiguration2.ScanSettings.TermsOfServiceSettings backing) {
                this.backing = backing;
            }

            @Override
            public ConfigValue<URI> getUrl() {
                return getEntry(backing.termsOfServiceUrl);
            }

            @Override
            public void setUrl(@Nullable URI url) {
                setValue(backing.termsOfServiceUrl, url);
            }

            @Override
            public ConfigValue<String> getServerId() {
                // getServerId reads the termsOfServiceAccepted property, and setServerId below
                // writes it; the string passed in is stored as that acceptance value.
                return getEntry(backing.termsOfServiceAccepted);
            }

            @Override
            public void setServerId(@Nullable String accept) {
                setValue(backing.termsOfServiceAccepted, accept);
            }
        }

    }



    /**
     * Wraps the build-cache section: the requireClean flag plus local and remote sub-wrappers
     * built once from its localCache and remoteCache sections.
     */
    private class CacheConfig implements MutableCacheConfiguration {

        private final BuildScanConfiguration2.BuildCacheSettings backing;
        private final MutableLocalCacheSettings localCache;
        private final MutableRemoteCacheSettings remoteCache;

        CacheConfig(BuildScanConfiguration2.BuildCacheSettings backing) {
            this.backing = backing;
            this.localCache = new LocalCacheConfig(backing.localCache);
            this.remoteCache = new RemoteCacheConfig(backing.remoteCache);
        }

        @Override
        public boolean isRequireClean() {
            return getRequired(backing.requireClean);
        }

        @Override
        public void setRequireClean(boolean requireClean) {
            setValue(backing.requireClean, requireClean);
        }

        @Override
        public MutableLocalCacheSettings getLocal() {
            return localCache;
        }

        @Override
        public MutableRemoteCacheSettings getRemote() {
            return remoteCache;
        }

        @Override
        public BuildScanConfiguration.CacheOptions.RemoteCacheOptions getRemoteCacheOptions() {
            return getRemote();
        }

        @Override
        public BuildScanConfiguration.CacheOptions.LocalCacheOptions getLocalCacheOptions() {
            return getLocal();
        }

        /**
         * The enabled and store flags are required booleans read through getRequired; the server
         * wrapper is built once from the remoteServer section.
         */
        private class RemoteCacheConfig implements MutableRemoteCacheSettings {

            private final BuildScanConfiguration2.BuildCacheSettings.RemoteCacheSettings backing;
            private final MutableRemoteCacheServerSettings remoteServer;

            RemoteCacheConfig(BuildScanConfiguration2.BuildCacheSettings.RemoteCacheSettings backing) {
                this.backing = backing;
                this.remoteServer = new RemoteCacheServerConfig(backing.remoteServer);
            }

            @Override
            public boolean isEnabled() {
                return getRequired(backing.remoteEnabled);
            }

            @Override
            public void setEnabled(boolean enabled) {
                setValue(backing.remoteEnabled, enabled);
            }

            @Override
            public boolean isStoreEnabled() {
                return getRequired(backing.remoteStoreEnabled);
            }

            @Override
            public void setStoreEnabled(boolean storeEnabled) {
                setValue(backing.remoteStoreEnabled, storeEnabled);
            }

            @Override
            public MutableRemoteCacheServerSettings getServer() {
                return remoteServer;
            }

            @Override
            public BuildScanConfiguration.CacheOptions.RemoteCacheOptions.RemoteCacheServerOptions getRemoteServer() {
                return getServer();
            }

            /**
             * Reuses ConnectionConfig for server id, URL and allowUntrustedServer and adds
             * credentials; super(backing) stores the section in the protected field that
             * ConnectionConfig's accessors read.
             */
            class RemoteCacheServerConfig extends ConnectionConfig<BuildScanConfiguration2.BuildCacheSettings.RemoteCacheSettings.RemoteCacheServerSettings> implements MutableRemoteCacheServerSettings {

                private final MutableRemoteCacheCredentials credentials;

                RemoteCacheServerConfig(BuildScanConfiguration2.BuildCacheSettings.RemoteCacheSettings.RemoteCacheServerSettings backing) {
                    super(backing);
                    // Uses the constructor parameter rather than the inherited field; after
                    // super(backing), both hold the same object.
                    this.credentials = new RemoteCacheCredentialValues(backing.credentials);
                }

                @Override
                public MutableRemoteCacheCredentials getCredentials() {
                    return this.credentials;
                }

                @Override
                public BuildScanConfiguration.CacheOptions.RemoteCacheOptions.RemoteCacheServerOptions.RemoteCacheCredentials getCredentialsOptions() {
                    return getCredentials();
                }

                /**
                 * Username and password are both optional: the getters return null when unset, and
                 * the setters accept null to clear.
                 */
                class RemoteCacheCredentialValues implements MutableRemoteCacheCredentials {

                    private final BuildScanConfiguration2.BuildCacheSettings.RemoteCacheSettings.RemoteCacheServerSettings.CredentialSettings backing;

                    RemoteCacheCredentialValues(BuildScanConfiguration2.BuildCacheSettings.RemoteCacheSettings.RemoteCacheServerSettings.CredentialSettings backing) {
                        this.backing = backing;
                    }

                    @Nullable
                    @Override
                    public String getUsername() {
                        return getOrNull(backing.username);
                    }

                    @Override
                    public void setUsername(@Nullable String username) {
                        setValue(backing.username, username);
                    }

                    @Nullable
                    @Override
                    public String getPassword() {
                        return getOrNull(backing.password);
                    }

                    @Override
                    public void setPassword(@Nullable String password) {
                        setValue(backing.password, password);
                    }
                }
            }
        }

        /**
         * The enabled flag and the directory are required, and the cleanup settings live in their
         * own sub-wrapper built from the cleanup section.
         */
        private class LocalCacheConfig implements MutableLocalCacheSettings {

            private final BuildScanConfiguration2.BuildCacheSettings.LocalCacheSettings backing;
            private final MutableLocalCacheCleanupSettings cleanup;

            LocalCacheConfig(BuildScanConfiguration2.BuildCacheSettings.LocalCacheSettings backing) {
                this.backing = backing;
                this.cleanup = new LocalCacheCleanupConfig(backing.cleanup);
            }

            @Override
            public boolean isEnabled() {
                return getRequired(backing.localEnabled);
            }

            @Override
            public void setEnabled(boolean enabled) {
                setValue(backing.localEnabled, enabled);
            }

            @Override
            public Path getDirectory() {
                // Throws NullPointerException if no directory is set; setDirectory passes its
                // argument on unchanged, so storing null there makes later reads fail.
                return getRequired(backing.localDirectory);
            }

            @Override
            public void setDirectory(Path directory) {
                setValue(backing.localDirectory, directory);
            }

            @Override
            public MutableLocalCacheCleanupSettings getCleanup() {
                return cleanup;
            }

            @Override
            public BuildScanConfiguration.CacheOptions.LocalCacheOptions.LocalCacheCleanupOptions getCleanupOptions() {
                return getCleanup();
            }


            /**
             * All three cleanup values are read through getRequired, so an unset flag, interval or
             * retention throws NullPointerException rather than returning null.
             */
            private class LocalCacheCleanupConfig implements MutableLocalCacheCleanupSettings {

                private final BuildScanConfiguration2.BuildCacheSettings.LocalCacheSettings.LocalCacheCleanupSettings backing;

                LocalCacheCleanupConfig(BuildScanConfiguration2.BuildCacheSettings.LocalCacheSettings.LocalCacheCleanupSettings backing) {
                    this.backing = backing;
                }

                @Override
                public boolean isCleanupEnabled() {
                    return getRequired(backing.cleanupEnabled);
                }

                @Override
                public void setCleanupEnabled(boolean enabled) {
                    setValue(backing.cleanupEnabled, enabled);
                }

                @Override
                public Duration getCleanupInterval() {
                    return getRequired(backing.cleanupInterval);
                }

                @Override
                public void setCleanupInterval(Duration cleanupInterval) {
                    setValue(backing.cleanupInterval, cleanupInterval);
                }

                @Override
                public Duration getCleanupRetention() {
                    return getRequired(backing.cleanupRetention);
                }

                @Override
                public void setCleanupRetention(Duration retentionPeriod) {
                    setValue(backing.cleanupRetention, retentionPeriod);
                }
            }
        }
    }



    /**
     * Wraps a single ConfigProperty rather than a settings section; the directory is required, so
     * reads fail with NullPointerException while it is unset.
     */
    private class PathConfig implements MutableStorageSettings {

        private final ConfigProperty<Path> backing;

        PathConfig(ConfigProperty<Path> backing) {
            this.backing = backing;
        }

        @Override
        public Path getStorageDirectory() {
            return getRequired(backing);
        }

        /**
         * setPath writes the same property that getStorageDirectory reads.
         */
        @Override
        public void setPath(Path path) {
            setValue(backing, path);
        }
    }




    /**
     * Adds the optional access key to the shared connection properties, reaching backing.accessKey
     * through ConnectionConfig's protected field, which is narrowed to ServerSettingsBuilder here.
     */
    private class AccessKeyConfig extends ConnectionConfig<BuildScanConfiguration2.ServerSettingsBuilder> implements MutableServerConfiguration {

        AccessKeyConfig(BuildScanConfiguration2.ServerSettingsBuilder backing) {
            super(backing);
        }

        @Nullable
        @Override
        public String getAccessKey() {
            return getOrNull(backing.accessKey);
        }

        @Override
        public void setAccessKey(@Nullable String accessKey) {
            setValue(backing.accessKey, accessKey);
        }
    }

    /**
     * Shared base for both connection wrappers over any ServerSettings subtype. Server id and URL
     * are optional and read as null when unset, while allowUntrustedServer is required and throws
     * NullPointerException when unset.
     */
    private class ConnectionConfig<T extends BuildScanConfiguration2.ServerSettings> implements MutableServerSettings {

        /**
         * Protected and typed as T so that subclasses can reach their extra properties, such as
         * accessKey or credentials, without casting.
         */
        protected final T backing;

        ConnectionConfig(T backing) {
            this.backing = backing;
        }

        @Nullable
        @Override
        public String getServerId() {
            return getOrNull(backing.serverId);
        }

        @Override
        public void setServerId(@Nullable String id) {
            setValue(backing.serverId, id);
        }

        @Nullable
        @Override
        public URI getUrl() {
            return getOrNull(backing.url);
        }

        @Override
        public void setUrl(@Nullable URI url) {
            setValue(backing.url, url);
        }

        @Override
        public boolean isAllowUntrustedServer() {
            return getRequired(backing.allowUntrustedServer);
        }

        @Override
        public void setAllowUntrustedServer(boolean allowUntrusted) {
            setValue(backing.allowUntrustedServer, allowUntrusted);
        }
    }

}
