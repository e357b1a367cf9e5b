/*
 * Assembles the Maven build cache configuration for a session. It loads the extension
 * configuration, resolves cacheability through CacheabilityResolver, and combines the resulting
 * states with the local directory, cleanup and remote connection settings. For the remote cache it
 * takes the URL from explicit configuration or derives it from the server URL, and picks
 * credentials from several sources in a fixed order. It also normalises the URL by dropping user
 * info and ensuring a trailing slash, while the global, local and remote states pass unchanged
 * into the returned configuration.
 */
package com.torronix.maven.cache;

import com.torronix.maven.cache.internal.cacheability.CacheabilityState;
import com.torronix.maven.common.configuration.GradleEnterpriseConfigLoader;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.configuration.model.Credentials;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.common.configuration.model.LocalBuildCacheCleanupConfiguration;
import com.torronix.maven.common.configuration.model.LocalBuildCacheConfiguration;
import com.torronix.maven.common.configuration.model.RemoteBuildCacheConfiguration;
import com.torronix.maven.common.proxy.ProxyResolver;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.util.StringUtils;

public class MavenBuildCacheConfigurer {

    private final SettingsDecrypter settingsDecrypter;
    private final CacheabilityResolver cacheabilityChecker;
    private final StorageDirectoryProvider storageDirectoryProvider;

    @Inject
    public MavenBuildCacheConfigurer(SettingsDecrypter settingsDecrypter, CacheabilityResolver cacheabilityChecker, StorageDirectoryProvider storageDirectoryProvider) {
        this.settingsDecrypter = settingsDecrypter;
        this.cacheabilityChecker = cacheabilityChecker;
        this.storageDirectoryProvider = storageDirectoryProvider;
    }

    public MavenBuildCacheConfiguration buildConfiguration(MavenSession session) {
        GradleEnterpriseConfiguration configuration = GradleEnterpriseConfigLoader.loadConfiguration(session);

        List<String> goals = session.getRequest().getGoals();
        // A build counts as clean when the requested goals include "clean" or "post-clean"; this
        // flag drives the require-clean rule in the resolver.
        boolean clean = goals.contains("clean") || goals.contains("post-clean");

        GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration = GradleEnterpriseServerConfiguration.from(configuration.server, session.getRequest(), settingsDecrypter);

        CacheabilityResolver.Cacheability cacheability = cacheabilityChecker.resolve(clean, gradleEnterpriseServerConfiguration, configuration.buildCache);

        LocalBuildCacheSettings localConfiguration = this.localConfiguration(cacheability.local, configuration.buildCache.local);
        // The server configuration id is passed along as the fallback id for finding remote
        // credentials in the Maven settings.
        RemoteBuildCacheSettings remoteConfiguration = this.remoteConfiguration(cacheability.remote, configuration.buildCache.remote, gradleEnterpriseServerConfiguration, configuration.server.id, session.getRequest());

        return new MavenBuildCacheConfiguration(
            cacheability.global,
            localConfiguration, remoteConfiguration
        );
    }

    private LocalBuildCacheSettings localConfiguration(CacheabilityState cacheability, LocalBuildCacheConfiguration localConfig) {
        File directory = localConfig.directory;
        // Without a configured directory, the cache lives in a "build-cache" subdirectory of the
        // storage directory.
        if (directory == null) {
            directory = new File(storageDirectoryProvider.getStorageDirectory(), "build-cache");
        }

        return new LocalBuildCacheSettings(
            cacheability,
            directory,
            cleanupConfiguration(localConfig.cleanup)
        );
    }

    private static LocalCleanupSettings cleanupConfiguration(LocalBuildCacheCleanupConfiguration cleanupConfig) {
        return new LocalCleanupSettings(
            cleanupConfig.enabled,
            cleanupConfig.interval,
            cleanupConfig.retention);
    }

    private RemoteBuildCacheSettings remoteConfiguration(
        CacheabilityState cacheability,
        RemoteBuildCacheConfiguration remoteConfig,
        GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration,
        String geServerId,
        MavenExecutionRequest request
    ) {
        boolean storeEnabled = remoteConfig.storeEnabled;

        // This offline flag comes from the Maven request itself, separately from the cacheability
        // state already computed.
        boolean offline = request.isOffline();

        URI url = resolveUrl(remoteConfig, gradleEnterpriseServerConfiguration);
        URI strippedUrl = stripTrailingSlash(url);

        // Credentials are resolved from the unstripped URL, because user info embedded in it is
        // one of the credential sources and stripping removes it.
        Server server = resolveServer(url, remoteConfig, geServerId, request);
        String username = server.getUsername();
        String password = server.getPassword();

        // The remote cache's own setting takes precedence, then the server-level setting, with
        // false as the default when both are null.
        boolean allowUntrustedServer = ObjectUtils.firstNonNull(
            remoteConfig.server.allowUntrusted,
            gradleEnterpriseServerConfiguration.isAllowUntrustedServer(),
            false
        );

        // The proxy is looked up for the normalised URL, so embedded user info never reaches proxy
        // resolution.
        Proxy proxy = ProxyResolver.getProxy(request, settingsDecrypter, strippedUrl);

        return new RemoteBuildCacheSettings(
            cacheability,
            storeEnabled,
            offline,
            strippedUrl,
            username, password,
            allowUntrustedServer,
            proxy
        );
    }

    /**
     * Returns null for a null URL. Otherwise it rebuilds the URI without user info and appends a
     * slash if one is missing, so a path ending in "/cache" becomes "/cache/" and a path already
     * ending in "/" is kept as is.
     */
    private static URI stripTrailingSlash(URI url) {
        URI strippedUrl = url != null ? rebuildUri(url) : null;
        // The user info part is dropped
        if (strippedUrl != null && !strippedUrl.toString().endsWith("/")) {
            // Ensure a trailing slash
            strippedUrl = URI.create(strippedUrl + "/");
        }
        return strippedUrl;
    }

    private static URI resolveUrl(RemoteBuildCacheConfiguration remoteConfig, GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration) {
        URI url = remoteConfig.server.url;
        // An explicit remote URL wins; only without one is the cache location derived from the
        // server URL.
        if (url == null && gradleEnterpriseServerConfiguration.getUrl() != null) {
            // URI resolution replaces the last path segment unless the base ends with a slash: a
            // server path "/ge/" gives "/ge/cache/", while "/ge" gives "/cache/".
            url = gradleEnterpriseServerConfiguration.getUrl().resolve("cache/");
        }
        return url;
    }

    private Server resolveServer(
        URI url,
        RemoteBuildCacheConfiguration remoteConfig,
        String geServerId,
        MavenExecutionRequest request
    ) {
        // Sources are tried lazily in this order: explicit credentials, a settings server found by
        // id, user info in the URL, and finally an empty Server. Each later source is consulted
        // only when the earlier ones produce nothing.
        return credentialsServer(remoteConfig).orElseGet(() ->
            serverFromId(remoteConfig, geServerId, request).orElseGet(() ->
                userInfoServer(url).orElseGet(MavenBuildCacheConfigurer::emptyServer)
            )
        );
    }

    private static Optional<Server> credentialsServer(RemoteBuildCacheConfiguration remoteConfig) {
        Credentials credentials = remoteConfig.server.credentials;
        // Both username and password must be non-empty; a username alone falls through to the next
        // source.
        if (!StringUtils.isEmpty(credentials.username) && !StringUtils.isEmpty(credentials.password)) {
            Server server = new Server();
            server.setUsername(credentials.username);
            server.setPassword(credentials.password);
            return Optional.of(server);
        } else {
            return Optional.empty();
        }
    }

    private Optional<Server> serverFromId(RemoteBuildCacheConfiguration remoteConfig, String geServerId, MavenExecutionRequest request) {
        // The remote cache's own server id takes precedence over the server configuration's id,
        // and if both are null this source is skipped.
        String serverId = ObjectUtils.defaultIfNull(remoteConfig.server.id, geServerId);

        // If no settings server has that id, findServer returns null and Optional.map turns that
        // into an empty Optional, so resolution moves on to the URL's user info.
        return Optional.ofNullable(serverId).map(id -> findServer(request, id));
    }

    private static Optional<Server> userInfoServer(URI url) {
        if (hasUserInfo(url)) {
            String userInfo = url.getUserInfo();
            Server server = new Server();
            server.setUsername(extractUsername(userInfo));
            server.setPassword(extractPassword(userInfo));
            return Optional.of(server);
        } else {
            return Optional.empty();
        }
    }

    private static Server emptyServer() {
        return new Server();
    }

    private static boolean hasUserInfo(URI url) {
        // User info without a colon, such as a bare username, is not treated as credentials.
        return url != null && url.getUserInfo() != null && url.getUserInfo().contains(":");
    }

    private static String extractUsername(String userInfo) {
        // Splitting at the first colon keeps any later colons in the password: "user:pa:ss" gives
        // username "user" and password "pa:ss".
        int separator = userInfo.indexOf(':');
        return userInfo.substring(0, separator);
    }

    private static String extractPassword(String userInfo) {
        int separator = userInfo.indexOf(':');
        return userInfo.substring(separator + 1);
    }

    /**
     * Takes the first settings server with a matching id, runs it through the settings decrypter
     * and returns the server from the decryption result.
     */
    private Server findServer(MavenExecutionRequest request, String serverId) {
        return request.getServers().stream()
            .filter(server -> server.getId().equals(serverId))
            .findFirst()
            .map(this::decryptServer)
            .orElse(null);
    }

    private Server decryptServer(Server server) {
        return settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(server)).getServer();
    }

     /**
      * The multi-argument constructor keeps the scheme, host, port, path, query and fragment while
      * dropping user info; a syntax failure is rethrown as IllegalArgumentException.
      */
     private static URI rebuildUri(URI url) {
        try {
            return new URI(
                url.getScheme(),
                null, // UserInfo is handled separately
                url.getHost(),
                url.getPort(),
                url.getPath(),
                url.getQuery(),
                url.getFragment()
            );
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Error constructing URL for http build cache.", e);
        }
    }
}
