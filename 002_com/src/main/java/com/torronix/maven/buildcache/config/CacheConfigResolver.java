/*
 * Builds the CacheConfiguration for a Maven session from the injected build scan configuration.
 * resolve decides from the goals whether the invocation cleans, asks CacheabilityChecker for
 * global, local and remote verdicts, then wraps local and remote settings around those verdicts.
 * Remote credentials come from the first of four sources that yields a Server: explicit username
 * and password, a settings server matched by id and decrypted, user:password info in the URL, or
 * an empty Server.
 */
package com.torronix.maven.buildcache.config;

import com.torronix.maven.common.configuration.BuildScanConfiguration;
import com.torronix.maven.common.configuration.ServerConfig;
import com.torronix.maven.common.proxy.ProxyResolver;
import com.torronix.maven.buildcache.state.CacheabilityVerdict;
import com.torronix.nullability.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.util.StringUtils;

public class CacheConfigResolver {

    private final SettingsDecrypter settingsDecrypter;
    private final CacheabilityChecker cacheabilityChecker;
    /**
     * Read through the provider on each resolve call rather than captured when this resolver is
     * constructed.
     */
    private final Provider<BuildScanConfiguration> configurationProvider;

    @Inject
    public CacheConfigResolver(
        SettingsDecrypter settingsDecrypter,
        CacheabilityChecker cacheabilityChecker,
        Provider<BuildScanConfiguration> configurationProvider
    ) {
        this.settingsDecrypter = settingsDecrypter;
        this.cacheabilityChecker = cacheabilityChecker;
        this.configurationProvider = configurationProvider;
    }

    public CacheConfiguration resolve(MavenSession session) {
        List<String> goals = session.getRequest().getGoals();
        // Matches only the literal goals clean and post-clean, so mvn clean install yields true
        // and mvn install yields false; the checker uses the flag to enforce or warn about
        // non-clean builds.
        boolean clean = goals.contains("clean") || goals.contains("post-clean");

        BuildScanConfiguration configuration = configurationProvider.get();
        ServerConfig gradleEnterpriseServerConfiguration = ServerConfig.fromServer(configuration.getServer(), session.getRequest(), settingsDecrypter);

        CacheabilityChecker.ResolvedCacheability cacheability = cacheabilityChecker.check(clean, gradleEnterpriseServerConfiguration, configuration.getBuildCache());

        LocalCacheConfiguration localConfiguration = createLocalConfig(cacheability.local, configuration.getBuildCache().getLocal());
        RemoteCacheConfiguration remoteConfiguration = createRemoteConfig(cacheability.remote, configuration.getBuildCache().getRemote(), session.getRequest());

        return new CacheConfiguration(cacheability.global, localConfiguration, remoteConfiguration);
    }

    private static LocalCacheConfiguration createLocalConfig(
        CacheabilityVerdict cacheability,
        BuildScanConfiguration.CacheOptions.LocalCacheSettings configuration
    ) {
        BuildScanConfiguration.CacheOptions.LocalCacheSettings.LocalCacheCleanupSettings cleanupPolicy = configuration.getCleanup();

        // The directory is wrapped in a supplier, so the path is read from the settings and turned
        // into a File only when the supplier is called.
        return new LocalCacheConfiguration(
            cacheability,
            () -> configuration.getDirectory().toFile(),
            new CleanupPolicyConfiguration(cleanupPolicy.isEnabled(), cleanupPolicy.getCleanupInterval(), cleanupPolicy.getRetentionPeriod())
        );
    }

    private RemoteCacheConfiguration createRemoteConfig(
        CacheabilityVerdict cacheability,
        BuildScanConfiguration.CacheOptions.RemoteCacheSettings configuration,
        MavenExecutionRequest request
    ) {
        URI url = configuration.getServer().getUrl();
        URI strippedUrl = normalizeUrl(url);
        // Credentials are resolved from the original URL, not the stripped one, because stripping
        // discards the user info that serverFromUserInfo reads.
        Server server = resolveServer(url, configuration.getServer(), request);

        // The offline flag and proxy lookup both come from the request; the proxy is looked up for
        // the stripped URL, the same one handed to the cache configuration.
        return new RemoteCacheConfiguration(
            cacheability,
            configuration.isStoreEnabled(),
            request.isOffline(),
            strippedUrl,
            server.getUsername(),
            server.getPassword(),
            configuration.getServer().isAllowUntrusted(),
            ProxyResolver.findProxy(request, settingsDecrypter, strippedUrl)
        );
    }

    // Strips the user info and makes sure the URL ends with a trailing slash
    @Nullable
    private static URI normalizeUrl(@Nullable URI url) {
        URI strippedUrl = (url != null) ? stripUserInfo(url) : null;
        if (strippedUrl != null && !strippedUrl.toString().endsWith("/")) {
            // For example a URL with user info and path /cache becomes the same URL without user
            // info and with path /cache/; a null URL stays null.
            strippedUrl = URI.create(strippedUrl + "/");
        }
        return strippedUrl;
    }

    private Server resolveServer(
        @Nullable URI url, BuildScanConfiguration.CacheOptions.RemoteCacheSettings.RemoteCacheServerSettings configuration, MavenExecutionRequest request
    ) {
        // Each orElseGet runs only when the sources before it came up empty, so settings servers
        // are not searched or decrypted when explicit credentials are set.
        return serverFromCredentials(configuration)
            .orElseGet(() -> serverFromConfiguredId(configuration, request)
                .orElseGet(() -> serverFromUserInfo(url)
                    .orElseGet(CacheConfigResolver::emptyServer)));
    }

    private static Optional<Server> serverFromCredentials(BuildScanConfiguration.CacheOptions.RemoteCacheSettings.RemoteCacheServerSettings configuration) {
        BuildScanConfiguration.CacheOptions.RemoteCacheSettings.RemoteCacheServerSettings.RemoteCacheCredentials credentials = configuration.getCredentials();
        // Both username and password must be non-empty; setting only one leaves this source empty
        // and resolution falls through to the server id.
        if (!StringUtils.isEmpty(credentials.getUsername()) && !StringUtils.isEmpty(credentials.getPassword())) {
            Server server = new Server();
            server.setUsername(credentials.getUsername());
            server.setPassword(credentials.getPassword());
            return Optional.of(server);
        }
        return Optional.empty();
    }

    private Optional<Server> serverFromConfiguredId(BuildScanConfiguration.CacheOptions.RemoteCacheSettings.RemoteCacheServerSettings configuration, MavenExecutionRequest request) {
        // A null id gives an empty result; an id with no matching server also gives empty, because
        // map turns the null from findServerById into empty, so URL user info is tried next.
        return Optional.ofNullable(configuration.getServerId())
            .map(id -> findServerById(request, id));
    }

    private static Optional<Server> serverFromUserInfo(@Nullable URI url) {
        // User info without a colon, such as a bare user name, does not count as credentials.
        if (hasCredentials(url)) {
            String userInfo = url.getUserInfo();
            Server server = new Server();
            server.setUsername(extractUsername(userInfo));
            server.setPassword(extractPassword(userInfo));
            return Optional.of(server);
        }
        return Optional.empty();
    }

    private static Server emptyServer() {
        return new Server();
    }

    private static boolean hasCredentials(@Nullable URI url) {
        return url != null
            && url.getUserInfo() != null
            && url.getUserInfo().contains(":");
    }

    private static String extractUsername(String userInfo) {
        // The @ has already been stripped from the String
        int separator = userInfo.indexOf(':');
        // Takes the text before the first colon; hasCredentials guarantees a colon exists, so
        // separator is never -1 here.
        return userInfo.substring(0, separator);
    }

    private static String extractPassword(String userInfo) {
        // The @ has already been stripped from the String
        int separator = userInfo.indexOf(':');
        // Everything after the first colon is the password, so user:pa:ss yields password pa:ss
        // and a trailing colon yields an empty password.
        return userInfo.substring(separator + 1);
    }

    @Nullable
    private Server findServerById(MavenExecutionRequest request, String serverId) {
        return request.getServers().stream()
            .filter(server -> server.getId().equals(serverId))
            .findFirst()
            .map(this::decryptServer)
            .orElse(null);
    }

    private Server decryptServer(Server server) {
        return settingsDecrypter
            .decrypt(new DefaultSettingsDecryptionRequest(server))
            .getServer();
    }

    private static URI stripUserInfo(URI url) {
        try {
            // Passing null as the user-info component drops any credentials while keeping scheme,
            // host, port, path, query and fragment; a port of -1 stays unset.
            return new URI(url.getScheme(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Error constructing URL for http build cache.", e);
        }
    }

}
