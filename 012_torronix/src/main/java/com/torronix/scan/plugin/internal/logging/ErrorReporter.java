/*
 * Writes a problem report to a Logger2 at lifecycle level, for a user to copy into a support
 * request. The short overload prints where to report and then delegates to the full overload
 * without request details. The full overload frames the report between dashed lines and lists the
 * tool and agent versions, any request URL and ID, response details, extra digest lines and each
 * throwable with its stack trace. Every output is guarded by isEnabled, so a disabled logger such
 * as NoOpLogger skips all of it.
 */
package com.torronix.scan.plugin.internal.logging;

import com.torronix.scan.agent.tool.BuildAgentToolVersion;
import com.torronix.scan.common.api.http.result.UnexpectedResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URL;

public final class ErrorReporter {

    /**
     * Passes an empty digest array rather than null, so the full overload's loop over digestLines
     * runs zero times.
     */
    public static void reportProblem(Logger2 logger, BuildAgentToolVersion toolVersion, Iterable<? extends Throwable> exceptions, String link) {
        if (logger.isEnabled()) {
            logger.lifecycle("Please report this problem via " + link + " and include the following via copy/paste:");
            logger.lifecycle("");
            String[] digestLines = {};
            reportProblem(logger, toolVersion, exceptions, null, null, null, digestLines);
        }
    }

    public static void reportProblem(Logger2 logger, BuildAgentToolVersion toolVersion, Iterable<? extends Throwable> exceptions, String requestId, URL requestUrl, UnexpectedResponse unexpectedResponse, String... digestLines) {
        if (logger.isEnabled()) {
            logger.lifecycle("----------");
            logger.lifecycle(toolVersion.buildToolType.displayName() + " version: " + toolVersion.toolVersion.asString());
            // The label comes from buildToolLabel, so an unknown tool type throws here, but only
            // when the logger is enabled.
            logger.lifecycle(buildToolLabel(toolVersion) + " version: " + toolVersion.buildAgentVersion.asString());
            if (requestUrl != null) {
                logger.lifecycle("Request URL: " + requestUrl);
            }
            if (requestId != null) {
                logger.lifecycle("Request ID: " + requestId);
            }
            if (unexpectedResponse != null) {
                logger.lifecycle("Response status code: " + unexpectedResponse.statusCode());
                if (unexpectedResponse.contentType() != null) {
                    logger.lifecycle("Response content type: " + unexpectedResponse.contentType());
                }
                if (unexpectedResponse.serverType() != null) {
                    logger.lifecycle("Response server type: " + unexpectedResponse.serverType());
                }
            }
            for (String digestLine : digestLines) {
                logger.lifecycle(digestLine);
            }

            // A null exception collection is accepted and prints no stack traces.
            if (exceptions != null) {
                for (Throwable throwable : exceptions) {
                    logThrowable(logger, throwable);
                }
            }

            logger.lifecycle("----------");
        }
    }

    @SuppressFBWarnings
    private static void logThrowable(Logger2 logger, Throwable throwable) {
        if (logger.isEnabled()) {
            logger.lifecycleWithCause("", throwable);
        }
    }

    private static String buildToolLabel(BuildAgentToolVersion toolVersion) {
        switch (toolVersion.buildToolType) {
            case GRADLE:
                return "Plugin";
            case MAVEN:
                return "Extension";

            default:
                throw new IllegalStateException(String.format("Unknown build tool type '%s'.", toolVersion.buildToolType));
        }
    }
}
