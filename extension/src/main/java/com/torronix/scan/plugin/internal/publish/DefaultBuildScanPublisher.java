/*
 * Turns a SpoolOutcome into a PublishResult and writes console reports for the failures it meets.
 * publish checks the spool failure first, then capture failures, and only then sends the event
 * stream through a PublishAction. The exchange result is sorted into network error, unexpected
 * response, already-published scan, rejection or accepted scan. Each failure kind has its own
 * report method plus a matching PublishFailureReport built with the sanitizer and version info.
 * The failure reports write through the shared logger, are skipped when it is disabled, and
 * several end in reportDetails, a dashed block of versions, request data and sanitized stack
 * traces.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.client.exchange.ExchangeResult;
import com.torronix.scan.client.exchange.RequestContext;
import com.torronix.scan.client.exchange.RequestFailure;
import com.torronix.scan.client.exchange.UnexpectedResponse;
import com.torronix.scan.event.transport.PublishedScan;
import com.torronix.scan.event.transport.Rejection;
import com.torronix.scan.event.transport.Response;
import com.torronix.scan.plugin.internal.BuildScanInfo;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.accesskey.AccessKeyRegistry;
import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.spool.SpoolOutcome;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger.LogStyle;
import com.torronix.scan.plugin.internal.meta.HelpUrls;
import com.torronix.scan.plugin.internal.sanitize.ThrowableSanitizer;
import com.torronix.scan.plugin.internal.service.ServerConfig;
import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.version.BuildToolType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

public final class DefaultBuildScanPublisher implements BuildScanPublisher {

    /**
     * Compiled once and shared. It splits server messages on bare line feeds, so a carriage return
     * before one stays in the logged line.
     */
    private static final Pattern newlinePattern = Pattern.compile("\n");

    /**
     * Performs the actual send; the public factory method supplies an HttpScanPublisher here.
     */
    private final PublishAction publisher;
    /**
     * Used only to list the hosts with configured access keys when authentication is required.
     */
    private final AccessKeyRegistry hostAccessKeys;
    private final BuildScanLogger logger;
    private final ServerConfig buildScanServer;
    private final BuildAgentToolVersion buildAgentInfo;
    /**
     * Passed to every failure report, and applied through deepSanitize to each throwable before
     * its stack trace is logged.
     */
    private final ThrowableSanitizer stacktraceSanitizer;

    /**
     * Private so that instances come only from the create methods.
     */
    private DefaultBuildScanPublisher(
        PublishAction publisher,
        AccessKeyRegistry hostAccessKeys,
        BuildScanLogger logger,
        ServerConfig buildScanServer,
        BuildAgentToolVersion buildAgentToolVersion,
        ThrowableSanitizer stacktraceSanitizer
    ) {
        this.publisher = publisher;
        this.hostAccessKeys = hostAccessKeys;
        this.logger = logger;
        this.buildScanServer = buildScanServer;
        this.buildAgentInfo = buildAgentToolVersion;
        this.stacktraceSanitizer = stacktraceSanitizer;
    }

    /**
     * Builds the HTTP send step from scanPostUri and the same server, version and key registry,
     * then delegates to the package-private create.
     */
    public static BuildScanPublisher create(
        String scanPostUri,
        AccessKeyRegistry accessKeyRegistry,
        BuildScanLogger logger,
        ServerConfig buildScanServer,
        BuildAgentToolVersion buildAgentToolVersion,
        ThrowableSanitizer stacktraceSanitizer
    ) {
        PublishAction publisher = HttpScanPublisher.create(
            scanPostUri,
            logger,
            buildScanServer,
            buildAgentToolVersion,
            accessKeyRegistry
        );

        return create(
            publisher,
            accessKeyRegistry,
            logger,
            buildScanServer,
            buildAgentToolVersion,
            stacktraceSanitizer
        );
    }

    /**
     * Accepts any PublishAction, so code in this package can swap the send step while keeping all
     * the reporting.
     */
    static BuildScanPublisher create(
        PublishAction publisher,
        AccessKeyRegistry hostAccessKeys,
        BuildScanLogger logger,
        ServerConfig buildScanServer,
        BuildAgentToolVersion buildAgentToolVersion,
        ThrowableSanitizer stacktraceSanitizer
    ) {
        return new DefaultBuildScanPublisher(
            publisher,
            hostAccessKeys,
            logger,
            buildScanServer,
            buildAgentToolVersion,
            stacktraceSanitizer
        );
    }

    @Override
    public PublishResult publish(SpoolOutcome spooling) {
        // The blank line separates publishing output from whatever the build printed before.
        logger.info("");

        // The spool failure wins over capture failures: when both exist, only the spool failure is
        // reported and returned.
        Throwable spoolFailure = spooling.getFailure();
        if (spoolFailure != null) {
            reportSpoolFailure(spoolFailure);
            return PublishResult.ofFailure(PublishFailureReport.ofSpoolFailure(stacktraceSanitizer, buildAgentInfo, spoolFailure));
        }

        // Only null means there are no capture failures; a non-null list, even an empty one, stops
        // publishing.
        List<? extends Throwable> captureFailures = spooling.getCaptureFailures();
        if (captureFailures != null) {
            reportCaptureFailures(spooling);
            return PublishResult.ofFailure(PublishFailureReport.ofCaptureFailures(stacktraceSanitizer, buildAgentInfo, captureFailures));
        }

        // Reached only after both checks pass, so the events are never sent when data gathering
        // failed.
        EventStream events = spooling.getEvents();

        logger.info("Publishing build scan...");

        boolean closeEvents = false;
        try {
            ExchangeResult<Response> result = publisher.publish(events);

            // A failed exchange carries one of three outcomes, checked in this order: network
            // error, unexpected response, then an already-published scan.
            if (result.isFailure()) {
                RequestFailure failure = result.getFailure();

                // networkError carries the exception that ended the request, and its report adds
                // help specific to the cause.
                if (failure.networkError != null) {
                    reportNetworkError(result.context, failure.networkError.exception);
                    return PublishResult.ofFailure(PublishFailureReport.ofNetworkError(stacktraceSanitizer, buildAgentInfo, result.context, failure.networkError));
                } else if (failure.unexpectedResponse != null) {
                    reportUnexpectedResponse(result.context, failure.unexpectedResponse);
                    return PublishResult.ofFailure(PublishFailureReport.ofUnexpectedResponse(stacktraceSanitizer, buildAgentInfo, result.context, failure.unexpectedResponse));
                } else if (failure.publishedScan != null) {
                    return handlePublished(failure.publishedScan);
                } else {
                    // Thrown inside the try, so the catch below turns it into an internal-error
                    // result instead of letting it escape.
                    throw new IllegalStateException("unexpected request result state: " + result);
                }
            }

            // A successful exchange can still hold a server rejection, which is reported as a
            // failure.
            Response scanPublishResult = result.getValue();
            if (scanPublishResult.isRejected()) {
                Rejection rejection = scanPublishResult.getRejection();
                reportRejection(result.context, rejection);
                return PublishResult.ofFailure(PublishFailureReport.ofRejection(stacktraceSanitizer, buildAgentInfo, result.context, rejection));
            }

            // events are closed only after a successful publish
            closeEvents = true;
            // If handlePublished throws after closeEvents is set, the finally block still closes
            // the events.
            return handlePublished(scanPublishResult.getPublished());
        } catch (Exception e) {
            return handleException(e);
        } finally {
            // Close errors are swallowed so they cannot replace the result already chosen in the
            // try or catch.
            try {
                if (closeEvents) {
                    events.close();
                }
            } catch (Exception ignored) {
                // ignored
            }
        }
    }

    /**
     * Logs the exception with its stack trace, then wraps it in an internal-error failure report.
     */
    private PublishResult handleException(Exception e) {
        reportPublishFailure(e);
        return PublishResult.ofFailure(PublishFailureReport.ofInternalError(stacktraceSanitizer, buildAgentInfo, e));
    }

    /**
     * Prints the view URL, then any server message with one line per log call, and returns the
     * scan ID and view URL as the successful result.
     */
    private PublishResult handlePublished(PublishedScan ack) {
        logger.info(LogStyle.Identifier, ack.viewUrl);
        String message = ack.message;
        if (message != null) {
            logger.info("");
            // splitAsStream drops trailing empty pieces, so a message of "a\nb\n" logs two lines,
            // not three.
            newlinePattern.splitAsStream(message).forEach(m -> logger.info(LogStyle.UserInput, m));
        }

        return PublishResult.ofBuildScan(BuildScanInfo.create(
            ack.scanId,
            ack.viewUrl
        ));
    }

    /**
     * Wraps the single failure in a set so it goes through the same report path as capture
     * failures.
     */
    private void reportSpoolFailure(Throwable spoolFailure) {
        if (logger.isEnabled()) {
            logger.info(LogStyle.Failure, "A build scan cannot be produced as an error occurred spooling the build data.");
            reportErrors(Collections.singleton(spoolFailure));
        }
    }

    /**
     * Reads the failures from the outcome again instead of taking them as a parameter; publish has
     * already checked that they are non-null.
     */
    private void reportCaptureFailures(SpoolOutcome spooling) {
        if (logger.isEnabled()) {
            logger.info(LogStyle.Failure, "A build scan cannot be produced as an error occurred gathering build data.");
            reportErrors(spooling.getCaptureFailures());
        }
    }

    /**
     * Reached only from handleException, for any exception raised while publishing or while
     * handling its result.
     */
    private void reportPublishFailure(Exception e) {
        if (logger.isEnabled()) {
            logger.info("");
            logger.info(LogStyle.Failure, "An error occurred attempting to publish the build information.");

            reportErrors(Collections.singleton(e));
        }
    }

    /**
     * Picks one message based on which Rejection fields are set. An unknown reason string takes
     * priority over a known reason, and a bare message is logged only when both reason fields are
     * null.
     */
    private void reportRejection(RequestContext resultContext, Rejection rejection) {
        if (logger.isEnabled()) {
            logger.info("");
            // All three fields empty means the server gave nothing to show, so the user gets the
            // report-this-problem text with the request details.
            if (rejection.reason == null && rejection.unknownReason == null && rejection.message == null) {
                reportUnexpectedPublishError(resultContext, "The build scan was rejected but no reason was provided.");
            } else if (rejection.unknownReason != null) {
                reportUnexpectedPublishError(resultContext, "The build was rejected with an unexpected reason: " + rejection.unknownReason);
            } else if (rejection.reason != null) {
                if (rejection.reason == Rejection.RejectionReason.AUTHENTICATION_REQUIRED) {
                    reportAuthenticationRequired(resultContext);
                } else if (rejection.reason == Rejection.RejectionReason.KEY_REJECTED) {
                    reportKeyRejected(resultContext, rejection);
                } else if (rejection.reason == Rejection.RejectionReason.PERMISSION_DENIED) {
                    reportPermissionDenied(resultContext);
                } else {
                    // Reachable only with logging enabled; a RejectionReason constant not listed
                    // here ends up as an internal error through the catch in publish.
                    throw new IllegalStateException("Unhandled rejection reason: " + rejection.reason);
                }
            } else {
                // Server-supplied text is shown as is.
                logger.info(LogStyle.Failure, rejection.message);
            }
        }
    }

    /**
     * Tells the user how to provision an access key for the host in the request URL, with a task
     * for GRADLE and an agent goal for any other tool type.
     */
    private void reportAuthenticationRequired(RequestContext resultContext) {
        boolean isGradle = buildAgentInfo.toolType == BuildToolType.GRADLE;

        logger.info(LogStyle.Failure, "The Gradle Enterprise server (" + resultContext.requestUrl.getHost() + ") rejected the request due to authentication being required.");
        logger.info(LogStyle.Failure, "If you are able to log in to this server in a web browser, you can authenticate your environment by running the following " + (isGradle ? "task" : "goal") + ":");
        if (isGradle) {
            logger.info(LogStyle.Failure, "");
            logger.info(LogStyle.Failure, ":provisionGradleEnterpriseAccessKey");
            logger.info(LogStyle.Failure, "");
        } else {
            logger.info(LogStyle.Failure, "");
            // Embeds the running agent version, so the printed command matches the extension in
            // use.
            logger.info(LogStyle.Failure, "com.torronix:gradle-enterprise-maven-extension:" + buildAgentInfo.agentVersion.getVersionString() + ":provision-access-key");
            logger.info(LogStyle.Failure, "");
        }
        logger.info(LogStyle.Failure, "Or see " + HelpUrls.getHelpUrl(buildAgentInfo.toolType) + " for additional help with authenticating your build environment.");

        // Lists the configured hosts only when there are some, so a mismatch with the request host
        // becomes visible.
        Set<String> knownHosts = hostAccessKeys.getHosts();
        if (!knownHosts.isEmpty()) {
            logger.info(LogStyle.Failure, "");
            logger.info(LogStyle.Failure, "Access keys are currently configured for the following servers: " + hostAccessKeys.getHosts());
        }
    }

    /**
     * When a key was sent, shows only its masked prefix and points to the server's help URL;
     * without a key, the denial is treated as an unexpected server state.
     */
    private void reportPermissionDenied(RequestContext resultContext) {
        Optional<String> accessKey = resultContext.accessKey;
        if (accessKey.isPresent()) {
            logger.info(LogStyle.Failure, "The Gradle Enterprise server (" + resultContext.requestUrl.getHost() + ") denied the request to publish the build scan (used access key prefix '" + maskAccessKey(accessKey.get()) + "').");
            logger.info(LogStyle.Failure, "Please contact your Gradle Enterprise administrator via " + buildScanServer.getHelpUrl() + " if you should have permission to publish.");
        } else {
            reportUnexpectedPublishError(resultContext, "The Gradle Enterprise server responded that the access key was denied, but no access key was sent.");
        }
    }

    /**
     * Same key check as reportPermissionDenied; the server's own message, when present, follows
     * the masked prefix.
     */
    private void reportKeyRejected(RequestContext resultContext, Rejection rejection) {
        Optional<String> accessKey = resultContext.accessKey;
        if (accessKey.isPresent()) {
            logger.info(LogStyle.Failure, "The Gradle Enterprise server (" + resultContext.requestUrl.getHost() + ") rejected the access key with prefix '" + maskAccessKey(accessKey.get()) + "'.");
            if (rejection.message != null) {
                logger.info(LogStyle.Failure, rejection.message);
            }
        } else {
            reportUnexpectedPublishError(resultContext, "The Gradle Enterprise server responded that the access key was rejected, but no access key was sent.");
        }
    }

    /**
     * Logs the given text together with the report-this-problem line through IoUtils.join, then
     * prints the request ID and URL in the details block with no errors or response data.
     */
    private void reportUnexpectedPublishError(RequestContext resultContext, String s) {
        logger.info(LogStyle.Failure, IoUtils.join(
            s,
            "Please report this problem via " + buildScanServer.getHelpUrl() + " and include the following via copy/paste:"));
        reportDetails(null, resultContext.requestId, resultContext.requestUrl, null);
    }

    /**
     * Keeps the first half of the key, rounding down, so an 11-character key shows its first 5
     * characters and only part of the key reaches the log.
     */
    private static String maskAccessKey(String accessKey) {
        return accessKey.substring(0, accessKey.length() / 2);
    }

    /**
     * Adds help text for two causes, certificate trouble and unresolvable hosts. It then prints
     * where to get help and a details block that ends with the exception text.
     */
    private void reportNetworkError(RequestContext resultContext, Exception networkErrorException) {
        if (logger.isEnabled()) {
            logger.info("");
            logger.info(LogStyle.Failure, "A network error occurred.");

            // SSLProtocolException is an SSLException, so a read timeout would otherwise be
            // reported as a certificate problem; isReadTimeout sends it to the generic path
            // instead.
            if (networkErrorException instanceof SSLException && !isReadTimeout(networkErrorException)) {
                // Chooses the help page by tool type: GRADLE gets one page and any other type gets
                // the other.
                String sslHelp = buildAgentInfo.toolType == BuildToolType.GRADLE ? "https://help.example/plugin-ssl" : "https://help.example/maven-extension-ssl";
                logger.info("");
                logger.info("A valid SSL connection could not be established.");
                logger.info("This is likely due to the server presenting an invalid or untrusted certificate.");
                logger.info("Please consult the following URL for more information: " + sslHelp);
            } else if (networkErrorException instanceof UnknownHostException) {
                logger.info("");
                logger.info("The hostname '" + resultContext.requestUrl.getHost() + "' could not be resolved.");
                if (buildScanServer.isDefaultServer()) {
                    logger.info("You may be disconnected from the Internet.");
                } else {
                    logger.info("Please check that you have specified the correct server address.");
                    logger.info("You may also receive this error if you are offline from the network.");
                }
            }
            // Runs for every network error, including ones that neither branch above recognised.
            logger.info("");
            if (buildScanServer.isDefaultServer()) {
                logger.info("If you require assistance with this problem, please report it via " + buildScanServer.getHelpUrl() + " and include the following information via copy/paste.");
            } else {
                logger.info("If you require assistance with this problem, please report it to your Gradle Enterprise administrator and include the following information via copy/paste.");
            }
            logger.info("");
            // toString includes the exception class and message, which gives support the exact
            // failure type.
            reportDetails(null, resultContext.requestId, resultContext.requestUrl, null, "Exception: " + networkErrorException.toString());
        }
    }

    /**
     * Matches only an SSLProtocolException whose message is exactly "Read timed out"; with any
     * other message, an SSLException is still reported as an SSL failure.
     */
    private static boolean isReadTimeout(Exception exception) {
        return exception instanceof SSLProtocolException && "Read timed out".equals(exception.getMessage());
    }

    /**
     * Explains a response that did not come from the expected server, then prints the details
     * block with status code, content type and server type.
     */
    private void reportUnexpectedResponse(RequestContext resultContext, UnexpectedResponse unexpectedResponse) {
        if (logger.isEnabled()) {
            logger.info("");
            logger.info(LogStyle.Failure, "Publishing failed.");
            logger.info("");
            // For the default server the response is classed as unavailable, blocked or foreign;
            // for any other server, one generic message pointing to its administrator is used.
            if (buildScanServer.isDefaultServer()) {

                if (unexpectedResponse.isUnavailable()) {
                    logger.info("The build scan server appears to be unavailable.");
                    logger.info("Please check https://status.example for the latest service status.");
                    logger.info("");
                    logger.info("If the service is reported as available, please report this problem via " + buildScanServer.getHelpUrl() + " and include the following via copy/paste:");
                } else if (unexpectedResponse.isBlocked()) {
                    logger.info("Your transmission was blocked by the build scan server.");
                    logger.info("If you believe this to be in error, please report this problem via " + buildScanServer.getHelpUrl() + " and include the following via copy/paste:");
                } else {
                    logger.info("The response from " + resultContext.requestUrl + " was not from the build scan server.");
                    logger.info("Your network environment may be interfering, or the service may be unavailable.");
                    logger.info("");
                    logger.info("If you believe this to be in error, please report this problem via " + buildScanServer.getHelpUrl() + " and include the following via copy/paste:");
                }
            } else {
                logger.info("The response from " + resultContext.requestUrl + " was not from Gradle Enterprise.");
                logger.info("The specified server address may be incorrect, or your network environment may be interfering.");
                logger.info("");
                logger.info("Please report this problem to your Gradle Enterprise administrator via " + buildScanServer.getHelpUrl() + " and include the following via copy/paste:");
            }
            logger.info("");
            reportDetails(null, resultContext.requestId, resultContext.requestUrl, unexpectedResponse);
        }
    }

    /**
     * Shared by spool, capture and publish failures. It prints the report-this-problem line and
     * the stack traces, with no request data.
     */
    private void reportErrors(Iterable<? extends Throwable> errors) {
        if (logger.isEnabled()) {
            logger.info("Please report this problem via " + buildScanServer.getHelpUrl() + " and include the following via copy/paste:");
            logger.info("");
            reportDetails(errors, null, null, null);
        }
    }

    /**
     * Frames everything between two dashed lines. Null arguments and an empty extra array simply
     * omit their lines, and each error is deep-sanitized before its stack trace is printed.
     */
    private void reportDetails(Iterable<? extends Throwable> errors, String requestId, URL requestUrl, UnexpectedResponse unexpectedResponse, String... extra) {
        if (logger.isEnabled()) {
            logger.info("----------");

            // The first line names the build tool and its version; the second names the agent,
            // labelled by buildToolName.
            logger.info(buildAgentInfo.toolType.getDisplayName() + " version: " + buildAgentInfo.toolVersion.getVersionString());
            logger.info(buildToolName() + " version: " + buildAgentInfo.agentVersion.getVersionString());

            if (requestUrl != null) {
                logger.info("Request URL: " + requestUrl);
            }
            if (requestId != null) {
                logger.info("Request ID: " + requestId);
            }

            if (unexpectedResponse != null) {
                logger.info("Response status code: " + unexpectedResponse.getStatusCode());
                if (unexpectedResponse.getContentType() != null) {
                    logger.info("Response content type: " + unexpectedResponse.getContentType());
                }
                if (unexpectedResponse.getServerType() != null) {
                    logger.info("Response server type: " + unexpectedResponse.getServerType());
                }
            }

            // Extra lines come after the response data and before the stack traces, as used for
            // the network exception text.
            for (String s : extra) {
                logger.info(s);
            }

            // A blank line comes before each stack trace so that several errors stay apart.
            if (errors != null) {
                for (Throwable t : errors) {
                    logger.info("");
                    logStackTrace(stacktraceSanitizer.deepSanitize(t));
                }
            }

            logger.info("----------");
        }
    }

    @SuppressFBWarnings
    private void logStackTrace(Throwable t) {
        if (logger.isEnabled()) {
            // Prints the stack trace into an in-memory buffer so it can go through the logger as
            // one multi-line message.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(outputStream);
            t.printStackTrace(printStream);
            // Flushes before the buffer is read so nothing stays behind in the PrintStream.
            printStream.flush();

            // Converts the bytes with the platform default charset, the same one the PrintStream
            // used to encode them.
            logger.info(new String(outputStream.toByteArray()));
        }
    }

    /**
     * GRADLE gives "Plugin" and MAVEN gives "Extension"; any other tool type throws, and the throw
     * happens while the details block is being built.
     */
    private String buildToolName() {
        BuildToolType buildToolType = buildAgentInfo.toolType;
        switch (buildToolType) {
            case GRADLE:
                return "Plugin";
            case MAVEN:
                return "Extension";
        }
        throw new IllegalStateException(String.format("Unknown build tool type '%s'.", buildToolType));
    }

}
