/*
 * Declares one operation that asks a server, described by a connection spec, to create a build
 * scan from a hostname, a build timestamp and an optional key, returning an API result.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.common.client.connection.ConnectionSpec;
import com.torronix.scan.common.client.connection.result.ApiResult;
import com.torronix.scan.common.client.protocol.publish.BuildScanCreationResponse;

import java.util.Optional;

public interface BuildScanCreator {

    ApiResult<BuildScanCreationResponse> createBuildScan(ConnectionSpec connectionSpec, String hostname, long buildTimestamp, Optional<String> key);

}
