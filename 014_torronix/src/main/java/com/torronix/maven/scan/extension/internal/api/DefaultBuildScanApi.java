/*
 * Adapts the com.torronix.maven build scan interface onto the Develocity agent's
 * DefaultBuildScanApi by forwarding each call to one delegate. Callbacks written against the
 * legacy types are wrapped by adapter factories before they are registered with the delegate. The
 * capture-settings wrapper and the data-rewriting-settings wrapper are each built once in the
 * constructor around the delegate's own settings objects. Their getters therefore return the same
 * instance every time, and writes through them change the delegate's state directly. Properties
 * whose names differ between the two APIs are mapped one to one: terms of service to terms of use,
 * and goal input files to file fingerprints.
 */
package com.torronix.maven.scan.extension.internal.api;

import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.BuildScanCaptureSettings;
import com.torronix.maven.extension.api.scan.BuildScanDataObfuscation;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Exposes the older com.torronix.maven build scan API on top of the Develocity implementation. Every
 * call forwards to the delegate, so all state lives there and this class holds no settings of its
 * own.
 */
public final class DefaultBuildScanApi implements BuildScanApiInternal {

    /**
     * All settings and callbacks end up on this object, so getters here return whatever the
     * delegate currently holds.
     */
    private final com.torronix.develocity.agent.maven.scan.extension.internal.api.DefaultBuildScanApi delegate;

    private final BuildScanDataObfuscation buildScanDataObfuscation;

    private final BuildScanCaptureSettings buildScanCaptureSettings;

    /**
     * Calls the delegate's getters immediately, so a null delegate fails here with a
     * NullPointerException rather than on first use.
     */
    public DefaultBuildScanApi(com.torronix.develocity.agent.maven.scan.extension.internal.api.DefaultBuildScanApi delegate) {
        this.delegate = delegate;
        this.buildScanDataObfuscation = new DefaultBuildScanDataObfuscation(delegate.getObfuscation());
        this.buildScanCaptureSettings = new DefaultBuildScanCaptureSettings(delegate.getCapture());
    }

    @Override
    public void tag(String tag) {
        delegate.tag(tag);
    }

    @Override
    public void value(String name, String value) {
        delegate.value(name, value);
    }

    @Override
    public void link(String name, String url) {
        delegate.link(name, url);
    }

    @Override
    public void background(Consumer<? super BuildScanApi> action) {
        // The adapter is given this wrapper rather than the delegate, so the action receives an
        // object of the legacy BuildScanApi type it was written for.
        delegate.background(BuildScanApiAdapters.DevelocityBuildScanApiConsumerAdapter.of(action, this));
    }

    @Override
    public void buildFinished(Consumer<? super BuildResult> action) {
        delegate.buildFinished(BuildResultAdapters.DevelocityBuildResultConsumerAdapter.of(action));
    }

    @Override
    public void buildScanPublished(Consumer<? super PublishedBuildScan> action) {
        delegate.buildScanPublished(PublishedBuildScanAdapters.DevelocityPublishedBuildScanConsumerAdapter.of(action));
    }

    @Override
    public void setTermsOfServiceUrl(String termsOfServiceUrl) {
        // The terms-of-service setter and getter both go to the delegate's terms-of-use property,
        // so a value set here reads back unchanged.
        delegate.setTermsOfUseUrl(termsOfServiceUrl);
    }

    @Override
    public String getTermsOfServiceUrl() {
        return delegate.getTermsOfUseUrl();
    }

    @Override
    public void setTermsOfServiceAgree(String agree) {
        delegate.setTermsOfUseAgree(agree);
    }

    @Override
    public String getTermsOfServiceAgree() {
        return delegate.getTermsOfUseAgree();
    }

    @Override
    public void setServer(URI url) {
        delegate.setServer(url);
    }

    @Override
    public String getServer() {
        return delegate.getServer();
    }

    @Override
    public void setAllowUntrustedServer(boolean allow) {
        delegate.setAllowUntrustedServer(allow);
    }

    @Override
    public boolean getAllowUntrustedServer() {
        return delegate.getAllowUntrustedServer();
    }

    @Override
    public void publishAlways() {
        delegate.publishAlways();
    }

    @Override
    public void publishAlwaysIf(boolean condition) {
        delegate.publishAlwaysIf(condition);
    }

    @Override
    public void publishOnFailure() {
        delegate.publishOnFailure();
    }

    @Override
    public void publishOnFailureIf(boolean condition) {
        delegate.publishOnFailureIf(condition);
    }

    @Override
    public void publishOnDemand() {
        delegate.publishOnDemand();
    }

    @Override
    public void setUploadInBackground(boolean backgroundUpload) {
        delegate.setUploadInBackground(backgroundUpload);
    }

    @Override
    public boolean isUploadInBackground() {
        return delegate.isUploadInBackground();
    }

    @Override
    public void publishIfAuthenticated() {
        delegate.publishIfAuthenticated();
    }

    @Override
    public boolean isPublishIfAuthenticated() {
        return delegate.isPublishIfAuthenticated();
    }

    @Override
    public void warnIfMissingAuthenticationRequired() {
        delegate.warnIfMissingAuthenticationRequired();
    }

    @Override
    public boolean isWarnIfMissingAuthenticationRequired() {
        return delegate.isWarnIfMissingAuthenticationRequired();
    }

    @Override
    public void setCaptureGoalInputFiles(boolean capture) {
        // This is the same file-fingerprints flag that getCapture().setGoalInputFiles changes, so
        // both entry points write to one value.
        delegate.getCapture().setFileFingerprints(capture);
    }

    @Override
    public boolean isCaptureGoalInputFiles() {
        return delegate.getCapture().isFileFingerprints();
    }

    @Override
    public void executeOnce(String identifier, Consumer<? super BuildScanApi> action) {
        // The identifier is passed through unchanged, and the action is wrapped as in background,
        // with this wrapper as the API it receives.
        delegate.executeOnce(identifier, BuildScanApiAdapters.DevelocityBuildScanApiConsumerAdapter.of(action, this));
    }

    @Override
    public BuildScanDataObfuscation getObfuscation() {
        // Returns the wrapper built in the constructor, so repeated calls give the same instance.
        return buildScanDataObfuscation;
    }

    @Override
    public void obfuscation(Consumer<? super BuildScanDataObfuscation> action) {
        // The adapter is handed the cached wrapper from the getter, so the action sees the same
        // object that later getter calls return.
        delegate.obfuscation(BuildScanDataObfuscationAdapters.DevelocityBuildScanDataObfuscationConsumerAdapter.of(action, getObfuscation()));
    }

    @Override
    public BuildScanCaptureSettings getCapture() {
        return buildScanCaptureSettings;
    }

    @Override
    public void capture(Consumer<? super BuildScanCaptureSettings> action) {
        // Wrapped the same way as the data-rewriting settings, using the cached capture wrapper
        // from getCapture.
        delegate.capture(BuildScanCaptureSettingsAdapters.DevelocityBuildScanCaptureSettingsConsumerAdapter.of(action, getCapture()));
    }

    @Override
    public void onError(Consumer<? super String> action) {
        // No adapter is needed here, because the action consumes plain String messages, a type
        // both APIs share.
        delegate.onError(action);

    }

    /**
     * Holds no state of its own: each username, hostname and IP-address rewriting function is
     * registered directly on the delegate's settings object.
     */
    private static class DefaultBuildScanDataObfuscation implements BuildScanDataObfuscation {

        private final com.torronix.develocity.agent.maven.api.scan.BuildScanDataObfuscation delegate;

        DefaultBuildScanDataObfuscation(com.torronix.develocity.agent.maven.api.scan.BuildScanDataObfuscation delegate) {
            this.delegate = delegate;
        }

        @Override
        public void username(Function<? super String, ? extends String> obfuscator) {
            delegate.username(obfuscator);
        }

        @Override
        public void hostname(Function<? super String, ? extends String> obfuscator) {
            delegate.hostname(obfuscator);
        }

        @Override
        public void ipAddresses(Function<? super List<InetAddress>, ? extends List<String>> obfuscator) {
            delegate.ipAddresses(obfuscator);
        }
    }

    /**
     * The goal-input-files flag maps to the delegate's file-fingerprints flag. Build logging and
     * test logging keep the same names on both sides.
     */
    private static class DefaultBuildScanCaptureSettings implements BuildScanCaptureSettings {

        private final com.torronix.develocity.agent.maven.api.scan.BuildScanCaptureSettings delegate;

        DefaultBuildScanCaptureSettings(com.torronix.develocity.agent.maven.api.scan.BuildScanCaptureSettings delegate) {
            this.delegate = delegate;
        }

        @Override
        public void setGoalInputFiles(boolean capture) {
            delegate.setFileFingerprints(capture);
        }

        @Override
        public boolean isGoalInputFiles() {
            return delegate.isFileFingerprints();
        }

        @Override
        public void setBuildLogging(boolean capture) {
            delegate.setBuildLogging(capture);
        }

        @Override
        public boolean isBuildLogging() {
            return delegate.isBuildLogging();
        }

        @Override
        public void setTestLogging(boolean capture) {
            delegate.setTestLogging(capture);
        }

        @Override
        public boolean isTestLogging() {
            return delegate.isTestLogging();
        }
    }
}
