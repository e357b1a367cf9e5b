/*
 * Builds the `CacheConfiguration` for one Maven session. It looks for clean lifecycle phases in
 * the requested goals and asks `CacheabilityResolver` for the global, local and remote decisions
 * plus the store permission. It then derives the local settings and the remote settings from the
 * Develocity configuration. For the remote cache, the URL is stripped of user info and ends with a
 * slash. Credentials come from the explicit configuration, then a matching Maven settings server,
 * then the URL's user info. An access key is looked up by server host, and a check-in based
 * address supplier is attached when `BuildCacheAddressSupplier` allows it.
 */
package com.torronix.maven.cache.extension.config;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.maven.cache.extension.cacheability.Cacheability;
import com.torronix.maven.common.configuration.BuildAgentCheckInResultProvider;
import com.torronix.maven.common.configuration.DevelocityConfiguration;
import com.torronix.maven.common.configuration.DevelocityServerConfiguration;
import com.torronix.maven.common.proxy.ProxyFactory;
import com.torronix.scan.agent.shared.http.ResourceLocation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.util.StringUtils;
import org.immutables.value.Value;

public class CacheConfigurationFactory {

    /**
     * Decrypts Maven settings servers matched by id, so the credentials passed on are the
     * decrypted values.
     */
    private final SettingsDecrypter settingsDecrypter;

    private final CacheabilityResolver cacheabilityChecker;

    /**
     * Injected as Providers, so the configuration, access key registry and check-in provider are
     * obtained when a configuration is created rather than when the factory is constructed; the
     * registry is only fetched when an access key lookup actually happens.
     */
    private final Provider<DevelocityConfiguration> configurationProvider;
    private final Provider<AccessKeyRegistry> accessKeyRegistry;
    private final Provider<BuildAgentCheckInResultProvider> buildAgentCheckInResultProvider;
    private final ProxyFactory proxyFactory;

    @Inject
    public CacheConfigurationFactory(SettingsDecrypter settingsDecrypter,
                                     CacheabilityResolver cacheabilityChecker,
                                     Provider<DevelocityConfiguration> configurationProvider,
                                     Provider<AccessKeyRegistry> accessKeyRegistry,
                                     Provider<BuildAgentCheckInResultProvider> buildAgentCheckInResultProvider,
                                     ProxyFactory proxyFactory) {
        this.settingsDecrypter = settingsDecrypter;
        this.cacheabilityChecker = cacheabilityChecker;
        this.configurationProvider = configurationProvider;
        this.accessKeyRegistry = accessKeyRegistry;
        this.buildAgentCheckInResultProvider = buildAgentCheckInResultProvider;
        this.proxyFactory = proxyFactory;
    }

    public CacheConfiguration createConfiguration(MavenSession session) {
        List<String> goals = session.getRequest().getGoals();
        // Only goals that are exactly "clean" or "post-clean" count. With goals [clean, install]
        // the clean is requested and first; with [install, clean] it is requested but not first;
        // with [install] it is neither.
        int firstCleanIndex = goals.indexOf("clean");
        int firstPostCleanIndex = goals.indexOf("post-clean");
        boolean cleanRequested = firstCleanIndex >= 0 || firstPostCleanIndex >= 0;
        boolean isCleanFirst = firstCleanIndex == 0 || firstPostCleanIndex == 0;

        DevelocityConfiguration configuration = configurationProvider.get();

        // Server settings are derived from the configured server, the execution request and the
        // proxy factory; the resolver and the access key lookup both use the server URL taken from
        // this object.
        DevelocityServerConfiguration serverConfiguration = DevelocityServerConfiguration.create(
            configuration.getServer(),
            session.getRequest(),
            proxyFactory
        );

        // The decision's `canStore` flag later limits both the local and the remote store flags,
        // so a read-only decision applies to both caches.
        CacheabilityResolver.CacheabilityDecision cacheabilityDecision = cacheabilityChecker.resolve(cleanRequested, isCleanFirst, serverConfiguration, configuration.getBuildCache());

        LocalCacheConfiguration localConfiguration =
            createLocalConfiguration(cacheabilityDecision.localCacheability, configuration.getBuildCache().getLocal(), cacheabilityDecision.canStore);
        // The address supplier Optional is resolved now, but any supplier it contains reads the
        // check-in result only when the remote client asks for an address.
        BuildCacheAddressSupplier buildCacheAddressSupplier = new BuildCacheAddressSupplier(configuration, buildAgentCheckInResultProvider.get());
        RemoteCacheConfiguration remoteConfiguration =
            createRemoteConfiguration(cacheabilityDecision.remoteCacheability, configuration.getBuildCache().getRemote(), configuration, serverConfiguration,
                    session.getRequest(), cacheabilityDecision.canStore, buildCacheAddressSupplier.resolveAddressSupplier());

        // The project id from the configuration is passed along unchanged for the remote client's
        // requests.
        return new CacheConfiguration(cacheabilityDecision.globalCacheability, localConfiguration, remoteConfiguration, configuration.getProjectId());
    }

    private static LocalCacheConfiguration createLocalConfiguration(Cacheability cacheability, DevelocityConfiguration.BuildCache.Local configuration, boolean canStore) {
        DevelocityConfiguration.BuildCache.Local.CleanupPolicy cleanupConfiguration = configuration.getCleanupPolicy();

        return new LocalCacheConfiguration(
                cacheability,
                () -> configuration.getDirectory().toFile(),
                new CleanupConfiguration(
                        cleanupConfiguration.isEnabled(),
                        cleanupConfiguration.getCleanupInterval(),
                        cleanupConfiguration.getRetentionPeriod()
                ),
                configuration.isStoreEnabled() && canStore
        );
    }

    private RemoteCacheConfiguration createRemoteConfiguration(Cacheability cacheability,
                                        DevelocityConfiguration.BuildCache.Remote configuration,
                                        DevelocityConfiguration buildOptions,
                                        DevelocityServerConfiguration serverConfiguration,
                                        MavenExecutionRequest request,
                                        boolean canStore,
                                        Optional<Supplier<ResourceLocation>> cacheAddressSupplier) {
        // The raw URL is kept for credential resolution, because normalization removes the user
        // info that `credentialsFromUrl` reads.
        URI url = configuration.getServer().getUrl();
        URI buildCacheUrl = normalizeUrl(url);
        ServerCredentials credentials = resolveServer(url, configuration.getServer(), request);
        // Without a Develocity server URL no access key is looked up and it stays null; otherwise
        // the registry is queried by the server host together with any configured access key.
        String accessKey = Optional.ofNullable(serverConfiguration.getServerUrl())
                .flatMap(gradleEnterpriseHost -> findAccessKey(buildOptions, gradleEnterpriseHost))
                .orElse(null);

        return new RemoteCacheConfiguration(
                cacheability,
                configuration.isStoreEnabled() && canStore,
                buildCacheUrl,
                credentials.username(),
                credentials.password(),
                accessKey,
                configuration.getServer().isAllowUntrusted(),
                configuration.getServer().isAllowInsecureProtocol(),
                configuration.getServer().isUseExpectContinue(),
                proxyFactory.create(request, buildCacheUrl),
                cacheAddressSupplier.orElse(null));
    }

    private Optional<String> findAccessKey(DevelocityConfiguration buildOptions, @Nullable URI gradleEnterpriseServerURL) {
        return Optional.ofNullable(gradleEnterpriseServerURL)
                .flatMap(serverUri -> accessKeyRegistry.get().find(serverUri.getHost(), buildOptions.getServer().getAccessKey()));
    }

    @Nullable
    private static URI normalizeUrl(@Nullable URI uri) {
        // A null URI stays null. Otherwise user info is dropped and a trailing slash is added when
        // missing: a URI with user info and path /cache becomes the same URI without user info and
        // with path /cache/, while one already ending in / is kept as it is.
        URI buildCacheUrl = null != uri
                ? withoutUserInfo(uri)
                : null;
        if (buildCacheUrl != null && !buildCacheUrl.toString().endsWith("/")) {
            buildCacheUrl = URI.create(buildCacheUrl + "/");
        }
        return buildCacheUrl;
    }

    /**
     * Credentials are tried in order: the explicit configuration, then the settings server named
     * by id, then user info in the URL. If none applies, `EMPTY` is returned with both values
     * null, so the remote client falls back to an access key.
     */
    private ServerCredentials resolveServer(@Nullable URI uri, DevelocityConfiguration.BuildCache.Remote.Server configuration, MavenExecutionRequest request) {
        return credentialsFromConfiguration(configuration)
                .orElseGet(() ->
                        credentialsFromServerId(configuration.getId(), request)
                                .orElseGet(() ->
                                        credentialsFromUrl(uri).orElse(ServerCredentials.EMPTY)));
    }

    private static Optional<ServerCredentials> credentialsFromConfiguration(DevelocityConfiguration.BuildCache.Remote.Server configuration) {
        DevelocityConfiguration.BuildCache.Remote.Server.Credentials credentials = configuration.getCredentials();
        // Both username and password must be non-empty; if either is missing the configured pair
        // is ignored entirely and the next source is tried.
        if (StringUtils.isEmpty(credentials.getUsername()) || StringUtils.isEmpty(credentials.getPassword())) {
            return Optional.empty();
        }
        return Optional.of(ImmutableServerCredentials.of(credentials.getUsername(), credentials.getPassword()));
    }

    private Optional<ServerCredentials> credentialsFromServerId(@Nullable String id, MavenExecutionRequest request) {
        // A null id skips the settings lookup. When a server with the id exists, its username and
        // password are used as they are, even if null, and the URL's user info is then not
        // consulted.
        return Optional.ofNullable(id)
            .flatMap(identifier -> findServer(request, identifier))
            .map(server -> ImmutableServerCredentials.of(server.getUsername(), server.getPassword()));
    }

    private static Optional<ServerCredentials> credentialsFromUrl(@Nullable URI uri) {
        if (!hasUserInfoCredentials(uri)) {
            return Optional.empty();
        }
        String userInfo = uri.getUserInfo();
        return Optional.of(ImmutableServerCredentials.of(extractUsername(userInfo), extractPassword(userInfo)));
    }

    private static boolean hasUserInfoCredentials(@Nullable URI buildCacheUrl) {
        // User info without a colon, such as "user", gives no credentials, so a bare username in
        // the URL is ignored.
        return buildCacheUrl != null && buildCacheUrl.getUserInfo() != null && buildCacheUrl.getUserInfo().contains(":");
    }

    private static String extractUsername(String userInfo) {
        // The split is at the first colon, so passwords may contain colons: "a:b:c" gives username
        // "a" and password "b:c".
        return userInfo.substring(0, userInfo.indexOf(':'));
    }

    private static String extractPassword(String userInfo) {
        return userInfo.substring(userInfo.indexOf(':') + 1);
    }

    /**
     * The first server with an equal id wins; only that server goes through decryption.
     */
    private Optional<Server> findServer(MavenExecutionRequest request, String id) {
        return request.getServers()
            .stream()
            .filter(server -> server.getId().equals(id))
            .findFirst()
            .map(this::decryptServer);
    }

    private Server decryptServer(Server server) {
        return settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(server)).getServer();
    }

    private static URI withoutUserInfo(URI uri) {
        try {
            // The URI is rebuilt from its parts with the user info set to null, keeping scheme,
            // host, port, path, query and fragment. A `URISyntaxException` is rethrown unchecked
            // with a cache-specific message.
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Error constructing URL for http build cache.", e);
        }
    }

    /**
     * Immutables generates `ImmutableServerCredentials`; `allParameters` makes `of(username,
     * password)` take both values by position.
     */
    @Value.Immutable
    @Value.Style(allParameters = true)
    interface ServerCredentials {

        /**
         * Both values null, which leads `RemoteBuildCacheServiceFactory` to skip basic credentials
         * and try the access key.
         */
        ServerCredentials EMPTY = ImmutableServerCredentials.of(null, null);

        @Nullable
        String username();

        @Nullable
        String password();

    }
}
