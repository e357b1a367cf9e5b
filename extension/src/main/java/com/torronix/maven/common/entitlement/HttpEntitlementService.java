/*
 * Fetches an entitlement token from the server over HTTP. getToken resolves the endpoint, builds a
 * new client per call with proxy, TLS and timeout settings, and runs a GET with handleResponse as
 * the response handler. A 200 reply with an application/jwt body is verified into a token; other
 * statuses become an error Result whose text comes from ErrorResponseParser or the status line.
 * Any exception thrown inside the try, including verification failure and an unexpected content
 * type, is caught in getToken, logged and turned into a generic error Result.
 */
package com.torronix.maven.common.entitlement;

import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.logging.ScanLog;
import com.torronix.maven.extension.internal.dep.com.google.common.io.CharStreams;
import com.torronix.maven.extension.internal.dep.org.apache.http.Header;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpHost;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponse;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpStatus;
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
class HttpEntitlementService implements ConnectivityService {

    private static final ScanLog log = MavenLoggers.getLogger(HttpEntitlementService.class);

    private final TokenVerifier tokenVerifier;

    @Inject
    public HttpEntitlementService(TokenVerifier tokenVerifier) {
        this.tokenVerifier = tokenVerifier;
    }

    @Override
    public Result<EntitlementToken> getToken(GradleEnterpriseServerConfiguration configuration) {
        // The relative path is resolved per java.net.URI.resolve, so a base URL whose path lacks a
        // trailing slash has its last segment replaced. A null URL throws NullPointerException
        // here, before the try, instead of returning an error Result.
        URI uri = Objects.requireNonNull(configuration.getUrl()).resolve("entitlements/maven-extension");
        // The client exists only for this one request and is closed when the try block ends.
        try (CloseableHttpClient httpClient = createHttpClient(configuration)) {
            // Executing with a handler lets the client release the connection after handleResponse
            // returns or throws.
            return httpClient.execute(new HttpGet(uri), this::handleResponse);
        } catch (Exception ex) {
            log.warn("Unexpected error while contacting Gradle Enterprise server at {}", uri, ex);
            return Result.error("Gradle Enterprise features were not enabled due to an unexpected error while contacting Gradle Enterprise.");
        }
    }

    private CloseableHttpClient createHttpClient(GradleEnterpriseServerConfiguration configuration) throws Exception {
        HttpClientBuilder builder = HttpClientBuilder.create();
        // The credentials provider is installed always, but it only receives credentials for an
        // authenticated proxy.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        builder.setDefaultCredentialsProvider(credentialsProvider);
        builder.addInterceptorLast(new RequestInterceptor());
        // With this option set, every certificate chain is accepted and host names are not checked
        // against the certificate.
        if (configuration.isAllowUntrustedServer()) {
            builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial((certChain, authType) -> true).build());
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        Proxy proxy = configuration.getProxy();
        if (proxy != null) {
            HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
            // Proxy host and port come from the Maven settings proxy, and every request is routed
            // through it.
            builder.setRoutePlanner(new DefaultProxyRoutePlanner(proxyHost));
            if (proxy.getUsername() != null) {
                // Credentials are scoped to the proxy host only, and are added only when a
                // username is configured; the password is passed as given.
                credentialsProvider.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            }
        }
        // Timeouts are in milliseconds: 5 seconds to connect and 10 seconds of inactivity while
        // waiting for data.
        builder.setDefaultRequestConfig(RequestConfig.custom()
            .setSocketTimeout(10_000)
            .setConnectTimeout(5_000)
            .build()
        );
        builder.setUserAgent("gradle-enterprise-maven-extension/" + CurrentBuildAgentVersion.get());
        return builder.build();
    }

    private Result<EntitlementToken> handleResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        // Only 200 counts as success; any other code, including other 2xx codes, goes to the error
        // branch.
        if (statusCode == HttpStatus.SC_OK) {
            Header contentTypeHeader = response.getEntity().getContentType();

            // Parameters are ignored, so "application/jwt; charset=UTF-8" is accepted; a missing
            // header or any other type is rejected.
            if (contentTypeHeader != null && "application/jwt".equals(ContentType.parse(contentTypeHeader.getValue()).getMimeType())) {
                String jwt;
                // The body is always decoded as UTF-8, whatever charset the header declares.
                try (Reader reader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)) {
                    jwt = CharStreams.toString(reader);
                }
                try {
                    return Result.of(tokenVerifier.verify(jwt));
                } catch (GeneralSecurityException e) {
                    // Verification failure is rethrown unchecked so it leaves the handler and
                    // reaches the catch in getToken, which returns the generic error.
                    throw new IllegalStateException("Failed to verify token", e);
                }
            } else {
                // When the header is missing, the message reads "Unexpected content type: null".
                throw new IOException("Unexpected content type: " + contentTypeHeader);
            }
        } else {
            return Result.error(errorMessage(response));
        }
    }

    private String errorMessage(HttpResponse response) {
        Optional<String> message = ErrorResponseParser.fromResponse(response).getMessage();
        // Without a parsed body message, a 503 reply with reason "Service Unavailable" becomes the
        // generic text ending in ": 503 Service Unavailable.".
        return message.orElseGet(() -> {
            String status = response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
            return "Gradle Enterprise features were not enabled due to an unexpected error while contacting Gradle Enterprise: " + status + ".";
        });
    }

}
