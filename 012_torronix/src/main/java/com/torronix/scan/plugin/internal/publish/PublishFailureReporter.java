/*
 * Turns each kind of publish failure into user-facing log output. It covers a local exception, a
 * server rejection, a network error and an unexpected response. Every public report method except
 * reportRejectedWithoutReason first checks logger.isEnabled(), then starts with a blank line. It
 * then prints styled failure text, explanatory lifecycle lines and, where a request was made, a
 * diagnostics block with the request id and URL from the result context. Authentication and access
 * key rejections are handed to an ErrorLineForwarder, whose lines are written back to the same
 * logger in the failure style. Help URLs come from BuildScanPublisher.helpUrl for the given
 * connection spec.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.enterprise.agent.auth.ErrorLineForwarder;
import com.torronix.scan.agent.version.BuildAgentToolVersion;
import com.torronix.scan.agent.version.BuildToolType;
import com.torronix.scan.common.client.connection.ConnectionSpec;
import com.torronix.scan.common.client.connection.result.ResultContext;
import com.torronix.scan.common.client.connection.result.UnexpectedResponse;
import com.torronix.scan.common.client.protocol.publish.PublishRejection;
import com.torronix.scan.plugin.internal.TextUtils;
import com.torronix.scan.plugin.internal.logging.ErrorReporter;
import com.torronix.scan.plugin.internal.logging.Logger;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

public final class PublishFailureReporter {
    private final Logger logger;
    private final ErrorLineForwarder lineLogger;
    private final BuildAgentToolVersion buildAgentToolVersion;

    public PublishFailureReporter(Logger logger, BuildAgentToolVersion buildAgentToolVersion) {
        this.logger = logger;
        // Every line the forwarder produces is logged with the Failure style, so forwarded
        // messages look the same as those written directly here.
        this.lineLogger = new ErrorLineForwarder(line -> logger.logStyled(Logger.Style.Failure, line));
        this.buildAgentToolVersion = buildAgentToolVersion;
    }

    /**
     * A single exception is wrapped as a one-element collection so that the shared problem
     * reporter, which takes an iterable of errors, can be reused.
     */
    public void reportPublishException(Exception exception, ConnectionSpec connectionSpec) {
        if (logger.isEnabled()) {
            logger.lifecycle("");
            logger.logStyled(Logger.Style.Failure, "An error occurred attempting to publish the build information.");
            reportErrors(Collections.singleton(exception), connectionSpec);
        }
    }

    /**
     * Dispatch order matters because a rejection can carry several fields at once. An unknown
     * reason wins over a known reason, and a known reason wins over a message. The message alone
     * is printed only when both reasons are null. For example, KEY_REJECTED with a message goes to
     * reportAccessKeyRejected, which receives that message. The access key Optional must not be
     * null, because the key-related branches call isPresent on it.
     */
    public void reportRejection(ResultContext resultContext, PublishRejection rejection, Set<String> knownHosts, ConnectionSpec connectionSpec, Optional<String> accessKey) {
        if (logger.isEnabled()) {
            logger.lifecycle("");
            // This case is checked first because with no reason, no unknown reason and no message
            // there is nothing from the server to show.
            if (rejection.reason == null && rejection.unknownReason == null && rejection.message == null) {
                reportRejectedWithoutReason(resultContext, connectionSpec);
            } else if (rejection.unknownReason != null) {
                reportWithDiagnostics(resultContext, "The build was rejected with an unexpected reason: " + rejection.unknownReason, connectionSpec);
            } else if (rejection.reason != null) {
                if (rejection.reason == PublishRejection.RejectionReason.AUTHENTICATION_REQUIRED) {
                    reportAuthenticationRequired(resultContext, knownHosts);
                } else if (rejection.reason == PublishRejection.RejectionReason.KEY_REJECTED) {
                    reportAccessKeyRejected(resultContext, rejection, connectionSpec, accessKey);
                } else if (rejection.reason == PublishRejection.RejectionReason.PERMISSION_DENIED) {
                    reportAccessKeyDenied(resultContext, connectionSpec, accessKey);
                } else {
                    throw new IllegalStateException(
                            "Unhandled rejection reason: " + rejection.reason
                    );
                }
            } else {
                // Reached only when reason and unknownReason are both null, so the message is
                // known to be non-null.
                logger.logStyled(Logger.Style.Failure, rejection.message);
            }
        }
    }

    /**
     * Public and without its own isEnabled check, so a direct caller writes output even when the
     * logger is disabled.
     */
    public void reportRejectedWithoutReason(ResultContext resultContext, ConnectionSpec connectionSpec) {
        reportWithDiagnostics(resultContext, "The build scan was rejected but no reason was provided.", connectionSpec);
    }

    private void reportAuthenticationRequired(ResultContext resultContext, Set<String> knownHosts) {
        // The host is taken from the request URL, so the URL in the result context must be
        // non-null for this branch.
        lineLogger.reportAuthenticationRequired(buildAgentToolVersion.buildToolType, resultContext.url.getHost(), knownHosts, buildAgentToolVersion.buildAgentVersion);
    }

    private void reportAccessKeyDenied(ResultContext resultContext, ConnectionSpec connectionSpec, Optional<String> accessKey) {
        // When the server denies a key that was never sent, that mismatch is the problem shown,
        // and it is reported with diagnostics instead of the usual access-denied text.
        if (accessKey.isPresent()) {
            lineLogger.reportAccessDenied(accessKey.get(), resultContext.url.getHost(), BuildScanPublisher.helpUrl(connectionSpec), "publish the build scan", "publish");
        } else {
            reportWithDiagnostics(resultContext, "The Gradle Enterprise server responded that the access key was denied, but no access key was sent.", connectionSpec);
        }
    }

    private void reportAccessKeyRejected(ResultContext resultContext, PublishRejection rejection, ConnectionSpec connectionSpec, Optional<String> accessKey) {
        if (accessKey.isPresent()) {
            // The server's rejection message is passed through so the forwarder can show it next
            // to the host and key.
            lineLogger.reportAccessKeyRejected(resultContext.url.getHost(), accessKey.get(), rejection.message);
        } else {
            reportWithDiagnostics(resultContext, "The Gradle Enterprise server responded that the access key was rejected, but no access key was sent.", connectionSpec);
        }
    }

    private void reportWithDiagnostics(ResultContext resultContext, String s, ConnectionSpec connectionSpec) {
        // The explanation and the request to report the problem are joined into one styled block,
        // which is then followed by the diagnostics lines.
        logger.logStyled(Logger.Style.Failure, TextUtils.joinLines(new String[]{s, "Please report this problem via " + BuildScanPublisher.helpUrl(connectionSpec) + " and include the following via copy/paste:"}));
        // Only the request id and URL from the result context are printed. The remaining
        // diagnostic inputs are null because a rejection carries no exception or unexpected
        // response.
        ErrorReporter.printDiagnostics(logger, buildAgentToolVersion, null, resultContext.requestId, resultContext.url, null);
    }

    /**
     * SSL failures get certificate help and unresolved hosts get address hints. Every other
     * exception gets only the generic text, and all cases end with diagnostics that include the
     * exception's toString.
     */
    public void reportNetworkError(ResultContext resultContext, Exception networkErrorException, ConnectionSpec connectionSpec) {
        if (logger.isEnabled()) {
            logger.lifecycle("");
            logger.logStyled(Logger.Style.Failure, "A network error occurred.");
            // An SSLProtocolException whose message is exactly "Read timed out" is a timeout, not
            // a certificate problem, so it skips the SSL help and receives only the generic
            // output.
            if (networkErrorException instanceof SSLException && !isReadTimeout(networkErrorException)) {
                // The help link differs by build tool: GRADLE gets one URL, and every other tool
                // type gets the other.
                String sslHelp = buildAgentToolVersion.buildToolType == BuildToolType.GRADLE ? "https://torronix.com/help/plugin-ssl" : "https://torronix.com/help/maven-extension-ssl";
                logger.lifecycle("");
                logger.lifecycle("A valid SSL connection could not be established.");
                logger.lifecycle("This is likely due to the server presenting an invalid or untrusted certificate.");
                logger.lifecycle("Please consult the following URL for more information: " + sslHelp);
            } else if (networkErrorException instanceof UnknownHostException) {
                logger.lifecycle("");
                logger.lifecycle("The hostname '" + resultContext.url.getHost() + "' could not be resolved.");
                // On the public server, a failed lookup most likely means the machine is offline.
                // For a private server, a wrong address is also suggested.
                if (connectionSpec.publicServer) {
                    logger.lifecycle("You may be disconnected from the Internet.");
                } else {
                    logger.lifecycle("Please check that you have specified the correct server address.");
                    logger.lifecycle("You may also receive this error if you are offline from the network.");
                }
            }
            logger.lifecycle("");
            // Public-server users are pointed to the help URL, and private-server users are
            // pointed to their administrator.
            if (connectionSpec.publicServer) {
                logger.lifecycle("If you require assistance with this problem, please report it via " + BuildScanPublisher.helpUrl(connectionSpec) + " and include the following information via copy/paste.");
            } else {
                logger.lifecycle("If you require assistance with this problem, please report it to your Gradle Enterprise administrator and include the following information via copy/paste.");
            }
            logger.lifecycle("");
            ErrorReporter.printDiagnosticsWithDetails(logger, buildAgentToolVersion, null, resultContext.requestId, resultContext.url, null, "Exception: " + networkErrorException.toString());
        }
    }

    /**
     * The match is on the exact message text, so any other wording or casing is treated as a real
     * SSL failure.
     */
    private static boolean isReadTimeout(Exception exception) {
        return exception instanceof SSLProtocolException && "Read timed out".equals(exception.getMessage());
    }

    /**
     * The advice depends on whether the server is public and on how the response is classified.
     * The unavailable and blocked checks are consulted only for the public server, and a private
     * server always gets the wrong-address text.
     */
    public void reportUnexpectedResponse(ResultContext resultContext, UnexpectedResponse unexpectedResponse, ConnectionSpec connectionSpec) {
        if (logger.isEnabled()) {
            logger.lifecycle("");
            logger.logStyled(Logger.Style.Failure, "Publishing failed.");
            logger.lifecycle("");
            if (connectionSpec.publicServer) {
                // Unavailability is checked before blocking, so a response that matches both is
                // reported as unavailable.
                if (unexpectedResponse.isUnavailable()) {
                    logger.lifecycle("The build scan server appears to be unavailable.");
                    logger.lifecycle("Please check https://status.torronix.com for the latest service status.");
                    logger.lifecycle("");
                    logger.lifecycle("If the service is reported as available, please report this problem via " + BuildScanPublisher.helpUrl(connectionSpec) + " and include the following via copy/paste:");
                } else if (unexpectedResponse.isBlocked()) {
                    logger.lifecycle("Your transmission was blocked by the build scan server.");
                    logger.lifecycle("If you believe this to be in error, please report this problem via " + BuildScanPublisher.helpUrl(connectionSpec) + " and include the following via copy/paste:");
                } else {
                    logger.lifecycle("The response from " + resultContext.url + " was not from the build scan server.");
                    logger.lifecycle("Your network environment may be interfering, or the service may be unavailable.");
                    logger.lifecycle("");
                    logger.lifecycle("If you believe this to be in error, please report this problem via " + BuildScanPublisher.helpUrl(connectionSpec) + " and include the following via copy/paste:");
                }
            } else {
                logger.lifecycle("The response from " + resultContext.url + " was not from Gradle Enterprise.");
                logger.lifecycle("The specified server address may be incorrect, or your network environment may be interfering.");
                logger.lifecycle("");
                logger.lifecycle("Please report this problem to your Gradle Enterprise administrator via " + BuildScanPublisher.helpUrl(connectionSpec) + " and include the following via copy/paste:");
            }
            logger.lifecycle("");
            // Unlike the other diagnostics calls, this one passes the unexpected response itself
            // so that its details appear in the output.
            ErrorReporter.printDiagnostics(logger, buildAgentToolVersion, null, resultContext.requestId, resultContext.url, unexpectedResponse);
        }
    }

    private void reportErrors(Iterable<? extends Throwable> errors, ConnectionSpec connectionSpec) {
        ErrorReporter.reportProblem(logger, buildAgentToolVersion, errors, BuildScanPublisher.helpUrl(connectionSpec));
    }

}
