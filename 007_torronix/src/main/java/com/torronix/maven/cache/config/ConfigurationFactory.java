/*
 * Builds the `BuildCacheSettings` for a Maven session. It reads the extension configuration,
 * checks whether the goals include a clean, resolves cacheability through `CacheabilityChecker`,
 * then builds local and remote settings. The remote URL comes from the remote config or, failing
 * that, from `cache/` resolved against the server URL. Credentials come from a matching, decrypted
 * Maven settings server, or else from the user info in the URL, which is then stripped from the
 * URL passed on. Settings for both parts are built even when a part is disabled; the `CacheMode`
 * each carries tells consumers whether to use them.
 */
package com.torronix.maven.cache.config;

import com.torronix.maven.cache.core.mode.CacheMode;
import com.torronix.maven.common.configuration.ClientConfiguration;
import com.torronix.maven.common.configuration.ConfigurationReader;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.LocalBuildCacheCleanupConfiguration;
import com.torronix.maven.common.configuration.model.LocalBuildCacheConfiguration;
import com.torronix.maven.common.configuration.model.RemoteBuildCacheConfiguration;
import com.torronix.maven.common.proxy.ProxyResolver;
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

public class ConfigurationFactory {

    private final ConfigurationReader configurationReader;
    private final SettingsDecrypter settingsDecrypter;
    private final CacheabilityChecker cacheabilityChecker;
    private final StorageDirectoryProvider storageDirectoryProvider;

    @Inject
    public ConfigurationFactory(
            ConfigurationReader geConfigurationReader,
            SettingsDecrypter settingsDecrypter,
            CacheabilityChecker cacheabilityChecker,
            StorageDirectoryProvider storageDirectoryProvider
    ) {
        this.configurationReader = geConfigurationReader;
        this.settingsDecrypter = settingsDecrypter;
        this.cacheabilityChecker = cacheabilityChecker;
        this.storageDirectoryProvider = storageDirectoryProvider;
    }

    public BuildCacheSettings createSettings(MavenSession session) {
        GradleEnterpriseConfiguration configuration = configurationReader.read(session);

        List<String> goals = session.getRequest().getGoals();
        // Only the literal goals `clean` or `post-clean` count. A run of just `install` gives
        // false, which the checker turns into `notCleanBuild` when a server URL is set and at
        // least one part is enabled.
        boolean clean = goals.contains("clean") || goals.contains("post-clean");
        // A single `ClientConfiguration` is shared by the cacheability check and the remote
        // settings, so both see the same server URL and flags.
        ClientConfiguration geServerConfiguration = ClientConfiguration.create(configuration.server, session.getRequest(), settingsDecrypter);
        CacheabilityChecker.CacheabilityResult cacheability = cacheabilityChecker.resolve(clean, geServerConfiguration, configuration.buildCache);
        LocalCacheSettings localConfiguration = createLocalSettings(cacheability.local, configuration.buildCache.local);
        RemoteCacheSettings remoteConfiguration = createRemoteSettings(cacheability.remote, configuration.buildCache.remote, geServerConfiguration, configuration.server.id, session.getRequest());
        return new BuildCacheSettings(cacheability.global, localConfiguration, remoteConfiguration);
    }

    private LocalCacheSettings createLocalSettings(CacheMode cacheability, LocalBuildCacheConfiguration localConfig) {
        File directory = localConfig.directory;
        if (directory == null) {
            // With no configured directory, the cache lives in a `build-cache` subdirectory of the
            // shared storage directory.
            directory = new File(storageDirectoryProvider.getDirectory(), "build-cache");
        }

        return new LocalCacheSettings(
                cacheability,
                directory,
                createCleanupSettings(localConfig.cleanup));
    }

    private CacheCleanupSettings createCleanupSettings(LocalBuildCacheCleanupConfiguration cleanupConfig) {
        return new CacheCleanupSettings(cleanupConfig.enabled, cleanupConfig.interval, cleanupConfig.retention);
    }

    private RemoteCacheSettings createRemoteSettings(CacheMode cacheability, RemoteBuildCacheConfiguration remoteConfig, ClientConfiguration geServerConfiguration, String geServerId, MavenExecutionRequest request) {
        boolean storeEnabled = remoteConfig.storeEnabled;
        boolean offline = request.isOffline();
        URI url = resolveUrl(remoteConfig, geServerConfiguration);
        // The server is resolved from the unstripped URL because the fallback reads credentials
        // from its user info; stripping first would lose them.
        Server server = resolveServer(url, remoteConfig, geServerId, request);

        // Strip user info, as credentials are provided via server elsewhere
        URI strippedUrl = url != null ? stripUserInfo(url) : null;
        if (strippedUrl != null && !strippedUrl.toString().endsWith("/")) {
            strippedUrl = URI.create(strippedUrl + "/");
        }

        // `server` is never null here, since `resolveServer` falls back to a fresh `Server`. The
        // username and password may still be null.
        String username = server.getUsername();
        String password = server.getPassword();
        // The remote cache's own setting wins, then the server-level setting, then false.
        boolean allowUntrustedServer = ObjectUtils.<Boolean>firstNonNull(remoteConfig.server.allowUntrusted, geServerConfiguration.getAllowUntrusted(), false);
        // The proxy is selected for the stripped URL, which may be null when neither a cache URL
        // nor a server URL is configured.
        Proxy proxy = ProxyResolver.selectProxy(request, settingsDecrypter, strippedUrl);

        return new RemoteCacheSettings(
                cacheability,
                storeEnabled,
                offline,
                strippedUrl,
                username,
                password,
                allowUntrustedServer,
                proxy
        );
    }

    private URI resolveUrl(RemoteBuildCacheConfiguration remoteConfig, ClientConfiguration geServerConfiguration) {
        URI url = remoteConfig.server.url;
        if (url == null && geServerConfiguration.getServerUrl() != null) {
            url = geServerConfiguration.getServerUrl().resolve("cache/");
        }
        return url;
    }

    private Server resolveServer(URI url, RemoteBuildCacheConfiguration remoteConfig, String geServerId, MavenExecutionRequest request) {
        // A server id on the remote cache config takes precedence over the top-level server id.
        String serverId = ObjectUtils.defaultIfNull(remoteConfig.server.id, geServerId);
        Server server;
        if (serverId != null) {
            server = findServer(request, serverId);
        } else {
            server = null;
        }

        // Fall back to the credentials embedded in the URL
        if (server == null) {
            server = serverFromUrl(url);
        }
        return server;
    }

    /**
     * Splits user info at the first colon, so `user:pa:ss` gives user `user` and password `pa:ss`.
     * User info without a colon, such as `token`, sets neither field, leaving both null.
     */
    private Server serverFromUrl(URI url) {
        Server server = new Server();

        // Attempt to parse user info
        if (url != null) {
            String userInfo = url.getUserInfo();
            if (userInfo != null) {
                int separator = userInfo.indexOf(':');
                if (separator > -1) {
                    server.setUsername(userInfo.substring(0, separator));
                    server.setPassword(userInfo.substring(separator + 1));
                }
            }
        }
        return server;
    }

    private Server findServer(MavenExecutionRequest request, String serverId) {
        // Takes the first settings server whose id matches. Only that server is decrypted, and no
        // match yields null.
        return request.getServers().stream()
                      .filter(server -> server.getId().equals(serverId))
                      .findFirst()
                      .map(this::decryptServer)
                      .orElse(null);
    }

    private Server decryptServer(Server server) {
        return settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(server)).getServer();
    }

    private URI stripUserInfo(URI url) {
        try {
            // Rebuilds the URI from everything except user info. A port of -1 (none given) stays
            // absent. A `URISyntaxException` is rethrown unchecked.
            return new URI(url.getScheme(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Error constructing URL for http build cache.", e);
        }
    }

}
