/*
 * Records why a build scan could not be published and writes that record as JSON. Four static
 * factories each fill only the fields for their case and leave the rest null. The record holds
 * capture failures, a spool failure, an ingest result's request details, or an unexpected
 * exception. toJson writes every field in a fixed order, writing null where a field is absent.
 * Each throwable is passed through the StacktraceSanitizer before its class, message and stack
 * frames are written.
 */
package com.torronix.scan.plugin.internal.publishing;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.scan.agent.producer.BuildDataProducer;
import com.torronix.scan.agent.producer.BuildToolType;
import com.torronix.scan.client.ingest.ResponseInfo;
import com.torronix.scan.client.ingest.ScanResult;
import com.torronix.scan.plugin.internal.sanitize.StacktraceSanitizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class PublishFailure {
    /**
     * A single static factory is shared by every instance and used to create a new generator on
     * each toJson call.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * CAPTURE comes only from ofCaptureFailures and SPOOL only from ofSpoolFailure. UPLOAD comes
     * from both ofIngestResult and ofPublishError, so the fields that are set tell those two cases
     * apart.
     */
    public enum FailureType {
        CAPTURE,
        SPOOL,
        UPLOAD
    }

    public final FailureType failureType;
    public final BuildDataProducer buildDataProducer;

    /**
     * Non-null only for CAPTURE failures, and then held as an unmodifiable view of the caller's
     * list.
     */
    public final List<? extends Throwable> captureFailures;

    public final Throwable spoolFailure;

    /**
     * The request ID and URL, unexpected response, network error and rejection message are set
     * only by ofIngestResult. Any of them may still be null there, depending on the result.
     */
    public final String publishRequestId;
    public final String publishRequestUrl;
    public final ResponseInfo unexpectedIngestResponse;
    public final Exception publishNetworkError;
    public final String publishRejectionMessage;

    /**
     * Set only by ofPublishError, for an exception thrown while publishing.
     */
    public final Exception unexpectedPublishError;

    private final StacktraceSanitizer stacktraceSanitizer;

    private PublishFailure(FailureType failureType, BuildDataProducer buildDataProducer, List<? extends Throwable> captureFailures, Throwable spoolFailure, String publishRequestId, String publishRequestUrl, ResponseInfo unexpectedIngestResponse, Exception publishNetworkError, String publishRejectionMessage, Exception unexpectedPublishError, StacktraceSanitizer stacktraceSanitizer) {
        this.failureType = failureType;
        this.buildDataProducer = buildDataProducer;
        // Null stays null rather than becoming an empty list, so toJson writes JSON null and not
        // [] when there were no capture failures.
        this.captureFailures = captureFailures == null ? null : Collections.unmodifiableList(captureFailures);
        this.spoolFailure = spoolFailure;
        this.publishRequestId = publishRequestId;
        this.publishRequestUrl = publishRequestUrl;
        this.unexpectedIngestResponse = unexpectedIngestResponse;
        this.publishNetworkError = publishNetworkError;
        this.publishRejectionMessage = publishRejectionMessage;
        this.unexpectedPublishError = unexpectedPublishError;
        this.stacktraceSanitizer = stacktraceSanitizer;
    }

    /**
     * The field order is fixed. The version property names depend on the build tool type, for
     * example gradleVersion and pluginVersion for Gradle. The generator is closed before toString,
     * which flushes its buffered output, and the bytes are decoded as UTF-8.
     */
    public String toJson() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            try (JsonGenerator json = jsonFactory.createGenerator(os)) {
                // Resolved before any output is written, so an unknown build tool type throws
                // before the object is started.
                VersionPropertyNames versionPropertyNames = versionPropertyNames();
                json.writeStartObject();

                json.writeStringField("failureType", failureType.name());
                json.writeStringField(versionPropertyNames.toolVersionProperty, buildDataProducer.buildToolVersion.version());
                json.writeStringField(versionPropertyNames.agentVersionProperty, buildDataProducer.agentVersion.version());

                // A null list is written as null, and an empty list as an empty array.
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
                // writeThrowable writes null itself when the throwable is absent, so no check is
                // needed here.
                writeThrowable(spoolFailure, json);

                json.writeStringField("publishRequestId", publishRequestId);
                json.writeStringField("publishRequestUrl", publishRequestUrl);

                json.writeFieldName("unexpectedIngestResponse");
                if (unexpectedIngestResponse != null) {
                    json.writeStartObject();
                    // The status is written as a JSON number, while content type and server header
                    // are written as strings.
                    json.writeNumberField("status", unexpectedIngestResponse.statusCode());
                    json.writeStringField("contentType", unexpectedIngestResponse.contentType());
                    json.writeStringField("serverHeader", unexpectedIngestResponse.serverHeader());
                    json.writeEndObject();
                } else {
                    json.writeNull();
                }

                json.writeFieldName("publishNetworkError");
                writeThrowable(publishNetworkError, json);

                json.writeStringField("publishRejectionMessage", publishRejectionMessage);

                json.writeFieldName("unexpectedPublishError");
                writeThrowable(unexpectedPublishError, json);

                json.writeEndObject();
            }
        } finally {
            os.close();
        }
        return os.toString("UTF-8");
    }

    /**
     * Sanitizes with deepSanitize and then writes the returned throwable, not the argument. Only
     * that throwable's class, message and frames are written; its cause and suppressed exceptions
     * are not. The class name comes from getCanonicalName, and each frame gives class, method,
     * file and line number.
     */
    private void writeThrowable(Throwable t, JsonGenerator json) throws IOException {
        if (t != null) {
            t = stacktraceSanitizer.deepSanitize(t);
            json.writeStartObject();
            json.writeStringField("class", t.getClass().getCanonicalName());
            json.writeStringField("message", t.getMessage());

            json.writeFieldName("stackTrace");
            json.writeStartArray();
            for (StackTraceElement e : t.getStackTrace()) {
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
     * Maps GRADLE to gradleVersion and pluginVersion, and MAVEN to mavenVersion and
     * extensionVersion. Any other type throws IllegalStateException.
     */
    private VersionPropertyNames versionPropertyNames() {
        BuildToolType buildToolType = buildDataProducer.buildToolType;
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
     * Pairs the JSON property names used for the tool version and the agent version.
     */
    private static final class VersionPropertyNames {

        private final String toolVersionProperty;
        private final String agentVersionProperty;

        private VersionPropertyNames(String buildToolVersion, String buildAgentVersion) {
            toolVersionProperty = buildToolVersion;
            agentVersionProperty = buildAgentVersion;
        }
    }

    /**
     * A CAPTURE failure carries only the list of throwables; every other detail field is null.
     */
    static PublishFailure ofCaptureFailures(StacktraceSanitizer stacktraceSanitizer, BuildDataProducer buildDataProducer, List<? extends Throwable> captureFailures) {
        return new PublishFailure(FailureType.CAPTURE, buildDataProducer, captureFailures, null, null, null, null, null, null, null, stacktraceSanitizer);
    }

    static PublishFailure ofSpoolFailure(StacktraceSanitizer stacktraceSanitizer, BuildDataProducer buildDataProducer, Throwable spoolFailure) {
        return new PublishFailure(FailureType.SPOOL, buildDataProducer, null, spoolFailure, null, null, null, null, null, null, stacktraceSanitizer);
    }

    /**
     * Copies the request details straight from the result. Only the network error's exception is
     * kept, and the null check avoids dereferencing a missing network error.
     */
    static PublishFailure ofIngestResult(StacktraceSanitizer stacktraceSanitizer, BuildDataProducer buildDataProducer, ScanResult ingestResult) {
        return new PublishFailure(FailureType.UPLOAD, buildDataProducer, null, null,
            ingestResult.requestId(),
            ingestResult.requestUrl(),
            ingestResult.unexpectedResponse(),
            ingestResult.networkError() == null ? null : ingestResult.networkError().exception,
            ingestResult.rejectionMessage(),
            null, stacktraceSanitizer
        );
    }

    /**
     * Also of type UPLOAD, but it carries only the thrown exception, with no request details.
     */
    static PublishFailure ofPublishError(StacktraceSanitizer stacktraceSanitizer, BuildDataProducer buildDataProducer, Exception unexpectedPublishError) {
        return new PublishFailure(FailureType.UPLOAD, buildDataProducer, null, null, null, null, null, null, null, unexpectedPublishError, stacktraceSanitizer);
    }
}
