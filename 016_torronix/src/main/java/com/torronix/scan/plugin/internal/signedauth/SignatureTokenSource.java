/*
 * Obtains a short-lived access token by POSTing a signed request to the server's api/auth/token
 * path. getAccessToken builds a RequestSigner from the connection's primary mTLS configuration and
 * makes up to two attempts. On each attempt, requestToken signs the method, URI and a possibly
 * clock-adjusted instant, then sends the signature, client certificates and host as headers. The
 * nested TokenResult reads the reply either as a plain-text token or as a problem JSON failure.
 * The failure's Date header feeds the clockOffset field, which persists on the instance between
 * calls.
 */
package com.torronix.scan.plugin.internal.signedauth;

import com.torronix.enterprise.java.time.Clock;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.SigningInfo;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.network.config.HttpClient;
import com.torronix.scan.agent.network.config.RequestUrl;
import com.torronix.scan.agent.network.config.ServerConnection;
import com.torronix.scan.agent.network.config.request.HttpRequest;
import com.torronix.scan.agent.network.config.request.HttpRequest.HttpMethod;
import com.torronix.scan.agent.network.config.request.RequestBuilder;
import com.torronix.scan.agent.network.config.response.HttpResponse;
import com.torronix.scan.agent.network.config.response.RequestResult;
import com.torronix.scan.plugin.internal.Strings;

import java.io.IOException;
import java.security.SignatureException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SignatureTokenSource implements TokenSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureTokenSource.class);
    private static final String[] TOKEN_PATH_SEGMENTS = new String[]{"api", "auth", "token"};

    private final Clock clock;
    private final HttpClient httpClient;
    /**
     * Server clock minus local clock, added to the signing instant. It starts at zero and keeps
     * its last value for later calls on this instance.
     */
    private Duration clockOffset = Duration.ZERO;

    SignatureTokenSource(Clock clock, HttpClient httpClient) {
        this.clock = clock;
        this.httpClient = httpClient;
    }

    @Override
    public Optional<String> getAccessToken(ServerConnection connectionSpec) {
        // Calls get on the mTLS Optional, so the configuration must be present;
        // SignatureAuthInterceptor only reaches here when it is. createConfig throws
        // IllegalArgumentException when no usable key or client certificate is configured.
        RequestSigner requestSigner = RequestSigner.create(SigningConfig.createConfig(connectionSpec, connectionSpec.settings.mtlsConfiguration.get()));

        try {
            // Two attempts: the second signs with any offset learned from a failure reply to the
            // first. A transport failure on the first attempt is retried without logging; only a
            // failure on the last attempt is logged as an error.
            int attempts = 2;
            while (attempts > 0) {
                Instant now = clock.now();
                RequestResult<TokenResult> result = requestToken(connectionSpec, now.plus(clockOffset), requestSigner);
                attempts--;
                if (result.isFailure()) {
                    if (attempts <= 0) {
                        LOGGER.error("Failed to obtain short-lived access token via signature authentication", result.getFailure().getException());
                    }
                } else {
                    TokenResult tokenResult = result.getValue();
                    if (tokenResult.success != null) {
                        LOGGER.debug("Successfully obtained short-lived access token via signature authentication");
                        return Optional.of(tokenResult.success.accessToken);
                    }
                    // Align the next attempt with the server's clock, taken from its Date header
                    if (tokenResult.failure != null && tokenResult.failure.date != null) {
                        // Example: if the server's Date is 30 seconds ahead of the local clock,
                        // the offset becomes +30s and the retry signs with now + 30s.
                        clockOffset = Duration.between(clock.now(), tokenResult.failure.date);
                    }
                    if (attempts > 0) {
                        LOGGER.debug("Signature authentication request failed; retrying with clock offset from server: {}", clockOffset);
                    } else {
                        // A result with neither success nor failure set is reported as unknown
                        // error.
                        String error = tokenResult.failure != null ? tokenResult.failure.message : "unknown error";
                        LOGGER.error("Signature authentication request failed ({})", error);
                    }
                }
            }
        } catch (SignatureException e) {
            // A signing failure ends all attempts at once and the method returns empty.
            LOGGER.error("Failed to sign short-lived access token authentication request", e);
        }

        return Optional.empty();
    }

    /**
     * Signs before building the request so one signingInfo fills both signature headers. The
     * shared label sig ties the signature entry to its metadata entry.
     */
    private RequestResult<TokenResult> requestToken(
        ServerConnection connectionSpec,
        Instant now,
        RequestSigner requestSigner) throws SignatureException {
        String sigLabel = "sig";
        HttpMethod httpMethod = HttpMethod.POST;
        RequestUrl url = connectionSpec.server.resolve(TOKEN_PATH_SEGMENTS);
        SigningConfig config = requestSigner.getConfig();
        SigningInfo signingInfo = requestSigner.sign(httpMethod, url.uri, now);
        RequestBuilder requestBuilder = RequestBuilder.create(connectionSpec.settings, requestHeaderBuilder -> {
            requestHeaderBuilder.addHeader("signature", String.format("%s=%s", sigLabel, signingInfo.getSerializedSignature()));
            requestHeaderBuilder.addHeader("signature-input", String.format("%s=%s", sigLabel, signingInfo.getSerializedSignatureMetadata()));
            requestHeaderBuilder.addHeader("client-cert", config.clientCertHeader);
            // Each remaining configured certificate goes in its own client-cert-chain header, in
            // configuration order.
            config.clientCertChain.forEach(chainElement -> requestHeaderBuilder.addHeader("client-cert-chain", chainElement));
            // The client-cert and host header values come from the same SigningConfig fields the
            // signer covers, so what is sent matches what was signed.
            requestHeaderBuilder.addHeader("x-develocity-host", config.signatureHost);
        });
        // Sends no body; TokenResult::parseResponse turns the reply into a TokenResult.
        return httpClient.execute(new HttpRequest<>(
            requestBuilder,
            url,
            httpMethod,
            Optional.empty(),
            TokenResult::parseResponse));
    }

    private static final class TokenValue {
        final String accessToken;

        TokenValue(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    private static final class ErrorInfo {
        final String message;
        @Nullable
        final Instant date;

        ErrorInfo(String message, @Nullable Instant date) {
            this.message = message;
            this.date = date;
        }
    }

    /**
     * Holds exactly one of success or failure when built through its factories.
     */
    private static final class TokenResult {
        @Nullable
        final TokenValue success;
        @Nullable
        final ErrorInfo failure;

        TokenResult(@Nullable TokenValue success, @Nullable ErrorInfo failure) {
            this.success = success;
            this.failure = failure;
        }

        static TokenResult success(String accessToken) {
            return new TokenResult(new TokenValue(accessToken), null);
        }

        static TokenResult failure(ErrorInfo errorInfo) {
            return new TokenResult(null, errorInfo);
        }

        private static TokenResult parseResponse(HttpResponse response) throws IOException {
            // String.valueOf turns a missing content type into the text null, which matches
            // neither branch and so leads to the unexpected-response exception. Prefix matching
            // lets parameters such as charset follow the media type.
            String contentType = String.valueOf(response.getContentType());
            if (contentType.startsWith("text/plain")) {
                return parseTextPlain(response);
            } else if (contentType.startsWith("application/problem+json")) {
                return parseProblemJson(response);
            } else {
                throw response.unexpectedResponse();
            }
        }

        private static TokenResult parseTextPlain(HttpResponse response) throws IOException {
            // The whole body is taken as the token text.
            return success(Strings.readToString(response.getBody()));
        }

        private static TokenResult parseProblemJson(HttpResponse response) throws IOException {
            String error;
            // Example: status 401 with message bad signature gives error status 401: bad
            // signature; with no message it gives error status 401.
            String message = (String) response.getJsonBody().get("message");
            if (message == null) {
                error = String.format("error status %d", response.getStatusCode());
            } else {
                error = String.format("error status %d: %s", response.getStatusCode(), message);
            }
            return failure(new ErrorInfo(error, parseDateHeader(response)));
        }

        @Nullable
        private static Instant parseDateHeader(HttpResponse response) {
            // A missing date header gives null, so no offset is learned; a header not in RFC 1123
            // form makes ZonedDateTime.parse throw.
            return Optional.ofNullable(response.getHeader("date"))
                .map(dateHeader -> ZonedDateTime.parse(dateHeader, DateTimeFormatter.RFC_1123_DATE_TIME))
                .map(ChronoZonedDateTime::toInstant)
                .orElse(null);
        }
    }

}
