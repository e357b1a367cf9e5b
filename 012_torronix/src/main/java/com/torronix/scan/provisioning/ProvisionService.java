/*
 * Provisions an access key through a two-step HTTP exchange with the server. provision POSTs to an
 * init endpoint built from the tool name, version and description, and parses the reply into a
 * confirm URI and a fetch URL. It hands the confirm URI to the caller's LinkOpener, then POSTs to
 * the fetch URL and turns the reply into a ProvisionResult. A request failure at either step is
 * returned as a failure result rather than thrown.
 */
package com.torronix.scan.provisioning;

import com.torronix.scan.agent.api.http.ApiClient;
import com.torronix.scan.agent.api.http.ConnectionSpec;
import com.torronix.scan.agent.api.http.Server;
import com.torronix.scan.agent.api.http.request.ApiRequest;
import com.torronix.scan.agent.api.http.request.RequestBase;
import com.torronix.scan.agent.api.http.response.ApiResponse;
import com.torronix.scan.agent.api.http.response.ApiResult;
import com.torronix.scan.agent.api.http.response.ResponseReader;
import com.torronix.scan.buildagent.tool.BuildAgentToolVersion;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;

public final class ProvisionService {

    public interface LinkOpener {
        void open(URI linkUri);
    }

    // Links returned by a successful "init" call.
    private static final class ProvisionLinks {

        private final URI confirmUri;
        private final URL fetchUrl;

        private ProvisionLinks(
            URI confirmUri,
            URL fetchUrl
        ) {
            this.confirmUri = confirmUri;
            this.fetchUrl = fetchUrl;
        }
    }

    // Content of a successful "fetch" call.
    private static final class ProvisionFetchResponse {

        private final String accessKey;
        private final String message;

        public ProvisionFetchResponse(String accessKey, String message) {
            this.accessKey = accessKey;
            this.message = message;
        }
    }

    public ProvisionResult provision(
        ConnectionSpec connectionSpec,
        BuildAgentToolVersion buildAgentToolVersion,
        String defaultDescription,
        LinkOpener confirmLinkOpener
    ) {
        // One client and one request base serve both calls, so the fetch uses the same client and
        // request settings as init.
        ApiClient client = new ApiClient();

        URL initUrl = connectionSpec.server.url(
            "provision-access-key",
            "init",
            buildAgentToolVersion.tool.name(),
            buildAgentToolVersion.version.asString(),
            defaultDescription
        );

        RequestBase requestBase = RequestBase.create(requestBuilder -> requestBuilder
            .clientSettings(connectionSpec.clientSettings)
            .requestSettings(connectionSpec.requestSettings)
        );

        // The init reader needs the server to resolve the returned addresses, so it is wrapped in
        // a lambda instead of a method reference.
        ApiResult<ProvisionLinks> initResult = postRequest(client, requestBase, initUrl, e -> ProvisionService.parseInitResponse(connectionSpec.server, e));
        if (initResult.isFailure()) {
            return ProvisionResult.failure(initResult.getFailure());
        } else {
            ProvisionLinks initLinks = initResult.getValue();
            // The link is opened before the fetch request is sent, and the fetch outcome is
            // returned as is.
            confirmLinkOpener.open(initLinks.confirmUri);
            return fetchKey(client, requestBase, initLinks.fetchUrl);
        }
    }

    private static ProvisionResult fetchKey(ApiClient client, RequestBase requestBase, URL fetchUrl) {
        ApiResult<ProvisionFetchResponse> fetchResult = postRequest(client, requestBase, fetchUrl, ProvisionService::parseFetchResponse);
        if (fetchResult.isFailure()) {
            return ProvisionResult.failure(fetchResult.getFailure());
        } else {
            ProvisionFetchResponse result = fetchResult.getValue();
            // A fetch reply without a key becomes a message-only result, which
            // ProvisionResult.isEmpty reports as empty.
            if (result.accessKey == null) {
                return ProvisionResult.ofMessage(result.message);
            } else {
                return ProvisionResult.provisioned(result.accessKey, result.message);
            }
        }
    }

    private static ProvisionLinks parseInitResponse(Server server, ApiResponse response) throws IOException {
        Map<String, Object> payload = response
            .requireContentType("application/vnd.gradle.key-provision-init+json")
            .asObjectMap();

        // Both fields are required; a missing one throws an IllegalStateException naming the
        // field.
        String confirmValue = requireValue(payload, "confirm");
        String fetchValue = requireValue(payload, "fetch");

        URI confirmUri;
        try {
            // Each returned value is turned into a URL through the server. Only the confirm
            // address is converted further to a URI, and a syntax error there is reported with its
            // reason.
            confirmUri = server.url(confirmValue).toURI();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Confirm address '" + confirmValue + "' is an invalid URI: " + e.getReason());
        }

        URL fetchUri;
        try {
            // Any exception from building the fetch URL is rewrapped as an IllegalStateException
            // carrying the address and the cause message.
            fetchUri = server.url(fetchValue);
        } catch (Exception e) {
            throw new IllegalStateException("invalid fetch address: " + fetchValue + ": " + e.getMessage());
        }

        return new ProvisionLinks(confirmUri, fetchUri);
    }

    private static ProvisionFetchResponse parseFetchResponse(ApiResponse response) throws IOException {
        Map<String, String> payload = response
            .requireContentType("application/vnd.gradle.key-provision-fetch+json")
            .asStringMap();

        // Either field may be absent and so left null; a null key selects the message-only outcome
        // in fetchKey.
        return new ProvisionFetchResponse(payload.get("key"), payload.get("message"));
    }

    private static String requireValue(Map<String, Object> payload, String key) {
        Object value = payload.get(key);
        if (value == null) {
            throw new IllegalStateException(key + " value missing from init response");
        } else {
            // Non-string values are accepted and converted with toString.
            return value.toString();
        }
    }

    private static <T> ApiResult<T> postRequest(ApiClient client, RequestBase requestBase, URL url, ResponseReader<T> respReader) {
        // Both init and fetch go through this helper, so both are POST requests built on the same
        // request base.
        return client.execute(
            new ApiRequest<>(
                requestBase,
                url,
                ApiRequest.Method.POST,
                Optional.empty(),
                respReader
            )
        );
    }
}
