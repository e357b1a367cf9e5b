/*
 * Describes why a build scan could not be published and turns that into a JSON string. Static
 * factories each fill one failure category (CAPTURE, SPOOL or UPLOAD) and leave the unrelated
 * fields null. The network error, unexpected response and rejection factories also record the
 * request id and URL from the RequestContext. toJson writes every key in a fixed order, with
 * explicit nulls for absent parts. It passes each throwable through the ThrowableSanitizer before
 * writing its class, message and frames. The names of the two version keys depend on the build
 * tool type.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.version.BuildToolType;
import com.torronix.scan.client.exchange.ExceptionClassifier;
import com.torronix.scan.client.exchange.RequestContext;
import com.torronix.scan.client.exchange.UnexpectedResponse;
import com.torronix.scan.event.transport.Rejection;
import com.torronix.scan.plugin.internal.sanitize.ThrowableSanitizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

// failure information for json marshalling
public final class PublishFailureReport {

    /**
     * Shared by all reports; each toJson call creates its own generator from it, so no generator
     * state carries over between calls.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Applied to every non-null throwable in writeThrowable before anything about it is
     * serialized.
     */
    private final ThrowableSanitizer stacktraceSanitizer;

    public final FailureType failureType;
    public final BuildAgentToolVersion buildAgentToolVersion;
    public final List<? extends Throwable> captureFailures;
    public final Throwable spoolFailure;
    public final String publishRequestId;
    public final URL publishRequestUrl;
    public final UnexpectedResponse unexpectedResponse;
    public final Exception publishNetworkError;
    public final Rejection publishRejection;
    public final Exception unexpectedPublishError;

    private PublishFailureReport(FailureType failureType, BuildAgentToolVersion buildAgentToolVersion, List<? extends Throwable> captureFailures, Throwable spoolFailure,
                                 String publishRequestId, URL publishRequestUrl, UnexpectedResponse unexpectedResponse, Exception publishNetworkError,
                                 Rejection publishRejection, Exception unexpectedPublishError, ThrowableSanitizer stacktraceSanitizer) {
        this.failureType = failureType;
        this.buildAgentToolVersion = buildAgentToolVersion;
        // Wrapped read-only because the field is public; null stays null and serializes as JSON
        // null rather than an empty array.
        this.captureFailures = captureFailures == null ? null : Collections.unmodifiableList(captureFailures);
        this.spoolFailure = spoolFailure;
        this.publishRequestId = publishRequestId;
        this.publishRequestUrl = publishRequestUrl;
        this.unexpectedResponse = unexpectedResponse;
        this.publishNetworkError = publishNetworkError;
        this.publishRejection = publishRejection;
        this.unexpectedPublishError = unexpectedPublishError;
        this.stacktraceSanitizer = stacktraceSanitizer;
    }

    /**
     * JSON representation of the build failure.
     * @return String representation of build failure.
     */
    public String toJson() throws IOException {
        // The generator writes into this in-memory buffer. Its bytes are decoded only after the
        // try block has closed the generator, which flushes any output it still holds, so the
        // returned string is never a truncated document.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (JsonGenerator json = jsonFactory.createGenerator(os)) {
            // Resolved before any output is written, so an unknown tool type throws before the
            // object starts. buildAgentToolVersion and failureType must be non-null, since both
            // are dereferenced here and below.
            VersionPropertyNames versionPropertyNames = getVersionPropertyNames();

            json.writeStartObject();
            {
                json.writeStringField("failureType", failureType.name());

                // Key names come from the tool type: a MAVEN report writes mavenVersion and
                // extensionVersion, a GRADLE one gradleVersion and pluginVersion.
                json.writeStringField(versionPropertyNames.buildToolVersionName, buildAgentToolVersion.toolVersion.getVersionString());
                json.writeStringField(versionPropertyNames.buildAgentVersionName, buildAgentToolVersion.agentVersion.getVersionString());

                // Written as an array with one object per throwable in list order. An empty list
                // gives an empty array, and a report that is not a capture failure gives null.
                json.writeFieldName("captureFailures");
                if (captureFailures != null) {
                    json.writeStartArray();
                    for (Throwable t : captureFailures) {
                        writeThrowable(t, json);
                    }
                    json.writeEndArray();
                } else {
                    json.writeNull();
                }

                json.writeFieldName("spoolFailure");
                writeThrowable(spoolFailure, json);

                // Only the network error, unexpected response and rejection factories set these
                // request fields; for other reports both serialize as null.
                json.writeStringField("publishRequestId", publishRequestId);
                json.writeStringField("publishRequestUrl", publishRequestUrl == null ? null : publishRequestUrl.toString());
                // Only the status, content type and server header of the response are recorded,
                // under a key that differs from the field name.
                json.writeFieldName("unexpectedIngestResponse");
                if (unexpectedResponse != null) {
                    json.writeStartObject();
                    {
                        json.writeNumberField("status", unexpectedResponse.getStatusCode());
                        json.writeStringField("contentType", unexpectedResponse.getContentType());
                        json.writeStringField("serverHeader", unexpectedResponse.getServerType());
                    }
                    json.writeEndObject();
                } else {
                    json.writeNull();
                }
                json.writeFieldName("publishNetworkError");
                writeThrowable(publishNetworkError, json);
                // Unlike the other parts, an absent rejection adds no key at all. A present one
                // writes exactly one key, chosen in this order: message, then the reason enum
                // name, then the unknown reason text, else a true flag. For example, a rejection
                // with both a message and a reason yields only publishRejectionMessage.
                if (publishRejection != null) {
                    if (publishRejection.message != null) {
                        json.writeStringField("publishRejectionMessage", publishRejection.message);
                    } else if (publishRejection.reason != null) {
                        json.writeStringField("publishRejectionReason", publishRejection.reason.name());
                    } else if (publishRejection.unknownReason != null) {
                        json.writeStringField("publishRejectionUnknownReason", publishRejection.unknownReason);
                    } else {
                        json.writeBooleanField("publishRejectionNoReasonOrMessage", true);
                    }
                }
                json.writeFieldName("unexpectedPublishError");
                writeThrowable(unexpectedPublishError, json);
            }
            json.writeEndObject();
        } finally {
            // Closing a ByteArrayOutputStream has no effect on its contents, so the buffer can
            // still be read afterwards.
            os.close();
        }
        // Decoded as UTF-8 to match the encoding Jackson uses for generators created on an
        // OutputStream.
        return os.toString("UTF-8");
    }

    /**
     * Writes a throwable as an object of class, message and stack frames, or JSON null when it is
     * absent. Only the sanitized throwable's own frames are emitted; its cause chain is not
     * written.
     */
    private void writeThrowable(Throwable t, JsonGenerator json) throws IOException {
        if (t != null) {
            // Sanitize the throwable deeply before writing it.
            Throwable sanitized = stacktraceSanitizer.deepSanitize(t);

            json.writeStartObject();
            {
                // getCanonicalName returns null for anonymous and local classes, which then
                // serializes as a null class value.
                json.writeStringField("class", sanitized.getClass().getCanonicalName());
                json.writeStringField("message", sanitized.getMessage());
                json.writeFieldName("stackTrace");
                {
                    json.writeStartArray();
                    for (StackTraceElement e : sanitized.getStackTrace()) {
                        json.writeStartObject();
                        {
                            json.writeStringField("className", e.getClassName());
                            json.writeStringField("methodName", e.getMethodName());
                            json.writeStringField("fileName", e.getFileName());
                            // Frames keep the order getStackTrace returns, innermost first. The
                            // file name may be null and the line number negative when the frame
                            // lacks that information.
                            json.writeNumberField("lineNumber", e.getLineNumber());
                        }
                        json.writeEndObject();
                    }
                }
                json.writeEndArray();
            }
            json.writeEndObject();
        } else {
            json.writeNull();
        }
    }

    /**
     * Maps the tool type to the pair of JSON keys used for the tool and agent versions; any type
     * other than GRADLE or MAVEN makes toJson fail with IllegalStateException.
     */
    private PublishFailureReport.VersionPropertyNames getVersionPropertyNames() {
        BuildToolType buildToolType = buildAgentToolVersion.toolType;
        switch (buildToolType) {
            case GRADLE:
                return new VersionPropertyNames("gradleVersion", "pluginVersion");
            case MAVEN:
                return new VersionPropertyNames("mavenVersion", "extensionVersion");
            default:
                throw new IllegalStateException(String.format("Unknown build tool type '%s'.", buildToolType));
        }
    }

    /**
     * Carries the two key names chosen for the tool type, so toJson can write both version fields
     * from one lookup.
     */
    private final static class VersionPropertyNames {

        private final String buildToolVersionName;
        private final String buildAgentVersionName;

        private VersionPropertyNames(String buildToolVersion, String buildAgentVersion) {
            this.buildToolVersionName = buildToolVersion;
            this.buildAgentVersionName = buildAgentVersion;
        }
    }

    /**
     * CAPTURE and SPOOL come from their single factories; every upload-stage factory, including
     * the internal error one, uses UPLOAD.
     */
    public enum FailureType {
        CAPTURE,
        SPOOL,
        UPLOAD
    }

    /**
     * Package-private factories; each one sets only its own category's fields and passes null for
     * all the others.
     */
    static PublishFailureReport ofCaptureFailures(ThrowableSanitizer stacktraceSanitizer,
                                                  BuildAgentToolVersion buildAgentToolVersion,
                                                  List<? extends Throwable> captureFailures) {
        return new PublishFailureReport(FailureType.CAPTURE, buildAgentToolVersion, captureFailures, null, null, null,
            null, null, null, null, stacktraceSanitizer);
    }

    static PublishFailureReport ofSpoolFailure(ThrowableSanitizer stacktraceSanitizer,
                                               BuildAgentToolVersion buildAgentToolVersion,
                                               Throwable spoolFailure) {
        return new PublishFailureReport(FailureType.SPOOL, buildAgentToolVersion, null, spoolFailure, null, null,
            null, null, null, null, stacktraceSanitizer);
    }

    /**
     * Keeps only the exception held by the ExceptionClassifier; the classification itself is not
     * part of the report.
     */
    static PublishFailureReport ofNetworkError(ThrowableSanitizer stacktraceSanitizer,
                                               BuildAgentToolVersion buildAgentToolVersion,
                                               RequestContext context,
                                               ExceptionClassifier networkError) {
        return new PublishFailureReport(FailureType.UPLOAD, buildAgentToolVersion, null, null, context.requestId, context.requestUrl, null,
            networkError.exception, null, null, stacktraceSanitizer);
    }

    static PublishFailureReport ofUnexpectedResponse(ThrowableSanitizer stacktraceSanitizer,
                                                     BuildAgentToolVersion buildAgentToolVersion,
                                                     RequestContext context,
                                                     UnexpectedResponse unexpectedResponse) {
        return new PublishFailureReport(FailureType.UPLOAD, buildAgentToolVersion, null, null, context.requestId, context.requestUrl, unexpectedResponse, null, null, null, stacktraceSanitizer);
    }

    static PublishFailureReport ofRejection(ThrowableSanitizer stacktraceSanitizer,
                                            BuildAgentToolVersion buildAgentToolVersion,
                                            RequestContext resultContext,
                                            Rejection rejection) {
        return new PublishFailureReport(FailureType.UPLOAD, buildAgentToolVersion, null, null, resultContext.requestId, resultContext.requestUrl, null,
            null, rejection, null, stacktraceSanitizer);
    }

    /**
     * Unlike the other upload factories, this one has no RequestContext, so publishRequestId and
     * publishRequestUrl serialize as null.
     */
    static PublishFailureReport ofInternalError(ThrowableSanitizer stacktraceSanitizer,
                                                BuildAgentToolVersion buildAgentToolVersion,
                                                Exception internalException) {
        return new PublishFailureReport(FailureType.UPLOAD, buildAgentToolVersion, null, null, null, null, null, null, null, internalException, stacktraceSanitizer);
    }
}
