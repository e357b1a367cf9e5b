/*
 * Uploads an event payload by POST to the URL from the scan token, repeating the upload only when
 * the server answers with a failure it marks retryable. uploadArtifact starts uploadWithRetries
 * with two retries, so a payload can be sent up to three times. Network-level retries inside
 * ApiClient are separate and are only logged through the onRetry callback.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.common.api.http.ApiClient;
import com.torronix.scan.common.api.http.ConnectionSpec;
import com.torronix.scan.common.api.http.request.ApiRequest;
import com.torronix.scan.common.api.http.request.ContentBody;
import com.torronix.scan.common.api.http.request.RequestOptions;
import com.torronix.scan.common.api.http.request.UploadMetadata;
import com.torronix.scan.common.api.http.result.ApiResult;
import com.torronix.scan.common.api.model.publish.UploadResponse;
import com.torronix.scan.plugin.internal.logging.Logger2;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;

public final class HttpUploader implements BuildScanUploader {

    /**
     * Base64 without trailing '=' padding; a 64-byte SHA-512 digest encodes to 86 characters
     * instead of 88.
     */
    private static final Base64.Encoder ENCODER = Base64.getEncoder().withoutPadding();

    private final Logger2 logger;

    public HttpUploader(Logger2 logger) {
        this.logger = logger;
    }

    @Override
    public ApiResult<UploadResponse> uploadArtifact(ConnectionSpec connectionSpec, URL uploadUrl, String uploadToken, byte[] sha512Checksum, UploadMetadata payload) {
        return uploadWithRetries(connectionSpec, uploadUrl, uploadToken, sha512Checksum, payload, 2);
    }

    private ApiResult<UploadResponse> uploadWithRetries(
        ConnectionSpec connectionSpec,
        URL uploadUrl,
        String uploadToken,
        byte[] sha512Checksum,
        UploadMetadata payload,
        int retriesRemaining) {
        // Each attempt builds a new client and request but reuses the same payload, so the
        // payload's writeTo must be repeatable.
        ApiClient apiClient = new ApiClient();
        // The headers carry the checksum and the token's UTF-8 bytes, both Base64 without padding,
        // and the request is set up with a 30-second timeout.
        final ApiRequest<UploadResponse> request = new ApiRequest<>(
            RequestOptions.create(builder -> builder.connection(connectionSpec)
                .timeout(Duration.ofSeconds(30))
                .header("X-Payload-Sha512", ENCODER.encodeToString(sha512Checksum))
                .header("X-Upload-Token", ENCODER.encodeToString(uploadToken.getBytes(StandardCharsets.UTF_8)))
                .onRetry((exception, retries) -> {
                    String retryOrRetries = retries == 1 ? "retry" : "retries";
                    logger.lifecycle(String.format("Publishing build scan failed due to network error '%s' (%s %s remaining)...", exception, retries, retryOrRetries));
                })
            ),
            uploadUrl,
            ApiRequest.HttpMethod.POST,
            Optional.of(new ContentBody("application/vnd.gradle.scan", payload)),
            UploadResponse::parse
        );
        ApiResult<UploadResponse> response = apiClient.execute(request);
        // Starting at 2, a retryable failure logs "2 retries remaining" and recurses with 1, a
        // second logs "1 retry remaining" and recurses with 0, and the third result is returned
        // whatever it is.
        if (retriesRemaining > 0 && isRetryable(response)) {
            reportRetry(response.value().failure().message, retriesRemaining);
            return uploadWithRetries(connectionSpec, uploadUrl, uploadToken, sha512Checksum, payload, retriesRemaining - 1);
        }
        return response;
    }

    private void reportRetry(String message, int retriesRemaining) {
        String retryOrRetries = retriesRemaining == 1 ? "retry" : "retries";
        logger.lifecycle(String.format("Publishing build scan failed due to '%s' (%s %s remaining)...", message, retriesRemaining, retryOrRetries));
    }

    /**
     * True only when the HTTP exchange succeeded but the parsed body is a failure flagged
     * retryable; transport failures are never retried here.
     */
    private static boolean isRetryable(ApiResult<UploadResponse> response) {
        return !response.isFailure() && (response.value().isFailure() && response.value().failure().retryable);
    }


}
