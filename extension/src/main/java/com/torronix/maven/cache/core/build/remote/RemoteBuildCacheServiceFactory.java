package com.torronix.maven.cache.core.build.remote;

import com.torronix.maven.cache.config.RemoteConfiguration;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpHeaders;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpHost;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequest;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpStatus;
import com.torronix.maven.extension.internal.dep.org.apache.http.auth.AuthScope;
import com.torronix.maven.extension.internal.dep.org.apache.http.auth.UsernamePasswordCredentials;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.CredentialsProvider;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.config.RequestConfig;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.methods.CloseableHttpResponse;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.methods.HttpGet;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.methods.HttpPut;
import com.torronix.maven.extension.internal.dep.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.torronix.maven.extension.internal.dep.org.apache.http.entity.AbstractHttpEntity;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.client.BasicCredentialsProvider;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.client.CloseableHttpClient;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.client.HttpClientBuilder;
import com.torronix.maven.extension.internal.dep.org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import com.torronix.maven.extension.internal.dep.org.apache.http.ssl.SSLContextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.settings.Proxy;
import org.gradle.caching.BuildCacheEntryReader;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;

/**
 * Builds the HTTP service of the remote build cache: an entry is GET and PUT at the cache URL
 * resolved with the key's hash, and a miss is a 404.
 */
@Singleton
public class RemoteBuildCacheServiceFactory {

    @Inject
    public RemoteBuildCacheServiceFactory() {
    }

    public BuildCacheService create(RemoteConfiguration configuration) {
        URI root = Objects.requireNonNull(configuration.getUrl());
        String authorization = null;
        if (configuration.getUsername() != null && configuration.getPassword() != null) {
            // Sent with every request, so a PUT body is not sent twice for a challenge.
            String credentials = configuration.getUsername() + ":" + configuration.getPassword();
            authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        }
        return new HttpBuildCacheService(root, authorization, createHttpClient(configuration));
    }

    private static CloseableHttpClient createHttpClient(RemoteConfiguration configuration) {
        HttpClientBuilder builder = HttpClientBuilder.create();
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        builder.setDefaultCredentialsProvider(credentialsProvider);
        if (configuration.isAllowUntrustedServer()) {
            try {
                builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial((certChain, authType) -> true).build());
            } catch (Exception e) {
                throw new IllegalStateException("Could not set up the remote build cache connection.", e);
            }
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        Proxy proxy = configuration.getProxy();
        if (proxy != null) {
            HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
            builder.setRoutePlanner(new DefaultProxyRoutePlanner(proxyHost));
            if (proxy.getUsername() != null) {
                credentialsProvider.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            }
        }
        builder.setDefaultRequestConfig(RequestConfig.custom()
            .setSocketTimeout(10_000)
            .setConnectTimeout(5_000)
            .build()
        );
        return builder.build();
    }

    private static final class HttpBuildCacheService implements BuildCacheService {
        private final URI root;
        private final String authorization;
        private final CloseableHttpClient httpClient;

        private HttpBuildCacheService(URI root, String authorization, CloseableHttpClient httpClient) {
            this.root = root;
            this.authorization = authorization;
            this.httpClient = httpClient;
        }

        @Override
        public boolean load(BuildCacheKey key, BuildCacheEntryReader reader) throws BuildCacheException {
            // The key is resolved against the root, which ends with "/".
            HttpGet get = new HttpGet(root.resolve(key.getHashCode()));
            authorize(get);
            try (CloseableHttpResponse response = httpClient.execute(get)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    return false;
                }
                if (statusCode != HttpStatus.SC_OK) {
                    throw failure("load", get.getURI(), statusCode);
                }
                try (InputStream content = response.getEntity().getContent()) {
                    reader.readFrom(content);
                }
                return true;
            } catch (IOException e) {
                throw new BuildCacheException("Could not load entry " + key.getHashCode() + " from " + get.getURI() + ".", e);
            }
        }

        @Override
        public void store(BuildCacheKey key, BuildCacheEntryWriter writer) throws BuildCacheException {
            HttpPut put = new HttpPut(root.resolve(key.getHashCode()));
            authorize(put);
            put.setEntity(new EntryEntity(writer));
            try (CloseableHttpResponse response = httpClient.execute(put)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode < 200 || statusCode >= 300) {
                    throw failure("store", put.getURI(), statusCode);
                }
            } catch (IOException e) {
                throw new BuildCacheException("Could not store entry " + key.getHashCode() + " at " + put.getURI() + ".", e);
            }
        }

        private void authorize(HttpRequest request) {
            if (authorization != null) {
                request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
            }
        }

        private static BuildCacheException failure(String verb, URI uri, int statusCode) {
            return new BuildCacheException("Could not " + verb + " entry at " + uri + ": the server answered " + statusCode + ".");
        }

        @Override
        public void close() throws IOException {
            httpClient.close();
        }
    }

    /**
     * Streams the entry from its writer with the size it reports.
     */
    private static final class EntryEntity extends AbstractHttpEntity {
        private final BuildCacheEntryWriter writer;

        private EntryEntity(BuildCacheEntryWriter writer) {
            this.writer = writer;
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        @Override
        public long getContentLength() {
            return writer.getSize();
        }

        @Override
        public InputStream getContent() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void writeTo(OutputStream output) throws IOException {
            writer.writeTo(output);
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }
}
