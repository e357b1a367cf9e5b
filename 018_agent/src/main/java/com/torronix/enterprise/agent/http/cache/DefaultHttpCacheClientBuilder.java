/*
 * Collects cache client settings through chained setters and, in build, applies them to a fresh
 * Apache HttpClientBuilder that is handed to RemoteCacheClient together with the cache address.
 * Authentication, proxy routing, trust settings, timeouts, retries, redirects and the
 * unencrypted-protocol check are all wired in during build. Authentication is held as a deferred
 * Configurer because the header must be limited to the cache host, which is only known at build
 * time. Timeouts, connection lifetime and the redirect limit can be overridden through system
 * properties.
 */
package com.torronix.enterprise.agent.http.cache;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.util.Preconditions;
import com.torronix.enterprise.util.credentials.CredentialEncoder;
import com.torronix.maven.extension.internal.dep.org.apache.http.Header;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpHost;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequest;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequestInterceptor;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponseInterceptor;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.config.RequestConfig;
import com.torronix.maven.extension.internal.dep.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.client.HttpClientBuilder;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.conn.DefaultRoutePlanner;
import com.torronix.maven.extension.internal.dep.org.apache.http.message.BasicHeader;
import com.torronix.maven.extension.internal.dep.org.apache.http.message.BasicLineFormatter;
import com.torronix.maven.extension.internal.dep.org.apache.http.message.BufferedHeader;
import com.torronix.maven.extension.internal.dep.org.apache.http.protocol.HttpContext;
import com.torronix.maven.extension.internal.dep.org.apache.http.protocol.HttpCoreContext;
import com.torronix.maven.extension.internal.dep.org.apache.http.ssl.SSLContextBuilder;
import com.torronix.maven.extension.internal.dep.org.apache.http.util.CharArrayBuffer;
import com.torronix.scan.agent.common.http.CacheAddress;
import com.torronix.scan.agent.common.http.proxy.ProxyConfig;

import javax.net.ssl.SSLContext;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

final class DefaultHttpCacheClientBuilder implements HttpCacheClientBuilder {

    /**
     * Read once when the class loads; Integer.getInteger falls back to 10 when the property is
     * absent or not a valid integer, and the limit is passed to the redirect strategy.
     */
    private static final int MAX_REDIRECTS = Integer.getInteger("gradle.internal.cache.http.maxRedirects", 10);
    /**
     * Matches any run of whitespace; setBearerToken rejects a token if it finds a match anywhere,
     * for example in the token abc def.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    private boolean allowUntrustedServer;
    private boolean allowInsecureProtocol;
    private boolean useExpectContinue;
    /**
     * An empty list means build installs no proxy route planner and requests go direct.
     */
    private List<ProxyConfig> proxies = Collections.emptyList();
    /**
     * Caller interceptors are appended after the built-in ones in build, in the order they were
     * added.
     */
    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();
    private final List<HttpResponseInterceptor> responseInterceptors = new ArrayList<>();
    /**
     * Holds whichever of setCredentials or setBearerToken ran last, so the later call replaces the
     * earlier; null means no authentication header is sent.
     */
    private @Nullable Configurer authConfigurer;
    /**
     * Builds every exception raised for redirect and protocol failures from a message and an
     * optional cause; the default wraps both in a plain RuntimeException.
     */
    private BiFunction<String, Throwable, ? extends RuntimeException> exceptionFactory = RuntimeException::new;
    private @Nullable String userAgent;
    private @Nullable String projectId;

    @Override
    public HttpCacheClientBuilder setAllowUntrustedServer(boolean allowUntrustedServer) {
        this.allowUntrustedServer = allowUntrustedServer;
        return this;
    }

    @Override
    public HttpCacheClientBuilder setAllowInsecureProtocol(boolean allowInsecureProtocol) {
        this.allowInsecureProtocol = allowInsecureProtocol;
        return this;
    }

    @Override
    public HttpCacheClientBuilder setUseExpectContinue(boolean useExpectContinue) {
        this.useExpectContinue = useExpectContinue;
        return this;
    }

    @Override
    public HttpCacheClientBuilder setProxies(List<ProxyConfig> proxies) {
        // Stores the caller's list itself; build copies it, so the route planner works on a
        // snapshot taken at build time.
        this.proxies = proxies;
        return this;
    }

    @Override
    public HttpCacheClientBuilder setExceptionFactory(BiFunction<String, Throwable, ? extends RuntimeException> exceptionFactory) {
        this.exceptionFactory = exceptionFactory;
        return this;
    }

    @Override
    public HttpCacheClientBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public HttpCacheClientBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        this.requestInterceptors.add(interceptor);
        return this;
    }

    @Override
    public HttpCacheClientBuilder addResponseInterceptor(HttpResponseInterceptor interceptor) {
        this.responseInterceptors.add(interceptor);
        return this;
    }

    @Override
    public HttpCacheClientBuilder setCredentials(String username, String password) {
        Preconditions.notNull(username);
        Preconditions.notNull(password);
        // Credentials are encoded here rather than at request time, so one header is built and
        // reused for every request to the cache host.
        this.authConfigurer = authHeaderConfigurer(basicAuthHeader(username, password));
        return this;
    }

    @Override
    public HttpCacheClientBuilder setBearerToken(String token) {
        Preconditions.notNull(token, "token");
        // A header value containing whitespace would not be a single bearer token, so such input
        // fails before any header is built.
        Preconditions.checkArgument(!WHITESPACE_PATTERN.matcher(token).find(), () -> "token contains whitespace");
        this.authConfigurer = authHeaderConfigurer(bearerHeader(token));
        return this;
    }

    @Override
    public HttpCacheClientBuilder setProjectId(@Nullable String projectId) {
        this.projectId = projectId;
        return this;
    }

    // Sends the header only to the cache's own host and port
    private static Configurer authHeaderConfigurer(Header authHeader) {
        // The check runs per request on the context's target host, so it also applies to each
        // redirected request; host names are compared with String.equals, which is case-sensitive.
        return (endpoint, builder) ->
            builder.addInterceptorFirst((HttpRequestInterceptor) (request, context) -> {
                HttpHost httpHost = HttpCoreContext.adapt(context).getTargetHost();
                if (httpHost.getHostName().equals(endpoint.endpoint.host()) && httpHost.getPort() == endpoint.endpoint.port()) {
                    request.addHeader(authHeader);
                }
            });
    }

    private static Header basicAuthHeader(String username, String password) {
        return basicHeader(username, password, "Authorization");
    }

    private static Header proxyAuthHeader(String username, String password) {
        return basicHeader(username, password, "Proxy-Authorization");
    }

    private static Header basicHeader(String username, String password, String headerName) {
        String credentials = username + ":" + password;
        // Example: user a and password b give a:b, whose ISO-8859-1 bytes encode to YTpi, so the
        // header value becomes Basic YTpi.
        String base64Hash = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1));
        return toBufferedHeader(new BasicHeader(headerName, "Basic " + base64Hash));
    }

    private static Header bearerHeader(String token) {
        return toBufferedHeader(new BasicHeader("Authorization", "Bearer " + token));
    }

    private static BufferedHeader toBufferedHeader(Header header) {
        // Formats the header as name: value into a buffer sized exactly for that text and wraps it
        // as a BufferedHeader, so the formatted text is held ready for reuse.
        return new BufferedHeader(BasicLineFormatter.INSTANCE.formatHeader(new CharArrayBuffer(header.getName().length() + ": ".length() + header.getValue().length()), header));
    }

    private static void configureProxies(HttpClientBuilder client, List<ProxyConfig> proxies) {
        // The overridden determineProxy decides per target whether a proxy is used; returning null
        // leaves the route direct.
        client.setRoutePlanner(new DefaultRoutePlanner(null) {
            @Override
            protected @Nullable HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) {
                // The first configuration whose matches accepts the target's scheme and host wins,
                // so list order sets priority.
                Optional<ProxyConfig> proxy = findProxy(target, proxies);
                if (proxy.isPresent()) {
                    ProxyConfig proxyConfig = proxy.get();
                    if (proxyConfig.username != null) {
                        // The stored password goes through CredentialEncoder.decode before Basic
                        // encoding; without a username no Proxy-Authorization header is added.
                        request.addHeader(proxyAuthHeader(proxyConfig.username, CredentialEncoder.decode(proxyConfig.password)));
                    }
                    return new HttpHost(proxyConfig.host, proxyConfig.port);
                } else {
                    return null;
                }
            }
        });
    }

    private static Optional<ProxyConfig> findProxy(HttpHost target, List<ProxyConfig> proxies) {
        for (ProxyConfig proxy : proxies) {
            if (proxy.matches(target.getSchemeName(), target.getHostName())) {
                return Optional.of(proxy);
            }
        }
        return Optional.empty();
    }

    private static void configureTrustAll(HttpClientBuilder builder) {
        try {
            // The trust strategy returns true for every chain, so any server certificate is
            // accepted; with the no-op hostname verifier below, both certificate and host name
            // checks are turned off when allowUntrustedServer is set.
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((chain, authType) -> true).build();
            builder.setSSLContext(sslContext);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // Setup failures surface as IllegalStateException, so build never throws these checked
            // exceptions.
            throw new IllegalStateException("Could not initialize SSL context.", e);
        }
        builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
    }

    private static void configureTimeouts(HttpClientBuilder builder) {
        // Defaults are 5000 ms to connect and 10000 ms of socket inactivity, before any system
        // property override.
        RequestConfig.Builder request = RequestConfig.custom()
            .setCookieSpec("standard")
            .setConnectTimeout(5 * 1000)
            .setSocketTimeout(10 * 1000);

        // Property values are milliseconds narrowed to int; for example a connectionTimeout of
        // 2000 replaces the 5000 default.
        applyLongProperty("gradle.internal.cache.remote.connectionTimeout", t -> request.setConnectTimeout((int) t));
        applyLongProperty("gradle.internal.cache.remote.socketTimeout", t -> request.setSocketTimeout((int) t));

        builder.setDefaultRequestConfig(request.build());
    }

    private static void configureTimeToLive(HttpClientBuilder builder) {
        // Connection time to live stays at the client default unless the property is set, and is
        // read in seconds.
        applyLongProperty("gradle.internal.cache.remote.connectionTimeToLiveSeconds", t -> builder.setConnectionTimeToLive(t, TimeUnit.SECONDS));
    }

    /**
     * An absent property leaves the setter uncalled; a value such as 5s fails Long.parseLong and
     * becomes an IllegalArgumentException naming the property and value, thrown out of build.
     */
    private static void applyLongProperty(String propertyName, LongConsumer setter) {
        String propertyValue = System.getProperty(propertyName);
        if (propertyValue != null) {
            try {
                setter.accept(Long.parseLong(propertyValue));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Value for '" + propertyName + "' system property must be numeric: " + propertyValue);
            }
        }
    }

    private static void configureRetries(HttpClientBuilder builder) {
        // Uses the library's standard retry handler, which retries idempotent methods and counts
        // PUT and DELETE among them.
        builder.setRetryHandler(new StandardHttpRequestRetryHandler());
    }

    @Override
    public CacheClient build(CacheAddress endpoint) {
        // A new HttpClientBuilder per call lets one configured builder produce clients for several
        // endpoints.
        HttpClientBuilder client = HttpClientBuilder.create();
        if (!proxies.isEmpty()) {
            // Copying fixes the proxy list at build time, so the route planner is unaffected by
            // later changes to the list passed to setProxies.
            configureProxies(client, new ArrayList<>(this.proxies));
        }
        if (allowUntrustedServer) {
            configureTrustAll(client);
        }
        if (authConfigurer != null) {
            // The auth interceptor is bound to this endpoint here, which is why authentication is
            // stored as a Configurer rather than as a ready interceptor.
            authConfigurer.configure(endpoint, client);
        }
        if (userAgent != null) {
            client.setUserAgent(userAgent);
        }
        if (projectId != null) {
            // Unlike the auth header, X-Project-Id is added to every request whatever the target
            // host; the lambda reads the projectId field each time it runs.
            client.addInterceptorLast((HttpRequestInterceptor) (request, context) -> request.addHeader("X-Project-Id", projectId));
        }
        configureTimeouts(client);
        configureTimeToLive(client);
        configureRetries(client);
        // Redirect handling gets the same protocol flag and exception factory that the
        // insecure-protocol check below uses.
        client.setRedirectStrategy(new CacheRedirectStrategy(allowInsecureProtocol, MAX_REDIRECTS, exceptionFactory));
        // Caller interceptors go last, after the built-in ones, keeping their relative order.
        requestInterceptors.forEach(client::addInterceptorLast);
        responseInterceptors.forEach(client::addInterceptorLast);
        if (!allowInsecureProtocol) {
            // Registered at the front of the chain, this check runs for every request, redirected
            // ones included, and aborts before sending when the target scheme and host are judged
            // insecure.
            client.addInterceptorFirst((HttpRequestInterceptor) (request, context) -> {
                HttpHost httpHost = HttpCoreContext.adapt(context).getTargetHost();
                if (InsecureProtocolCheck.isInsecure(httpHost.getSchemeName(), httpHost.getHostName())) {
                    // The cause passed to the factory is null, and the message names the
                    // configured endpoint URI rather than the host that was refused.
                    throw exceptionFactory.apply(String.format("Attempt to make request to %s denied due to use of unencrypted HTTP protocol (use allowInsecureProtocol setting to allow)", InsecureProtocolCheck.describe(endpoint.uri)), null);
                }
            });
        }
        // The client builder itself, not a built client, is handed over along with the endpoint,
        // exception factory and expect-continue flag.
        return new RemoteCacheClient(client, endpoint, exceptionFactory, useExpectContinue);
    }

    /**
     * Defers configuration that needs the CacheAddress, which is only known when build is called.
     */
    private interface Configurer {
        void configure(CacheAddress cacheAddress, HttpClientBuilder httpClientBuilder);
    }

}
