/*
 * Maps the nested MutableConfiguration interface tree onto the ConfigurationProperty fields of a
 * ConfigurationData instance. The constructor builds one wrapper object per settings group, and
 * nested wrappers build their own children in their constructors. Every property read and write in
 * these inner classes goes through the two abstract hooks resolve and store, so a subclass alone
 * decides whether reads finalize a value and whether writes are allowed. Required values are read
 * through requireValue, which fails on a null result, and optional ones through resolveValue,
 * which may return null. Each wrapper is created once, and its getter returns that same instance
 * on every call.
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

/**
 * The settings classes below are non-static inner classes, so each one calls the resolve and store
 * of the configuration instance that created it.
 */
abstract class AbstractConfiguration implements MutableConfiguration {

    /**
     * The four top-level wrappers are built in the constructor from the matching ConfigurationData
     * group and handed out unchanged by the getters.
     */
    private final AccessKeySettings accessKeySettings;
    private final DirectorySettings directorySettings;
    private final CacheSettings cacheSettings;
    private final PublishSettings publishSettings;

    /**
     * Holds the ConfigurationProperty objects; the wrappers keep references to those property
     * objects rather than to their resolved values.
     */
    private final ConfigurationData backing;

    /**
     * Each wrapper is given the matching sub-object of the constructor argument, so the order of
     * these assignments does not matter.
     */
    AbstractConfiguration(ConfigurationData backing) {
        this.backing = backing;
        this.accessKeySettings = new AccessKeySettings(backing.accessKeySettings);
        this.directorySettings = new DirectorySettings(backing.directorySettings);
        this.cacheSettings = new CacheSettings(backing.cacheSettings);
        this.publishSettings = new PublishSettings(backing.publishSettings);
    }

    @Override
    public boolean isEnabled() {
        // ConfigurationData answers this itself rather than going through the resolve hook of this
        // class.
        return backing.isEnabled();
    }

    @Override
    public boolean isBackgroundUpload() {
        return requireValue(backing.enabled);
    }

    /**
     * Like every setter here, this delegates to store; in ReadOnlyConfiguration store always
     * throws UnsupportedOperationException.
     */
    @Override
    public void setEnabled(boolean enabled) {
        store(backing.enabled, enabled);
    }

    @Override
    public AccessKeySettings getAccessKeySettings() {
        return accessKeySettings;
    }

    @Override
    public DirectorySettings getDirectorySettings() {
        return directorySettings;
    }

    @Override
    public CacheSettings getCacheSettings() {
        return cacheSettings;
    }

    @Override
    public PublishSettings getPublishSettings() {
        return publishSettings;
    }

    /**
     * Adds the access key to the id, URL and allowUntrusted accessors it inherits from
     * CommonSettings. The same class also serves the access key group under PublishSettings.
     */
    private class AccessKeySettings extends CommonSettings<ConfigurationData.AccessKeySettings> implements MutableConfiguration.AccessKeySettings {

        AccessKeySettings(ConfigurationData.AccessKeySettings backing) {
            super(backing);
        }

        /**
         * Optional: this returns null when no source supplies a key, because resolveValue does not
         * require a value.
         */
        @Override
        public @Nullable String getAccessKey() {
            return resolveValue(backing.accessKey);
        }

        @Override
        public void setAccessKey(@Nullable String accessKey) {
            store(backing.accessKey, accessKey);
        }

    }

    /**
     * Wraps a single Path property directly instead of a ConfigurationData group.
     */
    private class DirectorySettings implements MutableConfiguration.DirectorySettings {

        private final ConfigurationProperty<Path> property;

        DirectorySettings(ConfigurationProperty<Path> property) {
            this.property = property;
        }

        /**
         * Throws NullPointerException if the property resolves to null, for example when no source
         * or convention gives a directory.
         */
        @Override
        public Path getDirectory() {
            return requireValue(property);
        }

        @Override
        public void setDirectory(Path path) {
            store(property, path);
        }

    }

    /**
     * Shared id, URL and allowUntrusted accessors for any ConfigurationData.CommonSettings
     * subtype. The type parameter lets subclasses read their extra fields through the typed
     * backing field without casts.
     */
    private class CommonSettings<T extends ConfigurationData.CommonSettings> implements MutableConfiguration.CommonSettings {
        protected final T backing;

        CommonSettings(T backing) {
            this.backing = backing;
        }

        @Override
        public @Nullable String getId() {
            return resolveValue(backing.id);
        }

        @Override
        public void setId(@Nullable String id) {
            store(backing.id, id);
        }

        @Override
        public @Nullable URI getUrl() {
            return resolveValue(backing.url);
        }

        @Override
        public void setUrl(@Nullable URI url) {
            store(backing.url, url);
        }

        /**
         * Unlike id and url this flag is required, so a null resolution throws instead of
         * returning false.
         */
        @Override
        public boolean isAllowUntrusted() {
            return requireValue(backing.allowUntrusted);
        }

        @Override
        public void setAllowUntrusted(boolean allowUntrusted) {
            store(backing.allowUntrusted, allowUntrusted);
        }

    }

    /**
     * Pairs the requireClean flag with local and remote cache wrappers built once from
     * backing.local and backing.remote.
     */
    private class CacheSettings implements MutableConfiguration.CacheSettings {

        private final ConfigurationData.CacheSettings backing;
        private final LocalCacheSettings localCacheSettings;
        private final RemoteCacheSettings remoteCacheSettings;

        CacheSettings(ConfigurationData.CacheSettings backing) {
            this.backing = backing;
            this.localCacheSettings = new LocalCacheSettings(backing.local);
            this.remoteCacheSettings = new RemoteCacheSettings(backing.remote);
        }

        @Override
        public boolean isRequireClean() {
            return requireValue(backing.requireClean);
        }

        @Override
        public void setRequireClean(boolean requireClean) {
            store(backing.requireClean, requireClean);
        }

        @Override
        public LocalCacheSettings getLocalCacheSettings() {
            return localCacheSettings;
        }

        @Override
        public RemoteCacheSettings getRemoteCacheSettings() {
            return remoteCacheSettings;
        }

        /**
         * Holds the local cache's enabled flag and directory, plus a cleanup wrapper built from
         * backing.cleanup.
         */
        private class LocalCacheSettings implements MutableConfiguration.CacheSettings.LocalCacheSettings {

            private final ConfigurationData.CacheSettings.LocalCacheSettings backing;

            private final LocalCacheCleanup cleanup;

            LocalCacheSettings(ConfigurationData.CacheSettings.LocalCacheSettings backing) {
                this.backing = backing;
                this.cleanup = new LocalCacheCleanup(backing.cleanup);
            }

            @Override
            public boolean isEnabled() {
                return requireValue(backing.enabled);
            }

            @Override
            public void setEnabled(boolean enabled) {
                store(backing.enabled, enabled);
            }

            @Override
            public Path getDirectory() {
                return requireValue(backing.directory);
            }

            @Override
            public void setDirectory(Path directory) {
                store(backing.directory, directory);
            }

            @Override
            public LocalCacheCleanup getCleanup() {
                return cleanup;
            }

            /**
             * All three cleanup properties are required, so an unset interval or retention period
             * throws NullPointerException on read rather than returning null.
             */
            private class LocalCacheCleanup implements MutableConfiguration.CacheSettings.LocalCacheSettings.LocalCacheCleanup {

                private final ConfigurationData.CacheSettings.LocalCacheSettings.LocalCacheCleanup backing;

                LocalCacheCleanup(ConfigurationData.CacheSettings.LocalCacheSettings.LocalCacheCleanup backing) {
                    this.backing = backing;
                }

                @Override
                public boolean isEnabled() {
                    return requireValue(backing.enabled);
                }

                @Override
                public void setEnabled(boolean enabled) {
                    store(backing.enabled, enabled);
                }

                @Override
                public Duration getCleanupInterval() {
                    return requireValue(backing.cleanupInterval);
                }

                @Override
                public void setCleanupInterval(Duration cleanupInterval) {
                    store(backing.cleanupInterval, cleanupInterval);
                }

                @Override
                public Duration getRetentionPeriod() {
                    return requireValue(backing.retentionPeriod);
                }

                @Override
                public void setRetentionPeriod(Duration retentionPeriod) {
                    store(backing.retentionPeriod, retentionPeriod);
                }

            }

        }

        /**
         * The enabled flag and storeEnabled are separate properties, each read and written
         * independently.
         */
        private class RemoteCacheSettings implements MutableConfiguration.CacheSettings.RemoteCacheSettings {

            private final ConfigurationData.CacheSettings.RemoteCacheSettings backing;
            private final RemoteCacheConnection connection;

            RemoteCacheSettings(ConfigurationData.CacheSettings.RemoteCacheSettings backing) {
                this.backing = backing;
                this.connection = new RemoteCacheConnection(backing.connection);
            }

            @Override
            public boolean isEnabled() {
                return requireValue(backing.enabled);
            }

            @Override
            public void setEnabled(boolean enabled) {
                store(backing.enabled, enabled);
            }

            @Override
            public boolean isStoreEnabled() {
                return requireValue(backing.storeEnabled);
            }

            @Override
            public void setStoreEnabled(boolean storeEnabled) {
                store(backing.storeEnabled, storeEnabled);
            }

            @Override
            public RemoteCacheConnection getConnection() {
                return connection;
            }

            /**
             * Gets id, URL and allowUntrusted from CommonSettings and adds allowInsecureProtocol,
             * its own enabled flag and a credentials wrapper. backing here is the typed field
             * inherited from CommonSettings.
             */
            private class RemoteCacheConnection extends CommonSettings<ConfigurationData.CacheSettings.RemoteCacheSettings.RemoteCacheConnection> implements MutableConfiguration.CacheSettings.RemoteCacheSettings.RemoteCacheConnection {

                private final RemoteCacheCredentials credentials;

                RemoteCacheConnection(ConfigurationData.CacheSettings.RemoteCacheSettings.RemoteCacheConnection backing) {
                    // super must run first, since it assigns backing; the credentials wrapper is
                    // built from the constructor argument.
                    super(backing);
                    this.credentials = new RemoteCacheCredentials(backing.credentials);
                }

                @Override
                public boolean isAllowInsecureProtocol() {
                    return requireValue(backing.allowInsecureProtocol);
                }

                @Override
                public void setAllowInsecureProtocol(boolean allowInsecureProtocol) {
                    store(backing.allowInsecureProtocol, allowInsecureProtocol);
                }

                @Override
                public boolean isEnabled() {
                    return requireValue(backing.enabled);
                }

                @Override
                public void setEnabled(boolean enabled) {
                    store(backing.enabled, enabled);
                }

                @Override
                public RemoteCacheCredentials getCredentials() {
                    return credentials;
                }

                /**
                 * Username and password are both optional, so each getter returns null when
                 * nothing supplies a value.
                 */
                private class RemoteCacheCredentials implements MutableConfiguration.CacheSettings.RemoteCacheSettings.RemoteCacheConnection.RemoteCacheCredentials {

                    private final ConfigurationData.CacheSettings.RemoteCacheSettings.RemoteCacheConnection.RemoteCacheCredentials backing;

                    RemoteCacheCredentials(ConfigurationData.CacheSettings.RemoteCacheSettings.RemoteCacheConnection.RemoteCacheCredentials backing) {
                        this.backing = backing;
                    }

                    @Override
                    public @Nullable String getUsername() {
                        return resolveValue(backing.username);
                    }

                    @Override
                    public void setUsername(@Nullable String username) {
                        store(backing.username, username);
                    }

                    @Override
                    public @Nullable String getPassword() {
                        return resolveValue(backing.password);
                    }

                    @Override
                    public void setPassword(@Nullable String password) {
                        store(backing.password, password);
                    }

                }

            }

        }

    }

    /**
     * The four sub-wrappers are built once in the constructor. The access key wrapper reuses the
     * outer AccessKeySettings class over backing.accessKey.
     */
    private class PublishSettings implements MutableConfiguration.PublishSettings {

        private final ConfigurationData.PublishSettings backing;

        private final AccessKeySettings accessKeySettings;
        private final ServerSettings serverSettings;
        private final ObfuscationSettings obfuscationSettings;
        private final AuthSettings authSettings;

        PublishSettings(ConfigurationData.PublishSettings backing) {
            this.backing = backing;
            this.accessKeySettings = new AccessKeySettings(backing.accessKey);
            this.serverSettings = new ServerSettings(backing.server);
            this.obfuscationSettings = new ObfuscationSettings(backing.obfuscation);
            this.authSettings = new AuthSettings(backing.auth);
        }

        @Override
        public PublishMode getPublishMode() {
            return requireValue(backing.publishMode);
        }

        @Override
        public void setPublishMode(PublishMode publishMode) {
            store(backing.publishMode, publishMode);
        }

        @Override
        public boolean isBackgroundBuildScanUpload() {
            return requireValue(backing.backgroundUpload);
        }

        @Override
        public void setBackgroundBuildScanUpload(boolean backgroundBuildScanUpload) {
            store(backing.backgroundUpload, backgroundBuildScanUpload);
        }

        @Override
        public boolean isPublishIfAuthenticated() {
            return requireValue(backing.publishIfAuthenticated);
        }

        @Override
        public void setPublishIfAuthenticated(boolean publishIfAuthenticated) {
            store(backing.publishIfAuthenticated, publishIfAuthenticated);
        }

        @Override
        public AccessKeySettings getAccessKeySettings() {
            return accessKeySettings;
        }

        @Override
        public ServerSettings getServerSettings() {
            return serverSettings;
        }

        @Override
        public ObfuscationSettings getObfuscationSettings() {
            return obfuscationSettings;
        }

        @Override
        public AuthSettings getAuthSettings() {
            return authSettings;
        }

        /**
         * This value can only be read through this class, which has no matching setter; a null
         * resolution throws NullPointerException.
         */
        @Override
        public BuildScanUserData getUserData() {
            return requireValue(backing.userData);
        }

        /**
         * The getters return the whole PropertyValue rather than the bare value, so callers can
         * see which Source supplied the URL or accept value. The value inside may be null.
         */
        private class ServerSettings implements MutableConfiguration.PublishSettings.ServerSettings {

            private final ConfigurationData.PublishSettings.ServerSettings backing;

            ServerSettings(ConfigurationData.PublishSettings.ServerSettings backing) {
                this.backing = backing;
            }

            @Override
            public PropertyValue<URI> getUrl() {
                return resolve(backing.url);
            }

            @Override
            public void setUrl(@Nullable URI url) {
                store(backing.url, url);
            }

            @Override
            public PropertyValue<String> getAccept() {
                return resolve(backing.accept);
            }

            @Override
            public void setAccept(@Nullable String accept) {
                store(backing.accept, accept);
            }
        }

        /**
         * Holds user-supplied functions as property values; each getter returns null when no
         * function was set.
         */
        private class ObfuscationSettings implements MutableConfiguration.PublishSettings.ObfuscationSettings {

            private final ConfigurationData.PublishSettings.ObfuscationSettings backing;

            ObfuscationSettings(ConfigurationData.PublishSettings.ObfuscationSettings backing) {
                this.backing = backing;
            }

            @Override
            public @Nullable Function<? super String, ? extends String> getUsernameObfuscator() {
                return resolveValue(backing.usernameObfuscator);
            }

            @Override
            public void setUsernameObfuscator(@Nullable Function<? super String, ? extends String> usernameObfuscator) {
                store(backing.usernameObfuscator, usernameObfuscator);
            }

            @Override
            public @Nullable Function<? super String, ? extends String> getHostnameObfuscator() {
                return resolveValue(backing.hostnameObfuscator);
            }

            @Override
            public void setHostnameObfuscator(@Nullable Function<? super String, ? extends String> hostnameObfuscator) {
                store(backing.hostnameObfuscator, hostnameObfuscator);
            }

            @Override
            public @Nullable Function<? super List<InetAddress>, ? extends List<String>> getIpAddressesObfuscator() {
                return resolveValue(backing.ipAddressesObfuscator);
            }

            @Override
            public void setIpAddressesObfuscator(@Nullable Function<? super List<InetAddress>, ? extends List<String>> ipAddressesObfuscator) {
                store(backing.ipAddressesObfuscator, ipAddressesObfuscator);
            }

        }

        /**
         * All three flags are required. Each setter's parameter is named enabled but writes the
         * property its method names.
         */
        private class AuthSettings implements MutableConfiguration.PublishSettings.AuthSettings {

            private final ConfigurationData.PublishSettings.AuthSettings backing;

            AuthSettings(ConfigurationData.PublishSettings.AuthSettings backing) {
                this.backing = backing;
            }

            @Override
            public boolean isEnabled() {
                return requireValue(backing.enabled);
            }

            @Override
            public void setEnabled(boolean enabled) {
                store(backing.enabled, enabled);
            }

            @Override
            public boolean isRequireAuthentication() {
                return requireValue(backing.requireAuthentication);
            }

            @Override
            public void setRequireAuthentication(boolean enabled) {
                store(backing.requireAuthentication, enabled);
            }

            @Override
            public boolean isAllowUnauthenticated() {
                return requireValue(backing.allowUnauthenticated);
            }

            @Override
            public void setAllowUnauthenticated(boolean enabled) {
                store(backing.allowUnauthenticated, enabled);
            }

        }

    }

    /**
     * Objects.requireNonNull turns an absent value into a NullPointerException with no message, so
     * required properties need a convention or another source to be readable.
     */
    private <T> T requireValue(ConfigurationProperty<T> property) {
        return Objects.requireNonNull(resolveValue(property));
    }

    /**
     * Unwraps the PropertyValue and drops its Source, which is why ServerSettings calls resolve
     * directly instead.
     */
    @Nullable
    private <T> T resolveValue(ConfigurationProperty<T> property) {
        return resolve(property).value;
    }

    /**
     * Hook used by every read; ReadOnlyConfiguration finalizes the property before resolving it.
     */
    protected abstract <T> PropertyValue<T> resolve(ConfigurationProperty<T> property);

    /**
     * Hook used by every write; value may be null for the optional properties.
     */
    protected abstract <T> void store(ConfigurationProperty<T> property, @Nullable T value);
}
