/*
 * check drives one publish: it completes the event spool, asks tokenRequestor for a scan token,
 * then hands the events to uploader, either streamed from the spool or first written to upload
 * files for a background process. Failures at each step are logged through PublishFailureReporter,
 * and token-step failures also reach errorListener as text. publishedListener receives the scan
 * reference as soon as the token is granted. When the background process does not start, the build
 * uploads the written events file itself while holding a lock on the upload files' lock file.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.scan.agent.tool.BuildAgentToolVersion;
import com.torronix.scan.agent.tool.BuildToolType;
import com.torronix.scan.common.api.http.ConnectionSpec;
import com.torronix.scan.common.api.http.request.UploadMetadata;
import com.torronix.scan.common.api.http.result.ApiFailure;
import com.torronix.scan.common.api.http.result.ApiResult;
import com.torronix.scan.common.api.model.publish.BuildScanCreationResponse;
import com.torronix.scan.common.api.model.publish.PublishRejection;
import com.torronix.scan.common.api.model.publish.ScanTokenAck;
import com.torronix.scan.common.api.model.publish.UploadFailure;
import com.torronix.scan.common.api.model.publish.UploadResponse;
import com.torronix.scan.plugin.internal.TextUtils;
import com.torronix.scan.plugin.internal.events.SpooledEvents;
import com.torronix.scan.plugin.internal.events.spool.EventSpool;
import com.torronix.scan.plugin.internal.logging.Logger2;
import com.torronix.scan.plugin.internal.meta.DocumentationLinks;
import com.torronix.scan.plugin.internal.publish.upload.UploadFiles;
import com.torronix.scan.plugin.internal.publish.upload.UploadLauncher;
import com.torronix.scan.plugin.internal.publish.upload.UploadSpec;
import com.torronix.scan.plugin.internal.stacktrace.StackTraceSanitizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Publishes the spooled build event stream.
 * <p>
 * A scan token is requested first. The events are then uploaded either directly or by a background upload process;
 * when the background process cannot be started, the upload is performed by the build process itself.
 */
public final class BuildScanPublisher implements ServerAccessCheck {

    /**
     * Splits the server's acknowledgement message into lines for styled output; only \n separates
     * lines, so a \r stays in the text.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\n");

    private final File dataDir;
    private final File uploadFailureLog;
    private final AccessKeyRegistry accessKeyRegistry;
    private final PublishFailureReporter controllerLogger;
    private final Logger2 logger;
    private final BuildAgentToolVersion toolVersion;
    private final StackTraceSanitizer sanitizer;
    private final BuildScanCreator tokenRequestor;
    private final BuildScanUploader uploader;
    /**
     * Read on every dispatch rather than at construction, so the choice between background and
     * direct upload can differ between calls.
     */
    private final Supplier<Boolean> uploadInBackground;
    /**
     * Receives the text of a failed or rejected token request; upload failures are only logged.
     */
    private final Consumer<? super String> errorListener;
    /**
     * Notified once per granted token, before any upload starts, so it also sees scans whose
     * upload later fails.
     */
    private final Consumer<? super BuildScanReference> publishedListener;

    BuildScanPublisher(
        File dataDir,
        File uploadFailureLog,
        AccessKeyRegistry accessKeyRegistry,
        PublishFailureReporter controllerLogger,
        BuildScanCreator tokenRequestor,
        BuildScanUploader uploader,
        Logger2 logger,
        BuildAgentToolVersion toolVersion,
        StackTraceSanitizer sanitizer,
        Supplier<Boolean> uploadInBackground,
        Consumer<? super String> errorListener,
        Consumer<? super BuildScanReference> publishedListener
        ) {
        this.dataDir = dataDir;
        this.uploadFailureLog = uploadFailureLog;
        this.accessKeyRegistry = accessKeyRegistry;
        this.controllerLogger = controllerLogger;
        this.logger = logger;
        this.toolVersion = toolVersion;
        this.sanitizer = sanitizer;
        this.tokenRequestor = tokenRequestor;
        this.uploader = uploader;
        this.uploadInBackground = uploadInBackground;
        this.errorListener = errorListener;
        this.publishedListener = publishedListener;
    }


    /**
     * Wires a TokenRequestor, a PublishFailureReporter and an HttpUploader around the shared
     * logger and tool version; the package-private constructor takes these collaborators directly.
     */
    public static ServerAccessCheck create(
        File dataDir,
        File globalUploadFailureLog,
        AccessKeyRegistry accessKeyRegistry,
        Logger2 logger,
        BuildAgentToolVersion toolVersion,
        StackTraceSanitizer sanitizer,
        Supplier<Boolean> uploadInBackground,
        Consumer<? super String> errorListener,
        Consumer<? super BuildScanReference> publishedListener
    ) {
        BuildScanCreator tokenRequestor = new TokenRequestor(
            logger,
            toolVersion
        );
        PublishFailureReporter publishControllerLogger = new PublishFailureReporter(logger, toolVersion);
        return new BuildScanPublisher(
            dataDir,
            globalUploadFailureLog,
            accessKeyRegistry,
            publishControllerLogger,
            tokenRequestor, new HttpUploader(logger), logger,
            toolVersion,
            sanitizer,
            uploadInBackground,
            errorListener,
            publishedListener
        );
    }


    /**
     * Returns false when the spool yields no events or no token was obtained, otherwise the result
     * of dispatchPublish. The two header lines are logged first, even when publishing stops early.
     */
    @Override
    public boolean check(ConnectionSpec connectionSpec, String invocationId, EventSpool spooling) {
        logger.lifecycle("");
        logger.lifecycle("Publishing build scan...");
        // The SpooledEvents returned here supplies the size, digest and stream used by every later
        // step.
        SpooledEvents eventSpool = spooling.complete();
        if (eventSpool == null) {
            return false;
        }
        ScanTokenAck ack = requestToken(connectionSpec, eventSpool, invocationId);
        if (ack == null) {
            return false;
        }
        return dispatchPublish(connectionSpec, eventSpool, ack);
    }

    private boolean dispatchPublish(ConnectionSpec connectionSpec, SpooledEvents eventSpool, ScanTokenAck ack) {
        if (uploadInBackground.get()) {
            // The upload is executed in a separate process (background). This doesn't guarantee that it will be executed
            // as the launch may fail. In that case it is up to the process that created the upload process to upload the
            // data itself or fail.
            return uploadFromFiles(connectionSpec, eventSpool, ack);
        } else {
            // Upload the data directly without forking a separate process and don't provide a way to execute
            // the upload later on.
            return uploadDirectly(connectionSpec, ack, eventSpool);
        }
    }


    /**
     * The payload's writeTo opens a new stream on each call, so it can be written again when the
     * uploader repeats the request; any exception, including one thrown during the upload, is
     * reported and yields false.
     */
    private boolean uploadDirectly(ConnectionSpec connectionSpec, ScanTokenAck ack, SpooledEvents eventSpool) {
        try {
            UploadMetadata payload = new UploadMetadata() {
                @Override
                public int length() {
                    return eventSpool.size();
                }

                @Override
                public void writeTo(OutputStream os) throws IOException {
                    try (InputStream fis = eventSpool.openStream()) {
                        TextUtils.copy(fis, os);
                    }
                }
            };

            return uploadPayload(connectionSpec, ack, eventSpool.digest(), payload);
        } catch (Exception e) {
            reportException(e, connectionSpec);
            return false;
        }
    }

    private ScanTokenAck requestToken(ConnectionSpec connectionSpec, SpooledEvents eventSpool, String invocationId) {
        // The access key is looked up by server host and may be empty, in which case the token
        // request carries no key.
        Optional<String> accessKey = accessKeyRegistry.find(connectionSpec.server.host);
        try {
            ApiResult<BuildScanCreationResponse> response = tokenRequestor.createBuildScan(connectionSpec, invocationId, eventSpool.size(), accessKey);
            // Three outcomes: a transport-level failure and a rejection both send a message to
            // errorListener and return null, while an accepted response notifies publishedListener
            // and returns the ack. An exception, including the IllegalStateException toFailure
            // throws for a failure of no known kind, is reported instead and also returns null.
            if (response.isFailure()) {
                PublishFailureReport failure = toFailure(response, connectionSpec);
                reportFailure(failure);
                return null;
            } else if (response.value().isRejected()) {
                PublishFailureReport failure = rejectionFailure(response, connectionSpec, accessKey);
                reportFailure(failure);
                return null;
            } else {
                ScanTokenAck ack = response.value().ack();
                notifyPublished(BuildScanReference.create(ack.id, ack.url));
                return ack;
            }
        } catch (Exception e) {
            reportException(e, connectionSpec);
            return null;
        }
    }

    /**
     * Wraps the exception in an IllegalStateException before passing it on, whatever its original
     * type.
     */
    private void reportException(Exception exception, ConnectionSpec connectionSpec) {
        controllerLogger.reportPublishException(new IllegalStateException(exception), connectionSpec);
    }

    /**
     * Writes the spooled events into the events file of the upload files UploadFiles.create makes
     * under dataDir, and hands an UploadSpec with the upload URL, token and digest to
     * UploadLauncher. If the launcher reports a start, only the ack is printed here; otherwise a
     * warning is logged and uploadLocked uploads the written file in this process. True is
     * returned after either path, and an IOException from writing or from the fallback is reported
     * through PublishFailureReporter.
     */
    private boolean uploadFromFiles(ConnectionSpec connectionSpec, SpooledEvents eventSpool, ScanTokenAck ack) {
        try {
            UploadFiles uploadFiles = UploadFiles.create(dataDir);
            eventSpool.writeTo(uploadFiles.eventsFile());
            UploadSpec uploadSpec = new UploadSpec(
                uploadFiles,
                uploadFailureLog,
                toolVersion,
                connectionSpec,
                ack.uploadUrl.toString(),
                ack.uploadToken,
                eventSpool.digest()
            );
            boolean uploaderStarted = UploadLauncher.launch(logger, uploadFailureLog, dataDir, uploadSpec);
            if (uploaderStarted) {
                printAck(ack);
            } else {
                reportBackgroundFallback(toolVersion.buildToolType);
                uploadLocked(connectionSpec, ack, uploadFiles, eventSpool.digest());
            }
        } catch (IOException e) {
            reportException(e, connectionSpec);
        }
        return true;
    }

    /**
     * Holds a non-blocking lock on the lock file while uploading, so other code taking the same
     * lock finds the events file either still present or already deleted. The action returns false
     * without uploading when the events file is gone, and otherwise deletes it in finally whether
     * the upload succeeds, fails or throws.
     */
    private void uploadLocked(ConnectionSpec connectionSpec, ScanTokenAck ack, UploadFiles uploadFiles, byte[] sha512Checksum) throws IOException {
        Optional<Boolean> actionExecuted = FileLocks.withFileLock(uploadFiles.lockFile(), (file) -> {
                if (!uploadFiles.eventsFile().exists()) {
                    return false;
                }
                try {
                    UploadMetadata payload = new UploadMetadata() {
                        @Override
                        public int length() {
                            return (int) uploadFiles.eventsFile().length();
                        }

                        @Override
                        public void writeTo(OutputStream streamWriter) throws IOException {
                            try (FileInputStream fis = new FileInputStream(uploadFiles.eventsFile())) {
                                TextUtils.copy(fis, streamWriter);
                            }
                        }
                    };

                    return uploadPayload(connectionSpec, ack, sha512Checksum, payload);
                } finally {
                    Files.delete(uploadFiles.eventsFile().toPath());
                }
            }
        );

        // An empty Optional means the lock was held elsewhere or the lock file could not be
        // opened, and the lock file is then left in place; it is deleted only after this process
        // ran the action, and a failed delete is ignored.
        if (actionExecuted.isPresent()) {
            try {
                Files.delete(uploadFiles.lockFile().toPath());
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * PublishFailureReport.message may throw IOException; that exception's message is passed on
     * instead, so errorListener still receives text.
     */
    private void reportFailure(PublishFailureReport failure) {
        String errorMessage;
        try {
            errorMessage = failure.message();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }
        errorListener.accept(errorMessage);
    }

    private void notifyPublished(BuildScanReference publishedBuildScan) {
        publishedListener.accept(publishedBuildScan);
    }

    /**
     * Makes one uploadArtifact call: a transport failure is logged through toFailure, a
     * server-reported failure goes to reportUploadFailure, and success prints the scan URL and
     * message. Only success returns true.
     */
    private boolean uploadPayload(ConnectionSpec connectionSpec, ScanTokenAck ack, byte[] sha512Checksum, UploadMetadata payload) {
        ApiResult<UploadResponse> response = uploader.uploadArtifact(connectionSpec, ack.uploadUrl, ack.uploadToken, sha512Checksum, payload);

        if (response.isFailure()) {
            toFailure(response, connectionSpec);
            return false;
        }

        UploadResponse uploadResult = response.value();
        if (uploadResult.isFailure()) {
            reportUploadFailure(response, connectionSpec);
            return false;
        }

        printAck(ack);
        return true;
    }

    /**
     * Called only with results whose isFailure() is true. Checks the failure kinds in a fixed
     * order, network error, then unexpected response, then exception, and for the first one set
     * both logs it and builds the matching report; a failure with none of the three set throws
     * IllegalStateException.
     */
    public PublishFailureReport toFailure(ApiResult<?> requestResult, ConnectionSpec connectionSpec) {
        ApiFailure requestFailure = requestResult.failure();
        if (requestFailure.networkError != null) {
            controllerLogger.reportNetworkError(requestResult.request, requestFailure.networkError.cause, connectionSpec);
            return PublishFailureReport.forNetworkError(sanitizer, toolVersion, requestResult.request, requestFailure.networkError);
        } else if (requestFailure.unexpectedResponse != null) {
            controllerLogger.reportUnexpectedResponse(requestResult.request, requestFailure.unexpectedResponse, connectionSpec);
            return PublishFailureReport.forUnexpectedResponse(sanitizer, toolVersion, requestResult.request, requestFailure.unexpectedResponse);
        } else if (requestFailure.exception != null) {
            controllerLogger.reportPublishException(requestFailure.exception, connectionSpec);
            return PublishFailureReport.forInternalException(sanitizer, toolVersion, requestFailure.exception);
        } else {
            throw new IllegalStateException("unexpected request result state: " + requestResult);
        }
    }

    /**
     * Logs the rejection together with the registry's key sources and the key that was sent, then
     * returns a report built from the same rejection.
     */
    private PublishFailureReport rejectionFailure(ApiResult<BuildScanCreationResponse> response, ConnectionSpec connectionSpec, Optional<String> accessKeyInUse) {
        PublishRejection rejection = response.value().rejection();
        controllerLogger.reportRejection(response.request, rejection, accessKeyRegistry.sources(), connectionSpec, accessKeyInUse);
        return PublishFailureReport.forRejection(sanitizer, toolVersion, response.request, rejection);
    }

    /**
     * Nothing is printed when the logger is disabled. A failure without a message is handed to
     * reportRejectedWithoutReason; otherwise the server's message is printed unchanged.
     */
    private void reportUploadFailure(ApiResult<UploadResponse> response, ConnectionSpec connectionSpec) {
        if (!logger.isEnabled()) {
            return;
        }
        logger.lifecycle("");
        UploadFailure uploadFailure = response.value().failure();
        if (uploadFailure.message == null) {
            controllerLogger.reportRejectedWithoutReason(response.request, connectionSpec);
        } else {
            logger.lifecycle(uploadFailure.message);
        }
    }

    /**
     * The scan URL goes to logStyled with no isEnabled check, while the optional message is
     * printed only for an enabled logger, after a blank line, as one UserInput line per
     * \n-separated part; for example "a\nb" prints two lines.
     */
    private void printAck(ScanTokenAck ack) {
        logger.logStyled(Logger2.Style.Identifier, ack.url);
        if (logger.isEnabled() && ack.message != null) {
            logger.lifecycle("");
            NEWLINE_PATTERN.splitAsStream(ack.message).forEach(m -> logger.logStyled(Logger2.Style.UserInput, m));
        }
    }


    private void reportBackgroundFallback(BuildToolType buildToolType) {
        logger.lifecycle("");
        logger.warn("The upload failed to start in the background and will now be performed by the build process.");
        logger.warn("For more information, please see " + DocumentationLinks.backgroundUploadUrl(buildToolType) + ".");
        logger.lifecycle("");
    }

    /**
     * Uses a fixed public help page for the public instance, and otherwise the configured server's
     * URL with a help path segment.
     */
    static String helpUrl(ConnectionSpec connectionSpec) {
        return connectionSpec.publicInstance ? "https://docs.example/help/plugin" : connectionSpec.server.url(new String[]{"help"}).toString();
    }


}
