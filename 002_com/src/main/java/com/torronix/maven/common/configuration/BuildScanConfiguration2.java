/*
 * Holds every Gradle Enterprise setting for the Maven extension as a tree of ConfigProperty
 * values, all created through one shared registry while this object and its nested inner-class
 * instances are constructed. Each property is declared with some of these: a getter into the XML
 * model, a key string, and a fixed or lazily computed default. initialize reads the XML model once
 * and lets every registered property apply it. It then resolves every property through the given
 * evaluator, and only after that marks the object initialized. The main server settings are built
 * first, so the remote cache server and the scan server can copy them while they are being
 * constructed.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.configuration.model.BuildScanUserData;
import com.torronix.maven.common.configuration.model.GradleEnterpriseXmlConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.inject.Singleton;

@Singleton
public class BuildScanConfiguration2 {
    public static final String CAPTURE_GOAL_INPUT_FILES_KEY = "gradle.scan.captureGoalInputFiles";
    public static final String CAPTURE_BUILD_LOGGING_KEY = "gradle.scan.captureBuildLogging";
    public static final String CAPTURE_TEST_LOGGING_KEY = "gradle.scan.captureTestLogging";
    public static final String UPLOAD_IN_BACKGROUND_KEY = "gradle.scan.uploadInBackground";
    public static final String PUBLISH_IF_AUTHENTICATED_KEY = "gradle.scan.publishIfAuthenticated";

    /**
     * Shared by all nested settings classes: because they are inner classes, each
     * propertyRegistry.create call they make goes to this one registry, whose all() list
     * initialize later walks.
     */
    private final ConfigProperty.PropertyRegistry propertyRegistry = ConfigProperty.newRegistry();
    /**
     * Set only at the end of initialize, so it stays false if reading or applying the XML model
     * throws.
     */
    private boolean initialized;

    /**
     * Must stay declared before buildCacheSettings and scanSettings, because their construction
     * copies from this field. Java runs field initializers in textual order, so a later
     * declaration would leave it null at that point. Only url gets a key; the id, trust flag and
     * access key come from the XML server element alone.
     */
    final ServerSettingsBuilder serverSettings = new ServerSettingsBuilder()
        .configure((server) -> {
            server.serverId.from(it -> it.server.id);
            server.url.from(it -> it.server.url)
                .key("gradle.enterprise.url");
            server.allowUntrustedServer.from(it -> it.server.allowUntrusted);
            server.accessKey.from(it -> it.server.accessKey);
        });
    final BuildCacheSettings buildCacheSettings = new BuildCacheSettings();
    final ScanSettings scanSettings = new ScanSettings();

    final ConfigProperty<Boolean> enabledSetting = propertyRegistry.create(Boolean.class)
        .from(it -> it.enabled)
        .key("gradle.enterprise.enabled")
        .defaultValue(true);
    /**
     * Declared after buildCacheSettings, which still works because the local cache directory reads
     * it only inside a lambda run later, not during construction.
     */
    final ConfigProperty<Path> storageDirectorySetting = propertyRegistry.create(Path.class)
        .from(it -> it.storageDirectory)
        .key("gradle.enterprise.storage.directory")
        .lazyDefault(BuildScanConfiguration2::defaultStorageDirectory);

    boolean isInitialized() {
        return initialized;
    }

    /**
     * The registry list is taken before the supplier runs, so it covers every property created
     * during construction. If the supplier or any apply throws, the finally block still resolves
     * every property through the evaluator before the exception propagates, leaving initialized
     * false.
     */
    void initialize(Supplier<GradleEnterpriseXmlConfiguration> xmlConfigurationSupplier,
                    SystemPropertyEvaluator systemPropertyEvaluator) {
        List<ConfigProperty<?>> allProperties = propertyRegistry.all();
        try {
            GradleEnterpriseXmlConfiguration xmlConfiguration = xmlConfigurationSupplier.get();
            allProperties.forEach(it -> it.apply(xmlConfiguration));
        } finally {
            allProperties.forEach(it -> it.resolve(systemPropertyEvaluator));
        }
        initialized = true;
    }

    /**
     * Base trio of server properties. Each instance registers three fresh properties, so the main
     * server, the remote cache server and the scan server each own separate ones. copyFrom goes
     * property by property from another instance and leaves the access key to subclasses.
     */
    class ServerSettings {
        final ConfigProperty<String> serverId = propertyRegistry.create(String.class);
        final ConfigProperty<URI> url = propertyRegistry.create(URI.class);
        final ConfigProperty<Boolean> allowUntrustedServer = propertyRegistry.create(Boolean.class)
            .defaultValue(false);

        void copyFrom(ServerSettings source) {
            this.serverId.copyFrom(source.serverId);
            this.url.copyFrom(source.url);
            this.allowUntrustedServer.copyFrom(source.allowUntrustedServer);
        }
    }

    /**
     * Adds the access key. configure hands the builder to a callback so property sources can be
     * wired inline at the declaration. mergeFrom copies all four properties and returns this, so
     * it can be chained from a field initializer.
     */
    class ServerSettingsBuilder extends ServerSettings {
        final ConfigProperty<String> accessKey = propertyRegistry.create(String.class);

        ServerSettingsBuilder configure(Consumer<ServerSettingsBuilder> config) {
            config.accept(this);
            return this;
        }

        ServerSettingsBuilder mergeFrom(ServerSettingsBuilder source) {
            super.copyFrom(source);
            this.accessKey.copyFrom(source.accessKey);
            return this;
        }
    }

    /**
     * The instance initializer blocks create these properties first and then the nested local and
     * remote settings, whose own initializers register further properties in the same registry.
     */
    class BuildCacheSettings {
        final ConfigProperty<Boolean> requireClean;
        final LocalCacheSettings localCache;
        final RemoteCacheSettings remoteCache;

        {
            requireClean = propertyRegistry.create(Boolean.class)
                .from(it -> it.buildCache.requireClean)
                .key("gradle.cache.requireClean")
                .defaultValue(true);
            localCache = new LocalCacheSettings();
            remoteCache = new RemoteCacheSettings();
        }

        class LocalCacheSettings {
            final ConfigProperty<Boolean> localEnabled;
            final ConfigProperty<Path> localDirectory;
            final LocalCacheCleanupSettings cleanup;

            {
                localEnabled = propertyRegistry.create(Boolean.class)
                    .from(it -> it.buildCache.local.enabled)
                    .key("gradle.cache.local.enabled")
                    .defaultValue(true);
                // A null XML directory maps to null rather than failing in toPath. The default is
                // the storage directory plus build-cache, e.g.
                // /home/u/.m2/.gradle-enterprise/build-cache. requireNonNull makes the default
                // throw if the storage directory value is null.
                localDirectory = propertyRegistry.create(Path.class)
                    .from(it -> Optional.ofNullable(it.buildCache.local.directory)
                        .map(File::toPath)
                        .orElse(null))
                    .key("gradle.cache.local.directory")
                    .lazyDefault(() -> Objects.requireNonNull(storageDirectorySetting.get().value).resolve("build-cache"));
                cleanup = new LocalCacheCleanupSettings();
            }

            class LocalCacheCleanupSettings {
                final ConfigProperty<Boolean> cleanupEnabled;
                final ConfigProperty<Duration> cleanupInterval;
                final ConfigProperty<Duration> cleanupRetention;

                {
                    cleanupEnabled = propertyRegistry.create(Boolean.class)
                        .from(it -> it.buildCache.local.cleanup.enabled)
                        .key("gradle.cache.local.cleanup.enabled")
                        .defaultValue(true);
                    // The interval falls back to one day and the retention to seven days.
                    cleanupInterval = propertyRegistry.create(Duration.class)
                        .from(it -> it.buildCache.local.cleanup.interval)
                        .key("gradle.cache.local.cleanup.interval")
                        .defaultValue(Duration.ofDays(1));
                    cleanupRetention = propertyRegistry.create(Duration.class)
                        .from(it -> it.buildCache.local.cleanup.retention)
                        .key("gradle.cache.local.cleanup.retention")
                        .defaultValue(Duration.ofDays(7));
                }
            }
        }

        class RemoteCacheSettings {
            final ConfigProperty<Boolean> remoteEnabled;
            final ConfigProperty<Boolean> remoteStoreEnabled;
            final RemoteCacheServerSettings remoteServer;

            {
                remoteEnabled = propertyRegistry.create(Boolean.class)
                    .from(it -> it.buildCache.remote.enabled)
                    .key("gradle.cache.remote.enabled")
                    .defaultValue(true);
                // remoteStoreEnabled defaults to false even though remoteEnabled defaults to true.
                remoteStoreEnabled = propertyRegistry.create(Boolean.class)
                    .from(it -> it.buildCache.remote.storeEnabled)
                    .key("gradle.cache.remote.storeEnabled")
                    .defaultValue(false);
                remoteServer = new RemoteCacheServerSettings();
            }

            class RemoteCacheServerSettings extends ServerSettings {
                final RemoteCacheCredentials credentials;

                {
                    credentials = new RemoteCacheCredentials();
                    // copyFrom runs before the remote-specific getters and keys are attached
                    // below, so those later calls act on properties that already hold what was
                    // copied from the main server.
                    copyFrom(serverSettings);
                    serverId.from(it -> it.buildCache.remote.server.id)
                        .key("gradle.cache.remote.serverId");
                    allowUntrustedServer.from(it -> it.buildCache.remote.server.allowUntrusted)
                        .key("gradle.cache.remote.allowUntrustedServer");
                    // Without an explicit URL, the cache lives under "cache/" of the main server URL
                    url.from(it -> it.buildCache.remote.server.url)
                        .key("gradle.cache.remote.url")
                        .lazyDefault(() -> {
                            ConfigValue<URI> urlValue = serverSettings.url.get();
                            if (urlValue.value != null) {
                                URI newUrl = urlValue.value;
                                if (!newUrl.toString().endsWith("/")) {
                                    newUrl = URI.create(newUrl + "/");
                                }
                                return newUrl.resolve("cache/");
                            }
                            return null;
                        });
                }

                class RemoteCacheCredentials {
                    final ConfigProperty<String> username;
                    final ConfigProperty<String> password;

                    {
                        // Neither credential has a default value.
                        username = propertyRegistry.create(String.class)
                            .from(it -> it.buildCache.remote.server.credentials.username)
                            .key("gradle.cache.remote.username");
                        password = propertyRegistry.create(String.class)
                            .from(it -> it.buildCache.remote.server.credentials.password)
                            .key("gradle.cache.remote.password");
                    }
                }
            }
        }
    }

    class ScanSettings {
        /**
         * Unlike the neighbouring flags, publish mode has no key; it comes from the XML or falls
         * back to ALWAYS.
         */
        final ConfigProperty<PublishMode> publishMode = propertyRegistry.create(PublishMode.class)
            .from(conf -> conf.buildScan.publish)
            .defaultValue(PublishMode.ALWAYS);
        final ConfigProperty<Boolean> backgroundUpload = propertyRegistry.create(Boolean.class)
            .from(conf -> conf.buildScan.backgroundBuildScanUpload)
            .key(UPLOAD_IN_BACKGROUND_KEY)
            .defaultValue(true);
        final ConfigProperty<Boolean> publishIfAuthenticated = propertyRegistry.create(Boolean.class)
            .from(conf -> conf.buildScan.publishIfAuthenticated)
            .key(PUBLISH_IF_AUTHENTICATED_KEY)
            .defaultValue(false);
        /**
         * Takes the whole buildScan element of the XML model as the user data; the lazy default
         * builds a new BuildScanUserData only when it is needed.
         */
        final ConfigProperty<BuildScanUserData> buildScanUserData = propertyRegistry.create(BuildScanUserData.class)
            .from(conf -> conf.buildScan)
            .lazyDefault(BuildScanUserData::new);
        /**
         * A second builder with its own four properties, filled by mergeFrom from the main server
         * settings with the access key included; this needs serverSettings to be set already.
         */
        final ServerSettingsBuilder serverSettingsBuilder = new ServerSettingsBuilder().mergeFrom(serverSettings);
        final TermsOfServiceSettings termsOfService = new TermsOfServiceSettings();
        final ObfuscationSettings obfuscation = new ObfuscationSettings();
        final CaptureSettings capture = new CaptureSettings();

        class TermsOfServiceSettings {
            final ConfigProperty<URI> termsOfServiceUrl = propertyRegistry.create(URI.class)
                .from(it -> it.buildScan.termsOfService.url);
            /**
             * The accept value is turned into its string form with String.valueOf, e.g. true
             * becomes "true"; a missing value stays null instead of becoming the text "null".
             */
            final ConfigProperty<String> termsOfServiceAccepted = propertyRegistry.create(String.class)
                .from(it -> Optional.ofNullable(it.buildScan.termsOfService.accept)
                    .map(String::valueOf)
                    .orElse(null));
        }

        class ObfuscationSettings {
            final ConfigProperty<Function<? super String, ? extends String>> usernameObfuscation =
                propertyRegistry.create(new TypeToken<Function<? super String, ? extends String>>() {})
                    .from(it -> constantFunction(it.buildScan.obfuscation.username));
            final ConfigProperty<Function<? super String, ? extends String>> hostnameObfuscation =
                propertyRegistry.create(new TypeToken<Function<? super String, ? extends String>>() {})
                    .from(it -> constantFunction(it.buildScan.obfuscation.hostname));
            final ConfigProperty<Function<? super List<InetAddress>, ? extends List<String>>> ipAddressObfuscation =
                propertyRegistry.create(new TypeToken<Function<? super List<InetAddress>, ? extends List<String>>>() {})
                    .from(it -> constantFunction(it.buildScan.obfuscation.ipAddresses));
        }

        class CaptureSettings {
            /**
             * The nested capture.goalInputFiles wins. Only when it is null does the flat
             * buildScan.captureGoalInputFiles value apply, and if both are null the getter yields
             * null.
             */
            final ConfigProperty<Boolean> captureGoalInputFiles = propertyRegistry.create(Boolean.class)
                .from(it -> Optional.ofNullable(it.buildScan.capture.goalInputFiles)
                    .orElse(it.buildScan.captureGoalInputFiles))
                .key(CAPTURE_GOAL_INPUT_FILES_KEY)
                .defaultValue(false);
            final ConfigProperty<Boolean> captureBuildLogging = propertyRegistry.create(Boolean.class)
                .from(it -> it.buildScan.capture.buildLogging)
                .key(CAPTURE_BUILD_LOGGING_KEY)
                .defaultValue(true);
            final ConfigProperty<Boolean> captureTestLogging = propertyRegistry.create(Boolean.class)
                .from(it -> it.buildScan.capture.testLogging)
                .key(CAPTURE_TEST_LOGGING_KEY)
                .defaultValue(true);
        }
    }

    /**
     * user.home plus .m2/.gradle-enterprise, made absolute; e.g. /home/u becomes
     * /home/u/.m2/.gradle-enterprise.
     */
    static Path defaultStorageDirectory() {
        return Paths.get(System.getProperty("user.home"), ".m2", ".gradle-enterprise")
                .toAbsolutePath();
    }

    // Wraps a fixed value in a function that ignores its input; a null value yields no function
    @Nullable
    private static <T, R> Function<T, R> constantFunction(@Nullable R value) {
        return value == null ? null : __ -> value;
    }
}
