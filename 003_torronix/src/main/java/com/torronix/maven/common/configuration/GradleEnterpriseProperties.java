/*
 * Holds every Gradle Enterprise setting as a PropertyBuilder registered in one shared registry.
 * Each builder can name an XML source, a key and a default value. Nested inner classes group the
 * settings into storage, server, build cache and build scan, and they register into the outer
 * registry as their field initializers run. initialize is called once the session is known. It
 * feeds the XML configuration to every property, evaluates each one with the supplied evaluator,
 * and only then marks the instance initialized. Some defaults and inherited server values read
 * other fields, so the order in which fields are declared matters.
 */
package com.torronix.maven.common.configuration;

import com.torronix.annotations.Nullable;
import com.torronix.maven.common.configuration.model.BuildScanUserData;
import com.torronix.maven.common.configuration.model.GradleEnterpriseXmlConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.common.configuration.model.RemoteBuildCacheConfiguration;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.obfuscation.KeepNonTransientFieldNames;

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
@KeepNonTransientFieldNames
public class GradleEnterpriseProperties {

    /**
     * Key for the build scan goalInputFiles capture property in CaptureProperties.
     */
    public static final String INITIALIZED_PLACEHOLDER = "gradle.scan.captureGoalInputFiles";

    /**
     * These capture and upload keys are public for use outside this class. uploadInBackgroundKey
     * and publishIfAuthenticatedKey hold the same strings that BuildScanProperties passes as
     * literals.
     */
    public static final String buildLoggingKey = "gradle.scan.captureBuildLogging";
    public static final String testLoggingKey = "gradle.scan.captureTestLogging";
    public static final String uploadInBackgroundKey = "gradle.scan.uploadInBackground";
    public static final String publishIfAuthenticatedKey = "gradle.scan.publishIfAuthenticated";

    /**
     * Must be declared before every property field. Field initializers run in textual order, and
     * each inner-class property calls registry.property, so a registry declared later would still
     * be null there and throw NullPointerException.
     */
    private final PropertyBuilder.Registry<GradleEnterpriseXmlConfiguration> registry = PropertyBuilder.newRegistry();
    /**
     * Becomes true only when initialize finishes without an exception escaping.
     */
    private boolean initialized;

    boolean isInitialized() {
        return initialized;
    }

    void initialize(Supplier<GradleEnterpriseXmlConfiguration> xmlConfigurationSupplier, PropertyEvaluator systemPropertyEvaluator) {
        // The list is taken once and used for both passes, so XML application and evaluation walk
        // the same properties in the same order.
        List<PropertyBuilder<GradleEnterpriseXmlConfiguration, ?>> allProperties = registry.all();
        try {
            GradleEnterpriseXmlConfiguration xmlConfiguration = xmlConfigurationSupplier.get();
            allProperties.forEach(it -> it.applyXml(xmlConfiguration));
        } finally {
            // record values even if things failed
            allProperties.forEach(it -> it.evaluate(systemPropertyEvaluator));
        }
        // Reached only if neither the supplier nor any applyXml call threw. After a failed XML
        // load the values are still evaluated in the finally block, but the exception propagates
        // and the instance stays uninitialized.
        this.initialized = true;
    }

    /**
     * Global server settings, which must stay declared above buildCache and buildScan. Both of
     * those copy from this field while they are being constructed, and a later declaration would
     * leave it null at that point. id, allowUntrusted and accessKey get only an XML source; url
     * also gets a key.
     */
    final ExtendedServerProperties server = new ExtendedServerProperties().configure(server -> {
        // configuration from xml parts
        server.id.fromXml(config -> config.server.id);
        server.url.fromXml(config -> config.server.url)
                .key("gradle.enterprise.url");
        server.allowUntrusted.fromXml(config -> config.server.allowUntrusted);

        server.accessKey.fromXml(config -> config.server.accessKey);
    });

    /**
     * Must stay above buildCache: properties are evaluated in the order they are declared, and the
     * local cache directory default reads this value.
     */
    final StorageProperties storageDirectory = new StorageProperties();

    /**
     * Its local directory default reads storageDirectory, and its remote server copies from
     * server; both fields must already be initialized when this one is built.
     */
    final BuildCacheProperties buildCache = new BuildCacheProperties();

    /**
     * Its server group is a second copy of the global server settings, with no XML sources or keys
     * of its own.
     */
    final BuildScanProperties buildScan = new BuildScanProperties();

    /**
     * Master switch. It can come from the XML enabled element or the gradle.enterprise.enabled
     * key, and defaults to true.
     */
    final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> enabled = registry.property(Boolean.class)
            .fromXml(config -> config.enabled)
            .key("gradle.enterprise.enabled")
            .defaultValue(true);

    @KeepNonTransientFieldNames
    class StorageProperties {
        /**
         * Storage root. Its default comes from defaultStorageDirectory, and the local build cache
         * directory default is derived from this value.
         */
        final PropertyBuilder<GradleEnterpriseXmlConfiguration, Path> path = registry.property(Path.class)
                .fromXml(config -> config.storageDirectory)
                .key("gradle.enterprise.storage.directory")
                .defaultValue(GradleEnterpriseProperties::defaultStorageDirectory);
    }

    @KeepNonTransientFieldNames
    class ServerProperties {
        /**
         * The three base fields register with no XML source or key, and only allowUntrusted gets a
         * default. Owners attach their sources afterwards, and every instance adds its own three
         * properties to the registry.
         */
        final PropertyBuilder<GradleEnterpriseXmlConfiguration, String> id = registry.property(String.class);
        final PropertyBuilder<GradleEnterpriseXmlConfiguration, URI> url = registry.property(URI.class);
        final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> allowUntrusted = registry.property(Boolean.class)
                .defaultValue(false);

        /**
         * Calls inheritFrom on each base field with the matching field of source. The
         * RemoteServerProperties constructor calls this before attaching its own XML sources and
         * keys.
         */
        void copyFrom(ServerProperties source) {
            id.inheritFrom(source.id);
            url.inheritFrom(source.url);
            allowUntrusted.inheritFrom(source.allowUntrusted);
        }
    }

    @KeepNonTransientFieldNames
    class ExtendedServerProperties extends ServerProperties {
        final PropertyBuilder<GradleEnterpriseXmlConfiguration, String> accessKey = registry.property(String.class);

        /**
         * Runs the setup lambda on this instance and returns it, so the global server can be
         * created and wired in one field initializer.
         */
        ExtendedServerProperties configure(Consumer<ExtendedServerProperties> config) {
            config.accept(this);
            return this;
        }

        /**
         * Inherits the three base fields plus accessKey from source, and returns this so it can be
         * used directly in a field initializer.
         */
        ExtendedServerProperties copyFromExtended(ExtendedServerProperties source) {
            super.copyFrom(source);
            accessKey.inheritFrom(source.accessKey);
            return this;
        }
    }

    @KeepNonTransientFieldNames
    class BuildCacheProperties {
        final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> requireClean = registry.property(Boolean.class)
                .fromXml(config -> config.buildCache.requireClean)
                .key("gradle.cache.requireClean")
                .defaultValue(true);

        final LocalCacheProperties local = new LocalCacheProperties();
        final RemoteCacheProperties remote = new RemoteCacheProperties();

        @KeepNonTransientFieldNames
        class LocalCacheProperties {
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> enabled = registry.property(Boolean.class)
                    .fromXml(config -> config.buildCache.local.enabled)
                    .key("gradle.cache.local.enabled")
                    .defaultValue(true);

            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> storeEnabled = registry.property(Boolean.class)
                    .fromXml(config -> config.buildCache.local.storeEnabled)
                    .key("gradle.cache.local.storeEnabled")
                    .defaultValue(true);

            /**
             * The XML holds a File, converted here to a Path; a missing element maps to null. The
             * default resolves build-cache under the value currently held by the storage path. For
             * example, a storage directory of <home>/.m2/.gradle-enterprise gives
             * <home>/.m2/.gradle-enterprise/build-cache. requireNonNull throws if the storage path
             * holds no value when this default is taken.
             */
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Path> directory = registry.property(Path.class)
                    .fromXml(config -> Optional.ofNullable(config.buildCache.local.directory)
                            .map(File::toPath)
                            .orElse(null))
                    .key("gradle.cache.local.directory")
                    .defaultValue(() -> Objects.requireNonNull(storageDirectory.path.holder().value).resolve("build-cache"));

            final CleanupProperties cleanupPolicy = new CleanupProperties();

            @KeepNonTransientFieldNames
            class CleanupProperties {
                final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> enabled = registry.property(Boolean.class)
                        .fromXml(config -> config.buildCache.local.cleanup.enabled)
                        .key("gradle.cache.local.cleanup.enabled")
                        .defaultValue(true);

                /**
                 * Defaults are an interval of one day and a retention period of seven days.
                 */
                final PropertyBuilder<GradleEnterpriseXmlConfiguration, Duration> cleanupInterval = registry.property(Duration.class)
                        .fromXml(config -> config.buildCache.local.cleanup.interval)
                        .key("gradle.cache.local.cleanup.interval")
                        .defaultValue(Duration.ofDays(1));

                final PropertyBuilder<GradleEnterpriseXmlConfiguration, Duration> retentionPeriod = registry.property(Duration.class)
                        .fromXml(config -> config.buildCache.local.cleanup.retention)
                        .key("gradle.cache.local.cleanup.retention")
                        .defaultValue(Duration.ofDays(7));
            }
        }

        @KeepNonTransientFieldNames
        class RemoteCacheProperties {
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> enabled = registry.property(Boolean.class)
                    .fromXml(config -> config.buildCache.remote.enabled)
                    .key("gradle.cache.remote.enabled")
                    .defaultValue(true);

            /**
             * Unlike local storing, storing to the remote cache defaults to false.
             */
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> storeEnabled = registry.property(Boolean.class)
                    .fromXml(config -> config.buildCache.remote.storeEnabled)
                    .key("gradle.cache.remote.storeEnabled")
                    .defaultValue(false);

            /**
             * Built while the outer buildCache field is initialized, which happens after the
             * global server field its constructor copies from.
             */
            final RemoteServerProperties server = new RemoteServerProperties();

            @KeepNonTransientFieldNames
            class RemoteServerProperties extends ServerProperties {
                final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> allowInsecureProtocol = registry.property(Boolean.class)
                        .fromXml(config -> config.buildCache.remote.server.allowInsecureProtocol)
                        .key("gradle.cache.remote.allowInsecureProtocol")
                        .defaultValue(false);

                /**
                 * Its XML value comes from resolveUseExpectContinue, which looks in two XML
                 * locations.
                 */
                final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> useExpectContinue = registry.property(Boolean.class)
                        .fromXml(config -> resolveUseExpectContinue(config.buildCache.remote))
                        .key("gradle.cache.remote.useExpectContinue")
                        .defaultValue(false);

                /**
                 * Prefers the server-level useExpectContinue element. When that is null it falls
                 * back to the cache-level one, and it returns null when both are unset.
                 */
                @Nullable
                private Boolean resolveUseExpectContinue(RemoteBuildCacheConfiguration remote) {
                    return Optional.ofNullable(remote.server.useExpectContinue)
                            // fall back to the cache-level setting
                            .orElseGet(() -> remote.useExpectContinue);

                }

                final CredentialsProperties credentials = new CredentialsProperties();

                /**
                 * Starts from the global server's properties via copyFrom. It then gives id,
                 * allowUntrusted and url the cache's own XML elements and keys.
                 */
                RemoteServerProperties() {
                    // inherit global server values
                    copyFrom(GradleEnterpriseProperties.this.server);

                    // override with build cache values
                    id.fromXml(config -> config.buildCache.remote.server.id)
                            .key("gradle.cache.remote.serverId");
                    allowUntrusted.fromXml(config -> config.buildCache.remote.server.allowUntrusted)
                            .key("gradle.cache.remote.allowUntrustedServer");
                    url.fromXml(config -> config.buildCache.remote.server.url)
                            .key("gradle.cache.remote.url")
                            .defaultValue(() -> {
                                // The default is derived from the global server URL, and there is
                                // none when no global URL is set. A trailing slash is added first
                                // so that resolve appends rather than replacing the last path
                                // segment. For example, a path of /ge becomes /ge/ and then
                                // /ge/cache/, whereas /ge without the slash would resolve to
                                // /cache/.
                                ValueHolder<URI> url = GradleEnterpriseProperties.this.server.url.holder();
                                if (url.value != null) {
                                    URI newUrl = url.value;
                                    if (!newUrl.toString().endsWith("/")) {
                                        newUrl = URI.create(newUrl + "/");
                                    }
                                    return newUrl.resolve("cache/");
                                }
                                return null;
                            });
                }

                @KeepNonTransientFieldNames
                class CredentialsProperties {
                    /**
                     * Username and password have an XML source and a key but no default.
                     */
                    final PropertyBuilder<GradleEnterpriseXmlConfiguration, String> username = registry.property(String.class)
                            .fromXml(config -> config.buildCache.remote.server.credentials.username)
                            .key("gradle.cache.remote.username");
                    final PropertyBuilder<GradleEnterpriseXmlConfiguration, String> password = registry.property(String.class)
                            .fromXml(config -> config.buildCache.remote.server.credentials.password)
                            .key("gradle.cache.remote.password");
                }
            }
        }
    }

    @KeepNonTransientFieldNames
    class BuildScanProperties {
        /**
         * Registered without a key, so only the XML publish element or the ALWAYS default supply
         * it.
         */
        final PropertyBuilder<GradleEnterpriseXmlConfiguration, PublishMode> publishMode = registry.property(PublishMode.class)
                .fromXml(conf -> conf.buildScan.publish)
                .defaultValue(PublishMode.ALWAYS);

        final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> backgroundBuildScanUpload = registry.property(Boolean.class)
                .fromXml(conf -> conf.buildScan.backgroundBuildScanUpload)
                .key("gradle.scan.uploadInBackground")
                .defaultValue(true);

        final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> publishIfAuthenticated = registry.property(Boolean.class)
                .fromXml(conf -> conf.buildScan.publishIfAuthenticated)
                .key("gradle.scan.publishIfAuthenticated")
                .defaultValue(false);

        /**
         * Uses the whole buildScan XML element as the user data value. When that is absent, the
         * default is a newly constructed BuildScanUserData.
         */
        final PropertyBuilder<GradleEnterpriseXmlConfiguration, BuildScanUserData> userData = registry.property(BuildScanUserData.class)
                .fromXml(conf -> conf.buildScan)
                .defaultValue(BuildScanUserData::new);

        final ExtendedServerProperties server = new ExtendedServerProperties()
                .copyFromExtended(GradleEnterpriseProperties.this.server);

        final TermsOfServiceProperties termsOfService = new TermsOfServiceProperties();

        @KeepNonTransientFieldNames
        class TermsOfServiceProperties {
            /**
             * Both terms-of-service properties are registered with an XML source only, with no key
             * or default.
             */
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, URI> url = registry.property(URI.class)
                    .fromXml(conf -> conf.buildScan.termsOfService.url);
            /**
             * accept is converted with String.valueOf. The Optional keeps a missing value as null,
             * because String.valueOf would otherwise turn null into the text "null".
             */
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, String> accept = registry.property(String.class)
                    .fromXml(conf -> Optional.ofNullable(conf.buildScan.termsOfService.accept).map(String::valueOf).orElse(null));
        }

        final ObfuscationProperties obfuscation = new ObfuscationProperties();

        @KeepNonTransientFieldNames
        class ObfuscationProperties {
            /**
             * An anonymous TypeToken subclass captures the full generic function type, which a
             * Class literal cannot express.
             */
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Function<? super String, ? extends String>> usernameObfuscator = registry.property(new TypeToken<Function<? super String, ? extends String>>() {
            }).fromXml(conf -> constantFunction(conf.buildScan.obfuscation.username));

            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Function<? super String, ? extends String>> hostnameObfuscator = registry.property(new TypeToken<Function<? super String, ? extends String>>() {
            }).fromXml(conf -> constantFunction(conf.buildScan.obfuscation.hostname));

            /**
             * The configured list is returned for every input address list; an unset element
             * yields no function.
             */
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Function<? super List<InetAddress>, ? extends List<String>>> ipAddressesObfuscator = registry.property(new TypeToken<Function<? super List<InetAddress>, ? extends List<String>>>() {
            }).fromXml(conf -> constantFunction(conf.buildScan.obfuscation.ipAddresses));
        }

        final CaptureProperties capture = new CaptureProperties();

        @KeepNonTransientFieldNames
        class CaptureProperties {
            /**
             * Prefers capture.goalInputFiles and falls back to buildScan.captureGoalInputFiles
             * when that is null.
             */
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> goalInputFiles = registry.property(Boolean.class)
                    .fromXml(conf -> Optional.ofNullable(conf.buildScan.capture.goalInputFiles)
                            .orElseGet(() -> conf.buildScan.captureGoalInputFiles))
                    .key(INITIALIZED_PLACEHOLDER)
                    .defaultValue(false);
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> buildLogging = registry.property(Boolean.class)
                    .fromXml(conf -> conf.buildScan.capture.buildLogging)
                    .key(buildLoggingKey)
                    .defaultValue(true);
            final PropertyBuilder<GradleEnterpriseXmlConfiguration, Boolean> testLogging = registry.property(Boolean.class)
                    .fromXml(conf -> conf.buildScan.capture.testLogging)
                    .key(testLoggingKey)
                    .defaultValue(true);
        }
    }

    // utils section

    static Path defaultStorageDirectory() {
        // Joins the user.home system property with .m2/.gradle-enterprise and makes the result
        // absolute.
        return Paths.get(System.getProperty("user.home"), ".m2", ".gradle-enterprise").toAbsolutePath();
    }

    /**
     * Returns null rather than a function that yields null, so an unset XML element leaves the
     * property with no function. Otherwise the lambda ignores its argument and always returns
     * value.
     */
    @Nullable
    private static <T, R> Function<T, R> constantFunction(@Nullable R value) {
        return value == null ? null : __ -> value;
    }
}
