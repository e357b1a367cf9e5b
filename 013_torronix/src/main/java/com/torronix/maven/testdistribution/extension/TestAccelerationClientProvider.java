/*
 * Lazily builds one test acceleration client per Maven execution, caches it, and hands it out
 * through getClient and through the Guice Provider get method. As a Maven event listener it stores
 * the execution request when execution starts and sets a lock flag when the API is locked. When
 * execution finishes it closes the cached client and clears the request. getClient refuses to
 * build until both the request and the lock are present. The client is then configured from the
 * request's offline flag, server URL and access key taken from properties or configuration, a
 * Maven proxy resolver, a build-scan customizer and a file hasher backed by the file-system
 * snapshotter.
 */
package com.torronix.maven.testdistribution.extension;

import com.google.inject.Inject;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.torronix.develocity.agent.maven.api.DevelocityApi;
import com.torronix.develocity.agent.maven.impl.DefaultDevelocityApi;
import com.torronix.develocity.agent.maven.lifecycle.listener.MavenEventListener;
import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.java.proxy.ProxyConfiguration;
import com.torronix.enterprise.testacceleration.client.TestAccelerationClient;
import com.torronix.enterprise.testacceleration.client.TestAccelerationClientBuilder;
import com.torronix.enterprise.testacceleration.client.buildscan.BuildScanCustomizer;
import com.torronix.enterprise.testacceleration.client.connector.ClientInfo;
import com.torronix.enterprise.testacceleration.client.connector.ConnectorOptions;
import com.torronix.enterprise.testacceleration.client.connector.ServerConnectionInfo;
import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;
import com.torronix.enterprise.testacceleration.client.selection.TestSelectionServerConfiguration;
import com.torronix.enterprise.testdistribution.common.hashing.ContentHash;
import com.torronix.maven.cache.extension.snapshot.FileSystemSnapshotter;
import com.torronix.maven.common.build.invocation.BuildInvocationId;
import com.torronix.maven.common.configuration.DevelocityConfiguration;
import com.torronix.maven.common.proxy.ProxyFactory;
import com.torronix.maven.common.scopes.ExtensionComponent;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.shared.network.proxy.ProxyType;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.Proxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionComponent
public class TestAccelerationClientProvider implements Provider<TestAccelerationClient>, MavenEventListener {
    private static final Logger LOG = LoggerFactory.getLogger(TestAccelerationClientProvider.class);

    private final ClientInfo clientInfo;
    private final Provider<BuildInvocationId> buildInvocationIdProvider;
    private final Provider<AccessKeyRegistry> accessKeyRegistryProvider;
    private final FileSystemSnapshotter fileSystemSnapshotter;
    private final ProxyFactory proxyFactory;
    private final Provider<DevelocityConfiguration> configurationProvider;
    private final DevelocityApi develocityApi;

    /**
     * Null whenever no execution is running, before the first setExecutionRequest and after
     * onExecutionFinished, and getClient throws in that state.
     */
    @Nullable
    private MavenExecutionRequest executionRequest;

    /**
     * Becomes true once lockDevelocityApi is called, whatever session or lateLocking value it
     * gets. getClient rejects calls until then.
     */
    private boolean apiLocked;

    /**
     * Cached client, built by the first getClient call of an execution and closed and nulled by
     * closeClient, so the next execution builds a new one.
     */
    @Nullable
    private TestAccelerationClient client;

    @Inject
    public TestAccelerationClientProvider(ClientInfo clientInfo,
                                          Provider<BuildInvocationId> buildInvocationIdProvider,
                                          Provider<AccessKeyRegistry> accessKeyRegistryProvider,
                                          FileSystemSnapshotter fileSystemSnapshotter,
                                          ProxyFactory proxyFactory,
                                          Provider<DevelocityConfiguration> configurationProvider,
                                          DefaultDevelocityApi develocityApi
    ) {
        this.clientInfo = clientInfo;
        this.buildInvocationIdProvider = buildInvocationIdProvider;
        this.accessKeyRegistryProvider = accessKeyRegistryProvider;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
        this.proxyFactory = proxyFactory;
        this.configurationProvider = configurationProvider;
        this.develocityApi = develocityApi;
    }

    /**
     * Synchronized so that concurrent callers share one lazily built instance instead of each
     * creating its own. The request check comes before the lock check, so without a request the
     * "execution has started" message is reported even when the API is not locked.
     */
    public synchronized TestAccelerationClient getClient() {
        if (executionRequest == null) {
            throw new OutOfScopeException("Test acceleration client can only be used after the Maven execution has started.");
        }

        if (!apiLocked) {
            throw new OutOfScopeException("Test acceleration client can only be used after the Develocity API has been locked.");
        }

        // Built only on first use, so an execution that never asks for the client never contacts a
        // server or resolves proxies.
        if (client == null) {
            client = createClient();
        }

        return client;
    }

    @Override
    public void setExecutionRequest(@Nullable MavenExecutionRequest executionRequest) {
        this.executionRequest = executionRequest;
    }

    @Override
    public void lockDevelocityApi(@Nullable MavenSession session, boolean lateLocking) {
        this.apiLocked = true;
    }

    @Override
    public void onExecutionFinished(@Nullable MavenExecutionResult result) {
        // The client is closed before the request is cleared, so a later getClient in the same
        // listener lifecycle fails on the null request rather than reusing a closed client.
        closeClient();
        executionRequest = null;
    }

    private synchronized void closeClient() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Swaps the thread's context class loader for this class's loader while the client is built,
     * and restores the caller's loader in finally even if building throws. Code inside the build
     * that resolves classes through the context loader then finds them on the extension's class
     * path.
     */
    private TestAccelerationClient createClient() {
        Thread thread = Thread.currentThread();
        ClassLoader contextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(getClass().getClassLoader());
        try {
            return buildClient();
        } finally {
            thread.setContextClassLoader(contextClassLoader);
        }
    }

    /**
     * The proxy resolver and customizer are passed as method references, so findProxy and
     * createBuildScanCustomizer run only when the builder or client invokes them, not here.
     */
    private TestAccelerationClient buildClient() {
        return createClientBuilder()
                .withProxyResolver(this::findProxy)
                .withBuildScanCustomizer(this::createBuildScanCustomizer)
                .build();
    }

    private BuildScanCustomizer createBuildScanCustomizer() {
        // Each call fetches the build scan from the API at call time rather than capturing it when
        // the customizer is created.
        return new BuildScanCustomizer() {
            @Override
            public void value(String key, String value) {
                develocityApi.getBuildScan().value(key, value);
            }

            @Override
            public void tag(String tag) {
                develocityApi.getBuildScan().tag(tag);
            }
        };
    }

    private TestAccelerationClientBuilder createClientBuilder() {
        // requireNonNull cannot trip when reached from getClient, which has already checked the
        // request. Offline requests get a builder with no server arguments. Online requests pass
        // connection info, selection config, default connector options, a hasher supplier and the
        // current build invocation id.
        return Objects.requireNonNull(executionRequest).isOffline()
                ? TestAccelerationClient.offlineBuilder()
                : TestAccelerationClient.builder(
                clientInfo,
                createConnectorInfo(),
                createSelectionConfig(),
                ConnectorOptions.defaults(),
                this::createFileHashFunction,
                buildInvocationIdProvider.get().getValue()
        );
    }

    private ServerConnectionInfo createConnectorInfo() {
        DevelocityConfiguration config = configurationProvider.get();
        DevelocityConfiguration.ServerConfiguration server = config.getServer();
        // The URL comes from the SERVER_URL property when it is non-null, otherwise from the
        // configured server. The access key likewise comes from the system property named by
        // ACCESS_KEY, otherwise from the server config. Untrusted servers are allowed only when
        // the getter returns Boolean.TRUE, so null counts as false.
        URI serverUrl = Optional.ofNullable(TestDistributionProperties.SERVER_URL.getValue()).map(URI::create).orElseGet(server::getUrl);
        boolean allowUntrustedServer = server.isAllowUntrusted() == Boolean.TRUE;

        return ServerConnectionInfo.create(serverUrl, Optional.ofNullable(System.getProperty(TestDistributionProperties.ACCESS_KEY.getName())).orElseGet(server::getAccessKey), allowUntrustedServer, accessKeyRegistryProvider.get(), config.getProjectId().bootstrapValue);
    }

    private TestSelectionServerConfiguration createSelectionConfig() {
        DevelocityConfiguration config = configurationProvider.get();
        DevelocityConfiguration.ServerConfiguration server = config.getServer();
        // The same property value sets both the URL and the second argument to create: a non-null
        // value gives that URL and true, and null gives the configured server URL and false.
        String localTestSelectionUrl = PredictiveTestSelectionProperties.SERVER_URL.getValue();
        URI serverUrl = Optional.ofNullable(localTestSelectionUrl).map(URI::create).orElseGet(server::getUrl);
        boolean allowUntrustedServer = server.isAllowUntrusted() == Boolean.TRUE;

        return TestSelectionServerConfiguration.create(serverUrl, localTestSelectionUrl != null, server.getAccessKey(), allowUntrustedServer, accessKeyRegistryProvider.get(), config.getProjectId().bootstrapValue);
    }

    @Nullable
    private ProxyConfiguration findProxy(URI serverUrl) {
        // Called by the client with the URL it connects to. A null result from the factory means
        // no proxy is configured for that URL.
        Proxy proxy = proxyFactory.resolveProxy(Objects.requireNonNull(executionRequest), serverUrl);

        return (proxy == null) ? null : toClientProxy(proxy);
    }

    @Nullable
    private static ProxyConfiguration toClientProxy(Proxy proxy) {
        // SOCKS proxies are dropped with a warning and null is returned, so the client receives no
        // proxy for that URL.
        if (ProxyType.SOCKS.getName().equals(proxy.getProtocol())) {
            LOG.warn("SOCKS proxies are not supported by Predictive Test Selection/Test Distribution");
            return null;
        }

        return new ProxyConfiguration(proxy.getHost(),
                proxy.getPort(),
                proxy.getProtocol(),
                proxy.getUsername(),
                proxy.getPassword());
    }

    private FileHasher createFileHashFunction() {
        // Each file hash is the snapshotter's hash of the file, in string form, wrapped in a
        // ContentHash tagged "maven".
        return path -> ContentHash.of(
                "maven",
                fileSystemSnapshotter.snapshot(path.toFile()).getHash().toString()
        );
    }

    /**
     * Guice entry point, with the same scope checks and the same cached instance as getClient.
     */
    @Override
    public TestAccelerationClient get() {
        return getClient();
    }
}
