/*
 * Publishes a spooled build and maps what happens into a PublishOutcome. A spool failure is
 * checked first, then a gather failure, and only when both are absent is the event stream sent
 * through the EventStreamPublisher. A ScanResult with both an ID and a URL becomes a build scan;
 * any other result, or any thrown exception, becomes a PublishFailure. Each failure path, when the
 * logger is enabled, logs an explanation and then a block between dashed lines. The block holds
 * the versions, the request details and the sanitized stack traces. The event stream is closed
 * after a successful upload or an exception, but left open when the upload returns an unsuccessful
 * result.
 */
package com.torronix.scan.plugin.internal.publishing;

import com.torronix.scan.agent.producer.BuildDataProducer;
import com.torronix.scan.agent.producer.BuildToolType;
import com.torronix.scan.client.ingest.ResponseInfo;
import com.torronix.scan.client.ingest.ScanResult;
import com.torronix.scan.plugin.internal.BuildScan;
import com.torronix.scan.plugin.internal.Utils;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger.MessageStyle;
import com.torronix.scan.plugin.internal.sanitize.StacktraceSanitizer;
import com.torronix.scan.plugin.internal.server.BuildScanServer;
import com.torronix.scan.plugin.internal.spool.EventStream;
import com.torronix.scan.plugin.internal.spool.spooling.Result;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLException;

import static com.torronix.scan.plugin.internal.logging.BuildScanLogger.MessageStyle.Failure;
import static com.torronix.scan.plugin.internal.logging.BuildScanLogger.MessageStyle.Identifier;

public final class PublishingHandler implements PublishHandler {

    private final EventStreamPublisher publisher;
    private final BuildScanLogger logger;
    private final BuildScanServer buildScanServer;
    private final BuildDataProducer buildDataProducer;
    private final StacktraceSanitizer stacktraceSanitizer;

    private PublishingHandler(EventStreamPublisher publisher, BuildScanLogger logger, BuildScanServer buildScanServer, BuildDataProducer buildDataProducer, StacktraceSanitizer stacktraceSanitizer) {
        this.publisher = publisher;
        this.logger = logger;
        this.buildScanServer = buildScanServer;
        this.buildDataProducer = buildDataProducer;
        this.stacktraceSanitizer = stacktraceSanitizer;
    }

    /**
     * Builds an HttpScanPublisher from the same logger, server and producer, so the upload and the
     * messages about it use one configuration.
     */
    public static PublishHandler create(final String scanPostUri, final BuildScanLogger logger, final BuildScanServer buildScanServer, BuildDataProducer buildDataProducer, StacktraceSanitizer stacktraceSanitizer) {
        EventStreamPublisher publisher = HttpScanPublisher.create(scanPostUri, logger, buildScanServer, buildDataProducer);
        return createWithPublisher(publisher, logger, buildScanServer, buildDataProducer, stacktraceSanitizer);
    }

    /**
     * Package-private entry point that accepts any EventStreamPublisher in place of the HTTP one.
     */
    static PublishHandler createWithPublisher(EventStreamPublisher publisher, BuildScanLogger logger, BuildScanServer buildScanServer, BuildDataProducer buildDataProducer, StacktraceSanitizer stacktraceSanitizer) {
        return new PublishingHandler(publisher, logger, buildScanServer, buildDataProducer, stacktraceSanitizer);
    }

    @Override
    public PublishOutcome publish(Result spooling) {
        // Logs an empty line, so output from every path below starts after a blank line.
        logger.logInfo("");

        Throwable spoolFailure = spooling.spoolFailure();
        PublishFailure buildScanFailure;
        // The spool failure takes precedence. When both a spool and a gather failure exist, only
        // the spool failure is reported, as a SPOOL failure.
        if (spoolFailure == null) {
            if (spooling.gatherFailure() == null) {
                EventStream events = spooling.events();
                logger.logInfo("Publishing build scan...");
                // The finally block reads this flag to decide whether to close the stream.
                boolean closeEvents = true;

                try {
                    ScanResult result = publisher.publishEvents(events);
                    // Both the ID and the URL must be present; a result with only one of them
                    // takes the failure path.
                    if (result.buildScanId() != null && result.buildScanUrl() != null) {
                        logPublishedResult(result);
                        return PublishOutcome.ofBuildScan(BuildScan.of(result.buildScanId(), result.buildScanUrl()));
                    } else {
                        // Branch order decides the message. An unexpected response wins over a
                        // network error, and anything else is treated as a rejection, even when
                        // the rejection message is null.
                        buildScanFailure = PublishFailure.ofIngestResult(stacktraceSanitizer, buildDataProducer, result);

                        // enrich with context for all types of error conditions
                        if (result.unexpectedResponse() != null) {
                            logUnexpectedResponse(result);
                            // Each unsuccessful result clears the flag, so the finally block does
                            // not close the stream in these three cases.
                            closeEvents = false;
                        } else if (result.networkError() != null) {
                            logNetworkError(result);
                            closeEvents = false;
                        } else {
                            logRejection(result);
                            closeEvents = false;
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the publisher becomes an UPLOAD failure that carries only
                    // that exception. The HTTP publisher has already made its own retries by the
                    // time one reaches here.
                    buildScanFailure = PublishFailure.ofPublishError(stacktraceSanitizer, buildDataProducer, e);
                    logPublishException(e);
                } finally {
                    try {
                        if (closeEvents) {
                            // The finally block also runs on the success path, before the early
                            // return completes, so a published stream is closed too.
                            events.close();
                        }
                    } catch (Exception e) {
                    } // failures while closing are ignored
                }
            } else {
                // The gather failures are passed along as the capture failures list, producing a
                // CAPTURE failure.
                buildScanFailure = PublishFailure.ofCaptureFailures(stacktraceSanitizer, buildDataProducer, spooling.gatherFailure());
                logGatheringFailure(spooling);
            }
        } else {
            buildScanFailure = PublishFailure.ofSpoolFailure(stacktraceSanitizer, buildDataProducer, spoolFailure);
            logSpoolFailure(spoolFailure);
        }

        // Every failure path reaches this return; success returns earlier, and this method never
        // returns an empty outcome.
        return PublishOutcome.ofFailure(buildScanFailure);
    }

    /**
     * A successful result may still carry a rejection message. It is split on newlines and each
     * line logged on its own, so "a\nb" gives two UserInput lines after the URL.
     */
    private void logPublishedResult(ScanResult result) {
        logger.logStyled(Identifier, result.buildScanUrl());

        if (result.rejectionMessage() != null) {
            logger.logInfo("");
            Arrays.stream(result.rejectionMessage().split("\n")).forEach(m -> logger.logStyled(MessageStyle.UserInput, m));
        }
    }

    private void logSpoolFailure(Throwable spoolFailure) {
        if (logger.isEnabled()) {
            logger.logStyled(Failure, "A build scan cannot be produced as an error occurred spooling the build data.");
            // The single throwable is wrapped in a one-element set so it can share logErrors with
            // the gather path.
            logErrors(Collections.singleton(spoolFailure));
        }
    }

    private void logGatheringFailure(Result spooling) {
        if (logger.isEnabled()) {
            logger.logStyled(Failure, "A build scan cannot be produced as an error occurred gathering build data.");
            logErrors(spooling.gatherFailure());
        }
    }

    private void logPublishException(Exception e) {
        if (logger.isEnabled()) {
            logger.logInfo("");
            logger.logStyled(Failure, "An error occurred attempting to publish the build information.");
            logErrors(Collections.singleton(e));
        }
    }

    /**
     * When Utils.isBlank reports the message blank, a generic text and a details block without
     * exceptions are logged. Otherwise only the server's message is shown, with no details block.
     */
    private void logRejection(ScanResult result) {
        if (logger.isEnabled()) {
            logger.logInfo("");
            String userMessage = result.rejectionMessage();
            if (Utils.isBlank(userMessage)) {
                logger.logStyled(
                    Failure,
                    Utils.joinLines("The build information was not accepted, but no reason was provided.",
                        "Please report this problem via " + buildScanServer.supportUrl() + " and include the following via copy/paste:")
                );
                logFailureDetails(null, result.requestId(), result.requestUrl(), null);
            } else {
                logger.logStyled(Failure, userMessage);
            }
        }
    }

    /**
     * Only called when the result has a network error, so the exception is non-null. SSL and
     * unknown-host errors get extra hints; every network error then gets the support prompt and a
     * details block. In that block the exception's toString is passed as an extra line.
     */
    private void logNetworkError(ScanResult result) {
        if (logger.isEnabled()) {
            Exception networkErrorException = result.networkError().exception;
            logger.logInfo("");
            logger.logStyled(Failure, "A network error occurred.");

            if (networkErrorException instanceof SSLException) {

                logger.logInfo("");
                logger.logInfo("A valid SSL connection could not be established.");
                logger.logInfo("This is likely due to the server presenting an invalid or untrusted certificate.");
                logger.logInfo("Please consult the following URL for more information: " + "https://torronix.com/scans/help/plugin-ssl");

            } else if (networkErrorException instanceof UnknownHostException) {

                logger.logInfo("");
                logger.logInfo("The hostname '" + result.host() + "' could not be resolved.");
                // The hint depends on the server: a public server suggests being offline, while
                // any other server suggests a wrong address first.
                if (buildScanServer.isPublicServer()) {
                    logger.logInfo("You may be disconnected from the Internet.");
                } else {
                    logger.logInfo("Please check that you have specified the correct server address.");
                    logger.logInfo("You may also receive this error if you are offline from the network.");
                }

            }

            logger.logInfo("");
            if (buildScanServer.isPublicServer()) {
                logger.logInfo("If you require assistance with this problem, please report it via " + buildScanServer.supportUrl() + " and include the following information via copy/paste.");
            } else {
                logger.logInfo("If you require assistance with this problem, please report it to your Gradle Enterprise administrator and include the following information via copy/paste.");
            }
            logger.logInfo("");

            logFailureDetails(null, result.requestId(), result.requestUrl(), null, "Exception: " + networkErrorException.toString());
        }
    }

    /**
     * For a public server, the message distinguishes an unavailable server, a blocked transmission
     * and a response from something else. Any other server gets one message. The details block
     * then adds the response's status code, content type and server header.
     */
    private void logUnexpectedResponse(ScanResult result) {
        if (logger.isEnabled()) {
            ResponseInfo unexpectedResponse = result.unexpectedResponse();
            logger.logInfo("");
            logger.logStyled(Failure, "Publishing failed.");
            logger.logInfo("");
            if (buildScanServer.isPublicServer()) {
                if (unexpectedResponse.isUnavailable()) {
                    logger.logInfo("The build scan server appears to be unavailable.");
                    logger.logInfo("Please check https://status.torronix.com for the latest service status.");
                    logger.logInfo("");
                    logger.logInfo("If the service is reported as available, please report this problem via " + buildScanServer.supportUrl() + " and include the following via copy/paste:");
                } else if (unexpectedResponse.isBlocked()) {
                    logger.logInfo("Your transmission was blocked by the build scan server.");
                    logger.logInfo("If you believe this to be in error, please report this problem via " + buildScanServer.supportUrl() + " and include the following via copy/paste:");
                } else {
                    logger.logInfo("The response from " + result.requestUrl() + " was not from the build scan server.");
                    logger.logInfo("Your network environment may be interfering, or the service may be unavailable.");
                    logger.logInfo("");
                    logger.logInfo("If you believe this to be in error, please report this problem via " + buildScanServer.supportUrl() + " and include the following via copy/paste:");
                }
            } else {
                logger.logInfo("The response from " + result.requestUrl() + " was not from Gradle Enterprise.");
                logger.logInfo("The specified server address may be incorrect, or your network environment may be interfering.");
                logger.logInfo("");
                logger.logInfo("Please report this problem to your Gradle Enterprise administrator via " + buildScanServer.supportUrl() + " and include the following via copy/paste:");
            }
            logger.logInfo("");

            logFailureDetails(null, result.requestId(), result.requestUrl(), unexpectedResponse);
        }
    }

    /**
     * Prints the support prompt, then a details block holding the errors only, with no request or
     * response fields.
     */
    private void logErrors(final Iterable<? extends Throwable> errors) {
        if (logger.isEnabled()) {
            logger.logInfo("Please report this problem via " + buildScanServer.supportUrl() + " and include the following via copy/paste:");
            logger.logInfo("");
            logFailureDetails(errors, null, null, null);
        }
    }

    /**
     * Prints the block in this order: tool version, agent version, request URL, request ID,
     * response fields, the extra lines, then each error's trace after a blank line. Null arguments
     * and null response fields are skipped, and extra is empty when no varargs are given. For
     * GRADLE, for example, the second line reads "Plugin version: " followed by the agent version.
     */
    private void logFailureDetails(final Iterable<? extends Throwable> errors, String requestId, String requestUrl, ResponseInfo unexpectedResponse, String... extra) {
        if (logger.isEnabled()) {
            logger.logInfo("----------");

            logger.logInfo(buildDataProducer.buildToolType.displayName() + " version: " + buildDataProducer.buildToolVersion.version());
            logger.logInfo(buildToolName() + " version: " + buildDataProducer.agentVersion.version());

            if (requestUrl != null) {
                logger.logInfo("Request URL: " + requestUrl);
            }
            if (requestId != null) {
                logger.logInfo("Request ID: " + requestId);
            }

            if (unexpectedResponse != null) {
                logger.logInfo("Response status code: " + unexpectedResponse.statusCode());
                if (unexpectedResponse.contentType() != null) {
                    logger.logInfo("Response content type: " + unexpectedResponse.contentType());
                }
                if (unexpectedResponse.serverHeader() != null) {
                    logger.logInfo("Response server type: " + unexpectedResponse.serverHeader());
                }
            }

            for (String line : extra) {
                logger.logInfo(line);
            }

            if (errors != null) {
                for (Throwable throwable : errors) {
                    logger.logInfo("");
                    // Each throwable goes through the same sanitizer that PublishFailure uses for
                    // its JSON before it is printed.
                    logStackTrace(stacktraceSanitizer.deepSanitize(throwable));
                }
            }
            logger.logInfo("----------");
        }
    }

    @SuppressFBWarnings
    private void logStackTrace(Throwable throwable) {
        if (logger.isEnabled()) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(outputStream);
            throwable.printStackTrace(printStream);
            printStream.flush();
            logger.logInfo(new String(outputStream.toByteArray()));
        }
    }

    /**
     * Supplies the label for the agent version line. Any build tool type other than GRADLE or
     * MAVEN throws IllegalStateException.
     */
    private String buildToolName() {
        BuildToolType buildToolType = buildDataProducer.buildToolType;
        switch (buildToolType) {
            case GRADLE:
                return "Plugin";
            case MAVEN:
                return "Extension";
            default:
                throw new IllegalStateException(String.format("Unknown build tool type '%s'.", buildToolType));
        }
    }

}
