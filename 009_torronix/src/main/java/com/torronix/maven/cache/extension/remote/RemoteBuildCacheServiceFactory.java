/*
 * Creates the `RemoteBuildCacheService` for a remote cache configuration. The address comes from
 * the configuration's check-in based supplier when present, or else from a fixed location built
 * from the cache URL. The HTTP client builder gets a public key interceptor, a
 * `BuildCacheException` factory, the connection flags, a user agent, the project identifier, an
 * optional HTTP proxy and either basic credentials or an access key. The client is built last,
 * with the address supplier, and wrapped with the build operation broadcaster and clock.
 */
package com.torronix.maven.cache.extension.remote;

import com.torronix.enterprise.agent.http.cache.HttpBuildCacheClient;
import com.torronix.enterprise.agent.http.cache.HttpBuildCacheClientBuilder;
import com.torronix.enterprise.java.Preconditions;
import com.torronix.enterprise.java.time.Clock;
import com.torronix.maven.cache.extension.config.RemoteCacheConfiguration;
import com.torronix.maven.common.server.PublicKeyProvider;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequestInterceptor;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponseInterceptor;
import com.torronix.scan.agent.shared.http.ProjectIdentifier;
import com.torronix.scan.agent.shared.http.ResourceLocation;
import com.torronix.scan.agent.shared.http.proxy.ProxyConfiguration;
import com.torronix.scan.agent.shared.http.proxy.ProxyProtocol;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.maven.settings.Proxy;
import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheService;
import org.gradle.internal.operations.BuildOperationListenerManager;

public class RemoteBuildCacheServiceFactory {

    private final PublicKeyProvider publicKeyProvider;
    private final BuildOperationListenerManager buildOperationListenerManager;
    private final Clock clock;

    @Inject
    public RemoteBuildCacheServiceFactory(PublicKeyProvider publicKeyProvider,
                                          BuildOperationListenerManager buildOperationListenerManager,
                                          Clock clock) {
        this.publicKeyProvider = publicKeyProvider;
        this.buildOperationListenerManager = buildOperationListenerManager;
        this.clock = clock;
    }

    public BuildCacheService createBuildCacheService(RemoteCacheConfiguration remoteConfiguration, ProjectIdentifier projectIdentifier) {
        Supplier<ResourceLocation> addressSupplier = remoteConfiguration.getCacheAddressSupplier();
        // Null means the check-in supplier is not in use, so the configured URL must provide the
        // address.
        if (addressSupplier == null) {
            addressSupplier = createAddressSupplier(remoteConfiguration);
        }

        HttpBuildCacheClientBuilder httpSettings = HttpBuildCacheClient.builder();
        PublicKeyInterceptor interceptor = new PublicKeyInterceptor(publicKeyProvider);
        // One interceptor object is registered for both requests and responses; the casts choose
        // which builder method each registration goes to.
        httpSettings.addResponseInterceptor((HttpResponseInterceptor) interceptor).addRequestInterceptor((HttpRequestInterceptor) interceptor);
        // HTTP failures are raised as `BuildCacheException`.
        httpSettings.exceptionFactory(BuildCacheException::new);
        httpSettings.useExpectContinue(remoteConfiguration.isUseExpectContinue());
        httpSettings.allowUntrusted(remoteConfiguration.isAllowUntrusted());
        httpSettings.allowInsecureProtocol(remoteConfiguration.isAllowInsecureProtocol());
        // The user agent ends with the current build agent version string.
        httpSettings.userAgent("develocity-maven-extension/" + CurrentBuildAgentVersion.get().asString());
        httpSettings.projectIdentifier(projectIdentifier);

        configureProxy(httpSettings, remoteConfiguration);
        configureCredentials(httpSettings, remoteConfiguration);

        // Built only after every setting has been applied; settings applied to the builder later
        // would not affect this client.
        HttpBuildCacheClient client = httpSettings.build(addressSupplier);
        return new RemoteBuildCacheService(client, buildOperationListenerManager.getBroadcaster(), clock);
    }

    private static Supplier<ResourceLocation> createAddressSupplier(RemoteCacheConfiguration remoteConfiguration) {
        URI cacheUri = remoteConfiguration.getUrl();
        Preconditions.checkNotNull(cacheUri, () -> "URL must be set");
        // The URL must be set and its path must end with '/';
        // `CacheConfigurationFactory.normalizeUrl` adds that slash, while a configuration built
        // elsewhere without one fails here.
        Preconditions.checkArgument(cacheUri.getPath().endsWith("/"), () -> "HTTP cache root URI must end with '/'");
        // The location is created once, and the supplier returns that same instance on every call.
        ResourceLocation location = ResourceLocation.of(cacheUri);
        return () -> location;
    }

    private static void configureCredentials(HttpBuildCacheClientBuilder httpSettings, RemoteCacheConfiguration remoteConfiguration) {
        String username = remoteConfiguration.getUsername();
        String password = remoteConfiguration.getPassword();
        // Basic credentials need both values and take precedence; the access key is used only when
        // either value is null, and with neither nothing is set.
        if (username != null && password != null) {
            httpSettings.credentials(username, password);
        } else {
            String accessKey = remoteConfiguration.getAccessKey();
            if (accessKey != null) {
                httpSettings.accessKey(accessKey);
            }
        }
    }

    private static void configureProxy(HttpBuildCacheClientBuilder httpSettings, RemoteCacheConfiguration remoteConfiguration) {
        Proxy proxy = remoteConfiguration.getProxy();
        // A null proxy or a SOCKS proxy leaves the client without a proxy; any other proxy is
        // passed on as the single entry in the list.
        if (proxy == null || ProxyProtocol.SOCKS.getName().equals(proxy.getProtocol())) {
            return;
        }

        List<ProxyConfiguration> proxies = Collections.singletonList(
            new ProxyConfiguration(proxy.getProtocol(),
                proxy.getHost(),
                proxy.getPort(),
                proxy.getUsername(),
                proxy.getPassword(),
                proxy.getNonProxyHosts()));

        httpSettings.proxies(proxies);
    }
}
