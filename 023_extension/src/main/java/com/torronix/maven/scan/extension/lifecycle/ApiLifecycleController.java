/*
 * Gates the public build scan API on the build's lifecycle and forwards accepted calls to a
 * delegate. Callers move the shared state forward with onSessionStarted and onBuildFinished. Each
 * mutating ScanApi call checks that state, records which settings came through the API, and then
 * calls the delegate. Calls that arrive after the build has finished are reported and dropped, and
 * goal-input-file capture can only be configured before the session starts. The has* queries let
 * configuration code tell values set through the API from ones it may still fill in.
 */
package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.scan.plugin.BuildScanException;
import com.torronix.scan.plugin.internal.ProblemReporter;

import java.util.function.Consumer;

public final class ApiLifecycleController {

    /**
     * Declaration order matters: the guards compare ordinals, so a new state must sit where its
     * position matches how far the build has progressed.
     */
    enum LifecycleState {
        INITIAL,
        SESSION_STARTED,
        BUILD_FINISHED
    }

    private final BuildScanApiDelegate delegateApi;
    private final ProblemReporter problemReporter;

    /**
     * The instance handed to API users; as an inner class it reads this controller's state and
     * delegate directly.
     */
    public final ScanApi scanApi = new ScanApi();

    /**
     * Volatile so that a state change made on one thread is seen by API calls on another.
     */
    private volatile LifecycleState state = LifecycleState.INITIAL;

    public ApiLifecycleController(
        BuildScanApiDelegate api, ProblemReporter problemReporter
    ) {
        this.delegateApi = api;
        this.problemReporter = problemReporter;
    }

    public void onSessionStarted() {
        this.state = LifecycleState.SESSION_STARTED;
    }

    public void onBuildFinished() {
        // The delegate's completion is signalled before the state flips, so anything that runs
        // during completion can still use the API; after that, every guarded call is rejected.
        delegateApi.completion.complete();
        this.state = LifecycleState.BUILD_FINISHED;
    }

    public boolean hasAllowUntrustedServer() {
        return this.scanApi.allowUntrustedSet;
    }

    public boolean isPublishConfigured() {
        return scanApi.publishRequested;
    }

    public boolean hasServer() {
        return this.scanApi.serverSet;
    }

    /**
     * Goes through the same guard as a user call, so it also marks the server as set and is
     * ignored once the build has finished.
     */
    public void configureServer(String server) {
        this.scanApi.setServer(server);
    }

    public void configureAllowUntrustedServer(boolean isAllowUntrusted) {
        this.scanApi.setAllowUntrustedServer(isAllowUntrusted);
    }

    public boolean hasCaptureGoalInputFiles() {
        return this.scanApi.captureGoalInputFilesSet;
    }

    private void runIfBuildNotFinished(String methodDescription, Runnable runnable) {
        // BUILD_FINISHED is the last state, so this is true only once the build is over; the call
        // is then reported through the problem reporter and skipped without throwing.
        if (state.ordinal() >= LifecycleState.BUILD_FINISHED.ordinal()) {
            problemReporter.report(
                "\n" + methodDescription + " called after the build has finished.\n" +
                    "The Gradle Enterprise Maven extension cannot be used after the build has finished.\n" +
                    "This method call will be ignored."
            );
        } else {
            runnable.run();
        }
    }

    public final class ScanApi implements BuildScanApi {

        private boolean allowUntrustedSet;
        private boolean serverSet;
        private boolean publishRequested;
        private boolean captureGoalInputFilesSet;

        private ScanApi() {}

        @Override
        public void tag(String tag) {
            runIfBuildNotFinished("BuildScanApi#tag()", () -> delegateApi.tag(tag));
        }

        @Override
        public void value(String name, String value) {
            runIfBuildNotFinished("BuildScanApi#value()", () -> delegateApi.value(name, value));
        }

        @Override
        public void link(String name, String url) {
            runIfBuildNotFinished("BuildScanApi#link()", () -> delegateApi.link(name, url));
        }

        @Override
        public void background(Consumer<? super BuildScanApi> action) {
            // The delegate's callback argument is ignored and the user action receives this
            // ScanApi instead, so work done in the background still goes through the lifecycle
            // guard.
            runIfBuildNotFinished("BuildScanApi#background()", () -> delegateApi.background(extension -> action.accept(this)));
        }

        @Override
        public void buildFinished(Consumer<? super BuildResult> action) {
            runIfBuildNotFinished("BuildScanApi#buildFinished()", () -> delegateApi.buildFinished(action));
        }

        @Override
        public void buildScanPublished(Consumer<? super PublishedBuildScan> action) {
            runIfBuildNotFinished("BuildScanApi#buildScanPublished()", () -> delegateApi.buildScanPublished(action));
        }

        @Override
        public void setTermsOfServiceUrl(String termsOfServiceUrl) {
            runIfBuildNotFinished("BuildScanApi#setTermsOfServiceUrl()", () -> delegateApi.setTermsOfServiceUrl(termsOfServiceUrl));
        }

        /**
         * Getters are not guarded and read the delegate at any time, including after the build has
         * finished.
         */
        @Override
        public String getTermsOfServiceUrl() {
            return delegateApi.getTermsOfServiceUrl();
        }

        @Override
        public void setTermsOfServiceAgree(String agree) {
            runIfBuildNotFinished("BuildScanApi#setTermsOfServiceAgree()", () -> delegateApi.setTermsOfServiceAgree(agree));
        }

        @Override
        public String getTermsOfServiceAgree() {
            return delegateApi.getTermsOfServiceAgree();
        }

        @Override
        public void setServer(String server) {
            runIfBuildNotFinished("BuildScanApi#setServer()", () -> {
                // Set inside the guarded block, so a rejected call leaves the flag false and
                // configuration may still supply a server.
                serverSet = true;
                delegateApi.setServer(server);
            });
        }

        @Override
        public String getServer() {
            return delegateApi.getServer();
        }

        @Override
        public void setAllowUntrustedServer(boolean allow) {
            runIfBuildNotFinished("BuildScanApi#setAllowUntrustedServer()", () -> {
                allowUntrustedSet = true;
                delegateApi.setAllowUntrustedServer(allow);
            });
        }

        @Override
        public boolean getAllowUntrustedServer() {
            return delegateApi.getAllowUntrustedServer();
        }

        @Override
        public void publishAlways() {
            runIfBuildNotFinished("BuildScanApi#publishAlways()", () -> {
                // Every publish method marks publishing as configured, whatever its condition
                // argument is.
                publishRequested = true;
                delegateApi.publishAlways();
            });
        }

        @Override
        public void publishAlwaysIf(boolean condition) {
            runIfBuildNotFinished("BuildScanApi#publishAlwaysIf()", () -> {
                publishRequested = true;
                delegateApi.publishAlwaysIf(condition);
            });
        }

        @Override
        public void publishOnFailure() {
            runIfBuildNotFinished("BuildScanApi#publishOnFailure()", () -> {
                publishRequested = true;
                delegateApi.publishOnFailure();
            });
        }

        @Override
        public void publishOnFailureIf(boolean condition) {
            runIfBuildNotFinished("BuildScanApi#publishOnFailureIf()", () -> {
                publishRequested = true;
                delegateApi.publishOnFailureIf(condition);
            });
        }

        @Override
        public void publishOnDemand() {
            runIfBuildNotFinished("BuildScanApi#publishOnDemand()", () -> {
                publishRequested = true;
                delegateApi.publishOnDemand();
            });
        }

        @Override
        public void setCaptureGoalInputFiles(boolean capture) {
            // Stricter than the other setters: it is allowed only in the INITIAL state, and a late
            // call throws instead of being reported and ignored.
            if (state.ordinal() >= LifecycleState.SESSION_STARTED.ordinal()) {
                throw new BuildScanException(
                    "Could not call BuildScanApi#setCaptureGoalInputFiles after the Maven session has started."
                );
            }

            captureGoalInputFilesSet = true;
            delegateApi.setCaptureGoalInputFiles(capture);
        }

        @Override
        public boolean isCaptureGoalInputFiles() {
            return delegateApi.isCaptureGoalInputFiles();
        }

    }

}
