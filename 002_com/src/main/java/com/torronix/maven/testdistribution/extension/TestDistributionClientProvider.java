/*
 * Builds one test distribution client per Maven execution, caches it and closes it when the
 * execution completes. The lifecycle callbacks set `executionRequest` and `apiLocked`, and
 * `getClient` refuses to build a client until both are set. The client is built lazily under the
 * lock, with this class's loader as the context class loader. `createClient` returns a local-only
 * client when no server URL is configured or the request is offline. Otherwise it returns a remote
 * client, whose WebSocket client uses the Maven proxy settings and whose executor wraps local and
 * remote executors in a hybrid with a timeout.
 */
package com.torronix.maven.testdistribution.extension;

import com.google.inject.OutOfScopeException;
import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.testdistribution.client.TestDistributionClient;
import com.torronix.enterprise.testdistribution.client.api.NoopQueryClient;
import com.torronix.enterprise.testdistribution.client.api.RemoteQueryClient;
import com.torronix.enterprise.testdistribution.client.connector.ClientInfo;
import com.torronix.enterprise.testdistribution.client.connector.NoServerConnection;
import com.torronix.enterprise.testdistribution.client.connector.RemoteServerConnection;
import com.torronix.enterprise.testdistribution.client.connector.ServerConnector;
import com.torronix.enterprise.testdistribution.client.connector.ServerOptions;
import com.torronix.enterprise.testdistribution.client.executor.FailingTestExecutor;
import com.torronix.enterprise.testdistribution.client.executor.HybridTestExecutor;
import com.torronix.enterprise.testdistribution.client.executor.TestExecutor;
import com.torronix.enterprise.testdistribution.client.executor.TimeoutTestExecutor;
import com.torronix.enterprise.testdistribution.client.executor.local.LocalTestExecutor;
import com.torronix.enterprise.testdistribution.client.executor.remote.FileHasher;
import com.torronix.enterprise.testdistribution.client.executor.remote.FileUploader;
import com.torronix.enterprise.testdistribution.client.executor.remote.RemoteTestExecutor;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketClients;
import com.torronix.enterprise.testdistribution.common.fingerprint.Fingerprint;
import com.torronix.enterprise.testdistribution.launcher.DefaultTestLauncher;
import com.torronix.enterprise.testdistribution.launcher.TestLauncher;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.DeserializedException;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.SerializedThrowable;
import com.torronix.maven.common.configuration.BuildScanConfiguration;
import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.maven.common.proxy.ProxyResolver;
import com.torronix.maven.extension.internal.dep.org.eclipse.jetty.client.HttpClient;
import com.torronix.maven.extension.internal.dep.org.eclipse.jetty.client.HttpProxy;
import com.torronix.maven.extension.internal.dep.org.eclipse.jetty.client.Origin;
import com.torronix.maven.extension.internal.dep.org.eclipse.jetty.client.api.Authentication;
import com.torronix.maven.extension.internal.dep.org.eclipse.jetty.client.util.BasicAuthentication;
import com.torronix.maven.extension.internal.dep.org.eclipse.jetty.http.HttpScheme;
import com.torronix.maven.extension.internal.dep.org.eclipse.jetty.websocket.client.WebSocketClient;
import com.torronix.maven.snapshot.FileSystemSnapshotter;
import com.torronix.nullability.Nullable;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.SettingsDecrypter;

/**
 * One shared instance holds the cached client and the lifecycle flags for every caller of `get`.
 */
@Singleton
public class TestDistributionClientProvider implements MavenLifecycleListener, Provider<TestDistributionClient> {

    /**
     * Both timeouts are five seconds: this one wraps the whole hybrid executor, and
     * `remoteTimeout` goes only to the remote executor.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration remoteTimeout = Duration.ofSeconds(5);
    /**
     * The same exception factory is handed to every executor and client built here, local or
     * remote.
     */
    private static final SerializedThrowable.Factory deserializerFactory = DeserializedException.FACTORY;

    private final ClientInfo clientInfo;
    private final Provider<AccessKeyRegistry> accessKeyRegistryProvider;
    private final FileSystemSnapshotter fileSystemSnapshotter;
    private final SettingsDecrypter settingsDecrypter;
    /**
     * Supplies the server URL, access key and untrusted-server flag, and is read anew each time a
     * client is built.
     */
    private final Provider<BuildScanConfiguration.AccessKeyOptions> serverProvider;

    /**
     * Non-null only between `executionRequested` and `executionCompleted`, and `createClient` and
     * `configureProxy` rely on it being non-null.
     */
    @Nullable
    private MavenExecutionRequest executionRequest;
    /**
     * Set only by `sessionLocking`, and `getClient` checks it after checking for an execution
     * request.
     */
    private boolean apiLocked;
    @Nullable
    private TestDistributionClient client;

    /**
     * Providers rather than values are injected, so the access key registry and server options are
     * resolved only when a client is actually built.
     */
    @Inject
    @SuppressWarnings("ConstructorInjectionOfProvider")
    public TestDistributionClientProvider(ClientInfo clientInfo,
                                          Provider<AccessKeyRegistry> accessKeyRegistryProvider,
                                          FileSystemSnapshotter fileSystemSnapshotter,
                                          SettingsDecrypter settingsDecrypter,
                                          Provider<BuildScanConfiguration.AccessKeyOptions> serverProvider) {
        this.clientInfo = clientInfo;
        this.accessKeyRegistryProvider = accessKeyRegistryProvider;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
        this.settingsDecrypter = settingsDecrypter;
        this.serverProvider = serverProvider;
    }

    /**
     * Checks run in order, so with no request the execution message is thrown even if the API is
     * also unlocked; repeated calls return the same instance until `closeClient` drops it.
     */
    public synchronized TestDistributionClient getClient() {
        if (executionRequest == null) {
            throw new OutOfScopeException("Test distribution client can only be used after the Maven execution has started.");
        }
        if (!apiLocked) {
            throw new OutOfScopeException("Test distribution client can only be used after the Gradle Enterprise API has been locked.");
        }
        // Because the method is synchronized, concurrent first calls build only one client.
        if (client == null) {
            client = createClientWithContextClassLoader();
        }
        return client;
    }

    @Override
    public void executionRequested(MavenExecutionRequest mavenExecutionRequest) {
        executionRequest = mavenExecutionRequest;
    }

    @Override
    public void sessionLocking(MavenSession session, boolean lateLocking) {
        apiLocked = true;
    }

    @Override
    public void executionCompleted(MavenExecutionResult mavenExecutionResult) {
        // Closing and dropping the client means a later execution builds a fresh one from its own
        // request and settings.
        closeClient();
        executionRequest = null;
    }

    private synchronized void closeClient() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    // Creates the client with this class's loader as the thread's context class loader
    private TestDistributionClient createClientWithContextClassLoader() {
        Thread currentThread = Thread.currentThread();
        ClassLoader oldClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(getClass().getClassLoader());
        try {
            return createClient();
        } finally {
            // Restoring in `finally` gives the caller's loader back even when client creation
            // throws.
            currentThread.setContextClassLoader(oldClassLoader);
        }
    }

    private TestDistributionClient createClient() {
        // The cached pool and the launcher built on it are passed into the client in both the
        // local and remote paths.
        ExecutorService executorService = Executors.newCachedThreadPool();
        TestLauncher launcher = new DefaultTestLauncher(executorService);
        Clock clock = Clock.systemUTC();
        ServerOptions serverOptions = createServerOptions();
        // A null URL gives a local client; a set URL with an offline request also gives a local
        // client; only a set URL while online goes remote. `requireNonNull` holds because
        // `getClient` already checked the request.
        if (serverOptions.getServerUrl() == null || Objects.requireNonNull(executionRequest).isOffline()) {
            return createLocalClient(executorService, launcher, clock);
        }
        return createRemoteClient(executorService, launcher, clock, serverOptions);
    }

    private ServerOptions createServerOptions() {
        BuildScanConfiguration.AccessKeyOptions server = serverProvider.get();
        // When the system property is set, it overrides the configured server URL, and a malformed
        // value makes `URI.create` throw.
        URI url = Optional.ofNullable(System.getProperty("gradle.internal.testdistribution.server"))
                .map(URI::create)
                .orElse(server.getServerUrl());
        // An unset (null) flag counts as false here.
        boolean allowUntrusted = server.isAllowUntrustedServer() == Boolean.TRUE;
        return ServerOptions.create(url, server.getAccessKey(), allowUntrusted, accessKeyRegistryProvider.get());
    }

    private TestDistributionClient createRemoteClient(ExecutorService executorService, TestLauncher launcher, Clock clock, ServerOptions serverOptions) {
        // The untrusted-server flag controls how the WebSocket client is created, and its single
        // HTTP client is shared by the proxy setup, uploader and connector.
        WebSocketClient webSocketClient = WebSocketClients.create(serverOptions.isAllowUntrustedServer());
        URI serverUrl = serverOptions.getRequiredServerUrl();
        // The proxy is added to the shared HTTP client before the uploader and connector are built
        // around it.
        configureProxy(webSocketClient.getHttpClient(), serverUrl);
        FileUploader fileUploader = new FileUploader(webSocketClient.getHttpClient(), serverUrl);
        ServerConnector connector = new ServerConnector(serverOptions, clientInfo, webSocketClient);
        Duration queryResponseTimeout = TestDistributionConfig.getQueryResponseTimeout();
        return new TestDistributionClient(
                createExecutor(launcher, connector, fileUploader, clock, serverOptions),
                launcher,
                executorService,
                new RemoteQueryClient(connector, queryResponseTimeout),
                new RemoteServerConnection(connector, serverUrl),
                clock,
                deserializerFactory);
    }

    private void configureProxy(HttpClient httpClient, URI serverUrl) {
        // Picks the proxy from the request's settings for this server URL, using
        // `settingsDecrypter`; a null result leaves the HTTP client without a proxy.
        Proxy proxy = ProxyResolver.findProxy(Objects.requireNonNull(executionRequest), settingsDecrypter, serverUrl);
        if (proxy != null) {
            Origin.Address address = new Origin.Address(proxy.getHost(), proxy.getPort());
            // The proxy is marked secure only when its protocol is `https`.
            boolean secure = HttpScheme.HTTPS.is(proxy.getProtocol());
            HttpProxy httpProxy = new HttpProxy(address, secure);
            // Credentials are registered only for a non-empty user name, as basic authentication
            // for any realm scoped to the proxy's URI.
            if (!com.torronix.util.Strings.isNullOrEmpty((CharSequence) proxy.getUsername())) {
                Authentication proxyAuth = new BasicAuthentication(
                        httpProxy.getURI(),
                        BasicAuthentication.ANY_REALM,
                        proxy.getUsername(),
                        proxy.getPassword());
                httpClient.getAuthenticationStore().addAuthentication(proxyAuth);
            }
            httpClient.getProxyConfiguration().getProxies().add(httpProxy);
        }
    }

    private TestExecutor createExecutor(TestLauncher launcher, ServerConnector connector, FileUploader fileUploader, Clock clock, ServerOptions serverOptions) {
        // The layering is a timeout executor (`DEFAULT_TIMEOUT`) around a hybrid that pairs the
        // local executor with the remote one.
        return new TimeoutTestExecutor(
                new HybridTestExecutor(
                        clock,
                        new LocalTestExecutor(
                                launcher,
                                clock,
                                deserializerFactory,
                                null),
                        new RemoteTestExecutor(
                                connector,
                                createFileHasher(),
                                fileUploader,
                                clock,
                                remoteTimeout,
                                serverOptions,
                                deserializerFactory)
                ),
                DEFAULT_TIMEOUT);
    }

    private FileHasher createFileHasher() {
        return file -> {
            // The snapshot's value, as a string, is tagged "maven" to form the file's fingerprint.
            String fileHash = fileSystemSnapshotter.snapshot(file.toFile()).d().toString();
            return Fingerprint.of("maven", fileHash);
        };
    }

    /**
     * Static because it needs no server, proxy or injected state; queries become no-ops and the
     * connection reports no server.
     */
    private static TestDistributionClient createLocalClient(ExecutorService executorService, TestLauncher launcher, Clock clock) {
        return new TestDistributionClient(
                createLocalExecutor(launcher, clock),
                launcher,
                executorService,
                NoopQueryClient.INSTANCE,
                NoServerConnection.INSTANCE,
                clock,
                deserializerFactory);
    }

    /**
     * In place of a remote executor, a `FailingTestExecutor` supplies an
     * `IllegalArgumentException` telling the user to set `maxLocalExecutors` above zero in offline
     * mode.
     */
    private static TestExecutor createLocalExecutor(TestLauncher junitLauncher, Clock clock) {
        return new HybridTestExecutor(
                clock,
                new LocalTestExecutor(
                        junitLauncher,
                        clock,
                        deserializerFactory,
                        null),
                new FailingTestExecutor(
                        () -> new IllegalArgumentException("This build is running in offline mode but local executors have been disabled. Try setting maxLocalExecutors > 0 when running in offline mode.")));
    }

    /**
     * The injection entry point, which applies the same scope checks and caching as `getClient`.
     */
    @Override
    public TestDistributionClient get() {
        return getClient();
    }
}
