/*
 * Builds the build-cache configuration for a Maven session from the merged loaded settings, the
 * Maven request and the user's settings servers. createConfiguration drives the flow: it loads the
 * merged configuration, derives the server configuration, asks CacheabilityResolver for global,
 * local and remote cacheability, then hands each part to a helper. The remote helper resolves
 * credentials before stripping them from the URL, appends a trailing slash, and only then looks up
 * a proxy for the final URL.
 */
package com.torronix.maven.cache.config;

import com.torronix.maven.common.configuration.GradleEnterpriseConfigurationLoader;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.common.configuration.model.LocalBuildCacheCleanupConfiguration;
import com.torronix.maven.common.configuration.model.LocalBuildCacheConfiguration;
import com.torronix.maven.common.configuration.model.RemoteBuildCacheConfiguration;
import com.torronix.maven.common.proxy.ProxyResolver;
import com.torronix.maven.core.cache.cacheability.Cacheability;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.inject.Inject;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;

/**
 * Injected component whose three collaborators are only read, so one instance can be reused across
 * calls.
 */
public class CacheConfigurationFactory {
    private final SettingsDecrypter settingsDecrypter;
    private final CacheabilityResolver cacheabilityChecker;
    private final StorageDirectoryProvider storageDirectoryProvider;

    @Inject
    public CacheConfigurationFactory(
            SettingsDecrypter settingsDecrypter,
            CacheabilityResolver cacheabilityChecker,
            StorageDirectoryProvider storageDirectoryProvider
    ) {
        this.settingsDecrypter = settingsDecrypter;
        this.cacheabilityChecker = cacheabilityChecker;
        this.storageDirectoryProvider = storageDirectoryProvider;
    }

    public CacheConfiguration createConfiguration(MavenSession session) {
        GradleEnterpriseConfiguration configuration = GradleEnterpriseConfigurationLoader.loadMergedConfiguration(session);
        List<String> goals = session.getRequest().getGoals();
        // Goals are matched as exact strings, so "clean install" counts as clean while "install"
        // alone does not, and the resolver then disables caching with the no-clean-goal reason.
        boolean clean = goals.contains("clean") || goals.contains("post-clean");
        GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration = GradleEnterpriseServerConfiguration.from(configuration.server, session.getRequest(), settingsDecrypter);
        // The cacheability decision is made first because its local and remote results are stored
        // inside the two sub-configurations.
        CacheabilityResolver.CacheabilityResult cacheability = cacheabilityChecker.resolve(clean, gradleEnterpriseServerConfiguration, configuration.buildCache);
        LocalConfiguration localConfiguration = createLocalConfiguration(cacheability.local, configuration.buildCache.local);
        RemoteConfiguration remoteConfiguration = createRemoteConfiguration(cacheability.remote, configuration.buildCache.remote, gradleEnterpriseServerConfiguration, configuration.server.id, session.getRequest());
        return new CacheConfiguration(cacheability.global, localConfiguration, remoteConfiguration);
    }

    private LocalConfiguration createLocalConfiguration(Cacheability cacheability, LocalBuildCacheConfiguration localConfig) {
        File directory = localConfig.directory;
        // With no configured directory the cache lives in a "build-cache" subdirectory of the
        // storage directory, so the resulting directory is never null.
        if (directory == null) {
            directory = new File(storageDirectoryProvider.getDirectory(), "build-cache");
        }
        return new LocalConfiguration(cacheability, directory, createCleanupConfiguration(localConfig.cleanup));
    }

    private static CleanupConfiguration createCleanupConfiguration(LocalBuildCacheCleanupConfiguration cleanupConfig) {
        return new CleanupConfiguration(cleanupConfig.enabled, cleanupConfig.interval, cleanupConfig.retention);
    }

    private RemoteConfiguration createRemoteConfiguration(Cacheability cacheability, RemoteBuildCacheConfiguration remoteConfig, GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration, String geServerId, MavenExecutionRequest request) {
        boolean storeEnabled = remoteConfig.storeEnabled;
        boolean offline = request.isOffline();
        URI url = resolveRemoteUrl(remoteConfig, gradleEnterpriseServerConfiguration);
        // Credentials must be resolved while the URL still carries its user info, because
        // serverFromUserInfo reads them from there and the next line removes them.
        Server server = resolveServer(url, remoteConfig, geServerId, request);
        url = url != null ? stripUrlCredentials(url) : null;

        // A trailing slash keeps later relative resolution against this base from dropping its
        // last path segment.
        if (url != null && !url.toString().endsWith("/")) {
            url = URI.create(url + "/");
        }

        // resolveServer never returns null, but with no matching server and no user info both
        // values are null.
        String username = server.getUsername();
        String password = server.getPassword();
        // The remote cache's own allowUntrusted setting wins when non-null, then the server
        // configuration's value, then false.
        boolean allowUntrustedServer = ObjectUtils.firstNonNull(remoteConfig.server.allowUntrusted, gradleEnterpriseServerConfiguration.isAllowUntrustedServer(), false);

        // The proxy is chosen for the cleaned, slash-terminated URL, which may be null when no URL
        // is configured anywhere.
        Proxy proxy = ProxyResolver.findProxy(request, settingsDecrypter, url);

        return new RemoteConfiguration(cacheability, storeEnabled, offline, url, username, password, allowUntrustedServer, proxy);
    }

    /**
     * An explicit remote cache URL is used as is; otherwise the server URL is resolved against
     * "cache/", and under standard URI resolution a server path lacking a trailing slash loses its
     * last segment; null when neither is set.
     */
    private static URI resolveRemoteUrl(RemoteBuildCacheConfiguration remoteConfig, GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration) {
        URI url = remoteConfig.server.url;
        if (url == null && gradleEnterpriseServerConfiguration.getUrl() != null) {
            url = gradleEnterpriseServerConfiguration.getUrl().resolve("cache/");
        }
        return url;
    }

    private Server resolveServer(URI url, RemoteBuildCacheConfiguration remoteConfig, String geServerId, MavenExecutionRequest request) {
        // The remote cache's server id takes precedence over the server configuration's id; with
        // neither, only the URL user info is consulted.
        String serverId = ObjectUtils.defaultIfNull(remoteConfig.server.id, geServerId);
        Server server = serverId != null ? findServer(request, serverId) : null;
        if (server == null) {
            server = serverFromUserInfo(url);
        }
        return server;
    }

    /**
     * Splits user info at the first colon into username and password; user info without a colon
     * yields an empty Server, so no username is taken from it.
     */
    private static Server serverFromUserInfo(URI url) {
        Server server = new Server();
        if (url != null && url.getUserInfo() != null) {
            String userInfo = url.getUserInfo();
            int separator = userInfo.indexOf(':');
            if (separator > -1) {
                server.setUsername(userInfo.substring(0, separator));
                server.setPassword(userInfo.substring(separator + 1));
            }
            return server;
        } else {
            return server;
        }
    }

    /**
     * Picks the first settings server whose id matches exactly and returns a decrypted copy from
     * the settings decrypter, or null when none matches.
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
     * Rebuilds the URI with every component except user info, and rethrows a syntax failure as an
     * unchecked exception.
     */
    private static URI stripUrlCredentials(URI url) {
        try {
            return new URI(
                    url.getScheme(),
                    null,
                    url.getHost(),
                    url.getPort(),
                    url.getPath(),
                    url.getQuery(),
                    url.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Error constructing URL for http build cache.", e);
        }
    }
}
