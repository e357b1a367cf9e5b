/*
 * Asks the server for a scan token by POSTing a JSON description of the build tool, agent,
 * invocation and payload size to a versioned publish endpoint. It returns the parsed
 * BuildScanCreationResponse without interpreting it. createBuildScan builds the URL, the
 * TokenRequest value and its JSON body, then runs one ApiClient request whose retries are only
 * logged.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.scan.agent.tool.BuildAgentToolVersion;
import com.torronix.scan.common.api.http.ApiClient;
import com.torronix.scan.common.api.http.ConnectionSpec;
import com.torronix.scan.common.api.http.request.ApiRequest;
import com.torronix.scan.common.api.http.request.ContentBody;
import com.torronix.scan.common.api.http.request.RequestOptions;
import com.torronix.scan.common.api.http.request.UploadMetadata;
import com.torronix.scan.common.api.http.result.ApiResult;
import com.torronix.scan.common.api.model.publish.BuildScanCreationResponse;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.logging.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;

final class TokenRequestor implements BuildScanCreator {

    private final Logger2 logger;
    private final BuildAgentToolVersion toolVersion;

    TokenRequestor(
        Logger2 logger,
        BuildAgentToolVersion toolVersion
        ) {
        this.logger = logger;
        this.toolVersion = toolVersion;
    }

    /**
     * The invocation ID is sent as providedBuildId, and an empty access key becomes null, which
     * serialize leaves out of the JSON.
     */
    @Override
    public ApiResult<BuildScanCreationResponse> createBuildScan(ConnectionSpec connectionSpec, String invocationId, long payloadSize, Optional<String> accessKey) {
        URL tokenUrl = tokenUrl(connectionSpec);
        TokenRequest tokenRequest = new TokenRequest(
            toolVersion.buildToolType.key(),
            toolVersion.toolVersion.asString(),
            toolVersion.buildAgentVersion.asString(),
            invocationId,
            payloadSize,
            accessKey.orElse(null)
        );
        ApiClient apiClient = new ApiClient();
        final ApiRequest<BuildScanCreationResponse> request = new ApiRequest<>(
            retryPolicy(connectionSpec),
            tokenUrl,
            ApiRequest.HttpMethod.POST,
            Optional.of(new ContentBody("application/vnd.gradle.scan-token-request+json", UploadMetadata.of(serialize(tokenRequest)))),
            BuildScanCreationResponse::parse
        );
        // Failures come back inside the ApiResult for BuildScanPublisher to classify; a
        // RuntimeException from serialize is thrown before any request is sent.
        return apiClient.execute(request);
    }

    /**
     * Sets no timeout and only logs network retries; the wording turns singular at one remaining,
     * as in "(1 retry remaining)" versus "(3 retries remaining)".
     */
    private RequestOptions retryPolicy(ConnectionSpec connectionSpec) {
        return RequestOptions.create(builder -> builder.connection(connectionSpec).onRetry((exception, retriesRemaining) -> {
            String retryOrRetries = retriesRemaining == 1 ? "retry" : "retries";
            logger.lifecycle(String.format("Publishing build scan failed due to network error '%s' (%s %s remaining)...", exception, retriesRemaining, retryOrRetries));
        }));
    }


    /**
     * The path is the API's scans/publish resource followed by the tool key, the agent version and
     * token; how the segments are joined and escaped is up to apiUrl.
     */
    private URL tokenUrl(ConnectionSpec connectionSpec) {
        return connectionSpec.server.apiUrl(
            "scans/publish",
            new String[]{
                toolVersion.buildToolType.key(),
                toolVersion.buildAgentVersion.asString(),
                "token"
            }
        );
    }

    /**
     * Writes the fields in a fixed order, with payloadSize as a JSON number and accessKey only
     * when present, for example {"buildToolType":"k",...,"payloadSize":1024}. try-with-resources
     * closes the generator before toByteArray, which flushes its buffered output into the stream;
     * reading the bytes inside the block could yield an incomplete document. An IOException is
     * rethrown unchecked.
     */
    private static byte[] serialize(TokenRequest tokenRequest) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (JsonGenerator generator = new JsonFactory().createGenerator(baos)) {
            generator.writeStartObject();
            generator.writeStringField("buildToolType", tokenRequest.buildToolType);
            generator.writeStringField("buildToolVersion", tokenRequest.buildToolVersion);
            generator.writeStringField("buildAgentVersion", tokenRequest.buildAgentVersion);
            generator.writeStringField("providedBuildId", tokenRequest.providedBuildId);
            generator.writeNumberField("payloadSize", tokenRequest.payloadSize);
            if (tokenRequest.accessKey != null) {
                generator.writeStringField("accessKey", tokenRequest.accessKey);
            }
            generator.writeEndObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return baos.toByteArray();
    }

    /**
     * accessKey is the field marked nullable and the one serialize omits when null.
     */
    private static final class TokenRequest {
        final String buildToolType;
        final String buildToolVersion;
        final String buildAgentVersion;
        final String providedBuildId;
        final long payloadSize;
        @Nullable
        final String accessKey;

        TokenRequest(
            String buildToolType,
            String buildToolVersion,
            String buildAgentVersion,
            String providedBuildId,
            long payloadSize,
            @Nullable String accessKey) {
            this.buildToolType = buildToolType;
            this.buildToolVersion = buildToolVersion;
            this.buildAgentVersion = buildAgentVersion;
            this.providedBuildId = providedBuildId;
            this.payloadSize = payloadSize;
            this.accessKey = accessKey;
        }
    }


}
