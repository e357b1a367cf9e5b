/*
 * Package-private contract for uploading one artifact, in which the raw bytes travel with an
 * upload token and metadata to a target URL over the given connection, and the outcome comes back
 * as an API result.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.common.api.http.ConnectionSpec;
import com.torronix.scan.common.api.http.request.UploadMetadata;
import com.torronix.scan.common.api.http.result.ApiResult;
import com.torronix.scan.common.api.model.publish.UploadResponse;

import java.net.URL;

interface BuildScanUploader {

    ApiResult<UploadResponse> uploadArtifact(
        ConnectionSpec connectionSpec,
        URL targetUrl,
        String uploadToken,
        byte[] content,
        UploadMetadata uploadMetadata
    );

}
