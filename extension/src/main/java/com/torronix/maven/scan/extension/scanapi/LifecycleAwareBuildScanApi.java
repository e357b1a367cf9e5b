/*
 * Wraps DefaultBuildScanApi to tie the public API to the build lifecycle and to record which
 * settings were changed through it. Most mutating calls go through runGuarded. Before the build
 * finishes it forwards them to the delegate; afterwards it only warns and drops them.
 * setCaptureGoalInputFiles instead throws once the Maven session has started. The state moves
 * forward through markSessionStarted and markBuildFinished, and the *Set flags let callers tell
 * API-given settings from defaults. Getters of delegate values forward directly, with no state
 * check.
 */
package com.torronix.maven.scan.extension.scanapi;

import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.BuildScanDataObfuscation;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.scan.plugin.BuildScanException;
import com.torronix.scan.plugin.internal.FeedbackReporter;

import java.util.function.Consumer;

public final class LifecycleAwareBuildScanApi implements ScanApi {

    private final DefaultBuildScanApi delegate;
    private final FeedbackReporter feedbackReporter;
    /**
     * volatile so that a state change made on one thread is seen by API calls on other threads,
     * such as background actions.
     */
    private volatile LifecycleState lifecycleState = LifecycleState.INITIAL;

    /**
     * A flag here turns true when its setter's call is accepted and is not cleared afterwards; a
     * call dropped by runGuarded leaves it unchanged.
     */
    private boolean allowUntrustedServerSet;
    private boolean serverSet;
    private boolean publishModeSet;
    private boolean captureGoalInputFilesSet;
    private boolean termsOfServiceAgreeSet;
    private boolean termsOfServiceUrlSet;
    private boolean customPublishSet;

    public LifecycleAwareBuildScanApi(DefaultBuildScanApi api, FeedbackReporter feedbackReporter) {
        this.delegate = api;
        this.feedbackReporter = feedbackReporter;
    }

    @Override
    public void tag(final String tag) {
        runGuarded("BuildScanApi#tag()", () -> delegate.tag(tag));
    }

    @Override
    public void value(final String name, final String value) {
        runGuarded("BuildScanApi#value()", () -> delegate.value(name, value));
    }

    @Override
    public void link(final String name, final String url) {
        runGuarded("BuildScanApi#link()", () -> delegate.link(name, url));
    }

    @Override
    public void background(final Consumer<? super BuildScanApi> action) {
        // The delegate would pass itself to the action, so this lambda hands over the wrapper
        // instead; calls made inside the action stay guarded and still set the flags.
        runGuarded("BuildScanApi#background()", () -> delegate.background(api -> action.accept(LifecycleAwareBuildScanApi.this)));
    }

    @Override
    public void buildFinished(Consumer<? super BuildResult> action) {
        runGuarded("BuildScanApi#buildFinished()", () -> delegate.buildFinished(action));
    }

    @Override
    public void buildScanPublished(Consumer<? super PublishedBuildScan> action) {
        runGuarded("BuildScanApi#buildScanPublished()", () -> delegate.buildScanPublished(action));
    }

    @Override
    public void setTermsOfServiceUrl(String termsOfServiceUrl) {
        runGuarded("BuildScanApi#setTermsOfServiceUrl()", () -> {
            // The flag is set inside the guarded block, so an ignored call does not count as set.
            this.termsOfServiceUrlSet = true;
            delegate.setTermsOfServiceUrl(termsOfServiceUrl);
        });
    }

    @Override
    public String getTermsOfServiceUrl() {
        return delegate.getTermsOfServiceUrl();
    }

    @Override
    public void setTermsOfServiceAgree(String agree) {
        runGuarded("BuildScanApi#setTermsOfServiceAgree()", () -> {
            this.termsOfServiceAgreeSet = true;
            delegate.setTermsOfServiceAgree(agree);
        });
    }

    @Override
    public String getTermsOfServiceAgree() {
        return delegate.getTermsOfServiceAgree();
    }

    @Override
    public void setServer(String server) {
        runGuarded("BuildScanApi#setServer()", () -> {
            serverSet = true;
            delegate.setServer(server);
        });
    }

    @Override
    public String getServer() {
        return delegate.getServer();
    }

    @Override
    public void setAllowUntrustedServer(boolean allow) {
        runGuarded("BuildScanApi#setAllowUntrustedServer()", () -> {
            allowUntrustedServerSet = true;
            delegate.setAllowUntrustedServer(allow);
        });
    }

    @Override
    public boolean getAllowUntrustedServer() {
        return delegate.getAllowUntrustedServer();
    }

    @Override
    public void publishAlways() {
        runGuarded("BuildScanApi#publishAlways()", () -> {
            publishModeSet = true;
            delegate.publishAlways();
        });
    }

    @Override
    public void publishAlwaysIf(boolean condition) {
        runGuarded("BuildScanApi#publishAlwaysIf()", () -> {
            // Conditional variants also count as setting the publish mode, even when the condition
            // is false.
            publishModeSet = true;
            delegate.publishAlwaysIf(condition);
        });
    }

    @Override
    public void publishOnFailure() {
        runGuarded("BuildScanApi#publishOnFailure()", () -> {
            publishModeSet = true;
            delegate.publishOnFailure();
        });
    }

    @Override
    public void publishOnFailureIf(boolean condition) {
        runGuarded("BuildScanApi#publishOnFailureIf()", () -> {
            publishModeSet = true;
            delegate.publishOnFailureIf(condition);
        });
    }

    @Override
    public void publishOnDemand() {
        runGuarded("BuildScanApi#publishOnDemand()", () -> {
            publishModeSet = true;
            delegate.publishOnDemand();
        });
    }

    @Override
    public void setCaptureGoalInputFiles(boolean capture) {
        // Unlike runGuarded, this compares against SESSION_STARTED, so both later states reject
        // the call, and it throws instead of warning.
        if (lifecycleState.ordinal() >= LifecycleState.SESSION_STARTED.ordinal()) {
            throw new BuildScanException("Could not call BuildScanApi#setCaptureGoalInputFiles after the Maven session has started.");
        } else {
            captureGoalInputFilesSet = true;
            delegate.setCaptureGoalInputFiles(capture);
        }
    }

    @Override
    public boolean isCaptureGoalInputFiles() {
        return delegate.isCaptureGoalInputFiles();
    }

    public boolean isExtensionDisabled() {
        return delegate.isExtensionDisabled();
    }

    @Override
    public void executeOnce(final String identifier, final Consumer<? super BuildScanApi> action) {
        // As in background, the action receives this wrapper; the delegate filters out repeated
        // identifiers.
        runGuarded("BuildScanApi#executeOnce()", () -> delegate.executeOnce(identifier, api -> action.accept(LifecycleAwareBuildScanApi.this)));
    }

    @Override
    public BuildScanDataObfuscation getObfuscation() {
        return delegate.getObfuscation();
    }

    @Override
    public void obfuscation(Consumer<? super BuildScanDataObfuscation> action) {
        runGuarded("BuildScanApi#obfuscation()", () -> delegate.obfuscation(action));
    }

    private void runGuarded(String methodDescription, Runnable runnable) {
        // Only BUILD_FINISHED (ordinal 2) reaches the warning; INITIAL and SESSION_STARTED run the
        // call.
        if (lifecycleState.ordinal() >= LifecycleState.BUILD_FINISHED.ordinal()) {
            feedbackReporter.warn("\n" + methodDescription + " called after the build has finished.\nThe Gradle Enterprise Maven extension cannot be used after the build has finished.\nThis method call will be ignored.");
        } else {
            runnable.run();
        }
    }

    public void markSessionStarted() {
        // SessionStartHandler calls this after applying any goal-input system property, because
        // the setter is refused from this state on.
        lifecycleState = LifecycleState.SESSION_STARTED;
    }

    public void markBuildFinished() {
        // The executor is shut down and awaited before the state changes, so background actions
        // still running during the wait see the old state and their calls are not dropped.
        delegate.backgroundExecController.shutdownAndAwait();
        lifecycleState = LifecycleState.BUILD_FINISHED;
    }

    public boolean isAllowUntrustedServerSet() {
        return allowUntrustedServerSet;
    }

    public boolean isPublishModeSet() {
        return publishModeSet;
    }

    public boolean isCustomPublishSet() {
        return customPublishSet;
    }

    public boolean isServerSet() {
        return serverSet;
    }

    public boolean isCaptureGoalInputFilesSet() {
        return captureGoalInputFilesSet;
    }

    public boolean isTermsOfServiceUrlSet() {
        return termsOfServiceUrlSet;
    }

    public boolean isTermsOfServiceAgreeSet() {
        return termsOfServiceAgreeSet;
    }

    /**
     * Read from the delegate, which starts at ALWAYS; isPublishModeSet tells a chosen mode apart
     * from that default.
     */
    public PublishMode getPublishMode() {
        return delegate.getPublishMode();
    }

    enum LifecycleState {
        INITIAL,
        SESSION_STARTED,
        BUILD_FINISHED
    }

}
