/*
 * Sends an event stream through ScanPublisher to a URL built on each call from the configured
 * server, the post URI and both version strings. The access key, proxy and trust settings come
 * from AccessKeyRegistry and ServerConfig. The body is streamed from the event stream, and the
 * client is configured with two retries, each logged with the network error that caused it.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.client.transport.BodyWriter;
import com.torronix.scan.client.exchange.ExchangeResult;
import com.torronix.scan.event.transport.Response;
import com.torronix.scan.event.transport.ScanPublisher;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.accesskey.AccessKeyRegistry;
import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.service.ServerConfig;
import com.torronix.scan.version.BuildAgentToolVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class HttpScanPublisher implements PublishAction {

    private final String scanPostUri;
    private final BuildScanLogger logger;
    private final ServerConfig buildScanServer;
    private final BuildAgentToolVersion buildAgentInfo;
    private final ScanPublisher httpClient;
    private final AccessKeyRegistry accessKeyRegistry;

    private HttpScanPublisher(String scanPostUri, BuildScanLogger logger, ServerConfig buildScanServer, BuildAgentToolVersion buildAgentInfo, ScanPublisher httpClient, AccessKeyRegistry accessKeyRegistry) {
        this.scanPostUri = scanPostUri;
        this.logger = logger;
        this.buildScanServer = buildScanServer;
        this.buildAgentInfo = buildAgentInfo;
        this.httpClient = httpClient;
        this.accessKeyRegistry = accessKeyRegistry;
    }

    @Override
    public ExchangeResult<Response> publish(EventStream eventStream) {
        // The access key provider is passed as a method reference, so the client consults the
        // registry itself instead of the key being read here.
        return httpClient.publish(buildPostUrl(), r -> r
            .configure(config -> config
                .setAccessKeyProvider(accessKeyRegistry::getAccessKey)
                .setProxyConnector(buildScanServer.getProxy())
                .setHttpsRequiresTrust(buildScanServer.isTrusted())
                .setRetries(2)
                .setRetryListener((exception, retriesRemaining) -> {
                    // Uses the singular only for exactly one: 1 logs "1 retry remaining", while 2
                    // or 0 log "retries".
                    String retryOrRetries = retriesRemaining == 1 ? "retry" : "retries";
                    logger.info(String.format("Publishing build scan failed due to network error '%s' (%s %s remaining)...", exception, retriesRemaining, retryOrRetries));
                })
            )
            .build(
                new BodyWriter() {
                    @Override
                    public int length() {
                        // Declares the body length up front as an int, taken from the event
                        // stream's size.
                        return eventStream.size();
                    }

                    @Override
                    public void writeTo(OutputStream outputStream) throws IOException {
                        // Each call opens a new stream over the events and closes it when the copy
                        // finishes or fails.
                        try (InputStream in = eventStream.open()) {
                            IoUtils.copy(in, outputStream);
                        }
                    }
                }
            )
        );
    }

    /**
     * Both the tool version and the agent version strings go into the URL beside scanPostUri.
     */
    private URL buildPostUrl() {
        return buildScanServer.getServer().buildUrlFrom(scanPostUri, buildAgentInfo.toolVersion.getVersionString(), buildAgentInfo.agentVersion.getVersionString());
    }

    /**
     * Creates a new ScanPublisher for each instance and keeps the registry for key lookup.
     */
    public static HttpScanPublisher create(String scanPostUri, BuildScanLogger logger, ServerConfig buildScanServer, BuildAgentToolVersion buildAgentToolVersion, AccessKeyRegistry accessKeyRegistry) {
        return new HttpScanPublisher(
            scanPostUri,
            logger,
            buildScanServer,
            buildAgentToolVersion,
            new ScanPublisher(),
            accessKeyRegistry
        );
    }

}
