/*
 * Fetches an entitlement token from the server over HTTP. fetch resolves the
 * entitlements/maven-extension path against the configured server URI, builds a new HttpClient for
 * each call, issues one GET and hands the response to handleResponse. A 200 with an
 * application/jwt body is verified and returned as success. Any other status becomes a failure
 * that carries the server's message or the status line. Exceptions are logged and turned into a
 * generic failure.
 */
package com.torronix.maven.common.token;

import com.torronix.maven.common.logging.Logger2;
import com.torronix.maven.common.logging.MavenLoggerProvider;
import com.torronix.maven.extension.internal.dep.com.google.common.io.CharStreams;
import com.torronix.maven.extension.internal.dep.org.apache.http.Header;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpHost;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponse;
import com.torronix.maven.extension.internal.dep.org.apache.http.auth.AuthScope;
import com.torronix.maven.extension.internal.dep.org.apache.http.auth.UsernamePasswordCredentials;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.CredentialsProvider;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.config.RequestConfig;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.methods.HttpGet;
import com.torronix.maven.extension.internal.dep.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.torronix.maven.extension.internal.dep.org.apache.http.entity.ContentType;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.client.BasicCredentialsProvider;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.client.CloseableHttpClient;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.client.HttpClientBuilder;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import com.torronix.maven.extension.internal.dep.org.apache.http.ssl.SSLContextBuilder;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.settings.Proxy;

@Singleton
class HttpTokenFetcher implements TokenFetcher {

    private static final Logger2 log = MavenLoggerProvider.getLogger(HttpTokenFetcher.class);

    private final TokenVerifier tokenVerifier;

    @Inject
    public HttpTokenFetcher(TokenVerifier tokenVerifier) {
        this.tokenVerifier = tokenVerifier;
    }

    @Override
    public EntitlementResult<EntitlementToken> fetch(com.torronix.maven.common.configuration.ClientConfiguration configuration) {
        // resolve works relative to the base: a base path ending in a slash, such as /ge/, yields
        // /ge/entitlements/maven-extension, while /ge yields /entitlements/maven-extension.
        // requireNonNull sits outside the try, so a missing server URI throws NullPointerException
        // instead of giving a failure result.
        URI uri = Objects.requireNonNull(configuration.getServerUri()).resolve("entitlements/maven-extension");
        // The response stream is usable only while execute is running, so handleResponse reads the
        // body itself; the client is closed once the result is returned.
        try (CloseableHttpClient httpClient = createClient(configuration)) {
            return httpClient.execute(new HttpGet(uri), this::handleResponse);
        } catch (Exception e) {
            log.warn("Unexpected error while contacting Gradle Enterprise server at {}", uri, e);
            return EntitlementResult.failure("Gradle Enterprise features were not enabled due to an unexpected error while contacting Gradle Enterprise.");
        }
    }

    private CloseableHttpClient createClient(com.torronix.maven.common.configuration.ClientConfiguration configuration) throws Exception {
        HttpClientBuilder builder = HttpClientBuilder.create();

        // The credentials provider is installed empty and receives an entry only when a proxy with
        // a username is configured.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        builder.setDefaultCredentialsProvider(credentialsProvider);

        builder.addInterceptorLast(new HttpClientInterceptor());

        // Configure SSL
        if (configuration.isAllowUntrustedServer()) {
            // With this option every certificate chain is accepted and host names are not checked.
            builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial((certChain, authType) -> true).build());
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        // Configure proxy
        Proxy proxy = configuration.getProxy();
        if (proxy != null) {
            // Only the host and port of the settings proxy are used to route requests.
            HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
            builder.setRoutePlanner(new DefaultProxyRoutePlanner(proxyHost));
            if (proxy.getUsername() != null) {
                // The credentials are scoped to the proxy's host and port, so they are offered
                // only to that proxy.
                credentialsProvider.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            }
        }

        // Set socket and connection timeouts
        builder.setDefaultRequestConfig(RequestConfig.custom()
                .setSocketTimeout(10_000)
                .setConnectTimeout(5_000)
                .build());

        builder.setUserAgent("gradle-enterprise-maven-extension/" + CurrentBuildAgentVersion.get());
        return builder.build();
    }

    /**
     * A 200 without a Content-Type header, or with another MIME type such as application/json,
     * throws IOException. Parameters such as charset are ignored in the comparison, and the body
     * is always decoded as UTF-8.
     */
    private EntitlementResult<EntitlementToken> handleResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200) {
            Header contentTypeHeader = response.getEntity().getContentType();
            if (contentTypeHeader != null && "application/jwt".equals(ContentType.parse(contentTypeHeader.getValue()).getMimeType())) {
                try (Reader reader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)) {
                    String jwt = CharStreams.toString(reader);
                    return EntitlementResult.success(tokenVerifier.verify(jwt));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("Failed to verify token", e);
                }
            } else {
                throw new IOException("Unexpected content type: " + contentTypeHeader);
            }
        } else {
            return EntitlementResult.failure(errorMessage(response));
        }
    }

    /**
     * The message from ErrorResponse is preferred. Otherwise one is built from the status line;
     * for example, a 503 with reason Service Unavailable ends in ": 503 Service Unavailable.".
     */
    private String errorMessage(HttpResponse response) {
        Optional<String> message = ErrorResponse.fromResponse(response).getMessage();
        return message.orElseGet(() -> {
            String status = response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
            return "Gradle Enterprise features were not enabled due to an unexpected error while contacting Gradle Enterprise: " + status + ".";
        });
    }

}
