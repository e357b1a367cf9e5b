package com.torronix.maven.scan.extension.internal.api;

import com.torronix.maven.common.configuration.MutableConfiguration.MutableScanConfiguration;
import com.torronix.maven.common.configuration.MutableConfiguration.MutableScanConfiguration.MutableCaptureSettings;
import com.torronix.maven.common.configuration.MutableConfiguration.MutableScanConfiguration.MutableObfuscationSettings;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.BuildScanCaptureSettings;
import com.torronix.maven.extension.api.scan.BuildScanDataObfuscation;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.maven.scan.extension.internal.callbacks.UserCallbacks;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.ScanPluginException;
import com.torronix.scan.plugin.internal.capture.userdata.UserData;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.concurrent.Worker;
import com.torronix.scan.plugin.internal.event.clock.EventClock;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.services.background.BackgroundExecController;
import com.torronix.scan.plugin.internal.services.obfuscation.SensitiveDataFilter;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

public final class BuildScanApiImpl implements InternalBuildScanApi {
    private static final String backgroundFailureMessage = "Build scan background action failed";
    private final BackgroundExecController backgroundExecController;
    private final UserDataCapturer userDataCapturer;
    private final EventClock eventClock;
    /**
     * Errors from background actions are not rethrown to anyone; the handler passes them to the
     * worker, which logs them through the logging controller.
     */
    private final Consumer<Throwable> backgroundErrorHandler;
    private final UserCallbacks userCallbacks;
    private final MutableScanConfiguration configuration;
    private final BuildScanDataObfuscation obfuscation;
    private final BuildScanCaptureSettings capture;
    /**
     * Identifiers already handled by executeOnce. The set is concurrent because executeOnce can be
     * reached from background actions as well as the main thread.
     */
    private final Set<String> executedOnceIds = ConcurrentHashMap.newKeySet();
    private final FeedbackReporter feedbackReporter;
    /**
     * Volatile so a flag set on the lifecycle thread is seen by API calls made on other threads,
     * such as background actions.
     */
    private volatile boolean sessionStarted;
    private volatile boolean buildFinished;

    public BuildScanApiImpl(
        BackgroundExecController backgroundExecController,
        UserDataCapturer userDataCapturer,
        LoggingController loggingController,
        EventClock eventClock,
        Worker worker,
        UserCallbacks userCallbacks,
        MutableScanConfiguration configuration,
        FeedbackReporter feedbackReporter
    ) {
        this.backgroundExecController = backgroundExecController;
        this.userDataCapturer = userDataCapturer;
        this.eventClock = eventClock;
        this.backgroundErrorHandler = (throwable) -> worker.execute(() -> loggingController.logError(
            "Build scan background action failed",
            throwable
        ));
        this.userCallbacks = userCallbacks;
        this.configuration = configuration;
        this.feedbackReporter = feedbackReporter;
        // Both views wrap the configuration's own sub-settings rather than copies, so their
        // setters change what the rest of the extension reads from configuration.
        this.obfuscation = new ObfuscationSettings(feedbackReporter, configuration.obfuscation());
        this.capture = new CaptureSettings(configuration.capture());
    }

    @Override
    public void tag(String tag) {
        this.runIfBuildNotFinished(
            "BuildScanApi#tag()",
            () -> this.userDataCapturer.capture(this.eventClock.now(), UserData.tag(tag))
        );
    }

    @Override
    public void value(String name, String value) {
        this.runIfBuildNotFinished(
            "BuildScanApi#value()",
            () -> this.userDataCapturer.capture(this.eventClock.now(), UserData.value(name, value))
        );
    }

    @Override
    public void link(String name, String url) {
        this.runIfBuildNotFinished(
            "BuildScanApi#link()",
            () -> this.userDataCapturer.capture(this.eventClock.now(), UserData.link(name, url))
        );
    }

    @Override
    public void background(Consumer<? super BuildScanApi> action) {
        this.runIfBuildNotFinished("BuildScanApi#background()", () -> {
                // The action receives this same API object, so it can add tags, values and links
                // from the background thread. Its failures go to backgroundErrorHandler, not to
                // the caller of background().
                boolean accepted = this.backgroundExecController.submit(() -> action.accept(this), this.backgroundErrorHandler);
                // finishBuild closes the controller before it sets buildFinished. A call landing
                // between the two steps passes the guard but is refused here, so the caller gets
                // an exception instead of a report.
                if (!accepted) {
                    throw new ScanPluginException("Could not use BuildScanApi#background() after the build has finished.");
                }
            }
        );
    }

    @Override
    public void buildFinished(Consumer<? super BuildResult> action) {
        this.runIfBuildNotFinished("BuildScanApi#buildFinished()", () -> this.userCallbacks.buildFinishedActions.register(action));
    }

    @Override
    public void buildScanPublished(Consumer<? super PublishedBuildScan> action) {
        this.runIfBuildNotFinished("BuildScanApi#buildScanPublished()", () -> this.userCallbacks.buildScanPublishedActions.register(action));
    }

    @Override
    public void setTermsOfServiceUrl(String termsOfServiceUrl) {
        // URI.create throws IllegalArgumentException for a malformed string, and that exception
        // reaches the caller.
        this.runIfBuildNotFinished("BuildScanApi#setTermsOfServiceUrl()", () -> this.configuration.termsOfService().setUrl(URI.create(termsOfServiceUrl)));
    }

    @Override
    public String getTermsOfServiceUrl() {
        // A URL that was never set comes back as null instead of failing.
        return toStringOrNull(this.configuration.termsOfService().getUrl().value);
    }

    @Override
    public void setTermsOfServiceAgree(String agree) {
        this.runIfBuildNotFinished("BuildScanApi#setTermsOfServiceAgree()", () -> this.configuration.termsOfService().setAgree(agree));
    }

    @Override
    public String getTermsOfServiceAgree() {
        return this.configuration.termsOfService().getAgree().value;
    }

    @Override
    public void setServer(URI url) {
        // The server is guarded by session start, not build end, so changing it after the session
        // begins throws.
        this.runIfSessionNotStarted("BuildScanApi#setServer()", () -> this.configuration.server().setUrl(url));
    }

    @Override
    public String getServer() {
        return toStringOrNull(this.configuration.server().getUrl());
    }

    @Override
    public void setAllowUntrustedServer(boolean allow) {
        this.runIfBuildNotFinished("BuildScanApi#setAllowUntrustedServer()", () -> this.configuration.server().setAllowUntrusted(allow));
    }

    @Override
    public boolean getAllowUntrustedServer() {
        return this.configuration.server().isAllowUntrusted();
    }

    @Override
    public void publishAlways() {
        this.runIfBuildNotFinished("BuildScanApi#publishAlways()", () -> this.setPublishMode(PublishMode.ALWAYS));
    }

    @Override
    public void publishAlwaysIf(boolean condition) {
        // The nested call goes through the guard again. A false condition selects ON_DEMAND
        // instead of keeping the earlier mode: publishOnFailure() followed by
        // publishAlwaysIf(false) leaves ON_DEMAND.
        this.runIfBuildNotFinished("BuildScanApi#publishAlwaysIf()", () -> {
                if (condition) {
                    this.publishAlways();
                } else {
                    this.publishOnDemand();
                }

            }
        );
    }

    @Override
    public void publishOnFailure() {
        this.runIfBuildNotFinished("BuildScanApi#publishOnFailure()", () -> this.setPublishMode(PublishMode.ON_FAILURE));
    }

    @Override
    public void publishOnFailureIf(boolean condition) {
        // Same shape as publishAlwaysIf: true selects ON_FAILURE and false resets to ON_DEMAND.
        this.runIfBuildNotFinished("BuildScanApi#publishOnFailureIf()", () -> {
                if (condition) {
                    this.publishOnFailure();
                } else {
                    this.publishOnDemand();
                }

            }
        );
    }

    @Override
    public void publishOnDemand() {
        this.runIfBuildNotFinished("BuildScanApi#publishOnDemand()", () -> this.setPublishMode(PublishMode.ON_DEMAND));
    }

    @Override
    public void setUploadInBackground(boolean backgroundUpload) {
        // Guarded by session start, so it must be called before the session begins.
        this.runIfSessionNotStarted("BuildScanApi#setUploadInBackground()", () -> this.configuration.setUploadInBackground(backgroundUpload));
    }

    @Override
    public boolean isUploadInBackground() {
        return this.configuration.isUploadInBackground();
    }

    @Override
    public void publishIfAuthenticated() {
        // Only sets the authenticated-publishing flag; the publish mode chosen by the other
        // publish methods is left as it was.
        this.runIfBuildNotFinished("BuildScanApi#publishIfAuthenticated()", () -> this.configuration.setPublishIfAuthenticated(true));
    }

    @Override
    public boolean isAuthenticated() {
        return this.configuration.isAuthenticated();
    }

    @Override
    public void setCaptureGoalInputFiles(boolean capture) {
        // Goes through the capture view so the session-start guard applies here too.
        this.getCapture().setGoalInputFiles(capture);
    }

    @Override
    public boolean isCaptureGoalInputFiles() {
        return this.getCapture().isGoalInputFiles();
    }

    @Override
    public void executeOnce(String identifier, Consumer<? super BuildScanApi> action) {
        this.runIfBuildNotFinished("BuildScanApi#executeOnce()", () -> {
            // The identifier is recorded before the action runs. A second call with the same
            // identifier, including one nested inside the action, is skipped, and an action that
            // throws still counts as done.
            if (this.executedOnceIds.add(identifier)) {
                action.accept(this);
            }

        });
    }

    @Override
    public BuildScanDataObfuscation getObfuscation() {
        return this.obfuscation;
    }

    @Override
    public void obfuscation(Consumer<? super BuildScanDataObfuscation> action) {
        this.runIfBuildNotFinished("BuildScanApi#obfuscation()", () -> action.accept(this.getObfuscation()));
    }

    @Override
    public BuildScanCaptureSettings getCapture() {
        return this.capture;
    }

    @Override
    public void capture(Consumer<? super BuildScanCaptureSettings> action) {
        this.runIfBuildNotFinished("BuildScanApi#capture()", () -> action.accept(this.getCapture()));
    }

    private void setPublishMode(PublishMode mode) {
        this.configuration.setPublishMode(mode);
    }

    @Nullable
    private static String toStringOrNull(@Nullable URI url) {
        return (String) Optional.ofNullable(url).map(URI::toString).orElse(null);
    }

    /**
     * After this call, setServer, setUploadInBackground and the capture setters throw.
     */
    public void markSessionStarted() {
        this.sessionStarted = true;
    }

    public void finishBuild() {
        // Closing first stops the controller accepting new background work before API calls start
        // being ignored.
        this.backgroundExecController.close();
        this.buildFinished = true;
    }

    // Settings that only take effect before the session starts; later calls fail.
    private void runIfSessionNotStarted(String methodDescription, Runnable runnable) {
        // Unlike the build-finished guard, this one fails the call, so a late setting is never
        // silently lost.
        if (this.sessionStarted) {
            throw new RuntimeException("'" + methodDescription + "' called after the Maven session has started.");
        } else {
            runnable.run();
        }
    }

    // Calls after the build has finished are reported and ignored.
    private void runIfBuildNotFinished(String methodDescription, Runnable runnable) {
        if (this.buildFinished) {
            // Reported through the feedback reporter and then ignored; the caller continues
            // normally.
            this.feedbackReporter.report(
                "\n" + methodDescription + " called after the build has finished.\n" +
                    "The Gradle Enterprise Maven extension cannot be used after the build has finished.\n" +
                    "This method call will be ignored."
            );
        } else {
            runnable.run();
        }

    }

    private static class ObfuscationSettings implements BuildScanDataObfuscation {
        private final SensitiveDataFilter obfuscationFilter;
        private final MutableObfuscationSettings configuration;

        ObfuscationSettings(FeedbackReporter feedbackReporter, MutableObfuscationSettings configuration) {
            this.obfuscationFilter = new SensitiveDataFilter(feedbackReporter, false);
            this.configuration = configuration;
        }

        @Override
        public void username(Function<? super String, ? extends String> obfuscator) {
            if (this.obfuscationFilter.username().allows(obfuscator)) {
                this.configuration.setUsername(obfuscator);
            }

        }

        @Override
        public void hostname(Function<? super String, ? extends String> obfuscator) {
            if (this.obfuscationFilter.hostname().allows(obfuscator)) {
                this.configuration.setHostname(obfuscator);
            }

        }

        @Override
        public void ipAddresses(Function<? super List<InetAddress>, ? extends List<String>> obfuscator) {
            if (this.obfuscationFilter.ipAddresses().allows(obfuscator)) {
                this.configuration.setIpAddresses(obfuscator);
            }

        }
    }

    /**
     * Non-static because each setter uses the outer object's session guard; getters read the
     * configuration at any time.
     */
    private class CaptureSettings implements BuildScanCaptureSettings {
        private final MutableCaptureSettings configuration;

        CaptureSettings(MutableCaptureSettings configuration) {
            this.configuration = configuration;
        }

        @Override
        public void setGoalInputFiles(boolean capture) {
            BuildScanApiImpl.this.runIfSessionNotStarted("BuildScanCaptureSettings#setGoalInputFiles()", () -> this.configuration.setGoalInputFiles(capture));
        }

        @Override
        public boolean isGoalInputFiles() {
            return this.configuration.isGoalInputFiles();
        }

        @Override
        public void setBuildLogging(boolean capture) {
            BuildScanApiImpl.this.runIfSessionNotStarted("BuildScanCaptureSettings#setBuildLogging()", () -> this.configuration.setBuildLogging(capture));
        }

        @Override
        public boolean isBuildLogging() {
            return this.configuration.isBuildLogging();
        }

        @Override
        public void setTestLogging(boolean capture) {
            BuildScanApiImpl.this.runIfSessionNotStarted("BuildScanCaptureSettings#setTestLogging()", () -> this.configuration.setTestLogging(capture));
        }

        @Override
        public boolean isTestLogging() {
            return this.configuration.isTestLogging();
        }
    }
}
