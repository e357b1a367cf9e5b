/*
 * Implements the build scan API by holding a few settings and forwarding each other call to the
 * collaborator that owns it. Tags, values and links go to the user-data capturer, stamped by the
 * shared clock. Background actions go to the background executor, build-finished and published
 * callbacks go into their action lists, server settings go to the shared mutable server, and terms
 * settings go to the terms gate. Publish mode, goal-input capture and the executeOnce identifiers
 * are kept here. LifecycleAwareBuildScanApi wraps this class and reaches the executor through the
 * package-private field.
 */
package com.torronix.maven.scan.extension.scanapi;

import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.BuildScanDataObfuscation;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.scan.plugin.BuildScanException;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.service.BackgroundExecutor;
import com.torronix.scan.plugin.internal.service.BuildFinishedActions;
import com.torronix.scan.plugin.internal.service.BuildScanPublishedActions;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.timestamp.Timestamps;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * {@code BuildScanApi} implementation
 */
public final class DefaultBuildScanApi implements ScanApi {

    /**
     * Package-private so that LifecycleAwareBuildScanApi.markBuildFinished can shut it down and
     * wait for it.
     */
    final BackgroundExecutor backgroundExecController;
    private final MutableServer buildScanServer;
    private final UserDataCapturer userDataCapturer;
    private final BuildScanDataObfuscation dataObfuscation;
    private final Timestamps eventClock;
    private final BuildFinishedActions<BuildResult> buildFinishedActions;
    private final BuildScanPublishedActions<PublishedBuildScan> buildScanPublishedActions;
    private final TermsOfServiceGate termsOfServiceAgreement;
    /**
     * Built once in the constructor and shared by every background submission.
     */
    private final Consumer<Throwable> failureHandler;
    /**
     * Synchronized so that concurrent callers cannot both add the same identifier; add returns
     * false for an identifier already present.
     */
    private final Set<String> executedOnceIds = Collections.synchronizedSet(new HashSet<>());

    // state

    private boolean captureGoalInputFiles;
    /**
     * Stays ALWAYS until one of the publish methods changes it.
     */
    private PublishMode publishMode = PublishMode.ALWAYS;
    private boolean extensionDisabled;

    public DefaultBuildScanApi(BackgroundExecutor backgroundExecController,
                               UserDataCapturer userDataCapturer,
                               BuildScanDataObfuscation buildScanDataObfuscation,
                               LazyValue<BuildScanLogger> loggingController,
                               Timestamps eventClock,
                               Worker worker,
                               BuildFinishedActions<BuildResult> buildFinishedActions,
                               BuildScanPublishedActions<PublishedBuildScan> buildScanPublishedActions,
                               MutableServer buildScanServer,
                               TermsOfServiceGate termsOfServiceAgreement) {
        this.backgroundExecController = backgroundExecController;
        this.dataObfuscation = buildScanDataObfuscation;
        this.buildScanServer = buildScanServer;
        this.userDataCapturer = userDataCapturer;
        this.eventClock = eventClock;
        this.buildFinishedActions = buildFinishedActions;
        this.buildScanPublishedActions = buildScanPublishedActions;
        this.termsOfServiceAgreement = termsOfServiceAgreement;

        // A failed background action is logged as a warning through the worker; the logger is only
        // created when the first failure is handled.
        this.failureHandler = throwable -> {
            worker.run(() -> {
                loggingController.get().warnWithCause("Build scan background action failed", throwable);
            });
        };
    }

    @Override
    public void tag(String tag) {
        // Each item gets a fresh timestamp from the shared clock at the moment of the call.
        userDataCapturer.captureTag(eventClock.nextOnAnyThread(), tag);
    }

    @Override
    public void value(String name, String value) {
        userDataCapturer.captureValue(eventClock.nextOnAnyThread(), name, value);
    }

    @Override
    public void link(String name, String url) {
        userDataCapturer.captureLink(eventClock.nextOnAnyThread(), name, url);
    }

    @Override
    public void background(final Consumer<? super BuildScanApi> action) {
        // The action receives this instance; LifecycleAwareBuildScanApi passes in a lambda that
        // hands the action the wrapper instead.
        boolean added = backgroundExecController.submit(() -> action.accept(this), failureHandler);
        // submit returns false when the executor refuses the work, and the message ties that to
        // the build having finished.
        if (!added) {
            throw new BuildScanException("Could not use BuildScanApi#background() after the build has finished.");
        }
    }

    @Override
    public void buildFinished(Consumer<? super BuildResult> action) {
        buildFinishedActions.add(action);
    }

    @Override
    public void buildScanPublished(Consumer<? super PublishedBuildScan> action) {
        buildScanPublishedActions.add(action);
    }

    @Override
    public void setTermsOfServiceUrl(String termsOfServiceUrl) {
        // Passing false marks the URL as set through the API, so the gate's error messages name
        // setTermsOfServiceUrl() rather than the XML element.
        termsOfServiceAgreement.setUrlFromConfig(termsOfServiceUrl, false);
    }

    @Override
    public String getTermsOfServiceUrl() {
        return termsOfServiceAgreement.getAgreementUrl();
    }

    @Override
    public void setTermsOfServiceAgree(String agree) {
        // Passing false marks the agreement as set through the API; the gate then reports it under
        // setTermsOfServiceAgree().
        termsOfServiceAgreement.setAgreeFromConfig(agree, false);
    }

    @Override
    public String getTermsOfServiceAgree() {
        return termsOfServiceAgreement.getAgreedTerms();
    }

    @Override
    public void setServer(String server) {
        buildScanServer.setServer(server);
    }

    @Override
    public String getServer() {
        return buildScanServer.getServer();
    }

    @Override
    public void setAllowUntrustedServer(boolean allow) {
        buildScanServer.setAllowUntrusted(allow);
    }

    @Override
    public boolean getAllowUntrustedServer() {
        return buildScanServer.isAllowUntrusted();
    }

    @Override
    public void publishAlways() {
        publishMode = PublishMode.ALWAYS;
    }

    @Override
    public void publishAlwaysIf(boolean condition) {
        // A false condition falls back to on-demand publishing rather than keeping the previous
        // mode; publishOnFailure() followed by publishAlwaysIf(false) leaves ON_DEMAND.
        if (condition) {
            publishAlways();
        } else {
            publishOnDemand();
        }
    }

    @Override
    public void publishOnFailure() {
        publishMode = PublishMode.ON_FAILURE;
    }

    @Override
    public void publishOnFailureIf(boolean condition) {
        // Same fallback as publishAlwaysIf: false selects ON_DEMAND.
        if (condition) {
            publishOnFailure();
        } else {
            publishOnDemand();
        }
    }

    @Override
    public void publishOnDemand() {
        publishMode = PublishMode.ON_DEMAND;
    }

    PublishMode getPublishMode() {
        return publishMode;
    }

    public boolean isExtensionDisabled() {
        return extensionDisabled;
    }

    @Override
    public void setCaptureGoalInputFiles(boolean capture) {
        captureGoalInputFiles = capture;
    }

    @Override
    public boolean isCaptureGoalInputFiles() {
        return captureGoalInputFiles;
    }

    @Override
    public void executeOnce(String identifier, Consumer<? super BuildScanApi> action) {
        // Only the first call for an identifier runs its action, so executeOnce("x", a) then
        // executeOnce("x", b) runs a and never b. The identifier is recorded before the action
        // runs, so an action that throws is not retried.
        if (executedOnceIds.add(identifier)) {
            action.accept(this);
        }
    }

    @Override
    public BuildScanDataObfuscation getObfuscation() {
        return dataObfuscation;
    }

    @Override
    public void obfuscation(Consumer<? super BuildScanDataObfuscation> action) {
        // Runs the action immediately on the calling thread, passing the shared instance.
        action.accept(getObfuscation());
    }

}
