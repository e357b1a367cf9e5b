/*
 * Fetches an entitlement token from the configured server over HTTP and turns the outcome into an
 * EntitlementResult. resolve builds a fresh HttpClient for each call, applying proxy, TLS trust,
 * timeouts and user agent from the configuration, then sends one GET. handleResponse accepts only
 * a 200 response with a JWT content type and verifies its body through TokenVerifier. Any other
 * status becomes a failure message built by describeFailure. Any exception from building the
 * client, sending the request or handling the response is logged, and resolve returns a generic
 * failure instead.
 */
package com.torronix.maven.common.token;

import com.torronix.util.StringHelpers;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.common.logging.Logger2;
import com.torronix.maven.common.logging.LoggerFactory2;
import com.torronix.maven.extension.internal.dep.com.google.common.io.CharStreams;
import com.torronix.maven.extension.internal.dep.org.apache.http.Header;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpHost;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponse;
import com.torronix.maven.extension.internal.dep.org.apache.http.auth.AuthScope;
import com.torronix.maven.extension.internal.dep.org.apache.http.auth.Credentials;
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

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;

import org.apache.maven.settings.Proxy;

@Singleton
class EntitlementClient implements EntitlementProvider {

    private static final Logger2 LOGGER = LoggerFactory2.getLogger(EntitlementClient.class);

    private final TokenVerifier tokenVerifier;

    @Inject
    public EntitlementClient(TokenVerifier tokenVerifier) {
        this.tokenVerifier = tokenVerifier;
    }

    @Override
    public EntitlementResult<EntitlementToken> resolve(GradleEnterpriseServerConfiguration config) {
        // A null URL throws here, before the try, so it is not turned into a failure result.
        // URI.resolve replaces the last path segment unless the base ends in a slash: base path
        // /ci/ gives /ci/entitlements/maven-extension, while /ci gives
        // /entitlements/maven-extension.
        URI endpointUri = Objects.requireNonNull(config.getUrl()).resolve("entitlements/maven-extension");
        // The client is closed after each call; passing a response handler makes execute consume
        // the response before returning.
        try (CloseableHttpClient httpClient = createHttpClient(config)) {
            return httpClient.execute(new HttpGet(endpointUri), this::handleResponse);
        } catch (Exception e) {
            LOGGER.warn("Unexpected error while contacting Gradle Enterprise server at {}", endpointUri, e);
            return EntitlementResult.failure("Gradle Enterprise features were not enabled due to an unexpected error while contacting Gradle Enterprise.");
        }
    }

    private static CloseableHttpClient createHttpClient(GradleEnterpriseServerConfiguration config) throws Exception {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

        // Registered even when empty; it is filled only when a proxy user name is configured.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

        httpClientBuilder.addInterceptorLast(new ClientDescriptorInterceptor());

        // The trust strategy accepts every certificate chain, and the no-op verifier accepts every
        // host name.
        if (config.isAllowUntrustedServer()) {
            SSLContext sslContext = new SSLContextBuilder()
                .loadTrustMaterial((chain, authType) -> true)
                .build();
            httpClientBuilder.setSSLContext(sslContext);
            httpClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        Proxy proxy = config.getProxy();
        if (proxy != null) {
            // The proxy host is built without a scheme argument, so HttpClient's default scheme is
            // used.
            HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
            httpClientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(proxyHost));

            // Credentials are set only for a non-empty user name; a null password is sent as an
            // empty string.
            if (!StringHelpers.isEmpty(proxy.getUsername())) {
                Credentials proxyCredentials = new UsernamePasswordCredentials(
                    proxy.getUsername(),
                    StringHelpers.nullToEmpty(proxy.getPassword())
                );
                // Scoped to the proxy's host and port, so the credentials are offered only to the
                // proxy.
                credentialsProvider.setCredentials(new AuthScope(proxyHost), proxyCredentials);
            }
        }

        // Values are in milliseconds: 10 seconds to wait for data and 5 seconds to connect.
        RequestConfig requestConfig = RequestConfig.custom()
            .setSocketTimeout(10000)
            .setConnectTimeout(5000)
            .build();
        httpClientBuilder.setDefaultRequestConfig(requestConfig);
        httpClientBuilder.setUserAgent("gradle-enterprise-maven-extension/" + CurrentBuildAgentVersion.get().asString());

        return httpClientBuilder.build();
    }

    private EntitlementResult<EntitlementToken> handleResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        // Only 200 counts as success; any other status, including another 2xx, goes to
        // describeFailure.
        if (statusCode == 200) {
            Header contentTypeHeader = response.getEntity().getContentType();
            // Only the parsed MIME type is compared, so parameters such as a charset suffix are
            // ignored. A missing header also throws.
            if (contentTypeHeader == null || !"application/jwt".equals(ContentType.parse(contentTypeHeader.getValue()).getMimeType())) {
                throw new IOException("Unexpected content type: " + contentTypeHeader);
            } else {
                // The whole body is read as UTF-8 into one string before it is verified.
                try (Reader charStream = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)) {
                    String jwt = CharStreams.toString(charStream);
                    return EntitlementResult.success(tokenVerifier.verify(jwt));
                } catch (GeneralSecurityException e) {
                    // Wrapped so the exception escapes the handler; resolve's catch then turns it
                    // into the generic failure.
                    throw new IllegalStateException("Failed to verify token", e);
                }
            }
        } else {
            return EntitlementResult.failure(describeFailure(response));
        }
    }

    /**
     * Uses the message from the error body if ErrorResponse finds one; otherwise, for example,
     * status 503 with reason Service Unavailable ends the fallback text with ": 503 Service
     * Unavailable."
     */
    private static String describeFailure(HttpResponse response) {
        return ErrorResponse.from(response)
            .getMessage()
            .orElseGet(() -> {
                String statusDescription = response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
                return "Gradle Enterprise features were not enabled due to an unexpected error while contacting Gradle Enterprise: " + statusDescription + ".";
            });
    }

}
