/*
 * Builds the extension's configuration as a tree of builder objects whose leaves are
 * ConfigurationProperty instances. Each property declares where its value may come from: a getter
 * on the parsed DevelocityXmlConfiguration, system property keys, a property name, and a fixed or
 * lazily supplied default. Every property is created through the single registry field, so
 * registry.properties() yields the flat list that initialize walks; the nested builders only group
 * them. initialize receives a lazy XML supplier, a system-property evaluator and the session. It
 * hands an XML step and per-property system-property steps to an ActionBatch, and only after
 * finish returns does it store the session and set the initialized flag.
 */
package com.torronix.maven.common.configuration;

import com.torronix.develocity.agent.maven.api.scan.BuildScanPublishing;
import com.torronix.enterprise.java.actions.ActionBatch;
import com.torronix.maven.common.configuration.model.BuildScanUserData;
import com.torronix.maven.common.configuration.model.DevelocityXmlConfiguration;
import com.torronix.maven.common.configuration.model.InvocationTimePublishRequest;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.common.configuration.model.RemoteBuildCacheConfiguration;
import com.torronix.maven.common.scopes.ExtensionComponent;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.BooleanUtils;
import com.torronix.nullability.Nullable;
import com.torronix.obfuscation.KeepNonTransientFieldNames;
import com.torronix.scan.agent.common.project.ProjectId;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionComponent
@KeepNonTransientFieldNames
public class DevelocityConfigurationBuilder {

    /**
     * Must stay the first instance field. Instance initializers run in textual order, and every
     * builder below calls registry.property while it is constructed.
     */
    private final ConfigurationProperty.Registry<DevelocityXmlConfiguration> registry = ConfigurationProperty.registry();

    /**
     * An anonymous TypeToken subclass keeps the full generic list type, which a Class literal
     * cannot express, for genericProperty.
     */
    private static final TypeToken<List<Predicate<BuildScanPublishing.PublishingContext>>> TYPE_ONLY_IF = new TypeToken<List<Predicate<BuildScanPublishing.PublishingContext>>>() {};

    /**
     * Properties shared by the top-level server, the build scan server and the remote cache
     * server. id, url and allowUntrusted get their sources from whoever uses this class;
     * edgeDiscovery has its sources fixed here.
     */
    @KeepNonTransientFieldNames
    class ServerSettingsBuilder {
        final ConfigurationProperty<DevelocityXmlConfiguration, String> id = registry.property(String.class);
        final ConfigurationProperty<DevelocityXmlConfiguration, URI> url = registry.property(URI.class);
        final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> allowUntrusted = registry.property(Boolean.class)
                .withDefault(false);
        /**
         * Passes the SERVER_EDGE_DISCOVERY key directly, whereas most properties in this class
         * tree pass allKeys().
         */
        final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> edgeDiscovery = registry.property(Boolean.class)
                    .fromXml(c -> c.server.edgeDiscovery)
                    .fromSystemProperties(SystemPropertyKey.SERVER_EDGE_DISCOVERY)
                    .withDefault(false);

        /**
         * Copies through ConfigurationProperty.copyFrom. These four calls have to name every
         * property declared in this class, or a copied server would leave one out.
         */
        void copyFrom(ServerSettingsBuilder other) {
            id.copyFrom(other.id);
            url.copyFrom(other.url);
            allowUntrusted.copyFrom(other.allowUntrusted);
            edgeDiscovery.copyFrom(other.edgeDiscovery);
        }
    }

    @KeepNonTransientFieldNames
    class ServerBuilder extends ServerSettingsBuilder {
        final ConfigurationProperty<DevelocityXmlConfiguration, String> accessKey = registry.property(String.class);

        /**
         * Runs the setup on this instance and returns it, so a field initializer can create and
         * configure a builder in one expression.
         */
        ServerBuilder configure(Consumer<ServerBuilder> action) {
            action.accept(this);
            return this;
        }

        /**
         * Adds accessKey to the base copy and returns this, so the call can be chained onto the
         * constructor in a field initializer.
         */
        ServerBuilder copyFrom(ServerBuilder other) {
            super.copyFrom(other);
            accessKey.copyFrom(other.accessKey);
            return this;
        }

    }

    public static final class EmptyMarker { }

    private boolean initialized;
    @Nullable
    private MavenSession mavenSession;

    /**
     * Must be declared before buildCache and buildScan: their builders copy from this field while
     * being initialized, and a later declaration would leave it null at that moment. accessKey
     * gets an XML source only, no system property.
     */
    final ServerBuilder server = new ServerBuilder().configure(_this -> {
        _this.id.fromXml(c -> c.server.id).fromSystemProperties(SystemPropertyKey.SERVER_ID.allKeys());
        _this.url.fromXml(c -> c.server.url).fromSystemProperties(SystemPropertyKey.SERVER_URL.allKeys());
        _this.allowUntrusted.fromXml(c -> c.server.allowUntrusted).fromSystemProperties(SystemPropertyKey.SERVER_ALLOW_UNTRUSTED.allKeys());
        _this.accessKey.fromXml(c -> c.server.accessKey);
    });

    @KeepNonTransientFieldNames
    class BuildCacheBuilder {
        /**
         * Requiring a clean build defaults to true.
         */
        final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> requireClean = registry.property(Boolean.class)
                .fromXml(c -> c.buildCache.requireClean)
                .fromSystemProperties(SystemPropertyKey.BUILD_CACHE_REQUIRE_CLEAN.allKeys())
                .withDefault(true);

        @KeepNonTransientFieldNames
        class LocalBuildCacheBuilder {
            final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> enabled = registry.property(Boolean.class)
                    .fromXml(c -> c.buildCache.local.enabled)
                    .fromSystemProperties(SystemPropertyKey.LOCAL_BUILD_CACHE_ENABLED.allKeys())
                    .withDefault(true);
            final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> storeEnabled = registry.property(Boolean.class)
                    .fromXml(c -> c.buildCache.local.storeEnabled)
                    .fromSystemProperties(SystemPropertyKey.LOCAL_BUILD_CACHE_STORE_ENABLED.allKeys())
                    .withDefault(true);
            /**
             * XML holds a File, which is turned into a Path, with null kept as null. The default
             * supplier appends "build-cache" to the resolved storage directory path. Because the
             * default is a lambda, storageDirectory can be declared further down; requireNonNull
             * fails if that path resolves to null.
             */
            final ConfigurationProperty<DevelocityXmlConfiguration, Path> directory = registry.property(Path.class)
                    .fromXml(c -> Optional.ofNullable(c.buildCache.local.directory).map(File::toPath).orElse(null))
                    .fromSystemProperties(SystemPropertyKey.LOCAL_BUILD_CACHE_DIRECTORY.allKeys())
                    .withDefaultSupplier(() -> Objects.requireNonNull(storageDirectory.path.resolve().value).resolve("build-cache"));

            @KeepNonTransientFieldNames
            class CleanupPolicyBuilder {
                /**
                 * Cleanup defaults: enabled, run every Duration.ofDays(1), keep entries for
                 * Duration.ofDays(7).
                 */
                final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> enabled = registry.property(Boolean.class)
                        .fromXml(c -> c.buildCache.local.cleanup.enabled)
                        .fromSystemProperties(SystemPropertyKey.LOCAL_BUILD_CACHE_CLEANUP_ENABLED.allKeys())
                        .withDefault(true);
                final ConfigurationProperty<DevelocityXmlConfiguration, Duration> cleanupInterval = registry.property(Duration.class)
                        .fromXml(c -> c.buildCache.local.cleanup.interval)
                        .fromSystemProperties(SystemPropertyKey.LOCAL_BUILD_CACHE_CLEANUP_INTERVAL.allKeys())
                        .withDefault(Duration.ofDays(1));
                final ConfigurationProperty<DevelocityXmlConfiguration, Duration> retentionPeriod = registry.property(Duration.class)
                        .fromXml(c -> c.buildCache.local.cleanup.retention)
                        .fromSystemProperties(SystemPropertyKey.LOCAL_BUILD_CACHE_CLEANUP_RETENTION.allKeys())
                        .withDefault(Duration.ofDays(7));
            }

            final CleanupPolicyBuilder cleanupPolicy = new CleanupPolicyBuilder();
        }

        @KeepNonTransientFieldNames
        class RemoteBuildCacheBuilder {
            final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> enabled = registry.property(Boolean.class)
                    .fromXml(c -> c.buildCache.remote.enabled)
                    .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_ENABLED.allKeys())
                    .withDefault(true);
            /**
             * Remote storing defaults to false, while the local cache defaults both reading and
             * storing to true.
             */
            final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> storeEnabled = registry.property(Boolean.class)
                    .fromXml(c -> c.buildCache.remote.storeEnabled)
                    .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_STORE_ENABLED.allKeys())
                    .withDefault(false);

            @KeepNonTransientFieldNames
            class RemoteServerBuilder extends ServerSettingsBuilder {
                final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> allowInsecureProtocol = registry.property(Boolean.class)
                        .fromXml(c -> c.buildCache.remote.server.allowInsecureProtocol)
                        .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_ALLOW_INSECURE_PROTOCOL.allKeys())
                        .withDefault(false);
                final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> useExpectContinue = registry.property(Boolean.class)
                        .fromXml(c -> resolveUseExpectContinue(c.buildCache.remote))
                        .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_USE_EXPECT_CONTINUE.allKeys())
                        .withDefault(false);

                // the server level setting takes precedence over the remote level one
                @Nullable
                private Boolean resolveUseExpectContinue(RemoteBuildCacheConfiguration remote) {
                    // The server-level value wins whenever it is non-null. Example: server null
                    // and remote true gives true; server false and remote true gives false; both
                    // null gives null.
                    return Optional.ofNullable(remote.server.useExpectContinue).orElseGet(() -> remote.useExpectContinue);
                }

                @KeepNonTransientFieldNames
                class CredentialsBuilder {
                    /**
                     * No default is declared for either credential.
                     */
                    final ConfigurationProperty<DevelocityXmlConfiguration, String> username = registry.property(String.class)
                            .fromXml(c -> c.buildCache.remote.server.credentials.username)
                            .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_USERNAME.allKeys());
                    final ConfigurationProperty<DevelocityXmlConfiguration, String> password = registry.property(String.class)
                            .fromXml(c -> c.buildCache.remote.server.credentials.password)
                            .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_PASSWORD.allKeys());
                }

                final CredentialsBuilder credentials = new CredentialsBuilder();

                /**
                 * Starts from the top-level server's properties via copyFrom, then gives id,
                 * allowUntrusted and url cache-specific XML getters and keys. edgeDiscovery and
                 * the rest keep only what was copied.
                 */
                RemoteServerBuilder() {
                    this.copyFrom(DevelocityConfigurationBuilder.this.server);
                    this.id.fromXml(c -> c.buildCache.remote.server.id)
                            .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_SERVER_ID.allKeys());
                    this.allowUntrusted.fromXml(c -> c.buildCache.remote.server.allowUntrusted)
                            .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_ALLOW_UNTRUSTED.allKeys());
                    this.url.fromXml(c -> c.buildCache.remote.server.url)
                            .fromSystemProperties(SystemPropertyKey.REMOTE_BUILD_CACHE_URL.allKeys())
                            .withDefaultSupplier(() -> {
                                // defaults to the "cache/" path below the server url
                                ResolvedValue<URI> serverUrl = DevelocityConfigurationBuilder.this.server.url.resolve();
                                // The default is derived from the top-level server URL as it
                                // resolves at the time this supplier runs.
                                if (serverUrl.value != null) {
                                    URI baseUrl = serverUrl.value;
                                    // URI.resolve replaces the last path segment. Without the
                                    // appended slash, a server path of /ge would give /cache/
                                    // instead of /ge/cache/.
                                    if (!baseUrl.toString().endsWith("/")) {
                                        baseUrl = URI.create(baseUrl + "/");
                                    }
                                    return baseUrl.resolve("cache/");
                                }
                                // Without a server URL there is no cache URL default.
                                return null;
                            });
                }
            }

            final RemoteServerBuilder server = new RemoteServerBuilder();
        }

        final LocalBuildCacheBuilder local = new LocalBuildCacheBuilder();

        final RemoteBuildCacheBuilder remote = new RemoteBuildCacheBuilder();
    }

    final BuildCacheBuilder buildCache = new BuildCacheBuilder();

    @KeepNonTransientFieldNames
    class BuildScanBuilder {
        /**
         * The declared default is a null PublishMode, so the mode comes only from XML.
         */
        final ConfigurationProperty<DevelocityXmlConfiguration, PublishMode> publishMode = registry.property(PublishMode.class)
                .fromXml(c -> c.buildScan.publish)
                .withDefault((PublishMode) null);
        /**
         * Read only through the property name "scan"; no XML getter, key or default is declared.
         */
        final ConfigurationProperty<DevelocityXmlConfiguration, InvocationTimePublishRequest> invocationTimePublishRequest = registry.property(InvocationTimePublishRequest.class)
                .fromPropertyName("scan");
        final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> backgroundBuildScanUpload = registry.property(Boolean.class)
                .fromXml(c -> c.buildScan.backgroundBuildScanUpload)
                .fromSystemProperties(SystemPropertyKey.BACKGROUND_BUILD_SCAN_UPLOAD.allKeys())
                .withDefault(true);
        /**
         * This property and the next one pass only the primary key, not allKeys().
         */
        final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> publishIfAuthenticated = registry.property(Boolean.class)
                .fromXml(c -> c.buildScan.publishIfAuthenticated)
                .fromSystemProperties(SystemPropertyKey.PUBLISH_IF_AUTHENTICATED.primaryKey())
                .withDefault(false);
        final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> warnIfMissingAuthenticationRequired = registry.property(Boolean.class)
                .fromXml(c -> c.buildScan.warnIfMissingAuthenticationRequired)
                .fromSystemProperties(SystemPropertyKey.WARN_IF_MISSING_AUTHENTICATION_REQUIRED.primaryKey())
                .withDefault(false);
        /**
         * Takes the whole buildScan XML section as user data, with a new BuildScanUserData as the
         * default supplier.
         */
        final ConfigurationProperty<DevelocityXmlConfiguration, BuildScanUserData> userData = registry.property(BuildScanUserData.class)
                .fromXml(c -> c.buildScan)
                .withDefaultSupplier(BuildScanUserData::new);
        /**
         * Begins as a copy of the top-level server, accessKey included; no build-scan-specific
         * sources are added.
         */
        final ServerBuilder server = new ServerBuilder().copyFrom(DevelocityConfigurationBuilder.this.server);

        @KeepNonTransientFieldNames
        class ObfuscationBuilder {
            /**
             * Each XML value is a fixed replacement, wrapped by nullableFunction into a function
             * that ignores its input. An absent value stays null.
             */
            final ConfigurationProperty<DevelocityXmlConfiguration, Function<? super String, ? extends String>> usernameObfuscator = registry.genericProperty(new TypeToken<Function<? super String, ? extends String>>() {})
                    .fromXml(c -> nullableFunction(c.buildScan.obfuscation.username));
            final ConfigurationProperty<DevelocityXmlConfiguration, Function<? super String, ? extends String>> hostnameObfuscator = registry.genericProperty(new TypeToken<Function<? super String, ? extends String>>() {})
                    .fromXml(c -> nullableFunction(c.buildScan.obfuscation.hostname));
            final ConfigurationProperty<DevelocityXmlConfiguration, Function<? super List<InetAddress>, ? extends List<String>>> ipAddressesObfuscator = registry.genericProperty(new TypeToken<Function<? super List<InetAddress>, ? extends List<String>>>() {})
                    .fromXml(c -> nullableFunction(c.buildScan.obfuscation.ipAddresses));
            final ConfigurationProperty<DevelocityXmlConfiguration, Function<? super String, ? extends String>> externalProcessNameObfuscator = registry.genericProperty(new TypeToken<Function<? super String, ? extends String>>() {})
                    .fromXml(c -> nullableFunction(c.buildScan.obfuscation.externalProcessName));
        }

        @KeepNonTransientFieldNames
        class TermsOfUseBuilder {
            final ConfigurationProperty<DevelocityXmlConfiguration, URI> url = registry.property(URI.class)
                    .fromXml(c -> c.buildScan.termsOfUse.url)
                    .fromSystemProperties(SystemPropertyKey.TERMS_OF_USE_URL.allKeys());
            /**
             * String.valueOf turns whatever type the XML accept value has into text, and null
             * stays null.
             */
            final ConfigurationProperty<DevelocityXmlConfiguration, String> accept = registry.property(String.class)
                    .fromXml(c -> Optional.ofNullable(c.buildScan.termsOfUse.accept).map(String::valueOf).orElse(null))
                    .fromSystemProperties(SystemPropertyKey.TERMS_OF_USE_ACCEPT.allKeys());
        }

        @KeepNonTransientFieldNames
        class CaptureBuilder {
            final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> fileFingerprints = registry.property(Boolean.class)
                    .fromXml(c -> c.buildScan.capture.fileFingerprints)
                    .fromSystemProperties(SystemPropertyKey.CAPTURE_FILE_FINGERPRINTS.allKeys())
                    .withDefault(true);
            final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> buildLogging = registry.property(Boolean.class)
                    .fromXml(c -> c.buildScan.capture.buildLogging)
                    .fromSystemProperties(SystemPropertyKey.CAPTURE_BUILD_LOGGING.allKeys())
                    .withDefault(true);
            final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> testLogging = registry.property(Boolean.class)
                    .fromXml(c -> c.buildScan.capture.testLogging)
                    .fromSystemProperties(SystemPropertyKey.CAPTURE_TEST_LOGGING.allKeys())
                    .withDefault(true);
            /**
             * Passes the CAPTURE_RESOURCE_USAGE key directly instead of allKeys().
             */
            final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> resourceUsage = registry.property(Boolean.class)
                    .fromXml(c -> c.buildScan.capture.resourceUsage)
                    .fromSystemProperties(SystemPropertyKey.CAPTURE_RESOURCE_USAGE)
                    .withDefault(true);
        }

        @KeepNonTransientFieldNames
        class PublishingBuilder {
            private final Logger logger = LoggerFactory.getLogger(PublishingBuilder.class);

            final ConfigurationProperty<DevelocityXmlConfiguration, List<Predicate<BuildScanPublishing.PublishingContext>>> onlyIf = registry.genericProperty(TYPE_ONLY_IF)
                    .fromXml(this::resolveOnlyIf);

            /**
             * Keeps the order of the XML entries, one predicate per expression.
             * conf.buildScan.publishing must not be null, since stream() is called on it.
             */
            private List<Predicate<BuildScanPublishing.PublishingContext>> resolveOnlyIf(DevelocityXmlConfiguration conf) {
                return conf.buildScan.publishing.stream()
                        .map(this::toPredicate)
                        .collect(Collectors.toList());
            }

            /**
             * Evaluation is deferred. Each test builds a fresh evaluator from the stored session
             * and the context's authentication state, so the result can differ per publishing
             * context.
             */
            private Predicate<BuildScanPublishing.PublishingContext> toPredicate(String onlyIf) {
                return context -> {
                    // The XML step builds these predicates before initialize stores the session.
                    // The session is read only when a predicate is tested, and testing before
                    // initialize completes throws here.
                    Objects.requireNonNull(mavenSession);
                    TemplateExpressionEvaluator evaluator = TemplateExpressionEvaluator.create(PublishingEvaluationContexts.forPublishing(mavenSession, context.isAuthenticated()));
                    try {
                        // Wraps the text in #{...} so it is evaluated as one template expression.
                        // A null result counts as false through BooleanUtils.isTrue.
                        return BooleanUtils.isTrue((Boolean) evaluator.evaluate("#{" + onlyIf + "}"));
                    } catch (ExpressionEvaluationException e) {
                        // A failed evaluation is logged with the expression text, and the
                        // predicate returns false instead of throwing.
                        logger.warn("Unable to evaluate onlyIf expression {}", onlyIf);
                        return false;
                    }
                };
            }
        }

        final TermsOfUseBuilder termsOfUse = new TermsOfUseBuilder();
        final ObfuscationBuilder obfuscation = new ObfuscationBuilder();
        final CaptureBuilder capture = new CaptureBuilder();
        final PublishingBuilder publishing = new PublishingBuilder();
    }

    final BuildScanBuilder buildScan = new BuildScanBuilder();

    /**
     * The extension is enabled by default, and projectId falls back to ProjectId.DEFAULT.
     */
    final ConfigurationProperty<DevelocityXmlConfiguration, Boolean> enabled = registry.property(Boolean.class)
            .fromXml(c -> c.enabled)
            .fromSystemProperties(SystemPropertyKey.ENABLED.allKeys())
            .withDefault(true);
    final ConfigurationProperty<DevelocityXmlConfiguration, ProjectId> projectId = registry.property(ProjectId.class)
            .fromXml(c -> c.projectId)
            .fromSystemProperties(SystemPropertyKey.PROJECT_ID.allKeys())
            .withDefault(ProjectId.DEFAULT);

    @KeepNonTransientFieldNames
    class StorageDirectoryBuilder {
        /**
         * Default comes from StorageDirectoryAccess.defaultStorageDirectory and is supplied
         * lazily; the local cache directory default builds on the resolved value.
         */
        final ConfigurationProperty<DevelocityXmlConfiguration, Path> path = registry.property(Path.class)
                .fromXml(c -> c.storageDirectory)
                .fromSystemProperties(SystemPropertyKey.STORAGE_DIRECTORY.allKeys())
                .withDefaultSupplier(StorageDirectoryAccess::defaultStorageDirectory);
    }

    final StorageDirectoryBuilder storageDirectory = new StorageDirectoryBuilder();

    boolean isInitialized() {
        return initialized;
    }

    /**
     * The XML step is handed to the batch before the system-property steps. The supplier is called
     * inside that step, so the XML is read only when the batch runs it.
     */
    void initialize(Supplier<DevelocityXmlConfiguration> xmlConfigurationSupplier, SystemPropertyEvaluator systemPropertyEvaluator, MavenSession mavenSession) {
        List<ConfigurationProperty<DevelocityXmlConfiguration, ?>> flattened = registry.properties();
        ActionBatch batch = ActionBatch.create();
        batch.run(() -> {
                    // load the XML configuration and apply it to every property
                    DevelocityXmlConfiguration conf = xmlConfigurationSupplier.get();
                    // One XML configuration object is shared by every property's applyXml call.
                    batch.forEach(flattened, step -> step.applyXml(conf));
                })
                .forEach(flattened, step -> step.applySystemProperties(systemPropertyEvaluator))
                .finish();

        // Assigned only after finish returns. If a step throws, the builder stays uninitialized
        // and holds no session.
        this.mavenSession = mavenSession;
        this.initialized = true;
    }

    @Nullable
    private static <T, R> Function<T, R> nullableFunction(@Nullable R value) {
        // A non-null value becomes a constant function. Example: a configured username replacement
        // "x" yields a function mapping any input to "x"; null gives null, meaning no function.
        return value == null ? null : c -> value;
    }

}
