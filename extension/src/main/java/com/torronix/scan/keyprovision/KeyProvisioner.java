/*
 * Provisions an access key from a server in two POST exchanges with a confirmation step between
 * them. provision asks the init endpoint, whose URL carries the tool type, tool version and a
 * default description, for a confirm address and a fetch address. It hands the confirm URI to the
 * caller's LinkOpener and then posts to the fetch address, wrapping the reply in an
 * AccessKeyResult. Both requests share one executor and one ClientConfig, and a failed exchange at
 * either step comes back as a failure result rather than an exception.
 */
package com.torronix.scan.keyprovision;

import com.torronix.scan.client.RequestExecutor;
import com.torronix.scan.client.ServerAddress;
import com.torronix.scan.client.exchange.ExchangeResult;
import com.torronix.scan.client.exchange.HttpResponse2;
import com.torronix.scan.client.exchange.ResponseReader;
import com.torronix.scan.client.transport.AccessKeyProvider;
import com.torronix.scan.client.transport.ClientConfig;
import com.torronix.scan.client.transport.ProxyConnector;
import com.torronix.scan.client.transport.Request;
import com.torronix.scan.version.BuildAgentToolVersion;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;

public final class KeyProvisioner {

    public AccessKeyResult provision(ServerAddress server, ProxyConnector proxyConnector, boolean httpsRequiresTrust,
                                     BuildAgentToolVersion buildAgentToolVersion, String defaultDescription, LinkOpener confirmLinkOpener) {
        RequestExecutor client = new RequestExecutor();

        URL initUrl = server.buildUrl("provision-access-key", "init", buildAgentToolVersion.toolType.getDisplayName(), buildAgentToolVersion.toolVersion.getVersionString(), defaultDescription);
        // Built once and reused for the fetch request, so both exchanges use the same proxy, trust
        // and retry settings.
        ClientConfig requestBase = buildRequest(proxyConnector, httpsRequiresTrust);
        ExchangeResult<ProvisionLinks> initResult = executeRequest(client, requestBase, initUrl, r -> parseInitResponse(server, r));
        if (initResult.isFailure()) {
            return AccessKeyResult.failure(initResult.getFailure());
        }

        ProvisionLinks init = initResult.getValue();

        // Called synchronously; the fetch request is sent as soon as open returns, using the fetch
        // URL from the same init response.
        confirmLinkOpener.open(init.confirmUri);

        return fetchAccessKey(client, requestBase, init.fetchUrl);
    }

    private static AccessKeyResult fetchAccessKey(RequestExecutor client, ClientConfig requestBase, URL fetchUrl) {
        ExchangeResult<FetchResponse> fetchResult = executeRequest(client, requestBase, fetchUrl, KeyProvisioner::parseFetchResponse);
        if (fetchResult.isFailure()) {
            return AccessKeyResult.failure(fetchResult.getFailure());
        }

        FetchResponse fetchResponse = fetchResult.getValue();
        // A fetch reply without a key becomes a message-only result, which callers see as empty
        // while still getting the server's message.
        if (fetchResponse.accessKey == null) {
            return AccessKeyResult.withMessage(fetchResponse.message);
        }
        return AccessKeyResult.provisioned(fetchResponse.accessKey, fetchResponse.message);
    }

    /**
     * Both addresses are resolved against the server with buildUrlFrom; a missing entry or an
     * address that cannot be resolved raises IllegalStateException inside the response reader.
     */
    private static ProvisionLinks parseInitResponse(ServerAddress server, HttpResponse2 response) throws IOException {
        Map<String, Object> map = response.expectContentType("application/vnd.gradle.key-provision-init+json").readObjectMap();

        String confirmAddress = requireValue(map, "confirm");
        String fetchAddress = requireValue(map, "fetch");

        URI confirmUri;
        try {
            // Only URISyntaxException from toURI is caught here, while the fetch address below
            // catches any Exception from buildUrlFrom; either way the reason goes into the
            // message.
            confirmUri = server.buildUrlFrom(confirmAddress).toURI();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Confirm address '" + confirmAddress + "' is an invalid URI: " + e.getReason());
        }

        URL fetchUrl;
        try {
            fetchUrl = server.buildUrlFrom(fetchAddress);
        } catch (Exception e) {
            throw new IllegalStateException("invalid fetch address: " + fetchAddress + ": " + e.getMessage());
        }

        return new ProvisionLinks(confirmUri, fetchUrl);
    }

    private static FetchResponse parseFetchResponse(HttpResponse2 response) throws IOException {
        // Absent entries read as null, so a reply without "key" yields a message-only result and
        // one without "message" a null message.
        Map<String, String> map = response.expectContentType("application/vnd.gradle.key-provision-fetch+json").readStringMap();
        return new FetchResponse(map.get("key"), map.get("message"));
    }

    /**
     * Any non-null value is accepted and turned into text with toString, so a non-string JSON
     * value still passes.
     */
    private static String requireValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalStateException(key + " value missing from init response");
        }
        return value.toString();
    }

    /**
     * Sets retries to 2 and uses the EMPTY access key provider, as these calls are made without an
     * access key.
     */
    private static ClientConfig buildRequest(ProxyConnector proxyConnector, boolean httpsRequiresTrust) {
        return ClientConfig.builder()
            .setRetries(2)
            .setAccessKeyProvider(AccessKeyProvider.EMPTY)
            .setHttpsRequiresTrust(httpsRequiresTrust)
            .setProxyConnector(proxyConnector)
            .build();
    }

    /**
     * Every exchange is a POST with no request body; the reader turns the response into T. The
     * parameter is named fetchUrl, but the init URL goes through it too.
     */
    private static <T> ExchangeResult<T> executeRequest(RequestExecutor client, ClientConfig requestBase, URL fetchUrl, ResponseReader<T> reader) {
        return client.execute(new Request<>(requestBase, fetchUrl, Request.Method.POST, Optional.empty(), reader));
    }

    /**
     * Callback given the confirmation URI from the init response before the key is fetched.
     */
    public interface LinkOpener {
        void open(URI uri);
    }

    /**
     * Parsed init response: the URI handed to the LinkOpener and the URL that the fetch request is
     * posted to.
     */
    private static final class ProvisionLinks {
        private final URI confirmUri;
        private final URL fetchUrl;

        private ProvisionLinks(URI confirmUri, URL fetchUrl) {
            this.confirmUri = confirmUri;
            this.fetchUrl = fetchUrl;
        }
    }

    /**
     * Parsed fetch reply; accessKey is null when the server sent no key.
     */
    private static final class FetchResponse {
        private final String accessKey;
        private final String message;

        public FetchResponse(String accessKey, String message) {
            this.accessKey = accessKey;
            this.message = message;
        }
    }
}
