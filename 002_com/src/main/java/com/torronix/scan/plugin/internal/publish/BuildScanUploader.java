/*
 * Uploads a build scan payload with one POST request, sending the payload's SHA-512 checksum and
 * the upload token as unpadded Base64 headers. Network errors are retried inside the HTTP client
 * by the configured RetryPolicy, which logs each remaining attempt. A response that parses as a
 * retryable rejection is handled here instead, by issuing the whole request again up to two more
 * times. Each new request wraps the same Payload object.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.agent.client.api.publish.ScanUploadResponse;
import com.torronix.scan.agent.client.http.ConnectionSpec;
import com.torronix.scan.agent.client.http.HttpClient;
import com.torronix.scan.agent.client.http.request.HttpBody;
import com.torronix.scan.agent.client.http.request.HttpRequest;
import com.torronix.scan.agent.client.http.request.Payload;
import com.torronix.scan.agent.client.http.request.RetryPolicy;
import com.torronix.scan.agent.client.http.result.ApiResult;
import com.torronix.scan.plugin.internal.logging.LoggingController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;

public final class BuildScanUploader implements Uploader {
    /**
     * Dropping padding means a 64-byte SHA-512 digest encodes to 86 characters instead of 88
     * ending in "==".
     */
    private final static Base64.Encoder base64Encoder = Base64.getEncoder().withoutPadding();
    private final LoggingController logger;

    public BuildScanUploader(LoggingController logger) {
        this.logger = logger;
    }

    @Override
    public ApiResult<ScanUploadResponse> upload(ConnectionSpec connectionSpec, URL uploadUrl, String uploadToken, byte[] sha512Checksum, final Payload payload) {
        // Two application-level retries, so retryable rejections can cause at most three requests
        // in total.
        return uploadWithRetries(connectionSpec, uploadUrl, uploadToken, sha512Checksum, payload, 2);
    }

    private ApiResult<ScanUploadResponse> uploadWithRetries(ConnectionSpec connectionSpec, URL uploadUrl, String uploadToken, byte[] sha512Checksum, Payload payload, int retries) {
        ApiResult<ScanUploadResponse> result = new HttpClient().execute(new HttpRequest<ScanUploadResponse>(
            RetryPolicy.configure(b -> b
                .connection(connectionSpec)
                .timeout(Duration.ofSeconds(30))
                .header("X-Payload-Sha512", base64Encoder.encodeToString(sha512Checksum))
                .header("X-Upload-Token", base64Encoder.encodeToString(uploadToken.getBytes(StandardCharsets.UTF_8)))
                .onRetry((exception, retriesRemaining) -> {
                    String retryOrRetries = (retriesRemaining == 1) ? "retry" : "retries";
                    logger.info(String.format("Publishing build scan failed due to network error '%s' (%s %s remaining)...", exception, retriesRemaining, retryOrRetries));
                })
            ),
            uploadUrl,
            HttpRequest.HttpMethod.POST,
            Optional.of(new HttpBody("application/vnd.gradle.scan", payload)),
            ScanUploadResponse::parse
        ));

        // The recursion stops once retries reaches zero. Starting at 2, two retryable rejections
        // log "2 retries" and then "1 retry", and the third response is returned whatever it
        // holds.
        if (retries > 0 && isRetryable(result)) {
            logRetry(result.value().failure().message, retries);
            retries -= 1;
            return uploadWithRetries(connectionSpec, uploadUrl, uploadToken, sha512Checksum, payload, retries);
        }

        return result;
    }

    private void logRetry(String message, int retriesRemaining) {
        String retryOrRetries = (retriesRemaining == 1) ? "retry" : "retries";
        logger.info(String.format("Publishing build scan failed due to '%s' (%s %s remaining)...", message, retriesRemaining, retryOrRetries));
    }

    private static boolean isRetryable(ApiResult<ScanUploadResponse> response) {
        // Only a response that arrived and parsed can qualify, and the server must have rejected
        // it and marked that rejection retryable; transport failures are left to the RetryPolicy.
        return !response.isFailure() && response.value().isRejected() && response.value().failure().retryable;
    }

}
