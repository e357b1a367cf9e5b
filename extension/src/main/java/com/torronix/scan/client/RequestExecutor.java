/*
 * Sends one HTTP request described by a Request, handling redirects and retries itself on top of
 * HttpURLConnection. execute starts a retry loop, each try walks a chain of at most five redirect
 * hops, and each hop opens, configures and sends one connection, then hands the response to the
 * request's reader. A redirect status travels back up from a hop as an HttpRetryException carrying
 * the Location header. Results and handled failures come back as an ExchangeResult holding either
 * the reader's value or a RequestFailure. Timeouts, credentials, proxy and TLS handling all come
 * from the request's ClientConfig.
 */
package com.torronix.scan.client;

import com.torronix.scan.client.exchange.ExceptionClassifier;
import com.torronix.scan.client.exchange.ExchangeResult;
import com.torronix.scan.client.exchange.HttpResponse2;
import com.torronix.scan.client.exchange.InvalidResponseException;
import com.torronix.scan.client.exchange.RequestContext;
import com.torronix.scan.client.exchange.RequestFailure;
import com.torronix.scan.client.exchange.ResponseException;
import com.torronix.scan.client.transport.Request;
import com.torronix.scan.client.transport.RequestBody;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class RequestExecutor {

    /**
     * Caps the requests in one redirect chain, counting the first: with 5, the original URL plus
     * four redirect targets are tried, and a fifth redirect response ends in a failure.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Encodes the access key header without trailing '=' padding; for example the two bytes "ab"
     * become "YWI" rather than "YWI=".
     */
    public static final Base64.Encoder UNPADDED_ENCODER = Base64.getEncoder().withoutPadding();

    static {
        // disable HTTP keep-alive for all connections
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Uses the configured retry count, so a config left at 0 retries makes a single try.
     */
    public <T> ExchangeResult<T> execute(Request<T> request) {
        return executeWithRetries(request, request.config.retries);
    }

    /**
     * Each try is a full redirect walk. Only failures holding a network error marked retryable are
     * tried again, and the listener is told before each new try. With retries 2, a request that
     * keeps failing that way is sent three times, and the listener sees remaining values 2 then 1.
     * Successes, reader failures and non-retryable errors return at once.
     */
    private static <T> ExchangeResult<T> executeWithRetries(Request<T> request, int retries) {
        ExchangeResult<T> result = executeFollowingRedirects(request);
        if (result.isFailure() && retries > 0) {
            RequestFailure failure = result.getFailure();
            if (failure.networkError != null && failure.networkError.retryable) {
                request.config.retryListener.onRetry(failure.networkError.exception, retries);
                return executeWithRetries(request, --retries);
            }
        }

        return result;
    }

    /**
     * Follows redirects by hand, since the connection's own following is switched off. Each hop
     * gets a fresh request ID and looks up the access key for that hop's host, so a redirect to
     * another host sends that host's key, if any. The same method and body go to every hop.
     */
    private static <T> ExchangeResult<T> executeFollowingRedirects(Request<T> request) {
        URL nextDestination = request.destination;
        // Collects every URL visited; each context gets an unmodifiable view of this list, which
        // at that point holds the hops so far including its own.
        List<URL> route = new ArrayList<>();
        // Declared outside the loop so the too-many-redirects failure can carry the last hop's
        // context.
        RequestContext resultContext = null;
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            route.add(nextDestination);

            resultContext = new RequestContext(
                nextDestination,
                UUID.randomUUID().toString(),
                request.config.accessKeyProvider.forHostname(nextDestination.getHost()),
                Collections.unmodifiableList(route)
            );

            try {
                return attempt(resultContext, request);
            } catch (HttpRetryException e) {
                String locationHeader = e.getLocation();
                // A redirect status with no Location header ends the walk as a classified
                // IOException failure instead of looping.
                if (locationHeader == null) {
                    return toResult(toFailure(resultContext, new IOException("Response was a redirect without a location header")));
                }

                try {
                    // Resolves the Location against the current hop, so a relative value such as
                    // "/next" keeps that hop's scheme, host and port.
                    nextDestination = new URL(nextDestination, locationHeader);
                } catch (MalformedURLException e1) {
                    return toResult(toFailure(resultContext, new IOException("Response redirection location is invalid: " + e1.getMessage())));
                }
            }
        }

        // Reached only when all five tries returned redirects; the message names the original URL,
        // not the last one.
        return toResult(toFailure(resultContext, new IOException("Maximum number of redirects reached following " + request.destination.toString())));
    }

    /**
     * Runs one hop: connect, send the body if any, read the status, then let the request's reader
     * turn the response into a value. Connection and send errors are classified into failures,
     * while a redirect status is thrown so the caller can move on to its target.
     */
    private static <T> ExchangeResult<T> attempt(RequestContext context, Request<T> request) throws HttpRetryException {
        final HttpURLConnection con;
        try {
            con = openConnection(context, request);
        } catch (IOException e) {
            return toResult(toFailure(context, e));
        }

        final int responseCode;
        try {
            con.connect();
            // The body is written again on every hop and every retry, so the BodyWriter must be
            // able to produce the same bytes more than once, matching the fixed length set in
            // openConnection.
            if (request.body.isPresent()) {
                try (OutputStream os = con.getOutputStream()) {
                    request.body.get().payload.writeTo(os);
                }
            }
            responseCode = con.getResponseCode();

            // Only the statuses in isRedirectStatus count; other 3xx codes such as 304 go to the
            // reader like any other response.
            if (isRedirectStatus(responseCode)) {
                throw new HttpRetryException(con.getResponseMessage(), responseCode, con.getHeaderField("Location"));
            }
        } catch (HttpRetryException e) {
            throw e;
        } catch (IOException e) {
            return toResult(toFailure(context, e));
        }

        // The response is closed once the reader returns or throws.
        try (HttpResponse2 response = new HttpResponse2(context, responseCode, con)) {
            return ExchangeResult.of(context, request.responseReader.read(response));
        } catch (InvalidResponseException e) {
            return toResult(RequestFailure.of(context, e.cause()));
        } catch (ResponseException e) {
            return toResult(toFailure(context, e.cause()));
        } catch (Exception e) {
            return toResult(RequestFailure.of(context, e));
        }
    }

    /**
     * Classifies the exception with ExceptionClassifier before wrapping it with the hop's context.
     */
    private static RequestFailure toFailure(RequestContext context, Exception e) {
        return RequestFailure.of(context, ExceptionClassifier.classify(e));
    }

    /**
     * Lets each failure path return an ExchangeResult typed to the caller's T.
     */
    private static <T> ExchangeResult<T> toResult(RequestFailure failure) {
        return ExchangeResult.of(failure);
    }

    /**
     * Builds, but does not connect, the connection for one hop; every header must be set here,
     * because an HttpURLConnection rejects request properties once it is connected.
     */
    private static HttpURLConnection openConnection(RequestContext context, Request<?> request) throws IOException {
        HttpURLConnection con = request.config.proxyConnector.openConnection(context.requestUrl);
        // Sets the socket factory and hostname check for HTTPS URLs; plain HTTP connections pass
        // through untouched.
        TlsMode.of(request.config.httpsRequiresTrust).apply(con);
        con.setInstanceFollowRedirects(false); // we want to handle redirects ourselves
        // Durations are cut to whole milliseconds; a zero value means no timeout for
        // HttpURLConnection.
        con.setConnectTimeout((int) request.config.connectTimeout.toMillis());
        con.setReadTimeout((int) request.config.readTimeout.toMillis());
        con.setUseCaches(false);
        con.setRequestMethod(request.method.name());

        if (request.body.isPresent()) {
            RequestBody body = request.body.get();
            con.setDoOutput(true);
            // Sends the body with a fixed Content-Length taken from the writer; writing fewer or
            // more bytes than length() makes the connection fail.
            con.setFixedLengthStreamingMode(body.payload.length());
            con.addRequestProperty("Content-Type", body.contentType);
        }

        // Takes a new value per hop and per retry, since each hop builds a fresh context.
        con.addRequestProperty("X-Request-ID", context.requestId);
        con.addRequestProperty("Accept-Encoding", "gzip");
        // Added only when the provider returned a key for this host; the key is UTF-8 encoded,
        // then Base64 encoded without padding.
        context.accessKey.ifPresent(key ->
            con.addRequestProperty("X-User-Access-Key", UNPADDED_ENCODER.encodeToString(key.getBytes(StandardCharsets.UTF_8)))
        );

        return con;
    }

    /**
     * True for 301, 302, 303, 307 and 308; the last two are written as numbers because
     * HttpURLConnection has no named constants for them.
     */
    private static boolean isRedirectStatus(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode == HttpURLConnection.HTTP_SEE_OTHER
            || responseCode == 307 // Temporary Redirect
            || responseCode == 308; // Permanent Redirect
    }

    /**
     * Chooses how HTTPS connections check the server. REQUIRED keeps the platform's default trust
     * managers and hostname check, while NOT_REQUIRED accepts any server certificate chain and any
     * hostname. Each constant builds its SSLContext once, when the enum is first used, and reuses
     * that socket factory for every connection.
     */
    @SuppressFBWarnings(value = {"SECWHV", "SECWTM"}, justification = "Using untrusted SSL is an explicit opt-in")
    public enum TlsMode {
        REQUIRED(false), NOT_REQUIRED(true);

        private final SSLSocketFactory socketFactory;
        private final boolean allowUntrusted;

        // Maps the config flag: true, the builder default, gives REQUIRED, and false gives
        // NOT_REQUIRED.
        static TlsMode of(boolean required) {
            return required ? REQUIRED : NOT_REQUIRED;
        }

        TlsMode(boolean allowUntrusted) {
            this.allowUntrusted = allowUntrusted;
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null trust managers make the context use the default ones; an exception here is
                // rethrown unchecked and surfaces as an error initialising the enum.
                sc.init(null, allowUntrusted ? trustAllManagers() : null, null);
                this.socketFactory = sc.getSocketFactory();
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        private static final HostnameVerifier ACCEPT_ALL_VERIFIER = (hostname, session) -> true;

        public void apply(HttpURLConnection connection) {
            if (connection instanceof HttpsURLConnection) {
                configureHttps((HttpsURLConnection) connection);
            }
        }

        private void configureHttps(HttpsURLConnection connection) {
            connection.setSSLSocketFactory(socketFactory);
            if (allowUntrusted) {
                connection.setHostnameVerifier(ACCEPT_ALL_VERIFIER);
            }
        }

        // Its check methods return without throwing, which is how any certificate chain passes.
        private static TrustManager[] trustAllManagers() {
            return new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
            };
        }
    }
}
