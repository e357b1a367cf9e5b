/*
 * Collects the details of a failed build scan publish and serializes them into a single JSON
 * object. Callers use one of four package-level factory methods, each of which fills only the
 * fields for its failure kind and leaves the others null. toJson then writes a fixed set of keys,
 * emitting JSON null for absent values. Rejection and upload-message keys are the exception: they
 * are written only when present. Every throwable, whether a capture failure, the spool failure, a
 * network error or an unexpected error, passes through the injected sanitizer before its class,
 * message and stack frames are written, and the version key names depend on the build tool type.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.scan.agent.version.BuildAgentToolVersion;
import com.torronix.scan.agent.version.BuildToolType;
import com.torronix.scan.common.client.connection.result.NetworkError;
import com.torronix.scan.common.client.connection.result.ResultContext;
import com.torronix.scan.common.client.connection.result.UnexpectedResponse;
import com.torronix.scan.common.client.protocol.publish.PublishRejection;
import com.torronix.scan.plugin.internal.sanitize.StackTraceSanitizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public final class PublishFailureReport {

    /**
     * Stage names are written verbatim into the "failureType" key through name(), so renaming a
     * constant changes the JSON output.
     */
    public enum FailureStage {
        CAPTURE,
        SPOOL,
        UPLOAD
    }

    /**
     * Holds the pair of JSON key names used for the tool version and the agent version;
     * getVersionPropertyNames picks the pair from the build tool type.
     */
    private static final class VersionPropertyNames {
        private final String toolVersionField;
        private final String agentVersionField;

        private VersionPropertyNames(String toolVersionField, String agentVersionField) {
            this.toolVersionField = toolVersionField;
            this.agentVersionField = agentVersionField;
        }
    }

    /**
     * Shared by all reports; each toJson call creates its own generator from this factory, so no
     * generator state is shared between calls.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Applied to every non-null throwable in writeThrowable before any of its data reaches the
     * JSON.
     */
    private final StackTraceSanitizer stacktraceSanitizer;

    public final FailureStage failureStage;
    public final BuildAgentToolVersion buildAgentToolVersion;
    /**
     * Either null or an unmodifiable view set by the constructor; null serializes as JSON null,
     * while an empty list serializes as [].
     */
    public final List<? extends Throwable> captureFailures;
    public final Throwable spoolFailure;
    public final String publishRequestId;
    public final URL publishRequestUrl;
    public final UnexpectedResponse unexpectedResponse;
    public final Exception publishNetworkError;
    public final PublishRejection rejection;
    public final String uploadFailureMessage;
    public final Exception unexpectedPublishError;

    private PublishFailureReport(
        FailureStage failureType,
        BuildAgentToolVersion buildAgentToolVersion,
        List<? extends Throwable> captureFailures,
        Throwable spoolFailure,
        String publishRequestId,
        URL publishRequestUrl,
        UnexpectedResponse unexpectedResponse,
        Exception publishNetworkError,
        PublishRejection rejection,
        String uploadFailureMessage,
        Exception unexpectedPublishError,
        StackTraceSanitizer stacktraceSanitizer) {
        this.failureStage = failureType;
        this.buildAgentToolVersion = buildAgentToolVersion;
        // Null is kept as null rather than turned into an empty list, so that toJson can tell "no
        // capture data" (null) apart from "no capture failures" ([]).
        this.captureFailures = captureFailures == null ? null : Collections.unmodifiableList(captureFailures);
        this.spoolFailure = spoolFailure;
        this.publishRequestId = publishRequestId;
        this.publishRequestUrl = publishRequestUrl;
        this.unexpectedResponse = unexpectedResponse;
        this.publishNetworkError = publishNetworkError;
        this.rejection = rejection;
        this.uploadFailureMessage = uploadFailureMessage;
        this.unexpectedPublishError = unexpectedPublishError;
        this.stacktraceSanitizer = stacktraceSanitizer;
    }

    /**
     * Builds the JSON into an in-memory buffer. The try-with-resources closes the generator, which
     * flushes its output before the buffer is read. For a network error report the result has
     * failureType "UPLOAD", the two version keys, captureFailures null, spoolFailure null, the
     * request id and URL, unexpectedIngestResponse null, a publishNetworkError object and
     * unexpectedPublishError null, with no rejection or uploadFailureMessage keys. An unknown
     * build tool type surfaces as IllegalStateException rather than IOException.
     */
    public String toJson() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (JsonGenerator json = jsonFactory.createGenerator(os)) {
            // Resolved inside the try so that an unsupported tool type throws after the generator
            // exists, and the generator is still closed.
            VersionPropertyNames versionPropertyNames = getVersionPropertyNames();

            json.writeStartObject();
            json.writeStringField("failureType", failureStage.name());
            // Both version lines dereference buildAgentToolVersion and its nested versions, so a
            // report must always be built with a complete version object.
            json.writeStringField(versionPropertyNames.toolVersionField, buildAgentToolVersion.buildToolVersion.asString());
            json.writeStringField(versionPropertyNames.agentVersionField, buildAgentToolVersion.buildAgentVersion.asString());
            // The key is always present, and its value is an array, one object per throwable, or
            // null.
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
            json.writeStringField("publishRequestId", publishRequestId);
            // A null URL is written as a JSON null string value rather than by calling toString on
            // null.
            json.writeStringField("publishRequestUrl", publishRequestUrl == null ? null : publishRequestUrl.toString());
            json.writeFieldName("unexpectedIngestResponse");
            if (unexpectedResponse != null) {
                json.writeStartObject();
                json.writeNumberField("status", unexpectedResponse.getStatus());
                json.writeStringField("contentType", unexpectedResponse.getContentType());
                json.writeStringField("serverHeader", unexpectedResponse.getServerHeader());
                json.writeEndObject();
            } else {
                json.writeNull();
            }
            json.writeFieldName("publishNetworkError");
            writeThrowable(publishNetworkError, json);
            // Only one rejection key is written, chosen in the order message, reason, unknown
            // reason. For example, a rejection that has both a message and a reason yields only
            // "publishRejectionMessage". When all three are null, a boolean marker key is written
            // instead, so a rejection is never silent in the output.
            if (this.rejection != null) {
                if (rejection.message != null) {
                    json.writeStringField("publishRejectionMessage", rejection.message);
                } else if (rejection.reason != null) {
                    json.writeStringField("publishRejectionReason", rejection.reason.name());
                } else if (rejection.unknownReason != null) {
                    json.writeStringField("publishRejectionUnknownReason", rejection.unknownReason);
                } else {
                    json.writeBooleanField("publishRejectionNoReasonOrMessage", true);
                }
            }
            // Unlike most other keys, this one is omitted entirely rather than written as null
            // when absent.
            if (uploadFailureMessage != null) {
                json.writeStringField("uploadFailureMessage", uploadFailureMessage);
            }
            json.writeFieldName("unexpectedPublishError");
            writeThrowable(unexpectedPublishError, json);
            json.writeEndObject();
        } finally {
            os.close();
        }
        // The bytes are decoded as UTF-8, the encoding the generator writes.
        return os.toString("UTF-8");
    }

    /**
     * Writes either null or an object with class, message and a stackTrace array of frame objects.
     * All of the data comes from the sanitized copy, never from the original throwable.
     */
    private void writeThrowable(Throwable t, JsonGenerator json) throws IOException {
        if (t != null) {
            Throwable sanitized = stacktraceSanitizer.deepSanitize(t);
            json.writeStartObject();
            // The canonical name comes from the sanitized throwable's own class, so it reflects
            // whatever type the sanitizer returns.
            json.writeStringField("class", sanitized.getClass().getCanonicalName());
            json.writeStringField("message", sanitized.getMessage());
            json.writeFieldName("stackTrace");
            json.writeStartArray();
            for (StackTraceElement e : sanitized.getStackTrace()) {
                json.writeStartObject();
                json.writeStringField("className", e.getClassName());
                json.writeStringField("methodName", e.getMethodName());
                json.writeStringField("fileName", e.getFileName());
                json.writeNumberField("lineNumber", e.getLineNumber());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeEndObject();
        } else {
            json.writeNull();
        }
    }

    /**
     * GRADLE maps to "gradleVersion"/"pluginVersion" and MAVEN maps to
     * "mavenVersion"/"extensionVersion". Any other constant throws, which aborts toJson.
     */
    private VersionPropertyNames getVersionPropertyNames() {
        BuildToolType buildToolType = buildAgentToolVersion.buildToolType;
        switch (buildToolType) {
            case GRADLE:
                return new VersionPropertyNames("gradleVersion", "pluginVersion");
            case MAVEN:
                return new VersionPropertyNames("mavenVersion", "extensionVersion");
            default:
                throw new IllegalStateException(
                    String.format("Unknown build tool type '%s'.", buildToolType)
                );
        }
    }

    /**
     * Upload-stage report for a transport failure. It keeps the request id and URL from the result
     * context together with the network exception, and leaves every other field null.
     */
    static PublishFailureReport forNetworkError(StackTraceSanitizer stacktraceSanitizer, BuildAgentToolVersion buildAgentToolVersion, ResultContext resultContext, NetworkError networkError) {
        return new PublishFailureReport(FailureStage.UPLOAD, buildAgentToolVersion, null, null, resultContext.requestId, resultContext.url, null, networkError.exception, null, null, null, stacktraceSanitizer);
    }

    /**
     * Upload-stage report for a response that was not the expected one. It is serialized as an
     * object with the response's status, content type and server header.
     */
    static PublishFailureReport forUnexpectedResponse(StackTraceSanitizer stacktraceSanitizer, BuildAgentToolVersion buildAgentToolVersion, ResultContext resultContext, UnexpectedResponse unexpectedResponse) {
        return new PublishFailureReport(FailureStage.UPLOAD, buildAgentToolVersion, null, null, resultContext.requestId, resultContext.url, unexpectedResponse, null, null, null, null, stacktraceSanitizer);
    }

    /**
     * Upload-stage report for a server rejection. The rejection's fields decide which single
     * rejection key toJson writes.
     */
    static PublishFailureReport forRejection(StackTraceSanitizer stacktraceSanitizer, BuildAgentToolVersion buildAgentToolVersion, ResultContext resultContext, PublishRejection rejection) {
        return new PublishFailureReport(FailureStage.UPLOAD, buildAgentToolVersion, null, null, resultContext.requestId, resultContext.url, null, null, rejection, null, null, stacktraceSanitizer);
    }

    /**
     * Upload-stage report for an exception raised inside the agent. It has no result context, so
     * publishRequestId and publishRequestUrl serialize as null.
     */
    static PublishFailureReport forInternalException(StackTraceSanitizer stacktraceSanitizer, BuildAgentToolVersion buildAgentToolVersion, Exception internalException) {
        return new PublishFailureReport(FailureStage.UPLOAD, buildAgentToolVersion, null, null, null, null, null, null, null, null, internalException, stacktraceSanitizer);
    }
}
