/*
 * Uploads a spooled event stream over HTTP and returns the ingest result. The post URL is built
 * from the resolved server URL, the post path and the tool and agent versions. On each attempt the
 * proxy settings are read again and turned into a ScanUploader proxy config, and the request body
 * calls openStream again for every write. A result the uploader marks retryable is retried by
 * recursion with one fewer retry left, so at most three uploads happen in all.
 */
package com.torronix.scan.plugin.internal.publishing;

import com.torronix.scan.agent.producer.BuildDataProducer;
import com.torronix.scan.client.ingest.ScanResult;
import com.torronix.scan.upload.RequestBody;
import com.torronix.scan.upload.ScanUploader;
import com.torronix.scan.plugin.internal.Utils;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.meta.DefaultServerUrl;
import com.torronix.scan.plugin.internal.server.BuildScanServer;
import com.torronix.scan.plugin.internal.server.ProxySettings;
import com.torronix.scan.plugin.internal.spool.EventStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public final class HttpScanPublisher implements EventStreamPublisher {

    /**
     * One uploader instance serves every attempt made through this publisher.
     */
    private final ScanUploader uploader = new ScanUploader();
    private final String scanPostUri;
    private final BuildScanLogger logger;
    private final BuildScanServer buildScanServer;

    private final BuildDataProducer buildDataProducer;


    private HttpScanPublisher(String scanPostUri, BuildScanLogger logger, BuildScanServer buildScanServer, BuildDataProducer buildDataProducer) {
        this.scanPostUri = scanPostUri;
        this.logger = logger;
        this.buildScanServer = buildScanServer;
        this.buildDataProducer = buildDataProducer;
    }

    @Override
    public ScanResult publishEvents(EventStream eventStream) throws Exception {
        // Two retries allow up to three attempts: the first upload plus two repeats.
        return publishEventsWithRetries(eventStream, 2);
    }

    private ScanResult publishEventsWithRetries(EventStream eventStream, int retries) throws Exception {
        // Stays NONE when the server has no proxy settings; otherwise an HTTP proxy is built from
        // host and port, with the username and password passed alongside.
        ScanUploader.ProxyConfig proxyConnector = ScanUploader.ProxyConfig.NONE;
        ProxySettings proxySettings = buildScanServer.proxySettings();
        if (proxySettings != null) {
            proxyConnector = new ScanUploader.ProxyConfig(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.host(), proxySettings.port())),
                proxySettings.username(),
                proxySettings.password()
            );
        }
        ScanResult result = uploader.upload(buildPostUrl(), proxyConnector, buildScanServer.isCompressionEnabled(), new RequestBody() {
            @Override
            public int contentLength() {
                // The declared length comes from the event stream, so it must match the bytes that
                // writeTo copies.
                return eventStream.length();
            }

            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                // Try-with-resources closes only the input stream it opened here; the output
                // stream is left to the uploader.
                try (InputStream in = eventStream.openStream()) {
                    Utils.copy(in, outputStream);
                }
            }
        });

        // Worked trace: with 2 left the log says "2 retries remaining" and recurses with 1, which
        // logs "1 retry remaining" and recurses with 0. At 0 the result is returned even if it is
        // still retryable.
        if (retries > 0 && result.isRetryable()) {
            String retryOrRetries = retries == 1 ? "retry" : "retries";
            logger.logInfo(String.format("Publishing build scan failed due to network error '%s' (%s %s remaining)...", result.networkError().exception, retries, retryOrRetries));
            retries--;
            return publishEventsWithRetries(eventStream, retries);
        }

        return result;
    }

    /**
     * Worked example: a server URL "S" becomes "S/", and with post path P, tool version 7.0 and
     * agent version 3.1 the result is "S/P/7.0/3.1". A URL already ending in "/" gets no second
     * slash.
     */
    private URL buildPostUrl() {
        String localServerUrl = resolveServerUrl(buildScanServer);

        if (!localServerUrl.endsWith("/")) {
            localServerUrl += "/";
        }

        String postUrl = localServerUrl + scanPostUri + "/" + buildDataProducer.buildToolVersion.version() + "/" + buildDataProducer.agentVersion.version();
        try {
            return new URL(postUrl);
        } catch (MalformedURLException e) {
            // Turns the checked exception into an unchecked one whose message holds the URL it
            // failed to parse.
            throw new IllegalStateException(String.format("Could not construct URL from '%s'.", postUrl));
        }
    }

    public static HttpScanPublisher create(String scanPostUri, BuildScanLogger logger, BuildScanServer buildScanServer, BuildDataProducer buildDataProducer) {
        return new HttpScanPublisher(scanPostUri, logger, buildScanServer, buildDataProducer);
    }


    /**
     * The com.torronix.scan.server system property wins over the configured server URL, which wins
     * over the default.
     */
    private static String resolveServerUrl(BuildScanServer buildScanServer) {
        String scanServerFromSysProp = System.getProperty("com.torronix.scan.server");
        // Only null falls through, so a property set to an empty string still takes precedence.
        if (scanServerFromSysProp != null) {
            return scanServerFromSysProp;
        }
        if (buildScanServer.hasServerUrl()) {
            return buildScanServer.serverUrl();
        }
        return DefaultServerUrl.get();
    }
}
