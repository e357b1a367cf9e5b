/*
 * Performs a check-in as one HTTP GET to the build-agent check-in endpoint of a non-public server.
 * checkIn builds headers from the connection spec and the access-key registry. It sends the
 * request through its own HttpClient with a response parser and maps the request result to a
 * CheckInResult. The parser picks JSON or problem-details decoding by content type. A successful
 * result yields the response's preferred edge, and any other result becomes a request-failure
 * result.
 */
package com.torronix.enterprise.agent.checkin;

import com.torronix.problems.api.model.ProblemDetails;
import com.torronix.enterprise.agent.checkin.api.model.response.CheckInResponse;
import com.torronix.enterprise.agent.checkin.api.json.JsonMapper;
import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.java.concurrent.FutureAdapter;
import com.torronix.enterprise.java.Preconditions;
import com.torronix.scan.agent.remote.http.ConnectionSpec;
import com.torronix.scan.agent.remote.http.DevelocityServerAddress;
import com.torronix.scan.agent.remote.http.HttpClient;
import com.torronix.scan.agent.remote.http.ResourceLocation;
import com.torronix.scan.agent.remote.http.request.HttpRequest;
import com.torronix.scan.agent.remote.http.request.HttpRequestBuilder;
import com.torronix.scan.agent.remote.http.response.HttpResponse;
import com.torronix.scan.agent.remote.http.response.RequestResult;

import java.io.IOException;
import java.util.Optional;

public class HttpCheckInService implements CheckInService {

    private final HttpClient httpClient;
    private final ConnectionSpec connectionSpec;

    public HttpCheckInService(ConnectionSpec connectionSpec) {
        // Rejects public server addresses before any client is created.
        Preconditions.checkArgument(!connectionSpec.serverAddress.isPublic(), () -> "Checking in with a public Develocity server is unsupported");

        this.httpClient = new HttpClient();
        this.connectionSpec = connectionSpec;
    }

    @Override
    public CheckInResult checkIn(AccessKeyRegistry accessKeys) {
        // Splitting on "/" yields ["", "build-agent", "checkin", "v1"], leading empty segment
        // included, as the path segments passed to resolve.
        ResourceLocation resourceLocation = connectionSpec.serverAddress.resolve("/build-agent/checkin/v1".split("/"));

        HttpRequest<CheckInResponse> request = new HttpRequest<>(
            buildRequest(connectionSpec, accessKeys),
            resourceLocation,
            HttpRequest.Method.GET,
            Optional.empty(),
            HttpCheckInService::parseResponse
        );

        // Both outcomes name the configured server address.
        return FutureAdapter.map(httpClient.execute(request), requestResult -> toCheckInResult(connectionSpec.serverAddress, requestResult));
    }

    @Override
    public DevelocityServerAddress getServerAddress() {
        return connectionSpec.serverAddress;
    }

    private static CheckInResult toCheckInResult(DevelocityServerAddress serverAddress, RequestResult<CheckInResponse> requestResult) {
        if (requestResult.isSuccess()) {
            return CheckInResult.ofResponse(serverAddress, requestResult.getResponse());
        } else {
            return CheckInResult.ofRequestFailure(serverAddress, requestResult.getRequestFailure());
        }
    }

    private static CheckInResponse parseResponse(HttpResponse response) throws IOException {
        // A missing content type becomes the string "null" because switching on a null String
        // throws NullPointerException; it then falls to default. Matching is exact, so
        // "application/json; charset=utf-8" also falls to default.
        switch (Optional.ofNullable(response.getContentType()).orElse("null")) {
            case "application/problem+json":
                // Problem documents are decoded as ProblemDetails, and their exception is thrown
                // instead of a response being returned.
                throw parseProblem(response).toException();
            case "application/json":
                return parseJson(response);
            default:
                throw response.toException();
        }
    }

    private static HttpRequestBuilder buildRequest(ConnectionSpec connectionSpec, AccessKeyRegistry accessKeys) {
        // Looked up by the server's address key and the configured key name; if none is found, the
        // request carries no Authorization header.
        Optional<String> accessKey = accessKeys.getAccessKey(
            connectionSpec.serverAddress.getAddressKey(),
            connectionSpec.accessKeyName
        );

        return HttpRequestBuilder.create(connectionSpec.baseUri, rb -> {
            // Accepts both body types that parseResponse handles, and sets retries to 3.
            rb.header("Accept", String.join(", ", "application/json", "application/problem+json"))
                .retries(3);
            accessKey.ifPresent(ak -> rb.header("Authorization", "Bearer " + ak));
        });
    }

    private static CheckInResponse parseJson(HttpResponse response) throws IOException {
        return JsonMapper.mapper().readValue(response.getBody(), CheckInResponse.class);
    }

    private static ProblemDetails parseProblem(HttpResponse response) throws IOException {
        return JsonMapper.mapper().readValue(response.getBody(), ProblemDetails.class);
    }

}
