/*
 * Publishes a build scan in two phases: it first asks the server for an upload token, then sends
 * the spooled events either directly from the build process or by handing a spool file to a
 * background uploader. publish stops and returns false when the spool yields no Events or the
 * token request fails, is rejected or throws. Token failures reach errorListener as a message,
 * while the scan id and URL go to publishedListener as soon as a token is granted, before any
 * payload is sent. create wires the default token requestor and uploader.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.agent.accesskey.AccessKeys;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.buildagent.BuildToolType;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.client.api.publish.ScanRejection;
import com.torronix.scan.agent.client.api.publish.ScanTokenAck;
import com.torronix.scan.agent.client.api.publish.ScanTokenResponse;
import com.torronix.scan.agent.client.api.publish.ScanUploadFailure;
import com.torronix.scan.agent.client.api.publish.ScanUploadResponse;
import com.torronix.scan.agent.client.http.ConnectionSpec;
import com.torronix.scan.agent.client.http.request.Payload;
import com.torronix.scan.agent.client.http.result.ApiFailure;
import com.torronix.scan.agent.client.http.result.ApiResult;
import com.torronix.scan.plugin.internal.StreamCopier;
import com.torronix.scan.plugin.internal.events.Events;
import com.torronix.scan.plugin.internal.events.spool.BuildEventSpool;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.logging.LoggingController.LogLabel;
import com.torronix.scan.plugin.internal.meta.DocumentationLinks;
import com.torronix.scan.plugin.internal.publish.background.BackgroundUploader;
import com.torronix.scan.plugin.internal.publish.background.UploadFiles;
import com.torronix.scan.plugin.internal.publish.background.UploadSpec;
import com.torronix.scan.plugin.internal.stacktrace.StacktraceSanitizer;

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

public final class ScanPublisherImpl implements ScanPublisher {
    /**
     * Splits only on line feeds, so "a\r\nb" yields "a\r" and "b".
     */
    private static final Pattern lineSplitter = Pattern.compile("\n");

    private final BuildAgentToolVersion buildAgentToolVersion;
    private final File dataDir;
    private final File globalUploadFailureLog;

    private final LoggingController logger;
    private final PublishControllerLogger publishControllerLogger;
    /**
     * Read on every publish, so the choice between background and direct upload follows its
     * current value rather than one fixed at construction.
     */
    private final Supplier<Boolean> uploadInBackground;
    private final AccessKeyRegistry accessKeyRegistry;
    private final StacktraceSanitizer stacktraceSanitizer;

    private final TokenRequestor tokenRequestor;
    private final Uploader uploader;

    private final Consumer<? super String> errorListener;
    private final Consumer<? super PublishedBuildScan> publishedListener;

    /**
     * Package-private so the token requestor and uploader can be substituted; create supplies the
     * defaults.
     */
    ScanPublisherImpl(
        File dataDir,
        File globalUploadFailureLog,
        AccessKeyRegistry accessKeyRegistry,
        PublishControllerLogger publishControllerLogger,
        TokenRequestor tokenRequestor,
        Uploader uploader, LoggingController logger,
        BuildAgentToolVersion buildAgentToolVersion,
        StacktraceSanitizer stacktraceSanitizer,
        Supplier<Boolean> uploadInBackground,
        Consumer<? super String> errorListener,
        Consumer<? super PublishedBuildScan> publishedListener
    ) {
        this.dataDir = dataDir;
        this.globalUploadFailureLog = globalUploadFailureLog;
        this.accessKeyRegistry = accessKeyRegistry;
        this.publishControllerLogger = publishControllerLogger;
        this.logger = logger;
        this.buildAgentToolVersion = buildAgentToolVersion;
        this.stacktraceSanitizer = stacktraceSanitizer;
        this.tokenRequestor = tokenRequestor;
        this.uploader = uploader;
        this.uploadInBackground = uploadInBackground;
        this.errorListener = errorListener;
        this.publishedListener = publishedListener;
    }

    public static ScanPublisher create(
        File dataDir,
        File globalUploadFailureLog,
        AccessKeyRegistry accessKeyRegistry,
        LoggingController logger,
        BuildAgentToolVersion buildAgentToolVersion,
        StacktraceSanitizer stacktraceSanitizer,
        Supplier<Boolean> uploadInBackground,
        Consumer<? super String> errorListener,
        Consumer<? super PublishedBuildScan> publishedListener
    ) {
        TokenRequestor tokenRequestor = new ScanTokenRequestor(logger, buildAgentToolVersion);
        PublishControllerLogger publishControllerLogger = new PublishControllerLogger(logger, buildAgentToolVersion);

        return new ScanPublisherImpl(dataDir, globalUploadFailureLog, accessKeyRegistry, publishControllerLogger, tokenRequestor, new BuildScanUploader(logger), logger, buildAgentToolVersion, stacktraceSanitizer, uploadInBackground, errorListener, publishedListener);
    }

    @Override
    public boolean publish(ConnectionSpec connectionSpec, String buildInvocationId, final BuildEventSpool spooling, boolean quiet, boolean mayCloseSpooling, boolean accessKeyProvisionRequiresExplicitServerAddress) {
        if (!quiet) {
            logger.info("");
            logger.info("Publishing build scan...");
        }

        // A null Events ends publishing without notifying either listener.
        Events events = spooling.events();
        if (events == null) {
            return false;
        }

        // The token step must come first, because the ack carries the upload URL and token that
        // every upload path uses.
        ScanTokenAck tokenAck = requestToken(connectionSpec, events, buildInvocationId, accessKeyProvisionRequiresExplicitServerAddress);
        if (tokenAck == null) {
            return false;
        }

        return publishWithTokenAck(connectionSpec, events, tokenAck, quiet, mayCloseSpooling);
    }

    private boolean publishWithTokenAck(ConnectionSpec connectionSpec, Events events, ScanTokenAck tokenAck, boolean quiet, boolean mayCloseSpooling) {
        if (uploadInBackground.get()) {
            return uploadSpooledFiles(connectionSpec, events, tokenAck, quiet, mayCloseSpooling);
        } else {
            return publishDirect(connectionSpec, tokenAck, events, quiet);
        }
    }

    private boolean publishDirect(ConnectionSpec connectionSpec, ScanTokenAck tokenAck, Events events, boolean quiet) {
        try {
            // Streams straight from the events, opening a fresh stream on each writeTo so that a
            // retried request resends the full content.
            final Payload payload = new Payload() {
                @Override
                public int size() {
                    return events.size();
                }

                @Override
                public void writeTo(OutputStream outputStream) throws IOException {
                    try (InputStream input = events.openStream()) {
                        StreamCopier.copy(input, outputStream);
                    }
                }
            };
            // The events' digest is passed as the checksum that the uploader sends with the
            // payload.
            return uploadPayload(connectionSpec, tokenAck, events.digest(), payload, quiet);
        } catch (Exception e) {
            reportError(e, connectionSpec);
        }

        return false;
    }

    @Nullable
    private ScanTokenAck requestToken(ConnectionSpec connectionSpec, Events events, String buildInvocationId, boolean accessKeyProvisionRequiresExplicitServerAddress) {
        // The key is resolved before the request so that the same key can be reported if the
        // server rejects the token request.
        Optional<String> accessKeyOpt = resolveAccessKey(connectionSpec);
        try {
            ApiResult<ScanTokenResponse> tokenResult = tokenRequestor.requestToken(connectionSpec, buildInvocationId, events.size(), accessKeyOpt);
            // A failed request is described by ApiFailure and goes through createFailure; a
            // rejection comes from the parsed response body and is handled separately below.
            if (tokenResult.isFailure()) {
                PublishFailure failure = createFailure(tokenResult, connectionSpec);
                reportFailure(failure);
                return null;
            }
            if (tokenResult.value().isRejected()) {
                PublishFailure failure = createRejectionFailure(tokenResult, connectionSpec, accessKeyOpt, accessKeyProvisionRequiresExplicitServerAddress);
                reportFailure(failure);
                return null;
            }

            ScanTokenAck scanTokenAck = tokenResult.value().tokenAck();
            // Listeners are notified here, before the payload is sent, so they hear about the scan
            // even if the later upload fails.
            notifyPublished(PublishedBuildScan.create(scanTokenAck.scanId, scanTokenAck.scanUrl));
            return scanTokenAck;
        } catch (Exception e) {
            reportError(e, connectionSpec);
        }

        return null;
    }

    private Optional<String> resolveAccessKey(ConnectionSpec connectionSpec) {
        // An explicitly configured valid key wins. Otherwise the registry is searched by server
        // address, and an empty result means the token request goes without a key.
        if (AccessKeys.isValid(connectionSpec.accessKey)) {
            return Optional.of(connectionSpec.accessKey);
        }

        return accessKeyRegistry.find(connectionSpec.server.address);
    }

    private void reportError(Exception e, ConnectionSpec connectionSpec) {
        // Wrapping means the logger always receives an IllegalStateException whose cause is the
        // original exception.
        publishControllerLogger.logError(new IllegalStateException(e), connectionSpec);
    }

    private boolean uploadSpooledFiles(ConnectionSpec connectionSpec, Events events, ScanTokenAck tokenAck, boolean quiet, boolean mayCloseSpooling) {
        try {
            // Creates the per-upload file set under dataDir that both the background uploader and
            // the in-process fallback read.
            UploadFiles uploadFiles = UploadFiles.create(dataDir);

            // the spooled events are moved when the spooling may be closed, copied otherwise
            if (mayCloseSpooling) {
                events.moveTo(uploadFiles.spoolFile());
            } else {
                events.copyTo(uploadFiles.spoolFile());
            }

            // Captures everything the background uploader needs: the upload URL as a string, the
            // token and the spool's digest as checksum.
            UploadSpec uploadSpec = new UploadSpec(uploadFiles, globalUploadFailureLog, buildAgentToolVersion, connectionSpec, tokenAck.uploadUrl.toString(), tokenAck.uploadToken, events.digest());
            // On success the method returns without waiting for the upload, so true only means the
            // hand-off happened.
            boolean backgroundUploadStarted = BackgroundUploader.start(logger, globalUploadFailureLog, dataDir, uploadSpec);

            if (backgroundUploadStarted) {
                if (!quiet) {
                    logTokenAck(tokenAck);
                }
            } else {
                if (!quiet) {
                    logManualUploadNotice(buildAgentToolVersion.toolType);
                }
                // In the fallback the upload runs in this process. Its outcome does not change the
                // return value, which stays true unless an IOException occurs.
                uploadLocked(connectionSpec, tokenAck, uploadFiles, events.digest(), quiet);
            }
        } catch (IOException e) {
            reportError(e, connectionSpec);
            return false;
        }

        return true;
    }


    private void uploadLocked(ConnectionSpec connectionSpec, ScanTokenAck tokenAck, UploadFiles files, byte[] sha512Checksum, boolean quiet) throws IOException {
        // The upload runs inside the callback passed to FileLocking.withLock on the upload's lock
        // file.
        Optional<Boolean> lockedOpt = FileLocking.withLock(files.lockFile(), ignored -> {
            // If the spool file no longer exists, the callback answers false without any network
            // request.
            if (!files.spoolFile().exists()) {
                return false;
            }

            try {
                final Payload payload = new Payload() {
                    @Override
                    public int size() {
                        // Size and bytes are read from the spool file itself, which is reopened on
                        // each writeTo so that retried requests resend the same content.
                        return (int) files.spoolFile().length();
                    }

                    @Override
                    public void writeTo(OutputStream outputStream) throws IOException {
                        try (InputStream input = new FileInputStream(files.spoolFile())) {
                            StreamCopier.copy(input, outputStream);
                        }
                    }
                };
                return uploadPayload(connectionSpec, tokenAck, sha512Checksum, payload, quiet);
            } finally {
                // Runs only after uploadPayload returns, and so after all uploader retries. The
                // spool file is deleted whether the upload succeeded, was rejected or threw, and
                // an IOException from the delete is not caught here.
                Files.delete(files.spoolFile().toPath());
            }
        });

        // The lock file is removed only when withLock produced a value, and a failure to delete it
        // is ignored.
        if (lockedOpt.isPresent()) {
            try {
                Files.delete(files.lockFile().toPath());
            } catch (IOException ignored) {
            }
        }
    }

    private void reportFailure(PublishFailure failure) {
        String errorMessage;
        try {
            // message() may throw IOException; the exception's own message is reported instead,
            // and that message can be null.
            errorMessage = failure.message();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }

        errorListener.accept(errorMessage);
    }

    private void notifyPublished(PublishedBuildScan publishedBuildScan) {
        publishedListener.accept(publishedBuildScan);
    }

    private boolean uploadPayload(ConnectionSpec connectionSpec, ScanTokenAck tokenAck, byte[] sha512Checksum, final Payload payload, boolean quiet) {
        // Retries happen inside the uploader, so this result is final.
        ApiResult<ScanUploadResponse> uploadRequestResult = uploader.upload(connectionSpec, tokenAck.uploadUrl, tokenAck.uploadToken, sha512Checksum, payload);
        if (uploadRequestResult.isFailure()) {
            // createFailure logs the failure, but its PublishFailure is discarded, so
            // errorListener is not called for upload failures.
            createFailure(uploadRequestResult, connectionSpec);
            return false;
        }

        ScanUploadResponse uploadResult = uploadRequestResult.value();
        if (uploadResult.isRejected()) {
            // Upload rejections are only logged, and only in verbose mode.
            reportUploadRejection(uploadRequestResult, connectionSpec);
            return false;
        }

        // On this path the scan URL is printed only after a successful upload.
        if (!quiet) {
            logTokenAck(tokenAck);
        }
        return true;
    }

    /**
     * The ApiFailure fields are checked in the order httpFailure, rejection, exception, and the
     * first non-null one decides both the log call and the PublishFailure. A result with none of
     * them throws IllegalStateException, which requestToken and publishDirect catch and pass to
     * reportError.
     */
    public PublishFailure createFailure(ApiResult<?> result, ConnectionSpec connectionSpec) {
        ApiFailure failure = result.failure();
        if (failure.httpFailure != null) {
            publishControllerLogger.logHttpFailure(result.requestId, failure.httpFailure.status, connectionSpec);
            return PublishFailure.create(stacktraceSanitizer, buildAgentToolVersion, result.requestId, failure.httpFailure);
        }

        if (failure.rejection != null) {
            publishControllerLogger.logRejection(result.requestId, failure.rejection, connectionSpec);
            return PublishFailure.create(stacktraceSanitizer, buildAgentToolVersion, result.requestId, failure.rejection);
        }

        if (failure.exception != null) {
            publishControllerLogger.logException(failure.exception, connectionSpec);
            return PublishFailure.create(stacktraceSanitizer, buildAgentToolVersion, failure.exception);
        }

        throw new IllegalStateException("unexpected request result state: " + result);
    }

    private PublishFailure createRejectionFailure(ApiResult<ScanTokenResponse> result, ConnectionSpec connectionSpec, Optional<String> accessKey, boolean accessKeyProvisionRequiresExplicitServerAddress) {
        ScanRejection rejection = result.value().rejection();

        // The registry's keys, the key actually sent and the explicit-address flag are passed
        // along with the rejection for logging.
        publishControllerLogger.logTokenRejection(result.requestId, rejection, accessKeyRegistry.getKeys(), connectionSpec, accessKey, accessKeyProvisionRequiresExplicitServerAddress);
        return PublishFailure.create(stacktraceSanitizer, buildAgentToolVersion, result.requestId, rejection);
    }

    private void reportUploadRejection(ApiResult<ScanUploadResponse> result, ConnectionSpec connectionSpec) {
        // Nothing is logged outside verbose mode; the blank line separates the rejection text from
        // earlier output.
        if (!logger.isVerbose()) {
            return;
        }

        logger.info("");

        ScanUploadFailure failure = result.value().failure();
        // Without a message from the server, a generic rejection notice carrying the request id is
        // logged instead.
        if (failure.message == null) {
            publishControllerLogger.logUploadRejection(result.requestId, connectionSpec);
        } else {
            logger.info(failure.message);
        }
    }

    private void logTokenAck(ScanTokenAck ack) {
        // The scan URL is logged whether or not the logger is verbose.
        logger.log(LogLabel.Identifier, ack.scanUrl);

        if (logger.isVerbose() && ack.userMessage != null) {
            logger.info("");
            // Each line of the server's user message is logged as its own UserInput entry.
            lineSplitter.splitAsStream(ack.userMessage).forEach(m -> logger.log(LogLabel.UserInput, m));
        }
    }

    private void logManualUploadNotice(BuildToolType buildToolType) {
        logger.info("");
        logger.warn("The upload failed to start in the background and will now be performed by the build process.");
        logger.warn("For more information, please see " + DocumentationLinks.helpLink(buildToolType) + ".");
        logger.info("");
    }

    static String helpUrl(ConnectionSpec connectionSpec) {
        // Connections to the public server get a fixed help address; other servers get a help path
        // built from their own address.
        return connectionSpec.usesPublicServer ? "https://torronix.com/help/plugin" : connectionSpec.server.buildUrl("help").toString();
    }
}
