/*
 * Requests a build scan upload token by POSTing JSON to a token URL on the server. The JSON
 * describes the build tool, the agent, the build invocation id, the payload size and an optional
 * access key. The response is parsed into a ScanTokenResponse and returned unexamined. Network
 * errors are retried by a RetryPolicy that logs each remaining attempt. Serialization happens in
 * memory before the request is built, so a serialization failure surfaces as a RuntimeException
 * from requestToken itself.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.scan.agent.client.api.publish.ScanTokenResponse;
import com.torronix.scan.agent.client.http.ConnectionSpec;
import com.torronix.scan.agent.client.http.HttpClient;
import com.torronix.scan.agent.client.http.request.HttpBody;
import com.torronix.scan.agent.client.http.request.HttpRequest;
import com.torronix.scan.agent.client.http.request.Payload;
import com.torronix.scan.agent.client.http.request.RetryPolicy;
import com.torronix.scan.agent.client.http.result.ApiResult;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.logging.LoggingController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;

final class ScanTokenRequestor implements TokenRequestor {
    private final LoggingController logger;
    private final BuildAgentToolVersion buildAgentToolVersion;

    ScanTokenRequestor(LoggingController logger, BuildAgentToolVersion buildAgentToolVersion) {
        this.logger = logger;
        this.buildAgentToolVersion = buildAgentToolVersion;
    }

    @Override
    public ApiResult<ScanTokenResponse> requestToken(ConnectionSpec connectionSpec, String buildInvocationId, long payloadSize, Optional<String> accessKey) {
        URL resultTokenUrl = tokenUrl(connectionSpec);
        // An absent access key is stored as null so that serialization can leave the field out.
        TokenRequest tokenRequest = new TokenRequest(buildAgentToolVersion.toolType.getLowerName(), buildAgentToolVersion.toolVersion.asString(), buildAgentToolVersion.agentVersion.asString(), buildInvocationId, payloadSize, accessKey.orElse(null));

        // ScanPublisherImpl decides whether the returned result is a failure, a rejection or a
        // granted token.
        return new HttpClient().execute(new HttpRequest<ScanTokenResponse>(
            createRetryPolicy(connectionSpec),
            resultTokenUrl,
            HttpRequest.HttpMethod.POST,
            Optional.of(new HttpBody("application/vnd.gradle.scan-token-request+json", Payload.of(serializeTokenRequest(tokenRequest)))),
            ScanTokenResponse::parse
        ));
    }

    /**
     * Only the connection and retry logging are configured; unlike the upload request, no timeout
     * is set on this policy.
     */
    private RetryPolicy createRetryPolicy(ConnectionSpec connectionSpec) {
        return RetryPolicy.configure(b -> b
            .connection(connectionSpec)
            .onRetry((exception, retriesRemaining) -> {
                // With one attempt left the log reads "1 retry remaining", and with two it reads
                // "2 retries remaining".
                String retryOrRetries = (retriesRemaining == 1) ? "retry" : "retries";
                logger.info(String.format("Publishing build scan failed due to network error '%s' (%s %s remaining)...", exception, retriesRemaining, retryOrRetries));
            })
        );
    }

    private URL tokenUrl(ConnectionSpec connectionSpec) {
        // The path is built from the fixed prefix, the tool type's lower name, the agent version
        // and "token", so the endpoint varies with the agent version.
        return connectionSpec.server.buildUrlWithPath("scans/publish", buildAgentToolVersion.toolType.getLowerName(), buildAgentToolVersion.agentVersion.asString(), "token");
    }

    private static byte[] serializeTokenRequest(final TokenRequest tokenRequest) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closing the generator at the end of the try block flushes buffered output into the byte
        // stream, which is why toByteArray is called only afterwards.
        try (JsonGenerator json = new JsonFactory().createGenerator(outputStream)) {
            json.writeStartObject();
            json.writeStringField("buildToolType", tokenRequest.buildToolType);
            json.writeStringField("buildToolVersion", tokenRequest.buildToolVersion);
            json.writeStringField("buildAgentVersion", tokenRequest.buildAgentVersion);
            json.writeStringField("providedBuildId", tokenRequest.providedBuildId);
            // Written as a JSON number, for example 1048576 rather than "1048576".
            json.writeNumberField("payloadSize", tokenRequest.payloadSize);
            // When there is no key the field is omitted entirely rather than written as null.
            if (tokenRequest.accessKey != null) {
                json.writeStringField("accessKey", tokenRequest.accessKey);
            }
            json.writeEndObject();
        } catch (IOException e) {
            // Rethrown unchecked so requestToken declares no checked exceptions;
            // ScanPublisherImpl.requestToken catches it and reports it through reportError.
            throw new RuntimeException(e);
        }

        return outputStream.toByteArray();
    }

    /**
     * Immutable holder for the request fields, which serializeTokenRequest writes in declaration
     * order.
     */
    private static final class TokenRequest {
        final String buildToolType;
        final String buildToolVersion;
        final String buildAgentVersion;
        final String providedBuildId;
        final long payloadSize;
        @Nullable final String accessKey;

        TokenRequest(String buildToolType, String buildToolVersion, String buildAgentVersion, String providedBuildId, long payloadSize, @Nullable String accessKey) {
            this.buildToolType = buildToolType;
            this.buildToolVersion = buildToolVersion;
            this.buildAgentVersion = buildAgentVersion;
            this.providedBuildId = providedBuildId;
            this.payloadSize = payloadSize;
            this.accessKey = accessKey;
        }

    }
}
